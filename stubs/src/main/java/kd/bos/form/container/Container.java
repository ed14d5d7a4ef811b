/* Stand-in for the Kingdee Cosmic platform: a panel whose child controls the plug-in adds and removes at run time. */
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void addControls(List<Map<String, Object>> items) {
        record("addControls", items);
    }

    public void deleteControls(String... keys) {
        record("deleteControls", keys);
    }
}
