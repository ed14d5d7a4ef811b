/* Stand-in for the Kingdee Cosmic platform: string checks used by the plug-in. */
package kd.bos.orm.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }

    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
