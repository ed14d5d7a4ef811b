/* Stand-in for the Kingdee Cosmic platform: a custom (front-end component) control; the data sent to its page is recorded. */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        record("setData", data);
    }
}
