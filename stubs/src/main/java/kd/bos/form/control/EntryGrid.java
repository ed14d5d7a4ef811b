/* Stand-in for the Kingdee Cosmic platform: the grid of an entry: selected rows and cell-click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        record("selectRows", rows);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }
}
