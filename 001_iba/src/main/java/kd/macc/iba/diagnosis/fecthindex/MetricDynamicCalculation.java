/*
 * Answers one metric query for a statistics dimension. query() flattens the nested request with
 * handleMap, resolves the decimal precision for the company, and attaches the metric definition
 * with getMetricRelation. It then runs metricCallculation, which has to come after
 * getMetricRelation because it gets the same queryParam with "metric" and "indexIds" added.
 * metricCallculation fetches rows through MetricQueryUtil, orders them with indexSort and hands
 * them to indIndexCommonCalculate, which pairs each current-period row with its prior and
 * same-period rows by position and runs the IndexAnalysisDimensionCalculation steps on it. The
 * computed rows become response maps for the main list and the auxiliary chart, and buildDrive
 * rounds and fills the derived entries.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.dto.IndexExcelDTO;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.diagnosis.helper.MetricHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 统计维度指标
 */
public class MetricDynamicCalculation {
    //系统参数：数据精度
    private static String SYS_PARAM_DECIMALPOINT = "sysParamDecimalpoint";
    private static final Log logger = LogFactory.getLog(MetricDynamicCalculation.class);

    /**
     * Entry point. The returned map is whatever metricCallculation built, either the result map or
     * an error map, with the requested indexId and the other-dimension values added, so both
     * shapes carry them. handleMap always stores orgId as a Long that defaults to 0, so the parse
     * gets a number string, and a 0 makes getSysParamDecimalPoint fall back to the root
     * organization.
     */
    @SuppressWarnings("unchecked")
    public static Map<String,Object> query(Map<String,Object> params){
        logger.info("<cwzdfx>--MetricDynamicCalculation查询参数入 {}", JSON.toJSONString(params));

        JSONObject queryParam = handleMap(params);

        //公司保留小数位 从缓存获取
        int decimalpoint = getSysParamDecimalPoint(Long.parseLong(Optional.ofNullable(queryParam.get("orgId")).orElseGet(()->"")+""));

        //构建维度指标关系
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计","IndexDynamicCalculation_0","macc-iba-business"));
        // The watch is started once and never reset, so the second log line shows the time of both
        // steps together.
        stopWatch.start();
        // Adds "metric" and "indexIds" to queryParam; this must run before metricCallculation,
        // which receives that same object.
        getMetricRelation(queryParam);
        logger.info("<cwzdfx>--统计维度指标关系挂载 {}",stopWatch);

        Map<String, Object> indexMap = metricCallculation(queryParam, decimalpoint);

        logger.info("<cwzdfx>--统计维度指标查询计算 {}",stopWatch);

        JSONObject otherDimensionValueMap = queryParam.getJSONObject("otherDimensionValueMap");
        indexMap.put("otherDimension",otherDimensionValueMap);
        indexMap.put("indexId",queryParam.getString("indexId"));
        return indexMap;
    }

