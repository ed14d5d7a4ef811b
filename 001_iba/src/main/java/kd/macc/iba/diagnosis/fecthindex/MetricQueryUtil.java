/*
 * Builds the result rows of an indicator analysis from a JSON request. It works out which periods
 * each change type needs, asks FasIndexHelper for master and derived indicator values, and turns
 * the returned rows into IndexExcelDTO objects. Depending on the organization's configuration it
 * also adds peer listed-company rows read from faf_ind_sync_data. It then fills industry, budget
 * target, supervisory target, dimension names and trace trees. The request object queryParam is
 * shared state: metricQuery writes realnum, industry fields and allOrgIds into it and later steps
 * read them back, so the order of steps in metricQuery matters.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.iba.compose.IndexTraceHelper;
import kd.macc.iba.compose.service.dto.QueryIndexBaseParam;
import kd.macc.iba.diagnosis.constant.SupervisedNumResponse;
import kd.macc.iba.diagnosis.dto.IndexExcelDTO;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.EvaluationTypeEnum;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.UnitCategoryEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.diagnosis.helper.MetricHelper;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.util.NumberUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Stateless static helper; the only fields are the logger and constant entity and key names, so
 * methods can be called from any thread without shared mutable state.
 */
public class MetricQueryUtil {

    private final static Log logger = LogFactory.getLog(MetricQueryUtil.class);
    /**
     * Entity holding listed companies; queried for the company bound to an org and for the peer
     * companies whose synced values are compared against the org.
     */
    private static String FAF_LISTED_COMPANY = "faf_listed_company";
    /**
     * Industry entity; only its id is read, looked up by the industry number stored on a listed
     * company.
     */
    private static String FAF_SYWG_INDUSTRY = "faf_sywg_industry";



    /**
     * Prefix put before each dimension number when copying a derived row's dimension values, so
     * those copies can sit next to keys such as name and value without clashing and can later be
     * read back to rebuild the grouping key.
     */
    private static String  FAF_DIMENSION_PREFIX = "dimension_";

