/* Stand-in for the Kingdee Cosmic platform: the Qing analysis engine's subject service: its subjects and each theme's data tables, from the data file. */
package kd.bos.standin.qing;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.standin.StandinData;

// data-file section "qingSubjects": [{"themeGroupId", "themeGroupName", "themes": [{"themeId", "themeName",
//  "schemas": [{"schemaId", "schemaName"}], "tables": [{"name", "displayName", "parentName", "fields": [{"name",
//  "displayName", "dataType"}]}]}], "children": [groups like this one]}]
public class QingService {

    /** Answers {"data": the theme groups with their themes and schemas} as UTF-8 JSON (the tables left out). */
    public byte[] loadAllSubjects(Map<String, Object> params) {
        return answer(withoutTables(StandinData.list("qingSubjects")));
    }

    /** Answers {"data": the data tables of the theme params.themeId}; none for a theme the data file lacks. */
    public byte[] loadSubjectMeta(Map<String, Object> params) {
        JSONArray tables = tables(StandinData.list("qingSubjects"), String.valueOf(params.get("themeId")));
        return answer(tables == null ? new JSONArray() : tables);
    }

    private static JSONArray withoutTables(JSONArray groups) {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = (JSONObject) groups.getJSONObject(i).clone();
            JSONArray themes = new JSONArray();
            JSONArray declared = group.getJSONArray("themes");
            for (int j = 0; declared != null && j < declared.size(); j++) {
                JSONObject theme = (JSONObject) declared.getJSONObject(j).clone();
                theme.remove("tables");
                themes.add(theme);
            }
            group.put("themes", themes);
            if (group.getJSONArray("children") != null) {
                group.put("children", withoutTables(group.getJSONArray("children")));
            }
            copy.add(group);
        }
        return copy;
    }

    private static JSONArray tables(JSONArray groups, String themeId) {
        for (int i = 0; groups != null && i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray themes = group.getJSONArray("themes");
            for (int j = 0; themes != null && j < themes.size(); j++) {
                if (themeId.equals(themes.getJSONObject(j).getString("themeId"))) {
                    JSONArray tables = themes.getJSONObject(j).getJSONArray("tables");
                    return tables == null ? new JSONArray() : tables;
                }
            }
            JSONArray found = tables(group.getJSONArray("children"), themeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static byte[] answer(JSONArray data) {
        JSONObject answer = new JSONObject(true);
        answer.put("data", data);
        return JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
    }
}
