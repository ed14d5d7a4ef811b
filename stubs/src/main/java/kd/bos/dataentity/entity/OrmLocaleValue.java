/* Stand-in for the Kingdee Cosmic platform: the value of a multi-language field of a DynamicObject. */
package kd.bos.dataentity.entity;

import java.util.Map;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(Map<String, String> values) {
        super(values);
    }

    /** A value holding the text in the user's language. */
    public static OrmLocaleValue of(String value) {
        OrmLocaleValue locale = new OrmLocaleValue();
        locale.setLocaleValue(value);
        return locale;
    }
}
