/* Stand-in for the Kingdee Cosmic platform: a form's plain layout, read from the classpath resource forms/<formId>.json. */
package kd.bos.standin.form;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

// {"formId", "type": bill|form|list|report|parameter (optional), "plugins": [class names], "entity": number or null,
//  "fields": {...}, "entries": {...} (declared like the data file's metadata), "controls": {"key": "ControlClassSimpleName"},
//  "app": app id of a parameter form, "filterColumns": [list filter field names]}
public final class FormLayout {

    private final JSONObject json;

    private FormLayout(JSONObject json) {
        this.json = json;
    }

    public static FormLayout load(String formId) {
        String resource = "forms/" + formId + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader == null ? FormLayout.class.getClassLoader() : loader).getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("no layout " + resource + " on the classpath");
            }
            return new FormLayout(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** A layout with no plug-ins, fields or controls (the host's own main page). */
    static FormLayout empty(String formId) {
        JSONObject json = new JSONObject();
        json.put("formId", formId);
        return new FormLayout(json);
    }

    public String getFormId() {
        return json.getString("formId");
    }

    public String getEntity() {
        return json.getString("entity");
    }

    public String getType() {
        return json.getString("type");
    }

    public String getApp() {
        return json.getString("app");
    }

    public List<String> getPlugins() {
        return strings(json.getJSONArray("plugins"));
    }

    public List<String> getFilterColumns() {
        return strings(json.getJSONArray("filterColumns"));
    }

    public JSONObject getFields() {
        return section("fields");
    }

    public JSONObject getEntries() {
        return section("entries");
    }

    public JSONObject getControls() {
        return section("controls");
    }

    private JSONObject section(String name) {
        JSONObject section = json.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
