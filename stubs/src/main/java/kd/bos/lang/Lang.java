/* Stand-in for the Kingdee Cosmic platform: the languages a user may work in. */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang defaultLang() {
        return zh_CN;
    }

    /** The language named like "zh_CN" (also "zh-CN"); null when it is not one of these. */
    public static Lang from(String name) {
        for (Lang lang : values()) {
            if (lang.name().equalsIgnoreCase(String.valueOf(name).replace('-', '_'))) {
                return lang;
            }
        }
        return null;
    }
}
