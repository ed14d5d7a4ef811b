/* Stand-in for the Kingdee Cosmic platform: a text field (multi-language when declared so). */
package kd.bos.entity.property;

import kd.bos.standin.data.FieldProp;

public class VarcharProp extends FieldProp {

    private final boolean multiLang;

    public VarcharProp(String name, boolean multiLang) {
        super(name, String.class);
        this.multiLang = multiLang;
    }

    public boolean isMultiLang() {
        return multiLang;
    }
}
