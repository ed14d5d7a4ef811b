/*
 * Turns a diagnosis query payload into data requests grouped by agent, fetches the data, turns
 * failed lookups into one user-facing message and queues the results for rendering. metricQuery
 * drives the flow in a fixed order: handleParamMap merges the dimension params of each index,
 * buildStatisticsParamObj builds per-index dimension metadata, and assembleParam routes each
 * merged index to an AgentEnum. batchRequest then fetches every index and splits error rows from
 * data rows; handleErrorMessage builds text from the error rows, and render queues the data rows
 * and starts the queue. Apart from the static logger, no state outlives a call.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;
import kd.macc.iba.diagnosis.render.InvokeRenderHelper;

public class MetricInitiateUtil {

    private static final Log logger = LogFactory.getLog(MetricInitiateUtil.class);


    /**
     * 发起指标查询
     *
     * @param param
     */
    public static void metricQuery(JSONObject param) {
        // Serializing and re-parsing gives a detached JSONObject tree, so the in-place puts that
        // assembleParam makes on nested objects do not reach the caller's param.
        JSONObject queryParam = JSONObject.parseObject(JSON.toJSONString(param));
        JSONArray dimensionParams = queryParam.getJSONArray("dimensionParams");
        JSONObject dimensionTypeMap = queryParam.getJSONObject("allDimensionTypeMap");
        //统计分析集合 key 为indexId
        JSONObject statisticsMap = queryParam.getJSONObject("statisticsMap");
        String runId = queryParam.getString("runId");
        String chatSessionId = queryParam.getString("chatSessionId");
        String identifyType = queryParam.getString("identifyType");
        String userInput = queryParam.getString("userInput");

        // Entries that share an index name and id are merged here into one request, each with its
        // own "items" block.
        Map<String, JSONObject> paramMap = handleParamMap(dimensionParams);

        JSONObject statisticsParam = buildStatisticsParamObj(dimensionParams, dimensionTypeMap);

        //装载参数
        Map<AgentEnum, List<JSONObject>> multiParamMap = assembleParam(new JSONObject(), paramMap, statisticsMap, dimensionTypeMap, statisticsParam);

        //所有返回数据集合
        List<Map<String, Object>> allDatas = new ArrayList<>(paramMap.size());

        // batchRequest adds an entry here only for agents that produced at least one error row.
        Map<AgentEnum, List<Map<String, Object>>> errorMap = new HashMap<>(1);

        //发起批量请求
        batchRequest(multiParamMap, allDatas, errorMap);
        // The message is built before rendering because it is handed to startBizAgentQueue
        // together with the queued data.
        StringBuilder errorInfos = handleErrorMessage(errorMap);
        Map<AgentEnum, List<Map<String, Object>>> dataMap = new HashMap<>(1);
        // batchRequest puts all agents' rows into one flat list, so the rows are grouped again
        // here by the "agentenum" code it stamped on each row; concatenating with "" turns that
        // code into the String key the enum lookup takes.
        allDatas.stream().forEach(v -> {
            AgentEnum agentenum = AgentEnum.getEnumByCode(v.get("agentenum") + "");
            dataMap.computeIfAbsent(agentenum, k -> new ArrayList<>()).add(v);
        });

        render(userInput, dataMap, chatSessionId, runId, identifyType, statisticsMap, statisticsParam, errorInfos.toString());
    }

    /**
     * Chooses how much data one render item gets: OPFR rows form a single item, FIA rows form one
     * item per analysis type and carry the statistics objects, and every other agent gets one item
     * per row. Only after all items are queued is the queue started with the combined error text,
     * so an empty dataMap still starts it and delivers only the error message.
     */
    public static void render(String userInput, Map<AgentEnum, List<Map<String, Object>>> dataMap, String chatSessionId, String runId, String identifyType, JSONObject statisticsMap, JSONObject statisticsParam, String errorMsg) {

        dataMap.forEach((k, v) -> {
            switch (k) {
                case OPFR:
                    InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, runId,
                            identifyType, userInput, k, v));
                    break;
                case FIA:
                    // Rows without "analysis_type" are grouped under "", e.g. rows typed "a", "a"
                    // and absent give two items, one of two rows and one of one row.
                    Map<Object, List<Map<String, Object>>> group = v.stream().collect(Collectors.groupingBy(e -> Optional.ofNullable(e.get("analysis_type")).orElse("")));
                    group.forEach((key, value) -> {
                        //一次渲染一个分析方法，插入到队列
                        InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, runId,
                                identifyType, userInput, k, value, statisticsMap, statisticsParam));
                    });
                    break;
                default:
                    v.forEach(item -> InvokeRenderHelper.addBizAgentQueue(new BizRenderInfo(chatSessionId, runId,
                            identifyType, userInput, k, Collections.singletonList(item))));
                    break;
            }
        });
        // 启动渲染队列
        InvokeRenderHelper.startBizAgentQueue(chatSessionId, runId, errorMsg);
    }

    /**
     * 构建统计维度参数
     *
     * @return
     */
    public static JSONObject buildStatisticsParamObj(JSONArray dimensionParams, JSONObject dimensionTypeMap) {
        JSONObject statisticsParamObj = new JSONObject();
        for (Object obj : dimensionParams) {
            // Re-parsing the element ensures its nested "list" entries are JSONObject instances,
            // which the cast below relies on.
            JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(obj));
            JSONObject index = jsonObject.getJSONObject("index");
            String id = index.getString("id");
            //维度编码: 维度来源
            Map<String, String> dimensionMap = new HashMap<>(8);
            //维度编码: 维度名称
            Map<String, String> dimensionNameMap = new HashMap<>(8);
            JSONArray list = jsonObject.getJSONArray("list");
            for (Object value : list) {
                JSONObject dimension = (JSONObject) value;
                String dimensionNumber = dimension.getString("dimension_number");
                String dimensionSource = dimension.getString("dimension_source");
                String dimensionName = dimension.getString("name");
                dimensionNameMap.put(dimensionNumber, dimensionName);
                dimensionMap.put(dimensionNumber, dimensionSource);
            }
            JSONObject sPObjJSONObj = new JSONObject();
            sPObjJSONObj.put("dimensionTypeMap", SerializationUtils.toJsonString(dimensionTypeMap));
            sPObjJSONObj.put("dimensionMapStr", SerializationUtils.toJsonString(dimensionMap));
            sPObjJSONObj.put("dimensionNameMapStr", SerializationUtils.toJsonString(dimensionNameMap));
            statisticsParamObj.put(id, sPObjJSONObj);
        }
        return statisticsParamObj;
    }

    /**
     * Result keys are the index name followed by the id, e.g. name "Revenue" and id "101" give
     * "Revenue101". Each value holds the first occurrence's index, operateType and periodKey plus
     * a "list" of {"items": original list} objects; later inputs with the same key only add
     * another items block. Iteration order of the returned HashMap is not the input order.
     */
    public static Map<String, JSONObject> handleParamMap(JSONArray resultArray) {
        //收集参数（合并也是这里处理）
        Map<String, JSONObject> paramMap = new HashMap<>(8);

        for (int i = 0; i < resultArray.size(); i++) {
            JSONObject jsonObject = resultArray.getJSONObject(i);

            //指标名称+指标id
            String agentIndexId = jsonObject.getJSONObject("index").getString("id");
            // A missing name is concatenated as the text "null", so such entries still merge by
            // id.
            String indexKey = jsonObject.getJSONObject("index").getString("name") + agentIndexId;
            //组织 期间 维度
            JSONObject param = new JSONObject();
            param.put("items", jsonObject.getJSONArray("list"));

            //合并处理
            if (paramMap.containsKey(indexKey)) {
                JSONObject paramJson = paramMap.get(indexKey);
                JSONArray list = paramJson.getJSONArray("list");
                list.add(param);
            } else {
                JSONObject paramJson = new JSONObject();
                paramJson.put("index", jsonObject.getJSONObject("index"));
                paramJson.put("operateType", jsonObject.getString("operateType"));
                paramJson.put("periodKey", jsonObject.getString("periodKey"));
                JSONArray list = new JSONArray();
                list.add(param);
                paramJson.put("list", list);
                paramMap.put(indexKey, paramJson);
            }
        }
        return paramMap;
    }


    /**
     * 组装参数,按智能体分组
     *
     * @param paramMap                     合并上下文提取的参数
     * @param statisticsDimensionMap       统计分析维度集合   key 为indexId
     * @return
     */
    public static Map<AgentEnum, List<JSONObject>> assembleParam(JSONObject statisticsDimensionMap, Map<String, JSONObject> paramMap,
                                                                 JSONObject statisticsMap, JSONObject dimensionTypeMap, JSONObject statisticsParam) {
        Map<AgentEnum, List<JSONObject>> multiParamMap = new HashMap<>(2);

        Set<Map.Entry<String, JSONObject>> entries = paramMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String indexId = entry.getKey();
            JSONObject jsonObject = entry.getValue();
            // OFA is the fallback agent, kept for scene type 4 and for scene type 3 when no name
            // keyword matches.
            AgentEnum agentEnum = AgentEnum.OFA;

            JSONObject index = jsonObject.getJSONObject("index");
            String id = index.getString("id");
            JSONObject statisticObj = statisticsMap.getJSONObject(id);
            if (Objects.nonNull(statisticObj)) {
                String analysis_type = statisticObj.getString("analysis_type");
                //跳过归因分析
                if ("attribution_analysis".equals(analysis_type)) {
                    continue;
                }
            }

            JSONObject indexInfo = statisticsParam.getJSONObject(id);
            JSONObject dimensionMap = indexInfo.getJSONObject("dimensionMapStr");

            // Scene types come from the operate type first and are then overridden by id: "0"
            // gives 4, "1" gives 3, and an id equal to a TagVectorEnum number gives 5. E.g. id "1"
            // with operateType "1" ends as 3, not 1.
            String sceneType = "1".equals(jsonObject.getString("operateType")) ? "1" : "2";
            switch (index.getString("id")) {
                case "0":
                    sceneType = "4";
                    break;
                case "1":
                    sceneType = "3";
                    break;
                default:
                    // Ids other than "0" and "1" are parsed with Long.valueOf here, so they must
                    // be numeric strings.
                    List<TagVectorEnum> collect = TagVectorEnum.TAG_ENUMS.stream().filter(v -> Long.valueOf(index.getString("id")).equals(v.getNumber())).collect(Collectors.toList());
                    if (collect.size() > 0) {
                        sceneType = "5";
                    }
            }

            switch (sceneType) {
                case "1":
                case "2":
                    agentEnum = AgentEnum.FIA;
                    break;
                case "3":
                    //按指标名称选择智能体
                    String indexName = index.getString("name");
                    // The keywords are loaded as localized resources and tested in this order, so
                    // a name containing several of them goes to the first agent that matches.
                    if (indexName.contains(ResManager.loadKDString("盈利", "FecthIndexNewUtil_0", "macc-iba-formplugin"))) {
                        agentEnum = AgentEnum.FPA;
                    } else if (indexName.contains(ResManager.loadKDString("偿债", "FecthIndexNewUtil_1", "macc-iba-formplugin"))) {
                        agentEnum = AgentEnum.FSA;
                    } else if (indexName.contains(ResManager.loadKDString("资产", "FecthIndexNewUtil_2", "macc-iba-formplugin"))) {
                        agentEnum = AgentEnum.FAQ;
                    } else if (indexName.contains(ResManager.loadKDString("成长能力", "FecthIndexNewUtil_3", "macc-iba-formplugin"))) {
                        agentEnum = AgentEnum.FGA;
                    } else if (indexName.contains(ResManager.loadKDString("营运能力", "FecthIndexNewUtil_4", "macc-iba-formplugin"))) {
                        agentEnum = AgentEnum.FOP;
                    } else if (indexName.contains(ResManager.loadKDString("现金流", "FecthIndexNewUtil_5", "macc-iba-formplugin"))) {
                        agentEnum = AgentEnum.FCF;
                    }
                    break;
                case "4":
                    break;
                case "5":
                    agentEnum = AgentEnum.OPFR;
                    break;
                default:
                    break;
            }
            // statisticObj may be null here when the id has no statistic; batchRequest checks for
            // that before stamping analysis_type.
            jsonObject.put("statistic", statisticObj);
            jsonObject.put("dimensionMap", dimensionMap);
            jsonObject.put("sceneType", sceneType);
            jsonObject.put("dimensionTypeMap", dimensionTypeMap);
            jsonObject.put("statisticsDimensionArray", statisticsDimensionMap.getJSONArray(id));
            multiParamMap.computeIfAbsent(agentEnum, k -> new ArrayList<>(8)).add(jsonObject);
        }

        return multiParamMap;
    }

    /**
     * For every agent and each of its indexes, fetches data and sorts the rows: FIA results are
     * first checked by dataFIACheck. An empty result is replaced by one NEED_MSG error row, so
     * every index yields at least one row. Rows with an "error" key are collected per agent into
     * errorMap. The others are stamped with the agent code, and with analysis_type when a
     * statistic exists, then appended to allDatas. Results are appended to the caller's lists and
     * map, not returned.
     */
    public static void batchRequest(Map<AgentEnum, List<JSONObject>> multiParamMap, List<Map<String, Object>> allDatas, Map<AgentEnum, List<Map<String, Object>>> errorMap) {
        //发起批量请求
        multiParamMap.forEach((k, v) -> {
            List<Map<String, Object>> errorDatas = new ArrayList<>(1);
            //根据指标标识请求数据
            for (int i = 0; i < v.size(); i++) {
                JSONObject indexInfo = v.get(i);
                JSONObject statistic = indexInfo.getJSONObject("statistic");
                List<Map<String, Object>> fetchedData = DataFetchUtil.fetchDataFromInputNew(indexInfo);
                if (AgentEnum.FIA == k) {
                    fetchedData = dataFIACheck(fetchedData);
                }
                if (fetchedData.isEmpty()) {
                    // Only indexInfo is read to build the message; the empty fetched list is left
                    // as is and the row is appended to it on the next line.
                    Map<String, Object> error = nullErrorHandler(fetchedData, indexInfo);
                    fetchedData.add(error);
                }
                // The error rows and the data rows are separated after the empty check so the
                // synthetic NEED_MSG row goes to errorMap like any other error.
                List<Map<String, Object>> errorList = fetchedData.stream().filter(it -> it.containsKey("error")).collect(Collectors.toList());
                errorDatas.addAll(errorList);
                fetchedData = fetchedData.stream().filter(it -> !it.containsKey("error")).collect(Collectors.toList());
                fetchedData.forEach(it -> {
                    it.put("agentenum", k.getCode());
                    if (!Objects.isNull(statistic)) {
                        it.put("analysis_type", statistic.getString("analysis_type"));
                    }
                });
                allDatas.addAll(fetchedData);
            }
            if (errorDatas.size() > 0) {
                errorMap.put(k, errorDatas);
            }
        });
    }

    /**
     * Builds a NEED_MSG error whose text names the requested dimensions and the index. Within one
     * merged items block, the value names of all items are concatenated with no separator; blocks
     * are joined with "、", and the index name is appended. E.g. blocks with names "OrgA","Q1" and
     * "OrgB" for index "Revenue" give "OrgAQ1、OrgBRevenue", which fills the %s of the localized
     * sentence.
     */
    private static Map<String, Object> nullErrorHandler(List<Map<String, Object>> fetchedData, JSONObject indexInfo) {
        Map<String, Object> errorMap = new HashMap(1);
        errorMap.put("error", IndexErrorEnum.NEED_MSG.getValue());
        JSONObject index = indexInfo.getJSONObject("index");
        JSONArray list = indexInfo.getJSONArray("list");
        String indexName = index.getString("name");
        String errorInfo = ResManager.loadKDString(
                "抱歉，由于缺乏具体的财务数据，无法为您提供%s的相关数据。您可以查阅相关资料或使用数据分析工具来完成这一任务。", "FecthIndexNewUtil_6", "macc-iba-business");
        StringJoiner sj = new StringJoiner("、");
        for (int i = 0; i < list.size(); i++) {
            JSONObject dimension = list.getJSONObject(i);
            JSONArray items = dimension.getJSONArray("items");
            String dimensionStr = (String)items.stream().map(v -> {
                JSONObject v1 = (JSONObject) v;
                // An item without a "value" array adds nothing to the text rather than failing.
                JSONArray value = Optional.ofNullable(v1.getJSONArray("value")).orElseGet(() -> new JSONArray());
                String name = (String)value.stream().map(e -> ((JSONObject) e).getString("name")).collect(Collectors.joining());
                return name;
            }).collect(Collectors.joining());
            sj.add(dimensionStr);
        }
        String s = sj + indexName;
        errorMap.put("errorMsg", String.format(errorInfo, s));
        return errorMap;
    }

    /**
     * OPFR errors use the profit-specific wording and all other agents use getErrorMsg. The parts
     * are appended with no separator, in HashMap iteration order over the agents.
     */
    public static StringBuilder handleErrorMessage(Map<AgentEnum, List<Map<String, Object>>> errorMap) {
        StringBuilder errorInfos = new StringBuilder();
        errorMap.forEach((k, v) -> {
            switch (k) {
                case OPFR:
                    StringBuilder errorMsg = new StringBuilder();
                    getProfitErrorMsg(v, errorMsg);
                    errorInfos.append(errorMsg);
                    break;
                default:
                    errorInfos.append(getErrorMsg(v));
            }
        });
        return errorInfos;
    }

    /**
     * 获取查询的错误信息
     *
     * @param errorDatas
     * @param errorInfos
     */
    private static void getProfitErrorMsg(List<Map<String, Object>> errorDatas, StringBuilder errorInfos) {
        List<Map<String, Object>> defaultSeftErrorList = errorDatas.stream().filter(e -> !IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        List<Map<String, Object>> seftErrorList = defaultSeftErrorList.stream().filter(v -> {
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(v.get("index")).orElseGet(() -> Collections.emptyList());
            List<Map<String, Object>> error = indexDatas.stream().filter(c -> Objects.isNull(c.get("error"))).collect(Collectors.toList());
            List<Map<String, Object>> notError = indexDatas.stream().filter(c -> !Objects.isNull(c.get("error"))).collect(Collectors.toList());
            String errorMsg1 = error.stream().map(e -> e.get("errorMsg") + "").collect(Collectors.joining("\n"));
            errorInfos.append(errorMsg1);
            v.put("index", notError);
            return notError.size() > 0;
        }).collect(Collectors.toList());

        List<Map<String, Object>> defaultErrorList = errorDatas.stream().filter(e -> IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        for (Map<String, Object> errorData : defaultErrorList) {
            String errorMsg = generateStringFromData((Map) errorData.get("data"));
            errorInfos.append(errorMsg);
            errorInfos.append("、");
        }
        // Drops the last character of the buffer, which is the trailing "、" when NOT_FIND rows
        // were appended.
        if (errorInfos.length() > 0) {
            errorInfos.deleteCharAt(errorInfos.length() - 1);
        }
        // Inserting at position 0 puts the prefix before everything appended so far, including
        // text from the first filter.
        errorInfos.insert(0, ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，未查询到。", "FecthIndexNewUtil_7", "macc-iba-formplugin"));
        errorInfos.append(ResManager.loadKDString("对应的国资委一利五率指标。您可以查阅相关资料或使用数据分析工具来完成这一任务。", "FecthIndexNewUtil_8", "macc-iba-formplugin"));
        for (Map<String, Object> errorData : seftErrorList) {
            String errorMsg = (String) errorData.get("errorMsg");
            errorInfos.append("\n").append(errorMsg);
        }
    }

    /**
     * Builds the organization, then the periods joined by "、", then the other dimension values
     * concatenated. E.g. orgnazition "OrgA", period "[\"P1\",\"P2\"]" and otherDimension {"k":"X"}
     * give "OrgAP1、P2X". A missing organization contributes "". A present period must be a JSON
     * array string of strings.
     */
    private static String generateStringFromData(Map<String, Object> data) {
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension")).orElseGet(() -> new JSONObject());
        String otherDStr = (String)otherDimension.values().stream().map(e -> e+"").collect(Collectors.joining());
        String orgnazition = (String)data.get("orgnazition");
        StringBuilder period = new StringBuilder();
        if(data.containsKey("period")){
            String periodJson= (String) data.get("period");
            List<String> periodArr = (List<String>) JSONArray.parse(periodJson);
            for (String s : periodArr) {
                period.append(s);
                period.append("、");
            }
            if (period.length() > 0) {
                period.deleteCharAt(period.length() - 1);
            }
        }
        if (orgnazition == null){
            orgnazition = "";
        }
        return orgnazition + (period.toString().isEmpty() ? "" : period.toString()) + otherDStr;
    }

    /**
     * 获取查询的错误信息
     *
     * @param errorList
     * @return
     */
    private static String getErrorMsg(List<Map<String, Object>> errorList) {
        List<Map<String, Object>> selfErrorList = errorList.stream().filter(e -> !IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        String customMsg = getCustomErrorMsg(selfErrorList);
        List<Map<String, Object>> defaultErrorList = errorList.stream().filter(e -> IndexErrorEnum.NOT_FIND.getValue().equals(e.get("error"))).collect(Collectors.toList());
        String errorInfo = ResManager.loadKDString(
                "抱歉，由于缺乏具体的财务数据，无法为您提供%s的相关数据。您可以查阅相关资料或使用数据分析工具来完成这一任务。", "FecthIndexNewUtil_6", "macc-iba-business");
        StringJoiner sb = new StringJoiner("，");
        String msg = customMsg;
        if (defaultErrorList.size() > 0) {
            for (Map<String, Object> error : defaultErrorList) {
                Map<String, Object> data = (Map<String, Object>) error.get("data");
                String index = (String) data.get("index");
                String orgnazition = (String) data.get("orgnazition");
                String period = (String) data.get("period");
                JSONObject otherDimension = (JSONObject) Optional.ofNullable(data.get("otherDimension")).orElseGet(() -> new JSONObject());
                String periodNames = "";
                // Blank periods are skipped, and a period string that parses to null leaves the
                // names empty instead of failing the join.
                if (StringUtils.hasText(period)) {
                    List<String> list = JSON.parseArray(period, String.class);
                    periodNames = list == null ? "" : list.stream().collect(Collectors.joining("、"));
                }
                String otherDStr = otherDimension.values().stream().map(e -> e + "").collect(Collectors.joining());
                sb.add(orgnazition + periodNames + otherDStr + index);
            }
            msg = msg + String.format(errorInfo, sb);
        }
        return msg;
    }

    /**
     * 校验后自定义错误信息
     *
     * @param errorList
     * @return
     */
    private static String getCustomErrorMsg(List<Map<String, Object>> errorList) {
        if (CollectionUtils.isEmpty(errorList)) {
            return "";
        }
        StringJoiner sb = new StringJoiner("<br>");
        for (Map<String, Object> error : errorList) {
            String msg = (String) error.get("errorMsg");
            sb.add(msg);
        }
        return sb.toString();
    }

    /**
     * 执行校验
     * @param datas
     * @return
     */
    private static List<Map<String, Object>> dataFIACheck(List<Map<String, Object>> datas){
        List<Map<String, Object>> finalData = new ArrayList(datas.size());
        List<Map<String, Object>> error = datas.stream().filter(e -> e.containsKey("error")).collect(Collectors.toList());
        datas = datas.stream().filter(e -> !e.containsKey("error")).collect(Collectors.toList());
        datas.forEach(data -> {
            // Missing "periods", "askIndexName" or "index" values default to empty so the matching
            // below runs without null checks.
            Map<String,Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods")).orElseGet(() -> Collections.emptyMap());
            List<String> combineNames = (List<String>) periods.get("combineName");
            String askIndexName = (String) Optional.ofNullable(data.get("askIndexName")).orElseGet(() -> "");
            List<Map<String,Object>> indexDatas = (List<Map<String,Object>>) Optional.ofNullable(data.get("index")).orElseGet(() -> Collections.emptyList());
            Object newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size()-1);
            List<Map<String,Object>> askIndexDatas = indexDatas.stream().filter(map -> {
                boolean masterIndexEq = askIndexName.equals(map.get(IndexExcelEnum.index.getCode()));
                JSONArray deriveIndex = (JSONArray)Optional.ofNullable(map.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet((() -> new JSONArray()));
                // Null elements in the derived-index array are skipped before the cast, so only
                // real entries are compared by name.
                boolean deriveEq = deriveIndex.stream().filter(v -> Objects.nonNull(v)).map(v -> (JSONObject)v).anyMatch(v -> askIndexName.equals(v.getString("name")));
                return masterIndexEq || deriveEq;
            }).collect(Collectors.toList());
            Object value = null;
            Object changeType = "";
            Object orgName = "";
            Object industry = "";
            // These fields are filled only from the first matching entry, but the NOT_FIND row is
            // built only when nothing matched, so that row always carries the "" defaults for
            // changeType, orgnazition and industry.
            if (!CollectionUtils.isEmpty(askIndexDatas)) {
                Map<String, Object> index = askIndexDatas.get(0);
                changeType = index.get(IndexExcelEnum.changeType.getCode());
                orgName = index.get(IndexExcelEnum.orgnazition.getCode());
                industry = index.get(IndexExcelEnum.industry.getCode());
            }
            Map<String, Object> validData = new HashMap<>(5);
            if(CollectionUtils.isEmpty(askIndexDatas)){
                validData.put("error", IndexErrorEnum.NOT_FIND.getValue());
                Map<String,Object> indexData = new HashMap<>(5);
                indexData.put("index", askIndexName);
                indexData.put("changeType", changeType);
                indexData.put("orgnazition", orgName);
                indexData.put("industry", industry);
                // The period names are stored as a JSON string because getErrorMsg and
                // generateStringFromData parse "period" back from a string; a null list is written
                // as the text "null".
                indexData.put("period", JSON.toJSONString(combineNames));
                validData.put("data", indexData);
            }else {
                validData = data;
            }
            finalData.add(validData);
        });
        finalData.addAll(error);
        logger.info("<wf_cwzdfx>--处理后数据：{}", JSON.toJSONString(finalData));
        return finalData;
    }

}
