/*
 * Turns fetched index data for one chat run into chart payloads and, optionally, a prompt-analysis
 * request. render merges the fetched rows and picks a statistic setting for each index, falling
 * back to a default table setting. It then routes each index by analysis type and chart or card
 * type to AnalysisSceneHelper, which fills shared card and head maps; comprehensive analysis
 * writes to its own pair of maps. Both map sets are formatted into one array and sent as a chart,
 * after which invokeTouchUpQueue either continues the agent queue with a drill-in button or hands
 * a summary built by transferData to a prompt task. indexCombieProcess and supplementaryData order
 * rows by period, and the latter fills gaps with blank copies.
 */
package kd.macc.iba.diagnosis.render.statistic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.helper.AgentLogUtil;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.DrillinginAgentMsg;
import kd.macc.iba.diagnosis.render.InvokeRenderHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * 指标查询取数
 *
 */
public class IndexQueryRenderHandler {
    private static final Log log = LogFactory.getLog(IndexQueryRenderHandler.class);
    private static final String CACHE_PREFIX = "fgptas:agent:";

    /**
     * Matched against chart_type to select the table handler; it is also the chart type in
     * defaultStatistic, so indexes with no statistic setting render as tables.
     */
    private static final String TABLESIGN = "table";
    /**
     * Matched against card_type, not chart_type, to add a number card.
     */
    private static final String NUMBERCARDSIGN = "numberCard";

