/*
 * Turns rows of index data, which are maps keyed by IndexExcelEnum codes, into JSON payloads for
 * statistic cards: an indicator card, line, bar, table, pie and combined bar-line charts. Each
 * designer except indicatorCardDesigner starts with chartBaseDesigner, which supplies the unit,
 * the distinct periods, whether the asked name is the master index, and an optional header. The
 * bar, table, pie and combined designers then call flatDimension, which lists each dimension's
 * values and writes "value", "valueLabel" and "otherDimension."-prefixed keys into every row.
 * Series points are matched through "xValue_seriesName" keys. Several methods modify the caller's
 * rows in place.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.EvaluationTypeEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.helper.SystemParamHelper;

/**
 * 统计场景渲染工具类
 */
public class StatisticRenderUtil {

    /**
     * Prefix that namespaces keys taken from a row's otherDimension object, both in
     * flatDimension's dimension map and in the row itself, so that such a key can't clash with
     * top-level codes such as period or organization. Code strips it again with replace to look up
     * the raw key in otherDimension or in dimensionNameMap.
     */
    static String prefixOtherDimension = "otherDimension.";

    /**
     * 指标卡片头部设计器
     *
     * @param period 期间
     * @param org 组织
     * @param industry 行业
     * @param cardData 卡片对象
     */
    public static void chartTopContentDesigner(String period, String org, String industry, JSONObject cardData){
        // Header placed on the card. lineChartDesigner later tests for this "header" key to tell
        // whether the card already shows a single organization.
        JSONObject headerData = new JSONObject();
        headerData.put("show",Boolean.TRUE);
        headerData.put("org",org);
        headerData.put("period",period);
        // The localized template has one %s slot, filled with the industry. Both callers pass an
        // empty string rather than null when the row has no industry.
        String desc = ResManager.loadKDString("所属行业：%s", "StatisticRenderUtil_0", "macc-iba-business");
        headerData.put("other", String.format(desc,industry));
        cardData.put("header", headerData);
    }

