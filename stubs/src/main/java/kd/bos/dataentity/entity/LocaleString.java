/* Stand-in for the Kingdee Cosmic platform: a text in several languages (language name -> text); read in the user's language. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(currentLang(), value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public LocaleString(Map<String, String> values) {
        putAll(values);
    }

    static String currentLang() {
        return RequestContext.get().getLang().toString();
    }

    /** The text in the user's language, else in Chinese, else any. */
    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null) {
            value = get("zh_CN");
        }
        if (value == null) {
            value = values().stream().filter(v -> v != null).findFirst().orElse(null);
        }
        return value;
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
