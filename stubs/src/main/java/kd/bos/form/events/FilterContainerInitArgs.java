/* Stand-in for the Kingdee Cosmic platform: a list's filter panel is being set up; plug-ins adjust its columns. */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<FilterColumn> filterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> filterColumns) {
        super(source);
        this.filterColumns = filterColumns;
    }

    /** The column of that field, or null when the panel has none. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : filterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }
}
