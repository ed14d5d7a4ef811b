/* Stand-in for the Kingdee Cosmic platform: the field that names the entity of a multi-type basedata field. */
package kd.bos.entity.property;

import kd.bos.standin.data.FieldProp;

public class ItemClassTypeProp extends FieldProp {

    public ItemClassTypeProp(String name) {
        super(name, String.class);
    }
}
