/* Stand-in for the Kingdee Cosmic platform: the data model of an open form: value changes go to its plug-ins, every value set is recorded. */
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel extends AbstractFormDataModel {

    private final FormView view;

    public FormModel(MainEntityType entityType, DynamicObject dataEntity, FormView view) {
        super(entityType, dataEntity);
        this.view = view;
    }

    @Override
    protected void beforePropertyChanged(PropertyChangedArgs args) {
        view.fire(plugin -> plugin.beforePropertyChanged(args));
    }

    @Override
    protected void propertyChanged(PropertyChangedArgs args) {
        view.fire(plugin -> plugin.propertyChanged(args));
    }

    @Override
    protected void record(String action, String key, int row, Object data) {
        JSONObject shown = new JSONObject(true);
        if (row >= 0) {
            shown.put("row", row);
        }
        shown.put("value", plainValue(data));
        Screen.record(view, action, key, shown);
    }

    /** The header values (entries aside) as the screen shows them. */
    public static Map<String, Object> headerValues(IDataModel model) {
        return values(model.getDataEntity());
    }

    /** Each row's values as the screen shows them. */
    public static List<Map<String, Object>> rowValues(DynamicObjectCollection rows) {
        List<Map<String, Object>> shown = new ArrayList<>();
        for (DynamicObject row : rows) {
            shown.add(values(row));
        }
        return shown;
    }

    private static Map<String, Object> values(DynamicObject object) {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> value : object.rawValues().entrySet()) {
            if (!(value.getValue() instanceof DynamicObjectCollection)
                    || value.getValue() instanceof MulBasedataDynamicObjectCollection) {
                shown.put(value.getKey(), plainValue(value.getValue()));
            }
        }
        return shown;
    }

    // Multi-basedata as the ids it refers to; anything else as Screen shows it.
    private static Object plainValue(Object value) {
        if (value instanceof MulBasedataDynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (MulBasedataDynamicObjectCollection) value) {
                ids.add(Screen.plain(row.rawValues().get("fbasedataid")));
            }
            return ids;
        }
        return Screen.plain(value);
    }
}
