/* Stand-in for the Kingdee Cosmic platform: reads the values of a filter row. */
package kd.bos.entity.filter;

import java.util.List;

public interface IFilterValueSetter {

    List<Object> getFieldValue(SimpleFilterRow filterRow);
}
