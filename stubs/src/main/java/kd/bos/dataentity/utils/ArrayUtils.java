/* Stand-in for the Kingdee Cosmic platform: array helpers used by the plug-in. */
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> T[] add(T[] array, T element) {
        T[] copy = Arrays.copyOf(array, array.length + 1);
        copy[array.length] = element;
        return copy;
    }

    public static boolean contains(Object[] array, Object value) {
        if (array == null) {
            return false;
        }
        for (Object item : array) {
            if (Objects.equals(item, value)) {
                return true;
            }
        }
        return false;
    }
}
