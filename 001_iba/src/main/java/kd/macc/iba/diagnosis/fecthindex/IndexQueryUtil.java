/*
 * Assembles the rows of index values returned for one diagnosis or query request. assemblyIndex
 * reads the request map, resolves the selected organization or listed company and its
 * per-organization settings, and loads the scene's index definitions as maps keyed by index
 * number. It precomputes budget and supervised-target lookups, then gets actual values from the
 * financial analysis service through queryFAFIndex and queryDeriveFAFIndex, from synced industry
 * data through queryIndustry, queryIndustryIndex and queryDataNew, or from both. processExcelData
 * then fills units, targets and index metadata on every row, and the weight of indexes missing
 * from a group is spread over the rows present. Data moves only through arguments and local maps,
 * and processExcelData must run after all rows exist because it replaces each row's index number
 * with the index name.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.iba.diagnosis.constant.SupervisedNumResponse;
import kd.macc.iba.diagnosis.dto.IndexExcelDTO;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.EvaluationTypeEnum;
import kd.macc.iba.diagnosis.enums.GoalTypeEnum;
import kd.macc.iba.diagnosis.enums.IndexEnum;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.SceneTypeEnum;
import kd.macc.iba.diagnosis.enums.UnitCategoryEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.enums.FasIndexComparisonEnum;
import kd.macc.iba.fasindex.FasIndexHelper;
import kd.macc.iba.fasindex.QueryFasIndexParam;
import kd.macc.iba.util.NumberUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * All members are static. The only static state is the key constants and three lookup maps, all
 * assigned at class load and not reassigned anywhere in the shown code.
 */
public class IndexQueryUtil {

    private final static Log logger = LogFactory.getLog(IndexQueryUtil.class);
    private static String INDEX_LIST = "faf_agentindex"; // 指标清单
    private static String DERIVE_INDEX = "entryentity";   // 衍生指标
    private static String PERIOD_MONTH_KEY = "fxqj_period";   // 月度期间
    private static String PERIOD_QUARTER_KEY = "fxqj";   // 季度期间
    private static String PERIOD_PUBLIC_KEY = "fxqj";   // 共用期间
    private static String ORG_KEY = "org_number";         // 组织
    public static String ORG = "org";         // 组织标识
    public static String ORG_LIMITED = "org_limited";         // 组织标识
    private static String FAF_LISTED_COMPANY = "faf_listed_company";       // 映射主体
    private static String FAF_SYWG_INDUSTRY = "faf_sywg_industry";       // 申万行业
    private static String MONTH_MODEL = "9b3e994f-fe67-4744-9e15-e3fb6165ec34"; // 注记模型月度ID
    private static String QUARTER_MODEL = "9b3e994f-fe67-4744-9e15-e3fb6165ec34"; // 注记模型季度ID
    private static String SPECIAL_MODEL = "9b3e994f-fe67-4744-9e15-e3fb6165ec34"; // 注记模型特殊ID
    private static String[] SPECIAL_INDEX = {"1", "3"};          // 获取实际规则指标 1.融资摩擦率 3.资产负债率
    private static String MONTHRPT = "MRpt";          // 月度TAG
    private static String QUARTERRPT = "QRpt";          // 季度TAG
    private static String RPTKEY = "cmcwzd_test_00008_num";        // 注记字段类别标识
    /**
     * Maps capacity codes to dimension names. processExcelData uses it to label each row's
     * dimension, and assemblyIndex uses it to group indexes by that same label for weight
     * redistribution. Collectors.toMap throws on a duplicate code, so two dimension enums sharing
     * a code would make class initialization fail.
     */
    private static final Map<String, String> dimensionNameMap = IndexEnum.DIMENSION_ENUMS.stream().collect(Collectors.toMap(IndexEnum::getCode, IndexEnum::getName));
    /**
     * These two maps turn evaluation-type and goal-type codes into display labels. Callers read
     * them with getOrDefault, so an unknown code becomes an empty label rather than null.
     */
    private static final Map<String, String> evaluationTypeMap = Arrays.stream(EvaluationTypeEnum.values()).collect(Collectors.toMap(EvaluationTypeEnum::getCode, EvaluationTypeEnum::getLabel));
    private static final Map<String, String> goalTypeMap = Arrays.stream(GoalTypeEnum.values()).collect(Collectors.toMap(GoalTypeEnum::getCode, GoalTypeEnum::getLabel));

