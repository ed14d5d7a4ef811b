/* Stand-in for the Kingdee Cosmic platform: a report's filter panel values; an absent field reads as an item with no value. */
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {

    private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, new FilterItemInfo(value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo item = items.get(propName);
        return item == null ? new FilterItemInfo(null) : item;
    }
}
