/*
 * Turns fetched “one profit, five rates” indicator data into chat output: a period and company
 * heading, a profit-total progress bar, indicator cards and a closing risk summary. render first
 * calls getProfitNRatesData, which reshapes each fetched group into a map with "periods",
 * "orgnazition" and an "index" list, and tags each indicator with a RiskEnum code. It then passes
 * that list to sendMsg, which uses those codes and the profit-total entry to build the messages.
 * When identifyType is empty, the progress and card payloads are placed in DiagnosisLocalCache and
 * sent as an embedded-page marker; otherwise they are sent as JSON and also written to the agent
 * history.
 */
package kd.macc.iba.diagnosis.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
import kd.bos.orm.util.StringUtils;
import kd.bos.service.MultiLangEnumBridge;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.constant.AgentMsgType;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.helper.AgentLogUtil;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.helper.ChartToolHelper;
import kd.macc.iba.diagnosis.msg.ContentMsg;
import kd.macc.iba.diagnosis.msg.TextAgentMsg;

/**
 * 国资委“一利五率”关键指标综合分析
 */
public class ProfitNRatesHandler {

    private static final Log logger = LogFactory.getLog(ProfitNRatesHandler.class);

    /**
     * Prepended to every log message from this class so its entries can be found together.
     */
    private static final String LOG_PREFIX = "<wf_cwzdfx>--ProfitNRatesHandler";

    /**
     * Runs the fetch-then-send pipeline: reshaped data from getProfitNRatesData is handed
     * unchanged to sendMsg. An empty result sends only the intro line.
     */
    public static void render(BizRenderInfo bizRenderInfo) {

        bizRenderInfo.getRunId();
        List<Map<String, Object>> fetchDatas = bizRenderInfo.getFetchDatas();
        String chatSessionId = bizRenderInfo.getChatSessionId();
        String identifyType = bizRenderInfo.getIdentifyType();
        bizRenderInfo.getAgentEnum();

        // 取数
        List<Map<String, Object>> datas = getProfitNRatesData(chatSessionId, fetchDatas);

        // 发送消息
        sendMsg(chatSessionId, identifyType, datas);
    }