    /**
     * 组装指标数据
     *
     * @param params
     * @return
     */
    public static List<IndexExcelDTO> assemblyIndex(Map<String, Object> params) {
        // Entry point that turns one request map into result rows. Missing list keys default to
        // empty lists and missing strings to empty text. fgptasIndexId must arrive as a String
        // because it is cast before parsing. The selected organization value must carry a numeric
        // id because it is parsed with Long.parseLong before any lookup. The method returns an
        // empty list when no organization dimension value is selected, or when the id matches
        // neither an organization nor a listed company.
        logger.info("<cwzdfx>--组装来自澄清的指标数据：{}", JSON.toJSONString(params));
        // 辅助维期间
        List<String> auxiliaryChartIds = (List<String>) Optional.ofNullable(params.get("auxiliaryChartIds")).orElseGet(Collections::emptyList);
        // 诊断期间
        List<String> combineIds = (List<String>) Optional.ofNullable(params.get("combineIds")).orElseGet(Collections::emptyList);
        // 上月期间
        List<String> priorPeriodIds = (List<String>) Optional.ofNullable(params.get("priorPeriodIds")).orElseGet(Collections::emptyList);
        // 上年期间
        List<String> priorYearPeriodIds = (List<String>) Optional.ofNullable(params.get("priorYearPeriodIds")).orElseGet(Collections::emptyList);
        // 复制为可变列表
        auxiliaryChartIds = auxiliaryChartIds.stream().collect(Collectors.toList());
        combineIds = combineIds.stream().collect(Collectors.toList());
        priorPeriodIds = priorPeriodIds.stream().collect(Collectors.toList());
        priorYearPeriodIds = priorYearPeriodIds.stream().collect(Collectors.toList());
        //查询类型
        String changeType = String.valueOf(Optional.ofNullable(params.get("changeType")).orElseGet(() -> ""));
        String lastYearChangeType = String.valueOf(Optional.ofNullable(params.get("lastYearChangeType")).orElseGet(() -> ""));
        String lastChangeType = String.valueOf(Optional.ofNullable(params.get("lastChangeType")).orElseGet(() -> ""));
        String chartChangeType = String.valueOf(Optional.ofNullable(params.get("chartChangeType")).orElseGet(() -> ""));

        //查询场景
        String sceneType = String.valueOf(params.getOrDefault("sceneType", "1"));

        //查询组织
        String orgnumber = String.valueOf(Optional.ofNullable(params.get("orgNumber")).orElseGet(() -> ""));

        //周期来源
        boolean isAnaPeriod = "pa_analysisperiod".equals(String.valueOf(Optional.ofNullable(params.get("periodSource")).orElseGet(() -> "")));


        // 所有期间
        List<String> allPeriod = new ArrayList<>(4);
        // allPeriod keeps every requested period, duplicates included, in the order auxiliary,
        // diagnosis, prior, prior-year. It drives the previous-year lookup and the
        // supervised-value map, so supervised keys exist even for auxiliary periods that cpMap
        // leaves out in the tag scene.
        allPeriod.addAll(auxiliaryChartIds);
        allPeriod.addAll(combineIds);
        allPeriod.addAll(priorPeriodIds);
        allPeriod.addAll(priorYearPeriodIds);

        // 当期/环比上期/同期/同上期
        Map<String, List<String>> cpMap = new HashMap<>(4);
        // cpMap maps each change type to the periods fetched under it. The first put stores the
        // combineIds list itself, so a later key equal to changeType appends into that same list.
        // Example: changeType "A" with combineIds [p1], and lastChangeType "A" with [p0], leaves
        // both cpMap["A"] and combineIds as [p1, p0]. The appends need mutable lists, which is
        // what the copies above provide. Empty later change types are not added, but an empty
        // changeType still becomes a key.
        cpMap.put(changeType, combineIds);
        if (!StringUtils.isEmpty(lastChangeType)) {
            cpMap.computeIfAbsent(lastChangeType, c -> new ArrayList<>(1)).addAll(priorPeriodIds);
        }
        if (!StringUtils.isEmpty(lastYearChangeType)) {
            cpMap.computeIfAbsent(lastYearChangeType, c -> new ArrayList<>(1)).addAll(priorYearPeriodIds);
        }
        // Auxiliary chart periods are added to the fetch only when the scene is not the tag scene.
        if (!SceneTypeEnum.TAGS.getValue().equals(sceneType) && !StringUtils.isEmpty(chartChangeType)) {
            cpMap.computeIfAbsent(chartChangeType, c -> new ArrayList<>(1)).addAll(auxiliaryChartIds);
        }

        //指标清单
        Long fgptasIndexId = Long.parseLong((String) params.get("fgptasIndexId"));

        // 指标
        String indexName = String.valueOf(Optional.ofNullable(params.get("indexName")).orElseGet(() -> ""));

        // 其余维度
        List<Map<String, Object>> dimensionList = (List<Map<String, Object>>) params.getOrDefault("dimensionList", Collections.emptyList());

        //dimensionList根据dimension_number分组
        Map<String, List<Map<String, Object>>> dimensionMap = dimensionList.stream().collect(Collectors.groupingBy(e -> String.valueOf(e.get("dimension_number"))));

        //其余维度
        Map<String, String> otherDimensionMap = new HashMap<>(1);
        Map<String, String> otherDimensionNameMap = new HashMap<>(1);

        // In this map, type "0" marks a dimension number as the organization dimension. The loop
        // keeps the last such number as orgKey. Every other dimension whose first value has an id
        // goes to the other-dimension maps, which later become financial-service filters and make
        // queryIndustry return nothing.
        JSONObject dimensionTypeMap = (JSONObject) params.getOrDefault("dimensionTypeMap", new JSONObject());

        //组织
        String orgKey = "";
        for (Map<String, Object> map : dimensionList) {
            String key = String.valueOf(map.get("dimension_number"));
            List<Map<String, Object>> value = (List<Map<String, Object>>) map.get("value");
            if (CollectionUtils.isEmpty(value) || StringUtils.isEmpty(value.get(0).get("id"))) {
                continue;
            }
            if ("0".equals(dimensionTypeMap.getString(key))) {
                orgKey = key;
            } else {
                otherDimensionMap.put(key, String.valueOf(value.get(0).get("id")));
                otherDimensionNameMap.put(key, String.valueOf(value.get(0).get("name")));
            }
        }
        logger.info("<cwzdfx>--其余维度：{}", JSON.toJSONString(otherDimensionMap));

        //根据ORG_KEY获取是哪个组织key
        List<Map<String, Object>> orgList = dimensionMap.get(orgKey);
        String orgId = "";
        String orgName = "";
        // With no organization dimension there is no subject to query, so the request yields no
        // rows.
        if (orgList == null || orgList.size() == 0) {
            return Collections.emptyList();
        }
        // Only the first selected organization value counts, so a request with several
        // organizations still queries a single subject.
        List<Map<String, Object>> orgTempList = (List<Map<String, Object>>) orgList.get(0).get("value");
        if (orgTempList != null && orgTempList.size() > 0) {
            orgId = String.valueOf(orgTempList.get(0).get("id"));
            orgName = String.valueOf(orgTempList.get(0).get("name"));
        }

        String industryId = "";
        String industryNumber = "";
        String industryName = "";
        Boolean hasIndustry = Boolean.TRUE;

        // 获取系统参数配置
        Map<String, String> configParams = indexConfigQuery(Long.parseLong(orgId));
        logger.info("<cwzdfx>--系统参数数据：{}", configParams);
        String realnum = configParams.get("realnum");
        // finalRealNum decides the data path further down. "2" queries the financial analysis
        // service for actual values; any other value queries only industry data. It is forced to
        // "1" for listed companies and to "2" for organizations without a mapped listed company,
        // so the configured realnum is used only when a mapping is found.
        String finalRealNum = realnum;

        Boolean isOrgCompany = Boolean.TRUE;
        String companyId = null;
        //默认所有查询主体是组织（财务核算主体）
        DynamicObject targetCompany = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", Long.parseLong(orgId)).toArray());
        if (Objects.isNull(targetCompany)) { //查询主体是上市公司
            isOrgCompany = Boolean.FALSE;
            targetCompany = QueryServiceHelper.queryOne(FAF_LISTED_COMPANY, "number,industry_number,industry_name", new QFilter("id", "=", Long.parseLong(orgId)).toArray());
            if (Objects.isNull(targetCompany)) {
                return Collections.emptyList();
            }
            industryNumber = targetCompany.getString("industry_number");
            industryName = targetCompany.getString("industry_name");
            // An industry row must exist for the listed company's industry number, since getString
            // is called directly on the query result.
            industryId = QueryServiceHelper.queryOne(FAF_SYWG_INDUSTRY, "id", new QFilter("number", "=", industryNumber).toArray()).getString("id");
            finalRealNum = "1";
        } else {
            String whetherlistedcom = configParams.get("whetherlistedcom");
            DynamicObject mappingListed = null;
            //是否合并利润表模型：true合并上市公司查询，false表模型查询
            if ("true".equals(whetherlistedcom)) {
                // 根据主体获取上市公司ID
                QFilter[] qFilters = new QFilter[]{new QFilter("bosorg", "=", Long.parseLong(orgId)), new QFilter("enable", "=", "1")};
                mappingListed = QueryServiceHelper.queryOne(FAF_LISTED_COMPANY, "id,number,industry_number,industry_name", qFilters);
            }
            if (mappingListed != null) { //查询主体是组织（财务核算主体）
                companyId = mappingListed.getString("id");
                industryNumber = mappingListed.getString("industry_number");
                industryName = mappingListed.getString("industry_name");
                industryId = QueryServiceHelper.queryOne(FAF_SYWG_INDUSTRY, "id", new QFilter("number", "=", industryNumber).toArray()).getString("id");
                //查询结果查询到上市公司则不查询模型和id
                String number = mappingListed.getString("number");
                // Both the caller's params map and the local orgnumber switch to the listed
                // company number. The budget keys and the supervise placeholders below are built
                // and matched with this number, not the organization number.
                params.put("orgNumber", number);
                orgnumber = number;

            } else {
                // Without a mapping, the organization's industry comes from configuration. An
                // empty configured industry id sets hasIndustry to false, which turns off the peer
                // query after the service call.
                finalRealNum = "2";
                // 默认取系统参数的配置项
                industryNumber = configParams.getOrDefault("industryNumber", "");
                industryName = configParams.getOrDefault("industryName", "");
                industryId = configParams.getOrDefault("industryId", "");
                if (StringUtils.isEmpty(industryId)) {
                    hasIndustry = Boolean.FALSE;
                }
            }
        }

        if (Objects.isNull(targetCompany)) {
            return Collections.emptyList();
        }

        //指标清单
        Map<String, Map<String, Object>> indexMap = new HashMap<>(1);
        // Each scene loads a different index set, all keyed by index number. Diagnosis takes every
        // enabled index outside capacity "07". Enterprise capability takes the capacity whose
        // dimension name equals indexName, and needs such a name to exist because
        // findFirst().get() is used. Index analysis takes the requested index's capacity, or only
        // that index when its capacity is QITA. Index query takes only the requested index, and
        // the tag scene takes indexes whose tag contains the id. Any other scene leaves the map
        // empty.
        if (SceneTypeEnum.DIAGNOSIS.getValue().equals(sceneType)) {
            //诊断
            indexMap = queryBaseIndexByCapacity(null, "");
        } else if (SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue().equals(sceneType)) {
            //企业能力
            String capacityCode = IndexEnum.DIMENSION_ENUMS.stream().filter(v -> indexName.equals(v.getName())).findFirst().get().getCode();
            indexMap = queryBaseIndexByCapacity(null, capacityCode);
        } else if (SceneTypeEnum.INDEX_ANALYZE.getValue().equals(sceneType)) {
            //指标分析
            DynamicObject baseIndex = QueryServiceHelper.queryOne(INDEX_LIST, "id,capacity", new QFilter("id", "=", fgptasIndexId).toArray());
            String capacity = baseIndex.getString("capacity");
            if (IndexEnum.QITA.getCode().equals(capacity)) {
                indexMap = queryBaseIndex(fgptasIndexId);
            } else {
                indexMap = queryBaseIndexByCapacity(null, capacity);
            }
        } else if (SceneTypeEnum.INDEX_QUERY.getValue().equals(sceneType)) {
            indexMap = queryBaseIndex(fgptasIndexId);
        } else if (SceneTypeEnum.TAGS.getValue().equals(sceneType)) {
            indexMap = queryBaseIndexByTag(String.valueOf(fgptasIndexId));
        }

        logger.info("<cwzdfx>--指标清单数据：{}", indexMap);

        //组装预算和监管数Map 预算key=期间+变动类型+指标编码+组织编码，监管key=指标编码+期间
        Map<String, String> budgetTargetMap = new HashMap<>(1);
        Map<String, String> spervisedMap = new HashMap<>(1);

        // One StopWatch is reused for every timing log. Each phase pairs start with reset, because
        // calling start on a watch that is still running throws IllegalStateException.
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business", new Object[0]));
        stopWatch.start();

        //组织的预算
        List<Long> indexIds = indexMap.values().stream().map(e -> Long.parseLong(String.valueOf(Optional.ofNullable(e.get("id")).orElseGet(() -> "0")))).collect(Collectors.toList());

        //监管数
        List<SupervisedNumResponse> supervisedNums = new ArrayList<>(10);
        // Maps each requested period id to its previous year as text. Outside analysis periods the
        // map stays empty and supervisedNums stays empty too, so the filter below never runs and
        // every supervised entry becomes an empty string.
        Map<String, String> lastPeriod = isAnaPeriod ? getLastPeriod("pa_analysisperiod", allPeriod) : new HashMap<>(1);

        // 分析期间按上一年度获取行业监管数
        if (isAnaPeriod && !StringUtils.isEmpty(industryId)) {
            // One supervised query runs per distinct previous year. For example, periods falling
            // in two different years trigger two calls, and each call covers all index ids for the
            // industry.
            List<String> lastYears = lastPeriod.values().stream().distinct().collect(Collectors.toList());
            for (int i = 0; i < lastYears.size(); i++) {
                Integer year = Integer.parseInt(lastYears.get(i));
                supervisedNums.addAll(SupervisedNumQueryHelper.queryAllSupervisedNum(year, indexIds, Long.parseLong(industryId)));
            }
        }
        logger.info("<cwzdfx>--监管数：{}", stopWatch);
        stopWatch.reset();

        stopWatch.start();

        //查询组织主体是组织，查询预算数
        Map<Long, String> bosOrgMap = new HashMap<>(1);
        List<Long> bosOrgIds = new ArrayList<>(1);
        List<String> bosOrgNumbers = new ArrayList<>(1);
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // Budgets apply only to organizations. For a listed company, bosOrgIds stays empty, so the
        // budget loop below adds nothing and budgetTargetMap stays empty.
        if (isOrgCompany) { //查询主体是组织
            bosOrgMap.put(Long.parseLong(orgId), orgnumber);
            bosOrgIds = bosOrgMap.keySet().stream().collect(Collectors.toList());
            bosOrgNumbers = bosOrgMap.values().stream().collect(Collectors.toList());
            dynamicObjects = AgentIndexBudgetHelper.queryBudgetTargetByIndexIds(indexIds, bosOrgIds);
        }

        logger.info("<cwzdfx>--预算数：{}", stopWatch);
        stopWatch.reset();

        stopWatch.start();
        Map<String, Map<String, Object>> indexDimensionMap = new HashMap<>(1);

        //获取查询的维度
        indexMap.values().stream().forEach(v -> {
            List<DynamicObject> dimension = Optional.ofNullable((List<DynamicObject>) v.get("dimension")).orElseGet(Collections::emptyList);
            List<String> otherDimensionNumbers = new ArrayList<>(1);
            dimension.forEach(it -> {
                String dimnesstype = it.getString("dimnesstype");
                if (!"1".equals(dimnesstype) && !"0".equals(dimnesstype)) { //其余维度
                    otherDimensionNumbers.add(it.getString("dimension.number"));
                }
            });

            Map<String, Object> dmap = new HashMap<>(otherDimensionNumbers.size());
            for (int k = 0; k < otherDimensionNumbers.size(); k++) {
                String onumber = otherDimensionNumbers.get(k);
                List<Map<String, Object>> valueList = dimensionMap.get(onumber);
                if (!CollectionUtils.isEmpty(valueList)) {
                    List<Map<String, Object>> value = (List<Map<String, Object>>) valueList.get(0).get("value");
                    if (!CollectionUtils.isEmpty(value) && !StringUtils.isEmpty(value.get(0).get("id"))) {
                        dmap.put(onumber, value.get(0).get("id"));
                    }
                }
            }
            indexDimensionMap.put(String.valueOf(v.get("id")), dmap);

        });

        //预算数据按指标id分组
        Map<Long, List<DynamicObject>> indexBudgetTargetMap = dynamicObjects.stream().collect(Collectors.groupingBy(e -> e.getLong("index.id")));

        logger.info("<cwzdfx>--指标各维度数据组装：{}", stopWatch);
        logger.info("<cwzdfx>--预算需要参数：{}", indexDimensionMap);

        stopWatch.reset();
        stopWatch.start();

        //获取组织维度取值
        List<Map<String, Object>> baseIndexList = new ArrayList<>(indexIds.size()); //指标清单
        Set<Map.Entry<String, Map<String, Object>>> entrySet = indexMap.entrySet();
        // Builds two lookup maps per index, which processExcelData reads later by rebuilding the
        // same keys from each row. The budget key is period + change type + index number +
        // organization number; the supervised key is index number + period. Parts are joined with
        // no separator: period 101, change type "A", index N1 and organization O1 give "101AN1O1".
        for (Map.Entry<String, Map<String, Object>> entry : entrySet) {
            //转成预算Map
            String number = entry.getKey();
            Map<String, Object> map = entry.getValue();
            baseIndexList.add(map);
            long id = Long.parseLong(String.valueOf(Optional.ofNullable(map.get("id")).orElseGet(() -> "0")));

            List<DynamicObject> collect = indexBudgetTargetMap.get(id);
            if (CollectionUtils.isEmpty(collect)) {
                collect = new ArrayList<>(1);
            }

            // Every change-type and period pair in cpMap gets a budget entry for each
            // organization, holding whatever getIndexBudgetTarget returns, including for pairs
            // with no budget row.
            for (int j = 0; j < bosOrgIds.size(); j++) {
                long bosOrgId = bosOrgIds.get(j);
                Set<Map.Entry<String, List<String>>> entries = cpMap.entrySet();
                for (Map.Entry<String, List<String>> listEntry : entries) {
                    List<String> value = listEntry.getValue();
                    String change = listEntry.getKey();
                    for (int i = 0; i < value.size(); i++) {
                        String period = value.get(i);
                        String indexBudgetTarget = AgentIndexBudgetHelper.getIndexBudgetTarget(collect, bosOrgId, Long.parseLong(period), change, indexDimensionMap.get(id + ""));
                        budgetTargetMap.put(period + change + number + bosOrgMap.get(bosOrgId), indexBudgetTarget);
                    }
                }
            }

            //监管数据放入Map
            for (int i = 0; i < allPeriod.size(); i++) {
                String period = allPeriod.get(i);
                String lastYear = lastPeriod.get(period);
                // Takes the first supervised response for this index whose year equals the
                // period's previous year. When none matches, an empty response stands in and the
                // entry becomes an empty string. The worse value is written as plain text so no
                // exponent notation reaches the row.
                List<SupervisedNumResponse> supCollect = supervisedNums.stream().filter(e -> e.getIndexId() == id && lastYear.equals(e.getYear() + "")).collect(Collectors.toList());
                SupervisedNumResponse supervisedNumResponse = new SupervisedNumResponse();
                if (supCollect.size() > 0) {
                    supervisedNumResponse = supCollect.get(0);
                }
                if (supervisedNumResponse.getWorseValue() != null) {
                    spervisedMap.put(number + period, supervisedNumResponse.getWorseValue().toPlainString());
                } else {
                    spervisedMap.put(number + period, "");
                }
            }

        }
        logger.info("<cwzdfx>--预算数据：{}", JSON.toJSONString(budgetTargetMap));
        logger.info("<cwzdfx>--监管数据：{}", JSON.toJSONString(spervisedMap));
        logger.info("<cwzdfx>--指标清单查询监管数+预算数耗时统计：{}", stopWatch);
        stopWatch.reset();

        String indexLabel = "";
        String indexType = "";
        //指标查询，指标分析，综合分析
        if (SceneTypeEnum.INDEX_QUERY.getValue().equals(sceneType) || SceneTypeEnum.INDEX_ANALYZE.getValue().equals(sceneType)
                || SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue().equals(sceneType)) {
            indexLabel = String.valueOf(params.getOrDefault("indexLabel", indexName));
            indexType = String.valueOf(params.getOrDefault("indexType", ""));
        }

        //查询期间各项
        List<String> indexNumbers = indexMap.keySet().stream().collect(Collectors.toList());

        //public 行业
        List<IndexExcelDTO> excelDTOS = new ArrayList<>(10);
        List<IndexExcelDTO> warnExcelDTOS = new ArrayList<>(10);
        //根据指标场景属性id获取指标场景属性
        Map<Object, DynamicObject> analysissceneMap = getAllEntryIndex(indexMap);

        // With "2", the service supplies actual values and industry peers are appended. Otherwise
        // only industry peers are queried, and outside analysis periods the list stays empty. The
        // "2" path is reachable only for organizations, so bosOrgMap holds exactly one
        // organization there.
        if ("2".equals(finalRealNum)) {
            //实际值，查询组织财务分析*****
            stopWatch.start();
            //财务分析基础服务只接受一个组织查询
            String orgNumber = bosOrgMap.get(Long.parseLong(orgId));
            bosOrgNumbers = bosOrgNumbers.stream().filter(e -> e.equals(orgNumber)).collect(Collectors.toList());
            try {
                excelDTOS = queryFAFIndex(indexMap, cpMap, bosOrgMap, otherDimensionMap, otherDimensionNameMap, analysissceneMap, indexLabel, fgptasIndexId, changeType);
            } catch (KDException e) {
                IndexExcelDTO dto = new IndexExcelDTO();
                dto.setErrorCode(IndexErrorEnum.NEED_MSG.getValue());
                String str = e.getMessage();
                dto.setErrorDesc(str);
                excelDTOS.add(dto);
                logger.info("<cwzdfx>--财务分析基础服务报错：", e);
                return excelDTOS;
            }
            logger.info("<cwzdfx>--财务分析基础服务取实际值{}条数据", excelDTOS.size());
            logger.info("<cwzdfx>--查询财务分析基础服务耗时统计：{}", stopWatch);
            stopWatch.reset();

            //查询行业*****
            if (isAnaPeriod && hasIndustry && (!CollectionUtils.isEmpty(excelDTOS))) {
                //异或 上市公司不计算组织 2、1
                String s = isOrgCompany ? companyId : orgId;
                excelDTOS.addAll(queryIndustry(otherDimensionMap, industryNumber, cpMap, indexNumbers, sceneType, industryId, Long.parseLong(orgId), s));
            }
        } else {
            //查询组织未维护
            if (isAnaPeriod) {
                // Here bosorgId is null, so no listed company is excluded from the peers.
                String s = isOrgCompany ? companyId : orgId;
                excelDTOS = queryIndustry(otherDimensionMap, industryNumber, cpMap, indexNumbers, sceneType, industryId, null, s);
            }

        }
        if (SceneTypeEnum.INDEX_QUERY.getValue().equals(sceneType)) {
            //校验末梢指标 指标标签的查询结果不完整问题
            List<Object> askIndex = baseIndexList.stream().filter(e -> String.valueOf(fgptasIndexId).equals(e.get("id") + "")).map(e -> e.get("number")).collect(Collectors.toList());

            String finalOrgName = orgName;
            // If the requested index was not loaded, the result is replaced by warnExcelDTOS,
            // which this method never fills, so the caller gets an empty list.
            if (askIndex.size() == 0) {
                excelDTOS.clear();
                excelDTOS.addAll(warnExcelDTOS);
                logger.warn("<cwzdfx>--指标查询没找到指标：{}", excelDTOS);
                return excelDTOS;
            }
            //查询预算数
            if (isOrgCompany && AgentIndexEnum.BUDGET.getValue().equals(indexType)) {
                excelDTOS = excelDTOS.stream().filter(e -> StringUtils.isEmpty(e.getErrorCode())).collect(Collectors.toList());
                for (int i = 0; i < combineIds.size(); i++) {
                    String org1 = bosOrgNumbers.get(0);
                    String period = combineIds.get(i);
                    Object o1 = askIndex.get(0);
                    String budgetValue = budgetTargetMap.get(period + changeType + o1 + org1);
                    if (!StringUtils.isEmpty(budgetValue)) {
                        List<IndexExcelDTO> collect = excelDTOS.stream().filter(e -> period.equals(e.getPeriod()) && org1.equals(e.getOrgnazition()) &&
                                o1.equals(e.getIndex()) && changeType.equals(e.getChangeType())).collect(Collectors.toList());
                        //指标+期间+组织+变动类型
                        if (collect.size() <= 0) {
                            IndexExcelDTO dto = new IndexExcelDTO();
                            dto.setIndex(o1.toString());
                            dto.setOrgnazition(org1);
                            dto.setOrgnazitionName(finalOrgName);
                            dto.setChangeType(changeType);
                            dto.setPeriod(period);
                            excelDTOS.add(dto);
                        }
                    }
                }
            }

            //查询监管数,同同期1-4
            if (AgentIndexEnum.SUPERVISE.getValue().equals(indexType)) {
                excelDTOS = excelDTOS.stream().filter(e -> StringUtils.isEmpty(e.getErrorCode())).collect(Collectors.toList());
                for (int i = 0; i < combineIds.size(); i++) {
                    Object o1 = askIndex.get(0);
                    String period = combineIds.get(i);
                    String spe = spervisedMap.get(o1 + period);
                    if (!StringUtils.isEmpty(spe)) {
                        String finalOrgnumber = orgnumber;
                        List<IndexExcelDTO> collect = excelDTOS.stream().filter(e -> period.equals(e.getPeriod()) && finalOrgnumber.equals(e.getOrgnazition()) &&
                                o1.equals(e.getIndex()) && changeType.equals(e.getChangeType())).collect(Collectors.toList());
                        //指标+期间+组织+变动类型
                        if (collect.size() <= 0) {
                            IndexExcelDTO dto = new IndexExcelDTO();
                            dto.setIndex(o1.toString());
                            dto.setOrgnazition(orgnumber);
                            dto.setOrgnazitionName(finalOrgName);
                            dto.setChangeType(changeType);
                            dto.setPeriod(period);
                            excelDTOS.add(dto);
                        }
                    }
                }
            }
        }

        stopWatch.start();
        // Enrichment runs after every row exists, because it fills budget, supervised, unit and
        // metadata fields on all rows, including placeholders and industry rows.
        processExcelData(excelDTOS, configParams, budgetTargetMap, spervisedMap, indexMap, analysissceneMap, industryNumber, industryName);
        logger.info("<cwzdfx>--指标单位处理等耗时统计：{}", stopWatch);

        // 数据源的指标并不是平均分配的，所以这个相加不是100%
        Map<Object, List<Map<String, Object>>> capacity = indexMap.values().stream().collect(Collectors.groupingBy(e -> dimensionNameMap.getOrDefault(String.valueOf(e.get("capacity")), "")));

        Map<Object, List<Map<String, Object>>> processedCapacity = capacity.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().map(map -> {
                    Map<String, Object> newMap = new HashMap<>(map);
                    String weightStr = String.valueOf(map.get("indEvaluationWeight")).replace("%", "");
                    newMap.put("processedWeight", new BigDecimal(weightStr));
                    return newMap;
                }).collect(Collectors.toList())));
        // 在完成对所有 IndexExcelDTO 的处理后，对要输出的 excelDTOS 的 indEvaluationWeight 方法的值进行处理。这样可以确保在处理过权重的情况下，最后输出正确的结果
        excelDTOS.stream().forEach(e -> e.setIndEvaluationWeight(Optional.ofNullable(e.getIndEvaluationWeight()).orElseGet(() -> "").replace("%", "")));

        // Rows are grouped by period, change type, organization and dimension, so each group is
        // one subject's index set for one period; a null part becomes the text "null". Each row
        // belongs to exactly one group, so the parallel processing below never updates the same
        // row from two groups.
        Map<String, List<IndexExcelDTO>> optimizedCollect = excelDTOS.stream().collect(Collectors.groupingByConcurrent(e -> e.getPeriod() + e.getChangeType() + e.getOrgnazition() + e.getDimension()));
        optimizedCollect.values().parallelStream().forEach(list -> {
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            IndexExcelDTO firstItem = list.get(0);
            String dimension = firstItem.getDimension();
            List<Map<String, Object>> dimList = processedCapacity.getOrDefault(dimension, Collections.emptyList());
            Set<String> containIndex = list.stream().map(IndexExcelDTO::getIndexNumber).collect(Collectors.toSet());

            // 没匹配到的指标。如果没匹配到维度的话，他肯定是全数没取到，不需要判空了
            BigDecimal noMathIndexWeight = dimList.parallelStream().filter(v -> !containIndex.contains(v.get("number")))
                    .map(v -> (BigDecimal) v.get("processedWeight"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);

            if (noMathIndexWeight.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            //求和当前维度所有的占比
            BigDecimal totalWeight = list.parallelStream().map(e -> new BigDecimal(e.getIndEvaluationWeight()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            if (totalWeight.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            // 求每个指标占比 和全部指标占比后，将当前值加上这个数。
            list.forEach(e -> {
                BigDecimal originalWeight = new BigDecimal(e.getIndEvaluationWeight());
                // 求取占比的大小
                BigDecimal emptyWeightAvg = originalWeight.divide(totalWeight, 10, RoundingMode.HALF_UP)
                        .multiply(noMathIndexWeight);
                BigDecimal addWeight = originalWeight.add(emptyWeightAvg);
                e.setIndEvaluationWeight(addWeight.toPlainString() + "%");
            });
        });
        logger.info("<cwzdfx>--查询后建{}条指标耗时统计：{}", excelDTOS.size(), stopWatch);
        excelDTOS.addAll(warnExcelDTOS);
        stopWatch.reset();
        return excelDTOS;
    }

    /**
     * Fills derived fields on every row in place, and the order matters. Budget and supervised
     * values are looked up with keys built from the row's index number, and handleUnit reads
     * indexMap by that same number; only afterwards is the index field overwritten with the index
     * name. Rows whose index is not in indexMap keep their number and get no metadata or
     * derivative list. The configuration weights are copied unchanged to every row, and are null
     * when configuration failed.
     */
    public static void processExcelData(List<IndexExcelDTO> excelDTOS, Map<String, String> configParams, Map<String, String> budgetTargetMap,
                                        Map<String, String> spervisedMap, Map<String, Map<String, Object>> indexMap, Map<Object, DynamicObject> analysissceneMap,
                                        String industryNumber, String industryName) {
        String professioneva = configParams.get("professioneva");
        String budgeteva = configParams.get("budgeteva");
        String deductionrule = configParams.get("deductionrule");
        excelDTOS.stream().forEach(dto -> {
            dto.setIndustry(industryNumber);
            dto.setIndustryName(industryName);

            //专业度权重占比*****
            dto.setIndEvalProportionWeight(professioneva);
            //预算达成评价权重*****
            dto.setBudExecEvalPropWeight(budgeteva);
            //监管目标扣分规则*****
            dto.setRegTgtDeductPoint(deductionrule);
            //预算目标
            String periodKey = dto.getPeriod() + dto.getChangeType() + dto.getIndex() + dto.getOrgnazition();
            //监管目标
            String supervisedKey = dto.getIndex() + dto.getPeriod();

            dto.setBudgetTargetValue(budgetTargetMap.get(periodKey));
            dto.setRegulatoryObjectives(spervisedMap.get(supervisedKey));
            // Unit handling runs after the budget and supervised values are set, so all three
            // values are scaled with the same unit.
            handleUnit(indexMap, dto, analysissceneMap);
            Map<String, Object> index = indexMap.get(dto.getIndex());
            if (index != null) {


                String name = String.valueOf(index.getOrDefault("name", ""));
                String number = String.valueOf(index.getOrDefault("number", ""));
                String indexEvaluationType = String.valueOf(index.getOrDefault("indexEvaluationType", "")); // 详见 kd.macc.iba.diagnosis.enums.EvaluationTypeEnum
                String targetAchievementType = String.valueOf(index.getOrDefault("targetAchievementType", "")); // 详见 kd.macc.iba.diagnosis.enums.GoalTypeEnum
                String dimension = String.valueOf(index.getOrDefault("capacity", "")); // 详见 kd.macc.iba.diagnosis.enums.IndexEnum DIMENSION_ENUMS

                dto.setIndexEvaluationType(evaluationTypeMap.getOrDefault(indexEvaluationType, "")); // 赋值 指标评价类型
                dto.setTargetAchievementType(goalTypeMap.getOrDefault(targetAchievementType, ""));//赋值 目标达成类型
                dto.setDimension(dimensionNameMap.getOrDefault(dimension, "")); //赋值 维度
                dto.setIndEvaluationWeight(String.valueOf(index.getOrDefault("indEvaluationWeight", ""))); // 赋值 专业占比
                dto.setIndex(name);
                dto.setIndexNumber(number);
                // The derivative list from queryFAFIndex is rebuilt in the order of the index's
                // derivative entries. Industry rows, which carry no list, get placeholders for
                // every entry.
                List<DynamicObject> deriveEntity = (List<DynamicObject>) index.getOrDefault(DERIVE_INDEX, Collections.emptyList());

                // 按衍生指标分录组装衍生指标数据
                buildDriveAllObj(deriveEntity, dto);
            }
        });
    }

    /**
     * Scales a value by the chart unit's divisor at ten decimal places, after dropping any percent
     * sign. With a divisor of 10000, "123456" becomes "12.3456000000". NOTHING returns the input
     * unchanged, percent sign included.
     */
    private static String divideValue(String value, ChartUnitEnum chartUnitEnum) {
        if (ChartUnitEnum.NOTHING == chartUnitEnum) {
            return value;
        }
        return new BigDecimal(value.replace("%", ""))
                .divide(chartUnitEnum.getDivide(), 10, RoundingMode.HALF_UP)
                .toPlainString();
    }

    /**
     * Only non-empty values are scaled and written back; empty or null ones keep whatever the row
     * already holds.
     */
    private static void processNumericalValues(IndexExcelDTO dto, ChartUnitEnum chartUnitEnum,
                                               String actualValue, String budgetTargetValue, String regulatoryObjectives) {
        if (!StringUtils.isEmpty(actualValue)) {
            dto.setActualValue(divideValue(actualValue, chartUnitEnum));
        }
        if (!StringUtils.isEmpty(budgetTargetValue)) {
            dto.setBudgetTargetValue(divideValue(budgetTargetValue, chartUnitEnum));
        }
        if (!StringUtils.isEmpty(regulatoryObjectives)) {
            dto.setRegulatoryObjectives(divideValue(regulatoryObjectives, chartUnitEnum));
        }
    }

    /**
     * Reads all three values first, then clears the suffix so a row never keeps an earlier one.
     * Percent units format the values with NumberUtils.processPercentageValue and skip scaling.
     * NUMERICAL scales with no suffix. AMOUNT and QTY scale and take the unit name from the
     * financial index, with CNY shown as the localized yuan label. Any other unit category leaves
     * the values as they are.
     */
    private static void handleDtoUnit(String chartunit, String unitcategory,
                                      DynamicObject fasindexD, IndexExcelDTO dto) {
        String actualValue = dto.getActualValue();
        String budgetTargetValue = dto.getBudgetTargetValue();
        String regulatoryObjectives = dto.getRegulatoryObjectives();
        dto.setSuffixUnit("");

        ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
        if (ChartUnitEnum.PERCENT.getValue().equals(chartunit)) {
            dto.setActualValue(NumberUtils.processPercentageValue(actualValue));
            dto.setBudgetTargetValue(NumberUtils.processPercentageValue(budgetTargetValue));
            dto.setRegulatoryObjectives(NumberUtils.processPercentageValue(regulatoryObjectives));
            return;
        }

        if (UnitCategoryEnum.NUMERICAL.getCode().equals(unitcategory)) {
            processNumericalValues(dto, chartUnitEnum, actualValue, budgetTargetValue, regulatoryObjectives);
            return;
        }

        if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory) ||
                UnitCategoryEnum.QTY.getCode().equals(unitcategory)) {
            processNumericalValues(dto, chartUnitEnum, actualValue, budgetTargetValue, regulatoryObjectives);
            if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory)) {
                String number = fasindexD.getString("unit.number");
                dto.setSuffixUnit("CNY".equals(number) ? ResManager.loadKDString("元", "IndexQueryUtil_27", "macc-iba-business", new Object[0]) : fasindexD.getString("unit.name"));
            } else {
                dto.setSuffixUnit(fasindexD.getString("unit.name"));
            }
        }
    }

    /**
     * Chooses the unit source for one row. Rows whose change type VariationTypeEnum does not
     * resolve are left untouched, chart unit included. Single-aspect indexes use the index's own
     * chart unit and its financial index's unit category. Multi-aspect indexes use the first scene
     * entry listing a scene whose number equals the change type's scene code; with no match, the
     * row is not scaled. The scene map must contain every referenced scene id, since getString is
     * called on the lookup result.
     */
    private static void handleUnit(Map<String, Map<String, Object>> baseIndexMap, IndexExcelDTO dto, Map<Object, DynamicObject> analysissceneMap) {
        // todo 如果是 节点模型指标的话, 那单位呢
        VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(dto.getChangeType());
        if (variationTypeValue == null) {
            return;
        }
        //处理单位
        Map<String, Object> indexMap = baseIndexMap.getOrDefault(dto.getIndex(), new HashMap<>(1));
        Boolean mulaspect = (Boolean) indexMap.getOrDefault("mulaspect", false);
        if (!mulaspect) {
            DynamicObject baseIndex = (DynamicObject) indexMap.getOrDefault("anaIndex", new DynamicObject());
            String unitcategoryD = (String) indexMap.getOrDefault("unitcategory", "");
            String chartunitD = (String) indexMap.getOrDefault("chartunit", "");
            dto.setChartunit(chartunitD);
            handleDtoUnit(chartunitD, unitcategoryD, baseIndex, dto)
            ;
            return;
        }
        //多口径处理
        List<DynamicObject> indexentry = (List<DynamicObject>) indexMap.getOrDefault("indexentry", Collections.emptyList());
        for (DynamicObject indexs : indexentry) {
            List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("index_analysisscene")
                    .stream()
                    .filter(e -> variationTypeValue.getFafSceneCode().equals(analysissceneMap.get(e.getLong("fbasedataid_id")).getString("number")))
                    .collect(Collectors.toList());
            if (realIndex.isEmpty()) {
                continue;
            }
            DynamicObject fasindexD = indexs.getDynamicObject("index_fasindex");
            String unitcategoryD = fasindexD.getString("unitcategory");
            String chartunitD = indexs.getString("index_chartunit");
            dto.setChartunit(chartunitD);
            handleDtoUnit(chartunitD, unitcategoryD, fasindexD, dto);
            break;
        }
    }

    /**
     * Applies the same unit rules to one derivative JSON object. A percent unit clears chartunit
     * and formats the value. Any other known chart unit scales a non-empty value at ten decimals.
     * The suffix is the unit name, replaced by the localized yuan label only when the category is
     * AMOUNT and the unit number is CNY.
     */
    private static void handleDeriveUnit(String chartunit, String unitcategory, String unitnumber, String unitname,
                                         JSONObject obj) {

        if (ChartUnitEnum.PERCENT.getValue().equals(chartunit)) {
            obj.put("chartunit", "");
            //单位为百分比时，前端展示需要加上百分号后缀
            String value = obj.getString("value");
            obj.put("value", NumberUtils.processPercentageValue(value));
        } else {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            if (Objects.nonNull(chartUnitEnum)) {
                String value = obj.getString("value");
                if (!StringUtils.isEmpty(value)) {
                    String s = new BigDecimal(value.replace("%", ""))
                            .divide(chartUnitEnum.getDivide(), 10, RoundingMode.HALF_UP).toPlainString();
                    obj.put("value", s);
                }
            }
        }

        //单位在名称后缀展示
        obj.put("suffixunit", unitname);
        if (UnitCategoryEnum.AMOUNT.getCode().equals(unitcategory)) {
            // 单位是人民币时，后缀的单位格式是“元”
            String s = "CNY".equals(unitnumber) ? ResManager.loadKDString("元", "IndexQueryUtil_27", "macc-iba-business", new Object[0]) : unitname;
            obj.put("suffixunit", s);
        }
    }

    /**
     * Collects every scene id referenced by any index's scene entries and loads them all in one
     * cached query, returning a map from id to scene object. Every index map must carry an
     * indexentry list, which handleIndexBack sets on each map it builds.
     */
    private static Map<Object, DynamicObject> getAllEntryIndex(Map<String, Map<String, Object>> baseIndexMap) {
        Set<Long> analysissceneIds = new HashSet<>(1);
        baseIndexMap.values().forEach(e -> {
            List<DynamicObject> indexentry = (List<DynamicObject>) e.get("indexentry");
            for (DynamicObject v : indexentry) {
                List<Long> collect = v.getDynamicObjectCollection("index_analysisscene").stream().map(c -> c.getLong("fbasedataid_id")).collect(Collectors.toList());
                analysissceneIds.addAll(collect);
            }
        });
        Map<Object, DynamicObject> analysissceneMap = BusinessDataServiceHelper.loadFromCache("faf_index_analysisscene", new QFilter("id", "in", analysissceneIds).toArray());
        return analysissceneMap;
    }

    /**
     * 查询组织财务分析数据
     *
     * @param baseIndexMap     基础指标
     * @param cpMap            变动类型与期间
     * @param bosOrgMap
     * @param otherDimensionMap
     * @return
     */
    private static List<IndexExcelDTO> queryFAFIndex(Map<String, Map<String, Object>> baseIndexMap,
                                                     Map<String, List<String>> cpMap,
                                                     Map<Long, String> bosOrgMap,
                                                     Map<String, String> otherDimensionMap,
                                                     Map<String, String> otherDimensionNameMap,
                                                     Map<Object, DynamicObject> analysissceneMap,
                                                     String indexLabel, Long fgptasIndexId, String changeType) {
        // Produces actual-value rows from the financial analysis service. For each change type in
        // cpMap and each index, it resolves the financial index, builds a dimension filter and
        // fetches derivative values. It then returns either derivative-only rows, when there is no
        // financial index, or one row per returned data row plus empty rows for periods that only
        // derivatives cover. Rows for one change type collect in subEexcelDTOS and are appended
        // once that change type is done.
        logger.info("<cwzdfx>--查询财务分析基础服务，变动类型期间{}", cpMap);
        Set<Long> bosOrgIds = bosOrgMap.keySet();
        List<String> bosOrgNumbers = bosOrgMap.values().stream().collect(Collectors.toList());
        Map<String, String> bosOrgNumberMap = queryBosOrgNumberName(bosOrgNumbers);
        List<IndexExcelDTO> excelDTOS = new ArrayList<>(10);
        // JSON from each other-dimension number to the selected value name. It is attached to
        // every row and joined into error messages.
        JSONObject otherDimension = new JSONObject();
        for (Map.Entry<String, String> otherd : otherDimensionMap.entrySet()) {
            String key = otherd.getKey();
            //维度值名称
            String otherName = otherDimensionNameMap.get(key);
            otherDimension.put(key, otherName);
        }
        Set<Map.Entry<String, List<String>>> entries = cpMap.entrySet();
        for (Map.Entry<String, List<String>> c : entries) {
            String change = c.getKey();
            List<String> periods = c.getValue();
            // Change types that VariationTypeEnum cannot resolve are skipped entirely. The
            // resolved enum supplies the scene code used to pick multi-aspect entries.
            VariationTypeEnum variationTypeValue = VariationTypeEnum.getVariationTypeValue(change);
            if (variationTypeValue == null) {
                continue;
            }
            String fafSceneCode = variationTypeValue.getFafSceneCode();
            Set<Map.Entry<String, Map<String, Object>>> entries1 = baseIndexMap.entrySet();
            List<IndexExcelDTO> subEexcelDTOS = new ArrayList<>(10);
            for (Map.Entry<String, Map<String, Object>> b : entries1) {
                String indexNumber = b.getKey();
                Map<String, Object> indexMap = b.getValue();
                Long agentIndexId = Long.parseLong(indexMap.get("id") + "");
                Long fasIndexId = 0L;
                String fasindexNumber = "";

                Boolean mulaspect = (Boolean) indexMap.getOrDefault("mulaspect", false);
                // For multi-aspect indexes, the first scene entry whose scenes include this change
                // type's scene code supplies the financial index. With no match, fasIndexId stays
                // 0 and the number stays empty, which sends the index into the derivative branch
                // below.
                if (mulaspect) {
                    List<DynamicObject> indexentry = (List<DynamicObject>) Optional.ofNullable(indexMap.get("indexentry")).orElseGet(Collections::emptyList);
                    for (DynamicObject indexs : indexentry) {
                        List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("index_analysisscene").stream().filter(e -> fafSceneCode.equals(analysissceneMap.get(e.getLong("fbasedataid_id")).getString("number"))).collect(Collectors.toList());
                        if (realIndex.isEmpty()) {
                            continue;
                        }
                        fasIndexId = indexs.getLong("index_fasindex.id");
                        fasindexNumber = indexs.getString("index_fasindex.number");
                        logger.info("<cwzdfx>--查询财务分析基础服务，多口径查询{}", fasIndexId);
                        break;
                    }
                } else {
                    // Single-aspect indexes carry the financial index id and number in the map;
                    // missing values become 0 and empty text.
                    fasIndexId = Long.valueOf(Optional.ofNullable(indexMap.get("fasindex")).orElse("0") + "");
                    fasindexNumber = Optional.ofNullable(indexMap.get("fasindexNumber")).orElse("") + "";
                }

                //维度
                List<DynamicObject> dimension = Optional.ofNullable((List<DynamicObject>) indexMap.get("dimension")).orElseGet(Collections::emptyList);
                //组织
                DynamicObject orgDy = dimension.stream().filter(v -> "0".equals(v.getString("dimnesstype"))).findFirst().get();
                //期间
                DynamicObject periodDy = dimension.stream().filter(v -> "1".equals(v.getString("dimnesstype"))).findFirst().get();

                //其余维度
                List<DynamicObject> otherDimensionList = dimension.stream().filter(v -> !"0".equals(v.getString("dimnesstype")) && !"1".equals(v.getString("dimnesstype"))).collect(Collectors.toList());
                //组织期间
                Map<Long, Object[]> dimFilters = new HashMap<>();
                if (orgDy != null) {
                    dimFilters.put(orgDy.getLong("dimension.id"), bosOrgIds.toArray());
                }
                if (periodDy != null) {
                    dimFilters.put(periodDy.getLong("dimension.id"), periods.stream().map(v -> Long.valueOf(v)).collect(Collectors.toList()).toArray());
                }
                //其他维度
                for (int i = 0; i < otherDimensionList.size(); i++) {
                    DynamicObject dy = otherDimensionList.get(i);
                    String number = dy.getString("dimension.number");
                    if (otherDimensionMap.containsKey(number)) {
                        String value = otherDimensionMap.get(number);
                        dimFilters.put(dy.getLong("dimension.id"), new Object[]{value});
                    }
                }

                //衍生指标
                List<DynamicObject> deriveEntity = Optional.ofNullable((List<DynamicObject>) indexMap.get(DERIVE_INDEX)).orElseGet(Collections::emptyList);

                // 如果基础指标未维护，则需要判断是否输入的是衍生指标，下钻查询
                if (StringUtils.isEmpty(fasindexNumber)) {
                    List<DynamicObject> askIndex = deriveEntity.stream().filter(e -> e.getString("deriveindexname").equals(indexLabel)).collect(Collectors.toList());
                    if (askIndex.isEmpty()) {
                        logger.info("<cwzdfx>--查询财务分析基础服务，未获取到指标值: {}，{}", indexLabel, change);
                        //对齐第一条提示并跳过
                        if (!change.equals(changeType)) {
                            continue;
                        }
                        IndexExcelDTO dto = new IndexExcelDTO();
                        String orgname = bosOrgNumberMap.values().stream().collect(Collectors.joining());
                        dto.setErrorCode(IndexErrorEnum.NOT_FIND.getValue());
                        String otherName = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
                        String pstr = "";
                        // The localized template takes the label plus the scene name as its first
                        // argument, and the organization names, other dimension names and label as
                        // its second.
                        String indexQueryUtil25 = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。", "IndexQueryUtil_28", "macc-iba-business", new Object[0]);
                        String desc = indexLabel + variationTypeValue.getFafSceneName();
                        dto.setErrorDesc(String.format(indexQueryUtil25, desc, orgname + pstr + otherName + indexLabel));
                        subEexcelDTOS.add(dto);
                        continue;
                    }
                }
                // Derivative values are fetched with the same dimension filter, so they cover the
                // same organization, periods and dimensions as the base index.
                JSONArray deriveList = queryDeriveFAFIndex(agentIndexId, deriveEntity, mulaspect, fafSceneCode, dimFilters, periodDy, periods);
                // 基础指标未维护，代表已下钻衍生指标，这里需根据每个取数类型来组装出参结构，并且要考虑未取数的需要将该指标按期间返回
                if (StringUtils.isEmpty(fasindexNumber)) {
                    for (String periodId : periods) {
                        List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("name").equals(indexLabel) && v.getString("period").equals(periodId)).collect(Collectors.toList());
                        if (collect.isEmpty()) {
                            logger.info("<cwzdfx>--查询财务分析基础服务，未获取到指标值: {}，{}", indexLabel, change);
                            //对齐第一条提示并跳过
                            if (!change.equals(changeType)) {
                                continue;
                            }
                            IndexExcelDTO dto = new IndexExcelDTO();
                            String orgname = bosOrgNumberMap.values().stream().collect(Collectors.joining());
                            dto.setErrorCode(IndexErrorEnum.NOT_FIND.getValue());
                            String otherName = otherDimension.values().stream().map(String::valueOf).collect(Collectors.joining());
                            String pstr = "";
                            String indexQueryUtil25 = ResManager.loadKDString("抱歉，未查询到%1$s，无法为您提供%2$s的相关数据。您可以检查配置或咨询管理员。", "IndexQueryUtil_28", "macc-iba-business", new Object[0]);
                            String desc = indexLabel + variationTypeValue.getFafSceneName();
                            dto.setErrorDesc(String.format(indexQueryUtil25, desc, orgname + pstr + otherName + indexLabel));
                            subEexcelDTOS.add(dto);
                            continue;
                        }
                        List<JSONObject> deriveIndex = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("period").equals(periodId)).collect(Collectors.toList());
                        IndexExcelDTO index = new IndexExcelDTO();
                        index.setIndex(indexNumber);

                        String bosOrgNum = bosOrgMap.get(bosOrgIds.stream().findFirst().get());
                        index.setOrgnazition(bosOrgNum);
                        index.setOrgnazitionName(bosOrgNumberMap.get(bosOrgNum));
                        index.setPeriod(periodId);
                        index.setChangeType(change);
                        index.setActualValue("");
                        index.setOtherDimension(otherDimension);
                        index.setDeriveIndex(JSONArray.parseArray(JSON.toJSONString(deriveIndex)));
                        subEexcelDTOS.add(index);
                    }
                    continue;
                }

                // 查询基础指标场景数据
                DataSet fasIndexDataSet;
                try {
                    QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(fasIndexId, FasIndexComparisonEnum.C_00.getCode(), dimFilters);
                    // Any exception from the query becomes a not-found row for this index and
                    // change type carrying the exception message. Its period is set to the period
                    // dimension's name rather than a period id.
                    fasIndexDataSet = FasIndexHelper.queryFasIndexData(agentIndexId, queryFasIndexParam);
                } catch (Exception e) {
                    IndexExcelDTO dto = new IndexExcelDTO();
                    String str = e.getMessage();
                    dto.setIndex(indexNumber);
                    dto.setChangeType(change);
                    dto.setOrgnazition(bosOrgNumberMap.values().stream().collect(Collectors.joining()));
                    dto.setPeriod(periodDy.getString("dimension.name"));
                    dto.setErrorCode(IndexErrorEnum.NOT_FIND.getValue());
                    dto.setErrorDesc(str);
                    subEexcelDTOS.add(dto);
                    logger.info("<cwzdfx>--财务分析基础服务查询指标{}报错：{}", indexMap.get("name"), str);
                    continue;
                }
                // Result columns are named by the dimension numbers for organization and period,
                // and by "_index_" plus the financial index number for the value. A null value
                // becomes an empty string. Each row carries the derivative objects whose period
                // matches the row's period.
                String fasindexField = "_index_" + fasindexNumber;
                try {
                    for (Row row : fasIndexDataSet) {
                        String orgNumber = orgDy.getString("dimension.number");
                        Long orgId = row.getLong(orgNumber);
                        Long periodId = row.getLong(periodDy.getString("dimension.number"));
                        String actualValue = "";
                        BigDecimal rate = row.getBigDecimal(fasindexField);
                        if (!Objects.isNull(rate)) {
                            actualValue = rate.toPlainString();
                        }
                        List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("period").equals(periodId + "")).collect(Collectors.toList());
                        IndexExcelDTO index = new IndexExcelDTO();
                        index.setIndex(indexNumber);

                        String bosOrgNum = bosOrgMap.get(orgId);
                        index.setOrgnazition(bosOrgNum);
                        index.setOrgnazitionName(bosOrgNumberMap.get(bosOrgNum));
                        index.setPeriod(periodId + "");
                        index.setChangeType(change);
                        index.setActualValue(actualValue);
                        index.setOtherDimension(otherDimension);
                        index.setDeriveIndex(JSONArray.parseArray(JSON.toJSONString(collect)));
                        subEexcelDTOS.add(index);
                    }
                } finally {
                    // The data set is closed even when reading a row throws.
                    fasIndexDataSet.close();
                }

                // 如果基础指标维护了但是衍生指标匹配到了，但没匹配到数据期间，得给以空值返回
                List<JSONObject> collect = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("name").equals(indexLabel)).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    for (String periodId : periods) {
                        if (subEexcelDTOS.stream().anyMatch(v -> periodId.equals(v.getPeriod()) && indexNumber.equals(v.getIndex()))) {
                            continue;
                        }
                        List<JSONObject> deriveIndex = deriveList.stream().map(v -> (JSONObject) v).filter(v -> v.getString("period").equals(periodId)).collect(Collectors.toList());
                        IndexExcelDTO index = new IndexExcelDTO();
                        index.setIndex(indexNumber);

                        String bosOrgNum = bosOrgMap.get(bosOrgIds.stream().findFirst().get());
                        index.setOrgnazition(bosOrgNum);
                        index.setOrgnazitionName(bosOrgNumberMap.get(bosOrgNum));
                        index.setPeriod(periodId);
                        index.setChangeType(change);
                        index.setActualValue("");
                        index.setOtherDimension(otherDimension);
                        index.setDeriveIndex(JSONArray.parseArray(JSON.toJSONString(deriveIndex)));
                        subEexcelDTOS.add(index);
                    }
                }
            }
            excelDTOS.addAll(subEexcelDTOS);
        }
        return excelDTOS;
    }

    /**
     * Returns JSON objects for derivative values. Entries with fetch type "1" are queried through
     * the financial analysis service and give one object per returned data row. Entries with fetch
     * type "0" give one placeholder per period carrying their index type. The error field is
     * "error" when a fetch-type derivative has no financial index or its query threw.
     */
    public static JSONArray queryDeriveFAFIndex(Long agentIndexId, List<DynamicObject> deriveEntity, boolean mulaspect, String fafSceneCode, Map<Long, Object[]> dimFilters, DynamicObject periodDy, List<String> periods) {
        List<DynamicObject> fetchIndexs = deriveEntity.stream().filter(e -> "1".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList()); //取数方式，1：取数

        // 取数类型的衍生指标需去取值
        JSONArray deriveIndex = new JSONArray();
        Map<Object, DynamicObject> deriveAnalysissceneMap;
        // Scene ids for multi-aspect derivatives are collected from every sub-entry of the
        // fetch-type entries and loaded in one cached query. The per-entry loop can then resolve
        // scene numbers without further queries.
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
        } else {
            deriveAnalysissceneMap = new HashMap<>(1);
        }
        for (DynamicObject derive : fetchIndexs) {
            // 多口径不好支持，因为指标场景属性放的实体多，不像基础指标有指标场景属性字段
            Long deriveIndexId = 0L;
            String deriveIndexNumber = "";
            String deriveIndexName = derive.getString("deriveindexname");
            String deriveChartunit = "";
            String deriveUnitcategory = "";
            String deriveUnitNum = "";
            String deriveUnitName = "";
            // For multi-aspect derivatives, the first sub-entry listing this scene code supplies
            // the financial index, chart unit and unit details; single-aspect derivatives read
            // them from the entry itself.
            if (mulaspect) {
                DynamicObjectCollection deriveindexsubentry = derive.getDynamicObjectCollection("deriveindexsubentry");
                for (DynamicObject indexs : deriveindexsubentry) {
                    List<DynamicObject> realIndex = indexs.getDynamicObjectCollection("subderive_analysisscene").stream().filter(e -> fafSceneCode.equals(deriveAnalysissceneMap.get(e.getLong("fbasedataid_id")).getString("number"))).collect(Collectors.toList());
                    if (realIndex.isEmpty()) {
                        continue;
                    }
                    deriveIndexId = indexs.getLong("subderive_fasindex.id");
                    deriveIndexNumber = indexs.getString("subderive_fasindex.number");
                    deriveChartunit = indexs.getString("subderive_chartunit");
                    deriveUnitcategory = indexs.getString("subderive_fasindex.unitcategory");
                    deriveUnitNum =indexs.getString("subderive_fasindex.unit.number");
                    deriveUnitName =indexs.getString("subderive_fasindex.unit.name");
                    logger.info("<cwzdfx>--查询财务分析基础服务，多口径查询{} {}", deriveIndexId,deriveIndexNumber);
                    break;
                }
            } else {
                deriveIndexId = derive.getLong("derive_fasindex.id");
                deriveIndexNumber =derive.getString("derive_fasindex.number");
                deriveChartunit = derive.getString("derive_chartunit");
                deriveUnitcategory = derive.getString("derive_fasindex.unitcategory");
                deriveUnitNum = derive.getString("derive_fasindex.unit.number");
                deriveUnitName =derive.getString("derive_fasindex.unit.name");
            }
            logger.info("<cwzdfx>--衍生指标参数{},{},{},{},{},{},{}",deriveIndexId , deriveIndexName , deriveIndexNumber,deriveChartunit,deriveUnitcategory,deriveUnitNum,deriveUnitName);
            // A derivative with no financial index number yields one error object per requested
            // period instead of a query.
            if (StringUtils.isEmpty(deriveIndexNumber)) {
                logger.info("<cwzdfx>--查询财务分析基础服务，没获取到衍生指标{}",deriveIndexId,deriveIndexNumber);
                for (String period : periods) {
                    JSONObject deriveObj = buildDriveObj(deriveIndexName, "", "", period, "", "","error", "1");
                    deriveIndex.add(deriveObj);
                }
                continue;
            }

            DataSet fasIndexDataSet;
            try {
                QueryFasIndexParam queryFasIndexParam = new QueryFasIndexParam(deriveIndexId, FasIndexComparisonEnum.C_00.getCode(), dimFilters);
                // 财务分析基础服务查询衍生指标取数类型的场景数据
                fasIndexDataSet = FasIndexHelper.queryFasIndexData(agentIndexId, queryFasIndexParam);
                try {
                    String fasindexField = "_index_" + deriveIndexNumber;
                    for (Row row : fasIndexDataSet) {
                        String actualValue = "";
                        BigDecimal rate = row.getBigDecimal(fasindexField);
                        if (!Objects.isNull(rate)) {
                            actualValue = rate.toPlainString();
                        }
                        // 取值期间
                        Long periodId = row.getLong(periodDy.getString("dimension.number"));

                        JSONObject deriveObj = buildDriveObj(deriveIndexName, actualValue, "", periodId + "", deriveUnitName, deriveChartunit, "", "1");
                        // 多口径也相当于实体多维护一次
                        handleDeriveUnit(deriveChartunit, deriveUnitcategory,deriveUnitNum,deriveUnitName, deriveObj);
                        deriveIndex.add(deriveObj);
                    }
                } finally {
                    if (fasIndexDataSet != null) {
                        fasIndexDataSet.close();
                    }
                }
            } catch (Exception e) {
                for (String period : periods) {
                    JSONObject deriveObj = buildDriveObj(deriveIndexName, "", "", period, "", "","error", "1");
                    deriveIndex.add(deriveObj);
                }
                logger.info("<cwzdfx>--衍生指标计算出错了");
            }
        }

        // 指标类型的衍生指标需去匹配处理的
        List<DynamicObject> mathIndex = deriveEntity.stream().filter(e -> "0".equals(e.getString("derive_fetchtype"))).collect(Collectors.toList());
        for (DynamicObject derive : mathIndex) {
            String deriveIndextype = derive.getString("derive_indextype");
            String fetchtype = derive.getString("derive_fetchtype");
            String name = derive.getString("deriveindexname");
            for (String period : periods) {
                JSONObject deriveObj = buildDriveObj(name, "", deriveIndextype, period, "", "","", fetchtype);
                deriveIndex.add(deriveObj);
            }
        }
        return deriveIndex;
    }

    /**
     * Builds the JSON shape shared by all derivative values. The keys must stay fixed because
     * buildDriveAllObj groups by name and queryFAFIndex filters by name and period.
     */
    public static JSONObject buildDriveObj(String name, String value, String deriveIndextype, String period, String suffixunit, String chartunit, String error, String fetchtype) {
        JSONObject deriveObj = new JSONObject();
        deriveObj.put("name", name);
        deriveObj.put("value", value);
        deriveObj.put("deriveIndextype", deriveIndextype);
        deriveObj.put("period", period);
        deriveObj.put("suffixunit", suffixunit);
        deriveObj.put("chartunit", chartunit);
        // 取数方式，0：指标 1：取数
        deriveObj.put("fetchtype", fetchtype);
        // 计算是否报错，前端判别用
        deriveObj.put("error", error);
        return deriveObj;
    }


    /**
     * 按衍生指标分录组装衍生指标数据
     *
     * @param deriveEntity
     */
    private static void buildDriveAllObj(List<DynamicObject> deriveEntity, IndexExcelDTO dto) {
        // Rebuilds the row's derivative array in the order of the index's derivative entries,
        // taking for each entry the first object with the same name. Entries with no object get an
        // empty placeholder for the row's period. Objects whose name matches no entry are dropped,
        // and null objects or null names are skipped before grouping.
        JSONArray deriveIndex = Optional.ofNullable(dto.getDeriveIndex()).orElseGet(() -> new JSONArray());
        Map<String, List<JSONObject>> group = deriveIndex.stream().filter(v -> Objects.nonNull(v)).map(v -> (JSONObject) v).filter(v -> Objects.nonNull(v.getString("name"))).collect(Collectors.groupingBy(e -> e.getString("name")));
        JSONArray array = new JSONArray(deriveEntity.size());
        for (DynamicObject dy : deriveEntity) {
            String deriveindexname = dy.getString("deriveindexname");
            String deriveIndextype = dy.getString("derive_indextype");
            String fetchtype = dy.getString("derive_fetchtype");
            AgentIndexEnum.getAgentIndexEnum(deriveIndextype);
            List<JSONObject> derive = group.get(deriveindexname);
            JSONObject jsonObject = new JSONObject();
            if (CollectionUtils.isEmpty(derive)) {
                jsonObject = buildDriveObj(deriveindexname, "", deriveIndextype, dto.getPeriod(), "", "","",fetchtype);
            } else {
                jsonObject = derive.get(0);
            }
            array.add(jsonObject);
        }
        dto.setDeriveIndex(array);
    }

    /**
     * Finds peer listed companies and returns their synced index values. It returns nothing as
     * soon as any other dimension was selected. Peers share the industry number and are enabled;
     * when bosorgId is given, the company mapped to that organization is left out. industryId must
     * be numeric text, because it is parsed before the peer query.
     */
    private static List<IndexExcelDTO> queryIndustry(Map<String, String> otherDimensionMap, String industryNumber,
                                                     Map<String, List<String>> cpMap, List<String> indexNumbers, String sceneType, String industryId, Long bosorgId, String orgId) {
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business", new Object[0]));
        stopWatch.start();
        // 当前查询只支持组织No.1维度查询
        if (!otherDimensionMap.isEmpty()) {
            return Collections.emptyList();
        }
        List<QFilter> qFilters = new ArrayList<>(8);

        qFilters.add(new QFilter("industry_number", "=", industryNumber));
        //上市公司
        qFilters.add(new QFilter("enable", "=", "1"));
        //过滤组织取的行业数据
        if (bosorgId != null) {
            qFilters.add(new QFilter("bosorg", "!=", bosorgId));
        }
        DynamicObjectCollection listedCompanyDy = QueryServiceHelper.query(FAF_LISTED_COMPANY, "id,name,number", qFilters.toArray(new QFilter[]{}));
        List<IndexExcelDTO> excelDTOS = queryIndustryIndex(cpMap, indexNumbers, listedCompanyDy, sceneType, Long.parseLong(industryId));
        logger.info("<cwzdfx>--查询行业数据耗时统计：{}", stopWatch);
        logger.info("<cwzdfx>--行业数据取实际值{}条数据", excelDTOS.size());
        return excelDTOS;
    }

    /**
     * Translates the requested periods into the periods used by the synced industry data, builds
     * one filter per change type, and delegates the read to queryDataNew.
     */
    private static List<IndexExcelDTO> queryIndustryIndex(Map<String, List<String>> baseCpMap, List<String> indexNumbers, DynamicObjectCollection listedCompanyDy, String sceneType, Long industryId) {
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexQueryUtil_24", "macc-iba-business", new Object[0]));
        stopWatch.start();
        List<String> periods = new ArrayList<>(1);
        // periodChangeMap inverts baseCpMap into period id → change types, so a period requested
        // under two change types is mapped for both.
        Map<String, List<String>> periodChangeMap = new HashMap<>(1);
        Set<Map.Entry<String, List<String>>> entries = baseCpMap.entrySet();
        for (Map.Entry<String, List<String>> entry : entries) {
            String change = entry.getKey();
            List<String> values = entry.getValue();
            for (int i = 0; i < values.size(); i++) {
                periodChangeMap.computeIfAbsent(values.get(i), v -> new ArrayList<>()).add(change);
            }
            periods.addAll(values);
        }
        List<Long> collect = periods.stream().map(Long::parseLong).collect(Collectors.toList());
        // End dates of all requested periods are loaded in one query; unknown ids are simply
        // absent.
        DynamicObjectCollection loadObjs = QueryServiceHelper.query("pa_analysisperiod", "id,enddate", new QFilter("id", "in", collect).toArray());

        // 期间与变动类型
        // pa_analysisperiod 期间与 faf_ind_sync_data 期间的关系
        // 第一个Map格式为 “期间_变动类型”
        Map<String, String> periodMap = new HashMap<>(8);
        Map<String, List<String>> stuperiodMap = new HashMap<>(8);
        for (DynamicObject periodObj : loadObjs) {
            String cid = periodObj.getString("id");
            Date enddate = periodObj.getDate("enddate");
            //根据结束日期获取年月，再按年月匹配期间

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String formattedDate = sdf.format(enddate);
            // The end date is formatted, cut to year and month, and its digits joined, giving
            // yyyyMM as an integer. The analysis period whose ymonth equals that integer is the
            // period the synced data is stored under. Requested periods whose month has no such
            // row are left out.
            Integer ymonth = Integer.parseInt(formattedDate.substring(0, 7).replaceAll("-", ""));

            DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache("pa_analysisperiod", "id", new QFilter("ymonth", "=", ymonth).toArray());
            if (null != load) {
                long id = load.getLong("id");
                if (!CollectionUtils.isEmpty(periodChangeMap.get(cid))) {
                    periodChangeMap.get(cid).forEach(changeType -> {
                        // 此处先指定了变动类型，在baseCpMap中时确定了的
                        stuperiodMap.computeIfAbsent(changeType, v -> new ArrayList<>()).add(id + "");
                        // stuperiodMap lists the synced period ids per change type. periodMap maps
                        // "syncedId_changeType" back to the requested period id, so results can be
                        // reported under the caller's period.
                        periodMap.put(id + "_" + changeType, periodObj.getLong("id") + "");
                    });
                }
            }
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
            // 变动类型（M:月度；Q:季度；Y:年度）
            String industryChangeType = VariationTypeEnum.THIS_YEAR.getValue().equals(changeType) ? "Y" : VariationTypeEnum.THIS_QUARTER.getValue().equals(changeType) ? "Q" : "M";
            Set<Long> collect1 = values.stream().map(Long::parseLong).collect(Collectors.toSet());
            QFilter filter = new QFilter("change_type", "=", industryChangeType).and("period", "in", collect1);
            // 过滤指标
            if (indexNumbers.size() > 0) {
                filter.and("index_number", "in", indexNumbers);
            }
            //过滤行业
            if (industryId != 0) {
                filter.and("sw_industry", "=", industryId);
            }
            //查询-过滤上市公司
            if (SceneTypeEnum.INDEX_QUERY.getValue().equals(sceneType)) {
                Set<Long> ids = listedCompanyDy.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                filter.and("listed_company", "in", ids);
                //没有上市公司时直接返回
                if (CollectionUtils.isEmpty(ids)) {
                    return Collections.emptyList();
                }
            }
            // The per-change-type filters are joined with OR, with the first one as the base.
            if (index == 1) {
                qfilter = filter;
            } else if (index <= centries.size()) {
                qfilter = qfilter.or(filter);
            }
            index++;
        }
        logger.info("<cwzdfx>--qfilter:{}", qfilter);
        // 主要耗时在这个比较。因为ORM生成的表中有非常多个字段
        List<IndexExcelDTO> excelDTOS = queryDataNew(periodMap, listedCompanyNumMap, listedCompanyMap, qfilter);
        logger.info("<cwzdfx>--查询行业dataset:{}", stopWatch);
        return excelDTOS;
    }

    /**
     * Reads synced industry rows and keeps one row per index, period, company, change type and
     * industry, choosing the one with the latest modify time. Letters are mapped back to change
     * types, and the synced period is mapped back to the requested period through periodMap.
     * current_period becomes the actual value, and company number and name come from the peer
     * maps, so a company missing from them yields null.
     */
    private static List<IndexExcelDTO> queryDataNew(Map<String, String> periodMap, Map<Long, String> listedCompanyNumMap, Map<Long, String> listedCompanyMap, QFilter filter) {
        List<IndexExcelDTO> excelDTOS = new ArrayList<>(10);
        Map<String, IndexExcelDTO> industryDataMap = new HashMap<>(8);
        Map<String, Date> industryDataDateMap = new HashMap<>(8);
        String selectFields = "id,period,index_number,listed_company,current_period,sw_industry,change_type,modifytime";
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("行业数查询", "IndexQueryUtil_25", "macc-iba-business", new Object[0]));
        stopWatch.start();
        DataSet dataSet = ORM.create().queryDataSet("IndexQueryUtil.queryIndustryIndex", "faf_ind_sync_data", selectFields, filter.toArray());
        try {
            for (Row item : dataSet) {
                String indexNumber = item.getString("index_number");
                Long swIndustryId = item.getLong("sw_industry");//行业
                Date fmodifytime = item.getDate("modifytime");
                String industryPeriod = item.getLong("period") + "";
                String fchangeType = item.getString("change_type");
                String changeType = "Y".equals(fchangeType) ? VariationTypeEnum.THIS_YEAR.getValue() : "Q".equals(fchangeType) ? VariationTypeEnum.THIS_QUARTER.getValue() : VariationTypeEnum.THIS_MONTH.getValue();
                // 期间vs变动类型
                String period = periodMap.get(industryPeriod + "_" + changeType);
                String listedCompanyNum = listedCompanyNumMap.get(item.getLong("listed_company"));
                String listedCompany = listedCompanyMap.get(item.getLong("listed_company"));
                String currentPeriod = item.getString("current_period");
                // Key parts are joined without separators.
                String key = indexNumber + industryPeriod + item.getLong("listed_company") + changeType + swIndustryId;//指标+期间+上市公司+变动类型+行业
                if (industryDataMap.containsKey(key)) {
                    Date date = industryDataDateMap.get(key);
                    // A later row replaces the stored one only when its modify time is strictly
                    // later; on a tie, the first row read is kept.
                    if (date.compareTo(fmodifytime) < 0) {
                        industryDataDateMap.put(key, fmodifytime);
                        IndexExcelDTO dto = new IndexExcelDTO();
                        dto.setIndex(indexNumber);
                        dto.setPeriod(period);
                        dto.setChangeType(changeType);
                        dto.setOrgnazition(listedCompanyNum);
                        dto.setOrgnazitionName(listedCompany);
                        dto.setActualValue(currentPeriod);
                        industryDataMap.put(key, dto);
                    }
                } else {
                    industryDataDateMap.put(key, fmodifytime);
                    IndexExcelDTO dto = new IndexExcelDTO();
                    dto.setIndex(indexNumber);
                    dto.setPeriod(period);
                    dto.setChangeType(changeType);
                    dto.setOrgnazition(listedCompanyNum);
                    dto.setOrgnazitionName(listedCompany);
                    dto.setActualValue(currentPeriod);
                    industryDataMap.put(key, dto);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // The result order follows HashMap iteration, not the query order.
        excelDTOS.addAll(industryDataMap.values());
        logger.info("queryDataNew 耗时：{}", stopWatch);

        stopWatch.reset();
        logger.info("queryDataNew 总耗时：{}", stopWatch);
        return excelDTOS;
    }

    /**
     * 查询系统配置
     *
     * @param orgId
     * @return
     */
    public static Map<String, String> indexConfigQuery(Long orgId) {
        // Reads the application's parameters for this organization and normalizes them into
        // strings. When no parameters are stored, fixed defaults are returned: weights 60 and 40,
        // deduction rule 0, realnum "1", no industry or models, and whetherlistedcom "false". Any
        // exception returns an empty map, so callers see null for every key.
        try {
            AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), orgId);
            Map<String, String> baseMap = new HashMap<>(3);
            Map<String, Object> stringObjectMap = SystemParamServiceHelper.loadAppParameterFromCache(param);
            logger.info("<cwzdfx>--sysparams:{}", stringObjectMap);
            if (stringObjectMap.size() == 0) {
                baseMap.put("professioneva", "60");
                baseMap.put("budgeteva", "40");
                baseMap.put("deductionrule", "0");
                baseMap.put("realnum", "1");
                baseMap.put("industryNumber", "");
                baseMap.put("industryName", "");
                baseMap.put("industryId", "");
                baseMap.put("models", "");
                baseMap.put("whetherlistedcom", "false");
                return baseMap;
            }
            // Stored weights are fractions that are multiplied by 100 below, so 0.6 becomes
            // "60.0". An absent weight counts as zero and gives "0".
            BigDecimal professioneva = BigDecimal.ZERO;
            Object professionevaObj = stringObjectMap.get("professioneva");
            if (!StringUtils.isEmpty(professionevaObj)) {
                professioneva = new BigDecimal(professionevaObj.toString());
            }
            BigDecimal budgeteva = BigDecimal.ZERO;
            Object budgetevaObj = stringObjectMap.get("budgeteva");
            if (!StringUtils.isEmpty(budgetevaObj)) {
                budgeteva = new BigDecimal(budgetevaObj.toString());
            }
            BigDecimal deductionrule = BigDecimal.ZERO;
            Object deductionruleObj = stringObjectMap.get("deductionrule");
            if (!StringUtils.isEmpty(deductionruleObj)) {
                deductionrule = new BigDecimal(deductionruleObj.toString());
            }
            String industryNumber = "";
            String industryId = "";
            String industryName = "";
            Object industry = stringObjectMap.get("industry");
            if (!StringUtils.isEmpty(industry)) {
                // The industry parameter is read as a map holding a number, an id and a localized
                // name map; only the zh_CN entry of the name is taken.
                Map map = (Map) industry;
                industryNumber = (String) map.get("number");
                industryId = String.valueOf(map.get("id"));
                industryName = (String) ((Map) map.get("name")).get("zh_CN");
            }
            // When parameters exist but realnum is absent, the default is "2", unlike the "1" used
            // when no parameters exist at all.
            String realnum = "2";
            Object realnumObj = stringObjectMap.get("realnum");
            if (!StringUtils.isEmpty(realnumObj)) {
                realnum = (String) realnumObj;
            }

            String modelIds = Optional.ofNullable((String) stringObjectMap.get("models")).orElseGet(() -> "");
            // One leading and one trailing comma are stripped, so ",a,b," becomes "a,b".
            if (modelIds.startsWith(",")) {
                modelIds = modelIds.replaceFirst(",", "");
            }
            if (modelIds.endsWith(",")) {
                modelIds = modelIds.substring(0, modelIds.length() - 1);
            }

            String whetherlistedcom = "false";
            Object whetherlistedcomObj = stringObjectMap.get("whetherlistedcom");
            if (Objects.nonNull(whetherlistedcomObj)) {
                whetherlistedcom = String.valueOf(whetherlistedcomObj);
            }
            BigDecimal precent = new BigDecimal(100);
            baseMap.put("professioneva", professioneva.multiply(precent).toPlainString());
            baseMap.put("budgeteva", budgeteva.multiply(precent).toPlainString());
            baseMap.put("deductionrule", deductionrule.toPlainString());
            baseMap.put("realnum", realnum);
            baseMap.put("industryNumber", industryNumber);
            baseMap.put("industryName", industryName);
            baseMap.put("industryId", industryId);
            baseMap.put("whetherlistedcom", whetherlistedcom);
            baseMap.put("models", modelIds);
            return baseMap;
        } catch (Exception e) {
            logger.error("<cwzdfx>--处理系统参数报错：", e);
            return Collections.emptyMap();
        }
    }

    /**
     * Maps organization numbers to names in one query; numbers with no organization are absent
     * from the map.
     */
    private static Map<String, String> queryBosOrgNumberName(List<String> bosOrgNumbers) {
        DynamicObjectCollection bosOrg = QueryServiceHelper.query("bos_org", "number,name", new QFilter("number", "in", bosOrgNumbers).toArray());
        Map<String, String> map = new HashMap<>(bosOrg.size());
        for (int i = 0; i < bosOrg.size(); i++) {
            DynamicObject dynamicObject = bosOrg.get(i);
            map.put(dynamicObject.getString("number"), dynamicObject.getString("name"));
        }
        return map;
    }

    /**
     * Loads only the index with this id, constrained to its own capacity. An unknown id returns an
     * empty map.
     */
    private static Map<String, Map<String, Object>> queryBaseIndex(Long fgptasIndexId) {
        DynamicObject baseIndex = QueryServiceHelper.queryOne(INDEX_LIST, "id,capacity", new QFilter("id", "=", fgptasIndexId).toArray());
        if (Objects.isNull(baseIndex)) {
            logger.error("<cwzdfx>--查不到指标清单：{}", fgptasIndexId);
            return Collections.emptyMap();
        }
        String capacity = baseIndex.getString("capacity");
        Map<String, Map<String, Object>> map = queryBaseIndexByCapacity(fgptasIndexId, capacity);
        return map;
    }

    private static Map<String, Map<String, Object>> queryBaseIndexByCapacity(Long fgptasIndexId, String capacity) {
        // The always-true 1 = 1 filter gives a base to chain conditions onto. Only enabled indexes
        // are loaded, and an empty capacity means every capacity except "07".
        QFilter qFilter = new QFilter("1", "=", 1);
        qFilter.and("enable", "=", "1");
        if (null != fgptasIndexId) {
            qFilter.and(new QFilter("id", "=", fgptasIndexId));
        }
        if (!StringUtils.isEmpty(capacity)) {
            qFilter.and(new QFilter("capacity", "=", capacity));
        } else {
            qFilter.and(new QFilter("capacity", "!=", "07"));
        }
        Map<Object, DynamicObject> indexs = BusinessDataServiceHelper.loadFromCache(INDEX_LIST, qFilter.toArray());
        return handleIndexBack(indexs);
    }
    /**
     * Matches indexes whose tag text contains the given value anywhere, so a short value also
     * matches longer tags that contain it.
     */
    private static Map<String, Map<String, Object>> queryBaseIndexByTag(String tag) {
        QFilter qFilter = new QFilter("1", "=", 1);

        qFilter.and(new QFilter("tag", "like", "%" + tag + "%"));
        qFilter.and("enable", "=", "1");
        Map<Object, DynamicObject> indexs = BusinessDataServiceHelper.loadFromCache(INDEX_LIST, qFilter.toArray());
        return handleIndexBack(indexs);
    }

    /**
     * Turns loaded index objects into maps keyed by index number, holding every field later steps
     * read. Within each capacity, weights are normalized to percentages: weights 1, 1 and 1 each
     * become "33.33333333%" (1/3 at ten places, times 100, trailing zeros stripped). When a
     * capacity's weights sum to zero, the divisor becomes 1 and every weight stays at "0%".
     */
    private static Map<String, Map<String, Object>> handleIndexBack(Map<Object, DynamicObject> indexMap){
        List<DynamicObject> indexs = indexMap.values().stream().collect(Collectors.toList());
        // 维度
        Map<String, List<DynamicObject>> allCapacity = indexs.stream().collect(Collectors.groupingBy(e -> e.getString("capacity")));
        // 加工获取所有需要的指标的内容
        Map<String, Map<String, Object>> map = new HashMap<>(60);
        for (List<DynamicObject> sameCapacity : allCapacity.values()) {
            List<String> numbers = sameCapacity.stream().map(e -> Optional.ofNullable(e.getString("number")).orElseGet(() -> "")).collect(Collectors.toList());
            List<BigDecimal> weightList = sameCapacity.stream().map(e -> Optional.ofNullable(new BigDecimal(e.getString("weight"))).orElseGet(() -> BigDecimal.ZERO)).collect(Collectors.toList());
            BigDecimal totalWeight = weightList.stream().reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
            if (totalWeight.compareTo(BigDecimal.ZERO) == 0) {
                totalWeight = new BigDecimal(1);
            }
            for (int i = 0; i < numbers.size(); i++) {
                // 字段
                Map<String, Object> baseMap = new HashMap<>(3);
                DynamicObject baseIndex = sameCapacity.get(i);
                BigDecimal baseWeight = weightList.get(i);

                BigDecimal weight = baseWeight.divide(totalWeight, 10, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal(100)).setScale(10, RoundingMode.HALF_UP);
                baseMap.put("indEvaluationWeight", weight.stripTrailingZeros().toPlainString() + "%");//专业占比
                String commenttype = Optional.ofNullable(baseIndex.getString("commenttype")).orElseGet(() -> "");//指标评价类型
                String goalattainment = Optional.ofNullable(baseIndex.getString("goalattainment")).orElseGet(() -> "");//目标达成类型
                String capacityStr = Optional.ofNullable(baseIndex.getString("capacity")).orElseGet(() -> "");//能力维度
                String id = Optional.ofNullable(baseIndex.getString("id")).orElseGet(() -> "");//id
                String pname = Optional.ofNullable(baseIndex.getString("name")).orElseGet(() -> "");//指标中文名
                String number = Optional.ofNullable(baseIndex.getString("number")).orElseGet(() -> "");//指标编码
                String datatype = Optional.ofNullable(baseIndex.getString("datatype")).orElseGet(() -> "");//数据取值方式
                DynamicObject anaIndex = baseIndex.getDynamicObject("fasindex");//基础指标
                String fasindex = Optional.ofNullable(baseIndex.getString("fasindex.id")).orElseGet(() -> "");//基础指标id
                String fasindexNumber = Optional.ofNullable(baseIndex.getString("fasindex.number")).orElseGet(() -> "");//基础指标编码
                boolean mulaspect = Optional.ofNullable(baseIndex.getBoolean("mulaspect")).orElseGet(() -> false);//是否是多口径 多口径取不到的话，需要下钻衍生指标

                // Entry collections are copied into plain lists, because later code reads them
                // from the map as List.
                List<DynamicObject> indexentry = baseIndex.getDynamicObjectCollection("indexentry").stream().collect(Collectors.toList());//指标场景属性分录
                String chartunit = Optional.ofNullable(baseIndex.getString("chartunit")).orElseGet(() -> "");  // 图表单位
                String unitcategory = Optional.ofNullable(baseIndex.getString("fasindex.unitcategory")).orElseGet(() -> "");
                //维度
                List<DynamicObject> dimension = baseIndex.getDynamicObjectCollection("dimentry").stream().collect(Collectors.toList());
                List<DynamicObject> entryentity = baseIndex.getDynamicObjectCollection("entryentity").stream().collect(Collectors.toList());//衍生指标分录
                baseMap.put("id", id);
                baseMap.put("name", pname);
                baseMap.put("number", number);
                baseMap.put("indexEvaluationType", commenttype);
                baseMap.put("targetAchievementType", goalattainment);
                baseMap.put("capacity", capacityStr);
                baseMap.put("dimension", dimension);
                baseMap.put("datatype", datatype);
                baseMap.put("chartunit", chartunit);  // 图表单位
                baseMap.put("unitcategory", unitcategory);  // 数据单位分类
                baseMap.put("mulaspect", mulaspect);  // 指标是否多口径

                baseMap.put("indexentry", indexentry);  // 指标场景属性
                baseMap.put("fasindex", fasindex);      // 基础指标id
                baseMap.put("fasindexNumber", fasindexNumber);      // 基础指标编码
                baseMap.put("anaIndex", anaIndex);      // 基础指标

                baseMap.put("entryentity", entryentity);  //衍生指标分录

                // Indexes that share a number overwrite each other, and the one processed last
                // wins.
                String key = numbers.get(i);
                //指标id，指标名称，指标编码，指标评价类型，目标达成类型，指标所属能力，维度，单位类型,专业占比
                map.put(key, baseMap);
            }
        }

        return map;
    }


    /**
     * 查询期间对应的上一年度
     *
     * @param periodSource
     * @param periodIds
     * @return
     */
    private static Map<String, String> getLastPeriod(String periodSource, List<String> periodIds) {
        // Maps each found period id to the year before its year field, as text: a period whose
        // year is N maps to N - 1. Duplicate ids are queried once. Ids not found and periods
        // without a year are absent, and callers get null for them.
        List<Long> collect = periodIds.stream().map(e -> Long.parseLong(e)).distinct().collect(Collectors.toList());
        DynamicObjectCollection periods = QueryServiceHelper.query(periodSource, "id,year", new QFilter("id", "in", collect).toArray());
        List<String> ids = periods.stream().map(e -> e.getString("id")).collect(Collectors.toList());
        List<String> allYear = periods.stream().map(e -> e.getString("year")).collect(Collectors.toList());
        Map<String, String> map = new HashMap<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            String period = ids.get(i);
            String year = allYear.get(i);
            if (!StringUtils.isEmpty(year)) {
                map.put(period, String.valueOf(Integer.parseInt(year) - 1));
            }
        }
        return map;
    }


}
