/* Stand-in for the Kingdee Cosmic platform: hears cell clicks of an entry grid. */
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent event);

    void cellDoubleClick(CellClickEvent event);
}
