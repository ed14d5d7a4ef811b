/* Stand-in for the Kingdee Cosmic platform: the FAF app's attribution: each dimension member's share of an index's change between compared values. */
package kd.bos.standin.faf;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.data.EntityStore;
import kd.bos.standin.data.Values;

public class DimensionAdtributorService {

    // adtriType: 1 on the same periods a year before, 2 on the prior periods, 3 on the budget index in the same periods
    private static final List<String> TYPES = List.of("1", "2", "3");

    /**
     * input: {adtriType, dimTopN, dimValueTopN, paramGroups [{agentIndexId, fasIndexId, budgetIndexId, analysisDimIds,
     * orgIds, periodIds, dimGroups [{dimId, compare, dimValues}]}]}. Answers {errCode, errMsg, results [one per group]}.
     */
    public String analysisAgentIndexGroup(String input) {
        JSONObject request = JSON.parseObject(input);
        JSONObject answer = new JSONObject(true);
        String type = request.getString("adtriType");
        if (!TYPES.contains(type)) {
            answer.put("errCode", "1");
            answer.put("errMsg", "unknown attribution type " + type);
            return answer.toJSONString();
        }
        JSONArray results = new JSONArray();
        JSONArray groups = request.getJSONArray("paramGroups");
        for (int i = 0; groups != null && i < groups.size(); i++) {
            results.add(attribute(type, groups.getJSONObject(i), request.getIntValue("dimTopN"), request.getIntValue("dimValueTopN")));
        }
        answer.put("errCode", "0");
        answer.put("results", results);
        return answer.toJSONString();
    }

    private static JSONObject attribute(String type, JSONObject group, int dimTopN, int dimValueTopN) {
        DynamicObject agentIndex = EntityStore.find("faf_agentindex", group.get("agentIndexId"));
        DynamicObject orgDim = typedDimension(agentIndex, "0");
        DynamicObject periodDim = typedDimension(agentIndex, "1");
        List<Object> periods = group.getJSONArray("periodIds") == null ? new ArrayList<>() : group.getJSONArray("periodIds");

        Map<Object, Object> filter = new LinkedHashMap<>();
        filter.put(orgDim.getPkValue(), group.getJSONArray("orgIds"));
        filter.put(periodDim.getPkValue(), periods);
        JSONArray dimGroups = group.getJSONArray("dimGroups");
        for (int i = 0; dimGroups != null && i < dimGroups.size(); i++) {
            filter.put(dimGroups.getJSONObject(i).get("dimId"), dimGroups.getJSONObject(i).getJSONArray("dimValues"));
        }
        Map<String, List<Object>> in = IndexValues.byNumber(filter);
        List<JSONObject> current = IndexValues.rows(IndexValues.fasIndexNumber(group.get("fasIndexId")), in, Collections.emptyMap());
        List<JSONObject> base;
        if ("3".equals(type)) {
            base = IndexValues.rows(IndexValues.fasIndexNumber(group.get("budgetIndexId")), in, Collections.emptyMap());
        } else {
            Map<String, List<Object>> baseIn = new LinkedHashMap<>(in);
            baseIn.put(periodDim.getString("number"), periods.stream()
                    .map(period -> IndexValues.comparedPeriod(period, "1".equals(type) ? 1 : 0)).collect(Collectors.toList()));
            base = IndexValues.rows(IndexValues.fasIndexNumber(group.get("fasIndexId")), baseIn, Collections.emptyMap());
        }

        JSONObject groupResult = new JSONObject(true);
        groupResult.put("agentIndexId", group.get("agentIndexId"));
        groupResult.put("fasIndexId", group.get("fasIndexId"));
        groupResult.put("budgetIndexId", group.get("budgetIndexId"));
        groupResult.put("orgDimId", orgDim.getString("id"));
        groupResult.put("periodDimId", periodDim.getString("id"));
        JSONArray chosen = new JSONArray();
        filter.forEach((dimensionId, members) -> chosen.add(chosen(IndexValues.dimension(dimensionId), Values.many(members))));
        groupResult.put("dimGroups", chosen);

        JSONObject result = new JSONObject(true);
        result.put("groupResult", groupResult);
        BigDecimal change = IndexValues.total(current).subtract(IndexValues.total(base));
        String code = current.isEmpty() ? "1" : base.isEmpty() ? "2" : change.signum() == 0 ? "3" : "0";
        result.put("adtriResultCode", code);
        if (!"0".equals(code)) {
            result.put("adtriResultMsg", "1".equals(code) ? "缺少当期数据。" : "2".equals(code) ? "缺少对比数据。" : "指标未发生变化。");
            result.put("dimResults", new JSONArray());
            result.put("dimValueResults", new JSONArray());
            return result;
        }

        List<JSONObject> dimResults = new ArrayList<>();
        for (DynamicObject dimension : analysisDimensions(group, agentIndex)) {
            dimResults.add(dimensionResult(dimension, current, base, change, dimValueTopN));
        }
        // a dimension ranks by the largest share one of its members explains
        dimResults.sort(Comparator.comparing((JSONObject dim) -> dim.getFloatValue("dimInfluence")).reversed());
        List<JSONObject> kept = dimResults.subList(0, Math.min(dimTopN <= 0 ? dimResults.size() : dimTopN, dimResults.size()));
        result.put("dimResults", kept);
        JSONArray core = new JSONArray();
        if (!kept.isEmpty() && !kept.get(0).getJSONArray("dimValueResults").isEmpty()) {
            core.add(kept.get(0).getJSONArray("dimValueResults").get(0));
        }
        result.put("dimValueResults", core);
        return result;
    }

