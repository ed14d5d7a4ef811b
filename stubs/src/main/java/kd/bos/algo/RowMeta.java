/* Stand-in for the Kingdee Cosmic platform: the columns of a data set; names are looked up without regard to case. */
package kd.bos.algo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    /** -1 when the data set has no such column. */
    public int getFieldIndex(String name) {
        Integer index = name == null ? null : indexes.get(name.toLowerCase(Locale.ROOT));
        return index == null ? -1 : index;
    }

    public Field getField(String name) {
        int index = getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field '" + name + "' in " + this);
        }
        return fields[index];
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
