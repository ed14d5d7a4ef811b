/*
 * Answers financial-diagnosis queries over indicator rows. The public query method turns the raw
 * request into a flat parameter map through handleMap, stores the decimal-place setting in
 * DiagnosisLocalCache, and dispatches on sceneType to one of five scene methods. Each scene method
 * loads rows through IndexQueryUtil.assemblyIndex, sets aside rows that carry an error code,
 * orders the rest with indexSort, and runs indIndexCommonCalculate to fill industry rank, median,
 * prior-period and prior-year values. The ability and overall scenes then roll rows up into
 * per-organization dimension scores and totals through EnterpriseDimensionCalculation. Results go
 * back as nested maps built by the handle*MapBack helpers, and error paths return a map carrying
 * an "error" code.
 */
package kd.macc.iba.diagnosis.fecthindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.dto.EnterpriseDimensionDTO;
import kd.macc.iba.diagnosis.dto.EnterpriseSumDTO;
import kd.macc.iba.diagnosis.dto.IndexExcelDTO;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.IndexEnum;
import kd.macc.iba.diagnosis.enums.IndexErrorEnum;
import kd.macc.iba.diagnosis.enums.SceneTypeEnum;
import kd.macc.iba.diagnosis.enums.TagVectorEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 财务诊断-财务指标查询
 */

public class IndexDynamicCalculation {
    private static final Log logger = LogFactory.getLog(IndexDynamicCalculation.class);
    /**
     * 自建指标-基础指标中字段
     */
    private static String selectFiled = "period,industry,orgnazition,index,dimension" +
            ",indevaluationweight,changetype,actualvalue,budgettargetvalue" +
            ",regulatoryobjectives,targetachievementtype,indexevaluationtype" +
            ",indevalproportionweight,budexecevalpropweight,indicatorvaluetype";

    private static String BASE_INDEX_ENTITYNAME = "fgptas_finance_diagnosis";

    /**
     * Key under which query stores the decimal-place count in DiagnosisLocalCache; every scene
     * method reads it back from there and falls back to 2 when it is absent.
     */
    private static String SYS_PARAM_DECIMALPOINT = "sysParamDecimalpoint";

    /**
     * 按指标评价类型分组，组内按实际值数值升序排序，实际值为空的排在最后
     */
    private static List<IndexExcelDTO> indexSort(List<IndexExcelDTO> baseIndexAllList) {
        // Rows with an empty actual value cannot be parsed into a number, so they are held aside
        // here and appended after all sorted groups.
        List<IndexExcelDTO> empCollect = baseIndexAllList.stream().filter(e -> StringUtils.isEmpty(e.getActualValue())).collect(Collectors.toList());
        // Groups only the rows that have an actual value. groupingBy builds a HashMap, so the
        // order in which whole groups are appended does not follow the input order; only the order
        // inside each group is defined.
        Map<String, List<IndexExcelDTO>> collect = baseIndexAllList.stream().filter(e -> StringUtils.isNotEmpty(e.getActualValue())).collect(Collectors.groupingBy(e -> e.getIndexEvaluationType()));
        List<IndexExcelDTO> indexAllList = new ArrayList<>(baseIndexAllList.size());
        collect.forEach((k, objects) -> {
            // Parses each actual value once before sorting rather than inside the comparator.
            // Example: values "5%", "-3" and "12" in one group parse to 5, -3 and 12 and sort
            // ascending to -3, 5, 12.
            Map<IndexExcelDTO, BigDecimal> cache = objects.stream().collect(Collectors.toMap(obj -> obj, obj -> parseActualValue(obj.getActualValue())));
            objects.sort(Comparator.comparing(cache::get));
            indexAllList.addAll(objects);
        });
        // Empty-valued rows go last, in their original relative order.
        indexAllList.addAll(empCollect);
        return indexAllList;
    }

    /**
     * Removes every character except digits and dots, then negates the result when the trimmed
     * text starts with "-". Example: "-12.5%" becomes "12.5", which is negated to -12.5; "1,234"
     * becomes 1234. The text must still hold a valid number after stripping, or the BigDecimal
     * constructor throws NumberFormatException; indexSort only calls this for non-empty values.
     */
    static BigDecimal parseActualValue(String value) {
        BigDecimal number = new BigDecimal(value.replaceAll("[^0-9.]", ""));
        return value.trim().startsWith("-") ? number.negate() : number;
    }

    /**
     * 纵向Y轴，排名，任务完成率，
     * @param orgName 有或者没有entity.field = orgName，查询照常执行，到最后需要区分
     */
    private static List<IndexExcelDTO> indIndexCommonCalculate(List<IndexExcelDTO> baseAllList, List<String> period, List<String> priorPeriod, List<String> priorYearPeriodIds, String index, String dimension, String orgName, String industry, int decimalpoint) {
        // Three stopwatches feed the timing logs only. stopWatch times the map building and then
        // the calculation loop, stopWatch1 runs across the whole method, and stopWatch2 is reset
        // for each step.
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexDynamicCalculation_0", "macc-iba-business", new Object[0]));
        StopWatch stopWatch1 = new StopWatch(ResManager.loadKDString("耗时统计", "IndexDynamicCalculation_0", "macc-iba-business", new Object[0]));
        StopWatch stopWatch2 = new StopWatch(ResManager.loadKDString("耗时统计", "IndexDynamicCalculation_0", "macc-iba-business", new Object[0]));
        stopWatch.start();
        stopWatch1.start();
        stopWatch2.start();
        // Works on clones made by IndexExcelDTO.clone rather than on the caller's objects, because
        // the calculations below write into the rows and callers such as sixAbilities and
        // overallAnalysis pass the same sorted list into this method several times.
        List<IndexExcelDTO> allList = baseAllList.stream().map(IndexExcelDTO::clone).collect(Collectors.toList());
        logger.info("<cwzdfx>--copy：{}", stopWatch2);
        stopWatch2.reset();
        stopWatch2.start();
        logger.info("<cwzdfx>--排序{}：{}", allList.size(), stopWatch2);
        stopWatch2.reset();
        stopWatch2.start();
        //按行业+维度+变动类型+指标+期间分组，计算行业排名、中位数
        Map<String, List<IndexExcelDTO>> sameMap = allList.stream().collect(Collectors.groupingBy(e -> e.getIndustry() + e.getDimension() + e.getChangeType() + e.getIndex() + e.getPeriod()));
        Set<Map.Entry<String, List<IndexExcelDTO>>> sameEntrySet = sameMap.entrySet();
        for (Map.Entry<String, List<IndexExcelDTO>> entry : sameEntrySet) {
            String key = entry.getKey();
            List<IndexExcelDTO> sameList = entry.getValue();
            //计算行业排名
            IndexAnalysisDimensionCalculation.indexIndustryRankSimFn(sameList);
            //计算中位数
            IndexAnalysisDimensionCalculation.indexIndustryMedianSimTrendFn(sameList, decimalpoint);
        }
        logger.info("<cwzdfx>--计算行业排名、中位数：{}", stopWatch2);
        stopWatch2.reset();
        stopWatch2.start();
        // An empty orgName keeps every organization's rows; otherwise only rows whose organization
        // equals orgName continue. Callers pass the organization number from handleMap here, which
        // is the value compared with getOrgnazition.
        List<IndexExcelDTO> askIndex = allList.stream().filter(e -> StringUtils.isNotEmpty(orgName) ? orgName.equals(e.getOrgnazition()) : Boolean.TRUE).collect(Collectors.toList());
        // Current rows are those whose period id is in the requested period list.
        List<IndexExcelDTO> currentList = askIndex.stream().filter(e -> period.contains(e.getPeriod())).collect(Collectors.toList());
        List<IndexExcelDTO> lastList = Collections.emptyList();
        // When no prior periods were requested lastList stays empty, so every prior lookup below
        // finds nothing and the current rows keep empty month values.
        if(!CollectionUtils.isEmpty(priorPeriod)){
            lastList = askIndex.stream().filter(e -> priorPeriod.contains(e.getPeriod())).collect(Collectors.toList());
        }
        List<IndexExcelDTO> lastYearList = Collections.emptyList();
        if(!CollectionUtils.isEmpty(priorYearPeriodIds)){
            lastYearList = askIndex.stream().filter(e -> priorYearPeriodIds.contains(e.getPeriod())).collect(Collectors.toList());
        }
        // Indexes prior-period rows by organization, industry, dimension, index and period. Change
        // type is not part of the key, so when two prior rows differ only in change type the later
        // one in lastList replaces the earlier one.
        Map<String, IndexExcelDTO> lastMap = new HashMap<>(lastList.size());
        for (IndexExcelDTO e : lastList) {
            String key = e.getOrgnazition() + e.getIndustry() + e.getDimension() + e.getIndex() + e.getPeriod();
            lastMap.put(key, e);
        }
        // Same keying for the prior-year rows; the field order must match the baseKey built in the
        // loop below plus the period id, or no lookup will hit.
        Map<String, IndexExcelDTO> lastYearMap = new HashMap<>(lastYearList.size());
        for (IndexExcelDTO e : lastYearList) {
            String key = e.getOrgnazition() + e.getIndustry() + e.getDimension() + e.getIndex() + e.getPeriod();
            lastYearMap.put(key, e);
        }
        logger.info("<cwzdfx>--上期同循环耗时：{}；", stopWatch2);
        logger.info(String.format("<cwzdfx>--上期同期指标归类【%s】条，循环耗时：%s；", lastMap.size() + "_" + lastYearMap.size(), stopWatch));
        stopWatch.reset();
        stopWatch.start();
        // Precomputed once so the parallel lambda below only reads shared values.
        int periodSize = period.size();
        boolean hasPriorPeriod = !CollectionUtils.isEmpty(priorPeriod);
        boolean hasPriorYearPeriod = !CollectionUtils.isEmpty(priorYearPeriodIds);

        // Each worker thread of the parallel stream reuses its own StringBuilder, and setLength(0)
        // clears it before every key, so threads never share a builder.
        ThreadLocal<StringBuilder> threadLocalBuilder = ThreadLocal.withInitial(StringBuilder::new);
        // One blank DTO shared by all threads, passed as the previous row when no prior or
        // prior-year row matches, so the called calculations always receive a non-null object.
        IndexExcelDTO emptyDto = new IndexExcelDTO();

        // Maps each current row in parallel, writes the results into that cloned row and returns
        // it; collect keeps the encounter order of currentList.
        List<IndexExcelDTO> indexList = currentList.parallelStream().map(currentDto -> {
            String currentPeriod = currentDto.getPeriod();
            // period, priorPeriod and priorYearPeriodIds are parallel lists: the row's position i
            // in period chooses priorPeriod.get(i) and priorYearPeriodIds.get(i). Example: period
            // [A, B] and priorPeriod [A0, B0]; a row of period B has i = 1 and is compared with
            // the B0 row of the same organization, industry, dimension and index.
            int i = period.indexOf(currentPeriod);
            if (i < 0 || i >= periodSize) {
                return currentDto;
            }

            StringBuilder keyBuilder = threadLocalBuilder.get();
            keyBuilder.setLength(0);

            // Clears both grow values first, so a row with no matching prior row reports an empty
            // string.
            currentDto.setMonthGrowValue("");
            currentDto.setYearGrowValue("");

            String periodId = period.get(i);

            keyBuilder.append(currentDto.getOrgnazition())
                    .append(currentDto.getIndustry())
                    .append(currentDto.getDimension())
                    .append(currentDto.getIndex());
            // Organization, industry, dimension and index without the period; the prior or
            // prior-year period id is appended below to form the same key used when the maps were
            // filled.
            String baseKey = keyBuilder.toString();

            // 上期环比
            String priorPeriodId = hasPriorPeriod && i < priorPeriod.size() ? priorPeriod.get(i) : "";
            IndexExcelDTO lastDto = emptyDto;
            if (!priorPeriodId.isEmpty()) {
                IndexExcelDTO tempDto = lastMap.get(baseKey + priorPeriodId);
                if (tempDto != null) {
                    lastDto = tempDto;
                    // monthGrowValue receives the prior period's raw actual value, not a rate; the
                    // rate is left to the calculation calls below.
                    currentDto.setMonthGrowValue(lastDto.getActualValue());
                }
            }

            // 同期同比
            String priorYearPeriodId = hasPriorYearPeriod && i < priorYearPeriodIds.size() ? priorYearPeriodIds.get(i) : "";
            IndexExcelDTO lastYearDto = emptyDto;
            if (!priorYearPeriodId.isEmpty()) {
                IndexExcelDTO tempDto = lastYearMap.get(baseKey + priorYearPeriodId);
                if (tempDto != null) {
                    lastYearDto = tempDto;
                    // yearGrowValue likewise receives the prior-year row's raw actual value.
                    currentDto.setYearGrowValue(tempDto.getActualValue());
                }
            }

            // 单点计算
            singleIndexCalculationFn(currentDto, lastDto, decimalpoint);
            IndexAnalysisDimensionCalculation.indIndusMedYearChangeRateFn(currentDto, lastYearDto, decimalpoint);
            IndexAnalysisDimensionCalculation.industryMedianYearRateFn(currentDto, lastYearDto, decimalpoint);

            return currentDto;
        }).collect(Collectors.toList());

        logger.info(String.format("<cwzdfx>--指标计算【%s】条，循环耗时：%s；指标计算总：%s；", indexList.size(), stopWatch, stopWatch1));
        return indexList;
    }

