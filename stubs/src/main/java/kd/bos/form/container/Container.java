/* Stand-in for the Kingdee Cosmic platform: a panel whose child controls the plug-in adds and removes at run time. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final Map<String, Map<String, Object>> added = new LinkedHashMap<>();

    public void addControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            added.put(String.valueOf(item.get("key")), item);
        }
        record("addControls", items);
    }

    public void deleteControls(String... keys) {
        added.keySet().removeAll(Arrays.asList(keys));
        record("deleteControls", keys);
    }

    /** Child controls added at run time and still there. */
    public List<Map<String, Object>> getAddedControls() {
        return new ArrayList<>(added.values());
    }
}
