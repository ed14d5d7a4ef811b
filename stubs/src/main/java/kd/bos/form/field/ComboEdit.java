/* Stand-in for the Kingdee Cosmic platform: a combo field's editor: the options the plug-in offers. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    public void setComboItems(List<ComboItem> comboItems) {
        List<JSONObject> shown = new ArrayList<>();
        for (ComboItem item : comboItems == null ? new ArrayList<ComboItem>() : comboItems) {
            JSONObject json = new JSONObject(true);
            json.put("value", item.getValue());
            json.put("caption", item.getCaption() == null ? null : item.getCaption().toString());
            json.put("visible", item.isItemVisible());
            shown.add(json);
        }
        record("setComboItems", shown);
    }
}
