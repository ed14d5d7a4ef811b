/* Stand-in for the Kingdee Cosmic platform: one row of a filter condition (brackets, field, compare type id, values, logic to the next row: "0" and, "1" or); text parts default to "". */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String leftBracket = "";
    private String compareType;
    private String fieldName;
    private String rightBracket = "";
    private String logic = "";
    private String entityNumber;
    private List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic,
            List<FilterValue> value) {
        setLeftBracket(leftBracket);
        this.compareType = compareType;
        this.fieldName = fieldName;
        setRightBracket(rightBracket);
        setLogic(logic);
        setValue(value);
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket == null ? "" : leftBracket;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket == null ? "" : rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic == null ? "" : logic;
    }

    /** The entity the field belongs to when it is not the bill's own (empty for the bill). */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value == null ? new ArrayList<>() : value;
    }
}
