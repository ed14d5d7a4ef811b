/*
 * A mutable bean that pairs a dimension id with its value kept as text; its no-argument
 * constructor and setters let a JSON reader fill one from each array element.
 */
package kd.macc.iba.entity;

/**
 * 维度值：维度id及其取值，以 json 数组保存在单据上
 */
public class DimensionValue {

    private Long dimensionId;

    private String value;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