    /**
     * 单独指标计算（单点）
     * @param dto
     */
    private static void singleIndexCalculationFn(IndexExcelDTO dto,IndexExcelDTO lastDto, int decimalpoint) {
        // A null row is skipped rather than passed on.
        if (dto != null) {
            IndexAnalysisDimensionCalculation.singleIndexSimCalculation(dto,lastDto, decimalpoint);
        }
    }



    /**
     * Y轴企业综合能力计算
     * 单维度企业加权得分、企业加权得分行业排名（横向Y轴）
     */
    private static List<EnterpriseDimensionDTO> sameIndustryAbCal(List<IndexExcelDTO> industryIndexList, int decimalpoint) {
        //行业集合中各维度各企业的加权得分、行业排名
        List<EnterpriseDimensionDTO> allOrgAbilities = IndexAnalysisDimensionCalculation.orgSingleDimensionScoreFn(industryIndexList, decimalpoint);
        return allOrgAbilities;
    }

    /**
     * Y轴企业综合能力计算汇总及评价
     * 各企业的综合加权得分、行业排名，横向Y轴
     */
    private static List<EnterpriseSumDTO> enterpriseSumCal(List<EnterpriseDimensionDTO> sameIndustryList, int decimalpoint) {
        List<EnterpriseSumDTO> sameIndustrySumList = new ArrayList<>(10);
        // Rows without an organization are dropped; the rest are grouped so each organization's
        // dimension entries are combined into one total.
        Map<String, List<EnterpriseDimensionDTO>> collect = sameIndustryList.stream().filter(e -> Objects.nonNull(e.getOrgnazition())).collect(Collectors.groupingBy(e -> e.getOrgnazition()));
        for (List<EnterpriseDimensionDTO> otherOrgAbilities : collect.values()) {
            //每家企业的所有能力的综合加权得分计算
            EnterpriseSumDTO enterpriseSumDTO = EnterpriseDimensionCalculation.singleComWeightedScoreFn(otherOrgAbilities, decimalpoint);
            sameIndustrySumList.add(enterpriseSumDTO);
        }
        //各期间下行业排名排序
        EnterpriseDimensionCalculation.sameSort(sameIndustrySumList);
        //各期间下行业排名计算
        EnterpriseDimensionCalculation.comDimensionWeightedScoreIndustryRankSimFn(sameIndustrySumList, decimalpoint);
        return sameIndustrySumList;
    }

    /**
     * 从入参中提取查询需要的字段
     * @param params
     * @return
     */
    private static Map<String,Object> handleMap(Map<String, Object> params){
        // Builds the flat parameter map the scene methods read. When the organization or the
        // indicator record cannot be found it returns a different map holding only "error" and
        // "data", which query detects by the "error" key.
        Map<String,Object> finalParams = new HashMap<>(1);
        Map<String,Object> index = (Map<String, Object>) params.getOrDefault("index", Collections.emptyMap());
        // fgptasIndexId is the text of index.id and chooses the indicator filter further down.
        String fgptasIndexId = String.valueOf(index.get("id"));
        // A missing sceneType counts as "1".
        String sceneType = String.valueOf(params.getOrDefault("sceneType","1"));
        String indexName = String.valueOf(index.get("name"));

        Map<String,Object> combine = (Map<String, Object>) params.getOrDefault("combine", Collections.emptyMap());
        // Period entries of the current query; ids and names are taken from the same list, so
        // position i of combineIds and combineNames describes one period.
        List<Map<String,Object>> combinePeriods = (List<Map<String, Object>>) combine.getOrDefault("periods", Collections.emptyMap());
        List<String> combineIds = combinePeriods.stream().map(e -> String.valueOf(e.getOrDefault("id","").toString())).collect(Collectors.toList());
        List<String> combineNames = combinePeriods.stream().map(e -> String.valueOf(e.getOrDefault("name",""))).collect(Collectors.toList());
        String changeType = String.valueOf(combine.getOrDefault("variationType",""));
        // Only the names are rewritten for cumulative change types; handleAllYearPreiod keeps the
        // list size, so ids and names stay aligned by position.
        combineNames = handleAllYearPreiod(changeType,combineNames);
        String periodSource = String.valueOf(params.getOrDefault("periodSource",""));

        List<Map<String,Object>> dimensionList = (List<Map<String, Object>>) params.getOrDefault("dimension",Collections.emptyList());

        String orgName = "";
        String orgnumber = "";
        long orgId = 0L;
        String isBosOrg = "1";
        DynamicObject org = null;
        String industryNumber = "";
        String industry = "";



        // Maps each dimension number to its type; type "0" marks the company dimension.
        JSONObject dimensionTypeMap = (JSONObject) params.getOrDefault("dimensionTypeMap", new JSONObject());
        //其他维度值用来查询时排除利用
        JSONObject otherDimension = new JSONObject();
        //维度类型为0的是公司，其余维度放入其他维度
        for(Map<String,Object> dimension : dimensionList){
            String dimensionNumber = String.valueOf(dimension.getOrDefault("dimension_number",""));
            List<Map<String,String>> value = (List<Map<String, String>>) dimension.getOrDefault("value", Collections.emptyList());
            String dimensionName = value.get(0).get("name");
            if(!"0".equals(dimensionTypeMap.getString(dimensionNumber))){
                otherDimension.put(dimensionNumber,dimensionName);
            }else{
                orgName = dimensionName;
                long id = Long.parseLong(value.get(0).get("id") + "");
                orgId = id;

                // Looks the id up as a platform organization first. If none is found it falls back
                // to a listed-company record, marks isBosOrg as "0" and reads the industry from
                // that record; a platform organization instead gets its industry from
                // IndexQueryUtil.indexConfigQuery.
                org = BusinessDataServiceHelper.loadSingle("bos_org", "number", new QFilter("id","=",id).toArray());
                if(Objects.isNull(org)){
                    isBosOrg = "0";
                    org = BusinessDataServiceHelper.loadSingle("faf_listed_company", "number,industry_name,industry_number", new QFilter("id","=",id).toArray());
                    if(!Objects.isNull(org)){
                        industryNumber = org.getString("industry_number");
                        industry = org.getString("industry_name");
                    }
                }else{
                    Map<String, String> config = IndexQueryUtil.indexConfigQuery(id);
                    industryNumber = config.getOrDefault("industryNumber", "");
                    industry = config.getOrDefault("industryName", "");
                }
                // orgnumber is filled from whichever record was found and later becomes the value
                // rows are matched against.
                if(!Objects.isNull(org)){
                    orgnumber = org.getString("number");
                }

            }
        }



        // Four ways to select the indicator record: id "0" filters on a fixed set of capacity
        // codes, id "1" filters on the capacity of the IndexEnum whose name equals indexName, an
        // id equal to a TagVectorEnum number does a like-match on tag, and any other id is parsed
        // as a numeric record id.
        QFilter indexFilter;
        if (fgptasIndexId.equals("0")) {
            indexFilter = new QFilter("capacity","in", Arrays.asList("01","02","03","04","05","06"));
        } else if(fgptasIndexId.equals("1")){
            String finalIndexName = indexName;
            List<IndexEnum> collect = IndexEnum.DIMENSION_ENUMS.stream().filter(v -> finalIndexName.equals(v.getName())).collect(Collectors.toList());
            // When no IndexEnum name equals indexName the filter falls back to capacity "00".
            if(collect.size()==0){
                indexFilter = new QFilter("capacity","=","00");
            }else{
                String capacity = collect.get(0).getCode();
                indexFilter = new QFilter("capacity","=",capacity);
            }
        }else if(TagVectorEnum.TAG_ENUMS.stream().anyMatch(e -> String.valueOf(e.getNumber()).equals(fgptasIndexId))){
            indexFilter = new QFilter("tag","like","%" + fgptasIndexId + "%");
        }
        else {
            // Any id that reaches here must be numeric text, or Long.parseLong throws
            // NumberFormatException.
            indexFilter = new QFilter("id","=",Long.parseLong(fgptasIndexId));
        }
        // Reads one matching indicator record through the cache; its capacity and derived-index
        // entries are used below.
        DynamicObject fgptasIndex = BusinessDataServiceHelper.loadSingleFromCache("faf_agentindex", indexFilter.toArray());

        // Without an organization or an indicator record nothing can be computed, so the method
        // returns NOT_FIND at once. The data part starts from handleErrorMapBack on an empty map
        // and is then filled with the values already known; period holds combineNames as JSON
        // text.
        if (org == null || fgptasIndex == null) {
            String format = String.format(ResManager.loadKDString("<cwzdfx>--未收集到公司【%s】的基础指标", "IndexDynamicCalculation_0", "macc-iba-business", new Object[0]), orgName);
            logger.warn(format);
            Map<String,Object> finalMap = new HashMap<>(1);
            finalMap.put("error", IndexErrorEnum.NOT_FIND.getValue());
            Map<String,Object> backMap = handleErrorMapBack(Collections.emptyMap());
            backMap.put("orgnazition",orgName);
            backMap.put("index",indexName);
            backMap.put("changeType",changeType);
            backMap.put("industry",industry);
            backMap.put("period", JSON.toJSONString(combineNames));
            finalMap.put("data",backMap);
            return finalMap;
        }
        String indexLabel = "";
        String indexType = "";
        // String.contains tests sceneType as a substring of the text "1,2"; for the matched scenes
        // the label and type of the requested indicator are resolved.
        if("1,2".contains(sceneType)){
            String name = fgptasIndex.getString("name");
            indexLabel = name;
            indexType = AgentIndexEnum.ACTUAL.getValue();
            //判断是否为派生指标
            if(!indexName.equals(name)){
                DynamicObjectCollection entryentity = fgptasIndex.getDynamicObjectCollection("entryentity");
                for(DynamicObject dy : entryentity){
                    String deriveindexname = dy.getString("deriveindexname");
                    String deriveIndextype = dy.getString("derive_indextype");
                    if(deriveindexname.equals(indexName)){
                        indexLabel = deriveindexname;
                        indexType = deriveIndextype;
                    }
                }
            }
        }

        // Translates the record's capacity code into a dimension name. The code must match one
        // IndexEnum entry, or get() throws NoSuchElementException.
        String dimension = IndexEnum.DIMENSION_ENUMS.stream().filter(v -> fgptasIndex.getString("capacity").equals(v.getCode())).findFirst().get().getName();



        Map<String,Object> priorPeriod = (Map<String, Object>) params.getOrDefault("priorPeriod", Collections.emptyMap());
        List<Map<String,Object>> priorPeriods = Collections.emptyList();
        List<String> priorPeriodIds = Collections.emptyList();
        List<String> priorPeriodNames = Collections.emptyList();
        String lastChangeType = "";
        // A missing or empty priorPeriod leaves empty id and name lists and an empty change type,
        // which turns off prior-period comparison downstream.
        if(!CollectionUtils.isEmpty(priorPeriod)){
            priorPeriods = (List<Map<String, Object>>) priorPeriod.getOrDefault("periods", Collections.emptyMap());
            priorPeriodIds = priorPeriods.stream().map(e -> String.valueOf(e.getOrDefault("id","").toString())).collect(Collectors.toList());
            priorPeriodNames = priorPeriods.stream().map(e -> String.valueOf(e.getOrDefault("name",""))).collect(Collectors.toList());
            lastChangeType = String.valueOf(priorPeriod.getOrDefault("variationType",""));
            priorPeriodNames = handleAllYearPreiod(lastChangeType,priorPeriodNames);
        }
        Map<String,Object> priorYearPeriod = (Map<String, Object>) params.getOrDefault("samePeriod",Collections.emptyMap());
        List<Map<String,Object>> priorYearPeriods = Collections.emptyList();
        List<String> priorYearPeriodIds = Collections.emptyList();
        List<String> priorYearPeriodNames = Collections.emptyList();
        String lastYearChangeType = "";

        // Same parsing for the prior-year block, read from the samePeriod request key.
        if(!CollectionUtils.isEmpty(priorYearPeriod)){
            priorYearPeriods = (List<Map<String, Object>>) priorYearPeriod.getOrDefault("periods", Collections.emptyMap());
            priorYearPeriodIds = priorYearPeriods.stream().map(e -> String.valueOf(e.getOrDefault("id","").toString())).collect(Collectors.toList());
            priorYearPeriodNames = priorYearPeriods.stream().map(e -> String.valueOf(e.getOrDefault("name",""))).collect(Collectors.toList());
            lastYearChangeType = String.valueOf(priorYearPeriod.getOrDefault("variationType",""));
            priorYearPeriodNames = handleAllYearPreiod(lastYearChangeType,priorYearPeriodNames);
        }
        // Boolean.valueOf on the text of drawOrNot; a missing value becomes the text "null", which
        // yields false.
        Boolean drawOrNot = Boolean.valueOf(String.valueOf(params.get("drawOrNot")));
        //辅助图表期间，这里可以为空
        Map<String,Object> auxiliaryChart = (Map<String, Object>) params.getOrDefault("auxiliaryChart", Collections.emptyMap());
        List<Map<String,Object>> auxiliaryChartPeriods = Collections.emptyList();
        List<String> auxiliaryChartIds = Collections.emptyList();
        List<String> auxiliaryChartNames = Collections.emptyList();
        String chartChangeType = "";
        // Chart names are not passed through handleAllYearPreiod, so chart labels keep the names
        // as received.
        if(!CollectionUtils.isEmpty(auxiliaryChart)){
            auxiliaryChartPeriods = (List<Map<String, Object>>) auxiliaryChart.getOrDefault("periods", Collections.emptyMap());
            auxiliaryChartIds = auxiliaryChartPeriods.stream().map(e -> String.valueOf(e.getOrDefault("id","").toString())).collect(Collectors.toList());
            auxiliaryChartNames = auxiliaryChartPeriods.stream().map(e -> String.valueOf(e.getOrDefault("name",""))).collect(Collectors.toList());
            chartChangeType = String.valueOf(auxiliaryChart.getOrDefault("variationType",""));
        }
        // The scene methods read these keys back by name; priorYearPeriodNames is read as
        // samePeriodName and orgNumber as the organization to match, so renaming a key here means
        // renaming its readers too.
        finalParams.put("fgptasIndexId",fgptasIndexId);
        finalParams.put("combineIds",combineIds);
        finalParams.put("priorPeriodIds",priorPeriodIds);
        finalParams.put("priorYearPeriodIds",priorYearPeriodIds);
        finalParams.put("combineNames",combineNames);
        finalParams.put("priorPeriodNames",priorPeriodNames);
        finalParams.put("priorYearPeriodNames",priorYearPeriodNames);
        finalParams.put("indexName",indexName);
        finalParams.put("changeType",changeType);
        finalParams.put("lastChangeType",lastChangeType);
        finalParams.put("lastYearChangeType",lastYearChangeType);
        finalParams.put("chartChangeType",chartChangeType);
        finalParams.put("orgName",orgName);
        finalParams.put("orgNumber",orgnumber);
        finalParams.put("orgId",orgId);
        finalParams.put("isBosOrg",isBosOrg);
        finalParams.put("industry",industry);
        finalParams.put("industryNumber",industryNumber);
        finalParams.put("auxiliaryChartIds",auxiliaryChartIds);
        finalParams.put("auxiliaryChartNames",auxiliaryChartNames);
        finalParams.put("drawOrNot",drawOrNot);
        finalParams.put("dimension",dimension);// 指标维度
        finalParams.put("dimensionList",dimensionList);
        finalParams.put("otherDimension",otherDimension);
        finalParams.put("dimensionTypeMap",dimensionTypeMap);
        finalParams.put("periodSource",periodSource);
        finalParams.put("sceneType",sceneType);
        finalParams.put("indexLabel",indexLabel);
        finalParams.put("indexType",indexType);
        return finalParams;
    }

