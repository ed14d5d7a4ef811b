/* Stand-in for the Kingdee Cosmic platform: one field of a report's filter panel with its value. */
package kd.bos.entity.report;

public class FilterItemInfo {

    private final Object value;

    public FilterItemInfo(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
