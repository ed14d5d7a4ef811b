/* Stand-in for the Kingdee Cosmic platform: the design of a flex panel built at run time, with its child controls. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private String alignContent;
    private Map<String, Object> customProperties = new LinkedHashMap<>();
    private final List<ControlAp> items = new ArrayList<>();

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    public List<ControlAp> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (alignContent != null) {
            control.put("alignContent", alignContent);
        }
        for (Map.Entry<String, Object> property : customProperties.entrySet()) {
            Object value = property.getValue();
            control.put(property.getKey(), value instanceof LocaleString ? value.toString() : value);
        }
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }

    @Override
    protected String getType() {
        return "flexpanel";
    }
}