    /**
     * Computes what every chart designer needs first and returns it as one object: otherUnit, the
     * asked value with "%" removed, periodSet, masterIndexEq and cardData. The first row decides
     * the index name, unit and value, so indexDatas must hold at least one row. Rows are only read
     * here, never changed.
     */
    public static JSONObject chartBaseDesigner(List<Map<String, Object>> indexDatas, String askIndexName, String analysisType) {
        JSONObject cardData = new JSONObject();
        // 期间去重
        List<Object> periodSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.period.getCode())).distinct().collect(Collectors.toList());
        // Distinct organizations in first-seen order. A null organization counts as one entry, and
        // a header is added only when there is exactly one entry.
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        Map<String, Object> data = indexDatas.get(0);
        // 顶部区域
        if(orgSet.size() == 1){
            // 如果组织只有一个，就显示，期间取首条和末条数据的期间
            String period = (String)Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.period.getCode())).orElseGet(() -> "");
            String lastPeriod = (String)Optional.ofNullable(indexDatas.get(indexDatas.size()-1).get(IndexExcelEnum.period.getCode())).orElseGet(() -> "");
            String org = (String)Optional.ofNullable((String) indexDatas.get(0).get(IndexExcelEnum.orgnazition.getCode())).orElseGet(() -> "");
            String industry = (String)Optional.ofNullable((String) indexDatas.get(0).get(IndexExcelEnum.industry.getCode())).orElseGet(() -> "");
            // Equal ends show one period; otherwise the two ends are joined by "-". For example,
            // "P1" and "P3" give "P1-P3".
            String periodStr = period.equals(lastPeriod) ? period : period+"-"+lastPeriod;
            chartTopContentDesigner(periodStr,org,industry,cardData);
        }
        // The master index name is taken from the first row only; the index names of later rows
        // are not checked.
        String indexName = data.get(IndexExcelEnum.index.getCode())+"";
        // The derived-index array defaults to empty, so the lookup below finds nothing instead of
        // failing.
        JSONArray deriveIndexs = (JSONArray)Optional.ofNullable(data.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
        String actualValue = (String)Optional.ofNullable(data.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
        String otherUnit = "";
        // masterIndexEq decides, here and in every caller, whether values come from actualValue or
        // from the matching entry in deriveIndex.
        boolean masterIndexEq = indexName.equals(askIndexName);
        if(masterIndexEq){
            // 主指标
            if(actualValue.contains("%")){
                otherUnit = "%";
            } else {
                // Without a percent sign, the unit is the chart unit's name followed by the suffix
                // unit text, in that order.
                String suffixunit = (String)Optional.ofNullable(data.get(IndexExcelEnum.suffixUnit.getCode())).orElseGet(() -> "");
                String chartunit = (String)Optional.ofNullable(data.get(IndexExcelEnum.chartunit.getCode())).orElseGet(() -> "");
                ChartUnitEnum unit = ChartUnitEnum.getChartUnitEnum(chartunit);
                otherUnit = otherUnit + unit.getName();
                otherUnit = otherUnit + suffixunit;
            }
        } else {
            // Looks up the derived index whose name equals the asked name, skipping null array
            // entries. Only the first match is used.
            List<JSONObject> askDeriveIndex = deriveIndexs.stream().filter(v -> Objects.nonNull(v))
                    .map(v -> (JSONObject)v)
                    .filter(v -> askIndexName.equals(v.getString("name")))
                    .collect(Collectors.toList());
            if(!askDeriveIndex.isEmpty()) {
                // 衍生指标
                JSONObject derive = askDeriveIndex.get(0);
                String dsuffixUnit = Optional.ofNullable(derive.getString(IndexExcelEnum.suffixUnit.getCode())).orElse("");
                String dchartunit = Optional.ofNullable(derive.getString(IndexExcelEnum.chartunit.getCode())).orElse("");
                ChartUnitEnum dunit = ChartUnitEnum.getChartUnitEnum(dchartunit);
                otherUnit = otherUnit + dunit.getName();
                otherUnit = otherUnit + dsuffixUnit;
                // A derived match replaces the value and takes its units from the derived entry.
                // On this path a "%" in the value does not switch the unit to "%"; the sign is
                // only stripped below.
                actualValue = Optional.ofNullable(derive.getString("value")).orElseGet(() -> "");
            } else {
                // When no derived index matches, both the value and the unit stay empty.
                actualValue = "";
            }
        }
        // Strips every "%" so that the returned value is plain number text.
        actualValue = actualValue.replace("%","");
        JSONObject returnData = new JSONObject();
        returnData.put("otherUnit",otherUnit);
        returnData.put("value",actualValue);
        returnData.put("periodSet",periodSet);
        returnData.put("masterIndexEq",masterIndexEq);
        returnData.put("cardData",cardData);
        return returnData;
    }

    /**
     * 指标卡片设计器
     *
     * @param number 序号
     * @param data 指标数据
     * @param askIndexName 查询的指标名称
     * @param analysisType 分析类型
     */
    public static JSONObject indicatorCardDesigner(String number, Map<String, Object> data, String askIndexName, String analysisType) {
        // An empty row yields an empty object with neither header nor data, and callers receive
        // that object instead of a card.
        if(data.isEmpty()){
            return new JSONObject();
        }
        JSONObject cardData = new JSONObject();
        // Header fields come straight from this single row, so an indicator card that gets built
        // carries a header regardless of how many organizations exist.
        String period = (String)Optional.ofNullable(data.get(IndexExcelEnum.period.getCode())).orElseGet(() -> "");
        String org = (String)Optional.ofNullable(((String) data.get(IndexExcelEnum.orgnazition.getCode()))).orElseGet(() -> "");
        String industry = (String)Optional.ofNullable(((String) data.get(IndexExcelEnum.industry.getCode()))).orElseGet(() -> "");
        chartTopContentDesigner(period,org,industry,cardData);
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", number);
        // Dimension info is computed by DrillinginHelper from a one-element list holding this row.
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(Collections.singletonList(data));
        jsonObject.put("dimension", indexDimension);
        jsonObject.put("types",new JSONArray());
        jsonObject.put("type","IndicatorCard");
        JSONObject chartData = new JSONObject();
        JSONArray derivedList = new JSONArray();
        Object indexName = data.get(IndexExcelEnum.index.getCode());
        JSONObject otherDimension = (JSONObject)Optional.ofNullable(data.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
        // Other-dimension values are joined with "-" and appended after "_". For example, index
        // "Revenue" with {region: East, product: A} gives the title "Revenue_East-A", in the
        // JSONObject's own iteration order.
        String otherDName = otherDimension.values().stream().map(e -> e+"").collect(Collectors.joining("-"));
        jsonObject.put("title",askIndexName+(StringUtils.isEmpty(otherDName) ? "" : "_"+ otherDName));
        jsonObject.put("index", askIndexName + (StringUtils.isEmpty(otherDName) ? "" : "_"+ otherDName));
        jsonObject.put("masterIndex", data.get(IndexExcelEnum.index.getCode()));
        JSONArray deriveIndexs = (JSONArray)Optional.ofNullable(data.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
        // Evaluation type and label are read by plain keys rather than IndexExcelEnum codes. A
        // missing value becomes an empty string.
        String indexEvaluationType = (String)Optional.ofNullable(data.get("indexEvaluationType")).orElseGet(() -> "");
        String indexLabel =(String) Optional.ofNullable(data.get("indexLabel")).orElseGet(() -> "");
        String actualValue = (String)Optional.ofNullable(data.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
        String suffixunit = (String)Optional.ofNullable(data.get(IndexExcelEnum.suffixUnit.getCode())).orElseGet(() -> "");
        String chartunit = (String)Optional.ofNullable(data.get(IndexExcelEnum.chartunit.getCode())).orElseGet(() -> "");
        // The master units resolved here serve both the master path and the difference row
        // appended in pre-and-post analysis.
        ChartUnitEnum unit = ChartUnitEnum.getChartUnitEnum(chartunit);

        // Compares the asked name with the row's index object. A non-String index value therefore
        // never matches, and the derived path runs.
        boolean masterIndexEq = askIndexName.equals(indexName);
        // fixDerivedData is a JSON round-trip copy, so clearing and refilling it below leaves the
        // row's own deriveIndex array untouched.
        JSONArray fixDerivedData = JSONArray.parseArray(deriveIndexs.toJSONString());
        // The display precision from the system parameter drives every thousands-formatted value
        // on this card.
        int precision = SystemParamHelper.getIndexDisplayPrecision();
        String otherUnit = "";
        // In pre-and-post analysis, a non-empty budget execution rate becomes chart.progress with
        // "%" removed; for example, "85%" becomes "85". An empty rate adds no progress block.
        if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
            // 事前事后分析，设置预算执行率进度
            String indexBudgetExcuteRate = (String)Optional.ofNullable(data.get("indexBudgetExcuteRate")).orElseGet(() -> "");
            if(!StringUtils.isEmpty(indexBudgetExcuteRate)){
                indexBudgetExcuteRate = indexBudgetExcuteRate.replace("%","");
                JSONObject progressData = new JSONObject();
                progressData.put("value",indexBudgetExcuteRate);
                chartData.put("progress", progressData);
            }
        }
        // Master path: the unit is the chart-unit name plus the suffix. A "%" in the value can
        // still override it further down.
        if(masterIndexEq){
            // 主指标
            otherUnit = otherUnit + unit.getName();
            otherUnit = otherUnit + suffixunit;
        } else {
            List<JSONObject> askDeriveIndex = deriveIndexs.stream().filter(v -> Objects.nonNull(v))
                    .map(v -> (JSONObject)v)
                    .filter(v -> askIndexName.equals(v.getString("name")))
                    .collect(Collectors.toList());
            // The asked name is neither the master index nor one of its derived indexes. No card
            // is built, and the header already put into cardData is dropped along with it.
            if(askDeriveIndex.isEmpty()) {
                return new JSONObject();
            }
            // 衍生指标
            JSONObject derive = askDeriveIndex.get(0);
            String dsuffixUnit = Optional.ofNullable(derive.getString(IndexExcelEnum.suffixUnit.getCode())).orElse("");
            String dchartunit = Optional.ofNullable(derive.getString(IndexExcelEnum.chartunit.getCode())).orElse("");
            ChartUnitEnum dunit = ChartUnitEnum.getChartUnitEnum(dchartunit);
            otherUnit = otherUnit + dunit.getName();
            otherUnit = otherUnit + dsuffixUnit;
            // For a derived card, the side list is rebuilt. The master index itself comes first,
            // marked ACTUAL, followed by the other non-null derived indexes, leaving out the asked
            // one that now fills the main value.
            fixDerivedData.clear();
            List<JSONObject> otherDeriveIndex = deriveIndexs.stream().filter(v -> Objects.nonNull(v))
                    .map(v -> (JSONObject)v)
                    .filter(v -> !askIndexName.equals(v.getString("name")))
                    .collect(Collectors.toList());
            // The master entry copies the master's value and units, so the loop below renders it
            // like any derived entry. Because its type is ACTUAL, its label keeps the full name.
            JSONObject deriveObj = new JSONObject();
            deriveObj.put("name", indexName);
            deriveObj.put("value", actualValue);
            deriveObj.put("deriveIndextype", AgentIndexEnum.ACTUAL.getValue());
            deriveObj.put("suffixunit", suffixunit);
            deriveObj.put("chartunit", chartunit);
            deriveObj.put("error","");
            fixDerivedData.add(deriveObj);
            fixDerivedData.addAll(otherDeriveIndex);
            // The main value and label switch to the derived entry. indexLabel now holds the
            // derived type, so the up/down logic below reacts to it, for example for a
            // year-on-year derivative.
            actualValue = StringUtils.isEmpty(derive.getString("value")) ? "" :derive.getString("value");
            indexLabel = derive.getString("deriveIndextype");
        }
        // A "%" in the main value forces the unit "%" on either path. For example, "-4.2%" becomes
        // the value "-4.2" with the unit "%".
        if(actualValue.contains("%")){
            otherUnit = "%";
            actualValue = actualValue.replace("%","");
        }
        jsonObject.put("unit", "");
        chartData.put("type", "IndicatorCard");
        JSONObject mainData = new JSONObject();
        // An empty value shows "-" instead of a formatted number.
        mainData.put("value", StringUtils.isEmpty(actualValue) ? "-" :AnalysisSceneHelper.formatValueWithThousands(actualValue,precision));
        mainData.put("unit", otherUnit);
        mainData.put("color", "");
        mainData.put("icon", "");
        // Icon and color are set only for year-on-year or chain-ratio labels that have a value.
        // Other labels keep an empty icon and color.
        AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexLabel);
        if((AgentIndexEnum.YEARONYEAR == agentIndexEnum || AgentIndexEnum.CHAINRATIO == agentIndexEnum) && !StringUtils.isEmpty(actualValue)){
            // The value must parse as a number here. Nothing catches a NumberFormatException from
            // this conversion, unlike in the side-list loop below.
            BigDecimal attrValNmu = new BigDecimal(actualValue);
            // Zero leaves both icon and color empty. A positive value gets "up" and a negative one
            // gets "down".
            if(attrValNmu.compareTo(BigDecimal.ZERO) != 0){
                boolean lgeZero = attrValNmu.compareTo(BigDecimal.ZERO) > 0;
                if(lgeZero){
                    mainData.put("icon", "up");
                } else {
                    mainData.put("icon", "down");
                }
                // Color needs a defined evaluation type. A rise under lower-better, or a fall
                // under higher-better, gives "warning"; any other combination gives "safe". For
                // example, +3.2 under lower-better shows up with warning.
                if(!EvaluationTypeEnum.NODEFINE.getLabel().equals(indexEvaluationType)) {
                    if((EvaluationTypeEnum.LOWERBETTER.getLabel().equals(indexEvaluationType) && lgeZero) ||
                            (EvaluationTypeEnum.HIGHERBETTER.getLabel().equals(indexEvaluationType) && !lgeZero)) {
                        mainData.put("color", "warning");
                    } else {
                        mainData.put("color", "safe");
                    }
                }
            }
        }
        chartData.put("main", mainData);
        // Renders each side entry in list order; on the derived path the master entry comes first.
        for (Object a : fixDerivedData) {
            JSONObject derive = (JSONObject)a;
            String name = derive.getString("name");
            String deriveIndextype = derive.getString("deriveIndextype");
            AgentIndexEnum dIndexEnum = AgentIndexEnum.getAgentIndexEnum(deriveIndextype);
            // In pre-and-post analysis only BUDGET entries are kept. The ACTUAL master entry added
            // for derived cards is therefore skipped too.
            if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType) &&
                    (AgentIndexEnum.BUDGET != dIndexEnum) ){
                // 事前事后分析只显示预算
                continue;
            }
            JSONObject deriveObj = new JSONObject();
            deriveObj.put("id", UUID.randomUUID().toString());
            // ACTUAL entries keep their full name; other entries have the master index name cut
            // out. For example, "RevenueBudget" under index "Revenue" shows "Budget".
            deriveObj.put("label", AgentIndexEnum.ACTUAL == dIndexEnum ? name : name.replace(indexName + "", ""));
            String value = (String) Optional.ofNullable(derive.getString("value")).orElse("");
            boolean hasPercent = value.contains("%");
            String dotherUnit = "";
            // A "%" value takes the unit "%". Otherwise the entry's own chart unit and suffix are
            // used, but only when the value is non-empty, so an empty entry gets no unit.
            if(hasPercent){
                dotherUnit = "%";
                value = value.replace("%","");
            } else if(!StringUtils.isEmpty(value)) {
                String dsuffixUnit = Optional.ofNullable(derive.getString(IndexExcelEnum.suffixUnit.getCode())).orElse("");
                String dchartunit = Optional.ofNullable(derive.getString(IndexExcelEnum.chartunit.getCode())).orElse("");
                ChartUnitEnum dunit = ChartUnitEnum.getChartUnitEnum(dchartunit);
                dotherUnit = dotherUnit + dunit.getName();
                dotherUnit = dotherUnit + dsuffixUnit;
            }
            // Formatting happens after the unit is decided and before the sign check, so the check
            // below parses the formatted text.
            value = AnalysisSceneHelper.formatValueWithThousands(value,precision);
            deriveObj.put("unit", dotherUnit);
            deriveObj.put("value", value);
            deriveObj.put("color", "");
            // Year-on-year and chain-ratio entries get only a color here, never an icon. If the
            // formatted text doesn't parse as a BigDecimal, the exception is swallowed and the
            // color stays empty.
            if((AgentIndexEnum.YEARONYEAR == dIndexEnum || AgentIndexEnum.CHAINRATIO == dIndexEnum) && !StringUtils.isEmpty(value)){
                try {
                    BigDecimal attrValNmu = new BigDecimal(value);
                    int czero = attrValNmu.compareTo(BigDecimal.ZERO);
                    if(!EvaluationTypeEnum.NODEFINE.getLabel().equals(indexEvaluationType)) {
                        // Unlike the main value, zero is not excluded here. A 0 under any defined
                        // evaluation type falls to the else branch and is colored "safe".
                        if ((czero > 0 && EvaluationTypeEnum.LOWERBETTER.getLabel().equals(indexEvaluationType))
                                || (czero < 0 && EvaluationTypeEnum.HIGHERBETTER.getLabel().equals(indexEvaluationType))) {
                            deriveObj.put("color", "warning");
                        } else {
                            deriveObj.put("color", "safe");
                        }
                    }
                } catch (Exception ignored){

                }
            }
            // Entries of derived type "00" carry words rather than a signed number. The localized
            // "down" word gives the icon down and the "up" word gives up. Color follows the same
            // lower/higher-better rule, but here it also requires a non-empty evaluation type.
            if("00".equals(deriveIndextype)){
                String xj = ResManager.loadKDString("下降", "AnalysisSceneHelper_1", "macc-iba-business");
                String ss = ResManager.loadKDString("上升", "AnalysisSceneHelper_2", "macc-iba-business");
                if(value.contains(xj)){
                    deriveObj.put("icon", "down");
                } else if(value.contains(ss)){
                    deriveObj.put("icon", "up");
                }
                if(!StringUtils.isEmpty(value) && !StringUtils.isEmpty(indexEvaluationType)){
                    if(!EvaluationTypeEnum.NODEFINE.getLabel().equals(indexEvaluationType)) {
                        if ((EvaluationTypeEnum.HIGHERBETTER.getLabel().equals(indexEvaluationType) && value.contains(xj))
                                || (EvaluationTypeEnum.LOWERBETTER.getLabel().equals(indexEvaluationType) && value.contains(ss))) {
                            deriveObj.put("color", "warning");
                        } else {
                            deriveObj.put("color", "safe");
                        }
                    }
                }
            }
            derivedList.add(deriveObj);
        }
        // In pre-and-post analysis, a difference row is appended last, after the filtered budget
        // entries. It holds the budget execution deviation in the master's units.
        if(AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysisType)){
            // 追加一个差额字段
            JSONObject deriveObj = new JSONObject();
            deriveObj.put("id", UUID.randomUUID().toString());
            deriveObj.put("label", ResManager.loadKDString("差额", "StatisticRenderUtil_7", "macc-iba-business"));
            String ceUnit = "";
            // The null check covers only the unit-name part; the suffix unit is added either way.
            if(Objects.nonNull(unit)){
                ceUnit = ceUnit + unit.getName();
            }
            ceUnit = ceUnit + suffixunit;
            deriveObj.put("unit", ceUnit);
            // The deviation is formatted with the same precision. A missing deviation is formatted
            // from an empty string.
            String value = (String)Optional.ofNullable(data.get(IndexExcelEnum.budgetExcuteDeviation.getCode())).orElseGet(() -> "");
            value = AnalysisSceneHelper.formatValueWithThousands(value,precision);
            deriveObj.put("value", value);
            deriveObj.put("color", "");
            derivedList.add(deriveObj);
        }
        // The result nests as cardData.header plus cardData.data[0]. That element's chart holds
        // type, main and derivedList, plus progress in pre-and-post analysis.
        chartData.put("derivedList", derivedList);
        jsonObject.put("chart", chartData);
        jsonArray.add(jsonObject);
        cardData.put("data", jsonArray);
        return cardData;
    }

    /**
     * 折线图设计器
     *
     * @param number 序号
     * @param indexDatas 指标数据
     * @param askIndexName 查询的指标名称
     * @param analysisType 分析类型
     * @param dimensionNameMap 维度名称映射
     */
    public static JSONObject lineChartDesigner(String number, List<Map<String, Object>> indexDatas, String askIndexName, String analysisType, Map<String,String> dimensionNameMap) {
        // No rows yields null rather than an empty object, so callers must check for null.
        if(indexDatas.isEmpty()){
            return null;
        }
        // 取出其中想要的衍生指标
        String str = JSON.toJSONString(indexDatas);
        // A JSON round-trip copy taken before any processing. tableDesigner receives it if there
        // turn out to be too many series.
        List<Map<String,Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        // The base data supplies the unit, the X-axis periods, the master flag and the card. The
        // card carries a header only when there is a single organization.
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, analysisType);
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        cardData.put("index", askIndexName);
        // masterIndex comes from the first row's index, while index and title use the asked name,
        // which may be a derived index.
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type","Line");
        // The title appends the analysis type's display name to the asked name.
        cardData.put("title",askIndexName+AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit",otherUnit);
        cardData.put("types",new JSONArray());
        JSONObject lineData = new JSONObject();
        lineData.put("type","Line");
        JSONObject xAxis = new JSONObject();
        xAxis.put("type","category");
        // X-axis categories are the distinct periods in first-seen row order, with no sorting
        // applied.
        xAxis.put("data",periodSet);
        lineData.put("xAxis",xAxis);
        // 维值-值默认情况下给系列名称，否则使用组织-期间的形式
        // 避免期间插入影响数据，这里使用map并且使用_拼接
        Map<String,String> dimensionNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Set<String> allDimension = Sets.newHashSetWithExpectedSize(indexDatas.size());
        // Each row becomes one point, keyed by its period and its series name.
        for (Map<String, Object> index : indexDatas) {
            JSONObject otherDimension = (JSONObject)Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            String period = (String)Optional.ofNullable(index.get(IndexExcelEnum.period.getCode())).orElseGet(() -> "");
            String otherDName = otherDimension.values().stream().map(e -> e+"").collect(Collectors.joining("-"));
            String orgName = "";
            // The organization joins the series name when there is no header (that is, more than
            // one organization) or when the row has no other dimension. With one organization plus
            // dimensions, the organization is omitted because the header already shows it.
            if(!returnData.containsKey("header") || StringUtils.isEmpty(otherDName)){
                // 如果外部没有组织，或者其他维度为空，就以组织为辅助分类
                orgName = (String)Optional.ofNullable(index.get(IndexExcelEnum.orgnazition.getCode())).orElseGet(() -> "");
            }
            // The series name is the organization alone, the dimensions alone, or "org-dims". For
            // example, organizations A and B with {region: East} give "A-East" and "B-East".
            String signName = StringUtils.isEmpty(orgName) ? otherDName : StringUtils.isEmpty(otherDName) ? orgName : orgName+"-"+otherDName;
            allDimension.add(signName);
            String value = (String)Optional.ofNullable(index.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
            // For a derived index, each row's value comes from that row's own matching deriveIndex
            // entry. A row without such an entry contributes an empty value.
            if(!masterIndexEq){
                // 查询的是衍生指标
                JSONArray dderiveIndexs = (JSONArray)Optional.ofNullable(index.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                List<JSONObject> askDeriveIndex = dderiveIndexs.stream().filter(v -> Objects.nonNull(v))
                        .map(v -> (JSONObject)v)
                        .filter(v -> askIndexName.equals(v.getString("name")))
                        .collect(Collectors.toList());
                if(!askDeriveIndex.isEmpty()) {
                    // 衍生指标
                    JSONObject derive = askDeriveIndex.get(0);
                    value = (String)Optional.ofNullable(derive.getString("value")).orElseGet(() -> "");
                } else {
                    value= "";
                }
            }
            // 只保留除号左边的部分
            value = value.contains("/") ? value.split("/")[0] : value;
            // The text before the first "/" is kept and "%" is removed, so "120/100" stores "120".
            // Two rows with the same period and series name overwrite each other, and the later
            // row wins.
            dimensionNumber.put(period+"_"+signName, value.replace("%",""));
        }
        // 系列超过10个转换为表格
        if(allDimension.size() > 10) {
            // More than ten distinct series names switch the card to a table, built from the copy
            // taken at the start.
            return tableDesigner(number, indexDataCopy, askIndexName, analysisType, dimensionNameMap);
        }
        JSONArray series = new JSONArray();
        // allDimension is a HashSet, so the order of the series is not tied to row order.
        for (String dimensionName : allDimension) {
            // 遍历已有的维值组合，设置系列
            JSONObject seriesObj = new JSONObject();
            seriesObj.put("name", dimensionName);
            seriesObj.put("type","line");
            JSONArray seriesData = new JSONArray();
            // One point is added per X period. A series with no row for a period gets null at that
            // position, leaving a gap instead of triggering a table fallback as the bar chart
            // does.
            for (Object periodObj : periodSet) {
                // 遍历期间，填充对应维值指标的值
                seriesData.add(dimensionNumber.get(periodObj+"_"+dimensionName));
            }
            seriesObj.put("data", seriesData);
            series.add(seriesObj);
        }
        lineData.put("series", series);
        cardData.put("chart",lineData);
        // The line card is stored under "data" of the base card, next to any header.
        returnData.put("data", cardData);
        return returnData;
    }

    /**
     * 柱状图设计器
     *
     * @param number 序号
     * @param indexDatas 指标对象
     * @param askIndexName 查询的指标名称
     * @param analysisType 分析类型
     * @param dimensionNameMap 维度信息名称映射
     * @param statisticDimension 统计维度
     */
    public static JSONObject barChartDesigner(String number, List<Map<String, Object>> indexDatas, String askIndexName, String analysisType, Map<String,String> dimensionNameMap, JSONArray statisticDimension) {
        // Empty input yields null.
        if(indexDatas.isEmpty()){
            return null;
        }
        // 取出其中想要的衍生指标
        String str = JSON.toJSONString(indexDatas);
        // The copy is needed because flatDimension writes keys into the original rows and the loop
        // below removes the X dimension from each row's otherDimension object.
        List<Map<String,Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, analysisType);
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        // orgSet and allOtherDimension feed flatDimension. The list holds each row's own
        // otherDimension object, not a copy.
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        List<JSONObject> allOtherDimension = indexDatas.stream()
                .map(e -> (JSONObject)Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject())).collect(Collectors.toList());
        // 将所有的维度取出，取出维值最多的维度，作为X轴，不然就显示不全，其他维度放在系列里面
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        // Dimension keys are sorted ascending by value count and then reversed, so the first key
        // has the most distinct values. For example, 3 periods and 5 regions put
        // "otherDimension.region" on the X axis. flatDimension must run before the removal loop
        // below, or the X dimension would be missing from this map.
        List<String> dimensionKeys = dimensionMap.entrySet().stream()
                .sorted(Comparator.comparingInt(e -> e.getValue().size()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // 维值最多的维度，也就是X轴的维度
        Collections.reverse(dimensionKeys);
        // The default X dimension, whose value list becomes the category labels.
        String needFilterDimension = dimensionKeys.get(0);
        List<String> xAxisData = dimensionMap.get(needFilterDimension);
        // A caller-supplied list overrides the default. The first listed dimension present in the
        // map takes over, and later ones replace it only if they have strictly more values; for
        // example, region with 4 values and product with 6 gives product. If the first listed
        // dimension is absent, later ones must beat the default, which already has the largest
        // count.
        if(statisticDimension.size() > 0){
            // 如果用户传参了柱状图需要作为x轴的维度，需要依次比较维值数量，取维值最多的作为X轴
            for (int i = 0; i < statisticDimension.size(); i++) {
                String statisticKey = statisticDimension.getString(i);
                // Each statistic key is tried first as a prefixed other dimension, then as a
                // top-level code such as period or organization. needFilterDimension keeps the raw
                // key, and the lookups below work with or without the prefix.
                List<String> staxData = dimensionMap.getOrDefault(prefixOtherDimension + statisticKey, dimensionMap.get(statisticKey));
                if(staxData == null){
                    continue;
                }
                if(i == 0){
                    needFilterDimension = statisticKey;
                    xAxisData = staxData;
                } else if(staxData.size() > xAxisData.size()){
                    needFilterDimension = statisticKey;
                    xAxisData = staxData;
                }
            }
        }
        // The card metadata mirrors the line chart; only the type and the axis differ.
        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type","Bar");
        cardData.put("index", askIndexName);
        cardData.put("title", askIndexName+AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit", otherUnit);
        cardData.put("types",new JSONArray());
        JSONObject barData = new JSONObject();
        barData.put("type", "Bar");
        JSONObject xAxis = new JSONObject();
        xAxis.put("type","category");
        xAxis.put("data",xAxisData);
        barData.put("xAxis",xAxis);
        // 维值-值默认情况下给系列名称，否则使用组织-期间的形式
        // 避免期间插入影响数据，这里使用map并且使用_拼接
        Map<String, String> dimensionNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Set<String> allDimension = Sets.newHashSetWithExpectedSize(indexDatas.size());
        // Each row becomes one bar value, keyed by its X value and its series name.
        for (Map<String, Object> index : indexDatas) {
            JSONObject otherDimension = (JSONObject)Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            // If the X dimension is one of the row's other dimensions, it is removed from that
            // object, which changes the caller's row, so that it doesn't also appear in the series
            // name. Otherwise the X value is read from the row's top-level key, such as period,
            // and defaults to empty.
            Object xStr = otherDimension.containsKey(needFilterDimension.replace(prefixOtherDimension,"")) ? otherDimension.remove(needFilterDimension.replace(prefixOtherDimension,"")) : (String)Optional.ofNullable(index.get(needFilterDimension)).orElseGet(() -> "");
            // The series name starts from the remaining other-dimension values, joined with "-".
            String otherDName = otherDimension.values().stream().map(e -> e+"").collect(Collectors.joining("-"));
            StringJoiner orgName = new StringJoiner("-");
            // 期间就算有多个，也不能作为系列，因为已经作为x轴了
            if(!IndexExcelEnum.period.getCode().equals(needFilterDimension) && (periodSet.size() > 1 || StringUtils.isEmpty(otherDName))){
                // The period joins the series name unless it is the X axis, and only when there is
                // more than one period or no remaining dimension.
                orgName.add((String)Optional.ofNullable(index.get(IndexExcelEnum.period.getCode())).orElseGet(() -> ""));
            }
            // The organization is a last resort. It is added only when it is not the X axis, there
            // is no other dimension, no period was added, and there is more than one organization.
            if(!IndexExcelEnum.orgnazition.getCode().equals(needFilterDimension) &&
                    StringUtils.isEmpty(otherDName) && StringUtils.isEmpty(orgName) && orgSet.size() > 1){
                // 如果外部没有组织，其他维度又为空，就以组织为辅助分类
                orgName.add((String)Optional.ofNullable(index.get(IndexExcelEnum.orgnazition.getCode())).orElseGet(() -> ""));
            }
            // Example: with region on the X axis, two periods, one organization and remaining
            // {product: A}, the series are "P1-A" and "P2-A".
            String signName = StringUtils.isEmpty(otherDName) ? orgName.toString() : orgName.add(otherDName).toString();
            allDimension.add(signName);
            String value = (String)Optional.ofNullable(index.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
            if(!masterIndexEq){
                // 查询的是衍生指标
                JSONArray dderiveIndexs = (JSONArray)Optional.ofNullable(index.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                List<JSONObject> askDeriveIndex = dderiveIndexs.stream().filter(v -> Objects.nonNull(v))
                        .map(v -> (JSONObject)v)
                        .filter(v -> askIndexName.equals(v.getString("name")))
                        .collect(Collectors.toList());
                if(!askDeriveIndex.isEmpty()) {
                    // 衍生指标
                    JSONObject derive = askDeriveIndex.get(0);
                    value = (String)Optional.ofNullable(derive.getString("value")).orElseGet(() -> "");
                } else {
                    value= "";
                }
            }
            // 只保留除号左边的部分
            value = value.contains("/") ? value.split("/")[0] : value;
            // Values keep the part before "/" and lose "%"; duplicate keys overwrite.
            dimensionNumber.put(xStr+"_"+signName, value.replace("%",""));
        }
        // Each series must have a value for every X category. The first missing combination stops
        // the build and turns the card into a table.
        boolean dimensionNotExist = false;
        JSONArray series = new JSONArray();
        for (String dimensionName : allDimension) {
            // 遍历已有的维值组合，设置系列
            JSONObject seriesObj = new JSONObject();
            seriesObj.put("name", dimensionName);
            seriesObj.put("type","bar");
            JSONArray seriesData = new JSONArray();
            // Categories and the keys built above both come from string concatenation, so a
            // category matches when its string form equals the row's X value.
            for (String xStr : xAxisData) {
                // 遍历X轴维值，填充对应维值指标的值
                if(!dimensionNumber.containsKey(xStr+"_"+dimensionName)){
                    // 数据不全，如果有系列没有对应的数据，就做成表格
                    dimensionNotExist = true;
                    break;
                }
                seriesData.add(dimensionNumber.get(xStr+"_"+dimensionName));
            }
            if(dimensionNotExist){
                break;
            }
            seriesObj.put("data", seriesData);
            series.add(seriesObj);
        }
        // 图表维值不全转表格
        if(dimensionNotExist){
            // The fallback rebuilds from the copy taken before flatDimension and the removals
            // changed the rows.
            return tableDesigner(number, indexDataCopy, askIndexName, analysisType, dimensionNameMap);
        }
        barData.put("series", series);
        cardData.put("chart",barData);
        returnData.put("data", cardData);
        return returnData;
    }

    /**
     * 表格设计器
     */
    public static JSONObject tableDesigner(String number, List<Map<String, Object>> indexDatas, String askIndexName, String analysisType, Map<String,String> dimensionNameMap) {
        // Empty input yields null.
        if(indexDatas.isEmpty()){
            return null;
        }
        // 取出其中想要的衍生指标
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, analysisType);
        String otherUnit = handleData.getString("otherUnit");
        handleData.getString("value");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        // The flatDimension call below both lists each dimension's values and writes "value" and
        // prefixed dimension keys into every row; buildTree reads those keys.
        List<JSONObject> allOtherDimension = indexDatas.stream()
                .map(e -> (JSONObject)Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject())).collect(Collectors.toList());
        // 将所有的维度取出
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        //排序，根据size升序
        List<String> dimensionKeys = dimensionMap.entrySet().stream()
                .sorted(Comparator.comparingInt(e -> e.getValue().size()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // 表格头部，取出名称，不然就是ID，不足以理解
        List<String> thead =  dimensionKeys.stream()
                .map(e -> IndexExcelEnum.period.getCode().equals(e)
                        ? ResManager.loadKDString("期间", "StatisticRenderUtil_5", "macc-iba-business")
                        : IndexExcelEnum.orgnazition.getCode().equals(e)
                        ? ResManager.loadKDString("组织", "StatisticRenderUtil_6", "macc-iba-business")
                        : dimensionNameMap.get(e.replace(prefixOtherDimension, "")))
                .collect(Collectors.toList());
        // Columns follow the dimension keys sorted by ascending value count, so dimensions with
        // fewer values become outer levels. For example, 2 organizations, 3 periods and 5 regions
        // give organization, period and region columns, then the value column. Headers other than
        // period and organization come from dimensionNameMap and are null when it lacks the key.
        String valueLabel = ResManager.loadKDString("数值", "StatisticRenderUtil_1", "macc-iba-business");
        // The value column header uses the first row's valueLabel when it is non-null, otherwise
        // the localized default. An empty string is kept as is.
        String label = (String) Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.valueLabel.getCode())).orElseGet(() -> valueLabel);
        // A percent unit is left out of the header; any other unit is shown in parentheses. An
        // empty unit gives "label()".
        if("%".equals(otherUnit)) {
            thead.add(label);
        } else {
            thead.add(label + "(" + otherUnit + ")");
        }
        // 构建树形行数据，节点中是标签和孩子
        List<Map<String, Object>> rows = buildTree(dimensionKeys, indexDatas, "");

        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type","Table");
        cardData.put("index", askIndexName);
        cardData.put("title", askIndexName+AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        // The unit stays empty because the value header already carries it.
        cardData.put("unit","");
        cardData.put("types",new JSONArray());
        JSONObject tableData = new JSONObject();
        tableData.put("type","Table");
        tableData.put("thead",thead);
        tableData.put("rows",rows);
        cardData.put("chart",tableData);
        returnData.put("data", cardData);
        return returnData;
    }

    /**
     * 扁平处理，将多层嵌套的维度取出，组成一个列表数据
     *
     * @param masterIndexEq 是否是主指标
     * @param askIndexName 需要查询的指标名称
     */
    public static Map<String, List<String>> flatDimension(List<Object> orgSet, JSONArray periodSet, List<JSONObject> allOtherDimension, List<Map<String, Object>> indexDatas, boolean masterIndexEq, String askIndexName) {
        // Builds a map from each dimension key to its distinct value strings. Organization is
        // included only when there is more than one organization, and period only when there is
        // more than one period. Every other dimension goes in under the "otherDimension." prefix.
        // Value lists keep first-seen order.
        Map<String, List<String>> dimensionMap = new HashMap<>(1);
        // 如果有超过一个组织，那么显示组织差值
        if(orgSet.size() > 1){
            // Values are stored as strings via concatenation, so a null organization becomes
            // "null".
            dimensionMap.put(IndexExcelEnum.orgnazition.getCode(), orgSet.stream().distinct().map(e -> e+"").collect(Collectors.toList()));
        }
        // 如果超过一个期间，期间也作为维度
        if(periodSet.size() > 1){
            dimensionMap.put(IndexExcelEnum.period.getCode(), periodSet.stream().distinct().map(e -> e+"").collect(Collectors.toList()));
        }
        // Collects each other dimension across all rows. A dimension present in a single row still
        // gets a key, holding one value.
        for (JSONObject otherDimension : allOtherDimension) {
            Set<Map.Entry<String, Object>> entries = otherDimension.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                // 将每个维度的值都整理到对应的map中
                String key = entry.getKey();
                Object dvalue = entry.getValue();
                List<String> arr = dimensionMap.get(prefixOtherDimension+key);
                // A new key starts a one-element list. An existing key gains the value only if its
                // string form isn't already there.
                if(CollectionUtils.isEmpty(arr)){
                    List<String> list = new ArrayList<>(1);
                    list.add(dvalue+"");
                    dimensionMap.put(prefixOtherDimension+key, list);
                } else if(!arr.contains(dvalue+"")){
                    arr.add(dvalue+"");
                    dimensionMap.put(prefixOtherDimension+key, arr);
                }
            }
        }
        // The second pass writes into each row the fields that later steps read: the value to
        // show, its label, and each other dimension under a prefixed key.
        for (Map<String, Object> index : indexDatas) {
            JSONObject otherDimension = (JSONObject)Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            Object val = index.get(IndexExcelEnum.actualValue.getCode());
            Object valueLabel = index.get(IndexExcelEnum.valueLabel.getCode());
            // For a derived index, the row's value and label come from the matching derived entry,
            // or are empty strings when the row has none.
            if(!masterIndexEq){
                // 查询的是衍生指标
                JSONArray deriveIndex = (JSONArray)Optional.ofNullable(index.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                List<JSONObject> askIndex = deriveIndex.stream().map(a -> (JSONObject)a)
                        .filter(v -> askIndexName.equals(v.getString("name")))
                        .collect(Collectors.toList());
                if(!askIndex.isEmpty()){
                    val = askIndex.get(0).getString("value");
                    valueLabel = askIndex.get(0).getString("valueLabel");
                } else {
                    val = "";
                    valueLabel = "";
                }
            }
            // "value" and "valueLabel" are overwritten on the caller's row. buildTree, pieHandle
            // and composeComplexChartDesigner read this "value".
            index.put("value",val);
            index.put("valueLabel",valueLabel);
            // For example, {region: East} adds "otherDimension.region" = East to the row, so tree
            // building and pie naming can read dimensions as top-level keys.
            otherDimension.forEach((k,v) -> {
                index.put(prefixOtherDimension+k,v);
            });
        }
        // With one organization, one period and no other dimensions the map would be empty, so the
        // period is added with its single value. Callers can then take the first key of a
        // non-empty map.
        if(dimensionMap.isEmpty()){
            dimensionMap.put(IndexExcelEnum.period.getCode(), periodSet.stream().distinct().map(e -> e+"").collect(Collectors.toList()));
        }
        return dimensionMap;
    }

    /**
     * 构建树
     *
     * @param keys 需要构建树的字段名称列表
     * @param data 包含字段的数据列表 子字段根据父字段顺序
     * @param valueKey 值字段的名称（当前固定读取value字段）
     * @return 构建好的树形结构列表
     */
    public static List<Map<String, Object>> buildTree(List<String> keys, List<Map<String, Object>> data, String valueKey) {
        // The result is a forest of {label, children} nodes. Each row walks the keys in order,
        // reusing a node whose label matches and creating one otherwise, so siblings keep
        // first-seen order.
        List<Map<String, Object>> tree = new ArrayList<>();

        // Each row's "value" was written by flatDimension before this call.
        for (Map<String, Object> item : data) {
            // 获取值
            Object value = item.get("value");
            // 当前行级指针
            List<Map<String, Object>> currentLevel = tree;

            // 遍历所有键
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                Object keyValue = item.get(key);

                // A null key value skips that level for this row, so the next key's node lands one
                // level higher and tree depths can differ. If the last key is null, no leaf is
                // added.
                if (keyValue != null) {
                    String keyValueStr = keyValue.toString();

                    // 查找或创建当前节点
                    Map<String, Object> existingNode = findNode(currentLevel, keyValueStr);
                    // Matching is by string form, so 1 and "1" merge into one node.
                    if (existingNode == null) {
                        Map<String, Object> newNode = new LinkedHashMap<>();
                        newNode.put("label", keyValueStr);
                        newNode.put("children", new ArrayList<>());
                        currentLevel.add(newNode);
                        existingNode = newNode;
                    }

                    // 进入下一层
                    currentLevel = (List<Map<String, Object>>) existingNode.get("children");

                    // 如果是最后一个键，添加值字段
                    if (i == keys.size() - 1) {
                        // The value leaf has a label and no children. For example, keys [org,
                        // period] with rows (A, P1, 10) and (A, P2, 20) give A > P1 > 10 and A >
                        // P2 > 20. A repeated combination adds a second leaf under the same node.
                        Map<String, Object> valueNode = new LinkedHashMap<>();
                        valueNode.put("label", value);
                        currentLevel.add(valueNode);
                    }
                }
            }
        }

        return tree;
    }

    /**
     * 查找指定值的节点
     *
     * @param level 当前层级的节点列表
     * @param value 需要查找的值
     * @return 找到的节点或 null
     */
    private static Map<String, Object> findNode(List<Map<String, Object>> level, String value) {
        // Linear search of one level. The first node whose label string equals the value wins;
        // null is returned when none does.
        for (Map<String, Object> node : level) {
            if (value.equals(node.get("label").toString())) {
                return node;
            }
        }
        return null;
    }

    /**
     * 维度构成饼图设计器
     *
     * @param number 序号
     * @param indexDatas 指标数据
     * @param askIndexName 查询的指标名称
     * @param analysisType 分析类型
     * @param statisticDimension 统计维度
     * @param dimension_composition 饼图需要分析的维度
     * @param dimensionNameMap 维度名称map
     * @param dimensionTypeMap 维度类型map
     */
    public static JSONObject pieDimensionChartDesigner(String number, List<Map<String, Object>> indexDatas, String askIndexName, String analysisType, JSONArray statisticDimension, String dimension_composition, Map<String, String> dimensionNameMap, Map<String,String> dimensionTypeMap) {
        // Empty input yields null.
        if (indexDatas.isEmpty()) {
            return null;
        }
        // The base data gives the unit, periods and master flag. The "value" fields the pie uses
        // are written later by flatDimension.
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, analysisType);
        String otherUnit = handleData.getString("otherUnit");
        handleData.getString("value");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("index", askIndexName);
        cardData.put("type","Pie");
        cardData.put("title", askIndexName+AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit",otherUnit);
        cardData.put("group",ResManager.loadKDString("维度构成","StatisticRenderUtil_2","macc-iba-business"));
        cardData.put("types",new JSONArray());
        // 根据当前维度计算饼图数据，一次只能计算一个维度的图表看不过来
        // 将需要分析的维度和默认情况下需要分析的维度进行合并，去除期间维度
        // 先获取组织维度和期间维度
        String orgDimensionKey = dimensionTypeMap.entrySet().stream().filter(e -> e.getValue().equals("0")).findFirst().get().getKey();
        String periodDimensionKey = dimensionTypeMap.entrySet().stream().filter(e -> e.getValue().equals("1")).findFirst().get().getKey();
        // 参数中的排除期间维度
        Set<String> dimensionSet = statisticDimension.stream().map(e -> String.valueOf(e)).filter(e -> !e.equals(periodDimensionKey)).collect(Collectors.toSet());
        // The period is never a pie dimension. An organization dimension is renamed to the
        // organization code, and its display name is copied into the caller's dimensionNameMap so
        // that pieHandle can label it.
        if(dimensionSet.remove(orgDimensionKey)){
            // 如果配置的维度中有组织维度，将组织维度替换为组织
            dimensionSet.add(IndexExcelEnum.orgnazition.getCode());
            dimensionNameMap.put(IndexExcelEnum.orgnazition.getCode(), dimensionNameMap.get(orgDimensionKey));
        }
        // allOtherDimension and orgSet feed flatDimension, which also writes the prefixed keys and
        // the "value" that pieHandle reads.
        List<JSONObject> allOtherDimension = indexDatas.stream()
                .map(e -> (JSONObject)Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject())).collect(Collectors.toList());
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        //排序，根据size升序
        List<String> dimensionKeys = dimensionMap.entrySet().stream()
                .sorted(Comparator.comparingInt(e -> e.getValue().size()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // 判断需要时那个维度
        JSONObject otherDimension = (JSONObject)Optional.ofNullable(indexDatas.get(0).get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
        // An explicit dimension_composition wins over everything else. Whether it is an other
        // dimension is decided from the first row only; if that row lacks it, it is used as a
        // top-level key.
        if(!StringUtils.isEmpty(dimension_composition)) {
            String dkey = otherDimension.containsKey(dimension_composition) ? prefixOtherDimension + dimension_composition : dimension_composition;
            JSONArray data = pieHandle(indexDatas, dkey, dimensionNameMap, orgSet, cardData);
            returnData.put("data", data);
            return returnData;
        }
        // 剩下的就只有统计维度，要是没有统计维度就要自己算
        if(dimensionSet.size() == 0){
            // 如果没有统计维度，遍历所有维度，取最后一个维值数量大于等于2的维度作为分析对象
            if(otherDimension.isEmpty()){
                // When the first row has no other dimension, only organization and period remain
                // to split by. A single message card with an empty type is returned in a list.
                cardData.put("groupMsg",ResManager.loadKDString("未找到当前指标除组织期间外可分析的维度。","StatisticRenderUtil_3","macc-iba-business"));
                cardData.put("type","");
                JSONArray ja = new JSONArray();
                ja.add(cardData);
                returnData.put("data", ja);
            } else{
                // Starts from the key with the fewest values and ends on the last key, in
                // ascending count order, that has at least two values, which is the one with the
                // most values. For example, 2 organizations and 4 regions pick
                // "otherDimension.region". If no key has two values, the fewest-valued key stays.
                String firstKey = dimensionKeys.get(0);
                for (String key : dimensionKeys) {
                    if(dimensionMap.get(key).size() >= 2){
                        firstKey = key;
                    }
                }
                // firstKey already carries the prefix when it is an other dimension, so dkey ends
                // up equal to it.
                String dkey = otherDimension.containsKey(firstKey) ? prefixOtherDimension + firstKey : firstKey;
                JSONArray data = pieHandle(indexDatas, dkey, dimensionNameMap, orgSet, cardData);
                returnData.put("data", data);
            }
            return returnData;
        }else{
            // 取统计维度的第一个可以获取到数据的维度就可以
            JSONArray list = new JSONArray();
            // dimensionSet is a HashSet, so which configured dimension is tried first is not tied
            // to the caller's order. pieHandle returns a one-card list whenever it returns, so the
            // loop stops after the first dimension.
            for (String dimensionKey : dimensionSet) {
                String dkey = otherDimension.containsKey(dimensionKey) ? prefixOtherDimension + dimensionKey : dimensionKey;
                JSONArray dmArr = pieHandle(indexDatas,dkey, dimensionNameMap, orgSet, cardData);
                if(CollectionUtils.isNotEmpty(dmArr)){
                    list.addAll(dmArr);
                    break;
                }
            }
            // "data" holds a list of cards here, whereas the bar and line designers put a single
            // card object under "data".
            returnData.put("data", list);
        }
        return returnData;
    }

    /**
     * 单个指标构成饼图设计器
     *
     * @param number 序号
     * @param index 指标数据
     * @param askIndexName 查询的指标名称
     * @param analysisType 分析类型
     */
    public static JSONObject pieIndexChartDesigner(String number, Map<String, Object> index, String askIndexName, String analysisType) {
        // Builds one pie per croppingValueTree node that has children, using each child's title
        // and value as a slice.
        List<Map<String, Object>> indexDatas = Collections.singletonList(index);
        // Only the unit and the base card are used from the base data for this single row.
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, analysisType);
        String otherUnit = handleData.getString("otherUnit");
        handleData.getJSONArray("periodSet");
        handleData.getBoolean("masterIndexEq").booleanValue();
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        cardData.put("id", number);
        cardData.put("type","Pie");
        // Other-dimension values joined with "-" are appended to the series name, as in the
        // indicator card title.
        JSONObject otherDimension = (JSONObject)Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
        String otherDName = otherDimension.values().stream().map(e -> e+"").collect(Collectors.joining("-"));
        cardData.put("index", askIndexName);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        cardData.put("masterIndex", index.get(IndexExcelEnum.index.getCode()));
        cardData.put("title", askIndexName+AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit",otherUnit);
        cardData.put("group",ResManager.loadKDString("指标构成","StatisticRenderUtil_2","macc-iba-business"));
        cardData.put("types",new JSONArray());
        // croppingValueTree is cast to a list of JSONObject; a missing tree is treated as empty.
        List<JSONObject> valueTree = (List<JSONObject>)Optional.ofNullable(index.get("croppingValueTree")).orElseGet(() -> new ArrayList<>());
        // A missing or empty tree gives a one-element list holding a message card with an empty
        // type.
        if(valueTree.isEmpty()){
            cardData.put("groupMsg",ResManager.loadKDString("当前指标未找到明细构成，或该明细构成无数据。","StatisticRenderUtil_4","macc-iba-business"));
            cardData.put("type","");
            JSONArray ja = new JSONArray();
            ja.add(cardData);
            returnData.put("data", ja);
            return returnData;
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < valueTree.size(); i++) {
            // 遍历valueTree的每个元素，生成饼图
            JSONObject treeItem = valueTree.get(i);
            JSONArray children = treeItem.getJSONArray("children");
            // Nodes without children produce no pie.
            if(children == null || children.isEmpty()){
                continue;
            }
            // 生成饼图
            JSONObject clone = cardData.clone();
            JSONObject chart = new JSONObject();
            chart.put("type","Pie");
            JSONObject series = new JSONObject();
            series.put("name", askIndexName+(StringUtils.isEmpty(otherDName) ? "" : "_"+ otherDName));
            series.put("type", "pie");
            JSONArray data = new JSONArray();
            // Children are used in their given order, not sorted. The first five become slices,
            // and any further children collapse into one "Other" slice. For example, 8 children
            // valued 1 to 8 give slices 1 to 5 plus Other = 6+7+8 = 21; exactly 5 children give no
            // Other slice.
            for (int j = 0; j < children.size(); j++) {
                if(data.size() == 5){
                    // 第六个及之后的元素全部聚合到"其他"
                    BigDecimal sumOfRest = children.stream()
                            .skip(5)
                            .map(map -> {
                                Object value = ((JSONObject)map).get("value");
                                if (value == null) {
                                    return BigDecimal.ZERO; // 忽略空值
                                }
                                try {
                                    if (value instanceof Number) {
                                        return new BigDecimal(value.toString()); // 直接转换数值
                                    } else {
                                        return new BigDecimal(value.toString()); // 尝试转换字符串
                                    }
                                } catch (NumberFormatException e) {
                                    return BigDecimal.ZERO; // 忽略无法转换的值
                                }
                            })
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Null and non-numeric values add zero to the Other sum, which is written as
                    // plain text without an exponent.
                    JSONObject item = new JSONObject();
                    item.put("name",ResManager.loadKDString("其他","StatisticRenderUtil_8","macc-iba-business"));
                    item.put("value",sumOfRest.toPlainString());
                    data.add(item);
                    break;
                }
                JSONObject obj = children.getJSONObject(j);
                JSONObject chartItem = new JSONObject();
                chartItem.put("name",obj.getString("title"));
                chartItem.put("value",obj.get("value"));
                data.add(chartItem);
            }
            series.put("data", data);
            chart.put("series", series);
            clone.put("chart", chart);
            list.add(clone);
        }
        // Every node lacked children, so the same message card is returned as for an empty tree.
        if(list.isEmpty()){
            cardData.put("groupMsg",ResManager.loadKDString("当前指标未找到明细构成，或该明细构成无数据。","StatisticRenderUtil_4","macc-iba-business"));
            cardData.put("type","");
            JSONArray ja = new JSONArray();
            ja.add(cardData);
            returnData.put("data", ja);
            return returnData;
        }
        returnData.put("data",list);
        return returnData;
    }

    /**
     * 饼图处理函数，通用的数据处理遍历部分
     *
     * @param indexDatas 指标数据
     * @param dimensionKey 饼图的分析维度
     * @param dimensionNameMap 维度模型名称映射
     * @param orgSet 组织集合
     * @param cardData 卡片对象
     */
    public static JSONArray pieHandle(List<Map<String, Object>> indexDatas, String dimensionKey, Map<String, String> dimensionNameMap, List<Object> orgSet, JSONObject cardData) {
        // The analysed dimension's display name, looked up without the prefix; it is null when
        // dimensionNameMap lacks it.
        String dimensionName = dimensionNameMap.get(dimensionKey.replace(prefixOtherDimension,""));
        JSONObject chart = new JSONObject();
        chart.put("type","Pie");
        JSONObject series = new JSONObject();
        series.put("name", dimensionName);
        series.put("type", "pie");
        JSONArray data = new JSONArray();
        // Normalizes each row's "value" in place to the text before "/", with null turned into "",
        // which changes the caller's rows.
        indexDatas.forEach(e -> {
            String value = Optional.ofNullable(e.get("value")).orElse("").toString();
            value = value.contains("/") ? value.split("/")[0] : value;
            e.put("value",value);
        });

        // Sorts the caller's list by numeric value, largest first, with empty values last and "%"
        // ignored. A value that doesn't parse throws inside the sort; the exception is swallowed
        // and the list is used as it stands.
        try {
            // 根据value的值进行降序排序
            indexDatas.sort(Comparator.comparing(
                    map -> StringUtils.isEmpty(map.get("value")) ? null : Double.valueOf(Double.parseDouble(map.get("value").toString().replace("%",""))),
                    Comparator.nullsLast(Comparator.reverseOrder()) // 支持 null 值排在最后
            ));
        } catch (Exception e){
        }

        // The top five rows, in the order left by the sort, become slices and the rest are summed
        // into "Other". Values that don't parse in that sum, including ones still carrying "%",
        // count as zero.
        for (int j = 0; j < indexDatas.size(); j++) {
            if(data.size() == 5){
                // 第六个及之后的元素全部聚合到"其他"
                BigDecimal sumOfRest = indexDatas.stream()
                        .skip(5)
                        .map(map -> {
                            Object value = map.get("value");
                            if (value == null) {
                                return BigDecimal.ZERO; // 忽略空值
                            }
                            try {
                                if (value instanceof Number) {
                                    return new BigDecimal(value.toString()); // 直接转换数值
                                } else {
                                    return new BigDecimal(value.toString()); // 尝试转换字符串
                                }
                            } catch (NumberFormatException e) {
                                return BigDecimal.ZERO; // 忽略无法转换的值
                            }
                        })
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                JSONObject item = new JSONObject();
                item.put("name",ResManager.loadKDString("其他","StatisticRenderUtil_8","macc-iba-business"));
                item.put("value",sumOfRest.toPlainString());
                data.add(item);
                break;
            }
            Map<String, Object> index = indexDatas.get(j);
            JSONObject item = new JSONObject();
            StringJoiner namesb = new StringJoiner("-");
            JSONObject otherDimension = (JSONObject)Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            // The slice name starts from each other dimension except the analysed one, read from
            // the prefixed keys that flatDimension wrote into the row. This only works if
            // flatDimension has already run on these rows.
            otherDimension.forEach((key,v) -> {
                // 分析维度本身不参与名称拼接
                if (!(prefixOtherDimension+key).equals(dimensionKey)) {
                    namesb.add(index.get(prefixOtherDimension+key)+"");
                }
            });
            // The organization names the slice only when it isn't the analysed dimension, there
            // are several organizations, and no other dimension was added.
            if(!IndexExcelEnum.orgnazition.getCode().equals(dimensionKey) && orgSet.size() > 1 && namesb.length() == 0){
                // 如果分析维度不是组织，且当前数据超过一个组织，但是除了分析维度后没有其他维度，那就显示组织
                namesb.add(index.get(IndexExcelEnum.orgnazition.getCode())+"");
            }
            Object askDimension = index.get(dimensionKey);
            // The analysed dimension's value goes last. For example, analysing product over
            // {region: East, product: A} gives "East-A". An empty analysed value leaves only the
            // other part.
            item.put("name", StringUtils.isEmpty(askDimension) ? namesb.toString() : namesb.add(askDimension+"").toString());
            // Slice values lose "%" so that the pie gets plain numbers.
            item.put("value", (Optional.ofNullable(index.get("value")).orElseGet(() -> "")+"").replace("%",""));
            data.add(item);
        }
        JSONArray list = new JSONArray();
        series.put("data", data);
        chart.put("series", series);
        // Returns a one-element list holding a clone of the card that carries this chart.
        JSONObject clone = cardData.clone();
        clone.put("chart",chart);
        list.add(clone);

        return list;
    }

    /**
     * 双Y轴图表设计器
     *
     * @param number 序号
     * @param indexDatas 指标数据
     * @param askIndexName 查询的指标名称
     * @param analysisType 分析类型
     * @param dimensionNameMap 维度名称映射
     * @param statisticDimension 统计维度
     */
    public static JSONObject complexChartDesigner(String number, List<Map<String, Object>> indexDatas, String askIndexName, String analysisType, Map<String,String> dimensionNameMap, JSONArray statisticDimension) {
        // Empty input yields null.
        if(indexDatas.isEmpty()){
            return null;
        }
        // 取出其中想要的衍生指标
        String str = JSON.toJSONString(indexDatas);
        // Copy for the table fallback, taken before flatDimension and the removals below change
        // the rows.
        List<Map<String,Object>> indexDataCopy = (List) JSONArray.parseArray(str, Map.class);
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, analysisType);
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        List<JSONObject> allOtherDimension = indexDatas.stream()
                .map(e -> (JSONObject)Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject())).collect(Collectors.toList());
        // 将所有的维度取出
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        List<String> dimensionKeys = dimensionMap.entrySet().stream()
                .sorted(Comparator.comparingInt(e -> e.getValue().size()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // 维值最多的维度，也就是X轴的维度
        Collections.reverse(dimensionKeys);
        // X-axis selection is the same as in barChartDesigner: the dimension with the most values
        // by default, overridable through statisticDimension.
        String needFilterDimension = dimensionKeys.get(0);
        List<String> xAxisData = dimensionMap.get(needFilterDimension);
        // 计算X轴维值，包含判断是否有统计维度
        if(statisticDimension.size() > 0){
            // 如果用户传参了柱状图需要作为x轴的维度，需要依次比较维值数量，取维值最多的作为X轴
            for (int i = 0; i < statisticDimension.size(); i++) {
                String statisticKey = statisticDimension.getString(i);
                List<String> staxData = dimensionMap.getOrDefault(prefixOtherDimension + statisticKey, dimensionMap.get(statisticKey));
                if(staxData == null){
                    continue;
                }
                if(i == 0){
                    needFilterDimension = statisticKey;
                    xAxisData = staxData;
                } else if(staxData.size() > xAxisData.size()){
                    needFilterDimension = statisticKey;
                    xAxisData = staxData;
                }
            }
        }
        AnalysisTypeEnum.getAnalysisTypeEnum(analysisType);
        // 组成卡片数据结构
        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type","Complex");
        cardData.put("index", askIndexName);
        cardData.put("title", askIndexName+AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit", otherUnit);
        cardData.put("types",new JSONArray());
        JSONObject barData = new JSONObject();
        barData.put("type", "Complex");
        JSONObject xAxis = new JSONObject();
        xAxis.put("type","category");
        xAxis.put("data",xAxisData);
        barData.put("xAxis",xAxis);
        Map<String, String> dimensionNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());
        // The budget target and budget execution rate maps use the same xValue_seriesName keys as
        // the actual values, so all three series line up per category.
        Map<String, String> budgetTargetNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Map<String, String> budgetTargetRateNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Set<String> allDimension = Sets.newHashSetWithExpectedSize(indexDatas.size());
        for (Map<String, Object> index : indexDatas) {
            StringJoiner orgName = new StringJoiner("-");
            JSONObject otherDimension = (JSONObject)Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            // As in the bar chart, the X dimension is removed from the row's other dimensions so
            // that it is left out of the series name.
            Object xStr = otherDimension.containsKey(needFilterDimension.replace(prefixOtherDimension,"")) ?
                    otherDimension.remove(needFilterDimension.replace(prefixOtherDimension,"")) : (String)Optional.ofNullable(index.get(needFilterDimension)).orElseGet(() -> "");
            String otherDName = otherDimension.values().stream().map(e -> e+"").collect(Collectors.joining("-"));
            if(!IndexExcelEnum.period.getCode().equals(needFilterDimension) && (periodSet.size() > 1 || StringUtils.isEmpty(otherDName))){
                orgName.add((String)Optional.ofNullable(index.get(IndexExcelEnum.period.getCode())).orElseGet(() -> ""));
            }
            if(!IndexExcelEnum.orgnazition.getCode().equals(needFilterDimension) &&
                    StringUtils.isEmpty(otherDName) && StringUtils.isEmpty(orgName) && orgSet.size() > 1){
                // 如果外部没有组织，其他维度又为空，就以组织为辅助分类
                orgName.add((String)Optional.ofNullable(index.get(IndexExcelEnum.orgnazition.getCode())).orElseGet(() -> ""));
            }
            // Series naming follows the bar chart rules, and each name gets three series below.
            String signName = StringUtils.isEmpty(otherDName) ? orgName.toString() : orgName.add(otherDName).toString();
            allDimension.add(signName);
            // The actual value comes from actualValue or from the matching derived entry. Unlike
            // the bar chart, text after "/" is not cut off here.
            String value = (String)Optional.ofNullable(index.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "");
            if(!masterIndexEq){
                // 查询的是衍生指标
                JSONArray dderiveIndexs = (JSONArray)Optional.ofNullable(index.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                List<JSONObject> askDeriveIndex = dderiveIndexs.stream().filter(v -> Objects.nonNull(v))
                        .map(v -> (JSONObject)v)
                        .filter(v -> askIndexName.equals(v.getString("name")))
                        .collect(Collectors.toList());
                if(!askDeriveIndex.isEmpty()) {
                    // 衍生指标
                    JSONObject derive = askDeriveIndex.get(0);
                    value = (String)Optional.ofNullable(derive.getString("value")).orElseGet(() -> "");
                } else {
                    value= "";
                }
            }
            // All three maps drop "%"; missing budget fields become empty strings rather than
            // null.
            dimensionNumber.put(xStr+"_"+signName, value.replace("%",""));
            // 预算也放到这里
            budgetTargetNumber.put(xStr+"_"+signName, ((String)Optional.ofNullable(index.get(IndexExcelEnum.budgetTargetValue.getCode())).orElseGet(() -> "")).replace("%",""));
            // 预算执行率也放到这里
            budgetTargetRateNumber.put(xStr+"_"+signName, ((String)Optional.ofNullable(index.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())).orElseGet(() -> "")).replace("%",""));
        }
        // Only the actual series decides the table fallback. The budget and rate series take
        // whatever the maps hold, with null where no row exists.
        boolean dimensionNotExist = false;
        JSONArray series = new JSONArray();
        for (String dimensionName : allDimension) {
            // 遍历已有的维值组合，设置系列
            // 先放置指标数据
            JSONObject seriesObj = new JSONObject();
            // Each series name is the base series name plus a localized suffix for actual, budget
            // or rate. An empty base name leaves just the suffix.
            seriesObj.put("name", dimensionName+  ResManager.loadKDString("实际数", "StatisticRenderUtil_9", "macc-iba-business"));
            seriesObj.put("type","bar");
            JSONArray seriesData = new JSONArray();
            for (String xStr : xAxisData) {
                // 遍历X轴维值，填充对应维值指标的值
                if(!dimensionNumber.containsKey(xStr+"_"+dimensionName)){
                    // 数据不全，如果有系列没有对应的数据，就做成表格
                    dimensionNotExist = true;
                    break;
                }
                String value = dimensionNumber.get(xStr+"_"+dimensionName);
                seriesData.add(value);
            }
            if(dimensionNotExist){
                break;
            }
            seriesObj.put("data", seriesData);
            series.add(seriesObj);
            // 紧接着放置预算数据
            JSONObject seriesBudgetObj = new JSONObject();
            seriesBudgetObj.put("name", dimensionName+  ResManager.loadKDString("预算数", "StatisticRenderUtil_10", "macc-iba-business"));
            seriesBudgetObj.put("type","bar");
            JSONArray seriesBudgetData = new JSONArray();
            for (String xStr : xAxisData) {
                String value = budgetTargetNumber.get(xStr+"_"+dimensionName);
                seriesBudgetData.add(value);
            }
            seriesBudgetObj.put("data", seriesBudgetData);
            series.add(seriesBudgetObj);

            // 接着放置预算执行率，使用第二个Y轴
            JSONObject seriesBudgetPrecentObj = new JSONObject();
            seriesBudgetPrecentObj.put("name", dimensionName+  ResManager.loadKDString("预算执行率", "StatisticRenderUtil_11", "macc-iba-business"));
            seriesBudgetPrecentObj.put("type","line");
            // The rate series is a line on the second Y axis (index 1) with its own "%" unit,
            // while the bars use the card unit.
            seriesBudgetPrecentObj.put("yAxisIndex",1);
            seriesBudgetPrecentObj.put("unit","%");
            JSONArray seriesBudgetPrecentData = new JSONArray();
            for (String xStr : xAxisData) {
                String value = budgetTargetRateNumber.get(xStr+"_"+dimensionName);
                seriesBudgetPrecentData.add(value);
            }
            seriesBudgetPrecentObj.put("data", seriesBudgetPrecentData);
            series.add(seriesBudgetPrecentObj);
        }
        // 图表维值不全转表格
        if(dimensionNotExist){
            // Series added before a gap was found are discarded together with this fallback.
            return tableDesigner(number, indexDataCopy, askIndexName, analysisType, dimensionNameMap);
        }
        barData.put("series", series);
        cardData.put("chart",barData);
        returnData.put("data", cardData);
        return returnData;
    }

    /**
     * 组合图设计器，一个维度多个系列
     *
     * @param number 序号
     * @param indexDatas 数据列表
     * @param askIndexName 查询的指标
     * @param analysisType 分析类型
     * @param dimensionNameMap 维度名称map
     * @param statisticDimension 统计维度
     */
    public static JSONObject composeComplexChartDesigner(String number, List<Map<String, Object>> indexDatas, String askIndexName, String analysisType, Map<String,String> dimensionNameMap, JSONArray statisticDimension) {
        // Empty input yields null. No copy is kept because this designer has no table fallback.
        if(indexDatas.isEmpty()){
            return null;
        }
        // 取出其中想要的衍生指标
        JSONObject handleData = chartBaseDesigner(indexDatas, askIndexName, analysisType);
        // The base data supplies the unit, periods, master flag and card. The flatDimension call
        // below writes the "value" each row contributes.
        String otherUnit = handleData.getString("otherUnit");
        JSONArray periodSet = handleData.getJSONArray("periodSet");
        boolean masterIndexEq = handleData.getBoolean("masterIndexEq");
        JSONObject returnData = handleData.getJSONObject("cardData");
        JSONObject cardData = new JSONObject();
        List<Object> orgSet = indexDatas.stream().map(e -> e.get(IndexExcelEnum.orgnazition.getCode())).distinct().collect(Collectors.toList());
        List<JSONObject> allOtherDimension = indexDatas.stream()
                .map(e -> (JSONObject)Optional.ofNullable(e.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject())).collect(Collectors.toList());
        // 将所有的维度取出
        Map<String, List<String>> dimensionMap = flatDimension(orgSet, periodSet, allOtherDimension, indexDatas, masterIndexEq, askIndexName);
        List<String> dimensionKeys = dimensionMap.entrySet().stream()
                .sorted(Comparator.comparingInt(e -> e.getValue().size()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        // 维值最多的维度，也就是X轴的维度
        Collections.reverse(dimensionKeys);
        // X-axis selection matches barChartDesigner.
        String needFilterDimension = dimensionKeys.get(0);
        List<String> xAxisData = dimensionMap.get(needFilterDimension);
        // 计算X轴维值，包含判断是否有统计维度
        if(statisticDimension.size() > 0){
            // 如果用户传参了柱状图需要作为x轴的维度，需要依次比较维值数量，取维值最多的作为X轴
            for (int i = 0; i < statisticDimension.size(); i++) {
                String statisticKey = statisticDimension.getString(i);
                List<String> staxData = dimensionMap.getOrDefault(prefixOtherDimension + statisticKey, dimensionMap.get(statisticKey));
                if(staxData == null){
                    continue;
                }
                if(i == 0){
                    needFilterDimension = statisticKey;
                    xAxisData = staxData;
                } else if(staxData.size() > xAxisData.size()){
                    needFilterDimension = statisticKey;
                    xAxisData = staxData;
                }
            }
        }
        // 组成卡片数据结构
        cardData.put("id", number);
        JSONArray indexDimension = DrillinginHelper.getIndexDimension(indexDatas);
        cardData.put("dimension", indexDimension);
        cardData.put("masterIndex", indexDatas.get(0).get(IndexExcelEnum.index.getCode()));
        cardData.put("type","Complex");
        cardData.put("index", askIndexName);
        cardData.put("title", askIndexName+AnalysisTypeEnum.getAnalysisTypeEnum(analysisType).getName());
        cardData.put("unit", otherUnit);
        cardData.put("types",new JSONArray());
        // 维值-值默认情况下给系列名称，否则使用组织-期间的形式
        // 避免期间插入影响数据，这里使用map并且使用_拼接
        Map<String,String> dimensionNumber = Maps.newHashMapWithExpectedSize(indexDatas.size());
        Set<String> allDimension = Sets.newHashSetWithExpectedSize(indexDatas.size());
        JSONObject barData = new JSONObject();
        barData.put("type", "Complex");
        JSONObject xAxis = new JSONObject();
        xAxis.put("type","category");
        xAxis.put("data",xAxisData);
        barData.put("xAxis",xAxis);
        JSONArray series = new JSONArray();
        // Each row gives one bar value per X category. The value is the "value" written by
        // flatDimension, so that call must come first.
        for (Map<String, Object> index : indexDatas) {
            JSONObject otherDimension = (JSONObject)Optional.ofNullable(index.get(IndexExcelEnum.otherDimension.getCode())).orElseGet(() -> new JSONObject());
            // The X dimension is removed from the row's other dimensions before the series name is
            // built, which changes the caller's row.
            Object xStr = otherDimension.containsKey(needFilterDimension.replace(prefixOtherDimension,"")) ?
                    otherDimension.remove(needFilterDimension.replace(prefixOtherDimension,"")) : (String)Optional.ofNullable(index.get(needFilterDimension)).orElseGet(() -> "");
            String otherDName = otherDimension.values().stream().map(e -> e+"").collect(Collectors.joining("-"));
            StringJoiner orgName = new StringJoiner("-");
            if(!IndexExcelEnum.period.getCode().equals(needFilterDimension) && (periodSet.size() > 1 || StringUtils.isEmpty(otherDName))){
                orgName.add((String)Optional.ofNullable(index.get(IndexExcelEnum.period.getCode())).orElseGet(() -> ""));
            }
            if(!IndexExcelEnum.orgnazition.getCode().equals(needFilterDimension) &&
                    StringUtils.isEmpty(otherDName) && StringUtils.isEmpty(orgName) && orgSet.size() > 1){
                // 如果外部没有组织，其他维度又为空，就以组织为辅助分类
                orgName.add((String)Optional.ofNullable(index.get(IndexExcelEnum.orgnazition.getCode())).orElseGet(() -> ""));
            }
            // Series names follow the bar chart rules.
            String prefixName = StringUtils.isEmpty(otherDName) ? orgName.toString() : orgName.add(otherDName).toString();
            allDimension.add(prefixName);
            String value = (String)Optional.ofNullable(index.get("value")).orElseGet(() -> "");
            value = value.contains("/") ? value.split("/")[0] : value;
            // The text before "/" is kept and "%" is removed; rows with the same key overwrite
            // each other.
            dimensionNumber.put(xStr+"_"+prefixName, value.replace("%",""));
        }
        // One bar series per name, in HashSet order. A missing category yields null rather than a
        // table fallback.
        for (String dimensionName : allDimension) {
            // 遍历已有的维值组合，设置系列
            // 先放置指标数据
            JSONObject seriesObj = new JSONObject();
            seriesObj.put("name", dimensionName);
            seriesObj.put("type","bar");
            JSONArray seriesData = new JSONArray();
            for (String xStr : xAxisData) {
                // 遍历X轴维值，填充对应维值指标的值
                seriesData.add(dimensionNumber.get(xStr+"_"+dimensionName));
            }
            JSONArray rateData = new JSONArray();
            BigDecimal total = seriesData.stream()
                    .filter(e -> !StringUtils.isEmpty(e))
                    .map(e -> new BigDecimal(e+""))
                    .reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
            if(total.compareTo(BigDecimal.ZERO) != 0){
                for (int i = 0; i < seriesData.size(); i++) {
                    String data = seriesData.getString(i);
                    if(StringUtils.isEmpty(data)){
                        rateData.add("");
                    } else {
                        String s = new BigDecimal(data).divide(total,2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).toPlainString();
                        rateData.add(s);
                    }
                }
            }
            seriesObj.put("data", seriesData);
            series.add(seriesObj);
        }
        barData.put("series", series);
        cardData.put("chart",barData);
        // Stored under "data" of the base card, like the other single-card designers.
        returnData.put("data", cardData);
        return returnData;
    }
}
