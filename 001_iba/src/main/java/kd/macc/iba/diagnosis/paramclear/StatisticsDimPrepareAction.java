/*
 * Turns the index choices of a diagnosis chat turn into statistics-dimension data for later
 * workflow steps. invokeAction parses the chosen index list and caches it by chat session. It then
 * resolves each entry's title id to a set of enabled agent-index records. getDimensions sorts
 * those records' dimension entries into organization, period, necessary and optional ids, which
 * are loaded as dimension records and folded into per-title maps keyed by dimension number. Three
 * JSON strings come back in the result map, and sendQingPrepareThink is called before any parsing
 * or querying.
 */
package kd.macc.iba.diagnosis.paramclear;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.enums.IndexEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.diagnosis.helper.WorkflowDialogueHelper;
import kd.macc.iba.diagnosis.msg.ThinkingAgentMsg;

import org.apache.commons.lang3.time.StopWatch;

public class StatisticsDimPrepareAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(StatisticsDimPrepareAction.class);

    /**
     * Reads isSatisfy, identifyType, indexParam, indexParamConfirm and chatSessionId from the
     * input map, and returns the keys statisticsParam, statisticsdimresult and
     * allDimensionTypeMap.
     */
    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        logger.info("wf_cwzdfx StatisticsDimPrepareAction action {}, params {}", action, map);
        String isSatisfy = map.get("isSatisfy");
        String identifyType = map.get("identifyType");
        String indexParam = map.get("indexParam");
        String chatSessionId = map.get("chatSessionId");

        // The progress message does not depend on the index data and is sent only when
        // identifyType is non-empty.
        sendQingPrepareThink(identifyType);

        // Boolean.parseBoolean is true only for "true" in any case, so a missing or other
        // isSatisfy value switches to the confirmed list under indexParamConfirm.
        if (!Boolean.parseBoolean(isSatisfy)){
            indexParam = map.get("indexParamConfirm");
        }
        JSONArray items = JSONArray.parseArray(indexParam);
        // Every array element must be a JSON object, because the cast fails on a string or number
        // element.
        List<JSONObject> indexInfos = items.stream().map(v -> (JSONObject) v).collect(Collectors.toList());
        // The parsed list is stored under "IndexClear" plus the session id; a null session id
        // yields the key "IndexClearnull".
        DiagnosisLocalCache.put("IndexClear" + chatSessionId, indexInfos);
        // The watch starts once, so each log inside the loop prints the time elapsed since this
        // point, summed over all titles so far.
        StopWatch sw = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business"));
        sw.start();

        // 指标查询
        QFilter[] filters = {new QFilter("enable", "in", "1")};
        // All enabled agent indexes are loaded once here. The three views below are built from
        // this map and shared by every title.
        Map<Object, DynamicObject> allindex = BusinessDataServiceHelper.loadFromCache("faf_agentindex", filters);
        // allCapacity leaves out capacity "07" and serves title id "0"; the two groupings index
        // all enabled records by capacity and by tag text.
        List<DynamicObject> allCapacity = allindex.values().stream().filter(obj -> !"07".equals(obj.getString("capacity"))).collect(Collectors.toList());
        Map<String, List<DynamicObject>> capacityDyns = allindex.values().stream().collect(Collectors.groupingBy(dy -> dy.getString("capacity")));
        Map<String, List<DynamicObject>> groupTag = allindex.values().stream().collect(Collectors.groupingBy(dy -> dy.getString("tag")));

        JSONObject statisticsParamObj = new JSONObject();
        // statisticsdimresult gets one entry per kept title, in input order. statisticsParamObj is
        // keyed by title id, so a repeated id keeps only the last title's maps.
        JSONArray statisticsdimresult = new JSONArray(8);
        // Merges the type maps of all titles; a dimension number shared by two titles ends with
        // the type from the later title.
        Map<String, String> allDimensionTypeMap = new HashMap<>(8);
        for (JSONObject jsonObject : indexInfos) {
            JSONObject titleObj = jsonObject.getJSONObject("title");
            String titleId = titleObj.getString("id");

            // Entries with an empty title id are skipped and add nothing to any result.
            if (StringUtils.isEmpty(titleId)) {
                continue;
            }
            JSONObject sPObjJSONObj = new JSONObject();

            JSONObject statisticsdim = new JSONObject();
            String tagName = jsonObject.getString("tagName");
            statisticsdim.put("index_name", tagName);

            String name = titleObj.getString("name");
            List<DynamicObject> dynamicObjects = new ArrayList<>(8);
            // "0" takes every non-07 index and "1" takes the capacity group named by the title. A
            // number matching a TagVectorEnum takes every index whose tag contains it, and any
            // other number is a single index id. A non-numeric id other than "0" or "1" throws
            // NumberFormatException in parseLong.
            if (titleId.equals("0")) {
                dynamicObjects = allCapacity;
            } else if (titleId.equals("1")) {
                // If no IndexEnum name matches, the code is null; groupingBy never stores a null
                // key, so the title gets an empty list and no dimensions.
                String capacityCode = IndexEnum.DIMENSION_ENUMS.stream().filter(v -> name.equals(v.getName())).findFirst().map(v -> v.getCode()).orElse(null);
                dynamicObjects = capacityDyns.getOrDefault(capacityCode, new ArrayList<>(8));
            } else if (TagVectorEnum.TAG_ENUMS.stream().filter(v -> v.getNumber() == Long.parseLong(titleId)).count() > 0) {
                // tagCode is the same number as the parsed title id, and the stream only confirms
                // that an enum constant carries it.
                Long tagCode = Arrays.stream(TagVectorEnum.values()).filter(v -> v.getNumber() == Long.parseLong(titleId)).map(v -> v.getNumber()).findFirst().get();
                Set<Map.Entry<String, List<DynamicObject>>> entries = groupTag.entrySet();
                for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                    // This is a substring test on the tag text: code 1 matches the keys "1", "12"
                    // and "3,1".
                    if (entry.getKey().contains(String.valueOf(tagCode))) {
                        dynamicObjects.addAll(entry.getValue());
                    }
                }
            } else {
                long id = Long.parseLong(titleId);
                // An id with no enabled index leaves the list empty, but the title is still
                // reported, with no dimensions.
                DynamicObject indexObj = allindex.get(id);
                if (indexObj != null) {
                    dynamicObjects.add(indexObj);
                }
            }

            // 维度查询
            Set<Long> dimensionids = new HashSet<>();
            Set<Long> optionalDimensionids = new HashSet<>();
            Set<Long> necessaryDimensionids = new HashSet<>();
            Set<Long> orgDimensionids = new HashSet<>();
            Set<Long> periodDimensionids = new HashSet<>();
            getDimensions(dynamicObjects, orgDimensionids, periodDimensionids, dimensionids, optionalDimensionids, necessaryDimensionids);
            // Only dimension types 4, 2 and 1 are loaded; the loop checks the type again before
            // using a record.
            List<String> dimensiontypeList = Arrays.asList(new String[]{"4", "2", "1"});
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("id", "in", dimensionids));
            qFilters.add(new QFilter("dimensiontype", "in", dimensiontypeList));

            Map<Object, DynamicObject> paDimension =
                    BusinessDataServiceHelper.loadFromCache("pa_dimension", qFilters.toArray(new QFilter[qFilters.size()]));

            Map<String, String> dimensionMap = new HashMap<>(8);
            Map<String, String> dimensionNameMap = new HashMap<>(8);
            Set<String> optionalDimensionNumber = new HashSet<>();
            Map<String, String> dimensionTypeMap = new HashMap<>(8);
            List<String> valueDimensions = new ArrayList<>(8);
            Map<String, String> periodDimensionMap = new HashMap<>(periodDimensionids.size());
            for (DynamicObject v : paDimension.values()) {
                String dimensiontype = v.getString("dimensiontype");
                if (!dimensiontypeList.contains(dimensiontype)) {
                    continue;
                }
                String dimensionSourceKey;
                // Types 1 and 4 use the dimension source id as the source key. Type 2 uses the
                // assistant source id with a prefix, so id 42 gives "assistantsource42" and the
                // two kinds of key stay apart.
                if ("1".equals(dimensiontype) || "4".equals(dimensiontype)) {
                    dimensionSourceKey = v.getDynamicObject("dimensionsource").getString("id");
                } else {
                    dimensionSourceKey = "assistantsource" + v.getDynamicObject("assistantsource").getLong("id");
                }
                String dimensionNumber = v.getString("number");
                String dimensionName = v.getString("name");
                // The label is number and name, so number D01 with name Org gives "D01(Org)".
                // Labels are not deduplicated.
                String valueDimension = dimensionNumber + "(" + dimensionName + ")";
                valueDimensions.add(valueDimension);
                long id = v.getLong("id");
                // When several records share a number, the first record read sets its name and
                // source key.
                if (!dimensionNameMap.containsKey(dimensionNumber)) {
                    dimensionNameMap.put(dimensionNumber, dimensionName);
                }
                if (!dimensionMap.containsKey(dimensionNumber)) {
                    dimensionMap.put(dimensionNumber, dimensionSourceKey);
                }
                // 可选维度
                if (optionalDimensionids.contains(id)) {
                    optionalDimensionNumber.add(dimensionNumber);
                    dimensionTypeMap.put(dimensionNumber, "10");
                }
                if (necessaryDimensionids.contains(id)) {
                    dimensionTypeMap.put(dimensionNumber, "9");
                }
                // Later checks overwrite earlier ones, so an id that is necessary and also
                // organization ends as "0". Period is checked last and wins over every other type.
                if (orgDimensionids.contains(id)) {
                    dimensionTypeMap.put(dimensionNumber, "0");
                }
                if (periodDimensionids.contains(id)) {
                    dimensionTypeMap.put(dimensionNumber, "1");
                    // Only period dimensions get their names recorded here, keyed by number.
                    periodDimensionMap.put(dimensionNumber, dimensionName);
                }

            }
            allDimensionTypeMap.putAll(dimensionTypeMap);
            logger.info("wf_cwzdfx --StatisticsDimPrepareAction index info query：{}", sw);
            // Each map is serialized to a JSON string nested inside the title's object, so a
            // reader must parse twice.
            sPObjJSONObj.put("dimensionTypeMap", SerializationUtils.toJsonString(dimensionTypeMap));
            sPObjJSONObj.put("dimensionMapStr", SerializationUtils.toJsonString(dimensionMap));
            sPObjJSONObj.put("optionalDimensionNumberStr", SerializationUtils.toJsonString(optionalDimensionNumber));
            sPObjJSONObj.put("dimensionNameMapStr", SerializationUtils.toJsonString(dimensionNameMap));
            sPObjJSONObj.put("periodDimensionMap", SerializationUtils.toJsonString(periodDimensionMap));
            statisticsParamObj.put(titleId, sPObjJSONObj);

            statisticsdim.put("dimensions", valueDimensions);
            statisticsdimresult.add(statisticsdim);
        }

         Map<String,String> returnMap = new HashMap<>(2);
        returnMap.put("statisticsParam" , statisticsParamObj.toJSONString());
        returnMap.put("statisticsdimresult" , statisticsdimresult.toJSONString());
        returnMap.put("allDimensionTypeMap" , JSON.toJSONString(allDimensionTypeMap));
        logger.info("wf_cwzdfx --StatisticsDimPrepareAction result：{}", returnMap);
        return returnMap;
    }

    // 不同类型的分析方法
    private static Map<String, String> queryAnalysisMethod() {
        // 查询数据
        DynamicObjectCollection dynamicObjects = getAnalysisMethod();
        // 可选项
        Map<String, String> nameNumbers = new HashMap<>(dynamicObjects.size());
        // Maps each "number(name)" label to its description; if two records give the same label,
        // the later one wins.
        for (DynamicObject dynamicObject : dynamicObjects) {
            String name = dynamicObject.getString("name");
            String number = dynamicObject.getString("number");
            String describe = dynamicObject.getString("describe");
            String nameNumber = number + "(" + name + ")";
            nameNumbers.put(nameNumber, describe);
        }
        return nameNumbers;
    }

    // 查询图表类型
    private static Set<String> queryPictureType() {
        // Builds "number(name)" labels from the enabled records; equal labels collapse into one
        // set entry.
        return getPictureType().stream().map(dynamicObject -> dynamicObject.getString("number") + "(" + dynamicObject.getString("name") + ")").collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Queries the name, number and description of records whose enable field is "1".
     */
    private static DynamicObjectCollection getAnalysisMethod() {
        return QueryServiceHelper.query("faf_",
                "name, number, describe",
                new QFilter[]{
                        new QFilter("enable", "=", "1"),
                });
    }

    private static DynamicObjectCollection getPictureType() {
        return QueryServiceHelper.query("faf_",
                "name, number",
                new QFilter[]{
                        new QFilter("enable", "=", "1"),
                });
    }

    /**
     * Fills the five caller-owned sets in place from every index's dimension entries; dimensionids
     * receives every id whatever its type.
     */
    private static void getDimensions(List<DynamicObject> dynamicObjects, Set<Long> orgDimensionids, Set<Long> periodDimensionids, Set<Long> dimensionids, Set<Long> optionalDimensionids, Set<Long> necessaryDimensionids) {
        Set<Long> allNeedDimensionids = new HashSet<>();
        for (DynamicObject dy : dynamicObjects) {
            DynamicObjectCollection dimentry = dy.getDynamicObjectCollection("dimentry");
            for (DynamicObject dimensionInfo : dimentry) {
                // dimnesstype "0" is organization, "1" is period and "9" is necessary; any other
                // value, including null, counts as optional.
                long dimensionId = dimensionInfo.getLong("dimension.id");
                // 0-组织维度 1-期间维度 9-必选维度 其他-可选维度
                String dimnesstype = dimensionInfo.getString("dimnesstype");
                if ("0".equals(dimnesstype)) {
                    orgDimensionids.add(dimensionId);
                    allNeedDimensionids.add(dimensionId);
                } else if ("1".equals(dimnesstype)) {
                    periodDimensionids.add(dimensionId);
                    allNeedDimensionids.add(dimensionId);
                } else if ("9".equals(dimnesstype)) {
                    necessaryDimensionids.add(dimensionId);
                    allNeedDimensionids.add(dimensionId);
                } else {
                    optionalDimensionids.add(dimensionId);
                }
                dimensionids.add(dimensionId);
            }
        }
        // Any id marked organization, period or necessary in any index is removed from the
        // optional set. For example, id 7, optional in index A and "9" in index B, ends up only in
        // the necessary set.
        for (Long dimensionId : allNeedDimensionids) {
            optionalDimensionids.remove(dimensionId);
        }
    }

    /**
     * 发送准备思考内容
     */
    private static void sendQingPrepareThink(String identifyType) {
        // Nothing is sent when identifyType is null or empty.
        if (StringUtils.isEmpty(identifyType)) {
            return;
        }
        ThinkingAgentMsg thinkingAgentMsg = new ThinkingAgentMsg();
        thinkingAgentMsg.setTitle(ResManager.loadKDString("统计维度提取", "StatisticsDimPrepareAction_0", "macc-iba-business"));
        thinkingAgentMsg.setDesc(ResManager.loadKDString("正在对输入进行统计维度提取...", "StatisticsDimPrepareAction_1", "macc-iba-business"));
        thinkingAgentMsg.setConcatId("2");

        // The completion text, identifyType and the prepared message are passed together to the
        // workflow dialogue helper.
        WorkflowDialogueHelper.sendThinkingMsg(ResManager.loadKDString("统计维度提取完成", "StatisticsDimPrepareAction_2", "macc-iba-business"), identifyType, thinkingAgentMsg);
    }
}
