/* Stand-in for the Kingdee Cosmic platform: the values of a filter row, as entered. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class DefaultFilterValueSetter implements IFilterValueSetter {

    @Override
    public List<Object> getFieldValue(SimpleFilterRow filterRow) {
        List<Object> values = new ArrayList<>(filterRow.getValue().size());
        for (FilterValue filterValue : filterRow.getValue()) {
            values.add(filterValue == null ? null : filterValue.getValue());
        }
        return values;
    }
}