    /**
     * 处理全年累计的期间，按照需求逻辑，两期间变化是从1月到x月
     * @param changeType 变动类型
     * @param combineNames 期间名称列表
     * @return
     */
    private static List<String> handleAllYearPreiod(String changeType,List<String> combineNames){
        // An empty list is returned unchanged.
        if(combineNames.isEmpty()){
            return combineNames;
        }
        List<String> rangeNames = new ArrayList<>(combineNames.size());
        //全年累计：月份期间名称补为1-x月
        if("1".equals(changeType)){
            // Change type "1" (the javadoc's whole-year cumulative case): each name is split into
            // its first five characters and the rest, and only the month part is rewritten. Names
            // shorter than five characters make substring throw StringIndexOutOfBoundsException.
            for(int i = 0 ; i < combineNames.size() ; i++){
                String name = combineNames.get(i);
                String prefix = name.substring(0,5);
                String suffix = name.substring(5);
                // The month part becomes a range starting at 1. Example: suffix "3月" has two
                // characters and does not start with "1", so it becomes "1-3月"; "1月" stays as it
                // is; "12月" has three characters and becomes "1-12月". Suffixes without the
                // localized month character are left unchanged.
                if((suffix.length() == 2 && !suffix.startsWith("1") || suffix.length() == 3) && suffix.contains(ResManager.loadKDString("月", "IndexDynamicCalculation_1", "macc-iba-business", new Object[0]))){
                    suffix = "1-" + suffix;
                }
                rangeNames.add(prefix + suffix);
            }

        }else if("3".equals(changeType)){
            // Change type "3" with a single name has no span to build, so the list is returned as
            // is.
            if(combineNames.size() == 1){
                return  combineNames;
            }
            // Every name except the last is copied; the last is replaced by a range running from
            // the first name's month to the last name's month.
            for(int i = 0 ; i < combineNames.size() - 1 ; i++){
                rangeNames.add(combineNames.get(i));
            }
            String first = combineNames.get(0);
            String prefix = first.substring(0, 5);
            String firstSuffix = first.substring(5);
            String last = combineNames.get(combineNames.size() - 1);
            String lastSuffix = last.substring(5);
            // When first and last share the same month part, the last slot repeats the first name.
            if (lastSuffix.equals(firstSuffix)) {
                rangeNames.add(first);
            } else {
                String monthPre = "";
                // Takes the month digits in front of the month character. Example: first suffix
                // "3月" gives "3" and last suffix "6月" gives the last slot "<first prefix>3-6月"; a
                // first suffix "11月" gives "11".
                if(firstSuffix.length() == 2){
                    monthPre = firstSuffix.substring(0, 1);
                }else if(firstSuffix.length() == 3){
                    monthPre = firstSuffix.substring(0, 2);
                }
                rangeNames.add(prefix + monthPre + "-" + lastSuffix);
            }
        }else{
            // Any other change type keeps the names unchanged.
            return  combineNames;
        }
        return rangeNames;
    }


    /**
     * 组装指标返回值，大部分字段为vo字段透传，只需要关注期间名称即可
     * @param dto vo对象
     * @param periodName 期间名称
     * @return
     */
    private static Map<String, Object> handleIndexMapBack(IndexExcelDTO dto,String periodName, int decimalpoint) {
        // Row map shared by the analysis, tag, ability and overall scenes. sceneType is set to the
        // INDEX_ANALYZE value no matter which scene calls it.
        Map<String, Object> map = new HashMap<>(1);
        map.put("dimension", dto.getDimension());
        map.put("index", dto.getIndex());
        map.put("industry", dto.getIndustryName());
        map.put("sceneType", SceneTypeEnum.INDEX_ANALYZE.getValue());
        map.put("orgnazition", dto.getOrgnazitionName());
        map.put("period", periodName);
        map.put("changeType",dto.getChangeType());
        map.put("actualValue", dto.getActualValue());
        map.put("yearGrowValue", dto.getYearGrowValue());
        map.put("monthGrowValue", dto.getMonthGrowValue());
        map.put("budgetTargetValue", dto.getBudgetTargetValue());
        map.put("indexYearGrowRate", dto.getIndexYearGrowRate());
        map.put("indexMonthGrowRate", dto.getIndexMonthGrowRate());
        map.put("indexBudgetExcuteRate", dto.getIndexBudgetExcuteRate());
        map.put("budgetExcuteRateScore", dto.getBudgetExcuteRateScore());
        map.put("indexIndustryRank",dto.getIndexIndustryRank());
        map.put("industryRankChange",dto.getIndustryRankChange());
        map.put("indexIndustryRankScore",dto.getIndexIndustryRankScore());
        map.put("indexIndustryMedian",dto.getIndexIndustryMedian());
        map.put("indIndusMedYearChangeRate",dto.getIndIndusMedYearChangeRate());
        map.put("regulatoryObjectives", dto.getRegulatoryObjectives());
        map.put("targetAchievementType", dto.getTargetAchievementType());
        map.put("indexEvaluationType", dto.getIndexEvaluationType());
        map.put("regObjectivesAchievement", dto.getRegObjectivesAchievement());
        map.put("isOnePointCalculation", dto.getIsOnePointCalculation());//当期单点
        //同比、环比差值及趋势
        map.put("yearGrowValueDiff",dto.getYearGrowValueDiff());
        map.put("monthGrowValueDiff",dto.getMonthGrowValueDiff());
        map.put("indexYearGrowRateTrend",dto.getIndexYearGrowRateTrend());
        map.put("indexMonthGrowRateTrend",dto.getIndexMonthGrowRateTrend());
        map.put("indexBudgetExcuteRateTrend",dto.getIndexBudgetExcuteRateTrend());
        map.put("industryRankChangeTrend",dto.getIndustryRankChangeTrend());
        map.put("indexIndustryMedianTrend",dto.getIndexIndustryMedianTrend());
        //上期行业排名
        map.put("lastIndexIndustryRank",dto.getLastIndexIndustryRank());
        map.put("indIndusMedYearChange",dto.getIndIndusMedYearChange());
        //单维度加权得分
        map.put("singDimWtdScoreInd",dto.getSingDimWtdScoreInd());
        map.put("indEvalProportionWeight",dto.getIndEvalProportionWeight());
        map.put("budExecEvalPropWeight",dto.getBudExecEvalPropWeight());
        map.put("indEvaluationWeight",dto.getIndEvaluationWeight());
        map.put("budgetExcuteDeviation",dto.getBudgetExcuteDeviation());
        map.put("indexNumber",dto.getIndexNumber());
        map.put("industryMedianYearRate",dto.getIndustryMedianYearRate());
        map.put("chartunit",dto.getChartunit());
        map.put("suffixunit",dto.getSuffixUnit());

        // buildDrive rewrites the row's derived-index list in place, so deriveIndex must be read
        // after this call.
        buildDrive(dto,decimalpoint);
        map.put("deriveIndex",dto.getDeriveIndex());
        return map;
    }