    /**
     * faf试计算接口查数
     *
     * @param queryParam 参数
     * @return 结果
     */
    public static List<IndexExcelDTO> metricQuery(JSONObject queryParam) {
        JSONArray indexIds = queryParam.getJSONArray("indexIds");
        JSONObject statistic = queryParam.getJSONObject("statisticDimensions");
        JSONArray combineIds = queryParam.getJSONArray("combineIds");
        JSONArray combineNames = queryParam.getJSONArray("combineNames");
        // 变动类型
        String changeType = queryParam.getString("changeType");
        // Missing optional arrays become empty arrays so the later stream calls never see null;
        // combineIds and statisticDimensions have no such default and must be present.
        JSONArray priorPeriodIds = Optional.ofNullable(queryParam.getJSONArray("priorPeriodIds")).orElseGet(JSONArray::new);
        JSONArray priorPeriodNames = Optional.ofNullable(queryParam.getJSONArray("priorPeriodNames")).orElseGet(JSONArray::new);
        String priorChangeType = queryParam.getString("priorChangeType");
        JSONArray samePeriodIds = Optional.ofNullable(queryParam.getJSONArray("samePeriodIds")).orElseGet(JSONArray::new);
        JSONArray samePeriodNames = Optional.ofNullable(queryParam.getJSONArray("samePeriodNames")).orElseGet(JSONArray::new);
        String sameChangeType = queryParam.getString("sameChangeType");

        // 所有期间的集合
        List<String> allPeriod = new ArrayList<>();

        // Maps the request's main change type to the main period ids from combineIds; it holds at
        // most one key, and every main period is also recorded in allPeriod so later steps can
        // skip periods already requested.
        Map<String, Set<String>> changePeriodMap = new HashMap<>(1);
        if (!StringUtils.isEmpty(changeType)) {
            Set<String> collect = combineIds.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
            changePeriodMap.computeIfAbsent(changeType, k -> new HashSet<>(1)).addAll(collect);
            allPeriod.addAll(collect);
        }
        // List-valued copy of the main period map; the auxiliary, prior and same-period branches
        // below extend it with their full period lists, not only the periods still missing.
        Map<String, List<String>> cpMap = changePeriodMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));

        //辅助图对比期间
        JSONArray auxiliaryChartIds = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartIds")).orElseGet(JSONArray::new);
        JSONArray auxiliaryChartNames = Optional.ofNullable(queryParam.getJSONArray("auxiliaryChartNames")).orElseGet(JSONArray::new);
        String auxiliaryChangeType = queryParam.getString("auxiliaryChangeType");
        // Periods needed only for the auxiliary chart, prior-period and same-period comparisons,
        // keyed by change type; a non-empty map triggers a second chart query in metricQuery.
        Map<String, Set<String>> auxiliaryChangePeriodMap = new HashMap<>(1);
        //辅助图变动类型
        if (!StringUtils.isEmpty(auxiliaryChangeType)) {
            // Drops periods already asked for in the main query. Example: combineIds [101,102] and
            // auxiliaryChartIds [102,103] with type Q give {Q:[103]}, and allPeriod becomes
            // [101,102,103].
            Set<String> collect = auxiliaryChartIds.stream().map(e -> String.valueOf(e))
                    .filter(e -> !allPeriod.contains(e))
                    .collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(auxiliaryChangeType, k -> new HashSet<>(1)).addAll(collect);
            List<String> collect1 = samePeriodIds.stream().map(e -> String.valueOf(e))
                    .collect(Collectors.toList());
            // The auxiliary branch adds samePeriodIds, not auxiliaryChartIds, to the list copy
            // under the auxiliary change type.
            cpMap.computeIfAbsent(auxiliaryChangeType, k -> new ArrayList<>(1)).addAll(collect1);
            allPeriod.addAll(collect);
        }

        // Runs after the auxiliary step so its filter sees the auxiliary periods already in
        // allPeriod; only periods not yet requested go into the auxiliary map, while the list copy
        // gets the full prior-period set. If the prior type equals the auxiliary type,
        // computeIfAbsent merges both into the same set.
        if (!StringUtils.isEmpty(priorChangeType)) {
            Set<String> collect = priorPeriodIds.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
            Set<String> unasked = collect.stream().filter(e -> !allPeriod.contains(e)).collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(priorChangeType, k -> new HashSet<>(1)).addAll(unasked);
            cpMap.computeIfAbsent(priorChangeType, k -> new ArrayList<>(1)).addAll(collect);
            allPeriod.addAll(unasked);
        }
        // Same pattern for same-period comparison ids, filtered against everything collected by
        // the three earlier steps.
        if (!StringUtils.isEmpty(sameChangeType)) {
            Set<String> collect = samePeriodIds.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
            Set<String> unasked = collect.stream().filter(e -> !allPeriod.contains(e)).collect(Collectors.toSet());
            auxiliaryChangePeriodMap.computeIfAbsent(sameChangeType, k -> new HashSet<>(1)).addAll(unasked);
            cpMap.computeIfAbsent(sameChangeType, k -> new ArrayList<>(1)).addAll(collect);
            allPeriod.addAll(unasked);
        }
        // 组织
        Long orgId = queryParam.getLong("orgId");
        String orgName = queryParam.getString("orgName");
        // Organization id and name travel together into queryFAFMetricInfo, where they are copied
        // onto master rows and used in the not-found message text.
        JSONObject orgInfo = new JSONObject();
        orgInfo.put("id", orgId);
        orgInfo.put("name", orgName);
        // 其他维度
        JSONObject otherDimensionValueMap = queryParam.getJSONObject("otherDimensionValueMap");
        JSONObject otherDimensionNameMap = queryParam.getJSONObject("otherDimensionNameMap");
        String periodSource = queryParam.getString("periodSource");
        JSONObject metricResult = queryParam.getJSONObject("metric");
        //metricsMap	json {id,metricentity }
        //metricRelation	json {metricid:{} }
        //metricIdNumber	json {metricid:number }

        JSONObject metricIdNumber = metricResult.getJSONObject("metricIdNumber");
        String indexName = queryParam.getString("indexName");

        JSONObject dimensionTypeMap = queryParam.getJSONObject("dimensionTypeMap");
        JSONObject dimensionMap = queryParam.getJSONObject("dimensionMap");

        JSONArray statistics_dimension = statistic.getJSONArray("statistics_dimension");
        // 期间为指标分析期间时才去查询参考数据
        boolean isAnaPeriod = "pa_analysisperiod".equals(String.valueOf(Optional.ofNullable(periodSource).orElseGet(() -> "")));
        List<IndexExcelDTO> indexExcelDTOS = new ArrayList<>(50);
        // Default realnum written into the shared request; the peer-only branch overwrites it with
        // 1 and later helpers read it back from queryParam.
        queryParam.put("realnum", "2");
        // 判断账套对应的大二级组织
        JSONObject queryParamInfo = getQueryParamInfo(orgId);
        logger.info("<cwzdfx>--系统参数:{}", queryParamInfo);
        // With a non-zero org the configuration decides the branch; without one only the org's own
        // indicator values are fetched and no peer rows are added.
        if (orgId != null && orgId != 0) {
            String realnum = queryParamInfo.getString("realnum");
            boolean isOrgCompany = queryParamInfo.getBooleanValue("isOrgCompany");
            String industryName = queryParamInfo.getString("industryName");
            String industryId = queryParamInfo.getString("industryId");
            String industryNumber = queryParamInfo.getString("industryNumber");
            String orgStatistic = queryParamInfo.getString("orgStatistic");
            boolean hasIndustry = queryParamInfo.getBooleanValue("hasIndustry");
            String companyId = queryParamInfo.getString("companyId");
            // Industry data is copied into the shared request here, which is the only place that
            // sets industryId; without an org it stays absent and the per-row industry fallback
            // below is used.
            queryParam.put("isOrgCompany", isOrgCompany);
            queryParam.put("industryId", industryId);
            queryParam.put("industryName", industryName);
            queryParam.put("industryNumber", industryNumber);
            queryParam.put("realnum", "2");
            // realnum 2 from getQueryParamInfo selects own-org FAS values, optionally extended
            // with peer rows; any other value selects peer rows only.
            if ("2".equals(realnum)) {
                // 查询账套对应组织的指标
                // fas系列指标试计算接口
                JSONArray metricJson = queryFAFMetricInfo(
                        combineIds,
                        statistic,
                        metricResult,
                        false,
                        changePeriodMap,
                        indexName,
                        orgInfo,
                        otherDimensionNameMap,
                        otherDimensionValueMap,
                        changeType
                );
                // Marks main-period rows; auxiliary rows get false so buildFAFdDto can set master
                // on each DTO and consumers can tell the two apart.
                metricJson.forEach(e -> ((JSONObject) e).put("master", true));
                // 如果辅助图期间不为空，说明不是单期间。 查询辅助期间数据

                if (!auxiliaryChangePeriodMap.isEmpty()) {
                    // Chart mode restricts the derived-indicator queries to the derived indicator
                    // named indexName, and only periods not already fetched in the main query are
                    // passed through the auxiliary map.
                    JSONArray charts = queryFAFMetricInfo(
                            auxiliaryChartIds
                            , statistic, metricResult,
                            true,
                            auxiliaryChangePeriodMap,
                            indexName, orgInfo, otherDimensionNameMap, otherDimensionValueMap, changeType
                    );
                    charts.forEach(e -> ((JSONObject) e).put("master", false));
                    metricJson.addAll(charts);
                }
                // 指标查询结果解析
                indexExcelDTOS = buildFAFdDto(metricJson);
                // 同行数据查询

                if (isAnaPeriod && hasIndustry && !CollectionUtils.isEmpty(indexExcelDTOS)) {
                    // Peer rows are matched by the FAS indicator numbers in metricIdNumber and
                    // only for the main change type's periods; the set-valued map is copied into
                    // lists because queryIndustry expects lists.
                    List<String> metricNumber = metricIdNumber.values().stream().map(e -> String.valueOf(e)).collect(Collectors.toList());
                    Map<String, List<String>> mapWithList = changePeriodMap.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
                    indexExcelDTOS.addAll(queryIndustry(otherDimensionValueMap, industryNumber, mapWithList, metricNumber, industryId, orgId, companyId, statistic));
                }
            } else {
                // 查询同行业的指标数据
                queryParam.put("realnum", "1");
                if (isAnaPeriod) {
                    List<String> metricNumber = metricIdNumber.values().stream().map(e -> String.valueOf(e)).collect(Collectors.toList());
                    Map<String, List<String>> mapWithList = changePeriodMap.entrySet().stream()
                            .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ArrayList<>(entry.getValue())));
                    // When the period source is not an analysis period this branch leaves the
                    // result empty, so the final list has no rows.
                    indexExcelDTOS = queryIndustry(otherDimensionValueMap, industryNumber, mapWithList, metricNumber, industryId, orgId, companyId, statistic);
                }

            }
        } else {
            //  查询账套对应组织的指标
            JSONArray metricJson = queryFAFMetricInfo(
                    combineIds, statistic,
                    metricResult,
                    false,
                    changePeriodMap,
                    indexName, orgInfo,
                    otherDimensionNameMap, otherDimensionValueMap, changeType
            );
            metricJson.forEach(e -> ((JSONObject) e).put("master", true));
            // 如果辅助图期间不为空，说明不是单期间。 查询辅助期间数据
            if (!auxiliaryChangePeriodMap.isEmpty()) {
                // 查询辅助图期间的指标数据
                JSONArray charts = queryFAFMetricInfo(
                        auxiliaryChartIds,
                        statistic,
                        metricResult,
                        true,
                        auxiliaryChangePeriodMap,
                        indexName,
                        orgInfo,
                        otherDimensionNameMap,
                        otherDimensionValueMap,
                        changeType

                );
                charts.forEach(e -> ((JSONObject) e).put("master", false));
                metricJson.addAll(charts);

            }
            indexExcelDTOS = buildFAFdDto(metricJson);
        }
        // 需要补齐行业
        // 行业存在则所有数据都设置成这个行业
        // 如果行业不存在，则根据组织对应的配置重新取行业。
        String industryId = queryParam.getString("industryId");
        String industryName = queryParam.getString("industryName");
        if (!StringUtils.isEmpty(industryId)) {
            indexExcelDTOS.forEach((e) -> {
                e.setIndustry(industryId);
                e.setIndustryName(industryName);
            });
        }
        // Org ids of all rows, skipping empty values and 0; values must be numeric or parseLong
        // throws. Peer rows carry listed-company ids here, so they are included too.
        Set<Long> orgCollectionIds = indexExcelDTOS.stream().filter(e -> StringUtils.isNotEmpty(e.getOrgnazition()) && !"0".equals(e.getOrgnazition())).map(e -> Long.parseLong(e.getOrgnazition())).collect(Collectors.toSet());
        // 如果没有查询到行业，按组织查询行业配置
        if (StringUtils.isEmpty(industryId) && orgCollectionIds.size() > 0) {
            for (IndexExcelDTO indexExcelDTO : indexExcelDTOS) {
                if (StringUtils.isEmpty(indexExcelDTO.getOrgnazition())) continue;
                Map<String, String> map = IndexQueryUtil.indexConfigQuery(Long.parseLong(indexExcelDTO.getOrgnazition()));
                indexExcelDTO.setIndustry(map.get("industryId"));
                indexExcelDTO.setIndustryName(map.get("industryName"));

            }
        }
        // Stored for getBudgetTarget, which reads it back from the request to restrict the budget
        // query to these orgs.
        queryParam.put("allOrgIds", orgCollectionIds);
        // 预算指标查询
        getBudgetTarget(queryParam, indexExcelDTOS);
        // 监管目标值
        getSupervisedNum(queryParam, allPeriod, indexExcelDTOS);
        // 统计维度为组织或期间时，从其他维度中去除

        statistics_dimension.forEach(e -> {
            Object dimensionTypeValue = dimensionTypeMap.get(e + "");
            if ("0".equals(dimensionTypeValue) || "1".equals(dimensionTypeValue)) {
                otherDimensionValueMap.remove(e);
            }
        });
        //组装维度信息 包括主指标和派生指标
        getAllDimension(indexExcelDTOS, queryParam);


        MetricHelper.buildFinalMetric(indexExcelDTOS,
                queryParamInfo,
                queryParam,otherDimensionValueMap);
        return indexExcelDTOS;
    }

    /**
     * Returns the display name of a dimension value by id from the given entity, or "" when the
     * entity name is empty or no row matches. The value must parse as a long. Entities whose name
     * starts with assistantsource are read from bos_assistantdata_detail instead.
     */
    private static String geDimensionName(String entityName, Object value) {
        if (StringUtils.isEmpty(entityName) || StringUtils.isEmpty(value + "")) {
            return "";
        }

        DynamicObject dynamicObject = null;
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("id", "=", Long.parseLong(value + "")));
        if (entityName.startsWith("assistantsource")) {
            // 辅助取bos_assistantdata_detail数据
            dynamicObject = QueryServiceHelper.queryOne("bos_assistantdata_detail", "name", qFilters.toArray(new QFilter[]{}));
        } else {
            dynamicObject = QueryServiceHelper.queryOne(entityName, "name", qFilters.toArray(new QFilter[]{}));
        }
        if (dynamicObject == null) return "";

        return dynamicObject.getString("name");
    }


    /**
     * For each row, rebuilds the complete dimension list of its indicator: first the org
     * dimension, then the period dimension, then every other dimension the row carries. Each entry
     * has number, name, id, type, raw value and display name, and the row's otherDimension values
     * are replaced by display names.
     */
    private static void getAllDimension(List<IndexExcelDTO> indexExcelDTOS, JSONObject queryParam) {
        JSONObject metricResult = queryParam.getJSONObject("metric");
        // metricsMap is placed in the request by the caller as a Java map of metric definitions,
        // so it is cast rather than parsed.
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");

        // Index by indicator number because rows store the number in index; toMap throws
        // IllegalStateException if two metrics share a number.
        Map<String, DynamicObject> metricsNumMap = metricsMap.values().stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e));
        JSONObject dimensionMap = queryParam.getJSONObject("dimensionMap");
        for (IndexExcelDTO dto : indexExcelDTOS) {
            JSONArray allDimensions = new JSONArray();
            DynamicObject dynamicObject = metricsNumMap.get(dto.getIndex());

            // Rows whose indicator is not among the requested metrics, such as error rows with no
            // index, get an empty dimension list and keep their otherDimension unchanged.
            if (Objects.isNull(dynamicObject)) {
                dto.setAllDimension(allDimensions);
                continue;
            }

            DynamicObjectCollection dimension = dynamicObject.getDynamicObjectCollection("dimentry");
            // 一定存在一个维度类型为组织
            DynamicObject orgDy = dimension.stream().filter(e -> "0".equals(e.getString("dimnesstype"))).findFirst().get();

            String orgDNumber = orgDy.getString("dimension.number");
            String orgDName = orgDy.getString("dimension.name");
            String orgDId = orgDy.getString("dimension.id");
            JSONObject orgObj = new JSONObject();
            orgObj.put("dimensionNumber", orgDNumber);
            orgObj.put("dimensionName", orgDName);
            orgObj.put("dimensionId", orgDId);
            orgObj.put("dimensionType", orgDy.getString("dimnesstype"));
            orgObj.put("value", dto.getOrgnazition());
            // dimensionMap maps a dimension number to the entity name used to look up the value's
            // display name.
            String orgName = geDimensionName(dimensionMap.getString(orgDNumber), dto.getOrgnazition());
            orgObj.put("name", orgName);
            allDimensions.add(orgObj);
            // 一定存期间
            DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
            String periodDNumber = periodDy.getString("dimension.number");
            String periodDName = periodDy.getString("dimension.name");
            String periodDId = periodDy.getString("dimension.id");
            JSONObject periodObj = new JSONObject();
            periodObj.put("dimensionNumber", periodDNumber);
            periodObj.put("dimensionName", periodDName);
            periodObj.put("dimensionId", periodDId);
            periodObj.put("dimensionType", periodDy.getString("dimnesstype"));
            periodObj.put("value", dto.getPeriod());
            String periodName = geDimensionName(dimensionMap.getString(periodDNumber), dto.getPeriod());
            periodObj.put("name", periodName);
            allDimensions.add(periodObj);

            // 不为组织和期间为 其他维度
            Map<String, DynamicObject> otherDimensions = dimension.stream()
                    .filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype"))).collect(Collectors.toMap(e -> e.getString("dimension.number"), e -> e));

            // Rows without other dimensions get an empty object so the loop and the final setter
            // work the same way.
            JSONObject realOtherDimension = Optional.ofNullable(dto.getOtherDimension()).orElseGet(() -> new JSONObject());

            for (Map.Entry<String, Object> entries : realOtherDimension.entrySet()) {
                DynamicObject dynamicObject1 = otherDimensions.get(entries.getKey());
                JSONObject obj = new JSONObject();
                obj.put("dimensionNumber", dynamicObject1.getString("dimension.number"));
                obj.put("dimensionName", dynamicObject1.getString("dimension.name"));
                obj.put("dimensionId", dynamicObject1.getString("dimension.id"));
                obj.put("dimensionType", dynamicObject1.getString("dimnesstype"));
                obj.put("value", entries.getValue());
                String name = geDimensionName(dimensionMap.getString(dynamicObject1.getString("dimension.number")), entries.getValue());
                obj.put("name", name);
                // otherDimension 存维度名称而不是id
                realOtherDimension.put(entries.getKey(), name);
                allDimensions.add(obj);
            }
            dto.setOtherDimension(realOtherDimension);
            dto.setAllDimension(allDimensions);
        }
    }

    /**
     * Maps each period id to the year before its year field, read from periodSource; periods with
     * an empty year are left out. Example: a period whose year field is N maps to the string N-1.
     * Years must be numeric.
     */
    private static Map<String, String> getLastPeriod(String periodSource, List<String> periodIds) {
        List<Long> collect = periodIds.stream().map(e -> Long.parseLong(e)).distinct().collect(Collectors.toList());
        // Duplicate ids were removed, so each period appears once; ids and years are taken from
        // the same result in the same order, which keeps the two lists index-aligned.
        DynamicObjectCollection periods = QueryServiceHelper.query(periodSource, "id,year", new QFilter("id", "in", collect).toArray());
        List<String> ids = periods.stream().map(e -> e.getString("id")).collect(Collectors.toList());
        List<String> allYear = periods.stream().map(e -> e.getString("year")).collect(Collectors.toList());
        Map<String, String> map = new HashMap<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            String period = ids.get(i);
            String year = allYear.get(i);
            if (!kd.bos.orm.util.StringUtils.isEmpty(year)) {
                map.put(period, String.valueOf(Integer.parseInt(year) - 1));
            }
        }
        return map;
    }


    /**
     * Fills each row's regulatoryObjectives with the worse value of the supervisory target for its
     * indicator, industry and the year before its period. It only runs for analysis periods and
     * when an industry is known. Rows with no match get "".
     */
    public static void getSupervisedNum(JSONObject queryParam, List<String> allPeriod, List<IndexExcelDTO> indexExcelDTOS) {
        boolean isAnaPeriod = "pa_analysisperiod".equals(String.valueOf(Optional.ofNullable(queryParam.get("periodSource")).orElseGet(() -> "")));
        if (!isAnaPeriod) return;

        JSONObject metricResult = queryParam.getJSONObject("metric");
        List<Long> industryList = new ArrayList<>(1);
        String industryId = queryParam.getString("industryId");
        if (!StringUtils.isEmpty(industryId)) {
            industryList.add(Long.parseLong(industryId));
        } else {
            // Without a request-level industry, every distinct industry already set on the rows is
            // used, so peer and own rows with different industries are each covered.
            industryList.addAll(indexExcelDTOS.stream().filter(e -> StringUtils.isNotEmpty(e.getIndustry())).
                    map(e -> Long.parseLong(e.getIndustry())).distinct().collect(Collectors.toList()));
        }
        if (industryList.isEmpty()) return;
        JSONArray indexIds = queryParam.getJSONArray("indexIds");

        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        // Indicator number to metric id, used to match a row's index number to the indexId of the
        // supervisory records; toMap throws on duplicate numbers.
        Map<String, Long> relationMap = metricsMap.values().stream().collect(Collectors.toMap(e -> e.getString("number"), e -> e.getLong("id")));

        // 所有期间对应的上一年度
        Map<String, String> lastPeriod = getLastPeriod("pa_analysisperiod", allPeriod);

        List<String> lastYears = lastPeriod.values().stream().distinct().collect(Collectors.toList());

        //所有指标
        List<Long> collect = indexIds.stream().map(e -> Long.parseLong(e + "")).collect(Collectors.toList());


        Map<Long, List<SupervisedNumResponse>> supervisedNumMap = new HashMap<>(industryList.size());

        // One query per industry and per distinct prior year, all results collected under the
        // industry. The map entry is created inside the inner loop, so it stays empty when there
        // are no prior years and the method returns early.
        for (int j = 0; j < industryList.size(); j++) {
            Long industry = industryList.get(j);
            for (int i = 0; i < lastYears.size(); i++) {
                List<SupervisedNumResponse> supervisedNums = supervisedNumMap.computeIfAbsent(industry, k -> new ArrayList<>(10));
                Integer year = Integer.parseInt(lastYears.get(i));
                supervisedNums.addAll(SupervisedNumQueryHelper.queryAllSupervisedNum(year, collect, industry));
            }
        }
        if (supervisedNumMap.isEmpty()) return;

        for (IndexExcelDTO indexExcelDTO : indexExcelDTOS) {
            String industry = indexExcelDTO.getIndustry();
            if (StringUtils.isEmpty(industry)) continue;
            List<SupervisedNumResponse> supervisedNumResponses = supervisedNumMap.get(Long.parseLong(industry));
            if (supervisedNumResponses.isEmpty()) continue;
            Object id = relationMap.get(indexExcelDTO.getIndex());
            String period = indexExcelDTO.getPeriod();
            String lastYear = lastPeriod.get(period);
            // Keeps records for this row's metric id whose year, as a string, equals the prior
            // year of the row's period; only the first match is used.
            List<SupervisedNumResponse> supCollect = supervisedNumResponses.stream().filter(e -> e.getIndexId().equals(id) && lastYear.equals(e.getYear() + ""))
                    .collect(Collectors.toList());
            // An empty response has no worse value, which makes the row's target "".
            SupervisedNumResponse supervisedNumResponse = new SupervisedNumResponse();
            if (supCollect.size() > 0) {
                supervisedNumResponse = supCollect.get(0);
            }
            if (supervisedNumResponse.getWorseValue() != null) {
                indexExcelDTO.setRegulatoryObjectives(supervisedNumResponse.getWorseValue().toPlainString());
            } else {
                indexExcelDTO.setRegulatoryObjectives("");
            }
        }


    }


    /**
     * 查询指标的预算目标值
     */
    public static void getBudgetTarget(JSONObject queryParam, List<IndexExcelDTO> indexExcelDTOS) {

        // The budget query covers all requested indicators across every org collected in
        // metricQuery, then picks per row by number, org, period, change type and other
        // dimensions.
        String realnum = queryParam.getString("realnum");

        JSONArray indexIds = queryParam.getJSONArray("indexIds");
        JSONArray allOrgIds = queryParam.getJSONArray("allOrgIds");

        // 期间为指标分析期间时才去查询参考数据
        boolean isAnaPeriod = "pa_analysisperiod".equals(String.valueOf(Optional.ofNullable(queryParam.get("periodSource")).orElseGet(() -> "")));
        if (!isAnaPeriod) return;
        List<Long> ids = indexIds.stream().map(e -> Long.parseLong(e + "")).collect(Collectors.toList());
        // One bulk query for all indicator ids and org ids; allOrgIds must hold numeric values.
        DynamicObjectCollection dynamicObjects = AgentIndexBudgetHelper.queryBudgetTargetByIndexIds(ids, allOrgIds.stream().map(e -> Long.parseLong(e + "")).collect(Collectors.toList()));
        if (dynamicObjects == null) return;
        // Groups budget records by indicator number so each row only passes its own indicator's
        // records to getIndexBudgetTarget.
        Map<String, List<DynamicObject>> indexBudgetTargetMap = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getString("index.number")));


        for (IndexExcelDTO indexExcelDTO : indexExcelDTOS) {
            JSONObject otherDimension = indexExcelDTO.getOtherDimension();
            // Other-dimension values still hold ids at this point, which is why metricQuery calls
            // this before getAllDimension.
            Map<String, Object> dmap = new HashMap<>(1);
            if (Objects.nonNull(otherDimension)) {
                dmap = otherDimension.toJavaObject(Map.class);
            }
            String number = indexExcelDTO.getIndex();
            List<DynamicObject> collect = indexBudgetTargetMap.get(number);
            if (CollectionUtils.isEmpty(collect)) {
                collect = new ArrayList<>(1);
            }
            String bosOrgId = indexExcelDTO.getOrgnazition();
            // Rows without an org, such as error rows, keep no budget target.
            if (StringUtils.isEmpty(bosOrgId)) {
                continue;
            }
            String period = indexExcelDTO.getPeriod();
            String changeType = indexExcelDTO.getChangeType();

            // The period must be numeric; an indicator with no budget records passes an empty list
            // rather than null.
            String indexBudgetTarget = AgentIndexBudgetHelper.getIndexBudgetTarget(
                    collect,
                    Long.parseLong(bosOrgId + ""),
                    Long.parseLong(period),
                    changeType,
                    dmap);
            indexExcelDTO.setBudgetTargetValue(indexBudgetTarget);

        }


    }

    /**
     * fas系列指标查询接口结果解析
     */
    public static List<IndexExcelDTO> buildFAFdDto(JSONArray metricJson) {
        // Turns the combined JSON rows into DTOs. A row with an error key becomes a DTO carrying
        // only the message and the NEED_MSG code; any other row copies all fields, and index is
        // set to the indicator number so later lookups by number work.
        List<IndexExcelDTO> list = new ArrayList<>(metricJson.size());
        for (int i = 0; i < metricJson.size(); i++) {
            JSONObject metric = metricJson.getJSONObject(i);
            IndexExcelDTO dto = new IndexExcelDTO();
            if (metric.containsKey("error")) {
                dto.setErrorDesc(metric.getString("error"));
                dto.setErrorCode(IndexErrorEnum.NEED_MSG.getValue());
                list.add(dto);
            } else {
                dto.setManageId(metric.getString("manageId"));
                // Missing master reads as false, so only rows flagged in metricQuery count as
                // main-period rows.
                dto.setMaster(metric.getBooleanValue("master"));
                dto.setIndexNumber(metric.getString("indexNumber"));
                // index 和指标编码保持一致。
                dto.setIndex(metric.getString("indexNumber"));
                dto.setPeriod(metric.getString("period"));
                dto.setChangeType(metric.getString("changeType"));
                dto.setOrgnazition(metric.getString("orgnazition"));
                dto.setOrgnazitionName(metric.getString("orgnazitionName"));
                dto.setActualValue(metric.getString("actualValue"));
                dto.setOtherDimension(metric.getJSONObject("otherDimension"));
                dto.setDeriveIndex(metric.getJSONArray("deriveIndex"));
                dto.setIndexTraceResults(metric.getJSONObject("indexTraceResults"));
                list.add(dto);
            }
        }
        return list;
    }

    /**
     * 查询和返回指标(试计算接口)
     *
     * @param combineIds     期间
     * @param statistic      统计维度参数
     * @param metricResult   统计的指标
     * @param isChart        是不是图表指标值 图表为多期间的图
     * @param changePeriodMap 期间
     * @param indexName      名称
     * @param orgInfo        组织
     * @return result
     */
    public static JSONArray queryFAFMetricInfo(JSONArray combineIds,
                                               JSONObject statistic,
                                               JSONObject metricResult,
                                               final Boolean isChart,
                                               Map<String, Set<String>> changePeriodMap,
                                               String indexName,
                                               JSONObject orgInfo,
                                               JSONObject otherDimensionNameMap,
                                               JSONObject otherDimensionValueMap ,
                                               String combineChange) {


        // Statistics dimensions are left unrestricted in the FAS filter; an absent list is treated
        // as empty.
        JSONArray statisticsDimension = statistic.getJSONArray("statistics_dimension");

        if (statisticsDimension == null) statisticsDimension = new JSONArray();
        final JSONArray finalStatisticsDimension = statisticsDimension;
        // 分析类型
        String analysisType = statistic.getString("analysis_type");
        // 没有统计维度时取单维度构成
        String dimension_composition = "";
        if (statisticsDimension.size() == 0) {
            dimension_composition = statistic.getString("dimension_composition");
        }
        // metricRelation maps a metric id to an object of change type to FAS master indicator id,
        // and metricIdNumber maps that FAS id to its number, which names the value column in
        // result rows.
        Map<Object, DynamicObject> metricsMap = (Map<Object, DynamicObject>) metricResult.get("metricsMap");
        JSONObject metricRelation = metricResult.getJSONObject("metricRelation");
        JSONObject metricIdNumber = metricResult.getJSONObject("metricIdNumber");
        JSONArray jsonArray = new JSONArray();

        // 获取指标的实体，实体中指标周期等。
        for (DynamicObject metric : metricsMap.values()) {
            String agentIndexIdStr = metric.getString("id");
            Long agentIndexId = Long.parseLong(agentIndexIdStr);
            // 指标编码
            String number = metric.getString("number");
            // 是否支持多口径
            boolean mulaspect = metric.getBoolean("mulaspect");
            // A relation entry must exist for every metric id, since its change type keys are read
            // without a null check.
            JSONObject changeSceneObj = metricRelation.getJSONObject(agentIndexIdStr);
            DynamicObjectCollection deriveEntity = metric.getDynamicObjectCollection("entryentity");
            // 主指标对应变动场景
            Set<Map.Entry<String, Set<String>>> entries = changePeriodMap.entrySet();
            for (Map.Entry<String, Set<String>> entry : entries) {
                JSONObject metricInfo = new JSONObject();
                // 变动类型
                String changeType = entry.getKey();
                // 对应期间
                Set<String> periods = entry.getValue();
                VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(changeType);

                // A missing or zero FAS id means the scene has no master indicator; the metric is
                // then served only through a derived indicator named indexName, and if none exists
                // an error row is added and the scene is skipped.
                Long manageMetricId = changeSceneObj.getLong(changeType);
                if (manageMetricId == null || manageMetricId == 0L) {
                    // 如果主指标未配置对应变动场景的指标则查询该指标是否配置了衍生指标。
                    // 未查询到 给出文案提示
                    List<DynamicObject> askIndex = deriveEntity.stream().filter(e -> e.getString("deriveindexname").equals(indexName)).collect(Collectors.toList());
                    if (askIndex.isEmpty()) {
                        // The message names indexName plus the scene name, and the org name
                        // followed by every selected other-dimension name and indexName.
                        String errorTemplate = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。", "IndexQueryUtil_28", "macc-iba-business", new Object[0]);
                        String desc = indexName + (variationTypeValue != null ? variationTypeValue.getFafSceneName() : "");
                        String otherName = otherDimensionNameMap.values().stream().map(String::valueOf).collect(Collectors.joining());
                        metricInfo.put("error", String.format(errorTemplate, desc, orgInfo.getString("name") + otherName + indexName));
                        jsonArray.add(metricInfo);
                        continue;
                    }
                }
                // 配置维度参数
                Set<String> dimensionNumber = new HashSet<>(1);
                JSONObject dimensionType = new JSONObject();
                Long orgInfoId = orgInfo.getLong("id");
                // faf对象试计算接口所有参数，
                Map<Long, Object[]> dimFilters = buildFAFDimensionParam(
                        metric,
                        orgInfoId,
                        periods,
                        finalStatisticsDimension,
                        otherDimensionValueMap,
                        dimensionNumber,
                        dimensionType,
                        dimension_composition
                );
                logger.info("<cwzdfx>--faf试计算接口维度 {}", JSON.toJSONString(dimFilters));
                // Scene code used to choose multi-aspect derived indicators; "" when the change
                // type is not a known variation type.
                String fafSceneCode = Objects.isNull(variationTypeValue) ? "" : variationTypeValue.getFafSceneCode();
                JSONArray deriveList = new JSONArray();
                List<JSONObject> computeDerives = new ArrayList<>(1);
                List<DynamicObject> computeDeriveList = new ArrayList<>(1);
                // Derived entries with fetch type 1 are queried from FAS; entries with fetch type
                // 0 get no query and are added later as placeholder objects with empty values.
                if (!isChart) {
                    // 衍生指标取值列表,根据当前场景取值
                    deriveList = queryFAFDeriveMetricInfo(mulaspect, fafSceneCode, deriveEntity, dimFilters, dimensionNumber, dimensionType, agentIndexId);
                    computeDeriveList = deriveEntity.stream().filter(e -> "0".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());
                } else {
                    // Chart queries narrow both lists to the derived indicator named indexName.
                    List<DynamicObject> derives = deriveEntity.stream().filter(e -> e.getString("deriveindexname").equals(indexName)).collect(Collectors.toList());
                    // 图表只查询当前名称的衍生指标
                    deriveList = queryFAFDeriveMetricInfo(mulaspect, fafSceneCode, derives, dimFilters, dimensionNumber, dimensionType, agentIndexId);
                    computeDeriveList = derives
                            .stream()
                            .filter(e -> e.getString("deriveindexname").equals(indexName)
                                    && "0".equals(e.getString("derive_fetchtype")))
                            .collect(Collectors.toList());
                }
                // Placeholders carry only name, type and fetch type; they are appended to the
                // derived list of every master row built below.
                for (DynamicObject derive : computeDeriveList) {
                    String deriveIndextype = derive.getString("derive_indextype");
                    String fetchtype = derive.getString("derive_fetchtype");
                    String deriveindexname = derive.getString("deriveindexname");
                    JSONObject deriveObj = buildDriveObj(deriveindexname, "", deriveIndextype, "", "", "", "", "", fetchtype);
                    computeDerives.add(deriveObj);
                }

                // 指标溯源结果
                JSONObject indexTraceResults = getIndexTraceValues(combineIds, fafSceneCode, mulaspect, indexName, manageMetricId, metric, orgInfoId, statistic, otherDimensionValueMap);

                if (manageMetricId != null && manageMetricId != 0L) {
                    String masterNumber = metricIdNumber.getString(String.valueOf(manageMetricId));

                    QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(manageMetricId, FasIndexComparisonEnum.C_00.getCode(), dimFilters);
                    // 主指标编码和主指标值key一致
                    JSONArray masterMetrics = queryFAFMetricInfo(agentIndexId, masterNumber, dimensionNumber, queryFasIndexParam);
                    // 只要一条有一条查询报错则全部存异常文案
                    boolean hasError = masterMetrics.stream().anyMatch(e -> ((JSONObject) e).containsKey("error"));

                    // 衍生指标按维度值进行分组，
                    // 根据主指标循环赋值，同时赋值指标trace值
                    // 如果有异常，则赋值异常并且跳出
                    if (hasError) {
                        for (Object obj : masterMetrics) {
                            JSONObject metricObj = (JSONObject) obj;
                            for (String periodId : periods) {
                                JSONObject masterMetric = buildMasterObj(manageMetricId + "", number, periodId, changeType, orgInfo, "", otherDimensionValueMap, deriveList, metricObj.getString("error"));
                                jsonArray.add(masterMetric);
                            }
                        }
                    } else {
                        // 所有周期的values分组
                        Map<String, List<JSONObject>> deriveGroup = deriveList.stream().map(v -> (JSONObject) v)
                                .collect(Collectors.groupingBy(e -> {
                                    StringBuilder sb = new StringBuilder();
                                    dimensionNumber.forEach(v -> {
                                        sb.append(e.getString(FAF_DIMENSION_PREFIX + v));
                                    });
                                    return sb.toString();
                                }));
                        logger.info("<cwzdfx>--faf试计算接口主指标返回 {}，分组指标{}，计算指标{}", deriveList, deriveGroup, computeDerives);
                        logger.info("<cwzdfx>--faf试计算主指标返回 {}", masterMetrics);
                        for (Object masterMetricObj : masterMetrics) {
                            JSONObject masterMetric = (JSONObject) masterMetricObj;
                            // Column names of the org and period dimensions; the value column is
                            // _index_ plus the master number.
                            String orgKey = dimensionType.getString("0");
                            String periodKey = dimensionType.getString("1");
                            String valueKey = "_index_" + masterNumber;

                            String actualValue = masterMetric.getString(valueKey);
                            String orgId = masterMetric.getString(orgKey);
                            String period = masterMetric.getString(periodKey);
                            // After the value, org and period keys are removed, whatever remains
                            // in the row is treated as its other-dimension values.
                            masterMetric.remove(valueKey);

                            StringBuilder sb = new StringBuilder();
                            dimensionNumber.forEach(v -> {
                                sb.append(masterMetric.getString(v));
                            });
                            // Derived values of the same dimension combination, plus the
                            // placeholders; a combination with no derived values gets only the
                            // placeholders.
                            List<JSONObject> collect = Optional.ofNullable(deriveGroup.get(sb.toString())).orElseGet(() ->  new ArrayList<>(1));
                            collect.addAll(computeDerives);
                            // 从返回的数据里面获取到当前的维度，

                            masterMetric.remove(orgKey);
                            masterMetric.remove(periodKey);
                            JSONObject org = new JSONObject();
                            org.put("id", orgId);
                            org.put("name", "");
                            JSONObject otherDimensions = new JSONObject();

                            Set<Map.Entry<String, Object>> otherEntries = masterMetric.entrySet();
                            for (Map.Entry<String, Object> otherEntrie : otherEntries) {
                                String otherEntrieKey = otherEntrie.getKey();
                                Object otherEntrieValue = otherEntrie.getValue();
                                otherDimensions.put(otherEntrieKey, otherEntrieValue);
                            }

                            // The JSON round trip gives each master row its own copy of the
                            // derived list, so later changes to one row do not reach another.
                            JSONArray derives = JSONArray.parseArray(JSON.toJSONString(collect));
                            JSONObject cs = buildMasterObj(manageMetricId + "", number, period, changeType, org, actualValue, otherDimensions, derives, "");
                            // Trace results are looked up by the period id of this row; without
                            // trace data the row gets an empty object.
                            cs.put("indexTraceResults", Objects.isNull(indexTraceResults) ? new JSONObject() : indexTraceResults.getJSONObject(period));
                            jsonArray.add(cs);
                        }


                        // The result array is shared by all metrics and scenes, so this fallback
                        // runs only while nothing at all has been added so far; it builds rows
                        // from derived groups instead of master values.
                        if (jsonArray.isEmpty()) {
                            List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("name").equals(indexName)).collect(Collectors.toList());
                            // Without any derived value named indexName, the loop moves on to the
                            // next change type.
                            if (collect.isEmpty()) continue;
                            for (Map.Entry<String, List<JSONObject>> dentry : deriveGroup.entrySet()) {
                                List<JSONObject> deriveIndex = dentry.getValue();
                                if (deriveIndex.isEmpty()) continue;
                                boolean b = deriveIndex.stream().anyMatch(e -> indexName.equals(e.getString("name")) &&
                                        StringUtils.isNotEmpty(e.getString("value")));
                                // 如果组内没有本衍生指标则跳过。
                                if (!b) continue;
                                // Period, org and other dimensions of a fallback row are taken
                                // from the first derived entry of the group; the actual value
                                // stays empty.
                                String period = deriveIndex.get(0).getString("period");
                                String orgId = deriveIndex.get(0).getString("orgId");
                                JSONObject otherDimension = deriveIndex.get(0).getJSONObject("otherDimension");
                                JSONObject org = new JSONObject();
                                org.put("id", orgId);
                                org.put("name", "");
                                JSONArray ja = new JSONArray();
                                ja.addAll(deriveIndex);
                                JSONObject cs = buildMasterObj(manageMetricId + "", number, period, changeType, org, "", otherDimension, ja, "");
                                jsonArray.add(cs);
                            }
                        }
                    }
                } else {
                    // 主指标未配置对应场景的指标，按期间取同名衍生指标的值。
                    for (String periodId : periods) {
                        JSONObject masterMetric = new JSONObject();
                        List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v)
                                .filter(v -> Objects.equals(v.getString("name"), indexName) &&
                                        Objects.equals(v.getString("period"), periodId))
                                .collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(collect)) {
                            logger.info("<cwzdfx>--查询财务分析基础服务，未获取到指标值: {}，{}", indexName, combineChange);
                            // Missing values only produce an error row for the main change type;
                            // periods of auxiliary, prior or same-period scenes are dropped
                            // silently.
                            if (!combineChange.equals(changeType)) continue;
                            String errorTemplate = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。", "IndexQueryUtil_28", "macc-iba-business", new Object[0]);
                            String desc = indexName + (variationTypeValue != null ? variationTypeValue.getFafSceneName() : "");
                            String otherName = otherDimensionNameMap.values().stream().map(String::valueOf).collect(Collectors.joining());
                            masterMetric.put("error", String.format(errorTemplate, desc, orgInfo.getString("name") + otherName + indexName));
                            jsonArray.add(masterMetric);
                        } else {
                            JSONArray derives = JSONArray.parseArray(JSON.toJSONString(collect));
                            // The manage id is "" here, which marks rows built without a master
                            // indicator.
                            masterMetric = buildMasterObj("", number, periodId, changeType, orgInfo, "", otherDimensionValueMap, derives, "");
                            jsonArray.add(masterMetric);
                        }
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * For every derived entry with fetch type 1, resolves its FAS indicator for the scene and
     * queries it with the master's dimension filter. Each result row becomes a derived object with
     * value, period, org, unit fields and prefixed dimension copies, with the remaining dimensions
     * as otherDimension.
     */
    public static JSONArray queryFAFDeriveMetricInfo(boolean mulaspect,
                                                     String fafSceneCode,
                                                     List<DynamicObject> deriveEntity,
                                                     Map<Long, Object[]> dimFilters,
                                                     Set<String> dimensionNumber,
                                                     JSONObject dimensionType,
                                                     Long agentIndexId
    ) {
        JSONArray deriveIndex = new JSONArray();
        // Fetch type 0 entries are skipped here; queryFAFMetricInfo adds them as placeholders.
        List<DynamicObject> fetchIndexs = deriveEntity.stream().filter(e1 -> "1".equals(e1.getString("derive_fetchtype"))).collect(Collectors.toList());
        // Scene records are loaded once for all entries, and only in multi-aspect mode.
        Map<Object, DynamicObject> deriveAnalysissceneMap = getAnalysisScene(mulaspect, fetchIndexs);
        for (DynamicObject derive : fetchIndexs) {
            String deriveIndexName = derive.getString("deriveindexname");
            String deriveIndextype = derive.getString("derive_indextype");
            JSONObject jsonObject = handleDeriveInfo(mulaspect, derive, fafSceneCode, deriveAnalysissceneMap);
            Long deriveIndexId = jsonObject.getLong("deriveIndexId");
            String deriveIndexNumber = jsonObject.getString("deriveIndexNumber");
            String deriveChartunit = jsonObject.getString("deriveChartunit");
            String deriveUnitcategory = jsonObject.getString("deriveUnitcategory");
            String deriveUnitNum = jsonObject.getString("deriveUnitNum");
            String deriveUnitName = jsonObject.getString("deriveUnitName");
            // The same dimension filter as the master indicator, so derived rows line up with
            // master rows by dimension values.
            QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(deriveIndexId, FasIndexComparisonEnum.C_00.getCode(), dimFilters);
            JSONArray fafMetricInfo = queryFAFMetricInfo(agentIndexId, deriveIndexNumber, dimensionNumber, queryFasIndexParam);
            for (Object e : fafMetricInfo) {
                JSONObject metric = (JSONObject) e;
                String valueKey = "_index_" + deriveIndexNumber;
                String value = metric.getString(valueKey);
                // Org and period columns are read through the master's dimension map, so derived
                // indicators must share the master's org and period dimension numbers.
                String periodKey = dimensionType.getString("1");
                String orgKey = dimensionType.getString("0");
                String period = metric.getString(periodKey);
                String orgId = metric.getString(orgKey);
                JSONObject deriveObj = buildDriveObj(deriveIndexName, value, deriveIndextype, period, orgId, deriveUnitName, deriveChartunit, "", "1");
                metric.remove(valueKey);
                //其他维度的值
                Set<Map.Entry<String, Object>> otherEntries = metric.entrySet();
                for (Map.Entry<String, Object> otherEntrie : otherEntries) {
                    String otherEntrieKey = otherEntrie.getKey();
                    Object otherEntrieValue = otherEntrie.getValue();
                    deriveObj.put(FAF_DIMENSION_PREFIX + otherEntrieKey, otherEntrieValue);
                }
                metric.remove(periodKey);
                metric.remove(orgKey);
                // The row object itself, now holding only other dimensions, becomes
                // otherDimension.
                deriveObj.put("otherDimension", metric);
                // Runs after the raw value is set because it rescales the value in place.
                handleDeriveUnit(deriveChartunit, deriveUnitcategory, deriveUnitNum, deriveUnitName, deriveObj);
                deriveIndex.add(deriveObj);
            }
        }
        return deriveIndex;

    }

    /**
     * In multi-aspect mode, loads every analysis scene referenced by the sub-entries of the given
     * derived entries, keyed by id, for matching by scene number; otherwise returns an empty map.
     */
    private static Map<Object, DynamicObject> getAnalysisScene(boolean mulaspect, List<DynamicObject> fetchIndexs) {
        Map<Object, DynamicObject> deriveAnalysissceneMap = new HashMap<>(1);
        if (mulaspect) {
            Set<Long> analysissceneIds = new HashSet<>(1);
            for (DynamicObject v : fetchIndexs) {
                DynamicObjectCollection deriveindexsubentry = v.getDynamicObjectCollection("deriveindexsubentry");
                for (DynamicObject dv : deriveindexsubentry) {
                    List<Long> collect = dv.getDynamicObjectCollection("subderive_analysisscene").stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toList());
                    analysissceneIds.addAll(collect);
                }
            }

            deriveAnalysissceneMap = BusinessDataServiceHelper.loadFromCache("faf_index_analysisscene", new QFilter("id", "in", analysissceneIds).toArray());
        }
        return deriveAnalysissceneMap;
    }


    /**
     * Resolves a derived entry's FAS indicator id, number, chart unit, unit category and unit. In
     * multi-aspect mode it takes the first sub-entry with a scene whose number equals
     * fafSceneCode, and returns 0 and "" values when none matches. Otherwise it reads the fields
     * on the entry itself.
     */
    private static JSONObject handleDeriveInfo(boolean mulaspect, DynamicObject derive, String fafSceneCode, Map<Object, DynamicObject> deriveAnalysissceneMap) {
        long deriveIndexId = 0L;
        String deriveIndexNumber = "";
        String deriveIndexName = derive.getString("deriveindexname");
        String deriveIndextype = derive.getString("derive_indextype");
        String deriveChartunit = "";
        String deriveUnitcategory = "";
        String deriveUnitNum = "";
        String deriveUnitName = "";
        if (mulaspect) {
            DynamicObjectCollection deriveindexsubentry = derive.getDynamicObjectCollection("deriveindexsubentry");
            for (DynamicObject indexs : deriveindexsubentry) {
                List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("subderive_analysisscene").stream()
                        .filter(e -> fafSceneCode.equals(deriveAnalysissceneMap.get(e.getLong("fbasedataid_id")).getString("number")))
                        .collect(Collectors.toList());
                if (realIndex.isEmpty()) continue;
                deriveIndexId = indexs.getLong("subderive_fasindex.id");
                deriveIndexNumber = indexs.getString("subderive_fasindex.number");
                deriveChartunit = indexs.getString("subderive_chartunit");
                deriveUnitcategory = indexs.getString("subderive_fasindex.unitcategory");
                deriveUnitNum = indexs.getString("subderive_fasindex.unit.number");
                deriveUnitName = indexs.getString("subderive_fasindex.unit.name");
                logger.info("<cwzdfx>--查询财务分析基础服务，多口径查询{} {}", deriveIndexId, deriveIndexNumber);
                break;
            }
        } else {
            deriveIndexId = derive.getLong("derive_fasindex.id");
            deriveIndexNumber = derive.getString("derive_fasindex.number");
            deriveChartunit = derive.getString("derive_chartunit");
            deriveUnitcategory = derive.getString("derive_fasindex.unitcategory");
            deriveUnitNum = derive.getString("derive_fasindex.unit.number");
            deriveUnitName = derive.getString("derive_fasindex.unit.name");
        }
        JSONObject result = new JSONObject();
        result.put("deriveIndexId", deriveIndexId);
        result.put("deriveIndexNumber", deriveIndexNumber);
        result.put("deriveIndexName", deriveIndexName);
        result.put("deriveIndextype", deriveIndextype);
        result.put("deriveChartunit", deriveChartunit);
        result.put("deriveUnitcategory", deriveUnitcategory);
        result.put("deriveUnitNum", deriveUnitNum);
        result.put("deriveUnitName", deriveUnitName);
        return result;
    }

    /**
     * Every derived object has the same keys; consumers group and filter on name, value, period
     * and orgId.
     */
    private static JSONObject buildDriveObj(String name, String value, String deriveIndextype, String period, String orgId, String suffixunit, String chartunit, String error, String fetchtype) {
        JSONObject deriveObj = new JSONObject();
        deriveObj.put("name", name);
        deriveObj.put("value", value);
        deriveObj.put("deriveIndextype", deriveIndextype);
        deriveObj.put("period", period);
        deriveObj.put("orgId", orgId);
        deriveObj.put("suffixunit", suffixunit);
        deriveObj.put("chartunit", chartunit);
        deriveObj.put("fetchtype", fetchtype);
        deriveObj.put("error", error);
        return deriveObj;
    }


    /**
     * FAS系列指标试计算查询接口
     *
     * @param agentIndexId     主指标id
     * @param fasIndexNumber   查询指标的number 用于切换指标的值key
     * @param dimensionNumber  查询的指标所有维度的number用来解析结果
     * @param fasQueryFasIndex 查询接口整理的数据配置，需要查询的指标，维度等
     * @return 结果
     */
    public static JSONArray queryFAFMetricInfo(Long agentIndexId,
                                               String fasIndexNumber,
                                               Set<String> dimensionNumber,
                                               QueryFasIndexParam fasQueryFasIndex
    ) {
        // Runs one FAS query and returns one JSON object per result row, with the value under
        // _index_ plus the number as a plain string ("" when null) and each listed dimension
        // column as a string. Example: number A1 reads column _index_A1.
        JSONArray jsonArray = new JSONArray();
        // try-with-resources closes the dataset even when iterating fails.
        try (DataSet dataSet = FasIndexHelper.queryFasIndexData(agentIndexId, fasQueryFasIndex);) {
            String fasindexField = "_index_" + fasIndexNumber;
            for (Row row : dataSet) {
                String actualValue = "";
                BigDecimal rate = row.getBigDecimal(fasindexField);
                if (!Objects.isNull(rate)) {
                    actualValue = rate.toPlainString();
                }
                JSONObject obj = new JSONObject();
                // 实际值
                obj.put(fasindexField, actualValue);
                // 每个维度对应的值
                dimensionNumber.forEach(dimension -> {
                    obj.put(dimension, row.getString(dimension));
                });

                jsonArray.add(obj);
            }
        } catch (Exception e) {
            String str = e.getMessage();
            JSONObject obj = new JSONObject();
            obj.put("error", str);
            jsonArray.add(obj);
        }
        return jsonArray;
    }


    /**
     * 根据faf试计算接口文档。将参数解析给faf指标
     *
     * @param metric               指标主体
     * @param orgId                组织
     * @param periods              期间集合
     * @param statisticsDimension  统计维度
     * @param otherDimensions      其他维度
     * @param dimensionNumber      收集参与查询的维度number，用于解析结果
     * @param metricDimensionType  指标维度
     * @param dimensionComposition 单维度统计维度
     * @return faf需要参数map witch key is id
     */
    public static Map<Long, Object[]> buildFAFDimensionParam(DynamicObject metric,
                                                             Long orgId,
                                                             Set<String> periods,
                                                             JSONArray statisticsDimension,
                                                             JSONObject otherDimensions,
                                                             Set<String> dimensionNumber,
                                                             JSONObject metricDimensionType,
                                                             String dimensionComposition) {
        // Builds the FAS filter keyed by dimension id. The org is fixed to orgId unless it is a
        // statistics dimension, and the period is limited to the given periods. Other dimensions
        // use their selected value, while statistics and composition dimensions get an empty
        // array, meaning no restriction. It also records the dimension numbers and org/period keys
        // that callers use to read result rows.
        DynamicObjectCollection dimension = metric.getDynamicObjectCollection("dimentry");
        // 一定存在一个维度类型为组织
        DynamicObject orgDy = dimension.stream().filter(v -> "0".equals(v.getString("dimnesstype"))).findFirst().get();
        DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
        List<DynamicObject> otherDimensionList = dimension.stream().filter(v -> !"0".equals(v.getString("dimnesstype"))
                && !"1".equals(v.getString("dimnesstype"))).collect(Collectors.toList());
        Map<Long, Object[]> dimFilter = new HashMap<>();
        // 维度为统计维度时不限定取值，填写[].
        // 增加维度
        if (orgDy != null) {
            String number = orgDy.getString("dimension.number");
            dimensionNumber.add(number);
            metricDimensionType.put("0", number);
            // An empty array leaves the dimension open so results come back per org; example:
            // statistics ["ORG"] with org number ORG returns every org's values.
            if (statisticsDimension.contains(number)) {
                dimFilter.put(orgDy.getLong("dimension.id"), new Object[]{});
            } else {
                dimFilter.put(orgDy.getLong("dimension.id"), new Object[]{orgId});
            }
        }
        if (periodDy != null) {
            String number = periodDy.getString("dimension.number");
            dimensionNumber.add(number);
            metricDimensionType.put("1", number);
            dimFilter.put(periodDy.getLong("dimension.id"), periods.toArray());
        }
        for (int i = 0; i < otherDimensionList.size(); i++) {
            DynamicObject dy = otherDimensionList.get(i);
            String number = dy.getString("dimension.number");
            // A selected dimension is always added to the result columns, but gets a filter only
            // when its value is non-empty.
            if (otherDimensions.containsKey(number)) {
                dimensionNumber.add(number);
                String value = otherDimensions.getString(number);
                if (StringUtils.isNotEmpty(value)) {
                    dimFilter.put(dy.getLong("dimension.id"), new Object[]{value});
                }
            }
        }

        // 维度参数中增加统计维度 ，
        // 需要把这些统计纬度等参数放到其他维度集合中，作为下一步指标计算的参数。

        List<DynamicObject> collect = otherDimensionList.stream().filter(e -> statisticsDimension.contains(e.getString("dimension.number"))).collect(Collectors.toList());
        collect.forEach(e -> {
            long did = e.getLong("dimension.id");
            if (dimFilter.containsKey(did))
                return;
            dimensionNumber.add(e.getString("dimension.number"));
            dimFilter.put(did, new Object[]{});
        });
        // 结构为单维度分析
        List<DynamicObject> compositionData = otherDimensionList.stream().filter(e -> e.getString("dimension.number").equals(dimensionComposition)).collect(Collectors.toList());
        if (compositionData.size() > 0) {
            DynamicObject composition = compositionData.get(0);
            long did = composition.getLong("dimension.id");
            if (!dimFilter.containsKey(did)) {
                dimensionNumber.add(composition.getString("dimension.number"));
                dimFilter.put(did, new Object[]{});
            }
        }


        return dimFilter;
    }


    /**
     * For each period id builds a trace query keyed by dimension number, not id, with org, period
     * and selected other-dimension values as longs. It fetches the blood tree per analysis type
     * and fills node values. Result shape: period id to analysis type to tree; a failing type is
     * logged and left out.
     */
    private static JSONObject buildIndexTraceParams(List<DynamicObject> otherDimensionList, DynamicObject periodDy, DynamicObject orgDy,
                                                    List<String> analyzeTypes, JSONArray combineIds, Long manageMetricId, Long agentIndexId,
                                                    Long orgId, JSONObject otherDimensions) {
        JSONObject jsonObject = new JSONObject();
        for (Object period : combineIds) {
            //构建查询参数
            Map<String, Object[]> dimFilter = new HashMap<>();
            String orgDimensionNumber = orgDy.getString("dimension.number");
            dimFilter.put(orgDimensionNumber, new Object[]{orgId});
            String periodDimensionNumber = periodDy.getString("dimension.number");
            dimFilter.put(periodDimensionNumber, new Object[]{Long.parseLong(period.toString())});
            for (DynamicObject dy : otherDimensionList) {
                String number = dy.getString("dimension.number");
                if (!otherDimensions.containsKey(number)) continue;
                String value = otherDimensions.getString(number);
                // Other-dimension values must be numeric; parseLong throws and ends the whole
                // trace build.
                if (StringUtils.isNotEmpty(value)) {
                    dimFilter.put(dy.getString("dimension.number"), new Object[]{Long.parseLong(value)});
                }
            }
            QueryIndexBaseParam queryIndexBaseParam = new QueryIndexBaseParam(
                    agentIndexId,
                    manageMetricId,
                    orgDimensionNumber,
                    periodDimensionNumber,
                    dimFilter);
            logger.info("wf_cwzdfx buildIndexTraceParams getIndexBlood param：{}", queryIndexBaseParam.toString());
            JSONObject resultObj = new JSONObject();
            for (String analyzeType : analyzeTypes) {
                JSONObject indexBlood = null;
                try {
                    indexBlood = IndexTraceHelper.getIndexBlood(queryIndexBaseParam, Collections.singletonList(analyzeType), 0);
                } catch (Exception e) {
                    logger.error("wf_cwzdfx buildIndexTraceParams getIndexBlood error：{}", e.getMessage());
                    continue;
                }
                logger.info("wf_cwzdfx buildIndexTraceParams getIndexBlood result：{}", indexBlood);
                JSONArray tree = indexBlood.getJSONArray("tree");
                JSONArray indexes = indexBlood.getJSONArray("indexes");
                setValueToTree(tree, indexes);
                resultObj.put(analyzeType, tree);
            }
            jsonObject.put(period.toString(), resultObj);
        }
        logger.info("wf_cwzdfx buildIndexTraceParams result：{}", jsonObject);
        return jsonObject;
    }

    /**
     * Copies values from the flat indexes list onto every node of the trace tree, matched by id.
     * Each index contributes original.value, and the first and second entries of other as yoy and
     * qoq. A node with no matching index gets "" for all fields, while an index without
     * commentType gets the NODEFINE code.
     */
    public static void setValueToTree(JSONArray tree, JSONArray indexes) {
        Map<String, ThreeTuple<String, String, String>> map = new HashMap<>(1);
        Map<String, String> commentMap = new HashMap<>(1);
        //将value值整理到map中
        for (int i = 0; i < indexes.size(); i++) {
            JSONObject jsonObject1 = indexes.getJSONObject(i);
            if (Objects.isNull(jsonObject1)) continue;
            String indexId = jsonObject1.getString("id");
            JSONObject original = jsonObject1.getJSONObject("original");


            JSONArray other = Optional.ofNullable(jsonObject1.getJSONArray("other")).orElseGet(() -> new JSONArray());
            String value = original.getString("value");
            String yoy = "";
            String qoq = "";

            // Entries beyond the second in other are ignored; a single entry sets only yoy.
            for (int j = 0; j < other.size(); j++) {
                JSONObject obj = other.getJSONObject(j);
                String name = obj.getString("name");
                String val = obj.getString("value");
                if (j == 0) {
                    yoy = val;
                }
                if (j == 1) {
                    qoq = val;
                }
            }
            ThreeTuple<String, String, String> tuple = new ThreeTuple(value, yoy, qoq);
            map.put(indexId, tuple);
            String commentType = Optional.ofNullable(jsonObject1.getString("commentType")).orElseGet(() -> EvaluationTypeEnum.NODEFINE.getCode());
            commentMap.put(indexId, commentType);
        }

        // Top-level nodes are handled here and their subtrees by setChildValue, with the same
        // rules.
        for (int i = 0; i < tree.size(); i++) {
            JSONObject jsonObject1 = tree.getJSONObject(i);
            String indexId = jsonObject1.getString("id");
            ThreeTuple<String, String, String> tuple = map.get(indexId);
            String value = "";
            String yoy = "", qoq = "";
            if (Objects.nonNull(tuple)) {
                value = tuple.item1 == null ? "" : tuple.item1;
                yoy = tuple.item2 == null ? "" : tuple.item2;
                qoq = tuple.item3 == null ? "" : tuple.item3;
            }
            String commentType = commentMap.get(indexId);
            if (Objects.isNull(commentType)) {
                commentType = "";
            }
            jsonObject1.put("value", value);
            jsonObject1.put("yoy", yoy);
            jsonObject1.put("qoq", qoq);
            jsonObject1.put("commentType", commentType);
            JSONArray children = jsonObject1.getJSONArray("children");
            setChildValue(children, map, commentMap);
        }
    }

    /**
     * Recursive fill of child nodes with the same rules as the top level; recursion depth equals
     * the tree depth and stops at missing or empty children arrays.
     */
    private static void setChildValue(JSONArray children, Map<String, ThreeTuple<String, String, String>> map, Map<String, String> commentMap) {
        if (children == null || children.size() == 0) return;
        for (int k = 0; k < children.size(); k++) {
            JSONObject jsonObject = children.getJSONObject(k);
            String indexId = jsonObject.getString("id");
            ThreeTuple<String, String, String> tuple = map.get(indexId);
            String value = "";
            String yoy = "";
            String qoq = "";
            if (Objects.nonNull(tuple)) {
                value = tuple.item1 == null ? "" : tuple.item1;
                yoy = tuple.item2 == null ? "" : tuple.item2;
                qoq = tuple.item3 == null ? "" : tuple.item3;
            }
            String commentType = commentMap.get(indexId);
            if (Objects.isNull(commentType)) {
                commentType = "";
            }
            jsonObject.put("value", value);
            jsonObject.put("yoy", yoy);
            jsonObject.put("qoq", qoq);
            jsonObject.put("commentType", commentType);
            JSONArray children1 = jsonObject.getJSONArray("children");
            if (children1 != null && children1.size() > 0) {
                setChildValue(children1, map, commentMap);
            }
        }
    }

    /**
     * 获取指标溯源树的value值
     */
    private static JSONObject getIndexTraceValues(JSONArray combineIds
            , String fafSceneCode
            , boolean mulaspect
            , String indexName
            , Long manageMetricId
            , DynamicObject metric
            , Long orgId
            , JSONObject statistic
            , JSONObject otherDimensions) {
        // 分析类型只有构成或者综合才走这个逻辑
        String analysis_type = statistic.getString("analysis_type");
        if (StringUtils.isEmpty(analysis_type) ||
                (
                        !AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)
                                && !AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)
                )
        ) {
            logger.info("wf_cwzdfx getIndexTraceValues 不支持该分析类型：{}", analysis_type);
            return null;
        }
        if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)) {
            String composition_subtype = statistic.getString("composition_analysis_subtype");
            if (StringUtils.isEmpty(composition_subtype)
                    || !"0".equals(composition_subtype) && !"2".equals(composition_subtype)) {
                logger.info("wf_cwzdfx getIndexTraceValues 不支持该构成分析子类型：{}", composition_subtype);
                return null;
            }
        }
        QFilter qFilter = new QFilter("number", "=", analysis_type);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("faf_agent_anatype", qFilter.toArray());
        if (dynamicObject == null || !"1".equals(dynamicObject.getString("asso_anatype"))) {
            logger.info("wf_cwzdfx getIndexTraceValues 不支持该分析类型：{}", analysis_type);
            return null;
        }
        // Comprehensive analysis traces both itself and composition; example: type comprehensive
        // gives [comprehensive, composition].
        List<String> analyzeTypes = new ArrayList(2);
        analyzeTypes.add(analysis_type);
        //综合分析添加构成分析
        if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
            analyzeTypes.add(AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue());
        }
        DynamicObjectCollection dimension = metric.getDynamicObjectCollection("dimentry");
        // 一定存在一个维度类型为组织
        DynamicObject orgDy = dimension.stream().filter(v -> "0".equals(v.getString("dimnesstype"))).findFirst().get();
        //期间
        DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();
        String periodNumber = periodDy.getString("dimension.number");

        List<DynamicObject> otherDimensionList = dimension.stream().filter(v -> !"0".equals(v.getString("dimnesstype"))
                && !"1".equals(v.getString("dimnesstype"))).collect(Collectors.toList());
        //统计维度
        JSONArray statisticsDimension = statistic.getJSONArray("statistics_dimension");
        if (statisticsDimension == null) statisticsDimension = new JSONArray();
        // More than one statistics dimension, or one that is not the period dimension, disables
        // tracing.
        if (statisticsDimension.size() > 1) {
            logger.info("wf_cwzdfx getIndexTraceValues 不支持多个统计维度：{}", statisticsDimension);
            return null;
        } else if (statisticsDimension.size() == 1) {
            String dimensionNumber = statisticsDimension.getString(0);
            if (!periodNumber.equals(dimensionNumber)) {
                logger.info("wf_cwzdfx getIndexTraceValues 不支持非期间的统计维度：{}", statisticsDimension);
                return null;
            }
        }
        String name = metric.getString("name");
        // The master FAS indicator is traced when indexName is empty or names the metric itself;
        // otherwise the FAS id of the fetch type 1 derived entry named indexName replaces it, and
        // it stays unchanged when no such entry exists.
        boolean isMaster = StringUtils.isEmpty(indexName) || (name.equals(indexName));
        if (!isMaster) {
            DynamicObjectCollection deriveEntity = metric.getDynamicObjectCollection("entryentity");
            List<DynamicObject> fetchIndexs = deriveEntity.stream().filter(e -> "1".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());
            Map<Object, DynamicObject> deriveAnalysissceneMap = getAnalysisScene(mulaspect, fetchIndexs);
            for (DynamicObject derive : fetchIndexs) {
                String deriveIndexName = derive.getString("deriveindexname");
                if (!deriveIndexName.equals(indexName)) continue;
                JSONObject jsonObject = handleDeriveInfo(mulaspect, derive, fafSceneCode, deriveAnalysissceneMap);
                manageMetricId = jsonObject.getLong("deriveIndexId");
                break;
            }
        }
        return buildIndexTraceParams(otherDimensionList, periodDy, orgDy, analyzeTypes, combineIds, manageMetricId, metric.getLong("id"), orgId, otherDimensions);
    }

    /**
     * Builds one result row. orgnazition is read through getLong, so string ids from result rows
     * become numbers. The error key is added only for a non-empty message, since buildFAFdDto
     * tells error rows apart by whether the key exists.
     */
    private static JSONObject buildMasterObj(String manageId, String number, String periodId, String changeType, JSONObject orgInfo, String value, JSONObject otherDimensions, JSONArray deriveList, String error) {
        JSONObject masterMetric = new JSONObject();
        masterMetric.put("manageId", manageId);
        masterMetric.put("indexNumber", number);
        masterMetric.put("period", periodId);
        masterMetric.put("changeType", changeType);
        masterMetric.put("orgnazition", orgInfo.getLong("id"));
        masterMetric.put("orgnazitionName", orgInfo.getString("name"));
        masterMetric.put("actualValue", value);
        masterMetric.put("otherDimension", otherDimensions);
        masterMetric.put("deriveIndex", deriveList);
        if (StringUtils.isNotEmpty(error))
            masterMetric.put("error", error);
        return masterMetric;
    }

    /**
     * Rescales a derived value for its chart unit and sets its unit labels. Percent values go
     * through NumberUtils and lose the chart unit. Other units except NOTHING strip % and divide
     * by the unit's divisor to 10 places, HALF_UP; for a divisor of 1000, "2500" becomes
     * "2.5000000000". Amount values in CNY get the localized yuan suffix.
     */
    private static void handleDeriveUnit(String chartunit, String unitcategory, String unitnumber, String unitname, JSONObject obj) {
        if (ChartUnitEnum.PERCENT.getValue().equals(chartunit)) {
            obj.put("chartunit", "");
            String value = obj.getString("value");
            obj.put("value", NumberUtils.processPercentageValue(value));

        } else {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            if (ChartUnitEnum.NOTHING != chartUnitEnum) {
                String value = obj.getString("value");
                if (!kd.bos.orm.util.StringUtils.isEmpty(value)) {
                    // A non-numeric value makes the BigDecimal constructor throw
                    // NumberFormatException.
                    String s = new BigDecimal(value.replace("%", "")).divide(chartUnitEnum.getDivide(), 10, RoundingMode.HALF_UP).toPlainString();
                    obj.put("value", s);
                }
            }
        }
        obj.put("suffixunit", unitname);
        obj.put("valueLabel", UnitCategoryEnum.getName(unitcategory));
        if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory) && "CNY".equals(unitnumber)) {
            String s1 = ResManager.loadKDString("元", "IndexQueryUtil_27", "macc-iba-business", new Object[0]);
            obj.put("suffixunit", s1);
        }
    }

    /**
     * Decides how the org is analysed. An id that is not a business org is looked up as a listed
     * company: peer mode (realnum 1), its industry, and orgStatistic 1, or 0 when not found. A
     * business org bound to an enabled listed company takes realnum from its configuration.
     * Otherwise realnum is 2 and the industry comes from the configuration.
     */
    public static JSONObject getQueryParamInfo(Long orgId) {
        String realnum = "1";
        Boolean isOrgCompany = true;
        String industryId = "";
        String industryNumber = "";
        String industryName = "";
        String companyId = "";
        Boolean hasIndustry = true;

        DynamicObject targetCompany = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", orgId).toArray());
        // 不是业务组织
        if (Objects.isNull(targetCompany)) {
            isOrgCompany = false;
            // 判断id是不是上市公司
            targetCompany = QueryServiceHelper.queryOne(FAF_LISTED_COMPANY, "id,number,industry_number,industry_name",
                    new QFilter("id", "=", orgId).toArray());
            if (targetCompany == null) {
                // Unknown ids return empty industry values but hasIndustry true; queryIndustry
                // then adds no industry filter.
                return buildQueryParam(false, industryId, industryNumber, industryName, realnum, hasIndustry, companyId, "0");
            } else {
                industryNumber = targetCompany.getString("industry_number");
                companyId = targetCompany.getString("id");
                industryName = targetCompany.getString("industry_name");
                // The industry id is found by the listed company's industry number.
                industryId = QueryServiceHelper.queryOne(FAF_SYWG_INDUSTRY, "id", new QFilter("number", "=", industryNumber).toArray()).getString("id");
                realnum = "1";
                return buildQueryParam(isOrgCompany, industryId, industryNumber, industryName, realnum, hasIndustry, companyId, "1");
            }
        }
        DynamicObject mappingListed = null;
        Map<String, String> configParams = IndexQueryUtil.indexConfigQuery(orgId);
        String whetherlistedcom = configParams.get("whetherlistedcom");
        //查询对应的上市公司
        if ("true".equals(whetherlistedcom)) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("bosorg", "=", orgId),
                    new QFilter("enable", "=", "1")
            };
            mappingListed = QueryServiceHelper.queryOne(FAF_LISTED_COMPANY, "id,number,industry_number,industry_name", qFilters);

        }
        // 有对应的上市公司
        if (mappingListed != null) {
            companyId = mappingListed.getString("id");
            industryNumber = mappingListed.getString("industry_number");
            industryName = mappingListed.getString("industry_name");
            industryId = QueryServiceHelper.queryOne(FAF_SYWG_INDUSTRY, "id", new QFilter("number", "=", industryNumber).toArray()).getString("id");
            realnum = configParams.get("realnum");
            return buildQueryParam(isOrgCompany, industryId, industryNumber, industryName, realnum, hasIndustry, companyId, "1");
        }
        // 没有对应的上市公司，行业取配置
        realnum = "2";
        industryNumber = configParams.getOrDefault("industryNumber", "");
        industryName = configParams.getOrDefault("industryName", "");
        industryId = configParams.getOrDefault("industryId", "");
        // Without a configured industry id, metricQuery skips the peer rows.
        if (StringUtils.isEmpty(industryId)) {
            hasIndustry = false;
        }
        return buildQueryParam(isOrgCompany, industryId, industryNumber, industryName, realnum, hasIndustry, companyId, "1");
    }

    /**
     * Packs the decisions of getQueryParamInfo into one JSON object read by metricQuery.
     */
    public static JSONObject buildQueryParam(Boolean isOrgCompany, String industryId, String industryNumber, String industryName, String realnum, Boolean hasIndustry, String companyId, String orgStatistic) {
        JSONObject queryParam = new JSONObject();
        queryParam.put("isOrgCompany", isOrgCompany);
        queryParam.put("industryId", industryId);
        queryParam.put("industryNumber", industryNumber);
        queryParam.put("industryName", industryName);
        queryParam.put("realnum", realnum);
        queryParam.put("hasIndustry", hasIndustry);
        queryParam.put("companyId", companyId);
        queryParam.put("orgStatistic", orgStatistic);
        return queryParam;
    }

    /*
     * 同行业数据查询，数据来自 faf_ind_sync_data 。
     * */
    private static List<IndexExcelDTO> queryIndustry(JSONObject otherDimensionMap,
                                                     String industryNumber,
                                                     Map<String, List<String>> cpMap,
                                                     List<String> indexNumbers,
                                                     String industryId,
                                                     Long bosorgId,
                                                     String companyId,
                                                     JSONObject statistic
    ) {
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business", new Object[0]));
        stopWatch.start();

        //选中了统计维度时，不查询行业数据
        JSONArray jsonArray = statistic.getJSONArray("statistics_dimension");
        if (jsonArray.size() > 0) {
            return Collections.emptyList();
        }
        //当选中的其他维度不为空时，不查行业数据
        if (!otherDimensionMap.isEmpty()) {
            return Collections.emptyList();
        }

        List<QFilter> qFilters = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(industryNumber)) {
            qFilters.add(new QFilter("industry_number", "=", industryNumber));
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        if (bosorgId != null) {
            qFilters.add(new QFilter("bosorg", "!=", bosorgId));
        }
        if (StringUtils.isNotEmpty(companyId)) {
            qFilters.add(new QFilter("id", "!=", Long.parseLong(companyId)));
        }

        DynamicObjectCollection listedCompanyDy = QueryServiceHelper.query(FAF_LISTED_COMPANY, "id,name,number", qFilters.toArray(new QFilter[]{}));
        // An empty industry id becomes 0, which leaves out the industry filter in
        // queryIndustryIndex.
        List<IndexExcelDTO> excelDTOS = queryIndustryIndex(cpMap, indexNumbers, listedCompanyDy, StringUtils.isEmpty(industryId) ? 0L : Long.parseLong(industryId));
        logger.info("<cwzdfx>--查询行业数据耗时统计：{}", stopWatch);
        logger.info("<cwzdfx>--行业数据取实际值{}条数据", excelDTOS.size());
        return excelDTOS;
    }

    /**
     * 行业数据查询
     *
     * @param baseCpMap      <期间变动类型,期间数组>
     * @param indexNumbers   指标编码
     * @param listedCompanyDy 上市公司
     * @param industryId     行业
     */
    private static List<IndexExcelDTO> queryIndustryIndex(Map<String, List<String>> baseCpMap, List<String> indexNumbers, DynamicObjectCollection listedCompanyDy, Long industryId) {
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business", new Object[0]));
        stopWatch.start();
        //所有期间数据
        List<String> periods = new ArrayList<>(1);
        //<期间, <期间变动类型>>
        Map<String, List<String>> periodChangeMap = new HashMap<>(1);
        Set<Map.Entry<String, List<String>>> entries = baseCpMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entries) {
            String change = entry.getKey();
            List<String> values = entry.getValue();
            // 获取其中的分析期间
            for (int i = 0; i < values.size(); i++) {
                // Inverts the input so one period requested under several change types is expanded
                // for each.
                periodChangeMap.computeIfAbsent(String.valueOf(values.get(i)), v -> new ArrayList<String>()).add(change);
            }
            periods.addAll(values);
        }
        List<Long> collect = periods.stream().map(Long::parseLong).collect(Collectors.toList());
        DynamicObjectCollection loadObjs = QueryServiceHelper.query("pa_analysisperiod", "id,enddate",
                new QFilter("id", "in", collect).toArray());
        Map<String, String> periodMap = new HashMap<>(8);
        Map<String, List<String>> stuperiodMap = new HashMap<>(8);
        for (DynamicObject periodObj : loadObjs) {
            String cid = periodObj.getString("id");
            Date enddate = periodObj.getDate("enddate");
            // 格式化为字符串
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = sdf.format(enddate);

            Integer ymonth = Integer.parseInt(formattedDate.substring(0, 7).replaceAll("-", ""));
            DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache("pa_analysisperiod", "id", new QFilter("ymonth", "=", ymonth).toArray());
            // Periods with no analysis period for their end month are skipped and produce no peer
            // rows.
            if (null == load) continue;
            long id = load.getLong("id");
            if (CollectionUtils.isEmpty(periodChangeMap.get(cid))) {
                continue;
            }
            periodChangeMap.get(cid).forEach(changeType -> {
                stuperiodMap.computeIfAbsent(changeType, v -> new ArrayList<>()).add((id + ""));
                periodMap.put((id + "") + "_" + changeType, periodObj.getLong("id") + "");
            });

        }
        logger.info("<cwzdfx>--查询期间变动类型数据:{}", JSON.toJSONString(stuperiodMap));
        logger.info("<cwzdfx>--期间对应关系:{}", JSON.toJSONString(periodMap));
        logger.info("<cwzdfx>--查询行业期间澄清期间数据组装:{}", stopWatch);
        stopWatch.reset();
        stopWatch.start();
        Map<Long, String> listedCompanyMap = listedCompanyDy.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("name")));
        Map<Long, String> listedCompanyNumMap = listedCompanyDy.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("number")));
        Set<Map.Entry<String, List<String>>> centries = stuperiodMap.entrySet();
        QFilter qfilter = null;
        int index = 1;
        for (Map.Entry<String, List<String>> entry : centries) {
            String changeType = entry.getKey();
            List<String> values = entry.getValue();
            // This-year maps to Y, this-quarter to Q and any other change type to M, the codes
            // stored in change_type.
            String industryChangeType = VariationTypeEnum.THIS_YEAR.getValue().equals(changeType) ? "Y" : (VariationTypeEnum.THIS_QUARTER.getValue().equals(changeType) ? "Q" : "M");

            Set<Long> collect1 = values.stream().map(Long::parseLong).collect(Collectors.toSet());

            QFilter filter = new QFilter("change_type", "=", industryChangeType)
                    .and("period", "in", collect1);
            if (indexNumbers.size() > 0) {
                filter.and("index_number", "in", indexNumbers);
            }
            if (industryId != 0) {
                filter.and("sw_industry", "=", industryId);
            }
            Set<Long> ids = listedCompanyDy.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            // Without any peer company no listed_company filter is added, so the query is not
            // limited by company.
            if (!CollectionUtils.isEmpty(ids)) {
                filter.and("listed_company", "in", ids);
            }
            // The first change type starts the filter and later ones are ORed in, so one query
            // covers all change types.
            if (index == 1) {
                qfilter = filter;
            } else if (index <= centries.size()) {
                qfilter = qfilter.or(filter);
            }
            index++;

        }

        // No mapped periods means no filter and no peer rows.
        if (Objects.isNull(qfilter)) return Collections.emptyList();
        logger.info("<cwzdfx>--qfilter:{}", qfilter);
        List<IndexExcelDTO> excelDTOS = queryDataNew(periodMap, listedCompanyNumMap, listedCompanyMap, qfilter);
        logger.info("<cwzdfx>--查询行业dataset:{}", stopWatch);
        return excelDTOS;

    }

    /**
     * 全量查询同步数据
     *
     */
    private static List<IndexExcelDTO> queryDataNew(Map<String, String> periodMap, Map<Long, String> listedCompanyNumMap, Map<Long, String> listedCompanyMap, QFilter filter) {
        List<IndexExcelDTO> excelDTOS = new ArrayList<>(10);
        Map<String, IndexExcelDTO> industryDataMap = new HashMap<>(8);
        Map<String, Date> industryDataDateMap = new HashMap<>(8);
        String selectFields = "id,period,index_number,listed_company,current_period,sw_industry,change_type,modifytime";
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("行业数查询", "IndexQueryUtil_25", "macc-iba-business", new Object[0]));
        stopWatch.start();
        try (DataSet dataSet = ORM.create().queryDataSet("IndexQueryUtil.queryIndustryIndex", "faf_ind_sync_data", selectFields, filter.toArray())) {
            for (Row item : dataSet) {
                String indexNumber = item.getString("index_number");
                Long swIndustryId = item.getLong("sw_industry");
                Date fmodifytime = item.getDate("modifytime");
                String industryPeriod = item.getLong("period") + "";
                String fchangeType = item.getString("change_type");
                // Inverse of the mapping in queryIndustryIndex, so the periodMap key is rebuilt
                // with the same change type value.
                String changeType = "Y".equals(fchangeType) ? VariationTypeEnum.THIS_YEAR.getValue()
                        : "Q".equals(fchangeType) ? VariationTypeEnum.THIS_QUARTER.getValue() : VariationTypeEnum.THIS_MONTH.getValue();
                String period = periodMap.get(industryPeriod + "_" + changeType);

                String listedCompanyNum = listedCompanyNumMap.get(item.getLong("listed_company"));
                String listedCompany = listedCompanyMap.get(item.getLong("listed_company"));
                String currentPeriod = item.getString("current_period");
                // Key parts are joined without a separator.
                String key = indexNumber + industryPeriod + item.getLong("listed_company") + changeType + swIndustryId;
                if (industryDataMap.containsKey(key)) {
                    Date date = industryDataDateMap.get(key);
                    // Only a strictly newer modifytime replaces the stored row; on a tie the first
                    // record read stays.
                    if (date.compareTo(fmodifytime) < 0) {
                        industryDataDateMap.put(key, fmodifytime);
                        IndexExcelDTO dto = new IndexExcelDTO();
                        dto.setIndex(indexNumber);
                        dto.setPeriod(period);
                        dto.setChangeType(changeType);
                        dto.setOrgnazition(item.getString("listed_company"));
                        dto.setOrgnazitionName(listedCompany);
                        // The synced current_period value becomes the actual value; the listed
                        // company id is stored as the org.
                        dto.setActualValue(currentPeriod);
                        industryDataMap.put(key, dto);
                    }
                } else {
                    industryDataDateMap.put(key, fmodifytime);

                    IndexExcelDTO dto = new IndexExcelDTO();
                    dto.setIndex(indexNumber);
                    dto.setPeriod(period);
                    dto.setChangeType(changeType);
                    dto.setOrgnazition(item.getString("listed_company"));
                    dto.setOrgnazitionName(listedCompany);
                    dto.setActualValue(currentPeriod);
                    industryDataMap.put(key, dto);
                }
            }
        }
        excelDTOS.addAll(industryDataMap.values());
        logger.info("queryDataNew 耗时：{}", stopWatch);
        stopWatch.reset();
        logger.info("queryDataNew 总耗时：{}", stopWatch);
        return excelDTOS;
    }

}
