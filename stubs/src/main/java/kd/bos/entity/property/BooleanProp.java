/* Stand-in for the Kingdee Cosmic platform: a yes/no field. */
package kd.bos.entity.property;

import kd.bos.standin.data.FieldProp;

public class BooleanProp extends FieldProp {

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
