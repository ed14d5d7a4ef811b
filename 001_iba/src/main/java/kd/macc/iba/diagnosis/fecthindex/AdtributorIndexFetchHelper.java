/*
 * Turns agent-supplied indicator and dimension parameters into attribution-analysis requests,
 * calls the remote attribution service, and later draws the results as charts and error messages
 * in a chat session. `invokeAnalyseIndexAndSendChart` groups the incoming JSON per indicator and
 * passes it to the map-based `invokeAnalyseIndex`. That method uses `buildQueryParamModel` to
 * build one request model per attribution type, plus a list of parameter errors. Each model goes
 * to the single-model `invokeAnalyseIndex`, and each error becomes a placeholder result. The
 * combined results are put on the business-agent queue. `render` reads them back, charts the
 * successful ones through `buildChartDatas`, and sends the failures as error messages. No mutable
 * static state is shared; the helpers pass data only through arguments and return values.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.dto.PeriodTransformDTO;
import kd.macc.iba.diagnosis.enums.AdtriResultEnum;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.AttributionTypeEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.diagnosis.helper.AdtributorHelper;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.helper.PeriodTransformNewUtil;
import kd.macc.iba.diagnosis.model.AdtriDimParamModel;
import kd.macc.iba.diagnosis.model.AdtriDimResultModel;
import kd.macc.iba.diagnosis.model.AdtriDimValResultModel;
import kd.macc.iba.diagnosis.model.AdtriFetchIndexResult;
import kd.macc.iba.diagnosis.model.AdtriFetchParamModel;
import kd.macc.iba.diagnosis.model.AdtriFetchResult;
import kd.macc.iba.diagnosis.model.AdtriIndexParamModel;
import kd.macc.iba.diagnosis.model.AdtriTypeEnum;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.ErrorMessageMsg;
import kd.macc.iba.diagnosis.render.InvokeRenderHelper;
import kd.macc.iba.diagnosis.utils.CommonUtil;
import kd.macc.iba.enums.ErrorCodeMapping;
import kd.macc.iba.helper.ConvertHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 风险跳归因取数辅助类
 */
public class AdtributorIndexFetchHelper {

    private static Log logger = LogFactory.getLog(AdtributorIndexFetchHelper.class);

    /**
     * These two names pick the remote service method used by the dispatch call; they also appear
     * in every log line written about that call.
     */
    private static String SERVICE_NAME = "DimensionAdtributorService";
    private static String SERVICE_METHOD = "analysisAgentIndexGroup";


    /**
     * 取数
     *
     * @param fetchParamModel
     * @return
     */
    public static List<AdtriFetchResult> invokeAnalyseIndex(AdtriFetchParamModel fetchParamModel) {
        String fetchResult = null;
        // The whole request model is serialized to one JSON string and passed as the only argument
        // of the remote method.
        String input = JSONObject.toJSONString(fetchParamModel);
        try {
            // The cast happens inside the try, so a non-string reply fails with a
            // ClassCastException that is wrapped like any other call failure.
            fetchResult = (String) DispatchServiceHelper.invokeBizService(
                    "macc",
                    "faf",
                    SERVICE_NAME,
                    SERVICE_METHOD,
                    new Object[]{input});
            logger.info("指标归因分析接口({})调用结果：{}", String.format("%s.%s", SERVICE_NAME, SERVICE_METHOD), fetchResult);
        } catch (Exception e) {
            logger.error("指标归因分析接口({})调用失败", String.format("%s.%s", SERVICE_NAME, SERVICE_METHOD), e);
            // Every exception from the call is rethrown as a business exception that carries the
            // cause's message, so callers only ever see KDBizException.
            throw new KDBizException(String.format(ResManager.loadKDString("指标归因分析接口调用失败,%s",
                    "AdtributorIndexFetchHelper_2", "macc-iba-business", new Object[0]), e.getMessage()));
        }
        // A null or empty reply is reported as "no matching indicator" with error code 10003, the
        // same code the map-based overload uses when nothing could be built.
        if (StringUtils.isEmpty(fetchResult)) {
            logger.error("指标归因分析接口({})调用结果为空", String.format("%s.%s", SERVICE_NAME, SERVICE_METHOD));
            throw new KDBizException(new ErrorCode("10003", ResManager.loadKDString("匹配不到相应的指标", "AdtributorIndexFetchHelper_3", "macc-iba-business", new Object[0])),new Object[0]);
        }
        // The reply must be a JSON object carrying errCode, results and errMsg; only errCode "0"
        // counts as success.
        JSONObject fetchResultMap = JSON.parseObject(fetchResult);
        String errCode = fetchResultMap.getString("errCode");
        if ("0".equals(errCode)) {
            JSONArray resultList = fetchResultMap.getJSONArray("results");
            List<AdtriFetchResult> fetchResults = resultList.toJavaList(AdtriFetchResult.class);
            // Each returned result is stamped with the attribution type of the request that
            // produced it. `buildChartDatas` relies on this to resolve the `AdtriTypeEnum` display
            // name for the chart title.
            fetchResults.forEach(r -> r.setAdtriType(fetchParamModel.getAdtriType()));
            return fetchResults;
        } else {
            // Any errCode other than "0", including a missing one, raises the service's errMsg as
            // a business exception.
            throw new KDBizException(fetchResultMap.getString("errMsg"));
        }
    }

