/* Stand-in for the Kingdee Cosmic platform: one field of a list's filter panel. */
package kd.bos.filter;

public abstract class FilterColumn {

    private final String fieldName;
    private String defaultValue;

    protected FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