    /**
     *
     *
     * 指标查询取数
     */
    public static void render(BizRenderInfo bizRenderInfo) {
        // Everything is read from bizRenderInfo up front; statisticObj is changed below when an
        // index has no setting, and the fetched list is replaced by its merged form before any
        // rendering.
        String runId = bizRenderInfo.getRunId();
        String chatSessionId = bizRenderInfo.getChatSessionId();
        String identifyType = bizRenderInfo.getIdentifyType();
        List<Map<String, Object>> datas = bizRenderInfo.getFetchDatas();
        JSONObject statisticObj = bizRenderInfo.getStatistic();
        JSONObject statisticsParam = bizRenderInfo.getStatisticsParam();
        String userInput = bizRenderInfo.getUserInput();


        StopWatch sw = new StopWatch("IndexQueryRenderHandler");
        // 输出整体耗时
        String jsonData = JSON.toJSONString(datas);
        log.info("<wf_cwzdfx>--IndexQueryRenderHandler, 查询计算整体耗时：{}, statisticsParam={}, statisticsParam={}", sw,statisticObj,statisticsParam);
        sw.reset();
        // The raw fetched rows are logged under a localized title before merging and again
        // afterwards, so the session log holds both forms.
        String loadedTitle = ResManager.loadKDString("指标查询取数", "IndexQueryRenderHandler_0", "macc-iba-business", new Object[0]);
        AgentLogUtil.addLog(chatSessionId, loadedTitle, jsonData);
        // 对指标数据进行融合处理
        datas = DataCombineUtil.mergeMaps(datas);
        jsonData = JSON.toJSONString(datas);
        AgentLogUtil.addLog(chatSessionId, "combine data", jsonData);
        // 适用于组合分析场景的格式化数据存储容器
        Map<String, JSONArray> specificCardMap = new LinkedHashMap<>(1);
        // Each container pair is shared by every index in the loop; helpers add to them, and they
        // are only formatted after the loop, keeping insertion order because they are
        // LinkedHashMaps.
        Map<String, JSONObject> specificHeadMap = new LinkedHashMap<>(1);
        // 适用于普通场景的格式化数据存储容器
        Map<String, JSONArray> cardMap = new LinkedHashMap<>(1);
        Map<String, JSONObject> headMap = new LinkedHashMap<>(1);
        // Overwritten on every pass, so after the loop it holds the last index's analysis type,
        // and that alone chooses the prompt; with no data it stays empty.
        String analysis_type = "";
        for (Map<String, Object> data : datas) {
            String indexId = (String)data.get("indexId");
            String askIndexName = (String) Optional.ofNullable(data.get("askIndexName")).orElseGet(() -> "");
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index")).orElseGet(() -> Collections.emptyList());
            JSONObject statistic = statisticObj.getJSONObject(indexId);
            // An index with no statistic setting gets the default and it is stored back into
            // statisticObj, since the helpers below receive statisticObj rather than this local
            // object.
            if( Objects.isNull(statistic)){
                statistic = defaultStatistic();
                statisticObj.put(indexId, statistic);
            }

            String cartType =  (String)Optional.ofNullable(statistic.getString("card_type")).orElseGet(() -> "");
            String chartType = (String)Optional.ofNullable(statistic.getString("chart_type")).orElseGet(() -> "");
            analysis_type = (String)Optional.ofNullable(statistic.getString("analysis_type")).orElseGet(() -> "");

            /**
             * 综合分析
             */
            if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type)) {
                String composition_analysis_subtype = (String) Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElseGet(() -> "");
                List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart")).orElseGet(() -> Collections.emptyList());

                // Subtype "1" skips tree cropping; otherwise the index rows get a cropped value
                // tree built as for composition analysis plus a third-level tree for this analysis
                // type, and the chart rows get only the third-level tree.
                if (!"1".equals(composition_analysis_subtype)) {
                    StatisticValueTreeUtil.getCroppingValueTree(indexDatas, AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue());
                    StatisticValueTreeUtil.getCroppingThreeValueTree(indexDatas, analysis_type);

                    StatisticValueTreeUtil.getCroppingThreeValueTree(chartDatas, analysis_type);

                }
                // 组合分析
                AnalysisSceneHelper.comprehensiveAnalysis(data, indexDatas, indexId, askIndexName, statisticObj, statisticsParam, specificCardMap, specificHeadMap,null);
                // After the helper has used them, trace results and the cropped value tree are
                // removed from each row in place, while the third-level tree stays on the rows for
                // transferData to turn into prompt text and then remove.
                indexDatas.stream().forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                indexDatas.stream().forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));

                data.put("index", indexDatas);
                chartDatas.stream().forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                chartDatas.stream().forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));

                data.put("chart", chartDatas);
                // Skips the number-card fallback below, because this branch fills the
                // comprehensive maps, not cardMap.
                continue;
            }
            /**
             * 波动分析
             */
            if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type)) {

                // Fluctuation always draws a line chart over period-complete rows from
                // supplementaryData and likewise skips the fallback.
                List<Map<String, Object>> allList = supplementaryData(data);
                // 使用智能补齐后的数据绘制折线图
                AnalysisSceneHelper.lineChartHandler(allList, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap,null);
                continue;
            }
            /**
             * 前后对比分析
             */
            if (AnalysisTypeEnum.PRE_AND_POST_ANALYSIS.getValue().equals(analysis_type)) {
                // More than one row means both the current and the earlier period have values,
                // giving a comparison chart; with one or zero rows only a number card is built.
                if (indexDatas.size() > 1) {
                    // 前后期间实际值均存在
                    AnalysisSceneHelper.preAndPostAnalysis(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap,null);
                } else {
                    // 取数后的数据只存在本期数据，或者两期数据均为空数据
                    AnalysisSceneHelper.numberCardHandler(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap,null);
                }
            }
            /**
             * 构成分析
             */
            else if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type) && "bar".equals(chartType)) {
                // 构成分析 堆叠柱状图
                AnalysisSceneHelper.compositionAnalysis(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap,null);
            }
            /**
             * 构成分析
             */
            else if (AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type) && "pie".equals(chartType)) {
                String composition_analysis_subtype = (String)Optional.ofNullable(statistic.getString("composition_analysis_subtype")).orElseGet(() -> "");
                List<Map<String, Object>> chartDatas = (List<Map<String, Object>>)Optional.ofNullable(data.get("chart")).orElseGet(() -> Collections.emptyList());

                // Outside subtype "1", the value tree is cropped for this analysis type on the
                // index rows and on the chart rows alike.
                if (!"1".equals(composition_analysis_subtype)) {
                    StatisticValueTreeUtil.getCroppingValueTree(indexDatas, analysis_type);
                    data.put("index", indexDatas);
                    StatisticValueTreeUtil.getCroppingValueTree(chartDatas, analysis_type);

                    data.put("chart", indexDatas);
                }
                AnalysisSceneHelper.compositionAnalysisPie(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap, null);
                // Trace results are stripped in place after rendering and both lists are stored
                // back, so the later prompt data still carries the cropped value tree but not
                // trace results.
                indexDatas.stream().forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                data.put("index", indexDatas);
                chartDatas.stream().forEach(e -> e.remove(IndexExcelEnum.indexTraceResults.getCode()));
                data.put("chart", chartDatas);
            }
            else {
                // The checks below are independent ifs, so one index can add more than one chart,
                // e.g. chart_type "line" with card_type "numberCard" gives a line chart and a
                // number card.
                if ("line".equals(chartType)) {

                    List<Map<String, Object>> allList = supplementaryData(data);

                    // 使用智能补齐后的数据绘制折线图
                    AnalysisSceneHelper.lineChartHandler(allList, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap, null);
                }
                if ("bar".equals(chartType)) {

                    // Bar charts use period-ordered rows without gap filling.
                    List<Map<String, Object>> allList = indexCombieProcess(data);

                    AnalysisSceneHelper.barChartHandler(allList, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap, null);
                }
                if("pie".equals(chartType)){
                    AnalysisSceneHelper.pieChartHandler(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap, null);
                }

                // With neither a card nor a chart type, more than five rows switch to a table: six
                // rows render as a table, while five fall through to the number-card fallback if
                // cardMap is still empty.
                if(StringUtils.isEmpty(cartType) && StringUtils.isEmpty(chartType) && indexDatas.size() > 5){
                    chartType = TABLESIGN;
                }
                // 表格
                if(TABLESIGN.equals(chartType)){
                    AnalysisSceneHelper.tableChartHandler(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap,null);
                }
                // 数值卡片
                if(NUMBERCARDSIGN.equals(cartType)){
                    AnalysisSceneHelper.numberCardHandler(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap,null);
                }
            }
            
            // cardMap is shared across the loop, so this fallback fires only while no earlier
            // index has added to it; a later index whose types match no handler adds nothing.
            if(cardMap.isEmpty()){
                // 数值卡片构造
                AnalysisSceneHelper.numberCardHandler(indexDatas, indexId, askIndexName, statisticObj, statisticsParam, cardMap, headMap,null);
            }
        }
        // 格式化操作，组装数据
        JSONArray jsonArray = AnalysisSceneHelper.handleCommonChartData(cardMap, headMap);
        // Comprehensive results are appended after the common charts, so they follow them in the
        // sent array.
        JSONArray specificJsonArray = AnalysisSceneHelper.handleComprehensiveChartData(specificCardMap, specificHeadMap);
        jsonArray.addAll(specificJsonArray);

        JSONObject chartData = new JSONObject();
        // A new random key is generated on each call.
        chartData.put("key", UUID.randomUUID().toString());
        chartData.put("data", jsonArray);

        AnalysisTypeEnum analysisTypeEnum = AnalysisTypeEnum.getAnalysisTypeEnum(analysis_type);

        // The prompt id is looked up from the prompt number tied to the analysis type;
        // invokeTouchUpQueue treats null or zero as no prompt analysis.
        Long promptId = InvokeRenderHelper.getPromptId(analysisTypeEnum.getPromptNumber());
        log.info("<cwzdfx>-- 提示词: {}",promptId);
        invokeTouchUpQueue(chatSessionId, runId, promptId, chartData, datas,userInput);
    }
    
    /**
     * 指标组合解析
     */
    public static List<Map<String, Object>> indexCombieProcess(Map<String, Object> data){

        // Index and chart rows of one entry are each grouped by their period value; groupingBy
        // throws on a row whose period is null.
        List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart")).orElseGet(() -> Collections.emptyList());
        List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index")).orElseGet(() -> Collections.emptyList());

        // 指标，需要处理完毕的数据
        Map<Object, List<Map<String, Object>>> indexGroup = indexDatas.stream().collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));
        // 副图，需要处理完毕的数据
        Map<Object, List<Map<String, Object>>> chartGroup = chartDatas.stream().collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));

        Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods")).orElseGet(() -> Collections.emptyMap());
        // The periods map must hold both name lists, because their size and contents are read
        // without null checks.
        List<String> combineNames = (List<String>) periods.get("combineName");
        List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");

        // Auxiliary-chart periods take priority; only when there are none are the combine periods
        // used, de-duplicated in first-seen order, e.g. [P1, P2, P1] gives [P1, P2].
        List<String> finalNames = new ArrayList<>(combineNames.size());
        finalNames.addAll(auxiliaryChartNames);
        if (finalNames.isEmpty()) {
            for(String combineName : combineNames){
                if(!finalNames.contains(combineName)){
                    finalNames.add(combineName);
                }
            }
        }


        List<Map<String, Object>> finalList = new ArrayList<>(finalNames.size());
        // For each period index rows win and chart rows are used only when no index row has it; a
        // period with neither is dropped, so the result holds rows for covered periods in
        // finalNames order.
        for (String period : finalNames) {

            // Lookups use the String period name, so a row's period value must equal it to be
            // found.
            List<Map<String, Object>> indexList = indexGroup.get(period);
            if(CollectionUtils.isEmpty(indexList)){
                indexList = chartGroup.get(period);
            }

            if(!CollectionUtils.isEmpty(indexList)){
                finalList.addAll(indexList);
            }

        }

        return finalList;
    }

    /**
     * 时间补齐
     */
    public static List<Map<String, Object>> supplementaryData(Map<String, Object> data) {

        // Builds the same period order as indexCombieProcess, but a period with no rows is filled
        // instead of dropped, so a line chart gets a point for every period.
        List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart")).orElseGet(() -> Collections.emptyList());
        List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index")).orElseGet(() -> Collections.emptyList());

        // 指标，需要处理完毕的数据
        Map<Object, List<Map<String, Object>>> indexGroup = indexDatas.stream().collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));
        // 副图，需要处理完毕的数据
        Map<Object, List<Map<String, Object>>> chartGroup = chartDatas.stream().collect(Collectors.groupingBy(index -> index.get(IndexExcelEnum.period.getCode())));

        Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods")).orElseGet(() -> Collections.emptyMap());
        List<String> combineNames = (List<String>) periods.get("combineName");
        List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");

        List<String> finalNames = new ArrayList<>(combineNames.size());
        finalNames.addAll(auxiliaryChartNames);
        if (finalNames.isEmpty()) {
            for(String combineName : combineNames){
                if(!finalNames.contains(combineName)){
                    finalNames.add(combineName);
                }
            }
        }


        List<Map<String, Object>> finalList = new ArrayList<>(finalNames.size());
        for (String period : finalNames) {

            List<Map<String, Object>> indexList = indexGroup.get(period);
            if(CollectionUtils.isEmpty(indexList)){
                indexList = chartGroup.get(period);
            }

            // Gap filling copies every index row, not the rows of one period: with one index row
            // each for P1 and P3 and periods P1, P2, P3, P2 gets two placeholders, each with
            // period P2 and an empty actual value.
            if(CollectionUtils.isEmpty(indexList)){
                indexList = new ArrayList<>(1);
                for(Map<String, Object> index : indexDatas){
                    // The copy is shallow, so nested values other than the derived indexes stay
                    // shared with the source row; only top-level keys are replaced.
                    Map<String, Object> indexCopy = new HashMap<>(1);
                    indexCopy.putAll(index);
                    indexCopy.put(IndexExcelEnum.period.getCode(), period);
                    // 本期实际值及派生指标值均设置成空值
                    indexCopy.put(IndexExcelEnum.actualValue.getCode(), "");

                    // 派生指标需复制后再置空，避免改动原数据
                    Object deriveObj = indexCopy.get(IndexExcelEnum.deriveIndex.getCode());
                    if (deriveObj != null) {
                        // A round trip through JSON text yields detached objects; each element is
                        // cast to JSONObject, so the derived value must serialize to an array of
                        // objects.
                        JSONArray deriveIndex = JSON.parseArray(JSON.toJSONString(deriveObj));
                        deriveIndex.forEach(e -> ((JSONObject)e).put("value",""));
                        indexCopy.put(IndexExcelEnum.deriveIndex.getCode(), deriveIndex);
                    }

                    indexList.add(indexCopy);
                }

            }
            finalList.addAll(indexList);
        }

        return finalList;
    }

    /**
     * Sends the chart first, then either ends the render step with a drill-in button or passes the
     * data to a prompt task; both fallback paths send the button at once and advance the agent
     * queue, while the prompt path defers the button until the task finishes.
     */
    public static void invokeTouchUpQueue(String chatSessionId, String runId, Long promptId, JSONObject chartData, List<Map<String, Object>> datas,String userInput) {
        // 下发图表
        InvokeRenderHelper.sendChart(chatSessionId, chartData);

        // No prompt is configured for this analysis type, so analysis is skipped.
        if (promptId == null || promptId == 0L) {
            sendDrillingBtn(chatSessionId);
            // 执行下个流程
            InvokeRenderHelper.invokeBizAgentQueue(chatSessionId, runId);
            return;
        }

        // transferData removes the cropped trees from the rows in place, so the rows in datas no
        // longer hold them after this call.
        JSONObject analysisData = transferData(datas);
        String jsonData = JSON.toJSONString(analysisData);
        String loadedTitle = ResManager.loadKDString("指标分析查询数据", "IndexQueryRenderHandler_0", "macc-iba-business", new Object[0]);
        AgentLogUtil.addLog(chatSessionId, loadedTitle + chatSessionId, jsonData);
        // 变量信息
        Map<String, String> variableMap = new HashMap<>(1);
        variableMap.put("DATA", analysisData.toJSONString());
        variableMap.put("INPUT", userInput);

        String taskId = InvokeRenderHelper.promptAnalysis(chatSessionId, runId, promptId, variableMap,
                userInput);

        // An empty task id means no prompt task was created, so the same fallback as the no-prompt
        // path runs.
        if (StringUtils.isEmpty(taskId)) {
            sendDrillingBtn(chatSessionId);
            // 执行下个流程
            InvokeRenderHelper.invokeBizAgentQueue(chatSessionId, runId);
            return;
        }
        // 提示词执行后 会执行此队列代码
        InvokeRenderHelper.addAfterFlowQueue(taskId, JSON.toJSONString(getDrillingBtn()));
    }

    /**
     * Pushes the drill-in button to the session and records the same messages in the agent
     * history, so the two stay consistent.
     */
    public static void sendDrillingBtn(String chatSessionId) {
        List<AgentMsg> agentMsgs = getDrillingBtn();
        AgentSendUtil.send(chatSessionId, JSON.toJSONString(agentMsgs));
        InvokeRenderHelper.addBizAgentHistory(chatSessionId, agentMsgs);
    }


    /**
     * Builds a one-message list holding a single drill-in item with a localized label; a new list
     * is built on each call.
     */
    public static List<AgentMsg> getDrillingBtn(){
        List<AgentMsg> agentMsgs = new ArrayList<>(1);
        DrillinginAgentMsg drillinginAgentMsg = new DrillinginAgentMsg();
        JSONArray ja = new JSONArray();
        JSONObject jo = new JSONObject();
        jo.put("type", "drillingin");
        jo.put("label", ResManager.loadKDString("指标下钻", "IndexQueryRenderHandler_1", "macc-iba-business", new Object[0]));
        ja.add(jo);
        drillinginAgentMsg.setContent(ja);
        agentMsgs.add(drillinginAgentMsg);
        return agentMsgs;
    }

    /**
     * 数据转换
     */
    public static JSONObject transferData(List<Map<String, Object>> datas) {

        // Each entry becomes one object keyed by askIndexName, so two entries with the same name
        // leave only the later one, and entries without a name share the empty key.
        JSONObject returnData = new JSONObject();
        for (Map<String, Object> data : datas) {
            JSONObject jsonObject = new JSONObject();
            String askIndexName = (String) Optional.ofNullable(data.get("askIndexName")).orElseGet(() -> "");
            Map<String, Object> periods = (Map<String, Object>) Optional.ofNullable(data.get("periods")).orElseGet(() -> Collections.emptyMap());
            List<String> combineNames = (List<String>) periods.get("combineName");
            // Period names are joined with commas, e.g. [P1, P2] becomes "P1,P2"; both lists must
            // be present in periods.
            String combineNameStr = combineNames.stream().collect(Collectors.joining(","));
            List<String> auxiliaryChartNames = (List<String>) periods.get("auxiliaryChartName");
            String auxiliaryChartNameStr = auxiliaryChartNames.stream().collect(Collectors.joining(","));
            List<Map<String, Object>> indexDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("index")).orElseGet(() -> Collections.emptyList());
            // 先取剪枝树，直接取第一条指标数据的
            List<Map<String, Object>> chartDatas = (List<Map<String, Object>>) Optional.ofNullable(data.get("chart")).orElseGet(() -> Collections.emptyList());
            StringBuilder treeStr = new StringBuilder();

            // Trees are read only from the first index row into one builder, cropped tree text
            // first and third-level tree text after, each starting at depth 0; with no index rows
            // no tree text is produced and chart rows keep their tree keys.
            if (indexDatas.size() > 0) {
                Object croppingValueTreeObj = indexDatas.get(0).get(IndexExcelEnum.croppingValueTree.getCode());
                if (Objects.nonNull(croppingValueTreeObj)) {
                    JSONArray croppingValueTree = JSONArray.parseArray(JSON.toJSONString(croppingValueTreeObj));
                    for (int i = 0; i <  croppingValueTree.size(); i++) {
                        JSONObject treeNode =  croppingValueTree.getJSONObject(i);
                        PromptDataFilterUtil.convertNodeToString(treeNode,treeStr,0);
                    }
                }

                // 按照第三价值树规则
                Object croppingThreeValueTreeObj = indexDatas.get(0).get(IndexExcelEnum.croppingThreeValueTree.getCode());
                if (Objects.nonNull(croppingThreeValueTreeObj)) {
                    JSONArray croppingThreeValueTree = JSONArray.parseArray(JSON.toJSONString(croppingThreeValueTreeObj));
                    for (int i = 0; i <  croppingThreeValueTree.size(); i++) {
                        JSONObject treeNode =  croppingThreeValueTree.getJSONObject(i);
                        PromptDataFilterUtil.convertNodeToString(treeNode,treeStr,0);
                    }
                }

                // Removing the tree keys from every row before transformChinese keeps the trees
                // out of the row data, since they already appear as text; this changes the
                // caller's rows.
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                indexDatas.forEach(e -> e.remove(IndexExcelEnum.croppingThreeValueTree.getCode()));

                chartDatas.forEach(e -> e.remove(IndexExcelEnum.croppingValueTree.getCode()));
                chartDatas.forEach(e -> e.remove(IndexExcelEnum.croppingThreeValueTree.getCode()));
            }
            JSONArray combineIndex = PromptDataFilterUtil.transformChinese(indexDatas);
            JSONArray chartIndex = PromptDataFilterUtil.transformChinese(chartDatas);

            jsonObject.put(ResManager.loadKDString("本期期间", "IndexQueryRenderHandler_2", "macc-iba-business", new Object[0]), combineNameStr);
            jsonObject.put(ResManager.loadKDString("本期数据", "IndexQueryRenderHandler_3", "macc-iba-business", new Object[0]), combineIndex);
            jsonObject.put(ResManager.loadKDString("副图期间", "IndexQueryRenderHandler_4", "macc-iba-business", new Object[0]), auxiliaryChartNameStr);
            jsonObject.put(ResManager.loadKDString("副图数据", "IndexQueryRenderHandler_5", "macc-iba-business", new Object[0]), chartIndex);
            // The value tree entry is added only when some tree produced text.
            if (treeStr.length() > 0) {
                jsonObject.put(ResManager.loadKDString("价值树", "IndexQueryRenderHandler_6", "macc-iba-business", new Object[0]), treeStr.toString());
            }
            returnData.put(askIndexName, jsonObject);
        }

        return returnData;
    }

    /**
     * Supplies the setting used when an index has none: card_type and analysis_type are empty and
     * chart_type is table, so render draws such an index as a table; statistics_dimension is an
     * empty array rather than a string.
     */
    public static JSONObject defaultStatistic(){
        JSONObject statistic = new JSONObject();
        statistic.put("card_type", "");
        statistic.put("chart_type", TABLESIGN);
        statistic.put("analysis_type", "");
        statistic.put("result_limit_number", "");
        statistic.put("sorting_dimension", "");
        statistic.put("sorting_method", "");
        statistic.put("time_merge_granularity", "");
        statistic.put("statistics_dimension", new JSONArray());
        statistic.put("index_name", "");
        statistic.put("indexId", "");
        return statistic;
    }
}