    private static JSONObject dimensionResult(DynamicObject dimension, List<JSONObject> current, List<JSONObject> base,
            BigDecimal change, int topN) {
        String number = dimension.getString("number");
        Map<List<Object>, BigDecimal> now = IndexValues.sum(current, List.of(number));
        Map<List<Object>, BigDecimal> before = IndexValues.sum(base, List.of(number));
        Map<List<Object>, BigDecimal> diffs = new LinkedHashMap<>();
        now.forEach((member, value) -> diffs.put(member, value));
        before.forEach((member, value) -> diffs.merge(member, value.negate(), BigDecimal::add));
        List<JSONObject> members = new ArrayList<>();
        diffs.forEach((member, diff) -> {
            JSONObject item = new JSONObject(true);
            item.put("dimId", dimension.getPkValue());
            item.put("dimName", dimension.getString("name"));
            item.put("dimValue", member.get(0));
            item.put("dimValueName", IndexValues.memberName(dimension, member.get(0)));
            item.put("dimValueIndexDiff", diff.floatValue());
            item.put("dimValueInfluence", diff.divide(change, MathContext.DECIMAL64).floatValue());
            members.add(item);
        });
        members.sort(Comparator.comparing((JSONObject item) -> item.getFloatValue("dimValueInfluence")).reversed());
        List<JSONObject> top = members.subList(0, Math.min(topN <= 0 ? members.size() : topN, members.size()));
        JSONObject result = new JSONObject(true);
        result.put("dimId", dimension.getPkValue());
        result.put("dimName", dimension.getString("name"));
        result.put("dimInfluence", top.isEmpty() ? 0f : top.get(0).getFloatValue("dimValueInfluence"));
        result.put("dimValueResults", top);
        return result;
    }

    // the asked dimensions, else every dimension of the index other than its organisation and period
    private static List<DynamicObject> analysisDimensions(JSONObject group, DynamicObject agentIndex) {
        List<DynamicObject> dimensions = new ArrayList<>();
        JSONArray asked = group.getJSONArray("analysisDimIds");
        if (asked != null && !asked.isEmpty()) {
            asked.forEach(id -> dimensions.add(IndexValues.dimension(id)));
            return dimensions;
        }
        for (DynamicObject entry : agentIndex.getDynamicObjectCollection("dimentry")) {
            String kind = entry.getString("dimnesstype");
            if (!"0".equals(kind) && !"1".equals(kind)) {
                dimensions.add(IndexValues.dimension(entry.get("dimension_id")));
            }
        }
        return dimensions;
    }

    private static DynamicObject typedDimension(DynamicObject agentIndex, String kind) {
        for (DynamicObject entry : agentIndex.getDynamicObjectCollection("dimentry")) {
            if (kind.equals(entry.getString("dimnesstype"))) {
                return IndexValues.dimension(entry.get("dimension_id"));
            }
        }
        throw new IllegalArgumentException("index " + agentIndex.getPkValue() + " has no dimension of type " + kind);
    }

    private static JSONObject chosen(DynamicObject dimension, List<Object> members) {
        JSONObject item = new JSONObject(true);
        item.put("dimId", dimension.getPkValue());
        item.put("dimName", dimension.getString("name"));
        item.put("dimValue", members.size() == 1 ? members.get(0) : members);
        item.put("dimValueName", members.stream().map(member -> IndexValues.memberName(dimension, member))
                .filter(name -> name != null).collect(Collectors.joining("、")));
        return item;
    }
}
