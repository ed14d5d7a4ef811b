/*
 * Turns rows of queried index data, which are maps keyed by IndexExcelEnum codes, into chart JSON
 * for several analysis styles: comprehensive, pre/post, composition, line, bar, pie, table and
 * number-card. Each public handler looks up its config in statisticObj and its dimension maps in
 * statisticsParam by indexId. Most handlers then sort and trim the rows, split them by
 * organization and/or period, and ask StatisticRenderUtil for one chart object per group. Each
 * group's numberFlag and rows go to DiagramsHelper and DrillinginHelper, whose record lists are
 * saved once at the end of each handler. Every chart is filed into the caller's cardMap and
 * headMap under a shared "org_period" key or a fresh UUID key. Once the handlers have run,
 * handleCommonChartData or handleComprehensiveChartData folds those two maps into the output
 * array.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.fecthindex.IndexQueryUtil;

/**
 * Holds no fields and every method is static, so the card and header maps passed in by the caller
 * are the only state that carries from one handler call to the next.
 */
public class AnalysisSceneHelper {

    /**
     * Builds one indicator card per row, then dimension pie charts and/or an index pie chart
     * depending on composition_analysis_subtype. Before its card is built, a row whose index name
     * equals askIndexName gets a change-trend entry appended to its deriveIndex array. The trend
     * is computed from the matching series in data's "chart" list. Subtype "1" yields only
     * dimension pies, "0" only the index pie, and an empty or any other value yields both.
     */
    public static void comprehensiveAnalysis(Map<String,Object> data, List<Map<String, Object>> indexDatas, String indexId,
                                           String askIndexName, JSONObject statisticObj, JSONObject statisticsParam,
                                           Map<String, JSONArray> specificCardMap, Map<String, JSONObject> specificHeadMap, String number) {
        // With no rows nothing is rendered, the maps are left untouched and nothing is saved.
        if (indexDatas.isEmpty()) {
            return;
        }
        // Both config objects must exist for indexId, because the getString calls below
        // dereference them directly.
        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String,String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);
        //维度类型和维度编码反转
        Map<String, String> dimensionTypeReverseMap = dimensionTypeMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (existing, replacement) -> existing));
        // dimensionTypeMap maps dimension code to type. The reversal keeps the first code when two
        // codes share a type, and type "1" yields the code of the period dimension, which is left
        // out of the grouping keys below.
        String periodKey = dimensionTypeReverseMap.get("1");
        // Missing config values become "", so the later equality checks against "0" and "1" treat
        // an absent setting as neither value.
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String composition_analysis_subtype = Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElseGet(() -> "");
        String dimension_composition = Optional.ofNullable(statistic.getString("dimension_composition")).orElseGet(() -> "");

        // Chart rows are the time-series points for the trend, and an absent "chart" entry gives
        // an empty list, which leaves every trend at its default.
        List<Map<String, Object>> chartDatas = Optional.ofNullable((List<Map<String, Object>>)data.get("chart")).orElseGet(() -> Collections.emptyList());


        // Groups chart points by the concatenated values of every non-period dimension, so all
        // periods of one dimension combination share a bucket. For example, org "A" and product
        // "P" give the key "AP" whatever the period. Rows with no allDimension array get the key
        // "".
        Map<String, List<Map<String, Object>>> chartDataGroup = chartDatas.stream()
                .collect(Collectors.groupingBy(e -> {
                    JSONArray chartAllDimension = (JSONArray) Optional.ofNullable(e.get(IndexExcelEnum.allDimension.getCode())).orElseGet(() -> new JSONArray());
                    String chartDimValue = chartAllDimension.stream().filter(a -> !Objects.equals(((JSONObject) a).get("dimensionNumber"), periodKey)).
                            map(a -> ((JSONObject) a).getString("value"))
                            .collect(Collectors.joining());
                    return chartDimValue;
                }));
        // auxiliaryChartName lists the period labels whose chart points matchChangeTrend collects,
        // and the order of this list is the order in which they are compared.
        Map<String, Object> periods = Optional.ofNullable((Map<String, Object>)data.get("periods")).orElseGet(() -> Collections.emptyMap());
        List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");
        List<String> combineName = (List<String>) periods.get("combineName");
        // Both lists collect records across every group built below and are handed to the save
        // calls only once, after all charts exist.
        List<DynamicObject> dyList = new ArrayList<>(1);
        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        for (Map<String, Object> singleData : indexDatas) {
            JSONArray allDimension = (JSONArray) Optional.ofNullable(singleData.get(IndexExcelEnum.allDimension.getCode())).orElseGet(() -> new JSONArray());
            // Builds the key the same way as the chart grouping above, so each row finds the chart
            // points of its own dimension combination, and an unmatched key gives no points.
            String dimValue = allDimension.stream().filter(a -> !Objects.equals(((JSONObject) a).get("dimensionNumber"), periodKey)).map(e -> ((JSONObject) e).getString("value"))
                    .collect(Collectors.joining());
            List<Map<String, Object>> chartData = chartDataGroup.getOrDefault(dimValue, Collections.emptyList());
            // Only rows for the asked index get a trend. Rows for other indexes still get a card,
            // built from the same loop body.
            if (Objects.equals(askIndexName, singleData.get(IndexExcelEnum.index.getCode()))){
                JSONObject trend = matchChangeTrend(chartData, singleData, auxiliaryChartNames);
                JSONArray deriveIndex = (JSONArray) Optional.ofNullable(singleData.get(IndexExcelEnum.deriveIndex.getCode()))
                        .orElseGet(() -> new JSONArray());
                deriveIndex.add(trend);
            }

            // A fresh numberFlag per chart is shared by the designer and the drilling builder, so
            // the chart object and its drilling records carry the same number.
            String numberFlag = DiagramsHelper.generateNumber(number);
            // 指标卡片图
            JSONObject jsonObject = StatisticRenderUtil.indicatorCardDesigner(numberFlag, singleData, askIndexName, analysis_type);
            // 下钻
            DrillinginHelper.buildDrillinginData(Collections.singletonList(singleData), indexId, askIndexName, statisticObj,
                    statisticsParam, numberFlag, jsonObject, drillingDyList);
            // Card charts carry an array under "data", which is why the array variant of the
            // filing step is used here.
            handleArrChartData(specificCardMap, specificHeadMap, jsonObject);
        }
        // Dimension pies are built for every subtype except "0".
        if (!Objects.equals("0", composition_analysis_subtype)) {
            JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
            //按周期分组
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.period.getCode())));
            // The first row alone decides whether the other dimensions exist. When they do, each
            // period is split again by organization, so there is one pie per period and
            // organization pair; otherwise there is one pie per period.
            JSONObject otherDimension = (JSONObject) Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            if (!otherDimension.isEmpty()) {
                for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                    List<Map<String, Object>> indexList = entry.getValue();
                    // Rows within one period are grouped by organization. A null organization
                    // forms its own group, because groupingBy only rejects null keys, and the
                    // lambda never returns null keys only if data carries an org.
                    Map<Object, List<Map<String, Object>>> orgCollect = indexList.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
                    //按组织分组
                    for (Map.Entry<Object, List<Map<String, Object>>> orgentry : orgCollect.entrySet()) {
                        List<Map<String, Object>> groupData = orgentry.getValue();
                        String numberFlag = DiagramsHelper.generateNumber(number);
                        //饼图
                        JSONObject jsonObject = StatisticRenderUtil.pieDimensionChartDesigner(numberFlag, groupData, askIndexName, analysis_type, statistics_dimension, dimension_composition, dimensionNameMap, dimensionTypeMap);
                        // Unlike the cards above, each pie also adds diagram records to dyList,
                        // which are saved at the end.
                        DiagramsHelper.buildDiagramsDy(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, dyList);
                        // 下钻
                        DrillinginHelper.buildDrillinginData(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
                        handleArrChartData(specificCardMap, specificHeadMap, jsonObject);
                    }
                }

            } else {
                // Without other dimensions, each period group becomes one pie of its rows across
                // all organizations.
                for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                    List<Map<String, Object>> groupData = entry.getValue();
                    String numberFlag = DiagramsHelper.generateNumber(number);
                    //饼图
                    JSONObject jsonObject = StatisticRenderUtil.pieDimensionChartDesigner(numberFlag,groupData, askIndexName, analysis_type, statistics_dimension, dimension_composition, dimensionNameMap, dimensionTypeMap);
                    DiagramsHelper.buildDiagramsDy(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, dyList);
                    // 下钻
                    DrillinginHelper.buildDrillinginData(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
                    handleArrChartData(specificCardMap, specificHeadMap, jsonObject);
                }
            }


        }

        // The index pie is built for every subtype except "1", and only from the first row, so the
        // other rows take no part in it.
        if (!Objects.equals("1", composition_analysis_subtype)) {
            Map<String, Object> dataMap = indexDatas.get(0);
            String numberFlag = DiagramsHelper.generateNumber(number);
            //饼图
            JSONObject jsonObject = StatisticRenderUtil.pieIndexChartDesigner(numberFlag, dataMap, askIndexName, analysis_type);
            // 下钻
            DrillinginHelper.buildDrillinginData(Collections.singletonList(dataMap), indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            handleArrChartData(specificCardMap, specificHeadMap, jsonObject);
        }
        // Saving happens after every branch has run, so both lists hold the records of all charts
        // built in this call.
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }

    /** 匹配变动趋势 */
    private static JSONObject matchChangeTrend(List<Map<String, Object>> originalChartDatas, Map<String, Object> indexDatas, List<String> auxiliaryChartNames) {
        // Points are collected in the order of auxiliaryChartNames rather than chart order, so the
        // comparisons below read first, second and third in that list's sequence. A period that
        // has several points contributes all of them.
        List<Map<String, Object>> chartDatas = new ArrayList<>(1);
        // Chart points are bucketed by their period value so that each auxiliary period name can
        // pick up its points directly.
        Map<Object, List<Map<String, Object>>> group = originalChartDatas.stream().collect(Collectors.groupingBy(e1 -> e1.get(IndexExcelEnum.period.getCode())));
        for (String auxiliaryChartName : auxiliaryChartNames) {
            // A period name with no points adds nothing, so the point count can end up below the
            // number of names.
            List<Map<String, Object>> list = group.get(auxiliaryChartName);
            if (!CollectionUtils.isEmpty(list)) {
                chartDatas.addAll(list);
            }
        }
        // The default result carries the localized label with an empty second argument. It is
        // returned whenever there are too few usable values or a comparison fails to parse.
        String bdqs = ResManager.loadKDString("变动趋势", "AnalysisSceneHelper_0", "macc-iba-business", new Object[0]);
        JSONObject obj = IndexQueryUtil.buildDriveObj(bdqs, "", "00","","","","","");
        // One point or none cannot show a direction.
        if(chartDatas.size() < 2){
            return obj;
        }
        String xj = ResManager.loadKDString("下降", "AnalysisSceneHelper_1", "macc-iba-business", new Object[0]);
        String ss = ResManager.loadKDString("上升", "AnalysisSceneHelper_2", "macc-iba-business", new Object[0]);
        String cxss = ResManager.loadKDString("持续上升", "AnalysisSceneHelper_3", "macc-iba-business", new Object[0]);
        String cxxj = ResManager.loadKDString("持续下降", "AnalysisSceneHelper_4", "macc-iba-business", new Object[0]);
        String bdss = ResManager.loadKDString("波动上升", "AnalysisSceneHelper_5", "macc-iba-business", new Object[0]);
        String bdxj = ResManager.loadKDString("波动下降", "AnalysisSceneHelper_6", "macc-iba-business", new Object[0]);
        // With two points, a first value greater than or equal to the second gives "下降", and a
        // smaller first value gives "上升". For example, "12%" then "10%" compares 12 with 10 and
        // gives "下降". Equal values also fall into "下降".
        if(chartDatas.size() == 2){
            Map<String, Object> chartData1 = chartDatas.get(0);
            Map<String, Object> chartData2 = chartDatas.get(1);
            String cdv1 = (String) Optional.ofNullable(chartData1.get(IndexExcelEnum.actualValue.getCode())).orElseGet(()->"");
            String cdv2 = (String) Optional.ofNullable(chartData2.get(IndexExcelEnum.actualValue.getCode())).orElseGet(()->"");
            // If either value is missing, the result stays the default with no direction.
            if(StringUtils.isEmpty(cdv1) || StringUtils.isEmpty(cdv2)){
                obj = IndexQueryUtil.buildDriveObj(bdqs, "", "00","","","","","");
            }else{
                try {
                    // The "%" is removed before parsing. A value BigDecimal cannot read throws,
                    // the exception is swallowed, and obj keeps the default.
                    int ct = new BigDecimal(cdv1.replace("%", "")).compareTo(new BigDecimal(cdv2.replace("%", "")));
                    if(ct >= 0){
                        obj = IndexQueryUtil.buildDriveObj(bdqs, xj, "00","","","","","");
                    }else{
                        obj = IndexQueryUtil.buildDriveObj(bdqs, ss, "00","","","","","");
                    }
                }catch (Exception ignored){

                }
            }
            return obj;
        }
        // Three points are read as two consecutive comparisons, first against second and second
        // against third.
        if(chartDatas.size() == 3){
            Map<String, Object> chartData1 = chartDatas.get(0);
            Map<String, Object> chartData2 = chartDatas.get(1);
            Map<String, Object> chartData3 = chartDatas.get(2);
            String cdv1 = (String) Optional.ofNullable(chartData1.get(IndexExcelEnum.actualValue.getCode())).orElseGet(()->"");
            String cdv2 = (String) Optional.ofNullable(chartData2.get(IndexExcelEnum.actualValue.getCode())).orElseGet(()->"");
            String cdv3 = (String) Optional.ofNullable(chartData3.get(IndexExcelEnum.actualValue.getCode())).orElseGet(()->"");
            // i counts the missing values among the three, which selects which branch runs below.
            int i = 0;
            if(StringUtils.isEmpty(cdv1)){
                i++;
            }
            if(StringUtils.isEmpty(cdv2)){
                i++;
            }
            if(StringUtils.isEmpty(cdv3)){
                i++;
            }
            // Two or three missing values leave at most one number, so the default without a
            // direction is returned.
            if(i > 1){
                obj = IndexQueryUtil.buildDriveObj(bdqs, "", "00","","","","","");
                return obj;
            }
            // Only when all three values are present is the pattern judged. With ct12 and ct23
            // both ≥ 0 the result is "持续下降", with ct12 ≥ 0 and ct23 < 0 it is "波动上升", with ct12 <
            // 0 and ct23 ≥ 0 it is "波动下降", and with both < 0 it is "持续上升". For example, 5, 7, 6
            // gives ct12 = -1 and ct23 = 1, so the result is "波动下降".
            if(i == 0){
                try {
                    int ct12 = new BigDecimal(cdv1.replace("%", "")).compareTo(new BigDecimal(cdv2.replace("%", "")));
                    if(ct12 >= 0){
                        int ct23 = new BigDecimal(cdv2.replace("%","")).compareTo(new BigDecimal(cdv3.replace("%", "")));
                        if(ct23 >= 0){
                            obj = IndexQueryUtil.buildDriveObj(bdqs, cxxj, "00","","","","","");
                        }else{
                            obj = IndexQueryUtil.buildDriveObj(bdqs, bdss, "00","","","","","");
                        }
                    }else{
                        int ct23 = new BigDecimal(cdv2.replace("%","")).compareTo(new BigDecimal(cdv3.replace("%", "")));
                        if(ct23 >= 0){
                            obj = IndexQueryUtil.buildDriveObj(bdqs, bdxj, "00","","","","","");
                        }else{
                            obj = IndexQueryUtil.buildDriveObj(bdqs, cxss, "00","","","","","");
                        }
                    }
                }catch (Exception ignored){

                }
                return obj;
            }
            // Exactly one value is missing, so exactly one of the three blocks below runs. It
            // compares the two remaining values with the same two-point rule, giving "下降" when the
            // earlier value is ≥ the later one and "上升" otherwise.
            if(i == 1){
                if(StringUtils.isEmpty(cdv1)){
                    try {
                        int ct23 = new BigDecimal(cdv2.replace("%","")).compareTo(new BigDecimal(cdv3.replace("%", "")));
                        if(ct23 >= 0){
                            obj = IndexQueryUtil.buildDriveObj(bdqs, xj, "00","","","","","");
                        }else{
                            obj = IndexQueryUtil.buildDriveObj(bdqs, ss, "00","","","","","");
                        }
                    }catch (Exception ignored){

                    }
                }
                if(StringUtils.isEmpty(cdv2)){
                    try {
                        int ct13 = new BigDecimal(cdv1.replace("%", "")).compareTo(new BigDecimal(cdv3.replace("%", "")));
                        if(ct13 >= 0){
                            obj = IndexQueryUtil.buildDriveObj(bdqs, xj, "00","","","","","");
                        }else{
                            obj = IndexQueryUtil.buildDriveObj(bdqs, ss, "00","","","","","");
                        }
                    }catch (Exception ignored){

                    }
                }
                if(StringUtils.isEmpty(cdv3)){
                    try {
                        int ct12 =  new BigDecimal(cdv1.replace("%", "")).compareTo(new BigDecimal(cdv2.replace("%", "")));
                        if(ct12 >= 0){
                            obj = IndexQueryUtil.buildDriveObj(bdqs, xj, "00","","","","","");
                        }else{
                            obj = IndexQueryUtil.buildDriveObj(bdqs, ss, "00","","","","","");
                        }
                    }catch (Exception ignored){

                    }
                }
            }
            return obj;
        }
        // Four or more points skip both size branches and get the default result without a
        // direction.
        return obj;
    }


    /**
     * Renders complex charts, one per organization or one for all rows when assertOtherDimFn
     * returns true. No sorting, trimming or diagram records are involved here. Each chart carries
     * a single data object, so it is filed with handleChartData.
     */
    public static void preAndPostAnalysis( List<Map<String, Object>> indexDatas, String indexId,
                                          String askIndexName, JSONObject statisticObj, JSONObject statisticsParam,
                                          Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String number) {
        // An empty input returns before any config is read, so nothing is saved or filed.
        if (indexDatas.isEmpty()) {
            return;
        }

        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);


        List<DynamicObject> drillingDyList = new ArrayList<>(1);

        // True when there is at most one row, or when every row carries the same other-dimension
        // object and the first row has no more than one entry. In that case a single chart covers
        // all rows; otherwise the rows are split by organization.
        boolean assertOtherDim = assertOtherDimFn(indexDatas);

        if (!assertOtherDim) {
            //按组织分组
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                String numberFlag = DiagramsHelper.generateNumber(number);
                List<Map<String, Object>> groupData = entry.getValue();
                //图表数据
                JSONObject jsonObject = StatisticRenderUtil.complexChartDesigner(numberFlag, groupData, askIndexName, analysis_type, dimensionNameMap, statistics_dimension);
                // 下钻
                DrillinginHelper.buildDrillinginData(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
                handleChartData(cardMap, headMap, jsonObject);
            }

        } else {
            String numberFlag = DiagramsHelper.generateNumber(number);

            JSONObject jsonObject = StatisticRenderUtil.complexChartDesigner(numberFlag,indexDatas, askIndexName, analysis_type, dimensionNameMap, statistics_dimension);
            // 下钻
            DrillinginHelper.buildDrillinginData(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            handleChartData(cardMap, headMap, jsonObject);
        }
        // The drilling records of every chart built above are saved in one call.
        DrillinginHelper.saveDrillinginData(drillingDyList);



    }


    /**
     * Works like preAndPostAnalysis but sorts and may trim the rows first, and draws composition
     * charts. Sorting by the asked index's value makes the result limit keep the top or bottom
     * rows rather than arbitrary ones.
     */
    public static void compositionAnalysis(List<Map<String, Object>> originalChartDatas, String indexId,
                                           String askIndexName, JSONObject statisticObj, JSONObject statisticsParam,
                                           Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String number) {
        if (originalChartDatas.isEmpty()) {
            return;
        }

        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String sorting_method = Optional.ofNullable(statistic.getString("sorting_method")).orElseGet(() -> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);

        // sortIndexDatas always returns a JSON-made copy carrying a "value" key, even when
        // sorting_method is empty or "0". In those cases the copy keeps the input order.
        List<Map<String, Object>> indexDatas = sortIndexDatas(originalChartDatas, sorting_method, askIndexName);
        // The limit applies only when a sort method is set and is not "0". result_limit_number
        // must then parse as an int, and zero or a negative number keeps all rows. For example,
        // sort "2" with limit "3" keeps the three largest values.
        if(StringUtils.isNotEmpty(sorting_method) && !"0".equals(sorting_method)){
            //排序方式有则排序加查询数量，无则不限制数量，全部查出
            String result_limit_number = Optional.ofNullable(statistic.getString("result_limit_number")).orElseGet(() -> "");
            if(StringUtils.isNotEmpty(result_limit_number) && Integer.parseInt(result_limit_number) > 0){
                indexDatas = indexDatas.stream().limit(Integer.parseInt(result_limit_number)).collect(Collectors.toList());
            }
        }
        List<DynamicObject> drillingDyList = new ArrayList<>(1);

        // The grouping decision is made on the trimmed rows, so dropping rows by the limit can
        // change whether the chart is split by organization.
        boolean assertOtherDim = assertOtherDimFn(indexDatas);

        if (!assertOtherDim) {
            //按组织分组
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                String numberFlag = DiagramsHelper.generateNumber(number);
                List<Map<String, Object>> groupData = entry.getValue();
                //图表数据
                JSONObject jsonObject = StatisticRenderUtil.composeComplexChartDesigner(numberFlag, groupData, askIndexName, analysis_type, dimensionNameMap, statistics_dimension);
                // 下钻
                DrillinginHelper.buildDrillinginData(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
                handleChartData(cardMap, headMap, jsonObject);
            }

        } else {
            String numberFlag = DiagramsHelper.generateNumber(number);
            JSONObject jsonObject = StatisticRenderUtil.composeComplexChartDesigner(numberFlag, indexDatas, askIndexName, analysis_type, dimensionNameMap, statistics_dimension);
            // 下钻
            DrillinginHelper.buildDrillinginData(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            handleChartData(cardMap, headMap, jsonObject);
        }
        DrillinginHelper.saveDrillinginData(drillingDyList);



    }

    /**
     * Unlike the other handlers, this one has no empty check of its own. Subtype "1" yields only
     * dimension pies via pieChartHandler, "0" only the index pie, and any other value both. The
     * index pie reads indexDatas.get(0), so the list must be non-empty unless the subtype is "1".
     */
    public static void compositionAnalysisPie(List<Map<String, Object>> indexDatas, String indexId,
                                              String askIndexName, JSONObject statisticObj, JSONObject statisticsParam,
                                              Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String number) {
        JSONObject statistic = statisticObj.getJSONObject(indexId);
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String composition_analysis_subtype = Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElseGet(() -> "");
        // pieChartHandler loads its own config and saves its own records, independently of the
        // index-pie branch below.
        if (!Objects.equals("0", composition_analysis_subtype)) {
            //饼图
            pieChartHandler(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap, number);

        }

        if (!Objects.equals("1", composition_analysis_subtype)) {
            // This branch keeps a separate drilling list and saves it at its own end, apart from
            // the one saved inside pieChartHandler.
            List<DynamicObject> drillingDyList = new ArrayList<>(1);
            Map<String, Object> data = indexDatas.get(0);
            String numberFlag = DiagramsHelper.generateNumber(number);
            //饼图
            JSONObject jsonObject = StatisticRenderUtil.pieIndexChartDesigner(numberFlag, data, askIndexName, analysis_type);
            // 下钻
            DrillinginHelper.buildDrillinginData(Collections.singletonList(data), indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            handleArrChartData(cardMap, headMap, jsonObject);
            DrillinginHelper.saveDrillinginData(drillingDyList);

        }

    }

    /**
     * Renders line charts without any sorting or trimming, either one per organization or one for
     * all rows when assertOtherDimFn returns true. Each chart produces both diagram and drilling
     * records.
     */
    public static void lineChartHandler( List<Map<String, Object>> indexDatas, String indexId,
                                        String askIndexName, JSONObject statisticObj, JSONObject statisticsParam,
                                        Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String number) {
        if (indexDatas.isEmpty()) {
            return;
        }

        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");



        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        List<DynamicObject> dyList = new ArrayList<>(1);

        // The same other-dimension test used by the other handlers chooses between
        // per-organization charts and a single chart.
        boolean assertOtherDim = assertOtherDimFn(indexDatas);

        if (!assertOtherDim) {
            //按组织分组
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                List<Map<String, Object>> groupData = entry.getValue();
                String numberFlag = DiagramsHelper.generateNumber(number);
                JSONObject jsonObject = StatisticRenderUtil.lineChartDesigner(numberFlag, groupData, askIndexName, analysis_type, dimensionNameMap);
                // In this branch the chart is filed before the diagram and drilling builders run,
                // whereas the single-chart branch files it afterwards.
                handleChartData(cardMap, headMap, jsonObject);

                DiagramsHelper.buildDiagramsDy(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, dyList);
                // 下钻
                DrillinginHelper.buildDrillinginData(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            }
        } else {
            String numberFlag = DiagramsHelper.generateNumber(number);
            JSONObject jsonObject = StatisticRenderUtil.lineChartDesigner(numberFlag, indexDatas, askIndexName, analysis_type, dimensionNameMap);
            DiagramsHelper.buildDiagramsDy(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, dyList);
            // 下钻
            DrillinginHelper.buildDrillinginData(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            handleChartData(cardMap, headMap, jsonObject);
        }
        // Both record lists are saved once, covering every chart drawn in this call.
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);

    }

    /**
     * Renders bar charts after sorting and optional trimming, grouped per organization or as a
     * single chart. It produces diagram and drilling records, and files each chart through
     * handleChartData.
     */
    public static void barChartHandler(List<Map<String, Object>> originalIndexDatas, String indexId,
                                       String askIndexName, JSONObject statisticObj, JSONObject statisticsParam,
                                       Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String number) {
        if (originalIndexDatas.isEmpty()) {
            return;
        }

        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String sorting_method = Optional.ofNullable(statistic.getString("sorting_method")).orElseGet(() -> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(() -> new JSONArray());
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);

        List<DynamicObject> drillingDyList = new ArrayList<>(1);
        List<DynamicObject> dyList = new ArrayList<>(1);

        // The sort works on a copy, so the caller's list and its maps are not changed by the
        // "value" key added while sorting.
        List<Map<String, Object>> indexDatas = sortIndexDatas(originalIndexDatas, sorting_method, askIndexName);
        // The same trimming rule as in the other sorted handlers applies here: a limit only when a
        // sort method other than "0" is set and the limit is a positive int.
        if(StringUtils.isNotEmpty(sorting_method) && !"0".equals(sorting_method)){
            //排序方式有则排序加查询数量，无则不限制数量，全部查出
            String result_limit_number = Optional.ofNullable(statistic.getString("result_limit_number")).orElseGet(() -> "");
            if(StringUtils.isNotEmpty(result_limit_number) && Integer.parseInt(result_limit_number) > 0){
                indexDatas = indexDatas.stream().limit(Integer.parseInt(result_limit_number)).collect(Collectors.toList());
            }
        }

        // The decision is taken after trimming, so only the rows that will actually be drawn are
        // compared.
        boolean assertOtherDim = assertOtherDimFn(indexDatas);

        if (!assertOtherDim) {
            //按组织分组
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                List<Map<String, Object>> groupData = entry.getValue();
                String numberFlag = DiagramsHelper.generateNumber(number);
                JSONObject jsonObject = StatisticRenderUtil.barChartDesigner(numberFlag, groupData, askIndexName, analysis_type, dimensionNameMap, statistics_dimension);
                DiagramsHelper.buildDiagramsDy(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, dyList);
                // 下钻
                DrillinginHelper.buildDrillinginData(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
                handleChartData(cardMap, headMap, jsonObject);
            }

        } else {
            String numberFlag = DiagramsHelper.generateNumber(number);

            JSONObject jsonObject = StatisticRenderUtil.barChartDesigner(numberFlag, indexDatas, askIndexName, analysis_type, dimensionNameMap, statistics_dimension);
            DiagramsHelper.buildDiagramsDy(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, dyList);
            // 下钻
            DrillinginHelper.buildDrillinginData(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            handleChartData(cardMap, headMap, jsonObject);
        }
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);


    }

    /**
     * Reads the config for indexId and hands everything to pieChartUtil, which checks for empty
     * input, sorts, trims, groups and saves.
     */
    public static void pieChartHandler(List<Map<String, Object>> indexDatas, String indexId, String askIndexName,
                                        JSONObject statisticObj, JSONObject statisticsParam,
                                        Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String number) {

        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        pieChartUtil(indexDatas, cardMap, headMap, askIndexName, indexInfo, statistic, statisticObj, statisticsParam, indexId, number);
    }

    /**
     * Renders tables after sorting and optional trimming, grouped per organization or as one
     * table. Only drilling records are built here, with no diagram records.
     */
    public static void tableChartHandler(List<Map<String, Object>> originalIndexDatas, String indexId,
                                          String askIndexName, JSONObject statisticObj, JSONObject statisticsParam,
                                          Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String number) {
        if (originalIndexDatas.isEmpty()) {
            return;
        }

        JSONObject statistic = statisticObj.getJSONObject(indexId);
        JSONObject indexInfo = statisticsParam.getJSONObject(indexId);
        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");
        String sorting_method = Optional.ofNullable(statistic.getString("sorting_method")).orElseGet(() -> "");
        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);

        // Sorting and trimming follow the same rules as the bar and composition handlers.
        List<Map<String, Object>> indexDatas = sortIndexDatas(originalIndexDatas, sorting_method, askIndexName);
        if(StringUtils.isNotEmpty(sorting_method) && !"0".equals(sorting_method)){
            //排序方式有则排序加查询数量，无则不限制数量，全部查出
            String result_limit_number = Optional.ofNullable(statistic.getString("result_limit_number")).orElseGet(() -> "");
            if(StringUtils.isNotEmpty(result_limit_number) && Integer.parseInt(result_limit_number) > 0){
                indexDatas = indexDatas.stream().limit(Integer.parseInt(result_limit_number)).collect(Collectors.toList());
            }
        }
        List<DynamicObject> drillingDyList = new ArrayList<>(1);

        // With no other dimensions, or a single shared one, all kept rows go into one table;
        // otherwise there is one table per organization.
        boolean assertOtherDim = assertOtherDimFn(indexDatas);

        if (!assertOtherDim) {
            //按组织分组
            Map<Object, List<Map<String, Object>>> collect = indexDatas.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
            for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                List<Map<String, Object>> groupData = entry.getValue();
                String numberFlag = DiagramsHelper.generateNumber(number);
                //图表数据
                JSONObject jsonObject = StatisticRenderUtil.tableDesigner(numberFlag, groupData, askIndexName, analysis_type, dimensionNameMap);
                // 下钻
                DrillinginHelper.buildDrillinginData(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
                handleChartData(cardMap, headMap, jsonObject);
            }

        } else {
            String numberFlag = DiagramsHelper.generateNumber(number);
            JSONObject jsonObject = StatisticRenderUtil.tableDesigner(numberFlag,indexDatas, askIndexName, analysis_type, dimensionNameMap);
            // 下钻
            DrillinginHelper.buildDrillinginData(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            handleChartData(cardMap, headMap, jsonObject);
        }
        DrillinginHelper.saveDrillinginData(drillingDyList);


    }

    /**
     * Builds one indicator card per row, with no sorting, trimming or grouping. Each card gets its
     * own numberFlag and drilling records, and all of those records are saved together at the end.
     */
    public static void numberCardHandler( List<Map<String, Object>> indexDatas, String indexId,
                                         String askIndexName, JSONObject statisticObj, JSONObject statisticsParam,
                                         Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String number) {
        if (indexDatas.isEmpty()) {
            return;
        }

        JSONObject statistic = statisticObj.getJSONObject(indexId);
        statisticsParam.getJSONObject(indexId);

        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");

        List<DynamicObject> drillingDyList = new ArrayList<>(1);

        // Each card is filed with handleArrChartData, because card charts hold an array of items
        // under "data".
        for (Map<String, Object> data : indexDatas) {
            String numberFlag = DiagramsHelper.generateNumber(number);

            JSONObject jsonObject = StatisticRenderUtil.indicatorCardDesigner(numberFlag,data, askIndexName, analysis_type);
            // 下钻
            DrillinginHelper.buildDrillinginData(Collections.singletonList(data), indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
            handleArrChartData(cardMap, headMap, jsonObject);
        }
        DrillinginHelper.saveDrillinginData(drillingDyList);
    }

    /**
     * Files a chart whose "data" is an array. If the header is present with show true, all of its
     * items are appended to the shared array under "org_period" and that header is stored for the
     * key. Two shown charts for org "A" and period "P1" therefore end up under the single key
     * "A_P1", and the later header replaces the earlier one. Otherwise each item gets its own
     * random key, and the header is stored as is, even when it is null.
     */
    private static void handleArrChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap, JSONObject chartData) {
        JSONObject header = chartData.getJSONObject("header");
        JSONArray cards = chartData.getJSONArray("data");
        if (!Objects.isNull(header) && header.getBoolean("show")) {
            String org = header.getString("org");
            String period = header.getString("period");
            // Null org or period values still join into the key as the text "null", so such charts
            // share a key as well.
            String key = org + "_" + period;
            cardMap.computeIfAbsent(key, k -> new JSONArray()).addAll(cards);
            headerMap.put(key, header);
        } else {
            for (Object card : cards){
                JSONObject cardData = (JSONObject)card;
                // A random key gives each item its own entry, so items without a shown header are
                // never merged with one another.
                String key = UUID.randomUUID().toString();
                cardMap.computeIfAbsent(key, k -> new JSONArray()).add(cardData);
                headerMap.put(key, header);
            }
        }
    }

    /**
     * Draws the dimension pies: it sorts and trims the rows, groups them by period, and splits
     * each period by organization when the first row has other dimensions. Each pie gets diagram
     * and drilling records, and both lists are saved once at the end.
     */
    private static void pieChartUtil(List<Map<String, Object>> originalIndexDatas, Map<String, JSONArray> cardMap, Map<String, JSONObject> headMap, String askIndexName, JSONObject indexInfo, JSONObject statistic, JSONObject statisticObj, JSONObject statisticsParam, String indexId, String number) {
        if (originalIndexDatas.isEmpty()) {
            return;
        }

        String dimensionNameMapStr = indexInfo.getString("dimensionNameMapStr");
        String dimensionTypeMapStr = indexInfo.getString("dimensionTypeMap");
        Map<String, String> dimensionNameMap = JSON.parseObject(dimensionNameMapStr, Map.class);
        Map<String,String> dimensionTypeMap = JSON.parseObject(dimensionTypeMapStr, Map.class);


        String analysis_type = Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(()-> "");
        JSONArray statistics_dimension = Optional.ofNullable(statistic.getJSONArray("statistics_dimension")).orElseGet(()-> new JSONArray());
        String dimension_composition = Optional.ofNullable(statistic.getString("dimension_composition")).orElseGet(()-> "");
        String sorting_method = Optional.ofNullable(statistic.getString("sorting_method")).orElseGet(()-> "");

        // The sorted copy includes a "value" key on each row; the pie designer receives these
        // copied rows rather than the caller's maps.
        List<Map<String, Object>> indexDatas = sortIndexDatas(originalIndexDatas, sorting_method, askIndexName);
        if(StringUtils.isNotEmpty(sorting_method) && !"0".equals(sorting_method)){
            //排序方式有则排序加查询数量，无则不限制数量，全部查出
            String result_limit_number = Optional.ofNullable(statistic.getString("result_limit_number")).orElseGet(() -> "");
            if(StringUtils.isNotEmpty(result_limit_number) && Integer.parseInt(result_limit_number) > 0){
                indexDatas = indexDatas.stream().limit(Integer.parseInt(result_limit_number)).collect(Collectors.toList());
            }
        }

        List<DynamicObject> dyList = new ArrayList<>(1);
        List<DynamicObject> drillingDyList = new ArrayList<>(1);

        //按周期分组
        Map<Object, List<Map<String, Object>>> collect = indexDatas.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.period.getCode())));
        // indexDatas cannot be empty here, because the input was non-empty and a limit is applied
        // only when it is positive. Only the first row is inspected to choose between nested
        // period-then-organization grouping and grouping by period alone.
        JSONObject otherDimension = (JSONObject) Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
        if (!otherDimension.isEmpty()) {
            for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                List<Map<String, Object>> indexList = entry.getValue();
                Map<Object, List<Map<String, Object>>> orgCollect = indexList.stream().collect(Collectors.groupingBy(e -> e.get(IndexExcelEnum.orgnazition.getCode())));
                //按组织分组
                for (Map.Entry<Object, List<Map<String, Object>>> orgentry : orgCollect.entrySet()) {
                    List<Map<String, Object>> groupData = orgentry.getValue();
                    String numberFlag = DiagramsHelper.generateNumber(number);
                    //饼图
                    JSONObject jsonObject = StatisticRenderUtil.pieDimensionChartDesigner(numberFlag, groupData, askIndexName, analysis_type, statistics_dimension, dimension_composition, dimensionNameMap, dimensionTypeMap);
                    DiagramsHelper.buildDiagramsDy(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, dyList);
                    // 下钻
                    DrillinginHelper.buildDrillinginData(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
                    handleArrChartData(cardMap, headMap, jsonObject);

                }
            }

        } else {
            // Without other dimensions, each period becomes one pie covering all of its
            // organizations.
            for (Map.Entry<Object, List<Map<String, Object>>> entry : collect.entrySet()){
                List<Map<String, Object>> groupData = entry.getValue();
                String numberFlag = DiagramsHelper.generateNumber(number);
                //饼图
                JSONObject jsonObject = StatisticRenderUtil.pieDimensionChartDesigner(numberFlag, groupData, askIndexName, analysis_type, statistics_dimension, dimension_composition, dimensionNameMap, dimensionTypeMap);
                DiagramsHelper.buildDiagramsDy(groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, dyList);
                // 下钻
                DrillinginHelper.buildDrillinginData( groupData, indexId, askIndexName, statisticObj, statisticsParam, numberFlag, jsonObject, drillingDyList);
                handleArrChartData(cardMap, headMap, jsonObject);
            }
        }

        // The records of every pie drawn in this call are saved in one batch per list.
        DiagramsHelper.saveDiagramsData(dyList);
        DrillinginHelper.saveDrillinginData(drillingDyList);


    }






    /**
     * Files a chart whose "data" is a single object, using the same "org_period" keying when the
     * header is shown. Unlike the array variant, a hidden or missing header is replaced by a new
     * {show:false} object, so this path never stores a null header.
     */
    private static void handleChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap, JSONObject chartData) {
        JSONObject header = chartData.getJSONObject("header");
        JSONObject data = chartData.getJSONObject("data");
        if (!Objects.isNull(header) && header.getBoolean("show")) {
            String org = header.getString("org");
            String period = header.getString("period");
            String key = org + "_" + period;
            cardMap.computeIfAbsent(key, k -> new JSONArray()).add(data);
            headerMap.put(key, header);
        } else {
            String key = UUID.randomUUID().toString();
            header = new JSONObject();
            header.put("show", false);
            cardMap.computeIfAbsent(key, k -> new JSONArray()).add(data);
            headerMap.put(key, header);
        }
    }

    /**一般分析*/
    public static JSONArray handleCommonChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap) {
        // One output entry is built per headerMap key, so a cardMap key without a header would be
        // skipped. Both filing methods always write the two maps together, so the keys match. Each
        // entry has the shape {id, header, results:[{version:"", number:"", themes:[{id,
        // list}]}]}, and all of the key's cards sit in one theme. The entries appear in the
        // iteration order of the caller's map type.
        JSONArray data = new JSONArray();
        Set<Map.Entry<String, JSONObject>> entries = headerMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String key = entry.getKey();
            JSONObject header = entry.getValue();
            JSONArray list = cardMap.get(key);
            // handleArrChartData can store a null header for cards without a shown header; here it
            // becomes {show:false} so every output entry has a header object.
            if(Objects.isNull(header)){
                header = new JSONObject();
                header.put("show", false);
            }
            JSONObject dataObj = new JSONObject();
            dataObj.put("id", UUID.randomUUID().toString());
            dataObj.put("header", header);
            JSONArray results = new JSONArray();
            JSONObject verison = new JSONObject();
            verison.put("version", "");
            verison.put("number", "");
            JSONArray themes = new JSONArray();
            JSONObject theme = new JSONObject();
            theme.put("id", UUID.randomUUID().toString());
            theme.put("list", list);
            themes.add(theme);
            verison.put("themes", themes);
            results.add(verison);
            dataObj.put("results", results);
            data.add(dataObj);
        }
        return data;
    }

    /**综合分析*/
    public static JSONArray handleComprehensiveChartData(Map<String, JSONArray> cardMap, Map<String, JSONObject> headerMap) {
        // Uses the same entry shape as handleCommonChartData, but splits each key's list into
        // several themes. Items without a "group" key are bucketed by their "type" value, one
        // theme per type. Items that have "group" are all placed in one final theme.
        JSONArray data = new JSONArray();
        Set<Map.Entry<String, JSONObject>> entries = headerMap.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            String key = entry.getKey();
            JSONObject header = entry.getValue();
            JSONArray list = cardMap.get(key);
            if(Objects.isNull(header)){
                header = new JSONObject();
                header.put("show", false);
            }
            JSONObject dataObj = new JSONObject();
            dataObj.put("id", UUID.randomUUID().toString());
            dataObj.put("header", header);
            JSONArray results = new JSONArray();
            JSONObject verison = new JSONObject();
            verison.put("version", "");
            verison.put("number", "");
            // groupingBy builds a HashMap, so the order of the per-type themes is not tied to the
            // order of the cards. For example, items of type a, a and b plus one grouped item give
            // a theme of two a items, a theme with b, and the grouped item last.
            Map<String, List<Object>> listGroup = list.stream().filter(e -> !((JSONObject)e).containsKey("group")).collect(Collectors.groupingBy(e -> ((JSONObject)e).getString("type")));
            Set<Map.Entry<String, List<Object>>> entries1 = listGroup.entrySet();
            JSONArray themes = new JSONArray();
            for (Map.Entry<String, List<Object>> entry1 : entries1) {
                List<Object> value = entry1.getValue();
                JSONObject theme = new JSONObject();
                theme.put("id", UUID.randomUUID().toString());
                theme.put("list", value);
                themes.add(theme);
            }
            // The grouped theme is added only when at least one grouped item exists, and it always
            // comes after the per-type themes.
            List<Object> groupList = list.stream().filter(e -> ((JSONObject) e).containsKey("group")).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(groupList)){
                JSONObject theme = new JSONObject();
                theme.put("id", UUID.randomUUID().toString());
                theme.put("list", groupList);
                themes.add(theme);
            }
            verison.put("themes", themes);
            results.add(verison);
            dataObj.put("results", results);
            data.add(dataObj);
        }
        return data;

    }

    /**
     * Returns an empty or null input unchanged. Otherwise it returns a JSON-made copy in which
     * every row has a "value" key to sort on, sorted ascending for "1", descending for "2", and
     * left in order for anything else.
     */
    private static List<Map<String, Object>> sortIndexDatas(List<Map<String, Object>> indexDatas, String sortMethod, String askIndexName) {
        if(CollectionUtils.isEmpty(indexDatas)){
            return indexDatas;
        }
        // Only the first row is checked, and that single check decides for all rows whether the
        // sort value comes from actualValue or from the deriveIndex list.
        boolean masterIndexEq = indexDatas.get(0).get(IndexExcelEnum.index.getCode()).equals(askIndexName);
        // Serialising to JSON and parsing back gives new maps, so adding "value" and reordering
        // never touch the caller's rows.
        String str = JSON.toJSONString(indexDatas);
        List<Map<String, Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);

        for (Map<String, Object> index : indexDataCopy) {
            Object val = index.get(IndexExcelEnum.actualValue.getCode());
            // 所问指标不是主指标时，取衍生指标中同名指标的值
            if (!masterIndexEq) {
                JSONArray deriveIndex = (JSONArray) Optional.ofNullable(index.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(()-> new JSONArray());
                List<JSONObject> askIndex = deriveIndex.stream().map(a->(JSONObject)a).filter(v->askIndexName.equals(v.getString("name"))).collect(Collectors.toList());
                if(!askIndex.isEmpty()){
                    val = askIndex.get(0).getString("value");
                }else{
                    val = "";
                }
            }
            index.put("value", val);
        }
        // Compares numerically after removing "%", so "12%" sorts above "9.5". If either side is
        // not a number, the two stripped strings are compared as text. A missing value becomes the
        // text "null" through String.valueOf and is handled the same way.
        Comparator<Map<String, Object>> comparator = (map1 ,map2) ->
        {
            String str1 = String.valueOf(map1.get("value")).replace("%", "");
            String str2 = String.valueOf(map2.get("value")).replace("%", "");
            try{
                BigDecimal bd1 = new BigDecimal(str1);
                BigDecimal bd2 = new BigDecimal(str2);
                return bd1.compareTo(bd2);
            }catch (NumberFormatException e){
                return str1.compareTo(str2);
            }
        };
        // List.sort is stable, so rows with equal values keep their original relative order in
        // both directions.
        if("1".equals(sortMethod)){
            indexDataCopy.sort(comparator);
        }else if("2".equals(sortMethod)){
            indexDataCopy.sort(comparator.reversed());
        }
        return indexDataCopy;

    }

    /** 将字符串做千分位处理（保留%），按精度保留小数位 */
    public static String formatValueWithThousands(String value, int precision) {
        // Null or empty input is returned as it came.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        // The percent sign is removed before parsing and appended again after formatting, so
        // "1234.5%" keeps its "%".
        boolean hasPrecent = value.contains("%");
        if (hasPrecent) {
            value = value.replace("%", "");
        }
        try {
            // The default DecimalFormat takes its separators from the default locale, groups
            // digits, and pads or rounds to exactly precision decimals using HALF_EVEN. For
            // example, "1234567.891" with precision 2 gives "1,234,567.89" under English symbols,
            // and "0.125" gives "0.12".
            DecimalFormat format = new DecimalFormat();
            format.setGroupingUsed(true);
            format.setMaximumFractionDigits(precision);
            format.setMinimumFractionDigits(precision);
            BigDecimal bigDecimal = new BigDecimal(value);
            String val = format.format(bigDecimal);
            if (hasPrecent) {
                val = val + "%";
            }
            return val;
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * 断言数据中是否含有其他维度，包括组织、周期维度以外的
     *
     * @param indexDatas 数据集合
     * @return true表示没有其他维度
     */
    private static boolean assertOtherDimFn(List<Map<String, Object>> indexDatas) {
        //如果只有一个组织或者各个同周期某一指标组织唯一，那么就按组织
        if (indexDatas.size() <= 1) {
            // Zero or one row always counts as having no other dimensions, so callers draw a
            // single chart.
            return true;
        } else {
            // A row without otherDimension is treated as an empty object, so rows lacking the key
            // compare equal to each other.
            JSONObject otherDimension = (JSONObject) Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            // More than one other dimension on the first row means the rows are always split by
            // organization, whatever the other rows hold.
            if (otherDimension.size() > 1) {
                return false;
            }
            // Otherwise the result is true only when every row's other-dimension object equals the
            // first row's. For example, rows holding {d:x} and {d:y} give false, while rows all
            // holding {d:x} give true.
            boolean b = indexDatas.stream().allMatch(map -> {
                JSONObject preOtherDimension = (JSONObject) Optional.ofNullable(map.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
                return Objects.equals(preOtherDimension, otherDimension);
            });
            return b;
        }
    }
}
