/* Stand-in for the Kingdee Cosmic platform: a whole-number field (also the usual primary key). */
package kd.bos.entity.property;

import kd.bos.standin.data.FieldProp;

public class LongProp extends FieldProp {

    public LongProp(String name) {
        super(name, Long.class);
    }
}
