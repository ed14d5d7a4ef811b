/* Stand-in for the Kingdee Cosmic platform: a filter grid: the columns offered and the condition the user set. */
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState state = new FilterGridState();

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        record("setFilterColumns", filterColumns);
    }

    public void setEntityNumber(String entityNumber) {
        record("setEntityNumber", entityNumber);
    }

    /** Shows a condition in the grid; it is also what the user's state then reads. */
    public void SetValue(FilterCondition condition) {
        state.condition = condition;
        record("setValue", condition);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    /** What the user set in the grid. */
    public static class FilterGridState {

        private FilterCondition condition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return condition;
        }
    }
}
