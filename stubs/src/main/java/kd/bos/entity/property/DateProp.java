/* Stand-in for the Kingdee Cosmic platform: a date field. */
package kd.bos.entity.property;

import kd.bos.standin.data.FieldProp;

public class DateProp extends FieldProp {

    public DateProp(String name) {
        super(name, java.util.Date.class);
    }
}
