/* Stand-in for the Kingdee Cosmic platform: collection checks used by the plug-in. */
package kd.bos.util;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> values) {
        return !isEmpty(values);
    }

    public static boolean isEmpty(Map<?, ?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> values) {
        return !isEmpty(values);
    }
}
