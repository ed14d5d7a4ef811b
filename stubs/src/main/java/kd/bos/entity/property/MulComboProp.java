/* Stand-in for the Kingdee Cosmic platform: a multi-choice combo field (value like ",a,b,"). */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class MulComboProp extends ComboProp {

    public MulComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, comboItems);
    }
}
