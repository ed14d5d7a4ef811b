/* Stand-in for the Kingdee Cosmic platform: a text label. */
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        record("setText", text);
    }

    public String getText() {
        return text;
    }
}
