/* Stand-in for the Kingdee Cosmic platform: a text label. */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        record("setText", text);
    }
}
