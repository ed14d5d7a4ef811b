/* Stand-in for the Kingdee Cosmic platform: hears that a base-data field's pick list is about to open. */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
