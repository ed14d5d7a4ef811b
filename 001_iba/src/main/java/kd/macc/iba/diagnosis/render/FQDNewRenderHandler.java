/*
 * Turns fetched index-analysis blocks into chart entries and sends them as chat messages. render
 * logs the raw fetched data and passes it to getChartData. getChartData builds one JSON entry per
 * fetched block, stamps it with a random key and hands the list to
 * IndexTaskWorkflowHelper.saveTdaCacheInfo. When the identify type is empty, fiaSidebarChartFix
 * joins one sidebar chart snippet per key into a single string. Otherwise fiaChartFix builds one
 * iframe message per key, which is recorded in history before sending. The keys link each sent
 * message to the entry that the card page loads.
 */
package kd.macc.iba.diagnosis.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.url.UrlService;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.helper.AgentLogUtil;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.helper.ChartToolHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.IframeAgentMsg;

/**
 * 指标管理渲染处理器
 *
 */
public class FQDNewRenderHandler {
    private static final Log logger = LogFactory.getLog(FQDNewRenderHandler.class);
    /**
     * Evaluated once, during class initialisation, from the tenant of the request context active
     * at that moment.
     */
    private static final String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());

    /**
     * 渲染具体逻辑
     *
     * @param bizRenderInfo 数据传递对象
     */
    public static void render(BizRenderInfo bizRenderInfo) {
        bizRenderInfo.getRunId();
        List<Map<String, Object>> fetchDatas = bizRenderInfo.getFetchDatas();
        String chatSessionId = bizRenderInfo.getChatSessionId();
        String identifyType = bizRenderInfo.getIdentifyType();
        bizRenderInfo.getAgentEnum();
        //记录分析查询数据
        String jsonData = JSON.toJSONString(fetchDatas);
        String stepName = ResManager.loadKDString("取数", "BizAgentFDQHelper_1", "macc-iba-business");
        // The raw fetched data is logged under the session before any transformation, so the log
        // shows what the chart entries were built from.
        AgentLogUtil.addLog(chatSessionId, stepName, jsonData);
        //2、迭代获取图表数据和表格数据
        JSONObject jsonObject = getChartData(fetchDatas);

        //3、调用chart工具画图，etc
        if (StringUtils.isEmpty(identifyType)) {
            // A null or empty identifyType selects the sidebar path, which sends one concatenated
            // string instead of a JSON list of messages.
            String chartMsg = fiaSidebarChartFix(jsonObject);
            // 侧边栏聊天发送消息
            AgentSendUtil.send(chatSessionId, chartMsg);
        } else {
            // The capacity is only a starting size; fiaChartFix adds one message per chart entry.
            List<AgentMsg> agentMsgs = new ArrayList<>(2);
            fiaChartFix(agentMsgs, jsonObject, chatSessionId); //基础图表
            String chartMsg = JSON.toJSONString(agentMsgs);
            // The messages are added to the session history before they are sent.
            InvokeRenderHelper.addBizAgentHistory(chatSessionId, agentMsgs);

            // 聊天发送消息
            AgentSendUtil.send(chatSessionId, chartMsg);
        }
    }


    /**
     * 获取图数据
     *
     * @param fetchedDatas 取数结果
     * @return 图表参数
     */
    public static JSONObject getChartData(List<Map<String, Object>> fetchedDatas) {
        // A null input gives an empty list, and the loop below is skipped.
        List<JSONObject> list = new ArrayList<>(fetchedDatas == null ? 0 : fetchedDatas.size());
        if (!CollectionUtils.isEmpty(fetchedDatas)) {
            for (int i = 0; i < fetchedDatas.size(); i++) {
                //当年的指标数据和图表数据(可能多个组织)
                Map<String, Object> data = fetchedDatas.get(i);
                //取出新增的时间
                Map<String, Object> periods = Optional.ofNullable((Map<String, Object>) data.get("periods")).orElseGet(() -> Collections.emptyMap());
                // The last element of combineName is taken as the latest period; if the list is
                // missing or empty, the period compared against is "".
                List<String> combineNames = (List<String>) periods.get("combineName");
                //目标指标
                String askIndexName = Optional.ofNullable((String) data.get("askIndexName")).orElseGet(() -> "");
                // 指标
                List<Map<String, Object>> indexDatas = Optional.ofNullable((List<Map<String, Object>>) data.get("index")).orElseGet(() -> Collections.emptyList());
                // 图表
                List<Map<String, Object>> chart = (List<Map<String, Object>>) data.get("chart");
                //取出指标中最近的日期
                Object newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
                //筛选出最近且关联的指标数据
                List<Map<String, Object>> askIndexDatas = indexDatas.stream().
                        filter(row -> {
                            //1、时间要一致；2、指标名称要么是主指标，要么在衍生指标中，才满足条件
                            if (!newName.equals(row.get(IndexExcelEnum.period.getCode())))
                                return false;
                            // A row matches directly when its main index equals the asked index
                            // name.
                            boolean masterIndexEq = askIndexName.equals(row.get(IndexExcelEnum.index.getCode()));
                            // A missing deriveIndex becomes an empty array, so such a row can
                            // match only through its main index.
                            JSONArray deriveIndex = (JSONArray) Optional.ofNullable(row.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> new JSONArray());
                            // Null entries are skipped. For example, with askIndexName "ROE", a
                            // row whose index is another indicator but whose deriveIndex holds
                            // {name:"ROE"} is kept.
                            boolean deriveEq = deriveIndex.stream().filter(v -> Objects.nonNull(v)).map(v -> ((JSONObject) v)).anyMatch(v -> askIndexName.equals(v.getString("name")));
                            return masterIndexEq || deriveEq;
                        }).collect(Collectors.toList());
                //返回给客户端页面的数据结构
                JSONObject chartData = new JSONObject(18);
                //图表数据不为空才赋值
                if (chart != null && !chart.isEmpty()) {
                    // historyList is set only for a non-empty chart list, so the key is absent
                    // otherwise.
                    chartData.put("historyList", chart);
                }
                //只取第一条匹配的指标数据
                if (!askIndexDatas.isEmpty()) {
                    // Only the first matching row is used, in the order of the index list; later
                    // matches are ignored.
                    Map<String, Object> index = askIndexDatas.get(0);
                    //补充前端需要的属性
                    chartData.put("masterIndex", index.get(IndexExcelEnum.index.getCode()));
                    chartData.put(IndexExcelEnum.period.getCode(), index.get(IndexExcelEnum.period.getCode()));
                    chartData.put(IndexExcelEnum.industry.getCode(), index.get(IndexExcelEnum.industry.getCode()));
                    // This field holds the asked name, while masterIndex keeps the row's own main
                    // index, so the two differ when a derived index was asked for.
                    chartData.put(IndexExcelEnum.index.getCode(), askIndexName);
                    chartData.put(IndexExcelEnum.actualValue.getCode(), index.get(IndexExcelEnum.actualValue.getCode()));
                    chartData.put("orgname", index.get(IndexExcelEnum.orgnazition.getCode()));
                    chartData.put(IndexExcelEnum.chartunit.getCode(), index.get(IndexExcelEnum.chartunit.getCode()));
                    //数据单位属性
                    chartData.put(IndexExcelEnum.suffixUnit.getCode(), index.get(IndexExcelEnum.suffixUnit.getCode()));
                    //结果类型
                    chartData.put(IndexExcelEnum.indexEvaluationType.getCode(), index.get(IndexExcelEnum.indexEvaluationType.getCode()));

                    // value stays "" and indexLabel stays unset when neither the main index nor
                    // any derived index matches.
                    String value = "";
                    JSONArray baseDIndex = new JSONArray();
                    //如果当前提问的指标与主指标一致；

                    if (askIndexName.equals(index.get(IndexExcelEnum.index.getCode()))) {
                        Object actualValueObj = index.get(IndexExcelEnum.actualValue.getCode());//指标实际值
                        // A null actual value becomes ""; a non-null one is cast to String.
                        value = Objects.isNull(actualValueObj) ? "" : (String) actualValueObj;
                        // Asking for the main index itself labels the value as the actual value.
                        chartData.put("indexLabel", AgentIndexEnum.ACTUAL.getValue());//设置值类型
                    } else {
                        Object deriveIndexObj = index.get(IndexExcelEnum.deriveIndex.getCode());
                        if (Objects.nonNull(deriveIndexObj)) {
                            // Serialising and re-parsing yields a JSONArray whatever list type is
                            // stored in the row.
                            baseDIndex = JSONArray.parseArray(JSON.toJSONString(deriveIndexObj));//jsonarray
                        }
                        // The first derived entry whose name equals the asked name supplies both
                        // the value and its type label.
                        List<JSONObject> askDeriveIndex = baseDIndex.stream().filter(v -> askIndexName.equals(((JSONObject) v).getString("name"))).map(v -> (JSONObject) v).collect(Collectors.toList());
                        if (!askDeriveIndex.isEmpty()) {
                            value = askDeriveIndex.get(0).getString("value");//衍生指标值；
                            chartData.put("indexLabel", askDeriveIndex.get(0).getString("deriveIndextype"));//设置值类型
                        }

                    }
                    // The full derived list is copied as stored, not only the matching entry.
                    chartData.put(IndexExcelEnum.deriveIndex.getCode(), index.get(IndexExcelEnum.deriveIndex.getCode()));
                    chartData.put("value", value);//指标或者衍生指标具体值；
                }
                // 生成该图数据的唯一标识
                String key = UUID.randomUUID().toString();
                // Every entry gets a key, including entries for which no index row matched.
                chartData.put("key", key);

                // One entry is added per fetched block, even when nothing matched, so entry
                // positions follow the order of fetchedDatas.
                list.add(chartData);
            }
        }
        //保存下分析的结果
        IndexTaskWorkflowHelper.saveTdaCacheInfo(list);

        JSONObject agentParam = new JSONObject();
        // drawOrNot is false only when no block was fetched, because every fetched block adds an
        // entry.
        agentParam.put("drawOrNot", list.isEmpty() ? Boolean.FALSE : Boolean.TRUE);
        agentParam.put("chartData", list);//前端后续需要反序列化取某一个下标的数据；
        return agentParam;
    }


    /**
     * 基础图表打包
     *
     * @param agentMsgs 消息列表
     * @param agentCacheObject 图表参数
     * @param chatSessionId 会话id
     */
    private static void fiaChartFix(List<AgentMsg> agentMsgs, JSONObject agentCacheObject, String chatSessionId) {
        // The entries read back here are the JSONObjects built in getChartData, which implement
        // Map.
        List<Map<String, Object>> chartData = agentCacheObject.getObject("chartData", List.class);

        // Each chart entry yields exactly one iframe message, in the same order.
        for (int i = 0; i < chartData.size(); i++) {
            Map<String, Object> oneChart = chartData.get(i);
            String key = (String) oneChart.get("key");
            IframeAgentMsg baseAgentMsg = ChartToolHelper.drawBaseChart();
            //h5页面根据key动态获取数据
            String linkUrl = ChartToolHelper.currentWebUrl() + "/mobile.html?form=iba_allindexcard_mb&key=" + key;
            // The page URL carries the entry's key; for key k the link ends in
            // "form=iba_allindexcard_mb&key=k", which lets the mobile page fetch that entry's
            // data.
            baseAgentMsg.setSrc(linkUrl);
            // The message is bound to the chat session that the result is sent to.
            baseAgentMsg.setAgentSessionId(chatSessionId);
            agentMsgs.add(baseAgentMsg);
        }
    }



        /**
     * 侧边栏chart打包
     *
     * @param agentCacheObject 图表参数
     * @return 侧边栏消息
     */
    private static String fiaSidebarChartFix(JSONObject agentCacheObject) {
        List<Map<String, Object>> chartData = agentCacheObject.getObject("chartData", List.class);
        StringBuilder sb = new StringBuilder();
        // With no chart entries the result is an empty string, and that empty string is what
        // render sends.
        if (!CollectionUtils.isEmpty(chartData)) {
            for (int i = 0; i < chartData.size(); i++) {
                String key = (String) chartData.get(i).get("key");
                // The key is appended to the form identifier, so each snippet points the same card
                // form at a different entry.
                String selfurl = ChartToolHelper.drawSidebarChart("iba_allindexcard_mb&key=" + key, "468");
                sb.append(selfurl);
            }
        }
        // Snippets are joined with no separator, in entry order.
        return sb.toString();
    }

}