    /**
     * Rewrites each derived-index entry: the value is rounded to decimalpoint places, then, unless
     * fetchtype is "1", it is replaced by the matching calculated field of the row. The rebuilt
     * array replaces the row's list.
     */
    private static void buildDrive(IndexExcelDTO dto, int decimalpoint){
        JSONArray deriveIndex = dto.getDeriveIndex();
        // A null or empty list is replaced by an empty JSONArray, so callers always get an array.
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
                //数值按小数位数四舍五入，保留百分号
                if(StringUtils.isNotEmpty(value)){
                    try {
                        // Rounds with HALF_UP and keeps a trailing percent sign. Example:
                        // "12.345%" with 2 places becomes "12.35%"; a value that cannot be parsed
                        // is left unchanged because the exception is caught.
                        boolean contains = value.contains("%");
                        BigDecimal bigDecimal = new BigDecimal(value.replace("%", ""));
                        BigDecimal bigDecimal1 = bigDecimal.setScale(decimalpoint, RoundingMode.HALF_UP);
                        derive.put("value",bigDecimal1.toPlainString() + (contains ? "%" : ""));
                    } catch (Exception e) {

                    }
                }


            // fetchtype "1" keeps the entry with its rounded value; every other entry has value
            // and units overwritten below.
            if("1".equals(fetchtype)){
                deriveIndexCopy.add(derive);
                continue;
            }

            // Target and supervision types take the row's values with its units; the rate and rank
            // types take the calculated field and clear both units.
            switch(agentIndexEnum){
                case BUDGET://派生指标页面，目标值，实际值
                    derive.put("suffixunit",dto.getSuffixUnit());
                    derive.put("value",dto.getBudgetTargetValue());
                    derive.put("chartunit",dto.getChartunit());
                    break;
                case SUPERVISE://派生指标页面，强监管，监管目标
                    derive.put("suffixunit",dto.getSuffixUnit());
                    derive.put("value",dto.getRegulatoryObjectives());
                    derive.put("chartunit",dto.getChartunit());
                    break;
                case YEARONYEAR://派生指标页面，同比，同比增长率
                    derive.put("suffixunit","");
                    derive.put("value",dto.getIndexYearGrowRate());
                    derive.put("chartunit","");
                    break;
                case CHAINRATIO://派生指标页面，环比，环比增长率
                    derive.put("suffixunit","");
                    derive.put("value",dto.getIndexMonthGrowRate());
                    derive.put("chartunit","");
                    break;
                case IMPLEMENTATIONRATE://派生指标页面，完成率，完成率
                    derive.put("suffixunit","");
                    derive.put("value",dto.getIndexBudgetExcuteRate());
                    derive.put("chartunit","");
                    break;
                case INDUSTRYRANKING://派生指标页面，行业排名，行业排名
                    derive.put("suffixunit","");
                    derive.put("value",dto.getIndexIndustryRank());
                    derive.put("chartunit","");
                    break;
                default:
                    break;
            }
            deriveIndexCopy.add(derive);
        }
        dto.setDeriveIndex(deriveIndexCopy);
    }

    /**
     * Each error row becomes its own entry holding only error and errorMsg, appended after the
     * data entries.
     */
    private static void handleErrorIndexMapBack(List<Map<String, Object>> list, List<IndexExcelDTO> errorIndex) {
        for(int i = 0;i < errorIndex.size();i ++){
            Map<String,Object> dtoMap = new HashMap<>(1);
            dtoMap.put("error",errorIndex.get(i).getErrorCode());
            dtoMap.put("errorMsg",errorIndex.get(i).getErrorDesc());
            list.add(dtoMap);
        }
    }

    /**
     * Shared by total and dimension results; dimension DTOs are passed in too, since the bound
     * accepts any EnterpriseSumDTO subtype.
     */
    private static <T extends EnterpriseSumDTO> Map<String, Object> handleAbilitiesMapBack(T etd, String periodName) {
        Map<String, Object> map = new HashMap<>(1);
        map.put("orgnazition", etd.getOrgnazitionName());
        map.put("period",periodName);
        map.put("comWeightedScore", etd.getComWeightedScore());
        map.put("comWeightedScoreIndustryRank", etd.getComWeightedScoreIndustryRank());
        map.put("comWeightedScoreYearChange", etd.getComWeightedScoreYearChange());
        map.put("comWeightedScoreMonthChange", etd.getComWeightedScoreMonthChange());
        map.put("comWeightedScoreIndustryRankRate", etd.getComWeightedScoreIndustryRankRate());
        map.put("isOnePointCalculation",etd.getIsOnePointCalculation());
        map.put("changeType",etd.getChangeType());
        map.put("industryYearRankTrend",etd.getIndustryYearRankTrend());
        //加权得分行业同比、环比排名
        map.put("comWeightedScoreIndustryYearRank",etd.getComWeightedScoreIndustryYearRank());
        map.put("comWeightedScoreIndustryMonthRank",etd.getComWeightedScoreIndustryMonthRank());
        map.put("industryMonthRankTrend",etd.getIndustryMonthRankTrend());
        map.put("industryComWeightedScore",etd.getIndustryComWeightedScore());
        return map;
    }

    /**
     * 通用错误数据返回，不需要错误信息，
     * @param queryMap
     * @return
     */
    private static Map<String,Object> handleErrorMapBack(Map<String,Object> queryMap ) {
        // Missing keys become empty strings, and the industry field carries the industry number
        // rather than the name.
        String indexName = String.valueOf(Optional.ofNullable(queryMap.get("indexName")).orElseGet(() -> ""));
        String changeType = String.valueOf(Optional.ofNullable(queryMap.get("changeType")).orElseGet(() -> ""));
        String orgName = String.valueOf(Optional.ofNullable(queryMap.get("orgName")).orElseGet(() -> ""));
        String industry = String.valueOf(Optional.ofNullable(queryMap.get("industryNumber")).orElseGet(() -> ""));
        List<String> combineNames = (List<String>) Optional.ofNullable(queryMap.get("combineNames")).orElseGet(() -> Collections.emptyList());
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(queryMap.get("otherDimension")).orElseGet(() -> (new JSONObject()));
        Map<String,Object> backMap = new HashMap<>(5);
        backMap.put("otherDimension",otherDimension);
        backMap.put("index",indexName);
        backMap.put("changeType",changeType);
        backMap.put("orgnazition",orgName);
        backMap.put("industry",industry);
        backMap.put("period",JSON.toJSONString(combineNames));
        return backMap;
    }

    /**
     * 通用错误数据返回，
     * @param errorEnum
     * @param queryMap
     * @param errorIndex
     * @return
     */
    private static Map<String,Object> handleErrorMapBack(IndexErrorEnum errorEnum,Map<String,Object> queryMap, List<IndexExcelDTO> errorIndex){
        Map<String,Object> backMap = new HashMap<>(5);
        // errorMsg joins all error descriptions with line breaks; an empty error list gives "".
        List<String> collect = errorIndex.stream().map(e -> e.getErrorDesc()).collect(Collectors.toList());
        backMap.put("error",errorEnum.getValue());
        backMap.put("errorMsg",String.join("\n", collect));
        backMap.put("data",handleErrorMapBack(queryMap));
        return backMap;
    }

    /**
     * 期间名称组装，返回前端展示，为后续可能增加期间做抽象
     * @param finalMap 返回结果map
     * @param periodNames
     * @param priorPeriodNames
     * @param samePeriodName
     */
    private static void handlePeriodBack(Map<String, Object> finalMap, List<String> periodNames, List<String> priorPeriodNames, List<String> samePeriodName) {
        // Period names go back in one nested map under "periods".
        Map<String,Object> periodArr = new HashMap<>(1);
        periodArr.put("combineName",periodNames);
        periodArr.put("priorPeriodName",priorPeriodNames);
        periodArr.put("samePeriodName",samePeriodName);
        finalMap.put("periods",periodArr);
    }

    /**
     * 按场景类型分发查询，并返回结果
     * @param params
     * @return
     */
    public static Map<String, Object> query(Map<String, Object> params) {
        //对传递过来的指标期间进行处理
        Map<String, Object> queryMap = handleMap(params);
        // An error map from handleMap is returned as is, without sceneType or drawOrNot.
        if(queryMap.containsKey("error")){
            return queryMap;
        }
        // The decimal setting is read for the organization itself when it is a platform
        // organization, and for the root organization otherwise.
        String isBosOrg = String.valueOf(Optional.ofNullable(queryMap.get("isBosOrg")).orElseGet(() -> "0"));
        long orgId = OrgUnitServiceHelper.getRootOrgId();
        if("1".equals(isBosOrg)){
            orgId = Long.parseLong(String.valueOf(Optional.ofNullable(queryMap.get("orgId")).orElseGet(() -> "0")));
        }
        AppParam param = new AppParam(AppMetadataCache.getAppInfo("iba").getId(), orgId);
        int decimalpoint = 2;
        Object decimalpointObj = SystemParamServiceHelper.loadAppParameterFromCache(param, "decimalpoint");
        // A present but non-integer setting makes parseInt throw NumberFormatException; an absent
        // or empty one keeps 2.
        if(decimalpointObj != null && !StringUtils.isEmpty(decimalpointObj.toString())){
            decimalpoint = Integer.parseInt(decimalpointObj.toString());
        }
        // Must be stored before the scene dispatch, because the scene methods read the decimal
        // count from the cache rather than from queryMap.
        DiagnosisLocalCache.put(SYS_PARAM_DECIMALPOINT,decimalpoint);
        queryMap.put("decimalpoint",decimalpoint);
        String sceneType = String.valueOf(params.getOrDefault("sceneType", "1"));
        String indexLabel = (String)queryMap.get("indexLabel");
        String indexType = (String)queryMap.get("indexType");
        Map<String, Object> map = null;
        StopWatch stopWatch = new StopWatch(ResManager.loadKDString("耗时统计", "IndexDynamicCalculation_0", "macc-iba-business", new Object[0]));
        stopWatch.start();
        if (SceneTypeEnum.INDEX_QUERY.getValue().equals(sceneType)) {
            map = queryIndexInfo(queryMap);
            // The "indexLabel" key carries the indicator type and "askIndexName" the resolved
            // label; the latter replaces the askIndexName the scene method put in.
            map.put("indexLabel",indexType);
            map.put("askIndexName",indexLabel);
            map.put("indexId",queryMap.get("fgptasIndexId"));
            logger.info("<cwzdfx>--指标查询耗时：{}", stopWatch);
            stopWatch.reset();
        } else if (SceneTypeEnum.INDEX_ANALYZE.getValue().equals(sceneType)) {
            map = analysisIndexInfo(queryMap);
            map.put("indexLabel",indexType);
            map.put("askIndexName",indexLabel);
            logger.info("<cwzdfx>--指标分析耗时：{}", stopWatch);
            stopWatch.reset();
        } else if (SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue().equals(sceneType)) {
            map = sixAbilities(queryMap);
            logger.info("<cwzdfx>--六大能力耗时：{}", stopWatch);
            stopWatch.reset();
        } else if(SceneTypeEnum.DIAGNOSIS.getValue().equals(sceneType)){
            map = overallAnalysis(queryMap);
            logger.info("<cwzdfx>--整体诊断分析耗时：{}", stopWatch);
            stopWatch.reset();
        }else if(SceneTypeEnum.TAGS.getValue().equals(sceneType)){
            map = queryIndexByTag(queryMap);
            logger.info("<cwzdfx>--一利五律根据标签查询指标耗时：{}", stopWatch);
            stopWatch.reset();
        }
        // An unmatched sceneType, or a scene method that returned null, gives an empty map that
        // still receives sceneType and drawOrNot.
        map = Optional.ofNullable(map).orElseGet(() -> new HashMap<>(1));
        map.put("sceneType", sceneType);
        logger.info("<cwzdfx>--查询插件入参：{}, 返回结果：{}", JSON.toJSONString(params), map.size());
        Boolean drawOrNot = Boolean.valueOf(String.valueOf(params.get("drawOrNot")));
        map.put("drawOrNot", drawOrNot);//是否绘图
        return map;
    }

    /**
     * Tag scene: like the analysis scene but without a change-type filter, and with empty index
     * and dimension arguments to the common calculation.
     */
    private static Map<String, Object> queryIndexByTag(Map<String, Object> queryMap) {
        List<String> combineIds = (List<String>) Optional.ofNullable(queryMap.get("combineIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorYearPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> combineNames = (List<String>) Optional.ofNullable(queryMap.get("combineNames")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodNames = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodNames")).orElseGet(() -> Collections.emptyList());
        List<String> samePeriodName = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodNames")).orElseGet(() -> Collections.emptyList());
        String indexName = String.valueOf(Optional.ofNullable(queryMap.get("indexName")).orElseGet(() -> ""));
        String changeType = String.valueOf(Optional.ofNullable(queryMap.get("changeType")).orElseGet(() -> ""));
        String lastYearChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastYearChangeType")).orElseGet(() -> ""));
        String lastChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastChangeType")).orElseGet(() -> ""));
        String industry = String.valueOf(Optional.ofNullable(queryMap.get("industryNumber")).orElseGet(() -> ""));
        // Decimal count from the cache that query filled, defaulting to 2.
        Object deobj = DiagnosisLocalCache.getObject(SYS_PARAM_DECIMALPOINT);
        int decimalpoint = 2;
        if(!Objects.isNull(deobj)){
            decimalpoint = Integer.parseInt(deobj.toString());
        }
        Map<String,Object> finalMap = new HashMap<>(1);
        List<IndexExcelDTO> baseIndexAllList = IndexQueryUtil.assemblyIndex(queryMap);
        String orgName = String.valueOf(Optional.ofNullable(queryMap.get("orgNumber")).orElseGet(() -> ""));
        // Rows carrying an error code are kept aside for reporting and removed from the
        // calculation input.
        List<IndexExcelDTO> errorIndex = baseIndexAllList.stream().filter(e -> StringUtils.isNotEmpty(e.getErrorCode())).collect(Collectors.toList());
        baseIndexAllList = baseIndexAllList.stream().filter(e -> StringUtils.isEmpty(e.getErrorCode())).collect(Collectors.toList());
        List<IndexExcelDTO> indexExcelDTOS = indexSort(baseIndexAllList);
        // orgName here holds the organization number, so only that organization's rows come back,
        // while ranks and medians are still computed over the whole industry.
        List<IndexExcelDTO> currentInexDTOs = indIndexCommonCalculate(indexExcelDTOS, combineIds, priorPeriodIds, priorYearPeriodIds, "", "", orgName, industry, decimalpoint);
        if(currentInexDTOs.size()==0){
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            // NOT_FIND when no rows failed, NEED_MSG when failed rows can explain the empty result
            // through their descriptions.
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        List<IndexExcelDTO> currentIndexs = currentInexDTOs.stream().filter(e -> combineIds.contains(e.getPeriod())).collect(Collectors.toList());
        if (currentIndexs.size()==0) {
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        List<Map<String, Object>> finalIndexList = new ArrayList<>(1);
        for(int i = 0 ; i < currentIndexs.size() ; i ++){
            IndexExcelDTO dto = currentIndexs.get(i);
            // Every remaining row's period is in combineIds, so indexOf is non-negative and picks
            // the aligned display name.
            int index = combineIds.indexOf(dto.getPeriod());
            String periodName = combineNames.get(index);
            Map<String,Object> dtoMap = handleIndexMapBack(dto, periodName, decimalpoint);
            finalIndexList.add(dtoMap);
        }
        // Error rows are reported after the data rows in the same list.
        handleErrorIndexMapBack(finalIndexList,errorIndex);
        finalMap.put("askIndexName",indexName);
        finalMap.put("index",finalIndexList);
        handlePeriodBack(finalMap,combineNames,priorPeriodNames,samePeriodName);
        return finalMap;
    }

    /**
     * Query scene: returns a reduced field set per current row plus a line chart of actual values
     * over the chart periods.
     */
    private static Map<String, Object> queryIndexInfo(Map<String, Object> queryMap) {
        List<String> combineIds = (List<String>) Optional.ofNullable(queryMap.get("combineIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorYearPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> combineNames = (List<String>) Optional.ofNullable(queryMap.get("combineNames")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodNames = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodNames")).orElseGet(() -> Collections.emptyList());
        List<String> samePeriodName = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodNames")).orElseGet(() -> Collections.emptyList());
        String indexName = String.valueOf(Optional.ofNullable(queryMap.get("indexName")).orElseGet(() -> ""));
        String changeType = String.valueOf(Optional.ofNullable(queryMap.get("changeType")).orElseGet(() -> ""));
        String lastYearChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastYearChangeType")).orElseGet(() -> ""));
        String lastChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastChangeType")).orElseGet(() -> ""));
        String chartChangeType = String.valueOf(Optional.ofNullable(queryMap.get("chartChangeType")).orElseGet(() -> ""));
        String industry = String.valueOf(Optional.ofNullable(queryMap.get("industryNumber")).orElseGet(() -> ""));
        List<String> auxiliaryChartIds = (List<String>) Optional.ofNullable(queryMap.get("auxiliaryChartIds")).orElseGet(() -> Collections.emptyList());
        List<String> auxiliaryChartNames = (List<String>) Optional.ofNullable(queryMap.get("auxiliaryChartNames")).orElseGet(() -> Collections.emptyList());
        Object deobj = DiagnosisLocalCache.getObject(SYS_PARAM_DECIMALPOINT);
        int decimalpoint = 2;
        if(!Objects.isNull(deobj)){
            decimalpoint = Integer.parseInt(deobj.toString());
        }
        Map<String,Object> finalMap = new HashMap<>(1);
        List<IndexExcelDTO> baseIndexAllList = IndexQueryUtil.assemblyIndex(queryMap);
        String orgName = String.valueOf(Optional.ofNullable(queryMap.get("orgNumber")).orElseGet(() -> ""));
        List<IndexExcelDTO> errorIndex = baseIndexAllList.stream().filter(e -> StringUtils.isNotEmpty(e.getErrorCode())).collect(Collectors.toList());
        baseIndexAllList = baseIndexAllList.stream().filter(e -> StringUtils.isEmpty(e.getErrorCode())).collect(Collectors.toList());
        List<IndexExcelDTO> indexExcelDTOS = indexSort(baseIndexAllList);
        // Passes the organization number so only that organization's rows are returned; ranks
        // still use the whole peer groups.
        List<IndexExcelDTO> currentInexDTOs = indIndexCommonCalculate(indexExcelDTOS, combineIds, priorPeriodIds, priorYearPeriodIds, indexName, "", orgName, industry, decimalpoint);
        if(currentInexDTOs.size()==0){//一条都查不到
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        // Beyond the period, each returned row must have the requested change type.
        List<IndexExcelDTO> currentIndexs = currentInexDTOs.stream().filter(e -> combineIds.contains(e.getPeriod()) && changeType.equals(e.getChangeType())).collect(Collectors.toList());
        if (currentIndexs.size()==0) {//不存在与该期间名称和统计类型的指标
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        List<Map<String, Object>> finalIndexList = new ArrayList<>(1);
        for(int i = 0 ; i < currentIndexs.size() ; i ++){
            IndexExcelDTO dto = currentIndexs.get(i);
            Map<String,Object> map = new HashMap<>(1);
            int index = combineIds.indexOf(dto.getPeriod());
            String periodName = combineNames.get(index);
            map.put("dimension", dto.getDimension());
            map.put("index", dto.getIndex());
            map.put("industry", dto.getIndustryName());
            map.put("changeType",dto.getChangeType());
            map.put("sceneType", SceneTypeEnum.INDEX_QUERY.getValue());
            map.put("orgnazition", dto.getOrgnazitionName());
            map.put("period", periodName);
            map.put("actualValue", dto.getActualValue());
            map.put("budgetTargetValue", dto.getBudgetTargetValue());
            map.put("indexYearGrowRate", dto.getIndexYearGrowRate());
            map.put("indexMonthGrowRate", dto.getIndexMonthGrowRate());
            map.put("indexBudgetExcuteRate", dto.getIndexBudgetExcuteRate());
            map.put("regulatoryObjectives", dto.getRegulatoryObjectives());
            map.put("indexEvaluationType", dto.getIndexEvaluationType());
            map.put("indexIndustryRank",dto.getIndexIndustryRank());
            map.put("chartunit",dto.getChartunit());
            map.put("suffixunit",dto.getSuffixUnit());

            // Derived-index values are rounded and filled before the list is read.
            buildDrive(dto,decimalpoint);
            map.put("deriveIndex",dto.getDeriveIndex());
            finalIndexList.add(map);
        }
        List<Map<String,String>> historyList = new ArrayList<>(1);
        if(auxiliaryChartIds.size() > 0){
            // Chart points come from the sorted rows before calculation, filtered by chart period
            // and chart change type but not by organization. For each chart period the first match
            // in indexSort order supplies the value, and periods without a match are skipped.
            List<IndexExcelDTO> collect = indexExcelDTOS.stream().filter(v -> auxiliaryChartIds.contains(v.getPeriod()) && v.getChangeType().equals(chartChangeType)).collect(Collectors.toList());
            for(int j = 0 ; j < auxiliaryChartIds.size() ; j ++){
                String period = auxiliaryChartIds.get(j);
                List<IndexExcelDTO> filterList = collect.stream().filter(e -> period.equals(e.getPeriod())).collect(Collectors.toList());
                if(filterList.size()==0){
                    continue;
                }
                IndexExcelDTO firstDto = filterList.get(0);
                String actualvalue = firstDto.getActualValue();
                Map<String, String> chartMap = new HashMap<>(1);
                chartMap.put("label", auxiliaryChartNames.get(j));
                chartMap.put("value",actualvalue);
                historyList.add(chartMap);
            }
        }
        finalMap.put("askIndexName",indexName);
        finalMap.put("index", finalIndexList);
        finalMap.put("chart", historyList);
        handlePeriodBack(finalMap, combineNames, priorPeriodNames, samePeriodName);
        return finalMap;
    }
    /**
     * Analysis scene: full row maps for the organization's current rows with the requested change
     * type, plus an actual-value line chart over the chart periods.
     */
    private static Map<String, Object> analysisIndexInfo(Map<String, Object> queryMap) {
        List<String> combineIds = (List<String>) Optional.ofNullable(queryMap.get("combineIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorYearPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> combineNames = (List<String>) Optional.ofNullable(queryMap.get("combineNames")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodNames = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodNames")).orElseGet(() -> Collections.emptyList());
        List<String> samePeriodName = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodNames")).orElseGet(() -> Collections.emptyList());
        String dimension = String.valueOf(Optional.ofNullable(queryMap.get("dimension")).orElseGet(() -> ""));
        String indexName = String.valueOf(Optional.ofNullable(queryMap.get("indexName")).orElseGet(() -> ""));
        String changeType = String.valueOf(Optional.ofNullable(queryMap.get("changeType")).orElseGet(() -> ""));
        String lastYearChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastYearChangeType")).orElseGet(() -> ""));
        String lastChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastChangeType")).orElseGet(() -> ""));
        String chartChangeType = String.valueOf(Optional.ofNullable(queryMap.get("chartChangeType")).orElseGet(() -> ""));
        String industry = String.valueOf(Optional.ofNullable(queryMap.get("industryNumber")).orElseGet(() -> ""));
        List<String> auxiliaryChartIds = (List<String>) Optional.ofNullable(queryMap.get("auxiliaryChartIds")).orElseGet(() -> Collections.emptyList());
        List<String> auxiliaryChartNames = (List<String>) Optional.ofNullable(queryMap.get("auxiliaryChartNames")).orElseGet(() -> Collections.emptyList());
        Object deobj = DiagnosisLocalCache.getObject(SYS_PARAM_DECIMALPOINT);
        int decimalpoint = 2;
        if(!Objects.isNull(deobj)){
            decimalpoint = Integer.parseInt(deobj.toString());
        }
        Map<String,Object> finalMap = new HashMap<>(1);
        // When a dimension is given, the index argument of the common calculation is blank.
        String indexNameCopy = indexName;
        if(StringUtils.isNotEmpty(dimension)){
            indexNameCopy = "";
        }
        List<IndexExcelDTO> baseIndexAllList = IndexQueryUtil.assemblyIndex(queryMap);
        String orgName = String.valueOf(Optional.ofNullable(queryMap.get("orgNumber")).orElseGet(() -> ""));
        List<IndexExcelDTO> errorIndex = baseIndexAllList.stream().filter(e -> StringUtils.isNotEmpty(e.getErrorCode())).collect(Collectors.toList());
        baseIndexAllList = baseIndexAllList.stream().filter(e -> StringUtils.isEmpty(e.getErrorCode())).collect(Collectors.toList());
        List<IndexExcelDTO> indexExcelDTOS = indexSort(baseIndexAllList);
        List<IndexExcelDTO> currentIndexDTOS = indIndexCommonCalculate(indexExcelDTOS, combineIds, priorPeriodIds, priorYearPeriodIds, indexNameCopy,dimension, orgName, industry, decimalpoint);
        if(currentIndexDTOS.size()==0){
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        // Only current-period rows with the requested change type are returned.
        List<IndexExcelDTO> currentIndexs = currentIndexDTOS.stream().filter(e -> combineIds.contains(e.getPeriod()) && changeType.equals(e.getChangeType())).collect(Collectors.toList());
        if (currentIndexs.size()==0) {
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        List<Map<String, Object>> finalIndexList = new ArrayList<>(1);
        for(int i = 0 ; i < currentIndexs.size() ; i ++){
            IndexExcelDTO dto = currentIndexs.get(i);
            int index = combineIds.indexOf(dto.getPeriod());
            String periodName = combineNames.get(index);
            Map<String,Object> dtoMap = handleIndexMapBack(dto, periodName, decimalpoint);
            finalIndexList.add(dtoMap);
        }
        handleErrorIndexMapBack(finalIndexList,errorIndex);
        finalMap.put("index",finalIndexList);
        finalMap.put("askIndexName",indexName);
        // 返回折线图数据
        List<Map<String,String>> historyList = new ArrayList<>(1);
        if(auxiliaryChartIds.size() > 0){
            // Same chart rule as the query scene: first row per chart period in indexSort order,
            // not filtered by organization.
            List<IndexExcelDTO> collect = indexExcelDTOS.stream().filter(v -> auxiliaryChartIds.contains(v.getPeriod()) && v.getChangeType().equals(chartChangeType)).collect(Collectors.toList());
            for(int j = 0 ; j < auxiliaryChartIds.size() ; j ++){
                String period = auxiliaryChartIds.get(j);
                List<IndexExcelDTO> filterList = collect.stream().filter(e -> period.equals(e.getPeriod())).collect(Collectors.toList());
                if(filterList.size()==0){
                    continue;
                }
                IndexExcelDTO firstDto = filterList.get(0);
                String actualvalue = firstDto.getActualValue();
                Map<String, String> map = new HashMap<>(1);
                map.put("label", auxiliaryChartNames.get(j));
                map.put("value",actualvalue);
                historyList.add(map);
            }
        }
        finalMap.put("chart", historyList);
        // 期间名称
        handlePeriodBack(finalMap,combineNames,priorPeriodNames,samePeriodName);
        return finalMap;
    }
    /**
     * 企业能力查询
     * 历史指标 要实际值、同比、环比，目标值完成率、监管目标、监管目标实现率、行业排名、行业排名变化、行业排名增长率、行业中位数、行业中位数同比变化率
     * 企业各项能力维度、总体能力、行业排名、行业排名变化、行业排名变化率、本期是否含单点
     * @param queryMap
     * @return
     */
    private static Map<String, Object> sixAbilities(Map<String, Object> queryMap) {
        // Ability scene flow: calculate every organization's rows for current, prior and
        // prior-year periods, turn them into per-dimension weighted scores, rank those within each
        // dimension, period and change type, then compare the requested organization's current
        // scores with its prior and prior-year scores.
        long start = System.currentTimeMillis();
        List<String> combineIds = (List<String>) Optional.ofNullable(queryMap.get("combineIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorYearPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> combineNames = (List<String>) Optional.ofNullable(queryMap.get("combineNames")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodNames = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodNames")).orElseGet(() -> Collections.emptyList());
        List<String> samePeriodName = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodNames")).orElseGet(() -> Collections.emptyList());
        String indexName = String.valueOf(Optional.ofNullable(queryMap.get("indexName")).orElseGet(() -> ""));
        String changeType = String.valueOf(Optional.ofNullable(queryMap.get("changeType")).orElseGet(() -> ""));
        String lastYearChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastYearChangeType")).orElseGet(() -> ""));
        String lastChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastChangeType")).orElseGet(() -> ""));
        String chartChangeType = String.valueOf(Optional.ofNullable(queryMap.get("chartChangeType")).orElseGet(() -> ""));
        String industry = String.valueOf(Optional.ofNullable(queryMap.get("industryNumber")).orElseGet(() -> ""));
        List<String> auxiliaryChartIds = (List<String>) Optional.ofNullable(queryMap.get("auxiliaryChartIds")).orElseGet(() -> Collections.emptyList());
        List<String> auxiliaryChartNames = (List<String>) Optional.ofNullable(queryMap.get("auxiliaryChartNames")).orElseGet(() -> Collections.emptyList());
        long queryStart = System.currentTimeMillis();
        //小数位数
        Object deobj = DiagnosisLocalCache.getObject(SYS_PARAM_DECIMALPOINT);
        int decimalpoint;
        if (!Objects.isNull(deobj)) {
            decimalpoint = Integer.parseInt(deobj.toString());
        } else {
            decimalpoint = 2;
        }
        Map<String,Object> finalMap = new HashMap<>(1);
        List<IndexExcelDTO> baseIndexAllList = IndexQueryUtil.assemblyIndex(queryMap);
        String orgName = String.valueOf(Optional.ofNullable(queryMap.get("orgNumber")).orElseGet(() -> ""));
        List<IndexExcelDTO> errorIndex = baseIndexAllList.stream().filter(e -> StringUtils.isNotEmpty(e.getErrorCode())).collect(Collectors.toList());
        baseIndexAllList = baseIndexAllList.stream().filter(e -> StringUtils.isEmpty(e.getErrorCode())).collect(Collectors.toList());
        // Stops early when no usable rows remain, before any calculation.
        if (baseIndexAllList.size() == 0) {
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        List<IndexExcelDTO> indexAllList = indexSort(baseIndexAllList);
        List<IndexExcelDTO> allChartIndustryIndexList = new ArrayList<>(8);
        // Chart rows are picked from the sorted list before calculation and recalculated
        // separately further down.
        if(auxiliaryChartIds.size()>0){
            allChartIndustryIndexList = indexAllList.stream().filter(v -> auxiliaryChartIds.contains(v.getPeriod()) && v.getChangeType().equals(chartChangeType)).collect(Collectors.toList());
        }
        // The organization argument is empty, so all organizations in the industry are calculated;
        // the peer scores below need them.
        List<IndexExcelDTO> indexList = indIndexCommonCalculate(indexAllList, combineIds, priorPeriodIds, priorYearPeriodIds, "", indexName, "", industry, decimalpoint);
        List<IndexExcelDTO> indexListByorg = indexList.stream().filter(e -> orgName.equals(e.getOrgnazition())).collect(Collectors.toList());
        if (indexListByorg.size() == 0) {
            logger.warn(String.format("<cwzdfx>--查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        // Keeps one row per period, industry, dimension, change type, organization and index, the
        // first in list order, so duplicates are reported once.
        Map<String, List<IndexExcelDTO>> listMap = indexListByorg.stream().collect(Collectors.groupingBy(e -> e.getPeriod() + "-" + e.getIndustry() + "-" + e.getDimension() + "-" + e.getChangeType() + "-" + e.getOrgnazition() + "-" + e.getIndex()));
        List<IndexExcelDTO> indexReturnList = new ArrayList<>(8);
        Set<Map.Entry<String, List<IndexExcelDTO>>> listEntrySet = listMap.entrySet();
        for (Map.Entry<String, List<IndexExcelDTO>> entry : listEntrySet) {
            indexReturnList.add(entry.getValue().get(0));
        }
        // Prior and prior-year periods are calculated as their own current periods with no
        // comparisons of their own; they only supply ability scores for those periods.
        List<IndexExcelDTO> lastIndexAllList = indIndexCommonCalculate(indexAllList, priorPeriodIds, Collections.emptyList(), Collections.emptyList(), "", indexName, "", industry, decimalpoint);
        List<IndexExcelDTO> lastYearIndexAllList = indIndexCommonCalculate(indexAllList, priorYearPeriodIds, Collections.emptyList(), Collections.emptyList(), "", indexName, "", industry, decimalpoint);
        long queryFinish = System.currentTimeMillis();
        long timeElapsed = queryFinish - queryStart;
        logger.info(String.format("<cwzdfx>--六大能力查询当期【%s】上期【%s】同期【%s】指标并计算耗时：%s；", combineIds, priorPeriodIds, priorYearPeriodIds, timeElapsed));
        List<Map<String, Object>> indexBackList = new ArrayList<>(1);
        for (int i = 0; i < indexReturnList.size(); i++) {
            int index = combineIds.indexOf(indexReturnList.get(i).getPeriod());
            indexBackList.add(handleIndexMapBack(indexReturnList.get(i), combineNames.get(index), decimalpoint));
        }
        handleErrorIndexMapBack(indexBackList, errorIndex);
        finalMap.put("index", indexBackList);

        long calStart = System.currentTimeMillis();
        List<IndexExcelDTO> allIndexList = new ArrayList<>(indexList.size() + lastIndexAllList.size() + lastYearIndexAllList.size());
        allIndexList.addAll(indexList);
        allIndexList.addAll(lastIndexAllList);
        allIndexList.addAll(lastYearIndexAllList);
        // Scores every organization per dimension and period across all three period sets, then
        // sorts the entries before ranking.
        List<EnterpriseDimensionDTO> BasellEnterDimension = sameIndustryAbCal(allIndexList, decimalpoint);
        EnterpriseDimensionCalculation.sameSort(BasellEnterDimension);

        //按维度+期间+变动类型分组计算行业排名
        List<EnterpriseDimensionDTO> allEnterDimension = new ArrayList<>(BasellEnterDimension.size());
        // Rank is computed within each dimension, period and change type group, and the ranked
        // groups are gathered back into one list.
        Map<String, List<EnterpriseDimensionDTO>> collect = BasellEnterDimension.stream().collect(Collectors.groupingBy(e -> e.getDimension() + e.getPeriod() + e.getChangeType()));
        collect.forEach((k, v) -> {
            EnterpriseDimensionCalculation.comDimensionWeightedScoreIndustryRankSimFn(v, decimalpoint);
            allEnterDimension.addAll(v);
        });
        // The requested organization's entries are split into current, prior and prior-year sets
        // for comparison.
        List<EnterpriseDimensionDTO> abilities = allEnterDimension.stream().filter(e -> orgName.equals(e.getOrgnazition()) && combineIds.contains(e.getPeriod())).collect(Collectors.toList());
        List<EnterpriseDimensionDTO> lastAbilities = allEnterDimension.stream().filter(e -> orgName.equals(e.getOrgnazition()) && priorPeriodIds.contains(e.getPeriod())).collect(Collectors.toList());
        List<EnterpriseDimensionDTO> lastYearAbilities = allEnterDimension.stream().filter(e -> orgName.equals(e.getOrgnazition()) && priorYearPeriodIds.contains(e.getPeriod())).collect(Collectors.toList());
        if(abilities.size()==0){
            //当前期间不存在能力，不能算同比，直接返回
            logger.error(String.format("<cwzdfx>--当前企业能力不存在%1$s,%2$s,%3$s,%4$s,%5$s", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        // Peer lists keyed by period, dimension and change type, passed to dimensionCalculation
        // for industry comparison.
        Map<String, List<EnterpriseDimensionDTO>> sameDtoMap = allEnterDimension.stream().collect(Collectors.groupingBy(e -> e.getPeriod() + e.getDimension() + e.getChangeType()));
        List<Map<String, Object>> abilitiesBackList = new ArrayList<>(1);
        for (EnterpriseDimensionDTO abdto : abilities) {
            // Prior periods pair with current periods by position, so a non-empty priorPeriodIds
            // must be at least as long as combineIds, or get throws IndexOutOfBoundsException.
            int index = combineIds.indexOf(abdto.getPeriod());
            EnterpriseDimensionDTO lastDto = null;
            if (!priorPeriodIds.isEmpty()) {
                String priorPeriod = priorPeriodIds.get(index);
                // The first prior entry with the same dimension in the paired prior period becomes
                // the comparison base; none leaves lastDto null.
                List<EnterpriseDimensionDTO> lastCollect = lastAbilities.stream().filter(e -> e.getDimension().equals(abdto.getDimension()) && priorPeriod.equals(e.getPeriod())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(priorPeriodIds) && !CollectionUtils.isEmpty(lastCollect)) {
                    lastDto = lastCollect.get(0);
                }
            }
            EnterpriseDimensionDTO sameDto = null;
            if (!priorYearPeriodIds.isEmpty()) {
                String priorPeriod = priorYearPeriodIds.get(index);
                List<EnterpriseDimensionDTO> lastYearCollect = lastYearAbilities.stream().filter(e -> e.getDimension().equals(abdto.getDimension()) && priorPeriod.equals(e.getPeriod())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(lastYearCollect)) {
                    sameDto = lastYearCollect.get(0);
                }
            }
            List<EnterpriseDimensionDTO> sameIndustryList = sameDtoMap.get(abdto.getPeriod() + abdto.getDimension() + abdto.getChangeType());
            EnterpriseDimensionCalculation.dimensionCalculation(abdto, lastDto, sameDto, sameIndustryList, decimalpoint);
            Map<String,Object> abilitiesBack = handleAbilitiesMapBack(abdto,combineNames.get(index));
            abilitiesBack.put("dimension",abdto.getDimension());
            abilitiesBackList.add(abilitiesBack);
        }
        finalMap.put("abilities", abilitiesBackList);
        long calFinish = System.currentTimeMillis();
        long calTime = calFinish - calStart;
        logger.info(String.format("<cwzdfx>--计算企业能力【%s】计算耗时：%s；", combineIds, calTime));

        //折线图
        long chartStart = System.currentTimeMillis();
        List<Map<String, String>> historyList = new ArrayList<>(1);
        // Chart points need both requested chart periods and rows found for them.
        if (auxiliaryChartIds.size() > 0 && allChartIndustryIndexList.size() > 0) {
            List<IndexExcelDTO> currentChartIndustryIndexList = indIndexCommonCalculate(allChartIndustryIndexList, auxiliaryChartIds, Collections.emptyList(), Collections.emptyList(), "", indexName, "", industry, decimalpoint);
            for (int j = 0; j < auxiliaryChartIds.size(); j++) {
                String period = auxiliaryChartIds.get(j);
                List<IndexExcelDTO> chartIndexList = currentChartIndustryIndexList.stream().filter(e -> orgName.equals(e.getOrgnazition()) && period.equals(e.getPeriod())).collect(Collectors.toList());
                IndexAnalysisDimensionCalculation.orgSingleDimensionScoreFn(chartIndexList, decimalpoint);
                List<EnterpriseDimensionDTO> sameIndustryList;
                // A chart period outside the current, prior and prior-year sets has no ranked
                // scores yet, so its industry scores are built and ranked from that period's rows
                // alone; otherwise the ranked entries already in allEnterDimension are reused.
                if (!combineIds.contains(period) && !priorPeriodIds.contains(period) && !priorYearPeriodIds.contains(period)) {
                    List<IndexExcelDTO> chartIndustryIndexList = currentChartIndustryIndexList.stream().filter(e -> period.equals(e.getPeriod())).collect(Collectors.toList());
                    sameIndustryList = sameIndustryAbCal(chartIndustryIndexList, decimalpoint);
                    EnterpriseDimensionCalculation.sameSort(sameIndustryList);
                    EnterpriseDimensionCalculation.comDimensionWeightedScoreIndustryRankSimFn(sameIndustryList, decimalpoint);
                } else {
                    sameIndustryList = allEnterDimension.stream().filter(e -> period.equals(e.getPeriod())).collect(Collectors.toList());
                }
                List<EnterpriseDimensionDTO> enterpriseDimensions = sameIndustryList.stream().filter(e -> orgName.equals(e.getOrgnazition())).collect(Collectors.toList());
                if (enterpriseDimensions.size() == 0) {
                    continue;
                }
                EnterpriseDimensionDTO chartedd = enterpriseDimensions.get(0);
                // Chart points are computed without prior or prior-year entries, using only the
                // period's own industry list.
                EnterpriseDimensionCalculation.dimensionCalculation(chartedd, null, null, sameIndustryList, decimalpoint);
                Map<String, String> last = new HashMap<>(4);
                last.put("label", auxiliaryChartNames.get(j));
                last.put("value", chartedd.getComWeightedScore());
                last.put("rank", chartedd.getComWeightedScoreIndustryRank());
                last.put("rate", chartedd.getComWeightedScoreIndustryRankRate());
                historyList.add(last);
            }
        }
        // Points are returned in the reverse of the chart period order.
        Collections.reverse(historyList);
        finalMap.put("chart", historyList);
        handlePeriodBack(finalMap, combineNames, priorPeriodNames, samePeriodName);
        long finish = System.currentTimeMillis();
        long chartTime = finish - chartStart;
        logger.info(String.format("<cwzdfx>--企业能力分析图表【%s】计算耗时：%s；", combineIds, chartTime));
        long time = finish - start;
        logger.info(String.format("<cwzdfx>--企业能力分析total当期【%s】计算耗时：%s；", combineIds, time));
        return finalMap;
    }

    /**
     * 整体诊断分析
     * @param queryMap
     * @return
     */
    private static Map<String, Object> overallAnalysis(Map<String, Object> queryMap) {
        // Overall scene: like the ability scene, but rows of the dimension named by the localized
        // "other" string are excluded, and for each current period it also totals each
        // organization's dimension scores and compares the requested organization's total with its
        // prior and prior-year totals.
        List<String> combineIds = (List<String>) Optional.ofNullable(queryMap.get("combineIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> priorYearPeriodIds = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodIds")).orElseGet(() -> Collections.emptyList());
        List<String> combineNames = (List<String>) Optional.ofNullable(queryMap.get("combineNames")).orElseGet(() -> Collections.emptyList());
        List<String> priorPeriodNames = (List<String>) Optional.ofNullable(queryMap.get("priorPeriodNames")).orElseGet(() -> Collections.emptyList());
        List<String> samePeriodName = (List<String>) Optional.ofNullable(queryMap.get("priorYearPeriodNames")).orElseGet(() -> Collections.emptyList());
        String indexName = String.valueOf(Optional.ofNullable(queryMap.get("indexName")).orElseGet(() -> ""));
        String changeType = String.valueOf(Optional.ofNullable(queryMap.get("changeType")).orElseGet(() -> ""));
        String lastYearChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastYearChangeType")).orElseGet(() -> ""));
        String lastChangeType = String.valueOf(Optional.ofNullable(queryMap.get("lastChangeType")).orElseGet(() -> ""));
        String chartChangeType = String.valueOf(Optional.ofNullable(queryMap.get("chartChangeType")).orElseGet(() -> ""));
        String industry = String.valueOf(Optional.ofNullable(queryMap.get("industryNumber")).orElseGet(() -> ""));
        List<String> auxiliaryChartIds = (List<String>) Optional.ofNullable(queryMap.get("auxiliaryChartIds")).orElseGet(() -> Collections.emptyList());
        List<String> auxiliaryChartNames = (List<String>) Optional.ofNullable(queryMap.get("auxiliaryChartNames")).orElseGet(() -> Collections.emptyList());
        Object deobj = DiagnosisLocalCache.getObject(SYS_PARAM_DECIMALPOINT);
        int decimalpoint;
        if (!Objects.isNull(deobj)) {
            decimalpoint = Integer.parseInt(deobj.toString());
        } else {
            decimalpoint = 2;
        }
        Map<String, Object> finalMap = new HashMap<>(1);
        StopWatch sw = new StopWatch();
        StopWatch sw1 = new StopWatch();
        sw.start();
        sw1.start();
        List<IndexExcelDTO> baseIndexAllList = IndexQueryUtil.assemblyIndex(queryMap);
        logger.info("<cwzdfx>--整体诊断分析查询耗时:{}" , sw);
        sw.reset();
        sw.start();
        String orgName = String.valueOf(Optional.ofNullable(queryMap.get("orgNumber")).orElseGet(() -> ""));
        List<IndexExcelDTO> errorIndex = baseIndexAllList.stream().filter(e -> StringUtils.isNotEmpty(e.getErrorCode())).collect(Collectors.toList());
        // Rows in the localized "other" dimension take no part in the overall calculation.
        baseIndexAllList = baseIndexAllList.stream().filter(e -> StringUtils.isEmpty(e.getErrorCode())).filter(e -> !e.getDimension().equals(ResManager.loadKDString("其他", "IndexDynamicCalculation_6", "macc-iba-business", new Object[0]))).collect(Collectors.toList());
        List<IndexExcelDTO> indexAllList = indexSort(baseIndexAllList);
        logger.info("<cwzdfx>--整体诊断分析排序耗时:{}", sw);
        sw.reset();
        sw.start();
        // Organization and index arguments are empty, so the whole industry is calculated for the
        // current periods.
        List<IndexExcelDTO> currentIndexDTOS = indIndexCommonCalculate(indexAllList, combineIds, priorPeriodIds, priorYearPeriodIds, "", "", "", industry, decimalpoint);
        if(currentIndexDTOS.size()==0){
            logger.error(String.format("查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        List<IndexExcelDTO> lastIndexAllList = indexAllList.stream().filter(v -> priorPeriodIds.contains(v.getPeriod()) && v.getChangeType().equals(lastChangeType)).collect(Collectors.toList());
        // The prior periods are calculated as current periods with no comparisons, over all rows;
        // the same follows for the prior-year periods.
        lastIndexAllList = indIndexCommonCalculate(indexAllList, priorPeriodIds, Collections.emptyList(), Collections.emptyList(), "", "", "", industry, decimalpoint);
        List<IndexExcelDTO> lastYearIndexAllList = indexAllList.stream().filter(v -> priorYearPeriodIds.contains(v.getPeriod()) && v.getChangeType().equals(lastYearChangeType)).collect(Collectors.toList());
        lastYearIndexAllList = indIndexCommonCalculate(indexAllList, priorYearPeriodIds, Collections.emptyList(), Collections.emptyList(), "", "", "", industry, decimalpoint);
        // The organization must have current rows, or the result is an error.
        List<IndexExcelDTO> indexList = currentIndexDTOS.stream().filter(e -> orgName.equals(e.getOrgnazition())).collect(Collectors.toList());
        if (indexList.size()==0) {
            logger.error(String.format("查不到指标【%1$s】期间【%2$s】变动类型【%3$s】公司【%4$s】行业【%5$s】", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        logger.info(String.format("<cwzdfx>--整体诊断分析查询当期【%s】上期【%s】同期【%s】指标并计算耗时：%s；", combineIds, priorPeriodIds, priorYearPeriodIds, sw));
        sw.reset();
        sw.start();
        List<Map<String, Object>> indexBackList = new ArrayList<>(1);
        for(int i = 0 ; i < indexList.size() ; i ++){
            int index = combineIds.indexOf(indexList.get(i).getPeriod());
            indexBackList.add(handleIndexMapBack(indexList.get(i), combineNames.get(index), decimalpoint));
        }
        handleErrorIndexMapBack(indexBackList,errorIndex);
        finalMap.put("index", indexBackList);

        List<IndexExcelDTO> allIndexList = new ArrayList<>(currentIndexDTOS.size() + lastIndexAllList.size() + lastYearIndexAllList.size());
        allIndexList.addAll(currentIndexDTOS);
        allIndexList.addAll(lastIndexAllList);
        allIndexList.addAll(lastYearIndexAllList);
        sw.reset();
        sw.start();
        Map<String, List<IndexExcelDTO>> collect1 = allIndexList.stream().collect(Collectors.groupingBy(e -> e.getDimension()));

        // Dimension scores are built from current, prior and prior-year rows together, then sorted
        // before ranking.
        List<EnterpriseDimensionDTO> BasellEnterDimension = sameIndustryAbCal(allIndexList, decimalpoint);
        EnterpriseDimensionCalculation.sameSort(BasellEnterDimension);
        logger.info(String.format("<cwzdfx>--整体分析中-六大能力排序耗时：%s；", sw));
        //按维度+期间+变动类型分组计算行业排名
        List<EnterpriseDimensionDTO> allEnterDimension = new ArrayList<>(BasellEnterDimension.size());
        Map<String, List<EnterpriseDimensionDTO>> collect2 = BasellEnterDimension.stream().collect(Collectors.groupingBy(e -> e.getDimension() + e.getPeriod() + e.getChangeType()));
        collect2.forEach((k,v) -> {
            EnterpriseDimensionCalculation.comDimensionWeightedScoreIndustryRankSimFn(v, decimalpoint);
            allEnterDimension.addAll(v);
        });
        List<EnterpriseDimensionDTO> abilities = allEnterDimension.stream().filter(e -> orgName.equals(e.getOrgnazition()) && combineIds.contains(e.getPeriod())).collect(Collectors.toList());
        List<EnterpriseDimensionDTO> lastAbilities = allEnterDimension.stream().filter(e -> orgName.equals(e.getOrgnazition()) && priorPeriodIds.contains(e.getPeriod())).collect(Collectors.toList());
        List<EnterpriseDimensionDTO> lastYearAbilities = allEnterDimension.stream().filter(e -> orgName.equals(e.getOrgnazition()) && priorYearPeriodIds.contains(e.getPeriod())).collect(Collectors.toList());
        if(abilities.size()==0){
            //当前期间不存在能力，不能算同比，直接返回
            logger.error(String.format("<cwzdfx>--当前企业能力，不能计算整体表现不存在%1$s,%2$s,%3$s,%4$s,%5$s", indexName, combineIds, changeType, orgName, industry));
            IndexErrorEnum errorEnum = CollectionUtils.isEmpty(errorIndex) ? IndexErrorEnum.NOT_FIND : IndexErrorEnum.NEED_MSG;
            return handleErrorMapBack(errorEnum,queryMap,errorIndex);
        }
        Map<String, List<EnterpriseDimensionDTO>> sameDtoMap = allEnterDimension.stream().collect(Collectors.groupingBy(e -> e.getPeriod() + e.getDimension() + e.getChangeType()));
        List<Map<String, Object>> abilitiesBackList = new ArrayList<>(1);
        for (EnterpriseDimensionDTO abdto : abilities){
            int index = combineIds.indexOf(abdto.getPeriod());
            EnterpriseDimensionDTO lastDto = null;
            if(!priorPeriodIds.isEmpty()){
                // Same positional pairing as in sixAbilities: position index in combineIds picks
                // the prior period and the prior-year period.
                String priorPeriod = priorPeriodIds.get(index);
                List<EnterpriseDimensionDTO> lastCollect = lastAbilities.stream().filter(e -> e.getDimension().equals(abdto.getDimension()) && priorPeriod.equals(e.getPeriod())).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(priorPeriodIds) && !CollectionUtils.isEmpty(lastCollect)){
                    lastDto = lastCollect.get(0);
                }
            }
            EnterpriseDimensionDTO sameDto = null;
            if(!priorYearPeriodIds.isEmpty()){
                String priorPeriod = priorYearPeriodIds.get(index);
                List<EnterpriseDimensionDTO> lastYearCollect = lastYearAbilities.stream().filter(e -> e.getDimension().equals(abdto.getDimension()) && priorPeriod.equals(e.getPeriod())).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(lastYearCollect)){
                    sameDto = lastYearCollect.get(0);
                }
            }
            List<EnterpriseDimensionDTO> sameIndustryList = sameDtoMap.get(abdto.getPeriod() + abdto.getDimension() + abdto.getChangeType());
            EnterpriseDimensionCalculation.dimensionCalculation(abdto,lastDto,sameDto,sameIndustryList,decimalpoint);
            Map<String, Object> abilitiesBack = handleAbilitiesMapBack(abdto,combineNames.get(index));
            abilitiesBack.put("dimension",abdto.getDimension());
            abilitiesBackList.add(abilitiesBack);
        }
        finalMap.put("abilities", abilitiesBackList);
        logger.info(String.format("<cwzdfx>--整体分析中-六大能力计算耗时：%s；", sw));
        // 六大评价
        List<Map<String, Object>> sumList = new ArrayList<>(1);
        // One total per current period; position i pairs combineIds with combineNames and, when
        // prior data exists, with the prior and prior-year id lists.
        for(int i = 0 ; i < combineIds.size() ; i++){
            String combineId = combineIds.get(i);
            String periodName = combineNames.get(i);
            EnterpriseSumDTO lastSum = null;

            List<EnterpriseDimensionDTO> lastDims  =  Collections.emptyList();
            if (!CollectionUtils.isEmpty(lastAbilities)) {
                String period = priorPeriodIds.get(i);
                // Prior totals use only entries of the prior change type, so organizations are
                // totaled and ranked within that change type.
                List<EnterpriseDimensionDTO> collect = allEnterDimension.stream().filter(e -> period.equals(e.getPeriod()) && lastChangeType.equals(e.getChangeType())).collect(Collectors.toList());
                List<EnterpriseSumDTO> enterpriseSumDTOS = enterpriseSumCal(collect, decimalpoint);
                lastSum = enterpriseSumDTOS.stream().filter(e -> period.equals(e.getPeriod()) && orgName.equals(e.getOrgnazition())).findFirst().orElse(null);
            }
            EnterpriseSumDTO lastYearSum = null;
            List<EnterpriseDimensionDTO> lastYearDims  =  Collections.emptyList();
            if (!CollectionUtils.isEmpty(lastYearAbilities)) {
                String period = priorYearPeriodIds.get(i);
                List<EnterpriseDimensionDTO> collect = allEnterDimension.stream().filter(e -> period.equals(e.getPeriod()) && lastYearChangeType.equals(e.getChangeType())).collect(Collectors.toList());
                List<EnterpriseSumDTO> enterpriseSumDTOS = enterpriseSumCal(collect, decimalpoint);
                lastYearSum = enterpriseSumDTOS.stream().filter(e -> period.equals(e.getPeriod()) && orgName.equals(e.getOrgnazition())).findFirst().orElse(null);
            }
            // Current totals for every organization in the period and change type, giving the peer
            // list for ranking.
            List<EnterpriseDimensionDTO> dimCollect = allEnterDimension.stream().filter(e -> combineId.equals(e.getPeriod()) && changeType.equals(e.getChangeType())).collect(Collectors.toList());
            List<EnterpriseSumDTO> sameIndustrySumList = enterpriseSumCal(dimCollect, decimalpoint);
            EnterpriseSumDTO currentSum = sameIndustrySumList.stream().filter(e -> combineId.equals(e.getPeriod()) && orgName.equals(e.getOrgnazition())).findFirst().orElse(null);
            // A period in which the organization has no total is left out of the overall list.
            if (currentSum == null) {
                continue;
            }
            // Compares the current total with the prior and prior-year totals, which may be null,
            // and with the peer totals.
            EnterpriseDimensionCalculation.enterpriseCalculation(currentSum,lastSum,lastYearSum,sameIndustrySumList,decimalpoint);
            Map<String,Object> currentSumBackMap = handleAbilitiesMapBack(currentSum,periodName);
            sumList.add(currentSumBackMap);
        }
        logger.info(String.format("<cwzdfx>--整体诊断分析计算企业能力和综合【%s】计算耗时：%s；", combineIds, sw));
        sw.reset();
        sw.start();

        //计算图表
        long chartStart = System.currentTimeMillis();
        if (!CollectionUtils.isEmpty(auxiliaryChartIds)) {
            List<EnterpriseDimensionDTO> lastComAbilities = Collections.emptyList();
            String chartId = auxiliaryChartIds.get(0);
            // Only the first chart id decides the comparison: in the prior-period list it compares
            // with prior scores and sets isMonth true, otherwise with prior-year scores and
            // isMonth false.
            if (priorPeriodIds.contains(chartId)) {
                lastComAbilities = lastAbilities;
                finalMap.put("isMonth", true);//当前辅助图表是否要显示环比
            } else {
                lastComAbilities = lastYearAbilities;
                finalMap.put("isMonth", false);//当前辅助图表是否要显示同比
            }

            List<Map<String, String>> historyList = new ArrayList<>(1);
            //取当期维度进行组装
            for (int i = 0; i < abilities.size(); i++) {
                EnterpriseDimensionDTO enterpriseDimensionDTO = abilities.get(i);
                // One chart entry per current ability; lastValue is the score of the first
                // comparison entry with the same dimension, or "" when none exists.
                List<EnterpriseDimensionDTO> last = lastComAbilities.stream().filter(e -> e.getDimension().equals(enterpriseDimensionDTO.getDimension())).collect(Collectors.toList());
                Map<String, String> abMap = new HashMap<>(1);
                abMap.put("label", enterpriseDimensionDTO.getDimension());
                abMap.put("value", enterpriseDimensionDTO.getComWeightedScore());
                abMap.put("lastValue", last.size() > 0 ? last.get(0).getComWeightedScore() : "");
                historyList.add(abMap);
            }
            finalMap.put("chart", historyList);
        }
        // overall holds the per-period totals built above and is present even when it is empty.
        finalMap.put("overall", sumList);
        // 期间名称
        handlePeriodBack(finalMap,combineNames,priorPeriodNames,samePeriodName);

        logger.info(String.format("<cwzdfx>--整体诊断分析图表【%s】计算耗时：%s；", combineIds, sw));
        logger.info("<cwzdfx>--整体诊断分析计算耗时统计：{}", sw1);
        return finalMap;
    }
}
