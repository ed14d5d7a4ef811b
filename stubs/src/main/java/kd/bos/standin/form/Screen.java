/* Stand-in for the Kingdee Cosmic platform: records what a form's plug-ins do to the screen in the journal (kind "form"). */
package kd.bos.standin.form;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.IFormView;
import kd.bos.standin.Journal;

public final class Screen {

    private Screen() {
    }

    /** One entry: {form, action, key, data}; key is the control or field (null for the whole form). */
    public static void record(IFormView view, String action, String key, Object data) {
        JSONObject payload = new JSONObject(true);
        payload.put("form", view == null ? null : view.getFormShowParameter().getFormId());
        payload.put("action", action);
        if (key != null) {
            payload.put("key", key);
        }
        payload.put("data", plain(data));
        Journal.record("form", payload);
    }

    /** A value as the screen shows it: data objects by primary key, texts in the current language. */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(plain(Array.get(value, i)));
            }
            return list;
        }
        return value;
    }
}
