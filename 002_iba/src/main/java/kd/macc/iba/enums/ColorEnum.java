/*
 * Five risk colours, each carrying a lowercase code; getCode returns that code, not the constant's
 * name.
 */
package kd.macc.iba.enums;

/**
 * 风险等级颜色
 */
public enum ColorEnum implements CodeEnum {

    RED("red"),
    ORANGE("orange"),
    YELLOW("yellow"),
    BLUE("blue"),
    GREEN("green");

    private final String code;

    ColorEnum(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
