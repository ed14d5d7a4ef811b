/* Stand-in for the Kingdee Cosmic platform: columns and rows to fill an entry with in one go. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a column; values given here fill that column of rows 0, 1, ... */
    public void addField(String field, Object... values) {
        int column = fields.size();
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new Object[0]);
            }
            Object[] row = Arrays.copyOf(rows.get(i), Math.max(rows.get(i).length, column + 1));
            row[column] = values[i];
            rows.set(i, row);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int column = fields.indexOf(field);
        Object[] values = rows.get(row);
        return column < 0 || column >= values.length ? null : values[column];
    }
}
