/* Stand-in for the Kingdee Cosmic platform: the rows picked on a list form. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    /** Rows for the given primary keys, in order. */
    public ListSelectedRowCollection(Object... primaryKeys) {
        for (Object pk : primaryKeys) {
            add(new ListSelectedRow(pk));
        }
    }
}