    /**
     * Builds the success response with the keys index, askIndexName, chart and periods. When no
     * row falls in the requested periods it returns the error response from handleErrorMapBack
     * instead. decimalpoint is passed down to every rounding step.
     */
    public static Map<String,Object> metricCallculation(JSONObject queryParam,int decimalpoint){

        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计","IndexDynamicCalculation_0","macc-iba-business"));

        //基础数据
        List<IndexExcelDTO> indexExcelDTOS = MetricQueryUtil.metricQuery(queryParam);
        logger.info("<cwzdfx>--统计维度指标查询 {}",stopWatch);

        // 有错误指标单独处理
        List<IndexExcelDTO> errorIndex = indexExcelDTOS.stream().filter(e -> StringUtils.isNotEmpty(e.getErrorCode())).collect(Collectors.toList());

        JSONArray combineIds = queryParam.getJSONArray("combineIds");
        JSONArray combineNames = queryParam.getJSONArray("combineNames");
        String changeType = queryParam.getString("changeType");

        // Missing prior, same-period and chart period lists become empty arrays, so the lookups
        // below simply find nothing.
        JSONArray priorPeriodIds = Optional.ofNullable(queryParam.getJSONArray("priorPeriodIds")).orElseGet(() -> new JSONArray());
        JSONArray samePeriodIds = Optional.ofNullable(queryParam.getJSONArray("samePeriodIds")).orElseGet(() -> new JSONArray());

        JSONArray auxiliaryChartIds = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartIds")).orElseGet(() -> new JSONArray());
        JSONArray auxiliaryChartNames = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartNames")).orElseGet(() -> new JSONArray());
        JSONObject otherDimensionValueMap = queryParam.getJSONObject("otherDimensionValueMap");

        // indexName is also used to filter the chart's derived entries, and orgId selects the
        // company rows in indIndexCommonCalculate; industry is only logged.
        String indexName = Optional.ofNullable(queryParam.getString("indexName")).orElseGet(() -> "");
        String orgId = Optional.ofNullable(queryParam.getString("orgId")).orElseGet(() -> "");
        String industry = Optional.ofNullable(queryParam.getString("industryNumber")).orElseGet(() -> "");

        //详细数据：期间内数据
        List<IndexExcelDTO> currentIndexDTOS = indexExcelDTOS.stream()
                .filter(e -> (combineIds.contains(e.getPeriod())))
                .collect(Collectors.toList());

        // No row in the requested periods. The error is NOT_FIND when the query returned no error
        // rows; otherwise it is NEED_MSG, and the descriptions of those error rows are joined into
        // errorMsg.
        if (currentIndexDTOS.size() == 0){
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgId,industry));
            IndexErrorEnum errorEnum =CollectionUtils.isEmpty(errorIndex)? IndexErrorEnum.NOT_FIND:IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum, queryParam,errorIndex);
        }

        //指标详细数据排序
        List<IndexExcelDTO> indexAllList = indexSort(indexExcelDTOS);

        //指标计算 周期、上期、同期
        List<IndexExcelDTO> currentIndexs = indIndexCommonCalculate(indexAllList, combineIds, priorPeriodIds, samePeriodIds, orgId, decimalpoint);

        logger.info("<cwzdfx>--统计维度指标计算 {}",stopWatch);

        Map<String, Object> finalMap = new HashMap<>(1);
        List<Map<String, Object>> finalIndexList = new ArrayList<>(1);

        for (int i = 0; i < currentIndexs.size(); i++) {
            IndexExcelDTO dto = currentIndexs.get(i);

            //处理期间
            int index = combineIds.indexOf(dto.getPeriod());
            // combineIds and combineNames are built from the same periods list in handleMap, so
            // the position of a row's period among the ids gives its display name. Every row here
            // has its period in combineIds, because indIndexCommonCalculate only returns rows
            // whose period is in that list.
            String periodName = combineNames.getString(index);

            Map<String, Object> dtoMap = handleIndexMapBack(dto, periodName, decimalpoint);
            finalIndexList.add(dtoMap);
        }

        //处理计算异常指标，追加在正确的指标后面
        handleErrorIndexMapBack(finalIndexList, errorIndex);

        // Error rows have already been appended after the computed rows, each as an {error,
        // errorMsg} map.
        finalMap.put("index", finalIndexList);
        finalMap.put("askIndexName", indexName);

        // 拆分辅助图表期间

        JSONArray auxiliaryChartPeriod = new JSONArray();
        JSONArray combinePeriod = new JSONArray();
        // Splits the chart periods. Periods already in combineIds reuse the rows computed above,
        // which carry prior and same-period values; the rest are computed afresh without prior or
        // same-period ids. Example: combineIds [p1,p2] and auxiliaryChartIds [p1,p3,p4] give
        // combinePeriod [p1] and auxiliaryChartPeriod [p3,p4].
        for (int i = 0; i < auxiliaryChartIds.size(); i++) {
            String chartPeriod = auxiliaryChartIds.getString(i);
            if (combineIds.contains(chartPeriod)) {
                combinePeriod.add(chartPeriod);
            } else {
                auxiliaryChartPeriod.add(chartPeriod);
            }
        }

        // The newly computed p3 and p4 rows come first and the reused p1 rows are appended after
        // them. Chart entries therefore follow that order rather than the order of
        // auxiliaryChartIds, while names are still looked up by position in auxiliaryChartIds.
        List<IndexExcelDTO> collect = currentIndexs.stream().filter(e -> combinePeriod.contains(e.getPeriod())).collect(Collectors.toList());
        //指标计算：辅助图表
        List<IndexExcelDTO> chartList = indIndexCommonCalculate(indexAllList, auxiliaryChartPeriod, null, null, orgId, decimalpoint);
        chartList.addAll(collect);
        List<Map<String, Object>> finalChartIndexList = new ArrayList<>(1);
        for (int i = 0; i < chartList.size(); i++) {
            IndexExcelDTO dto = chartList.get(i);

            //处理期间
            int index = auxiliaryChartIds.indexOf(dto.getPeriod());
            String periodName = auxiliaryChartNames.getString(index);

            Map<String, Object> dtoMap = handleChartIndexMapBack(dto, periodName, decimalpoint, indexName);
            finalChartIndexList.add(dtoMap);
        }

        finalMap.put("chart", finalChartIndexList);
        //期间返回格式
        handlePeriodBack(finalMap, queryParam);
        return finalMap;
    }

    /**指标计算：
     * @param baseAllList 详细数据
     * @param period 期间
     * @param priorPeriod 上期
     * @param priorYearPeriodIds 同期
     */
    private static List<IndexExcelDTO> indIndexCommonCalculate(List<IndexExcelDTO> baseAllList, JSONArray period, JSONArray priorPeriod, JSONArray priorYearPeriodIds, String orgId, int decimalpoint) {
        // stopWatch runs until the lookup maps are built and is then restarted for the per-row
        // loop. stopWatch1 runs for the whole call, and stopWatch2 is reset for each section's log
        // line.
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计","IndexDynamicCalculation_0","macc-iba-business"));
        StopWatch stopWatch1 = new StopWatch(ResManager.loadKDString("耗时统计","IndexDynamicCalculation_0","macc-iba-business"));
        StopWatch stopWatch2 = new StopWatch(ResManager.loadKDString("耗时统计","IndexDynamicCalculation_0","macc-iba-business"));
        stopWatch.start();
        stopWatch1.start();
        stopWatch2.start();

        // Rows are cloned before being changed in place, because metricCallculation passes the
        // same baseAllList again for the chart call.
        List<IndexExcelDTO> allList = baseAllList.stream().map(IndexExcelDTO::clone).collect(Collectors.toList());
        logger.info("<cwzdfx>--copy：{}",stopWatch2);
        stopWatch2.reset();
        stopWatch2.start();
        logger.info("<cwzdfx>--排序{}：{}",allList.size(),stopWatch2);
        stopWatch2.reset();
        stopWatch2.start();
        // Peer groups are rows that share industry, dimension, change type, index, period and the
        // concatenated other-dimension values, across all organizations. Rank and median are
        // computed per group here, before the organization filter below, so a single company's
        // rows are still ranked against their peers.
        Map<String, List<IndexExcelDTO>> sameMap = allList.stream().collect(Collectors.groupingBy(e -> e.getIndustry() + e.getDimension() + e.getChangeType() + e.getIndex() + e.getPeriod() + e.getOtherDimension().values().stream().map(String::valueOf).collect(Collectors.joining())));
        Set<Map.Entry<String, List<IndexExcelDTO>>> sameEntrySet = sameMap.entrySet();
        for (Map.Entry<String, List<IndexExcelDTO>> entry : sameEntrySet) {
            List<IndexExcelDTO> sameList = entry.getValue();
            IndexAnalysisDimensionCalculation.indexIndustryRankSimFn(sameList);
            IndexAnalysisDimensionCalculation.indexIndustryMedianSimTrendFn(sameList,decimalpoint);
        }
        logger.info("<cwzdfx>--计算行业排名、中位数：{}",stopWatch2);
        stopWatch2.reset();
        stopWatch2.start();
        // Keeps only the requested company's rows. An empty orgId, or "0" (what handleMap sends
        // when no company dimension was given), keeps every row.
        List<IndexExcelDTO> askIndex = allList.stream()
                .filter(e -> StringUtils.isNotEmpty(orgId) && !"0".equals(orgId) ? orgId.equals(e.getOrgnazition()) : Boolean.TRUE)
                .collect(Collectors.toList());
        List<IndexExcelDTO> currentList = askIndex.stream().filter(e -> (period.contains(e.getPeriod())))
                .collect(Collectors.toList());
        List<IndexExcelDTO> lastList = Collections.emptyList();
        // Prior and same-period rows are collected only when the matching id list is non-empty;
        // otherwise the list stays empty and no lookup can match.
        if (!CollectionUtils.isEmpty(priorPeriod)) {
            lastList = askIndex.stream()
                    .filter(e -> priorPeriod.contains(e.getPeriod()))
                    .collect(Collectors.toList());
        }
        List<IndexExcelDTO> lastYearList = Collections.emptyList();
        if (!CollectionUtils.isEmpty(priorYearPeriodIds)) {
            lastYearList = askIndex.stream()
                    .filter(e -> priorYearPeriodIds.contains(e.getPeriod()))
                    .collect(Collectors.toList());
        }
        Map<String, IndexExcelDTO> lastMap = new HashMap<>(lastList.size());
        for (int i = 0; i < lastList.size(); i++) {
            IndexExcelDTO e = lastList.get(i);
            // The lookup key is organization + industry + dimension + index + period + the
            // other-dimension values joined without separators. Unlike the peer-group key it has
            // no change type. When two rows produce the same key, the later one replaces the
            // earlier.
            String key = e.getOrgnazition() + e.getIndustry() + e.getDimension() + e.getIndex() + e.getPeriod();
            JSONObject otherDimension = e.getOtherDimension();
            String otherStr = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
            key = key + otherStr;
            lastMap.put(key, e);
        }
        Map<String, IndexExcelDTO> lastYearMap = new HashMap<>(lastYearList.size());
        for (int i = 0; i < lastYearList.size(); i++) {
            IndexExcelDTO e = lastYearList.get(i);
            String key = e.getOrgnazition() + e.getIndustry() + e.getDimension() + e.getIndex() + e.getPeriod();
            JSONObject otherDimension = e.getOtherDimension();
            String otherStr = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
            key = key + otherStr;
            lastYearMap.put(key, e);
        }
        logger.info("<cwzdfx>--上期同循环耗时：{}；",stopWatch2);
        logger.info(String.format("<cwzdfx>--上期同期指标归类【%s】条，循环耗时：%s；", lastMap.size() + "_" + lastYearMap.size(), stopWatch));
        stopWatch.reset();
        stopWatch.start();
        int periodSize = period.size();
        boolean hasPriorPeriod = !CollectionUtils.isEmpty(priorPeriod);
        boolean hasPriorYearPeriod = !CollectionUtils.isEmpty(priorYearPeriodIds);
        // Each worker thread of the parallel stream gets its own StringBuilder, cleared with
        // setLength(0) before use, so one row's key never carries text from another.
        ThreadLocal<StringBuilder> threadLocalBuilder = ThreadLocal.withInitial(StringBuilder::new);
        // Shared placeholder handed to the calculation steps in place of null when no prior or
        // same-period row matches.
        IndexExcelDTO emptyDto = new IndexExcelDTO();
        List<IndexExcelDTO> indexList = currentList.parallelStream().map(currentDto -> {
            String currentPeriod = currentDto.getPeriod();
            int i = period.indexOf(currentPeriod);
            // currentList was filtered on period.contains, so i is a valid position here; the
            // guard returns the row unchanged otherwise.
            if (i < 0 || i >= periodSize) {
                return currentDto;
            }
            StringBuilder keyBuilder = threadLocalBuilder.get();
            keyBuilder.setLength(0);
            // Grow values start empty and are filled only when a matching prior or same-period row
            // is found.
            currentDto.setMonthGrowValue("");
            currentDto.setYearGrowValue("");
            keyBuilder.append(currentDto.getOrgnazition())
                    .append(currentDto.getIndustry())
                    .append(currentDto.getDimension())
                    .append(currentDto.getIndex());
            String baseKey = keyBuilder.toString();
            JSONObject otherDimension = currentDto.getOtherDimension();
            String otherDimensionValue = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
            // Periods are matched by position: the current period at position i pairs with
            // priorPeriod[i]. Example: period [p3,p4] and priorPeriod [p2,p3]. A row in p4 (i = 1)
            // looks up baseKey + "p3" + its other-dimension values and, if found, takes that row's
            // actual value as monthGrowValue. A shorter prior list leaves the later positions
            // without a match.
            String priorPeriodId = (hasPriorPeriod && i < priorPeriod.size()) ? priorPeriod.getString(i) : "";
            IndexExcelDTO lastDto = emptyDto;
            if (!priorPeriodId.isEmpty()) {
                IndexExcelDTO tempDto = lastMap.get(baseKey + priorPeriodId + otherDimensionValue);
                if (tempDto != null) {
                    lastDto = tempDto;
                    currentDto.setMonthGrowValue(lastDto.getActualValue());
                }
            }
            // Same positional match against the same-period ids; a match supplies yearGrowValue.
            String priorYearPeriodId = (hasPriorYearPeriod && i < priorYearPeriodIds.size()) ? priorYearPeriodIds.getString(i) : "";
            IndexExcelDTO lastYearDto = emptyDto;
            if (!priorYearPeriodId.isEmpty()) {
                IndexExcelDTO tempDto = lastYearMap.get(baseKey + priorYearPeriodId + otherDimensionValue);
                if (tempDto != null) {
                    lastYearDto = tempDto;
                    currentDto.setYearGrowValue(lastYearDto.getActualValue());
                }
            }

            // 衍生指标
            JSONArray deriveIndex = currentDto.getDeriveIndex();
            // Keeps derived entries whose fetchtype is "1" and whose type is one of the six
            // handled types, keyed by type. On a duplicate type the first entry wins.
            Map<String, String> deriveValueMap = deriveIndex.stream()
                    .map(e -> (JSONObject) e)
                    .filter(e -> "1".equals(e.getString("fetchtype")) &&
                            StringUtils.isNotEmpty(e.getString("deriveIndextype")) && (
                            AgentIndexEnum.BUDGET.getValue().equals(e.getString("deriveIndextype")) ||
                                    AgentIndexEnum.SUPERVISE.getValue().equals(e.getString("deriveIndextype")) ||
                                    AgentIndexEnum.YEARONYEAR.getValue().equals(e.getString("deriveIndextype")) ||
                                    AgentIndexEnum.CHAINRATIO.getValue().equals(e.getString("deriveIndextype")) ||
                                    AgentIndexEnum.IMPLEMENTATIONRATE.getValue().equals(e.getString("deriveIndextype")) ||
                                    AgentIndexEnum.INDUSTRYRANKING.getValue().equals(e.getString("deriveIndextype"))))
                    .collect(Collectors.toMap(e -> e.getString("deriveIndextype"), e -> e.getString("value"), (existing, replacement) -> existing));
            // 同比增速
            if (deriveValueMap.containsKey(AgentIndexEnum.YEARONYEAR.getValue())) {
                // A fetched year-on-year value replaces the value found from the same-period row,
                // and a fetched chain-ratio value below replaces the prior-period value. An entry
                // whose value is null sets an empty string.
                String value = Optional.ofNullable(deriveValueMap.get(AgentIndexEnum.YEARONYEAR.getValue())).orElseGet(() -> "");
                currentDto.setYearGrowValue(value );
            }
            // 环比增速
            if (deriveValueMap.containsKey(AgentIndexEnum.CHAINRATIO.getValue())) {
                String value = Optional.ofNullable(deriveValueMap.get(AgentIndexEnum.CHAINRATIO.getValue())).orElseGet(() -> "");
                currentDto.setMonthGrowValue(value);
            }
            // 目标达成率
            if (deriveValueMap.containsKey(AgentIndexEnum.IMPLEMENTATIONRATE.getValue())) {
                // A fetched execution rate is used as given; it is computed from the row only when
                // none was fetched.
                String value = Optional.ofNullable(deriveValueMap.get(AgentIndexEnum.IMPLEMENTATIONRATE.getValue())).orElseGet(() -> "");
                currentDto.setIndexBudgetExcuteRate( value);
            } else {
                IndexAnalysisDimensionCalculation.indexBudgetExcuteRateFn(currentDto, decimalpoint);
            }
            // 行业排名
            if (!deriveValueMap.containsKey(AgentIndexEnum.INDUSTRYRANKING.getValue())) {
                // Rank change and rank score are computed only when no industry ranking was
                // fetched. The rank change compares against the prior-period row or the empty
                // placeholder.
                IndexAnalysisDimensionCalculation.industryRankChangeFn(currentDto, lastDto);
                IndexAnalysisDimensionCalculation.indexIndustryRankScoreFn(currentDto, decimalpoint);
            }
            // The remaining steps run for every row in this fixed order. The same-period row, or
            // the placeholder, goes to the two median year-change steps, and decimalDto runs last.
            IndexAnalysisDimensionCalculation.indexYearGrowRateFn(currentDto, decimalpoint);
            IndexAnalysisDimensionCalculation.indexMonthGrowRateFn(currentDto, decimalpoint);
            IndexAnalysisDimensionCalculation.budgetExcuteDeviationFn(currentDto, decimalpoint);
            IndexAnalysisDimensionCalculation.indexBudgetExcuteRateTrendFn(currentDto);
            IndexAnalysisDimensionCalculation.budgetExcuteRateScoreFn(currentDto, decimalpoint);
            IndexAnalysisDimensionCalculation.regulatoryObjectivesAchievementFn(currentDto, decimalpoint);
            IndexAnalysisDimensionCalculation.indexIndustryMedianTrendFn(currentDto);
            IndexAnalysisDimensionCalculation.indIndusMedYearChangeRateFn(currentDto, lastYearDto, decimalpoint);
            IndexAnalysisDimensionCalculation.industryMedianYearRateFn(currentDto, lastYearDto, decimalpoint);
            IndexAnalysisDimensionCalculation.decimalDto(currentDto, decimalpoint);
            return currentDto;
        }).collect(Collectors.toList());
        logger.info(String.format("<cwzdfx>--指标计算【%s】条，循环耗时：%s；指标计算总：%s；", indexList.size(), stopWatch, stopWatch1));
        return indexList;
    }

    /** 期间返回格式
     * @param finalMap
     * @param queryParam
     */
    private static void handlePeriodBack(Map<String, Object> finalMap, JSONObject queryParam) {
        // Echoes the requested period ids, names and change types for the main list and the chart
        // under "periods". The chart lists default to empty arrays.
        JSONArray combineId = queryParam.getJSONArray("combineIds");
        JSONArray combineName = queryParam.getJSONArray("combineNames");
        String changeType = queryParam.getString("changeType");

        JSONArray auxiliaryChartId = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartIds")).orElseGet(() -> new JSONArray());
        JSONArray auxiliaryChartName = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartNames")).orElseGet(() -> new JSONArray());
        String auxiliaryChangeType = queryParam.getString("auxiliaryChangeType");

        Map<String, Object> periodArr = new HashMap<>(1);
        periodArr.put("combineId",combineId);
        periodArr.put("combineName",combineName);
        periodArr.put("changeType",changeType);
        periodArr.put("auxiliaryChartName",auxiliaryChartName);
        periodArr.put("auxiliaryChartId",auxiliaryChartId);
        periodArr.put("auxiliaryChangeType",auxiliaryChangeType);
        finalMap.put("periods",periodArr);
    }

    /**
     * Builds the "data" part of an error response from the request. It uses names rather than ids,
     * taking other dimensions from otherDimensionNameMap. Missing values become empty strings, and
     * the period names are serialized as one JSON array string.
     */
    private static Map<String, Object> handleErrorMapBack(JSONObject queryMap) {
        String indexName = String.valueOf(Optional.ofNullable(queryMap.get("indexName")).orElseGet(() -> ""));
        String changeType = String.valueOf(Optional.ofNullable(queryMap.get("changeType")).orElseGet(() -> ""));
        String orgName = String.valueOf(Optional.ofNullable(queryMap.get("orgName")).orElseGet(() -> ""));
        String industry = String.valueOf(Optional.ofNullable(queryMap.get("industryNumber")).orElseGet(() -> ""));
        List<String> combineNames = Optional.ofNullable((List<String>) queryMap.get("combineNames")).orElseGet(() -> Collections.emptyList());
        JSONObject otherDimension = Optional.ofNullable((JSONObject) queryMap.get("otherDimensionNameMap")).orElseGet(() -> new JSONObject());

        Map<String, Object> backMap = new HashMap<>(5);
        backMap.put("otherDimension",otherDimension );
        backMap.put("index",indexName );
        backMap.put("changeType",changeType );
        backMap.put("orgnazition",orgName );
        backMap.put("industry",industry );
        backMap.put("period",JSON.toJSONString(combineNames) );
        return backMap;
    }

    /**
     * Wraps the error code, the request summary, and the error rows' descriptions joined with
     * newlines. The description text is an empty string when there are no error rows, as with
     * NOT_FIND.
     */
    private static Map<String, Object> handleErrorMapBack(IndexErrorEnum errorEnum,JSONObject queryMap,List<IndexExcelDTO>errorIndex) {
        Map<String, Object> backMap = new HashMap<>(5);
        List<String> collect = errorIndex.stream().map(e -> e.getErrorDesc()).collect(Collectors.toList());
        backMap.put("error",errorEnum.getValue());
        backMap.put("errorMsg",String.join("\n", collect));
        backMap.put("data",handleErrorMapBack(queryMap) );
        return backMap;
    }

    /**
     * Chart entry. It carries fewer fields than handleIndexMapBack and only the derived entries
     * whose "name" equals the requested index name. Serializing and re-parsing the filtered list
     * gives the map its own JSONArray rather than the dto's.
     */
    private static Map<String, Object> handleChartIndexMapBack(IndexExcelDTO dto, String periodName, int decimalpoint, String indexName) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("index",dto.getIndex() );
        map.put("industry",dto.getIndustryName() );
        map.put("orgnazition",dto.getOrgnazitionName() );
        map.put("period",periodName );
        map.put("actualValue",dto.getActualValue() );
        map.put("chartunit",dto.getChartunit() );
        map.put("suffixunit",dto.getSuffixUnit());


        // buildDrive runs before the derived entries are filtered, so the filtered copies carry
        // its rounded and filled values.
        buildDrive(dto,decimalpoint);
        //衍生指标
        JSONArray deriveIndexs =Optional.ofNullable(dto.getDeriveIndex()).orElseGet(() -> new JSONArray());
        List<Object> deriveList = deriveIndexs.stream().filter(e -> indexName.equals(((JSONObject) e).getString("name"))).collect(Collectors.toList());
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(deriveList));
        map.put("deriveIndex", jsonArray);
        map.put("manageId",dto.getManageId() );
        //维度值
        map.put("otherDimension",dto.getOtherDimension() );
        //维度值名
        map.put("allDimension",dto.getAllDimension() );
        map.put("indexTraceResults", dto.getIndexTraceResults());
        return  map;
    }

    /**
     * Full entry for the main list; most values are copied straight from the dto. The change type
     * code is shown by its VariationTypeEnum name, or as an empty string when the code has no
     * match.
     */
    public static Map<String, Object> handleIndexMapBack(IndexExcelDTO dto, String periodName, int decimalpoint) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("dimension",dto.getDimension() );
        map.put("index",dto.getIndex() );
        map.put("industry",dto.getIndustryName() );
        map.put("orgnazition",dto.getOrgnazitionName() );
        map.put("period",periodName );
        VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(dto.getChangeType());
        map.put("changeType",Objects.isNull(variationTypeValue)?"":variationTypeValue .getName());
        map.put("actualValue",dto.getActualValue() );
        map.put("yearGrowValue",dto.getYearGrowValue() );
        map.put("monthGrowValue",dto.getMonthGrowValue() );
        map.put("budgetTargetValue",dto.getBudgetTargetValue() );
        map.put("indexYearGrowRate",dto.getIndexYearGrowRate() );
        map.put("indexMonthGrowRate",dto.getIndexMonthGrowRate() );
        map.put("indexBudgetExcuteRate",dto.getIndexBudgetExcuteRate() );
        map.put("budgetExcuteRateScore",dto.getBudgetExcuteRateScore() );
        map.put("indexIndustryRank",dto.getIndexIndustryRank() );
        // Without an industry, four industry-related values are cleared on the dto itself before
        // they are read, so the response and any later use of this dto see empty strings.
        if(StringUtils.isEmpty(dto.getIndustry())){
            dto.setIndustryRankChange("");
            dto.setIndexIndustryRankScore("");
            dto.setIndexIndustryMedian("");
            dto.setIndIndusMedYearChangeRate("");
        }
        map.put("industryRankChange",dto.getIndustryRankChange() );
        map.put("indexIndustryRankScore",dto.getIndexIndustryRankScore() );
        map.put("indexIndustryMedian",dto.getIndexIndustryMedian() );
        map.put("indIndusMedYearChangeRate",dto.getIndIndusMedYearChangeRate() );
        map.put("regulatoryObjectives",dto.getRegulatoryObjectives() );
        map.put("targetAchievementType",dto.getTargetAchievementType() );
        map.put("indexEvaluationType",dto.getIndexEvaluationType() );
        map.put("regObjectivesAchievement",dto.getRegObjectivesAchievement() );
        map.put("yearGrowValueDiff",dto.getYearGrowValueDiff() );
        map.put("monthGrowValueDiff",dto.getMonthGrowValueDiff() );
        map.put("indexYearGrowRateTrend",dto.getIndexYearGrowRateTrend() );
        map.put("indexMonthGrowRateTrend",dto.getIndexMonthGrowRateTrend() );
        map.put("indexBudgetExcuteRateTrend",dto.getIndexBudgetExcuteRateTrend() );
        map.put("industryRankChangeTrend",dto.getIndustryRankChangeTrend() );
        map.put("indexIndustryMedianTrend",dto.getIndexIndustryMedianTrend() );
        map.put("lastIndexIndustryRank",dto.getLastIndexIndustryRank() );
        map.put("indIndusMedYearChange",dto.getIndIndusMedYearChange() );
        map.put("singDimWtdScoreInd",dto.getSingDimWtdScoreInd() );
        map.put("indEvalProportionWeight",dto.getIndEvalProportionWeight() );
        map.put("budExecEvalPropWeight",dto.getBudExecEvalPropWeight() );
        map.put("indEvaluationWeight",dto.getIndEvaluationWeight() );
        map.put("budgetExcuteDeviation",dto.getBudgetExcuteDeviation() );
        map.put("indexNumber",dto.getIndexNumber() );
        map.put("industryMedianYearRate",dto.getIndustryMedianYearRate() );
        map.put("chartunit",dto.getChartunit() );
        map.put("suffixunit",dto.getSuffixUnit() );
        map.put("valueLabel",dto.getValueLabel() );

        // buildDrive replaces the dto's derived list, so it must run before deriveIndex is read
        // into the map.
        buildDrive(dto,decimalpoint);
        //衍生指标
        map.put("deriveIndex",dto.getDeriveIndex() );
        //维度值
        map.put("otherDimension",dto.getOtherDimension() );
        //维度值名
        map.put("allDimension",dto.getAllDimension() );
        map.put("manageId",dto.getManageId() );
        map.put("indexTraceResults", dto.getIndexTraceResults());
        return map;
    }

    /**
     * Rewrites dto's derived entries into a new array; an empty list becomes an empty array.
     * Entries with fetchtype "1" are kept after rounding only. The others also get valueLabel and,
     * depending on their type, a value and units taken from the dto's computed fields.
     */
    public static void buildDrive(IndexExcelDTO dto,int decimalpoint){
        JSONArray deriveIndex = dto.getDeriveIndex();
        if(CollectionUtils.isEmpty(deriveIndex)){
            dto.setDeriveIndex(new JSONArray());
            return;
        }
        JSONArray deriveIndexCopy = new JSONArray();
        for (Object v : deriveIndex) {
            JSONObject derive = (JSONObject) v;
            String deriveIndextype = derive.getString("deriveIndextype");
            String fetchtype = derive.getString("fetchtype");

            String value = derive.getString("value");
            AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(deriveIndextype);
            // A numeric value is rounded HALF_UP to decimalpoint places and a trailing % is kept:
            // "12.345%" at 2 places becomes "12.35%". A value that is not a number is left as it
            // was.
            if (StringUtils.isNotEmpty(value)) {
                try {
                    boolean contains = value.contains("%");
                    BigDecimal bigDecimal = new BigDecimal(value.replace("%", ""));
                    BigDecimal bigDecimal1 = bigDecimal.setScale(decimalpoint, RoundingMode.HALF_UP);
                    derive.put("value", bigDecimal1.toPlainString()+(contains?"%":""));
                } catch (Exception ignored) {
                }

            }
            // Fetched entries already hold their value, so they skip the overwrite below.
            if("1".equals(fetchtype)){
                deriveIndexCopy.add(derive);
                continue;
            }
            derive.put("valueLabel",dto.getValueLabel() );
            // Budget and supervision entries take the dto's units, while the four rate and rank
            // types clear both units. For these six types the dto value replaces the rounded one;
            // other types keep the rounded value.
            switch (agentIndexEnum) {
                case BUDGET: {
                    derive.put("suffixunit",dto.getSuffixUnit());
                    derive.put("value",dto.getBudgetTargetValue());
                    derive.put("chartunit",dto.getChartunit());
                    break;
                }
                case SUPERVISE: {
                    derive.put("suffixunit",dto.getSuffixUnit());
                    derive.put("value",dto.getRegulatoryObjectives());
                    derive.put("chartunit",dto.getChartunit());
                    break;
                }
                case YEARONYEAR:{
                    derive.put("suffixunit","");
                    derive.put("value",dto.getIndexYearGrowRate());
                    derive.put("chartunit","");
                    break;
                }
                case CHAINRATIO:{
                    derive.put("suffixunit","");
                    derive.put("value",dto.getIndexMonthGrowRate());
                    derive.put("chartunit","");
                    break;
                }
                case IMPLEMENTATIONRATE:{
                    derive.put("suffixunit","");
                    derive.put("value",dto.getIndexBudgetExcuteRate());
                    derive.put("chartunit","");
                    break;
                }
                case INDUSTRYRANKING:{
                    derive.put("suffixunit","");
                    derive.put("value",dto.getIndexIndustryRank());
                    derive.put("chartunit","");
                    break;
                }
                default:break;
            }
            deriveIndexCopy.add(derive);
        }
        dto.setDeriveIndex(deriveIndexCopy);
    }

    /**
     * 需要附加的错误指标
     *
     * @param list
     */
    private static void handleErrorIndexMapBack(List<Map<String, Object>> list, List<IndexExcelDTO> errorIndex) {
        // Each error row becomes a map holding only its code and description.
        for (int i = 0; i < errorIndex.size(); i++) {
            Map<String, Object> dtoMap = new HashMap<>(1);
            dtoMap.put("error", errorIndex.get(i).getErrorCode());
            dtoMap.put("errorMsg", errorIndex.get(i).getErrorDesc());
            list.add(dtoMap);
        }
    }

    /**
     * 排序方式：
     * 1.同类型根据数值大小
     * 2.有值的在前，无值接在最后面
     *
     * @param baseIndexAllList
     * @return
     */
    private static List<IndexExcelDTO> indexSort(List<IndexExcelDTO> baseIndexAllList) {
        // Rows with a value are grouped by evaluation type, and each group is sorted ascending by
        // the parsed value ("3", "1", "2" become 1, 2, 3). The groups are appended one after
        // another, then all rows without a value in their original order. groupingBy collects into
        // a HashMap, so the order of the groups follows that map rather than the type.
        List<IndexExcelDTO> empCollect = baseIndexAllList.stream().filter(e -> StringUtils.isEmpty(e.getActualValue())).collect(Collectors.toList());

        // 有值的按评价类型分组
        Map<String, List<IndexExcelDTO>> collect = baseIndexAllList.stream().filter(e -> StringUtils.isNotEmpty(e.getActualValue()))
            .collect(Collectors.groupingBy(e -> e.getIndexEvaluationType()));
        List<IndexExcelDTO> indexAllList = new ArrayList<>(baseIndexAllList.size());
        collect.forEach((k,objects) -> {
            // 预处理指标值并缓存
            Map<IndexExcelDTO, BigDecimal> cache = objects.stream().collect(Collectors.toMap(obj -> obj,
                obj -> IndexDynamicCalculation.parseActualValue(obj.getActualValue())));
            // 排序
            objects.sort(Comparator.comparing(cache::get));
            indexAllList.addAll(objects);
        });
        indexAllList.addAll(empCollect);
        return indexAllList;
    }

    /**
     * When the id is not found in bos_org or is 0, the root organization's parameter is read
     * instead. The iba app's "decimalpoint" parameter is parsed as an int, and the result is 2
     * when the parameter is absent or blank. The value is also stored in DiagnosisLocalCache under
     * SYS_PARAM_DECIMALPOINT.
     */
    public static int getSysParamDecimalPoint(Long clearOrgId){
        long orgId = clearOrgId;
        boolean isBosOrg = QueryServiceHelper.exists("bos_org", orgId);
        //数据精度
        if (!isBosOrg || clearOrgId == 0){
            // 查询顶层组织
            orgId = OrgUnitServiceHelper.getRootOrgId();
        }
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), orgId);
        int decimalpoint = 2;
        Object decimalpointObj = SystemParamServiceHelper.loadAppParameterFromCache(param, "decimalpoint");
        if (decimalpointObj != null && !StringUtils.isEmpty(decimalpointObj.toString())){
            decimalpoint = Integer.parseInt(decimalpointObj.toString());
        }
        DiagnosisLocalCache.put(SYS_PARAM_DECIMALPOINT,decimalpoint);
        return decimalpoint;
    }

    /**
     * Flattens the nested request into the flat keys read by the rest of this class. Id and name
     * lists are built from the same periods entries, so they stay aligned by position. Missing
     * sections become empty lists and empty change types.
     */
    private static JSONObject handleMap(Map<String, Object> params){
        JSONObject finalParams = new JSONObject();

        //指标
        Map<String, Object> index = (Map<String, Object>) params.getOrDefault("index",new JSONObject());
        //处理指标
        String indexId = String.valueOf(index.getOrDefault("id",""));
        String indexName = String.valueOf(index.get("name"));

        //周期
        Map<String, Object> combine = (Map<String, Object>)params.getOrDefault("combine",new HashMap<>());
        List<Map<String, Object>> combinePeriods = (List<Map<String, Object>>)combine.getOrDefault("periods",new ArrayList<>());
        //处理周期
        List<String> combineIds = combinePeriods.stream().map(e ->  String.valueOf(e.getOrDefault("id","").toString())).collect(Collectors.toList());
        List<String> combineNames = combinePeriods.stream().map(e ->  String.valueOf(e.getOrDefault("name",""))).collect(Collectors.toList());
        String changeType = String.valueOf(combine.getOrDefault("variationType",""));

        combineNames = handleAllYearPreiod(changeType, combineNames);

        String periodSource = String.valueOf(params.getOrDefault("periodSource", ""));

        //维度
        List<Map<String, Object>> dimensionList = (List<Map<String, Object>>)params.getOrDefault("dimension",new ArrayList<>());

        String orgName = "";

        Long orgId = 0L;


        //处理维度
        JSONObject dimensionTypeMap = (JSONObject) params.getOrDefault("dimensionTypeMap", new JSONObject());

        JSONObject otherDimensionNameMap = new JSONObject();
        JSONObject otherDimensionValueMap = new JSONObject();
        // Each dimension contributes only its first value entry. Non-company dimensions go into
        // the name and value maps keyed by dimension number. A company dimension supplies orgName
        // and the parsed orgId; if several are sent the last one wins, and with none orgId stays
        // 0.
        for (Map<String, Object> dimension : dimensionList) {
            String dimensionNumber = String.valueOf(dimension.getOrDefault("dimension_number",""));
            //dimension/value/id or name,默认取第一个
            List<Map<String, String>> value = (List<Map<String, String>>)dimension.getOrDefault("value",Collections.emptyList());
            String dimensionName = value.get(0).get("name");
            String dimensionValue = value.get(0).get("id");

            // 维度类型为"0"的是公司维度
            if (!"0".equals(dimensionTypeMap.getString(dimensionNumber))){
                otherDimensionNameMap.put(dimensionNumber,dimensionName);
                otherDimensionValueMap.put(dimensionNumber,dimensionValue);
                continue;
            }
            orgName = dimensionName;
            orgId = Long.parseLong(dimensionValue);

        }

        //统计维度
        JSONObject statisticDimensions = (JSONObject)params.getOrDefault("statisticDimensions",new JSONObject());
        JSONArray statisticDimension = statisticDimensions.getJSONArray("statistics_dimension");
        // Every statistics dimension not already set from the request gets an empty name and
        // value, so both maps hold a key for each statistics dimension.
        statisticDimension.forEach(v->{
            if(!otherDimensionNameMap.containsKey(v)){
                otherDimensionNameMap.put(v+"","");
                otherDimensionValueMap.put(v+"","");
            }
        });

        //期间 上期
        Map<String, Object> priorPeriod = (Map<String, Object>)params.getOrDefault("priorPeriod",new HashMap<>());

        //处理上期期间
        List<Map<String, Object>> priorPeriods = Collections.emptyList();
        List<String> priorPeriodIds = Collections.emptyList();
        List<String> priorPeriodNames = Collections.emptyList();
        String priorChangeType = "";
        // The prior, same-period and chart sections are read only when present. Otherwise their
        // ids and names stay empty lists and the change type an empty string, which
        // getMetricRelation then skips.
        if (!CollectionUtils.isEmpty(priorPeriod)){
            priorPeriods = (List<Map<String, Object>>)priorPeriod.getOrDefault("periods",Collections.emptyList());
            priorPeriodIds = priorPeriods.stream().map(e ->  String.valueOf(e.getOrDefault("id","").toString())).collect(Collectors.toList());
            priorPeriodNames = priorPeriods.stream().map(e ->  String.valueOf(e.getOrDefault("name",""))).collect(Collectors.toList());
            priorChangeType = String.valueOf(priorPeriod.getOrDefault("variationType",""));

            priorPeriodNames = handleAllYearPreiod(priorChangeType, priorPeriodNames);
        }


        //期间 同期
        Map<String, Object> samePeriod = (Map<String, Object>)params.getOrDefault("samePeriod",new HashMap<>());

        //处理同期期间
        List<Map<String, Object>> samePeriods = Collections.emptyList();
        List<String> samePeriodIds = Collections.emptyList();
        List<String> samePeriodNames = Collections.emptyList();
        String sameChangeType = "";
        if (!CollectionUtils.isEmpty(samePeriod)){
            samePeriods = (List<Map<String, Object>>)samePeriod.getOrDefault("periods",Collections.emptyList());
            samePeriodIds = samePeriods.stream().map(e ->  String.valueOf(e.getOrDefault("id","").toString())).collect(Collectors.toList());
            samePeriodNames = samePeriods.stream().map(e ->  String.valueOf(e.getOrDefault("name",""))).collect(Collectors.toList());
            sameChangeType = String.valueOf(samePeriod.getOrDefault("variationType",""));


            samePeriodNames = handleAllYearPreiod(sameChangeType, samePeriodNames);
        }


        //期间 辅助图表
        Map<String, Object> auxiliaryChart = (Map<String, Object>)params.getOrDefault("auxiliaryChart",new HashMap<>());

        //处理辅助图表期间
        List<Map<String, Object>> auxiliaryChartPeriods = Collections.emptyList();
        List<String> auxiliaryChartIds = Collections.emptyList();
        List<String> auxiliaryChartNames = Collections.emptyList();
        String auxiliaryChangeType = "";
        if (!CollectionUtils.isEmpty(auxiliaryChart)){
            auxiliaryChartPeriods = (List<Map<String, Object>>)auxiliaryChart.getOrDefault("periods",Collections.emptyList());
            auxiliaryChartIds = auxiliaryChartPeriods.stream().map(e ->  String.valueOf(e.getOrDefault("id","").toString())).collect(Collectors.toList());
            auxiliaryChartNames = auxiliaryChartPeriods.stream().map(e ->  String.valueOf(e.getOrDefault("name",""))).collect(Collectors.toList());
            auxiliaryChangeType = String.valueOf(auxiliaryChart.getOrDefault("variationType",""));
        }

        JSONObject dimensionMap = (JSONObject)params.getOrDefault("dimensionMap",new JSONObject());

        finalParams.put("statisticDimensions",statisticDimensions);
        finalParams.put("dimensionMap",dimensionMap);

        // 内层逻辑参数
        finalParams.put("indexId",indexId);
        finalParams.put("indexName",indexName);

        // These are stored as Java lists; fastjson's getJSONArray hands them back as JSONArray
        // when metricCallculation reads them.
        finalParams.put("combineIds",combineIds);
        finalParams.put("combineNames",combineNames);
        finalParams.put("changeType",changeType);

        finalParams.put("priorPeriodIds",priorPeriodIds);
        finalParams.put("priorPeriodNames",priorPeriodNames);
        finalParams.put("priorChangeType",priorChangeType);

        finalParams.put("samePeriodIds",samePeriodIds);
        finalParams.put("samePeriodNames",samePeriodNames);
        finalParams.put("sameChangeType",sameChangeType);

        finalParams.put("auxiliaryChartIds",auxiliaryChartIds);
        finalParams.put("auxiliaryChartNames",auxiliaryChartNames);
        finalParams.put("auxiliaryChangeType",auxiliaryChangeType);

        finalParams.put("orgName",orgName);
        // orgId is a Long, 0 when no company dimension was sent. query parses it for the precision
        // lookup, and indIndexCommonCalculate reads it as a string to filter rows.
        finalParams.put("orgId",orgId);


        finalParams.put("dimensionList",dimensionList);
        // 公司以外其他维度
        finalParams.put("otherDimensionNameMap",otherDimensionNameMap);
        finalParams.put("otherDimensionValueMap",otherDimensionValueMap);
        finalParams.put("dimensionTypeMap",dimensionTypeMap);


        finalParams.put("periodSource",periodSource);

        return finalParams;
    }


    /**
     * 统计维度指标关系挂载
     * @param queryParam 查询条件
     */
    public static void getMetricRelation(JSONObject queryParam){
        // Gathers the non-empty change types of the main, prior, same-period and chart periods;
        // the set drops duplicates. It then asks MetricHelper for the metric of the single index
        // id and stores the result with the id set in queryParam.
        Long indexId = queryParam.getLong("indexId");

        Set<String> changeTypeSet = new HashSet<>(1);
        if (!StringUtils.isEmpty(queryParam.getString("changeType"))){
            changeTypeSet.add(queryParam.getString("changeType"));
        }
        if (!StringUtils.isEmpty(queryParam.getString("priorChangeType"))){
            changeTypeSet.add(queryParam.getString("priorChangeType"));
        }
        if (!StringUtils.isEmpty(queryParam.getString("sameChangeType"))){
            changeTypeSet.add(queryParam.getString("sameChangeType"));
        }
        if (!StringUtils.isEmpty(queryParam.getString("auxiliaryChangeType"))){
            changeTypeSet.add(queryParam.getString("auxiliaryChangeType"));
        }
        Set<Long> indexIds = Collections.singleton(indexId);
        JSONObject metric = MetricHelper.getMetric(indexIds,changeTypeSet);

        queryParam.put("metric",metric);
        queryParam.put("indexIds",indexIds);
    }

    // 期间名称原样返回
    private static List<String> handleAllYearPreiod(String changeType, List<String> combineNames) {
        // Called for the main, prior and same-period names, but not for the chart names.
        return combineNames;
    }

}
