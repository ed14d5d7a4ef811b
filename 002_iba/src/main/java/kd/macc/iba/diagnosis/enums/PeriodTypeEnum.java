/*
 * Kinds of period a transformation can yield: standard, or one of three non-standard forms. Each
 * is stored as a string code from "1" to "4" returned by getValue.
 */
package kd.macc.iba.diagnosis.enums;

/**
 * 期间转换后的期间类型
 */
public enum PeriodTypeEnum {

    /**
     * 标准期间：月、季度、半年、年
     */
    STANDARD("1"),
    /**
     * 非标准期间-单期间
     */
    NONSTANDARD_SINGLE("2"),
    /**
     * 非标准期间-多期间-连续，1月开始
     */
    NONSTANDARD_ONESTART("3"),
    /**
     * 非标准期间-多期间-连续，非1月开始
     */
    NONSTANDARD_UN_ONESTART("4");

    private String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