    /**
     * 根据智能体取数
     *
     * @param indexParamMap
     * @param maps
     * @return
     */
    public static List<AdtriFetchResult> invokeAnalyseIndex(Map<String, String> maps, Map<String, JSONObject> indexParamMap) {
        // Receives the org and period dimension ids and numbers that `buildQueryParamModel`
        // records; the last indicator processed wins for each key.
        Map<String, Object> orgAndPeriodDimMap = new HashMap<>(8);
        // item1 holds one fetch model per attribution type, and item2 holds the error mappings
        // collected while building them.
        Tuple<List<AdtriFetchParamModel>, List<ErrorCodeMapping>> tuple = buildQueryParamModel(maps, indexParamMap, orgAndPeriodDimMap);
        List<AdtriFetchParamModel> fetchParamModels = tuple.item1;
        // Having no models and no errors means every indicator was skipped silently. Examples are
        // a missing statistics entry, a non-attribution analysis type, an empty list, or an
        // indicator that could not be loaded. That case raises code 10003.
        if (fetchParamModels.isEmpty()) {
            if (tuple.item2.isEmpty()) {
                logger.error("风险跳归因微服务，构建查询参数失败, 匹配不到相应的指标");
                throw new KDBizException(new ErrorCode("10003", ResManager.loadKDString("匹配不到相应的指标", "AdtributorIndexFetchHelper_3", "macc-iba-business", new Object[0])),new Object[0]);
            }
            // When only errors exist, no remote call is made and the caller gets placeholder
            // results alone.
            List<AdtriFetchResult> adtriFetchResultModels = new ArrayList<>();
            handleParamError(adtriFetchResultModels, (List) tuple.item2);
            return adtriFetchResultModels;
        }
        List<AdtriFetchResult> adtriFetchResultModels = new ArrayList<>();
        // One remote call is made per attribution-type model. If any call throws, the whole method
        // aborts and results gathered from earlier calls are lost.
        for (int i = 0; i < fetchParamModels.size(); i++) {
            AdtriFetchParamModel fetchParamModel = fetchParamModels.get(i);
            logger.info("风险跳归因微服务，取数入参：{}", ConvertHelper.ObjectToJSONConvert(fetchParamModel));
            List<AdtriFetchResult> adtriFetchResultModel = invokeAnalyseIndex(fetchParamModel);
            adtriFetchResultModels.addAll(adtriFetchResultModel);
        }
        logger.info("归因返回结果:{}", adtriFetchResultModels);
        // Error placeholders are appended after the real results, so successful entries always
        // come first in the returned list.
        handleParamError(adtriFetchResultModels, (List) tuple.item2);
        return adtriFetchResultModels;
    }

    /**
     * Each error mapping becomes a result carrying the mapping's code and default text, with an
     * empty dimension-group list so later code can iterate it without a null check. The
     * attribution type is left unset. The same mapping can appear several times, once per failing
     * indicator or period combination, and each occurrence yields its own placeholder.
     */
    private static void handleParamError(List<AdtriFetchResult> adtriFetchResultModels, List<ErrorCodeMapping> ecms) {
        for (ErrorCodeMapping ecm : ecms) {
            AdtriFetchResult adtriFetchResult = new AdtriFetchResult();
            adtriFetchResult.setAdtriResultCode(ecm.getErrCode());
            AdtriFetchIndexResult groupResult = new AdtriFetchIndexResult();
            groupResult.setDimGroups(new ArrayList<>(1));
            adtriFetchResult.setGroupResult(groupResult);
            adtriFetchResult.setAdtriResultMsg(ecm.getDefaultContent());
            adtriFetchResultModels.add(adtriFetchResult);
        }
        logger.info("归因返回结果，包含报错信息:{}", adtriFetchResultModels);
    }

