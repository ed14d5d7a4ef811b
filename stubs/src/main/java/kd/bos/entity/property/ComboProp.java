/* Stand-in for the Kingdee Cosmic platform: a combo field with its declared items. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.standin.data.FieldProp;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, String.class);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The caption of the item with this value; the value itself when there is no such item. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getName() == null ? value : item.getName().toString();
            }
        }
        return value;
    }
}
