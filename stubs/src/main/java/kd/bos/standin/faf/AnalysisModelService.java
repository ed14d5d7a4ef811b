/* Stand-in for the Kingdee Cosmic platform: the FAF app's analysis-model summary: an index's values summed per member of its other dimensions. */
package kd.bos.standin.faf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.EntityStore;
import kd.bos.standin.data.Values;

public class AnalysisModelService {

    /**
     * param: {fasIndexId, top (-1: all), dimFilters {dimension number: members}, excludeDimNums "a,b", measureNumbers}.
     * Answers {code "0", total, columns [{number, name}], dataCacheId}: one row per combination of the members of
     * the dimensions the index's values have (less the excluded ones), with the summed measure.
     */
    public String querySummaryData(String param) {
        JSONObject request = JSON.parseObject(param);
        JSONObject answer = new JSONObject(true);
        String number = IndexValues.fasIndexNumber(request.get("fasIndexId"));
        if (number == null) {
            answer.put("code", "1");
            answer.put("message", "no index " + request.get("fasIndexId"));
            return answer.toJSONString();
        }
        // IBA's ComposeIndexDataService keys dimFilters by dimension number
        Map<String, List<Object>> wanted = new LinkedHashMap<>();
        JSONObject dimFilters = request.getJSONObject("dimFilters");
        if (dimFilters != null) {
            dimFilters.forEach((dimension, members) -> wanted.put(dimension, Values.many(members)));
        }
        List<JSONObject> rows = IndexValues.rows(number, wanted, Collections.emptyMap());
        List<String> excluded = Arrays.asList(request.getString("excludeDimNums") == null ? new String[0]
                : request.getString("excludeDimNums").split(","));
        Set<String> dimensions = new LinkedHashSet<>();
        rows.forEach(row -> row.keySet().stream().filter(key -> !"value".equals(key)
                && !excluded.contains(key)).forEach(dimensions::add));
        String measure = request.getString("measureNumbers") == null ? "value" : request.getString("measureNumbers").split(",")[0];

        JSONArray columns = new JSONArray();
        List<Field> fields = new ArrayList<>();
        for (String dimension : dimensions) {
            DynamicObject found = EntityStore.load("pa_dimension", new QFilter[] {new QFilter("number", "=", dimension)})
                    .stream().findFirst().orElse(null);
            columns.add(new JSONObject(true).fluentPut("number", dimension).fluentPut("name", found == null ? dimension : found.getString("name")));
            fields.add(new Field(dimension, DataType.LongType));
        }
        DynamicObject fasIndex = EntityStore.find("pa_fasindex", request.get("fasIndexId"));
        columns.add(new JSONObject(true).fluentPut("number", measure).fluentPut("name", fasIndex.getString("name")));
        fields.add(new Field(measure, DataType.BigDecimalType));

        int top = request.getIntValue("top");
        List<Object[]> data = new ArrayList<>();
        Map<List<Object>, BigDecimal> sums = IndexValues.sum(rows, new ArrayList<>(dimensions));
        sums.forEach((members, value) -> {
            if (top < 0 || data.size() < top) {
                List<Object> row = new ArrayList<>(members);
                row.add(value);
                data.add(row.toArray());
            }
        });
        answer.put("code", "0");
        answer.put("total", sums.size());
        answer.put("columns", columns);
        answer.put("dataCacheId", Algo.cacheDataSet(new RowMeta(fields.toArray(new Field[0])), data).getCacheId());
        return answer.toJSONString();
    }
}
