/* Stand-in for the Kingdee Cosmic platform: the design of a control built at run time; createControl gives what the page is sent. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {

    private String id;
    private String key;
    private LocaleString name;
    private String parentId;
    private Style style;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The control as the page gets it: type, ids, name, style and what the subclass adds. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getType());
        control.put("id", id == null ? key : id);
        control.put("key", key);
        if (name != null) {
            control.put("name", name.toString());
        }
        if (parentId != null) {
            control.put("parentId", parentId);
        }
        if (style != null) {
            control.put("style", style.toMap());
        }
        return control;
    }

    protected abstract String getType();
}