    public static void invokeAnalyseIndexAndSendChart(Map<String, String> params) {
        String chatSessionId = params.get("chatSessionId");
        String runId = params.get("runId");

        // dimensionParams is a JSON array whose entries hold index (with id and name), list,
        // operateType and periodKey.
        String indexParams = params.get("dimensionParams");
        String userInput = params.get("userInput");
        logger.info("风险跳归因方法入参 indexParams:{}", indexParams);
        //按指标提示词组织参数结构
        JSONArray resultArray = JSONArray.parseArray(indexParams);
        Map<String, JSONObject> paramMap = new HashMap<>(8);
        for (int i = 0; i < resultArray.size(); i++) {
            JSONObject jsonObject = resultArray.getJSONObject(i);
            String agentIndexId = jsonObject.getJSONObject("index").getString("id");
            String indexKey = jsonObject.getJSONObject("index").getString("name") + agentIndexId;
            JSONObject param = new JSONObject();
            param.put("items", jsonObject.getJSONArray("list"));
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
        // The full params map is passed on because `buildQueryParamModel` and `setPeriodDimension`
        // read statisticsMap, allDimensionTypeMap, statisticsParam and statisticsDimensionMap from
        // it.
        List<AdtriFetchResult> adtriFetchResults = invokeAnalyseIndex(params, paramMap);
        logger.info("风险跳归因微服务，取数结果：{}", adtriFetchResults);
        // Results are queued rather than drawn here; they are stored under the key adtriResults,
        // which `render` reads back.
        addBizAgentQueue(chatSessionId, runId, adtriFetchResults, userInput);
        //渲染
        InvokeRenderHelper.startBizAgentQueue(chatSessionId, runId, "");
    }

    /**
     * Builds one chart payload per result. The nesting is header, then
     * results[0].themes[0].list[0].chart, with chart holding coreGroup and tops. `render` only
     * passes results whose code is "0", so each one carries the attribution type needed for the
     * title lookup.
     */
    public static List<Map<String, Object>> buildChartDatas(List<AdtriFetchResult> adtriFetchResultModels) {
        List<Map<String, Object>> chartDatas = new ArrayList<>(adtriFetchResultModels.size());
        for (int i = 0; i < adtriFetchResultModels.size(); i++) {
            Map<String, Object> chatDataMap = new HashMap<>(4);
            chartDatas.add(chatDataMap);
            AdtriFetchResult adtriFetchResultModel = adtriFetchResultModels.get(i);
            chatDataMap.put("id", CommonUtil.getUUID());
            Long agentIndexId = adtriFetchResultModel.getGroupResult().getAgentIndexId();
            // Loads the agent indicator from cache by the id the service returned, with its
            // dimension entries, so the header can name the org and period values.
            DynamicObject fafAgentindex = BusinessDataServiceHelper.loadSingleFromCache(agentIndexId, "faf_agentindex", "id,number,name,dimension,dimnesstype");
            Map<String, Object> header = new HashMap<>(8);
            chatDataMap.put("header", header);
            header.put("show", true);
            DynamicObjectCollection dimentry = fafAgentindex.getDynamicObjectCollection("dimentry");
            // As in `buildQueryParamModel`, dimnesstype "1" marks the period dimension and "0" the
            // org dimension; only the first entry of each type is used.
            Optional<Long> periodDimOptional = dimentry.stream().filter(dim -> "1".equals(dim.getString("dimnesstype"))).map(dim -> dim.getLong("dimension_id")).findFirst();
            Optional<Long> orgDimOptional = dimentry.stream().filter(dim -> "0".equals(dim.getString("dimnesstype"))).map(dim -> dim.getLong("dimension_id")).findFirst();
            // Header shows the value name of the dimension group whose id matches that dimension,
            // or an empty string if none matches. The key is absent when the indicator has no such
            // dimension.
            if (orgDimOptional.isPresent()) {
                Optional<AdtriDimResultModel> orgOptional = adtriFetchResultModel.getGroupResult().getDimGroups().stream().filter(dim -> dim.getDimId().equals(orgDimOptional.get())).findFirst();
                header.put("org", orgOptional.isPresent() ? orgOptional.get().getDimValueName() : "");
            }
            if (periodDimOptional.isPresent()) {
                Optional<AdtriDimResultModel> periodOptional = adtriFetchResultModel.getGroupResult().getDimGroups().stream().filter(dim -> dim.getDimId().equals(periodDimOptional.get())).findFirst();
                header.put("period", periodOptional.isPresent() ? periodOptional.get().getDimValueName() : "");
            }
            header.put("other", "");
            List<Map<String, Object>> results = new ArrayList<>(5);
            chatDataMap.put("results", results);
            Map<String, Object> resultMap = new HashMap<>(4);
            results.add(resultMap);
            resultMap.put("number", "");
            resultMap.put("version", "");
            List<Map<String, Object>> themes = new ArrayList<>(5);
            resultMap.put("themes", themes);
            Map<String, Object> themeMap = new HashMap<>(4);
            themes.add(themeMap);
            themeMap.put("id", CommonUtil.getUUID());
            List<Map<String, Object>> dataList = new ArrayList<>(5);
            themeMap.put("list", dataList);
            Map<String, Object> dataMap = new HashMap<>(4);
            dataList.add(dataMap);
            dataMap.put("id", CommonUtil.getUUID());
            // The front end may display this data as a table, a bar chart or horizontal progress
            // bars; the chart type string selects the attribution-analysis layout.
            dataMap.put("types", Arrays.asList("Table", "Bar", "HorizontalProgress"));
            dataMap.put("index", fafAgentindex.getString("name"));
            // The title template is filled with the indicator name joined to the display name of
            // the result's attribution type.
            dataMap.put("title", String.format(ResManager.loadKDString("%s异常归因分析",
                    "AdtributorIndexFetchHelper_1",
                    "macc-iba-business",
                    new Object[0]),
                    fafAgentindex.getString("name") + AdtriTypeEnum.getEnumByCode(adtriFetchResultModel.getAdtriType()).getDisplayName()));
            dataMap.put("type", "DimensionalAttributionAnalysisChart");
            Map<String, Object> chartMap = new HashMap<>(4);
            dataMap.put("chart", chartMap);
            /**处理core组,单一值,所有维度名称按照x进行拼接即可*/
            Map<String, Object> coreGroupMap = buildChartCoreGroup(adtriFetchResultModel.getDimValueResults());
            chartMap.put("coreGroup", coreGroupMap);
            /**处理tops组，进度条，多个值*/
            List<Map<String, Object>> topsList = buildChartTopSeries(adtriFetchResultModel.getDimResults());
            chartMap.put("tops", topsList);
        }
        return chartDatas;
    }

    /**
     * Builds one progress-bar group per dimension result, with one series entry per value of that
     * dimension. Series values and percents are formatted to two decimals, and percent is
     * influence times 100. Example: influence 0.1234 with diff 56.789 gives percent "12.34" and
     * value "56.79".
     */
    private static List<Map<String, Object>> buildChartTopSeries(List<AdtriDimValResultModel> dimValResultModels) {
        List<Map<String, Object>> topsList = new ArrayList<>(5);
        for (AdtriDimValResultModel adtriDimResultModel : dimValResultModels) {
            Map<String, Object> topMap = new HashMap<>(4);
            topsList.add(topMap);
            topMap.put("id", CommonUtil.getUUID());
            //堆叠维度值
            topMap.put("name", adtriDimResultModel.getDimName());
            float totalPercent = 0f, totalVal = 0f;
            Map<String, Object> chartSeries = new HashMap<>(4);
            topMap.put("chart", chartSeries);
            chartSeries.put("type", "HorizontalProgress");
            //多个维度值的情况
            List<Map<String, Object>> series = new ArrayList<>(adtriDimResultModel.getDimValueResults().size());
            chartSeries.put("series", series);
            for (AdtriDimResultModel dimResultModel : adtriDimResultModel.getDimValueResults()) {
                Map<String, Object> seriesMap = new HashMap<>(8);
                series.add(seriesMap);
                StringBuilder nameSb = new StringBuilder();
                String dimValueName = dimResultModel.getDimValueName();
                // A value without a name is shown as the dimension name followed by "X", the same
                // fallback the core group uses.
                if (StringUtils.isEmpty(dimValueName)) {
                    nameSb.append(adtriDimResultModel.getDimName()).append("X");
                } else {
                    nameSb.append(dimValueName);
                }
                seriesMap.put("name", nameSb);
                seriesMap.put("value", String.format("%.2f", dimResultModel.getDimValueIndexDiff()));
                seriesMap.put("percent", String.format("%.2f", dimResultModel.getDimValueInfluence() * 100));
                totalPercent += dimResultModel.getDimValueInfluence();
                totalVal += dimResultModel.getDimValueIndexDiff();
            }
            // The group percent comes from the dimension's own influence, not from its values. The
            // group value is the raw float sum of the value diffs, stored unformatted.
            topMap.put("percent", String.format("%.2f", adtriDimResultModel.getDimInfluence() * 100));
            topMap.put("value", totalVal);
        }
        return topsList;
    }

    /**
     * Joins the names of all core values with " x " and adds up their percents and diffs. An empty
     * list gives name "", percent "0.00" and value "0.00".
     */
    @NotNull
    private static Map<String, Object> buildChartCoreGroup(List<AdtriDimResultModel> dimResultModels) {
        Map<String, Object> coreGroupMap = new HashMap<>();
        StringBuilder nameSb = new StringBuilder();
        //每个百分比进行相加
        float percent = 0f, value = 0f;
        for (int i = 0; i < dimResultModels.size(); i++) {
            AdtriDimResultModel dimResultModel = dimResultModels.get(i);
            String dimValueName = dimResultModel.getDimValueName();
            if (StringUtils.isEmpty(dimValueName)) {
                nameSb.append(dimResultModel.getDimName()).append("X");
            } else {
                nameSb.append(dimValueName);
            }
            // The separator goes only between names. Example: "East" and an unnamed value of
            // dimension "Product" give "East x ProductX".
            if (i < dimResultModels.size() - 1) {
                nameSb.append(" x ");
            }
            Float dimValueInfluence = dimResultModel.getDimValueInfluence();
            // Each influence is scaled to a percent and rounded half-up to two places before
            // summing, so the total is a sum of rounded parts. Example: 0.1234 and 0.5 give 12.34
            // + 50.00 = "62.34".
            BigDecimal bd = BigDecimal.valueOf(dimValueInfluence * 100).setScale(2, RoundingMode.HALF_UP);
            percent += bd.floatValue();

            // Diffs are summed unrounded and formatted only once at the end.
            value += dimResultModel.getDimValueIndexDiff();
        }
        coreGroupMap.put("name", nameSb.toString());
        coreGroupMap.put("percent", String.format("%.2f", percent));
        coreGroupMap.put("value", String.format("%.2f", value));
        return coreGroupMap;
    }

    /**
     * 构建查询参数
     *
     * @param maps
     * @return
     */

    public static Tuple<List<AdtriFetchParamModel>, List<ErrorCodeMapping>> buildQueryParamModel(Map<String, String> maps,
                                                                                                 Map<String, JSONObject> indexParamMap,
                                                                                                 Map<String, Object> orgAndPeriodDimMap) {
        // Builds the requests in two passes. The first pass checks each indicator and expands it
        // into (parameter clone, management indicator id, period ids) triples, plus budget ids.
        // The second pass merges the triples into one fetch model per attribution type.
        // statisticsMap is keyed by agent indicator id.
        String allDimensionTypeMap = maps.get("allDimensionTypeMap");//维度类型
        String statisticsMapStr = maps.get("statisticsMap");  //指标映射上传的维度统计方式
        JSONObject dimensionTypeMap = JSON.parseObject(allDimensionTypeMap);
        JSONObject statisticsMap = JSONObject.parseObject(statisticsMapStr);

        // Caches each loaded indicator by id so the second pass can read its dimension entries
        // without loading it again.
        Map<Long, DynamicObject> agentIndexMap = Maps.newHashMapWithExpectedSize(indexParamMap.size());
        // Each triple's JSON clone holds exactly one items object in its list, matching one prompt
        // entry and one period combination.
        List<ThreeTuple<JSONObject, Long, List<Long>>> needFetchDataIndex = new ArrayList<>(indexParamMap.size());
        // Budget ids are looked up again in the second pass using the same triple object that was
        // stored here.
        Map<ThreeTuple<JSONObject, Long, List<Long>>, Long> budgetMap = new HashMap<>(1);
        List<ErrorCodeMapping> errorList = new ArrayList<>(1);
        // Indicators without statistics, with an analysis type other than attribution_analysis,
        // with an empty list, or that cannot be loaded are skipped without adding an error.
        for (Map.Entry<String, JSONObject> indexEntry : indexParamMap.entrySet()) {
            JSONObject paramJson = indexEntry.getValue();
            JSONObject indexParam = paramJson.getJSONObject("index");
            String agentIndexId = indexParam.getString("id");
            JSONObject indexStatisticsMap = statisticsMap.getJSONObject(agentIndexId);
            if (indexStatisticsMap == null) {
                logger.warn("统计维度指标信息为空为空:{}", statisticsMap.toJSONString());
                continue;
            }
            if (!"attribution_analysis".equals(indexStatisticsMap.getString("analysis_type"))) {
                continue;
            }
            JSONArray list = paramJson.getJSONArray("list");
            if (list == null || list.isEmpty()) {
                logger.warn("指标[{}]维度集合为空", agentIndexId);
                continue;
            }
            DynamicObject indexDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(agentIndexId), "faf_agentindex");
            if (indexDyn == null) {
                continue;
            }
            agentIndexMap.put(Long.parseLong(agentIndexId), indexDyn);
            // params is shared by every item set of this indicator. The "list" key is added before
            // each transform and removed after, so each transform sees a single item set.
            Map<String, Object> params = new HashMap<>(3);
            Map<String, Object> indexMap = new HashMap<>(2);
            indexMap.put("id", Long.parseLong(agentIndexId));
            indexMap.put("name", indexParam.getString("name"));
            String operateType = paramJson.getString("operateType");
            params.put("index", indexMap);
            params.put("sceneType", "2");
            params.put("statisticDimensions", indexStatisticsMap);
            params.put("dimensionTypeMap", dimensionTypeMap);
            String attributionType = indexStatisticsMap.getString("attribution_type");
            // The attribution type is normalized through the enum. Only same-period, prior-period
            // and prior-actual types are accepted; any other type records FAILED_10006 and skips
            // the whole indicator.
            attributionType = AttributionTypeEnum.getAttributionType(attributionType);
            if (!AttributionTypeEnum.SAME_ATTRIBUTION.getCode().equals(attributionType)
                    && !AttributionTypeEnum.PRIOR_ATTRIBUTION.getCode().equals(attributionType)
                    && !AttributionTypeEnum.PREREALITY_ATTRIBUTION.getCode().equals(attributionType)) {
                errorList.add(ErrorCodeMapping.FAILED_10006);
                continue;
            }
            for (int idx = 0; idx < list.size(); idx++) {
                List<PeriodTransformDTO> transform = new ArrayList<>(8);
                JSONObject nowListObj = list.getJSONObject(idx);
                JSONArray items = nowListObj.getJSONArray("items");
                // The items are copied through a JSON round trip, so the period entry that
                // `setPeriodDimension` appends reaches only the transform. The triple below keeps
                // `nowListObj` with its original items, and periods reach the request through
                // `periodIds` instead.
                JSONArray jsonArray = JSONObject.parseArray(items.toJSONString());
                setPeriodDimension(maps, agentIndexId, jsonArray);
                params.put("list", jsonArray);
                // The transform yields one DTO per period combination; each combine map holds the
                // variation type and, optionally, the periods as maps with an id.
                transform.addAll(PeriodTransformNewUtil.transform(params, indexStatisticsMap));
                params.remove("list");
                for (PeriodTransformDTO periodTransformDTO : transform) {

                    // The variation type is always read from the combine of the current DTO.
                    String variationType = "";
                    if (StringUtils.isEmpty(variationType)) {
                        variationType = (String) periodTransformDTO.getCombine().get("variationType");
                    }
                    //是否有期间
                    List<Long> periodIds = new ArrayList<>(1);
                    // With no periods in the combine, `periodIds` stays empty.
                    Object period = periodTransformDTO.getCombine().get("periods");
                    if (Objects.nonNull(period)) {
                        List<Map<String, Object>> periodArr = (List<Map<String, Object>>) period;
                        periodIds = periodArr.stream().map(map -> Long.parseLong(map.get("id") + "")).collect(Collectors.toList());
                    }
                    //判断指标是否适用多方面
                    ThreeTuple<JSONObject, Long, List<Long>> threeTuple = null;
                    // For a multi-aspect indicator, the first indexentry row whose analysis-scene
                    // numbers include the scene code of this variation type supplies the
                    // management indicator. No match records FAILED_10007 and skips this DTO.
                    boolean mulaspect = indexDyn.getBoolean("mulaspect");
                    if (mulaspect) {
                        //多方面请过滤
                        DynamicObjectCollection indexentry = indexDyn.getDynamicObjectCollection("indexentry");
                        DynamicObject fasIndex = null;
                        for (DynamicObject fasIndexEntry : indexentry) {
                            DynamicObjectCollection analysisScene = fasIndexEntry.getDynamicObjectCollection("index_analysisscene");
                            Set<String> analysisTypeSet = analysisScene.stream().map(dataid ->
                                    dataid.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
                            if (analysisTypeSet.contains(VariationTypeEnum.getVariationTypeValue(variationType).getFafSceneCode())) {
                                fasIndex = fasIndexEntry;
                                break;
                            }
                        }
                        if (fasIndex != null) {
                            long fasIndexId = fasIndex.getLong("index_fasindex.id");
                            // The parameter JSON is cloned by round trip and its list cut down to
                            // the current item set. That way each triple carries one items object,
                            // which the second pass reads as list element 0.
                            JSONObject clone = JSON.parseObject(JSON.toJSONString(paramJson));
                            JSONArray list1 = clone.getJSONArray("list");
                            list1.clear();
                            list1.add(nowListObj);
                            threeTuple = new ThreeTuple<>(clone, fasIndexId, periodIds);
                        } else {
                            errorList.add(ErrorCodeMapping.FAILED_10007);
                            logger.warn("不存在管理指标");
                        }
                    } else {
                        long fasIndexId = indexDyn.getLong("fasindex.id");
                        JSONObject clone = JSON.parseObject(JSON.toJSONString(paramJson));
                        JSONArray list1 = clone.getJSONArray("list");
                        list1.clear();
                        list1.add(nowListObj);
                        threeTuple = new ThreeTuple<>(clone, fasIndexId, periodIds);
                    }
                    if (Objects.isNull(threeTuple)) {
                        continue;
                    }
                    // Only the budget attribution type needs a budget indicator; every other type
                    // is queued straight away.
                    boolean equals = AdtriTypeEnum.BD.getVal().equals(attributionType);
                    if (!equals) {
                        needFetchDataIndex.add(threeTuple);
                        continue;
                    }
                    //需要判断指标是否适用多方面... 如果多方面的话 判断实际的指标是否适用多方面
                    DynamicObjectCollection deriveEntity = indexDyn.getDynamicObjectCollection("entryentity");
                    List<DynamicObject> budgetList
                            = deriveEntity.stream().filter(e -> AgentIndexEnum.BUDGET.getValue().equals(e.getString("derive_indextype"))
                                    && "1".equals(e.getString("derive_fetchtype")))
                            .collect(Collectors.toList());
                    if (budgetList.isEmpty()) {
                        errorList.add(ErrorCodeMapping.FAILED_10008);
                        continue;
                    }
                    // Zero serves as "not found" while the multi-aspect subentries are searched;
                    // the first subentry whose scene set contains this variation's scene code
                    // wins.
                    Long budgetId = 0L;
                    DynamicObject budgetDy = budgetList.get(0);
                    if (!mulaspect) {
                        budgetId = budgetDy.getLong("derive_fasindex.id");
                        budgetMap.put(threeTuple, budgetId);
                        needFetchDataIndex.add(threeTuple);
                    } else {
                        //多方面请过滤
                        DynamicObjectCollection deriveindexsubentrys = budgetDy.getDynamicObjectCollection("deriveindexsubentry");
                        for (DynamicObject deriveindexsubentry : deriveindexsubentrys) {
                            DynamicObjectCollection analysisScene = deriveindexsubentry.getDynamicObjectCollection("subderive_analysisscene");
                            Set<String> analysisTypeSet = analysisScene.stream().map(dataid ->
                                    dataid.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
                            if (analysisTypeSet.contains(VariationTypeEnum.getVariationTypeValue(variationType).getFafSceneCode())) {
                                budgetId = deriveindexsubentry.getLong("subderive_fasindex.id");
                                break;
                            }
                        }
                        // A budget triple without a matching budget subentry is dropped with
                        // FAILED_10008 instead of being sent without a budget.
                        if (budgetId == 0) {
                            errorList.add(ErrorCodeMapping.FAILED_10008);
                        } else {
                            budgetMap.put(threeTuple, budgetId);
                            needFetchDataIndex.add(threeTuple);
                        }

                    }
                }
            }
        }
        logger.info("风险跳归因 needFetchDataIndex:{}", JSON.toJSONString(needFetchDataIndex));
        logger.info("风险跳归因 budgetMap:{}", JSON.toJSONString(budgetMap));
        // With nothing to fetch, an empty model list is returned together with the collected
        // errors, which the caller turns into placeholders or a 10003 failure.
        if (needFetchDataIndex.isEmpty()) {
            Tuple<List<AdtriFetchParamModel>, List<ErrorCodeMapping>> finalTuples = new Tuple<>(new ArrayList<>(1), errorList);
            return finalTuples;
        }
        // Models are keyed by normalized attribution type, so all triples sharing a type are
        // merged into one request. Example: two same-period indicators produce one model whose
        // param groups come from both.
        Map<String, AdtriFetchParamModel> map = new HashMap<>(1);
        for (ThreeTuple<JSONObject, Long, List<Long>> indexParamTuple : needFetchDataIndex) {
            JSONObject paramJson = indexParamTuple.item1;
            JSONObject indexParam = paramJson.getJSONObject("index");
            Long fasIndexId = indexParamTuple.item2;
            String agentIndexId = indexParam.getString("id");
            JSONObject indexStaticDimMap = statisticsMap.getJSONObject(agentIndexId);
            String analysisType = "1";
            analysisType = indexStaticDimMap.getString("attribution_type");
            analysisType = AttributionTypeEnum.getAttributionType(analysisType);
            AdtriFetchParamModel fetchParamModel = Optional.ofNullable(map.get(analysisType)).orElseGet(() -> new AdtriFetchParamModel());
            // Indicators sharing a model overwrite dimTopN in turn, so the last one with a
            // non-empty limit decides it.
            String dimValueTopN = indexStaticDimMap.getString("result_limit_number");
            if (StringUtils.isNotEmpty(dimValueTopN)) {
                fetchParamModel.setDimTopN(Integer.parseInt(dimValueTopN));
            }
            // The param group list is created when the model is first used and reused for later
            // triples of the same type.
            List<AdtriIndexParamModel> paramGroups = Optional.ofNullable(fetchParamModel.getParamGroups()).orElseGet(() -> new ArrayList<>(indexParamMap.size()));
            fetchParamModel.setParamGroups(paramGroups);
            fetchParamModel.setAdtriType(analysisType);
            JSONArray list = paramJson.getJSONArray("list");
            JSONArray items = list.getJSONObject(0).getJSONArray("items");
            List<Long> orgPks = new ArrayList<>(1);
            List<Long> periodPks = indexParamTuple.item3;
            Set<String> appointDimNumberSet = new HashSet<>(4);
            // Appointed dimension entries may carry a "(...)" suffix, which is cut off to get the
            // dimension number. Example: "D01(Sales)" becomes "D01".
            JSONArray appointDimension = indexStaticDimMap.getJSONArray("appoint_dimension");
            if (CollectionUtils.isNotEmpty(appointDimension)) {
                for (Object dimNumber : appointDimension) {
                    String dimNumberStr = dimNumber.toString();
                    if (dimNumberStr.contains("(")) {
                        appointDimNumberSet.add(dimNumberStr.substring(0, dimNumberStr.indexOf("(")));
                    } else {
                        appointDimNumberSet.add(dimNumberStr);
                    }
                }
            }
            // Maps each dimension number of the indicator to its type code and id; these maps
            // classify the prompt items below.
            Map<String, String> dimTypeMap = new HashMap<>(8);
            Map<String, Long> dimIdMap = new HashMap<>(8);
            DynamicObject agentIndexDyn = agentIndexMap.get(Long.parseLong(agentIndexId));
            DynamicObjectCollection dimentry = agentIndexDyn.getDynamicObjectCollection("dimentry");
            for (DynamicObject dimEntryRow : dimentry) {
                DynamicObject dimDyn = dimEntryRow.getDynamicObject("dimension");
                String dimNumber = dimDyn.getString("number");
                String dimType = dimEntryRow.getString("dimnesstype");
                dimTypeMap.put(dimNumber, dimType);
                dimIdMap.put(dimNumber, dimDyn.getLong("id"));
            }
            List<Long> analysisDimIds = new ArrayList<>();
            // Only appointed numbers that the indicator actually has become analysis dimensions.
            // They are read from a HashSet, so their order is not fixed; with nothing appointed
            // the list is empty.
            if (CollectionUtils.isNotEmpty(appointDimNumberSet)) {
                analysisDimIds = appointDimNumberSet.stream().filter(dimIdMap::containsKey).map(number -> dimIdMap.get(number)).collect(Collectors.toList());
            }
            // First scan of the items: values of the org dimension (type "0") are collected as org
            // ids. The period dimension (type "1") is only recorded in the shared map, because
            // period ids come from the transform.
            for (int j = 0; j < items.size(); j++) {
                JSONObject dimVal = items.getJSONObject(j);
                String dimNumber = dimVal.getString("dimension_number");
                String dimType = dimTypeMap.get(dimNumber);
                JSONArray ids = dimVal.getJSONArray("value");
                if ("0".equals(dimType)) {
                    //组织
                    for (int i = 0; i < ids.size(); i++) {
                        JSONObject valItem = ids.getJSONObject(i);
                        // Org value ids are read as strings and parsed as longs; a non-numeric id
                        // throws NumberFormatException.
                        orgPks.add(Long.valueOf(Long.parseLong(valItem.getString("id"))));
                    }
                    orgAndPeriodDimMap.put("org_dimId", dimIdMap.get(dimNumber));
                    orgAndPeriodDimMap.put("org_dimNumber", dimNumber);
                } else if ("1".equals(dimType)) {
                    orgAndPeriodDimMap.put("period_dimId", dimIdMap.get(dimNumber));
                    orgAndPeriodDimMap.put("period_dimNumber", dimNumber);
                }
            }
            // A triple without org values records FAILED_10006 and adds no groups. A model created
            // just for this triple is not registered in the map.
            if (orgPks.isEmpty()) {
                errorList.add(ErrorCodeMapping.FAILED_10006);
                logger.info("指标数据异常，未找到组织维度数据，请检查指标数据是否正确。");
                continue;
            }
            // One param group is built per org. Example: org values 101 and 102 give two groups
            // with the same periods, analysis dimensions, indicator ids and dimension filters,
            // each group with its own filter list.
            for (Long orgPk : orgPks) {
                AdtriIndexParamModel indexParamModel = new AdtriIndexParamModel();
                paramGroups.add(indexParamModel);
                indexParamModel.setOrgIds(Collections.singletonList(orgPk));
                indexParamModel.setPeriodIds(periodPks);
                indexParamModel.setAnalysisDimIds(analysisDimIds);
                indexParamModel.setAgentIndexId(Long.parseLong(agentIndexId));
                indexParamModel.setFasIndexId(fasIndexId);
                // The budget indicator is set only when the first pass stored a non-zero id for
                // this exact triple.
                Long budgetId = budgetMap.get(indexParamTuple);
                if (budgetId != null && budgetId != 0L) {
                    indexParamModel.setBudgetIndexId(budgetId);
                }
                List<AdtriDimParamModel> dimGroups = new ArrayList<>(1);
                indexParamModel.setDimGroups(dimGroups);
                // Every item that is neither org nor period becomes an IN filter on its dimension.
                // A number the indicator does not have gets a null type and is still added, with a
                // null dimension id.
                for (int j = 0; j < items.size(); j++) {
                    JSONObject dimVal = items.getJSONObject(j);
                    String dimNumber = dimVal.getString("dimension_number");
                    String dimType = dimTypeMap.get(dimNumber);
                    JSONArray ids = dimVal.getJSONArray("value");
                    if ("0".equals(dimType) || "1".equals(dimType)) {
                        continue;
                    }
                    logger.info("风险跳归因 ids:{}", ids.toJSONString());
                    List<Object> dimValIds = new ArrayList<>(ids.size());
                    for (int i = 0; i < ids.size(); i++) {
                        JSONObject valItem = ids.getJSONObject(i);
                        // Empty value objects are skipped; the others contribute their id,
                        // converted to text and parsed as a long.
                        if (ObjectUtils.isEmpty(valItem)) {
                            continue;
                        }
                        dimValIds.add(Long.valueOf(Long.parseLong(String.valueOf(valItem.get("id")))));
                    }
                    AdtriDimParamModel dimParamModel = new AdtriDimParamModel();
                    dimGroups.add(dimParamModel);
                    dimParamModel.setDimId(dimIdMap.get(dimNumber));
                    dimParamModel.setCompare("IN");
                    dimParamModel.setDimValues(dimValIds);
                }

            }
            // Putting the model back registers it when new and is harmless when it was already
            // present.
            map.put(analysisType, fetchParamModel);
        }
        // The models come out in HashMap iteration order, which sets the order of the remote calls
        // and of the results.
        List<AdtriFetchParamModel> adtriFetchParamModelList = map.values().stream().collect(Collectors.toList());
        Tuple<List<AdtriFetchParamModel>, List<ErrorCodeMapping>> finalTuples = new Tuple<>(adtriFetchParamModelList, errorList);
        return finalTuples;
    }

    /**
     * Appends period-related entries to one item set of the indicator. Nothing changes unless
     * statisticsParam, statisticsDimensionMap and statisticsMap are all present and the indicator
     * appears in both statisticsParam and statisticsMap.
     */
    private static void setPeriodDimension(Map<String, String> maps, String agentIndexId, JSONArray items) {
        String statisticsParamStr = maps.get("statisticsParam");   //智能体选中指标,选中的维度集合
        String statisticsDimensionMapStr = maps.get("statisticsDimensionMap");  //智能体提取的指标,维度集合
        String statisticsMapStr = maps.get("statisticsMap");  //指标映射上传的维度统计方式
        if (StringUtils.isEmpty(statisticsParamStr) || StringUtils.isEmpty(statisticsDimensionMapStr) || StringUtils.isEmpty(statisticsMapStr)) {
            return;
        }
        JSONObject statisticDimensions = JSONObject.parseObject(statisticsMapStr);
        JSONObject statisticDimensionsObj = statisticDimensions.getJSONObject(agentIndexId);
        JSONObject statisticsDimensionMap = JSONObject.parseObject(statisticsDimensionMapStr);
        JSONArray statisticsDimensionArr = statisticsDimensionMap.getJSONArray(agentIndexId);
        JSONObject statisticsParam = JSONObject.parseObject(statisticsParamStr);
        JSONObject indexInfo = statisticsParam.getJSONObject(agentIndexId);
        if (Objects.isNull(indexInfo) || Objects.isNull(statisticDimensionsObj)) {
            return;
        }
        JSONObject dimensionTypeMap = indexInfo.getJSONObject("dimensionTypeMap");
        JSONObject dimensionTypeMapStr = indexInfo.getJSONObject("dimensionMapStr");

        JSONArray statistics_dimension = statisticDimensionsObj.getJSONArray("statistics_dimension");
        boolean flag = false;
        String periodKey = "";
        // Picks the first statistics dimension whose type is "0" in the indicator's own
        // dimensionTypeMap; if none qualifies, the items stay as they are.
        for (Object obj : statistics_dimension) {
            periodKey = obj.toString();
            String type = dimensionTypeMap.getString(periodKey);
            if ("0".equals(type)) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            return;
        }
        // When the agent extracted no dimensions for the indicator, a placeholder entry is added
        // with value null, name "period", and the source taken from dimensionMapStr.
        if (null == statisticsDimensionArr || statisticsDimensionArr.size() == 0) {
            JSONObject period = new JSONObject();
            period.put("dimension_number", periodKey);
            period.put("name", "period");
            period.put("value", null);
            period.put("dimension_source", dimensionTypeMapStr.get(periodKey));
            items.add(period);
            return;
        }

        // Otherwise, copies of every extracted entry for the chosen dimension number are appended;
        // if none match, nothing is added.
        for (Object obj : statisticsDimensionArr) {
            JSONObject period = JSONObject.parseObject(JSON.toJSONString(obj));
            String dimensionNumber = period.getString("dimension_number");
            if (!periodKey.equals(dimensionNumber)) {
                continue;
            }
            items.add(period);
        }
    }

    /**
     * Results are wrapped as a single cache map under adtriResults, which is the layout `render`
     * expects in its fetch data.
     */
    public static void addBizAgentQueue(String sessionId, String runId, List<AdtriFetchResult> adtriFetchResults, String userInput) {
        Map<String, Object> cacheDatas = new HashMap<>(4);
        cacheDatas.put("adtriResults", adtriFetchResults);
        BizRenderInfo bizRenderInfo = new BizRenderInfo(sessionId, runId, null, userInput, AgentEnum.ADTRI, Collections.singletonList(cacheDatas));
        InvokeRenderHelper.addBizAgentQueue(bizRenderInfo);
    }

    /**
     * Reads the results queued by `addBizAgentQueue`. Results with code "0" are drawn together in
     * one chart message. Every other result goes through the shared error handler, and those
     * messages are sent as one JSON array. The queue is advanced afterwards even when nothing was
     * sent.
     */
    public static void render(BizRenderInfo bizRenderInfo) {
        List<Map<String, Object>> fetchDatas = bizRenderInfo.getFetchDatas();
        Map<String, Object> cacheDatas = fetchDatas.get(0);
        List adtriFetchResults = (List) cacheDatas.get("adtriResults");
        //处理下深拷贝
        String jsonString = JSON.toJSONString(adtriFetchResults);
        List<AdtriFetchResult> fetchResults = JSON.parseArray(jsonString, AdtriFetchResult.class);
        List<AgentMsg> adtriTipList = new ArrayList<>(1);
        List<AdtriFetchResult> successFetchResults = new ArrayList<>(adtriFetchResults.size());
        //报错处理把其他正确结果传给表格模版
        for (AdtriFetchResult adtriFetchResult : fetchResults) {
            if ("0".equals(adtriFetchResult.getAdtriResultCode())) {
                successFetchResults.add(adtriFetchResult);
                continue;
            }
            ErrorMessageMsg errorMessageMsg = AdtributorHelper.adtributorErrorHandler(adtriFetchResult);
            ((List) adtriTipList).add(errorMessageMsg);
        }
        if (!CollectionUtils.isEmpty(successFetchResults)) {
            List<Map<String, Object>> chartDatas = buildChartDatas(successFetchResults);
            JSONObject chartData = new JSONObject();
            // A random key is attached to each chart payload sent.
            chartData.put("key", UUID.randomUUID().toString());
            chartData.put("data", chartDatas);
            InvokeRenderHelper.sendChart(bizRenderInfo.getChatSessionId(), chartData);
        }
        if (!CollectionUtils.isEmpty(adtriTipList)) {
            AgentSendUtil.send(bizRenderInfo.getChatSessionId(), JSON.toJSONString(adtriTipList));
        }
        InvokeRenderHelper.invokeBizAgentQueue(bizRenderInfo.getChatSessionId(), bizRenderInfo.getRunId());
    }

    /**
     * Flattens results into a JSON object whose keys are the display names from AdtriResultEnum.
     * Work is done on a round-trip copy, so the input list is not touched.
     */
    private static JSONObject buildPromptObject(List<AdtriFetchResult> adtriFetchResults) {
        JSONObject promptObject = new JSONObject();
        String jsonString = JSON.toJSONString(adtriFetchResults);
        List<AdtriFetchResult> fetchResults = JSON.parseArray(jsonString, AdtriFetchResult.class);
        JSONArray adtriResults = new JSONArray(fetchResults.size());
        for (AdtriFetchResult adtriFetchResult : fetchResults) {
            JSONObject adtriResult = new JSONObject();
            adtriResults.add(adtriResult);
            adtriResult.put(AdtriResultEnum.adtriResultCode.getDisplayName(), adtriFetchResult.getAdtriResultCode());
            adtriResult.put(AdtriResultEnum.adtriType.getDisplayName(), adtriFetchResult.getAdtriType());
            AdtriFetchIndexResult groupResult = adtriFetchResult.getGroupResult();
            JSONObject groupResultPromt = new JSONObject();
            // The indicator ids are gathered here but attached to the result only when the
            // dimension-group list is non-empty.
            groupResultPromt.put(AdtriResultEnum.agentIndexId.getDisplayName(), groupResult.getAgentIndexId());
            groupResultPromt.put(AdtriResultEnum.fasIndexId.getDisplayName(), groupResult.getFasIndexId());
            groupResultPromt.put(AdtriResultEnum.budgetIndexId.getDisplayName(), groupResult.getBudgetIndexId());
            List<AdtriDimResultModel> dimGroups = groupResult.getDimGroups();
            if (CollectionUtils.isNotEmpty(dimGroups)) {
                JSONArray dimGroupsPromt = new JSONArray(dimGroups.size());
                for (AdtriDimResultModel dimGroup : dimGroups) {
                    JSONObject dimGroupPromt = new JSONObject();
                    dimGroupPromt.put(AdtriResultEnum.dimId.getDisplayName(), dimGroup.getDimId());
                    dimGroupPromt.put(AdtriResultEnum.dimName.getDisplayName(), dimGroup.getDimName());
                    dimGroupPromt.put(AdtriResultEnum.dimValue.getDisplayName(), dimGroup.getDimValue());
                    dimGroupPromt.put(AdtriResultEnum.dimValueName.getDisplayName(), dimGroup.getDimValueName());
                    dimGroupsPromt.add(dimGroupPromt);
                }
                groupResultPromt.put(AdtriResultEnum.dimGroups.getDisplayName(), dimGroupsPromt);
                adtriResult.put(AdtriResultEnum.groupResult.getDisplayName(), groupResultPromt);
            }
            // Dimension results are written with their nested value results; a dimension without
            // values keeps only its id and name.
            List<AdtriDimValResultModel> dimResults = adtriFetchResult.getDimResults();
            if (CollectionUtils.isNotEmpty(dimResults)) {
                JSONArray dimResultsPromt = new JSONArray(dimResults.size());
                adtriResult.put(AdtriResultEnum.dimResults.getDisplayName(), dimResultsPromt);
                for (AdtriDimValResultModel dimResult : dimResults) {
                    JSONObject dimResultPromt = new JSONObject();
                    dimResultPromt.put(AdtriResultEnum.dimId.getDisplayName(), dimResult.getDimId());
                    dimResultPromt.put(AdtriResultEnum.dimName.getDisplayName(), dimResult.getDimName());
                    dimResultsPromt.add(dimResultPromt);
                    List<AdtriDimResultModel> dimValueResults = dimResult.getDimValueResults();
                    if (CollectionUtils.isNotEmpty(dimValueResults)) {
                        JSONArray dimValueResultsPromt = new JSONArray(dimValueResults.size());
                        dimResultPromt.put(AdtriResultEnum.dimValueResults.getDisplayName(), dimValueResultsPromt);
                        for (AdtriDimResultModel dimValueResult : dimValueResults) {
                            JSONObject dimValueResultPromt = new JSONObject();
                            dimValueResultPromt.put(AdtriResultEnum.dimValue.getDisplayName(), dimValueResult.getDimValue());
                            dimValueResultPromt.put(AdtriResultEnum.dimValueName.getDisplayName(), dimValueResult.getDimValueName());
                            dimValueResultPromt.put(AdtriResultEnum.dimValueInfluence.getDisplayName(), dimValueResult.getDimValueInfluence());
                            dimValueResultPromt.put(AdtriResultEnum.dimValueIndexDiff.getDisplayName(), dimValueResult.getDimValueIndexDiff());
                            dimValueResultsPromt.add(dimValueResultPromt);
                        }

                    }
                }
            }
            // The core value results are written at the top level of each result, with influence
            // and diff alongside the names.
            List<AdtriDimResultModel> dimValueResults = adtriFetchResult.getDimValueResults();
            if (CollectionUtils.isNotEmpty(dimValueResults)) {
                JSONArray dimValueResultsPromt = new JSONArray(dimValueResults.size());
                adtriResult.put(AdtriResultEnum.dimValueResults.getDisplayName(), dimValueResultsPromt);
                for (AdtriDimResultModel dimValueResult : dimValueResults) {
                    JSONObject dimValueResultPromt = new JSONObject();
                    dimValueResultPromt.put(AdtriResultEnum.dimId.getDisplayName(), dimValueResult.getDimId());
                    dimValueResultPromt.put(AdtriResultEnum.dimName.getDisplayName(), dimValueResult.getDimName());
                    dimValueResultPromt.put(AdtriResultEnum.dimValue.getDisplayName(), dimValueResult.getDimValue());
                    dimValueResultPromt.put(AdtriResultEnum.dimValueName.getDisplayName(), dimValueResult.getDimValueName());
                    dimValueResultPromt.put(AdtriResultEnum.dimValueInfluence.getDisplayName(), dimValueResult.getDimValueInfluence());
                    dimValueResultPromt.put(AdtriResultEnum.dimValueIndexDiff.getDisplayName(), dimValueResult.getDimValueIndexDiff());
                    dimValueResultsPromt.add(dimValueResultPromt);
                }
            }
        }
        promptObject.put(AdtriResultEnum.adtriResults.getDisplayName(), adtriResults);
        return promptObject;
    }
}