    /**
     * Returns one map per fetched group, in input order. Each map holds "periods" (a string),
     * "orgnazition" and "index", a list of indicator maps sorted by indexNumber. Missing text
     * fields are filled with "-" or "", so sendMsg, getCardMsg and getProgressMsg can read most of
     * them without null checks. The raw input is logged and recorded in the agent log before
     * anything is checked.
     */
    public static List<Map<String, Object>> getProfitNRatesData(String chatSessionId, List<Map<String, Object>> fetchedDatas) {
        List<Map<String, Object>> result = new ArrayList<>(8);
        String jsonData = JSON.toJSONString(fetchedDatas);
        logger.info(LOG_PREFIX + "EchartTool, fetchedDatas={}", jsonData);
        AgentLogUtil.addLog(chatSessionId, ResManager.loadKDString("取数", "ProfitNRatesHandler_0", "macc-iba-business"), jsonData);

        String errorInfo = ResManager.loadKDString("抱歉，由于缺乏具体的财务数据，未查询到对应的国资委一利五率指标。您可以查阅相关资料或使用数据分析工具来完成这一任务。", "ProfitNRatesHandler_1", "");
        // A null or empty input returns the still-empty list, so sendMsg then sends only its intro
        // line.
        if (CollectionUtils.isEmpty(fetchedDatas)) {
            logger.error(LOG_PREFIX + errorInfo);
            return result;
        }


        // 处理日期/ 指标
        for (int i = 0; i < fetchedDatas.size(); i++) {
            Map<String, Object> profitNRateDatas = new HashMap<>(8);
            Map<String, Object> data = fetchedDatas.get(i);

            // 处理日期
            Map<String, Object> periods = Optional.ofNullable((Map<String, Object>) data.get("periods")).orElseGet(Collections::emptyMap);
            // Missing "periods" falls back to an empty map, so combineNames may be null here; that
            // case is handled when newName is derived.
            List<String> combineNames = (List<String>)periods.get("combineName");
            List<Map<String, Object>> indexDatas = Optional.ofNullable((List<Map<String, Object>>) data.get("index")).orElseGet(Collections::emptyList);

            List<Map<String, Object>> fetchIndexDatas = new ArrayList<>(8);

            // 过滤掉没有排序号的指标数据
            indexDatas = indexDatas.stream().filter(v -> Objects.nonNull(v.get("indexNumber"))).collect(Collectors.toList());

            // 按指标序号排序
            indexDatas.sort(Comparator.comparing(map -> (Comparable) map.get("indexNumber")));

            // Only the last combined name labels the group. For example, ["2023", "2023-06"] gives
            // "2023-06"; a null or empty list gives "".
            String newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
            // 插入数据结构profitNRateDatas
            profitNRateDatas.put("periods", newName);

            // 处理公司名称
            String orgnazition = "" ;
            // Placeholder so the key always exists; it is replaced after the loop if an indicator
            // supplies a company name.
            profitNRateDatas.put("orgnazition", orgnazition);

            // 处理指标
            for (Map<String, Object> indexData : indexDatas) {
                Map<String, Object> profitNRateData = new HashMap<>(8);

                // Starts as UNKNOWN and stays so when the year-on-year trend is null or empty.
                // sendMsg then leaves such an indicator out of every summary group, though it
                // still gets a card.
                String isRiskIndex = RiskEnum.UNKNOWN.getCode();
                profitNRateData.put("periods", newName);
                String index = (String) indexData.get(IndexExcelEnum.index.getCode());

                // 处理公司名称
                orgnazition = (String) indexData.get("orgnazition");

                // yearGrowValueDiff字段
                profitNRateData.put(IndexExcelEnum.yearGrowValueDiff.getCode(),
                    Optional.ofNullable(indexData.get(IndexExcelEnum.yearGrowValueDiff.getCode())).orElseGet(() -> "-"));

                // 指标字段
                profitNRateData.put(IndexExcelEnum.index.getCode(), index);

                // actualValue字段
                String yearGrowValueDiff = (String) Optional.ofNullable(indexData.get(IndexExcelEnum.yearGrowValueDiff.getCode())).orElseGet(() -> "-");
                profitNRateData.put(IndexExcelEnum.actualValue.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.actualValue.getCode())).orElseGet(() -> "-"));

                // indexEvaluationType字段
                profitNRateData.put(IndexExcelEnum.indexEvaluationType.getCode(),
                        Optional.ofNullable(indexData.get(IndexExcelEnum.indexEvaluationType.getCode())).orElseGet(() -> "-"));

                String indexYearGrowRateTrend = (String) indexData.get(IndexExcelEnum.indexYearGrowRateTrend.getCode());
                // A trend equal to the localized "decline" word marks a risk. Any other non-empty
                // trend marks the indicator as not at risk.
                if (indexYearGrowRateTrend != null && !indexYearGrowRateTrend.isEmpty()
                        && Objects.equals(indexYearGrowRateTrend, ResManager.loadKDString("下降", "ProfitNRatesHandler_21", "macc-iba-business"))) {
                    isRiskIndex = RiskEnum.IS_RISK.getCode();
                } else if (indexYearGrowRateTrend != null && !indexYearGrowRateTrend.isEmpty()) {
                    isRiskIndex = RiskEnum.NOT_RISK.getCode();
                }
                // 资产负债率需要特殊处理
                if (Objects.equals(index, ResManager.loadKDString("资产负债率", "ProfitNRatesHandler_5", "macc-iba-business")) && !Objects.equals(yearGrowValueDiff, "-") && !yearGrowValueDiff.isEmpty()) {
                    // For the asset-liability ratio, the trend result is replaced by a threshold
                    // on the integer part of the year-on-year difference, the text before the
                    // first dot. For example, "-3.42" gives 3.0, which is a risk, while "2.9"
                    // gives 2.0, which is not. A value of "-" or "" keeps the trend-based code.
                    Double d = Double.parseDouble(yearGrowValueDiff.split("\\.")[0]);
                    if (Math.abs(d) >= 3) {
                        isRiskIndex = RiskEnum.IS_RISK.getCode();
                    } else {
                        isRiskIndex = RiskEnum.NOT_RISK.getCode();
                    }
                }

                // 指标同比增速趋势情况字段
                profitNRateData.put(IndexExcelEnum.indexYearGrowRateTrend.getCode(), indexData.get(IndexExcelEnum.indexYearGrowRateTrend.getCode()));
                // Rate and trend default to "" rather than "-". getProgressMsg and sendMsg test
                // them with isEmpty, and a null would fail there.
                profitNRateData.put(IndexExcelEnum.indexBudgetExcuteRate.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.indexBudgetExcuteRate.getCode())).orElseGet(() -> ""));  // 指标预算执行率
                profitNRateData.put(IndexExcelEnum.indexBudgetExcuteRateTrend.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.indexBudgetExcuteRateTrend.getCode())).orElseGet(() -> "")); // 指标预算执行率趋势
                profitNRateData.put(IndexExcelEnum.budgetExcuteDeviation.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.budgetExcuteDeviation.getCode())).orElseGet(() -> "-"));
                profitNRateData.put("isRiskIndex", isRiskIndex);
                profitNRateData.put(IndexExcelEnum.budgetTargetValue.getCode(), Optional.ofNullable(indexData.get(IndexExcelEnum.budgetTargetValue.getCode())).orElseGet(() -> "-"));
                // Unit codes are copied as-is and may be null; the card and progress builders
                // substitute "" for them.
                profitNRateData.put(IndexExcelEnum.chartunit.getCode(), indexData.get(IndexExcelEnum.chartunit.getCode()));
                profitNRateData.put(IndexExcelEnum.suffixUnit.getCode(), indexData.get(IndexExcelEnum.suffixUnit.getCode()));
                fetchIndexDatas.add(profitNRateData);
            }
            // 合并到profitNRateDatas
            profitNRateDatas.put("index", fetchIndexDatas);

            // 公司名称
            if (orgnazition!= null && !orgnazition.isEmpty() ) {
                // orgnazition holds the value from the last indicator in sorted order. So the
                // group gets a company name only when that last entry carries a non-empty one;
                // otherwise it keeps "".
                profitNRateDatas.put("orgnazition", orgnazition);
            }

            // Each group is added even when it has no indicators, so sendMsg still sends its
            // heading and summary.
            result.add(profitNRateDatas);
        }

        return result;
    }

    /**
     * Sends the intro once, then for each group, in order: the heading, the profit-total progress
     * bar and cards, and the summary sentence. The risk codes set in getProfitNRatesData sort each
     * non-profit indicator into the risk, rising or stable phrase lists. The profit total only
     * sets the budget-achievement phrase and the progress bar, never a card.
     */
    private static void sendMsg(String chatSessionId, String identifyType, List<Map<String, Object>> datas) {

        AgentSendUtil.send(chatSessionId, ResManager.loadKDString("好的，已查询到国资委一利五率指标，请查看：\n", "ProfitNRatesHandler_3", "macc-iba-business"));

        for (Map<String, Object> profitNRateDatas : datas) {
            // 发送文本消息： 设置公司、具体的日期
            String periods = (String) profitNRateDatas.get("periods");

            String orgnazition = (String) profitNRateDatas.get("orgnazition");

            ContentMsg textMsg = getTextMsg(chatSessionId, periods, orgnazition);

            String text = JSON.toJSONString(Collections.singletonList(textMsg));
            // With no identifyType, the heading is sent as a styled HTML div instead of JSON. It
            // is also not added to the agent history in that case.
            if (StringUtils.isEmpty(identifyType)) {
                String style = "padding: 12px 16px; border-radius: 2px 8px 0px 0px; color: rgb(33, 33, 33); background: rgb(250, 252, 255); letter-spacing: 0.57px; font-size: 16px; line-height: 24px; font-weight: 400;";
                text = "<div style='" + style + "'>" + textMsg.getContent() + "</div>";
            } else {
                InvokeRenderHelper.addBizAgentHistory(chatSessionId, Collections.singletonList(textMsg));
            }
            AgentSendUtil.send(chatSessionId, text);

            List<Map<String, Object>> fetchIndexDatas = (List<Map<String, Object>>) profitNRateDatas.get("index");
            // 卡片数据（它们的公司名称、具体的日期是相同的）
            ContentMsg cardMsg = new ContentMsg();
            ContentMsg progressMsg = new ContentMsg();

            cardMsg.setType("card");
            cardMsg.setAgentSessionId(chatSessionId);
            Map<String, Object> cardContent = new HashMap<>(8);
            cardContent.put("title", "");
            cardContent.put("type", 2);
            // Each builder collects indicator names with a trailing "、", which is removed once
            // after the loop.
            StringBuilder riskIndex = new StringBuilder();
            StringBuilder increaseIndex = new StringBuilder();
            StringBuilder stableIndex = new StringBuilder();

            // 利润总额指标未达成
            String existProfitRisk = "";
            // 利润总额指标达成
            String notexistProfitRisk = "";
            // 资产负债率指标
            String assetLiabilityRatioRisk = "";
            // 资产负债率指标保持稳定
            String assetLiabilityRatioStable = "";

            List<Map<String, Object>> cardList = new ArrayList<>(8);
            for (Map<String, Object> fetchIndexData : fetchIndexDatas) {
                // Always non-null here because getProfitNRatesData sets a RiskEnum code on every
                // indicator, so the switch on it cannot fail on null.
                String isRiskIndex = (String) fetchIndexData.get("isRiskIndex");
                String index = (String) fetchIndexData.get("index");
                String indexYearGrowRateTrend = (String) fetchIndexData.get(IndexExcelEnum.indexYearGrowRateTrend.getCode());
                String indexBudgetExcuteRateTrend = (String) fetchIndexData.get(IndexExcelEnum.indexBudgetExcuteRateTrend.getCode());
                if (!Objects.equals(index, ResManager.loadKDString("利润总额", "ProfitNRatesHandler_4", "macc-iba-business"))) {
                    // Case labels are the RiskEnum codes. The asset-liability ratio gets its own
                    // fixed sentence instead of joining a name list, and UNKNOWN indicators add no
                    // text.
                    switch (isRiskIndex) {
                        case "isRiskIndex":
                            // 资产负债率特殊处理
                            if (Objects.equals(index, ResManager.loadKDString("资产负债率", "ProfitNRatesHandler_5", "macc-iba-business"))) {
                                assetLiabilityRatioRisk = ResManager.loadKDString(
                                        "<span style=\"color: #FF991C;\">资产负债率</span>指标波动较大，",
                                        "ProfitNRatesHandler_6",
                                        "macc-iba-business"
                                );
                                break;
                            }
                            riskIndex.append(index);
                            riskIndex.append("、");
                            break;
                        case "notRiskIndex":
                            // 资产负债率特殊处理
                            if (Objects.equals(index, ResManager.loadKDString("资产负债率", "ProfitNRatesHandler_5", "macc-iba-business"))) {
                                assetLiabilityRatioStable = ResManager.loadKDString(
                                        "资产负债率指标保持稳定",
                                        "ProfitNRatesHandler_7",
                                        "macc-iba-business"
                                );
                                break;
                            }
                            // A not-at-risk indicator whose trend is the localized "rise" goes to
                            // the rising list. Any other not-at-risk trend counts as stable.
                            if (Objects.equals(indexYearGrowRateTrend, ResManager.loadKDString("上升", "ProfitNRatesHandler_8", "macc-iba-business"))) {
                                increaseIndex.append(index);
                                increaseIndex.append("、");
                                break;
                            }
                            stableIndex.append(index);
                            stableIndex.append("、");
                            break;
                        case "unknown":
                            break;
                        default:
                            break;
                    }
                }

                if (Objects.equals(index, ResManager.loadKDString("利润总额", "ProfitNRatesHandler_4", "macc-iba-business"))) {
                    // An empty budget-execution trend sets neither profit sentence. The continue
                    // below keeps the profit total out of cardList, since it is shown as the
                    // progress bar instead.
                    if (!indexBudgetExcuteRateTrend.isEmpty()) {
                        if (Objects.equals(indexBudgetExcuteRateTrend, ResManager.loadKDString("未达成", "ProfitNRatesHandler_9", "macc-iba-business"))) {
                            existProfitRisk = ResManager.loadKDString(
                                    "<span style=\"color: #FF991C;\">利润总额</span>指标未达成预算目标，",
                                    "ProfitNRatesHandler_10",
                                    "macc-iba-business"
                            );
                        } else {
                            notexistProfitRisk = ResManager.loadKDString("利润总额指标达成预算目标，", "ProfitNRatesHandler_11", "macc-iba-business");
                        }
                    }
                    continue;
                }

                Map<String, Object> card = getCardMsg(chatSessionId, fetchIndexData);
                cardList.add(card);
            }

            String riskDescribe ="";
            if (riskIndex.length() > 0) {
                // Drops the final "、", so "A、B、" becomes "A、B". The localized suffix closes the
                // orange span opened here.
                riskIndex.deleteCharAt(riskIndex.length() - 1);
                String riskSuffix = ResManager.loadKDString("</span>指标同比下降，", "ProfitNRatesHandler_12", "macc-iba-business");
                riskDescribe = "<span style=\"color: #FF991C;\">" + riskIndex + riskSuffix;
            }

            if (increaseIndex.length() > 0) {
                increaseIndex.deleteCharAt(increaseIndex.length() - 1);
                increaseIndex.append(ResManager.loadKDString("等指标实现同比提升，", "ProfitNRatesHandler_13", "macc-iba-business"));
            }

            if (stableIndex.length() > 0) {
                stableIndex.deleteCharAt(stableIndex.length() - 1);
                stableIndex.append(ResManager.loadKDString("等指标保持稳健，表现稳定，", "ProfitNRatesHandler_14", "macc-iba-business"));
            }

            // "None" is used only when there is no profit-total shortfall, no declining indicator
            // and no large asset-liability swing. Otherwise those three phrases are joined in that
            // order and followed by the attention note.
            if (existProfitRisk.isEmpty() && riskDescribe.isEmpty() && assetLiabilityRatioRisk.isEmpty()) {
                riskDescribe = ResManager.loadKDString("无。", "ProfitNRatesHandler_15", "macc-iba-business");
            } else {
                String attentionNote =ResManager.loadKDString("需要重点关注。", "ProfitNRatesHandler_16", "macc-iba-business");
                riskDescribe = existProfitRisk + assetLiabilityRatioRisk + riskDescribe + attentionNote;
            }
            // Picks the profit-total entries for the progress bar; only the first one found is
            // rendered.
            List<Map<String, Object>> progressList = fetchIndexDatas.stream().filter(e -> ResManager.loadKDString("利润总额", "ProfitNRatesHandler_4", "macc-iba-business").equals(String.valueOf(e.get("index")))).collect(Collectors.toList());

            cardContent.put("list", cardList);
            cardMsg.setContent(cardContent);

            if (StringUtils.isEmpty(identifyType)) {
                // Embedded-page path: the progress and card JSON are cached and the page loads
                // them by key. The height is estimated for that page.
                int height = 0;
                List<Object> cacheList = new ArrayList<>(6);
                if (progressList.size() > 0) {
                    Map<String, Object> progress = progressList.get(0);
                    ContentMsg progress1 = getProgressMsg(chatSessionId, progress);
                    String s = JSONObject.toJSONString(progress1);
                    JSONObject jsonObject = JSONObject.parseObject(s);
                    cacheList.add(jsonObject);
                    height += 116;
                }
                // Cards are laid out two per row, so the height is 116 if there is a progress bar,
                // plus 100 per row, plus 25. For example, five cards with a progress bar give
                // ceil(5/2) = 3 rows and 116 + 300 + 25 = 441.
                BigDecimal row = new BigDecimal(cardList.size()).divide(new BigDecimal(2), RoundingMode.CEILING);
                height += 100 * row.intValue() + 25;
                String s = JSONObject.toJSONString(cardMsg);

                JSONObject jsonObject = JSONObject.parseObject(s);

                cacheList.add(jsonObject);
                logger.info(LOG_PREFIX + "textMsg: {} ,progressMsg: {}, cardMsg: {}", JSON.toJSONString(Collections.singletonList(textMsg)), JSON.toJSONString(Collections.singletonList(progressMsg)), JSON.toJSONString(Collections.singletonList(cardMsg)));
                // A random UUID plus the session id gives each group its own cache entry. Several
                // groups in one session therefore do not overwrite each other.
                String key = "profitnrate_" + UUID.randomUUID() + chatSessionId;
                DiagnosisLocalCache.put(key, cacheList);
                String url = "[gaiiframe]" + ChartToolHelper.currentWebUrl() + "/mobile.html?form=iba_profitnrate_form&key=" + key + "&gaiIframeSize={\"height\":" + height + "}&gaiIframeHeight=" + height + "&gaiIframeId=" + UUID.randomUUID() + "[/gaiiframe]";
                AgentSendUtil.send(chatSessionId, url);

            } else {

                // Direct path: progress (if any) and then cards are each sent as a single-element
                // JSON list and recorded in the agent history.
                if (progressList.size() > 0) {
                    progressMsg = getProgressMsg(chatSessionId, progressList.get(0));
                    AgentSendUtil.send(chatSessionId, JSON.toJSONString(Collections.singletonList(progressMsg)));
                    InvokeRenderHelper.addBizAgentHistory(chatSessionId, Collections.singletonList(progressMsg));
                }

                AgentSendUtil.send(chatSessionId, JSON.toJSONString(Collections.singletonList(cardMsg)));
                InvokeRenderHelper.addBizAgentHistory(chatSessionId, Collections.singletonList(cardMsg));
            }
            logger.info(LOG_PREFIX + "textMsg: {} ,progressMsg: {}, cardMsg: {}", JSON.toJSONString(Collections.singletonList(textMsg)), JSON.toJSONString(Collections.singletonList(progressMsg)), JSON.toJSONString(Collections.singletonList(cardMsg)));

            StringBuilder message = new StringBuilder(ResManager.loadKDString("根据国资委提出的“一利五率”经营指标体系分析，主要风险指标：","ProfitNRatesHandler_17","macc-iba-business"));
            message.append(riskDescribe).append(notexistProfitRisk).append(increaseIndex).append(stableIndex).append(assetLiabilityRatioStable).append("。");
            // Removes doubled end punctuation before the final "。". For example, "…表现稳定，。" becomes
            // "…表现稳定。", and "无。。" becomes "无。".
            if (Objects.equals(message.charAt(message.length() - 2), '，') || Objects.equals(message.charAt(message.length() - 2), '。')) {
                message.deleteCharAt(message.length() - 2);
            }

            AgentSendUtil.send(chatSessionId, message.toString());

            // The summary goes into the agent history only on the direct path, matching the
            // heading and cards above.
            if (!StringUtils.isEmpty(identifyType)) {
                InvokeRenderHelper.addBizAgentHistory(chatSessionId,
                        Collections.singletonList(new TextAgentMsg().setContent(message)));
            }
        }
    }


    /**
     * Builds the heading as company + "as of" + period + title. The company may be "", in which
     * case the heading starts at "as of"; it is never null because getProfitNRatesData always sets
     * it.
     */
    private static ContentMsg getTextMsg(String chatSessionId, String periods, String orgnazition) {
        ContentMsg textMsg = new ContentMsg();
        textMsg.setAgentSessionId(chatSessionId);
        textMsg.setType(AgentMsgType.text.getCode());
        Map<String, String> style = new HashMap<>(8);
        style.put("background", "rgb(250, 252, 255)");
        style.put("padding", "12px 16px");
        style.put("borderRadius", "2px 8px 0 0");
        style.put("margin", "0 -16px 12px");
        style.put("fontSize", "16px");
        style.put("lineHeight", "24px");
        style.put("letterSpacing", "0.57px");
        style.put("color", "rgb(33, 33, 33)");
        style.put("fontWeight", "400");

        textMsg.setStyle(style);
        String s = ResManager.loadKDString("截止到", "ProfitNRatesHandler_22", "macc-iba-business");
        String titleSuffix = ResManager.loadKDString("国资委一利五率：", "ProfitNRatesHandler_23", "macc-iba-business");
        textMsg.setContent(orgnazition + s + periods + titleSuffix);
        return textMsg;
    }

    /**
     * Builds the profit-total progress bar: actual value with its unit, percentage progress, plan
     * value and gap.
     */
    private static ContentMsg getProgressMsg(String chatSessionId, Map<String, Object> fetchIndexData) {
        ContentMsg progressMsg = new ContentMsg();
        new DecimalFormat("#.##");
        progressMsg.setType("progress");
        progressMsg.setAgentSessionId(chatSessionId);

        //创建进度条展示
        Map<String, Object> progressContent = new HashMap<>(8);
        progressContent.put("title", ResManager.loadKDString("利润总额", "ProfitNRatesHandler_4", "macc-iba-business"));
        progressContent.put("subTitle", fetchIndexData.get("periods"));

        String actualValStr =(String) fetchIndexData.get(IndexExcelEnum.actualValue.getCode());
        String chartunit = (String) Optional.ofNullable(fetchIndexData.get(IndexExcelEnum.chartunit.getCode())).orElseGet(() -> "");
        String suffixUnit = (String) Optional.ofNullable(fetchIndexData.get(IndexExcelEnum.suffixUnit.getCode())).orElseGet(() -> "");

        String unit = "";
        // Units apply only to non-percentage values: the ChartUnitEnum name for the chart unit
        // code, followed by the suffix unit.
        if(!actualValStr.contains("%")){
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            unit = unit + chartUnitEnum.getName();
            unit = unit + suffixUnit;
        }

        // A missing actual value shows "-". It also clears the unit, so the plan value and gap
        // below get no unit either.
        if(Objects.equals(actualValStr, "-") || StringUtils.isEmpty(actualValStr)) {
            unit = "";
            actualValStr = "-";
        }


        String budgetTarStr = (String) fetchIndexData.get(IndexExcelEnum.budgetTargetValue.getCode());
        String progress = (String) fetchIndexData.get(IndexExcelEnum.indexBudgetExcuteRate.getCode());

        // Drops the last character of the execution rate, so a value like 85% becomes 85. An empty
        // rate is left as "".
        if(!progress.isEmpty()) {
            progress = progress.substring(0, progress.length() - 1);
        }

        // Without a budget target, the plan shows "-" and progress is blanked, so no bar fill is
        // shown.
        if(StringUtils.isEmpty(budgetTarStr) || Objects.equals(budgetTarStr, "-")) {
            budgetTarStr = "-";
            progress = "";
        } else {
            budgetTarStr = budgetTarStr  + unit;
        }

        String diffStr = (String) fetchIndexData.get(IndexExcelEnum.budgetExcuteDeviation.getCode());

        if(!StringUtils.isEmpty(diffStr) && !Objects.equals(diffStr, "-")) {
            diffStr = diffStr  + unit;
        }

        progressContent.put("num",actualValStr);
        progressContent.put("numTitle", unit);
        progressContent.put("color", "#E73E33");
        progressContent.put("progress", progress);

        List<Map<String, Object>> progressList = new ArrayList<>(8);
        Map<String, Object> planValue = new HashMap<>(8);
        planValue.put("name", ResManager.loadKDString("计划值", "ProfitNRatesHandler_25", "macc-iba-business"));
        planValue.put("value", budgetTarStr);
        Map<String, Object> gap = new HashMap<>(8);
        gap.put("name", ResManager.loadKDString("差距", "ProfitNRatesHandler_26", "macc-iba-business"));
        gap.put("value", diffStr);
        gap.put("color", "#E73E33");
        progressList.add(planValue);
        progressList.add(gap);
        progressContent.put("list", progressList);
        progressMsg.setContent(progressContent);
        return progressMsg;
    }

    /**
     * Builds one card map: title, year-on-year difference as subtitle, actual value and unit.
     */
    private static Map<String, Object> getCardMsg(String chatSessionId, Map<String, Object> fetchIndexData) {
        Map<String, Object> cashRatio = new HashMap<>(8);

        String index = (String) fetchIndexData.get("index");
        String actualVal =(String) fetchIndexData.get(IndexExcelEnum.actualValue.getCode());
        String chartunit = (String) Optional.ofNullable(fetchIndexData.get(IndexExcelEnum.chartunit.getCode())).orElseGet(() -> "");
        String suffixUnit = (String) Optional.ofNullable(fetchIndexData.get(IndexExcelEnum.suffixUnit.getCode())).orElseGet(() -> "");
        String unit = "";
        if(!actualVal.contains("%")) {
            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
            unit = unit + chartUnitEnum.getName();
            unit = unit + suffixUnit;
        }

        cashRatio.put("title", index);


        String yearGrowValueDiff = (String) fetchIndexData.get(IndexExcelEnum.yearGrowValueDiff.getCode());
        // Only an empty difference becomes "-". Any other value, including the "-" default filled
        // in earlier, gets the unit appended.
        if(yearGrowValueDiff.isEmpty())
            yearGrowValueDiff = "-";
        else
            yearGrowValueDiff = yearGrowValueDiff + unit;
        String isRiskIndex = (String) fetchIndexData.get("isRiskIndex");
        cashRatio.put("subtitle", yearGrowValueDiff);
        cashRatio.put("num", actualVal);
        cashRatio.put("unit", unit);
        // Only risk-coded indicators get the red subtitle colour; not-at-risk and unknown ones
        // keep the default.
        if(isRiskIndex.equals(RiskEnum.IS_RISK.getCode()))
            cashRatio.put("subColor", "#E73E33");

        return cashRatio;
    }

    /**
     * Codes are the strings stored under "isRiskIndex" and matched by the case labels in sendMsg,
     * so changing a code means changing those labels too. getName returns the localized label.
     */
    enum RiskEnum {
        IS_RISK("isRiskIndex", new MultiLangEnumBridge("风险指标", "ProfitNRatesHandler_33", "macc-iba-business")),
        UNKNOWN("unknown", new MultiLangEnumBridge("未知", "ProfitNRatesHandler_34", "macc-iba-business")),
        NOT_RISK("notRiskIndex", new MultiLangEnumBridge("非风险指标", "ProfitNRatesHandler_35", "macc-iba-business"));
        String code;
        MultiLangEnumBridge name;
        RiskEnum(String code, MultiLangEnumBridge name) {
            this.name = name;
            this.code = code;
        }
        public String getCode() {
            return code;
        }
        public String getName() {
            return name.loadKDString();
        }


    }

}
