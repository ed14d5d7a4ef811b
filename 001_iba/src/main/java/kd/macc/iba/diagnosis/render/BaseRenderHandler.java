/*
 * Turns the rows fetched for a diagnosis run into chart data and text payloads, then feeds them
 * one at a time to an asynchronous language-model prompt whose streamed answer is sent to the chat
 * session. render converts every row and stores each payload in the distributed cache: a uuid goes
 * into a per-run set, and the payload JSON goes under its own key. invokeTouchUpQueue then takes
 * one uuid, sends that payload's charts and starts llmTouchUp. touchUpCallback receives the
 * streamed chunks, records them as history, and when a task ends it calls invokeTouchUpQueue again
 * for the next uuid. When the set is empty, or no prompt record exists, control passes to
 * InvokeRenderHelper.invokeBizAgentQueue; task ids are linked back to session and run through
 * DiagnosisLocalCache entries, and the think state is kept in IndexRedis.
 */
package kd.macc.iba.diagnosis.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.cache.DistributedCache;
import kd.macc.iba.diagnosis.cache.DistributedMsgQueueCache;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.AgentIndexEnum;
import kd.macc.iba.diagnosis.enums.ChartEnum;
import kd.macc.iba.diagnosis.enums.ChartUnitEnum;
import kd.macc.iba.diagnosis.enums.EnterpriseEnum;
import kd.macc.iba.diagnosis.enums.IndexExcelEnum;
import kd.macc.iba.diagnosis.helper.AgentLogUtil;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.helper.ChartToolHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.IframeAgentMsg;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;
import kd.macc.iba.diagnosis.utils.CommonUtil;

import org.apache.commons.lang3.time.StopWatch;

public class BaseRenderHandler {
    private static final Log log = LogFactory.getLog(BaseRenderHandler.class);

    // 润色提示词ID缓存
    private static Long promptId = null;

    /**
     * Prefix for every distributed-cache key used here. The per-run uuid set is
     * "touchUp:queue:<runId>", each payload is "touchUp:queue:uuid:data:<uuid>", and the streamed
     * chunks of one task are kept under "touchUp:history:<chatSessionId>:<taskId>".
     */
    private static final String CACHE_PREFIX = "fgptas:agent:";

    // 润色提示词
    private static final String touchUpPrompt = "prompt-2409248A4A885A";

    /**
     * Converts every fetched row, queues the results under the run id, and then starts draining
     * the queue. For FIA, rows are grouped by the localized company value, so each company yields
     * one payload holding all its rows plus a list of their chart data. For other agents, each row
     * yields its own payload with at most one chart. The index settings are loaded once and shared
     * by all conversions.
     */
    public static void render(BizRenderInfo bizRenderInfo) {
        String runId = bizRenderInfo.getRunId();
        String chatSessionId = bizRenderInfo.getChatSessionId();
        String identifyType = bizRenderInfo.getIdentifyType();
        AgentEnum agentEnum = bizRenderInfo.getAgentEnum();
        List<Map<String, Object>> datas = bizRenderInfo.getFetchDatas();
        StopWatch sw = new StopWatch("hstj");
        String jsonData = JSON.toJSONString(datas);
        log.info("<wf_cwzdfx>--BizAgentFlowHelper, 查询计算整体耗时：{}, chatSessionId={}, datas={}", sw, chatSessionId, jsonData);
        sw.start();
        // Localized title for the log entry that records the raw fetched rows as JSON.
        String fetchTitle = ResManager.loadKDString("取数", "BaseRenderHandler_0", "macc-iba-business", new Object[0]);
        AgentLogUtil.addLog(chatSessionId, fetchTitle, jsonData);
        Map<String, JSONObject> indexMap = getIndexMap();
        // 多条数据按公司分组
        if (AgentEnum.FIA == agentEnum) {
            Map<String, List<Map<String, Object>>> groupDataMap = new HashMap<>(2);
            Map<String, List<JSONObject>> chartDataMap = new HashMap<>(2);
            // Decimal count comes from the local-cache system parameter and defaults to 2. A
            // cached value that is not an integer makes Integer.parseInt throw, which ends render
            // before anything is queued.
            Object decimalpoint = DiagnosisLocalCache.getObject("sysParamDecimalpoint");
            int decimal;
            if (!Objects.isNull(decimalpoint)) {
                decimal = Integer.parseInt(decimalpoint.toString());
            } else {
                // 默认保留两位小数
                decimal = 2;
            }
            datas.forEach(data -> {
                Map<String, Object> cvData = dataFIAConversion(chatSessionId, agentEnum, data, indexMap, decimal);
                // The grouping key is the localized company label that dataFIAConversion puts into
                // its result. If that conversion failed or matched no row, the value is null, and
                // HashMap files such rows under a null key.
                String s = ResManager.loadKDString("公司", "BaseRenderHandler_1", "macc-iba-business", new Object[0]);
                String orgnazition = (String) cvData.get(s);
                groupDataMap.computeIfAbsent(orgnazition, v -> new ArrayList<>(8)).add(cvData);
                // String.valueOf turns a missing flag into "null", so only a Boolean true or a
                // "true" string in any case counts as drawable.
                boolean drawOrNot = "true".equalsIgnoreCase(String.valueOf(cvData.get("drawOrNot")));
                JSONObject chartData = (JSONObject)cvData.get("chartData");
                if (drawOrNot && !CollectionUtils.isEmpty(chartData)) {
                    chartDataMap.computeIfAbsent(orgnazition, v -> new ArrayList<>(8)).add(chartData);
                }
            });
            // Each group is serialized as a one-entry map {company: rows}, so the model text names
            // its company. chartDatas is null when no row of that company had a drawable chart.
            groupDataMap.forEach((k, v) -> {
                Map<String, List<Map<String, Object>>> groupData = new HashMap<>(2);
                groupData.put(k, v);
                String agentData = JSON.toJSONString(groupData);
                JSONObject pushData = new JSONObject(2);
                pushData.put("agentData", agentData);
                pushData.put("agentNumber", agentEnum.getCode());
                pushData.put("chartDatas", chartDataMap.get(k));
                String uuid = CommonUtil.getUUID();
                // The set holds only uuids; the payload lives under a separate key so
                // invokeTouchUpQueue can take a uuid and then read its data. Both entries expire
                // after one day.
                DistributedCache.getCache().addToSet(CACHE_PREFIX + "touchUp:queue:" + runId, new String[]{uuid}, 1, TimeUnit.DAYS);
                DistributedCache.getCache().put(CACHE_PREFIX + "touchUp:queue:uuid:data:" + uuid, JSON.toJSONString(pushData), 1, TimeUnit.DAYS);
            });
        } else {
            // Non-FIA agents get one payload per row, with the singular "chartData" key that
            // invokeTouchUpQueue reads for agents other than FIA.
            datas.forEach(data -> {
                JSONObject pushData = new JSONObject(2);
                Map<String, Object> cvData = dataOFAConversion(chatSessionId, agentEnum, data, indexMap);
                log.info("<wf_cwzdfx>--BizAgentFlowHelper, 取数转换耗时：{}, chatSessionId={}", sw, chatSessionId);
                String agentData = JSON.toJSONString(cvData);
                pushData.put("agentData", agentData);
                pushData.put("agentNumber", agentEnum.getCode());
                boolean drawOrNot = "true".equalsIgnoreCase(String.valueOf(cvData.get("drawOrNot")));
                JSONObject chartData = (JSONObject)cvData.get("chartData");
                if (drawOrNot && !CollectionUtils.isEmpty(chartData)) {
                    pushData.put("chartData", chartData);
                }
                String uuid = CommonUtil.getUUID();
                DistributedCache.getCache().addToSet(CACHE_PREFIX + "touchUp:queue:" + runId, new String[]{uuid}, 1, TimeUnit.DAYS);
                DistributedCache.getCache().put(CACHE_PREFIX + "touchUp:queue:uuid:data:" + uuid, JSON.toJSONString(pushData), 1, TimeUnit.DAYS);
            });
        }
        // Draining starts only after every payload is stored. Each later item is taken by
        // touchUpCallback when a task reports its end.
        invokeTouchUpQueue(chatSessionId, runId);
    }

    /**
     * Removes only the uuid set of the run; the payload keys are left to their one-day expiry.
     */
    public static void cleanTouchUpQueue(String runId) {
        DistributedCache.getCache().remove(CACHE_PREFIX + "touchUp:queue:" + runId);
    }

    /**
     * Reads the enabled agent index rows and maps each index number to its threshold value (as a
     * string) and its profession-change flag (as an int). If two rows share a number, the later
     * row replaces the earlier one.
     */
    public static Map<String, JSONObject> getIndexMap() {
        Map<String, JSONObject> indexMap = new HashMap<>(180);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("faf_agentindex", "number,thresholdvalue,professionchange", new QFilter[]{new QFilter("enable", "=", "1")});
        dynamicObjects.forEach(dynamicObject -> {
            JSONObject jsonObject = new JSONObject(2);
            jsonObject.put("thresholdvalue", dynamicObject.getString("thresholdvalue"));
            jsonObject.put("professionchange", dynamicObject.getInt("professionchange"));
            indexMap.put(dynamicObject.getString("number"), jsonObject);
        });
        return indexMap;
    }

    /**
     * Builds the model input and chart data for overall and ability agents. The latest period is
     * the last entry of periods.combineName; the prior and same periods are likewise the last
     * entries of their lists, or "". Only rows of the latest period are kept. Overall and ability
     * rows become the summary list, index rows become the base table, and chartData gathers the
     * fields needed to draw the chart. Any exception is logged and the map built so far is
     * returned.
     */
    public static Map<String, Object> dataOFAConversion(String chatSessionId, AgentEnum agentEnum, Map<String, Object> data, Map<String, JSONObject> indexMap) {
        Map<String, Object> map = new HashMap<>(8);
        try {
            Map<String, Object> periods = Optional.ofNullable((Map)data.get("periods")).orElseGet(() -> {
                return Collections.emptyMap();
            });
            List<String> combineNames = (List<String>)periods.get("combineName");
            // Example: combineName ["P1","P2","P3"] gives "P3". A missing or empty list gives "",
            // so only rows whose period is "" survive the filters below.
            Object combineName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
            List<String> priorPeriodNames = (List<String>)periods.get("priorPeriodName");
            Object priorPeriodName = CollectionUtils.isEmpty(priorPeriodNames) ? "" : priorPeriodNames.get(priorPeriodNames.size() - 1);
            List<String> samePeriodNames = (List<String>)periods.get("samePeriodName");
            Object samePeriodName = CollectionUtils.isEmpty(samePeriodNames) ? "" : samePeriodNames.get(samePeriodNames.size() - 1);
            List<Map<String, Object>> indexDatas = Optional.ofNullable((List)data.get("index")).orElseGet(() -> {
                return Collections.emptyList();
            });
            List<Map<String, Object>> abilitiesDatas = Optional.ofNullable((List)data.get("abilities")).orElseGet(() -> {
                return Collections.emptyList();
            });
            List<Map<String, Object>> overalls = Optional.ofNullable((List)data.get("overall")).orElseGet(() -> {
                return Collections.emptyList();
            });
            // Object.equals is used, so a period stored as a non-String type never matches a
            // String period, and that row is dropped.
            indexDatas = (List)indexDatas.stream().filter(map1 -> {
                return combineName.equals(map1.get(EnterpriseEnum.period.getCode()));
            }).collect(Collectors.toList());
            abilitiesDatas = (List)abilitiesDatas.stream().filter(map1 -> {
                return combineName.equals(map1.get(EnterpriseEnum.period.getCode()));
            }).collect(Collectors.toList());
            overalls = (List)overalls.stream().filter(map1 -> {
                return combineName.equals(map1.get(EnterpriseEnum.period.getCode()));
            }).collect(Collectors.toList());
            List<Map<String, Object>> chart = (List)data.get("chart");
            log.info("<wf_cwzdfx>--BizAgentFlowHelper, chatSessionId={}, chart={}", chatSessionId, JSON.toJSONString(chart));
            JSONObject chartData = new JSONObject(18);
            chartData.put("period", combineName);
            List<Map<String, Object>> summary = new ArrayList(8);
            List<Map<String, Object>> baseTable = new ArrayList(80);
            // Chart rows are rewritten in place inside the caller's data through valueFormat,
            // which returns each value unchanged.
            if (!CollectionUtils.isEmpty(chart)) {
                chart.forEach((m) -> {
                    m.forEach((k, v) -> {
                        m.put(k, valueFormat(v));
                    });
                });
            }

            // Keys are renamed through EnterpriseEnum.getName, and a key with no name keeps its
            // raw code. For OFA, chartData takes its fields from the overall rows; with several
            // rows in the period, the last row's values remain.
            if (!CollectionUtils.isEmpty(overalls)) {
                overalls.forEach((overall) -> {
                    Map<String, Object> overallNew = new HashMap(18);
                    overall.forEach((k, v) -> {
                        String name = EnterpriseEnum.getName(k);
                        overallNew.put(StringUtils.isEmpty(name) ? k : name, valueFormat(v));
                    });
                    summary.add(overallNew);
                    if (AgentEnum.OFA == agentEnum) {
                        chartData.put("dimension", chart);
                        chartData.put(EnterpriseEnum.industry.getCode(), overall.get(EnterpriseEnum.industry.getCode()));
                        chartData.put(EnterpriseEnum.orgnazition.getCode(), overall.get(EnterpriseEnum.orgnazition.getCode()));
                        chartData.put(EnterpriseEnum.comWeightedScore.getCode(), valueFormat(overall.get(EnterpriseEnum.comWeightedScore.getCode())));
                        chartData.put(EnterpriseEnum.comWeightedScoreIndustryRank.getCode(), overall.get(EnterpriseEnum.comWeightedScoreIndustryRank.getCode()));
                        chartData.put(EnterpriseEnum.isOnePointCalculation.getCode(), overall.get(EnterpriseEnum.isOnePointCalculation.getCode()));
                        chartData.put(EnterpriseEnum.comWeightedScore.getCode(), valueFormat(overall.get(EnterpriseEnum.comWeightedScore.getCode())));
                        // When isMonth is "true" in any case, the monthly score change is charted;
                        // otherwise the yearly change is charted.
                        if ("true".equalsIgnoreCase(String.valueOf(data.get("isMonth")))) {
                            chartData.put(EnterpriseEnum.comWeightedScoreMonthChange.getCode(), valueFormat(overall.get(EnterpriseEnum.comWeightedScoreMonthChange.getCode())));
                        } else {
                            chartData.put(EnterpriseEnum.comWeightedScoreYearChange.getCode(), valueFormat(overall.get(EnterpriseEnum.comWeightedScoreYearChange.getCode())));
                        }
                    }

                });
            }

            // Ability rows are added to the summary after the overall rows. For agents other than
            // OFA, chartData uses the agent name as the dimension and takes its scores from the
            // ability rows, so again the last row wins. The history list is added only when chart
            // rows exist.
            if (!CollectionUtils.isEmpty(abilitiesDatas)) {
                abilitiesDatas.forEach((abilities) -> {
                    Map<String, Object> abilitiesNew = new HashMap(18);
                    abilities.forEach((k, v) -> {
                        String name = EnterpriseEnum.getName(k);
                        abilitiesNew.put(StringUtils.isEmpty(name) ? k : name, valueFormat(v));
                    });
                    summary.add(abilitiesNew);
                    if (AgentEnum.OFA != agentEnum) {
                        if (!CollectionUtils.isEmpty(chart)) {
                            chartData.put("historyList", chart);
                        }

                        chartData.put("dimension", agentEnum.getName());
                        chartData.put(EnterpriseEnum.orgnazition.getCode(), abilities.get(EnterpriseEnum.orgnazition.getCode()));
                        chartData.put(EnterpriseEnum.comWeightedScore.getCode(), valueFormat(abilities.get(EnterpriseEnum.comWeightedScore.getCode())));
                        chartData.put(EnterpriseEnum.comWeightedScoreIndustryRank.getCode(), abilities.get(EnterpriseEnum.comWeightedScoreIndustryRank.getCode()));
                        chartData.put(EnterpriseEnum.isOnePointCalculation.getCode(), abilities.get(EnterpriseEnum.isOnePointCalculation.getCode()));
                        chartData.put(EnterpriseEnum.comWeightedScoreYearChange.getCode(), valueFormat(abilities.get(EnterpriseEnum.comWeightedScoreYearChange.getCode())));
                        chartData.put(EnterpriseEnum.comWeightedScoreMonthChange.getCode(), valueFormat(abilities.get(EnterpriseEnum.comWeightedScoreMonthChange.getCode())));
                    }

                });
            }

            // Index rows are renamed through IndexExcelEnum.getName, and value-type keys get text
            // appended. Example: with an actual value of 12.5, a chartunit whose enum name is U,
            // and suffixunit "%", the cell becomes "12.5U%".
            if (!CollectionUtils.isEmpty(indexDatas)) {
                indexDatas.forEach((index) -> {
                    Map<String, Object> indexNew = new HashMap(32);
                    index.forEach((k, v) -> {
                        String name = IndexExcelEnum.getName(k);
                        Object value = v;

                        try {
                            if (needUnit(k)) {
                                // Any exception while building the unit text is swallowed, so the
                                // raw value is kept for that cell.
                                String chartunit = (String)Optional.ofNullable(index.get("chartunit")).orElseGet(() -> {
                                    return "";
                                });
                                ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
                                String unit = chartUnitEnum.getName();
                                String suffixunit = (String)Optional.ofNullable(index.get("suffixunit")).orElseGet(() -> {
                                    return "";
                                });
                                value = v + unit + suffixunit;
                            }
                        } catch (Exception e1) {
                        }

                        indexNew.put(StringUtils.isEmpty(name) ? k : name, value);
                    });
                    // Adds the threshold value and profession-change flag from the index settings,
                    // matched by the row's indexNumber.
                    putIndexInfo(indexMap, index, indexNew);
                    baseTable.add(indexNew);
                    // Each index row overwrites the industry in chartData, so the last row's
                    // industry is the one used.
                    chartData.put(EnterpriseEnum.industry.getCode(), index.get(EnterpriseEnum.industry.getCode()));
                });
            }

            // The result is keyed by localized labels for the model text. drawOrNot is copied raw,
            // and chartData travels along for render to pick out.
            map.put("drawOrNot", data.get("drawOrNot"));
            map.put(ResManager.loadKDString("指标评价基础数据底表", "BaseRenderHandler_3", "macc-iba-business", new Object[0]), baseTable);
            map.put(ResManager.loadKDString("公司整体综合得分计算表", "BaseRenderHandler_4", "macc-iba-business", new Object[0]), summary);
            map.put(ResManager.loadKDString("上期的期间", "BaseRenderHandler_5", "macc-iba-business", new Object[0]), priorPeriodName);
            map.put(ResManager.loadKDString("同期的期间", "BaseRenderHandler_6", "macc-iba-business", new Object[0]), samePeriodName);
            map.put("chartData", chartData);
            log.info("<wf_cwzdfx>--BizAgentFlowHelper, 取数转换, chatSessionId={}, map={}", chatSessionId, map);
            AgentLogUtil.addLog(chatSessionId, ResManager.loadKDString("取数转换", "BaseRenderHandler_7", "macc-iba-formplugin", new Object[0]), JSON.toJSONString(map));
        } catch (Exception e) {
            log.error("<wf_cwzdfx>--BizAgentFlowHelper, dataConversion chatSessionId={},  error:", chatSessionId, e);
        }

        return map;
    }

    /**
     * Builds the model input for the FIA agent around the one index the user asked about. It takes
     * the first latest-period row whose master index, or one of whose derived indexes, is named
     * askIndexName. That row's renamed cells and unit text become askIndexData. chartData is also
     * stored through IndexTaskWorkflowHelper.saveTdaCacheInfo under a random key, which
     * invokeTouchUpQueue later puts into the card URL. Exceptions are logged, and the partial map
     * is returned.
     */
    public static Map<String, Object> dataFIAConversion(String chatSessionId, AgentEnum agentEnum, Map<String, Object> data, Map<String, JSONObject> indexMap, int decimal) {
        Map<String, Object> map = new HashMap(8);

        try {
            Map<String, Object> periods = Optional.ofNullable((Map)data.get("periods")).orElseGet(() -> {
                return Collections.emptyMap();
            });
            List<String> combineNames = (List<String>)periods.get("combineName");
            Object combineName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
            List<String> priorPeriodNames = (List<String>)periods.get("priorPeriodName");
            Object priorPeriodName = CollectionUtils.isEmpty(priorPeriodNames) ? "" : priorPeriodNames.get(priorPeriodNames.size() - 1);
            List<String> samePeriodNames = (List<String>)periods.get("samePeriodName");
            Object samePeriodName = CollectionUtils.isEmpty(samePeriodNames) ? "" : samePeriodNames.get(samePeriodNames.size() - 1);
            // A missing asked-index name or index label becomes "".
            String askIndexName = Optional.ofNullable((String)data.get("askIndexName")).orElseGet(() -> {
                return "";
            });
            String indexLabel = Optional.ofNullable((String)data.get("indexLabel")).orElseGet(() -> {
                return "";
            });
            AgentIndexEnum agentIndexEnum = AgentIndexEnum.getAgentIndexEnum(indexLabel);
            List<Map<String, Object>> indexDatas = Optional.ofNullable((List)data.get("index")).orElseGet(() -> {
                return Collections.emptyList();
            });
            List<Map<String, Object>> chart = (List)data.get("chart");
            // newName is the latest period, taken the same way as combineName.
            Object newName = CollectionUtils.isEmpty(combineNames) ? "" : combineNames.get(combineNames.size() - 1);
            // Example: with askIndexName "X", a row whose index is "X" matches, and so does a row
            // with index "Y" whose deriveIndex array has an entry {"name":"X"}. A deriveIndex
            // value that is not a JSONArray throws ClassCastException, which ends the conversion
            // at the outer catch.
            List<Map<String, Object>> askIndexDatas = (List)indexDatas.stream().filter((map1) -> {
                boolean flag = newName.equals(map1.get(IndexExcelEnum.period.getCode()));
                if (!flag) {
                    return false;
                } else {
                    boolean masterIndexEq = askIndexName.equals(map1.get(IndexExcelEnum.index.getCode()));
                    JSONArray deriveIndex1 = (JSONArray)Optional.ofNullable(map1.get(IndexExcelEnum.deriveIndex.getCode())).orElseGet(() -> {
                        return new JSONArray();
                    });
                    boolean deriveEq = deriveIndex1.stream().filter((v) -> {
                        return Objects.nonNull(v);
                    }).map((v) -> {
                        return (JSONObject)v;
                    }).anyMatch((v) -> {
                        return askIndexName.equals(v.getString("name"));
                    });
                    return masterIndexEq || deriveEq;
                }
            }).collect(Collectors.toList());
            JSONObject chartData = new JSONObject(18);
            if (!CollectionUtils.isEmpty(chart)) {
                chartData.put("historyList", chart);
            }

            Map<String, Object> askIndexData = new HashMap(32);
            // Only the first matching row is used, even when several match.
            if (!CollectionUtils.isEmpty(askIndexDatas)) {
                Map<String, Object> index = (Map)askIndexDatas.get(0);
                index.forEach((k, v) -> {
                    String name = IndexExcelEnum.getName(k);
                    Object value1 = v;

                    try {
                        if (needUnit(k)) {
                            String chartunit = (String)Optional.ofNullable(index.get("chartunit")).orElseGet(() -> {
                                return "";
                            });
                            ChartUnitEnum chartUnitEnum = ChartUnitEnum.getChartUnitEnum(chartunit);
                            String unit = chartUnitEnum.getName();
                            String suffixunit = (String)Optional.ofNullable(index.get("suffixunit")).orElseGet(() -> {
                                return "";
                            });
                            value1 = v + unit + suffixunit;
                        }
                    } catch (Exception e1) {
                    }

                    askIndexData.put(StringUtils.isEmpty(name) ? k : name, value1);
                });
                putIndexInfo(indexMap, index, askIndexData);
                chartData.put("masterIndex", index.get(IndexExcelEnum.index.getCode()));
                chartData.put(IndexExcelEnum.period.getCode(), index.get(IndexExcelEnum.period.getCode()));
                chartData.put(IndexExcelEnum.industry.getCode(), index.get(IndexExcelEnum.industry.getCode()));
                chartData.put(IndexExcelEnum.index.getCode(), askIndexName);
                chartData.put(IndexExcelEnum.actualValue.getCode(), index.get(IndexExcelEnum.actualValue.getCode()));
                chartData.put("orgname", index.get(IndexExcelEnum.orgnazition.getCode()));
                chartData.put(IndexExcelEnum.chartunit.getCode(), index.get(IndexExcelEnum.chartunit.getCode()));
                chartData.put(IndexExcelEnum.suffixUnit.getCode(), index.get(IndexExcelEnum.suffixUnit.getCode()));
                chartData.put(IndexExcelEnum.indexEvaluationType.getCode(), index.get(IndexExcelEnum.indexEvaluationType.getCode()));
                String value = "";
                JSONArray baseDIndex = new JSONArray();
                // A master match takes its value from the actual value and labels the chart with
                // ACTUAL's value. A derived match takes value and deriveIndextype from the first
                // derived entry with that name. A non-String actual value throws at the cast.
                if (askIndexName.equals(index.get(IndexExcelEnum.index.getCode()))) {
                    Object actualValueObj = index.get(IndexExcelEnum.actualValue.getCode());
                    value = Objects.isNull(actualValueObj) ? "" : (String)actualValueObj;
                    chartData.put("indexLabel", AgentIndexEnum.ACTUAL.getValue());
                } else {
                    Object deriveObj = index.get(IndexExcelEnum.deriveIndex.getCode());
                    if (Objects.nonNull(deriveObj)) {
                        // The derived-index object is round-tripped through JSON, so it becomes a
                        // JSONArray whatever list type it arrived as.
                        baseDIndex = JSONArray.parseArray(JSON.toJSONString(deriveObj));
                    }

                    List<JSONObject> askDeriveIndex = (List)baseDIndex.stream().filter((v) -> {
                        return askIndexName.equals(((JSONObject)v).getString("name"));
                    }).map((v) -> {
                        return (JSONObject)v;
                    }).collect(Collectors.toList());
                    if (!askDeriveIndex.isEmpty()) {
                        value = ((JSONObject)askDeriveIndex.get(0)).getString("value");
                        chartData.put("indexLabel", ((JSONObject)askDeriveIndex.get(0)).getString("deriveIndextype"));
                    }
                }

                chartData.put(IndexExcelEnum.deriveIndex.getCode(), index.get(IndexExcelEnum.deriveIndex.getCode()));
                chartData.put("value", value);
                // A fresh random key is stored inside chartData so the card form can be addressed
                // by it in invokeTouchUpQueue.
                String key = UUID.randomUUID().toString();
                chartData.put("key", key);
                IndexTaskWorkflowHelper.saveTdaCacheInfo(Collections.singletonList(chartData));
            }

            map.put("drawOrNot", data.get("drawOrNot"));
            // The company is read from askIndexData under the same localized label; it is null
            // when no row matched.
            String companyKey = ResManager.loadKDString("公司", "BaseRenderHandler_1", "macc-iba-business", new Object[0]);
            map.put(companyKey, askIndexData.get(companyKey));
            map.put(ResManager.loadKDString("上期的期间", "BaseRenderHandler_8", "macc-iba-business", new Object[0]), priorPeriodName);
            map.put(ResManager.loadKDString("同期的期间", "BaseRenderHandler_9", "macc-iba-business", new Object[0]), samePeriodName);
            map.put(ResManager.loadKDString("指标类型编码", "BaseRenderHandler_10", "macc-iba-business", new Object[0]), agentIndexEnum.getValue());
            map.put(ResManager.loadKDString("指标类型名称", "BaseRenderHandler_11", "macc-iba-business", new Object[0]), agentIndexEnum.getName());
            map.put(ResManager.loadKDString("最新期间", "BaseRenderHandler_12", "macc-iba-business", new Object[0]), newName);
            map.put(ResManager.loadKDString("用户指标名称", "BaseRenderHandler_13", "macc-iba-business", new Object[0]), askIndexName);
            map.put(ResManager.loadKDString("用户指标数据", "BaseRenderHandler_14", "macc-iba-business", new Object[0]), askIndexData);
            map.put("chartData", chartData);
            log.info("<wf_cwzdfx>--BizAgentFlowHelper, 取数转换, chatSessionId={}, map={}", chatSessionId, map);
            AgentLogUtil.addLog(chatSessionId, ResManager.loadKDString("取数转换", "BaseRenderHandler_15", "macc-iba-formplugin", new Object[0]), JSON.toJSONString(map));
        } catch (Exception e) {
            log.error("<wf_cwzdfx>--BizAgentFlowHelper, dataFIAConversion chatSessionId={},  error:", chatSessionId, e);
        }

        return map;
    }

    /**
     * Handles one queued payload per call. If no prompt record exists, it hands straight to
     * invokeBizAgentQueue and leaves the queued entries to expire. Otherwise it takes a uuid,
     * removes it from the set, sends that payload's charts, and starts llmTouchUp, whose end
     * callback calls back here. An empty set also hands off to invokeBizAgentQueue. An empty
     * identifyType sends sidebar charts one by one; a non-empty one sends a list of agent messages
     * and saves them as robot history.
     */
    private static void invokeTouchUpQueue(String chatSessionId, String runId) {
        String identifyType = DiagnosisLocalCache.getObject("agent_session_id_" + chatSessionId);
        Long prompt = getPromptId();
        if (prompt == null) {
            InvokeRenderHelper.invokeBizAgentQueue(chatSessionId, runId);
            log.info("<wf_cwzdfx>--BizAgentFlowHelper, prompt not exist, prompt={}", "prompt-2409248A4A885A");
        } else {
            String[] values = DistributedCache.getCache().getSetValues(CACHE_PREFIX + "touchUp:queue:" + runId);
            log.info("<wf_cwzdfx>--BizAgentFlowHelper,touchUp:queue , chatSessionId={}, values={}", chatSessionId, JSON.toJSONString(values));
            if (Objects.nonNull(values) && values.length > 0) {
                // Which uuid comes first depends on the order in which the cache returns the set,
                // not on the order of insertion.
                String uuid = values[0];
                String json = (String)DistributedCache.getCache().get(CACHE_PREFIX + "touchUp:queue:uuid:data:" + uuid);
                // The uuid is removed before processing so a later call does not repeat it. If its
                // payload has already expired, nothing is sent and no model task is started, so no
                // callback follows to continue the chain from here.
                DistributedCache.getCache().removeSetValues(CACHE_PREFIX + "touchUp:queue:" + runId, new String[]{uuid});
                if (StringUtils.hasText(json)) {
                    JSONObject pushData = JSON.parseObject(json);
                    String agentData = pushData.getString("agentData");
                    String agentNumber = pushData.getString("agentNumber");
                    // An unknown agent code is treated as OFA.
                    AgentEnum agentEnum = Optional.ofNullable(AgentEnum.getEnumByCode(agentNumber)).orElseGet(() -> {
                        return AgentEnum.OFA;
                    });
                    String chartMsg;
                    JSONArray chartDatas;
                    if (AgentEnum.FIA == agentEnum) {
                        chartDatas = pushData.getJSONArray("chartDatas");
                        if (!CollectionUtils.isEmpty(chartDatas)) {
                            List<AgentMsg> agentMsgs = new ArrayList(chartDatas.size());

                            for(int i = 0; i < chartDatas.size(); ++i) {
                                JSONObject chartData = chartDatas.getJSONObject(i);
                                // With no identifyType, each chart is sent at once as a sidebar
                                // card for the stored key.
                                if (StringUtils.isEmpty(identifyType)) {
                                    String key = (String)chartData.get("key");
                                    chartMsg = ChartToolHelper.drawSidebarChart("iba_allindexcard_mb&key=" + key, "468");
                                    AgentSendUtil.send(chatSessionId, chartMsg);
                                } else {
                                    String key = (String)chartData.get("key");
                                    IframeAgentMsg baseAgentMsg = ChartToolHelper.drawBaseChart();
                                    // The mobile card URL is built from the current web address
                                    // plus the card form and the stored key.
                                    baseAgentMsg.setSrc(ChartToolHelper.currentWebUrl() + "/mobile.html?form=iba_allindexcard_mb&key=" + key);
                                    baseAgentMsg.setAgentSessionId(chatSessionId);
                                    agentMsgs.add(baseAgentMsg);
                                }
                            }

                            // The collected messages go out in one send and are recorded as
                            // history only in the identifyType case.
                            if (!StringUtils.isEmpty(identifyType)) {
                                AgentSendUtil.send(chatSessionId, JSON.toJSONString(agentMsgs));
                                saveRobotHistory(chatSessionId, agentMsgs);
                            }
                        }
                    } else {
                        JSONObject chartData = pushData.getJSONObject("chartData");
                        if (!CollectionUtils.isEmpty(chartData)) {
                            // Charts default to the six-abilities type; OFA uses the
                            // overall-analysis chart.
                            ChartEnum chartEnum = ChartEnum.SIXABILITIES;
                            if (AgentEnum.OFA == agentEnum) {
                                chartEnum = ChartEnum.OVERALLANALYSIS;
                            }

                            chartMsg = "";
                            if (StringUtils.isEmpty(identifyType)) {
                                chartMsg = ChartToolHelper.drawSidebarChart(chartEnum, chartData);
                            } else {
                                AgentMsg agentMsg = ChartToolHelper.drawChart(chartEnum, chartData);
                                agentMsg.setAgentSessionId(chatSessionId);
                                List<AgentMsg> agentMsgs = Collections.singletonList(agentMsg);
                                chartMsg = JSON.toJSONString(agentMsgs);
                                saveRobotHistory(chatSessionId, agentMsgs);
                            }

                            AgentSendUtil.send(chatSessionId, chartMsg);
                        }
                    }

                    // The model call runs whether or not a chart was drawn for this payload.
                    llmTouchUp(prompt, chatSessionId, agentData, runId);
                }
            } else {
                InvokeRenderHelper.invokeBizAgentQueue(chatSessionId, runId);
            }

        }
    }

    /**
     * Starts the asynchronous prompt call with this payload as input. The callback target names
     * the iba callback service and method that deliver the chunks. The returned task_id is mapped
     * in the local cache to the chat session and run, so touchUpCallback can recover both, and it
     * is registered as the session's stream task. A result without data gives a null task id, and
     * the keys then end in "null".
     */
    private static void llmTouchUp(Long promptId, String chatSessionId, String agentData, String runId) {
        Map<String, String> callBackInfo = new HashMap(2);
        callBackInfo.put("cloudId", "macc");
        callBackInfo.put("appId", "iba");
        callBackInfo.put("serviceName", "IBAGptCallbackService");
        callBackInfo.put("methodName", "flowTouchUpCallback");
        Map<String, Object> result = (Map)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "asyncCall", new Object[]{callBackInfo, true, promptId, agentData, Collections.emptyMap()});
        Map<String, Object> data = Optional.ofNullable((Map)result.get("data")).orElseGet(() -> {
            return Collections.emptyMap();
        });
        DiagnosisLocalCache.put("agent:touchUpPrompt:taskId:" + data.get("task_id"), chatSessionId);
        DiagnosisLocalCache.put("agent:touchUpPrompt:runId:" + data.get("task_id"), runId);
        AgentSendUtil.putStreamTask(chatSessionId, (String)data.get("task_id"));
        // In debug mode, where COSMIC_KEY_ of the session equals this run, the task is also linked
        // to the run for 30 minutes and to the session. touchUpCallback checks these links to
        // divert chunks into the debug queue.
        if (null != DiagnosisLocalCache.getObject("COSMIC_KEY_" + chatSessionId) && ((String)DiagnosisLocalCache.getObject("COSMIC_KEY_" + chatSessionId)).equals(runId)) {
            String taskId = (String)data.get("task_id");
            DiagnosisLocalCache.put("COSMIC_TASKID_RUNID_" + taskId, runId, 30, TimeUnit.MINUTES);
            DiagnosisLocalCache.put("COSMIC_CHATSESSIONID_TASKID_" + chatSessionId, taskId);
        }

        log.info("<wf_cwzdfx>--BizAgentFlowHelper, GaiPromptService return :" + result);
    }

    /**
     * Handles one streamed chunk of the prompt answer. It recovers the session and run from the
     * task id, and drops the chunk if the session has a sessionId whose current run is not this
     * one. The chunk is then appended to the task's history list with think tags added where
     * needed. It is streamed or diverted to the debug queue when the task is the session's current
     * stream task. On the final chunk it saves the joined history and, for the current stream
     * task, moves on to the next queued payload.
     */
    public static void touchUpCallback(Object response) {
        log.info("wf_cwzdfx--touchUpCallback response : {}", response);
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(response));
        JSONObject data = jsonObject.getJSONObject("data");
        String taskId = data.getString("taskId");
        String llmValue = data.getString("llmValue");
        String llmThink = data.getString("llmThink");
        String seqNo = data.getString("seqNo");
        boolean isEnd = data.getBooleanValue("isEnd");
        // Per-task think state in IndexRedis: empty means no thinking text has been seen, "begin"
        // means inside a think block, and "end" means the block was closed.
        String thinkKey = "think_status_" + taskId;
        String chatSessionId = DiagnosisLocalCache.getObject("agent:touchUpPrompt:taskId:" + taskId);
        String sessionId = DiagnosisLocalCache.getObject("agent_session_id_" + chatSessionId);
        String runId = DiagnosisLocalCache.getObject("agent:touchUpPrompt:runId:" + taskId);
        if (!StringUtils.isEmpty(sessionId)) {
            // A stale run returns before history or end handling, so it neither records chunks nor
            // advances the queue.
            boolean checkRunId = IndexTaskWorkflowHelper.checkRunId(runId, sessionId);
            if (!checkRunId) {
                return;
            }
        }

        String think_status = IndexRedis.get(thinkKey);
        // The history tags use the status read before this chunk's streaming update. Example: the
        // chunks think "a", think "b", value "c" give "<think>a", then "b", then "</think>c",
        // which join into "<think>ab</think>c". A chunk with both value and think stores both,
        // value first; a chunk with neither stores nothing. The status is only set in the
        // streaming branch below, so without streaming every think chunk gets a "<think>" prefix.
        if (!StringUtils.isEmpty(llmValue) && !StringUtils.isEmpty(llmThink)) {
            DistributedCache.getCache().addList(CACHE_PREFIX + "touchUp:history:" + chatSessionId + ":" + taskId, new String[]{llmValue, llmThink}, 1, TimeUnit.HOURS);
        } else if (StringUtils.isEmpty(llmValue) && !StringUtils.isEmpty(llmThink)) {
            if (StringUtils.isEmpty(think_status)) {
                DistributedCache.getCache().addList(CACHE_PREFIX + "touchUp:history:" + chatSessionId + ":" + taskId, new String[]{"<think>" + llmThink}, 1, TimeUnit.HOURS);
            } else {
                DistributedCache.getCache().addList(CACHE_PREFIX + "touchUp:history:" + chatSessionId + ":" + taskId, new String[]{llmThink}, 1, TimeUnit.HOURS);
            }
        } else if (!StringUtils.isEmpty(llmValue) && StringUtils.isEmpty(llmThink)) {
            if ("begin".equals(think_status)) {
                DistributedCache.getCache().addList(CACHE_PREFIX + "touchUp:history:" + chatSessionId + ":" + taskId, new String[]{"</think>" + llmValue}, 1, TimeUnit.HOURS);
            } else {
                DistributedCache.getCache().addList(CACHE_PREFIX + "touchUp:history:" + chatSessionId + ":" + taskId, new String[]{llmValue}, 1, TimeUnit.HOURS);
            }
        }

        boolean inStreamTask = AgentSendUtil.inStreamTask(chatSessionId, taskId);
        log.info("<wf_cwzdfx>--BizAgentFlowHelper chatSessionId: {}, taskId：{}, inStreamTask: {}", new Object[]{chatSessionId, taskId, inStreamTask});
        if (inStreamTask) {
            String sendInfo;
            // When a debug key exists, nothing goes to the chat. The value is queued for debugging
            // only when both the run and the task match the debug links; otherwise it is dropped.
            if (null != DiagnosisLocalCache.getObject("COSMIC_KEY_" + chatSessionId)) {
                if (((String)DiagnosisLocalCache.getObject("COSMIC_KEY_" + chatSessionId)).equals(runId) && null != DiagnosisLocalCache.getObject("COSMIC_CHATSESSIONID_TASKID_" + chatSessionId) && ((String)DiagnosisLocalCache.getObject("COSMIC_CHATSESSIONID_TASKID_" + chatSessionId)).equals(taskId)) {
                    log.info("调试消息缓存 chatSessionId: {}", chatSessionId);
                    DistributedMsgQueueCache.addQueue("COSMIC_MSG_" + chatSessionId, llmValue);
                }
            } else {
                sendInfo = "";
                String type = "chat";
                // The first think chunk sets "begin" and is sent with a "<think>" prefix, or raw
                // as think_chat when there is no sessionId. While the status is "begin", think
                // chunks go out as think_chat. The first value-only chunk closes the block with
                // "</think>" (raw without a sessionId) and sets "end". All other chunks are sent
                // as the plain value with type chat.
                if (StringUtils.isEmpty(think_status) && !StringUtils.isEmpty(llmThink)) {
                    IndexRedis.set(thinkKey, "begin");
                    sendInfo = "<think>" + llmThink;
                    if (StringUtils.isEmpty(sessionId)) {
                        sendInfo = llmThink;
                        type = "think_chat";
                    }
                } else if ("begin".equals(think_status)) {
                    if (StringUtils.isEmpty(llmThink)) {
                        sendInfo = "</think>" + llmValue;
                        if (StringUtils.isEmpty(sessionId)) {
                            sendInfo = llmValue;
                        }

                        IndexRedis.set(thinkKey, "end");
                    } else {
                        sendInfo = llmThink;
                        type = "think_chat";
                    }
                } else {
                    sendInfo = llmValue;
                }

                log.info("touchUpCallback send value sendInfo : {}", sendInfo);
                AgentSendUtil.send(chatSessionId, sendInfo,type,sessionId,taskId);
            }
        }

        // The think state is cleared for every finished task. Only the current stream task sends
        // the spacer breaks and continues the queue, so a task that has been replaced ends without
        // advancing.
        if (isEnd) {
            addTouchUpHistory(chatSessionId, taskId);
            IndexRedis.remove(thinkKey);
            if (inStreamTask) {
                AgentSendUtil.send(chatSessionId, "<br><br><br>");
                invokeTouchUpQueue(chatSessionId, runId);
            }
        }

    }

    /**
     * Joins the task's history chunks in list order, with no separator, into one markdown message
     * and saves it. A missing or empty list saves nothing.
     */
    private static void addTouchUpHistory(String chatSessionId, String taskId) {
        String identifyType = DiagnosisLocalCache.getObject("agent_session_id_" + chatSessionId);
        String[] values = DistributedCache.getCache().getList(CACHE_PREFIX + "touchUp:history:" + chatSessionId + ":" + taskId);
        if (!Objects.isNull(values) && values.length != 0) {
            String collect = Arrays.stream(values).collect(Collectors.joining(""));
            saveRobotHistory(chatSessionId, Collections.singletonList((new MarkdownAgentMsg()).setContent(collect)));
        }
    }

    private static void saveRobotHistory(String chatSessionId, List<AgentMsg> agentMsgs) {
        InvokeRenderHelper.addBizAgentHistory(chatSessionId, agentMsgs);
    }

    /**
     * Looks the prompt up by number and keeps its id in the static field for later calls. When the
     * record is missing it returns null without caching, so every later call queries again until
     * the record exists.
     */
    private static Long getPromptId() {
        if (Objects.isNull(promptId)) {
            DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id,number,name", (new QFilter("number", "=", "prompt-2409248A4A885A")).toArray());
            if (prompt == null) {
                return null;
            }
            promptId = prompt.getLong("id");
        }
        return promptId;
    }

    /**
     * Returns the value unchanged, so every value passed through it keeps its original type and
     * content.
     */
    private static Object valueFormat(Object value) {
        return value;
    }

    /**
     * A row without indexNumber looks up "", and an unknown number yields an empty object, so both
     * added fields are then null. A non-String indexNumber throws ClassCastException at the cast.
     */
    private static void putIndexInfo(Map<String, JSONObject> indexMap, Map<String, Object> index, Map<String, Object> indexNew) {
        String indexNumber = (String)index.getOrDefault("indexNumber", "");
        JSONObject jsonObject = (JSONObject)indexMap.getOrDefault(indexNumber, new JSONObject(2));
        indexNew.put("thresholdvalue", jsonObject.get("thresholdvalue"));
        indexNew.put("professionchange", jsonObject.get("professionchange"));
    }

    /**
     * True for the value-type column codes that receive unit text; the list is rebuilt on each
     * call, and the Boolean result is unboxed where it is used.
     */
    private static Boolean needUnit(String key) {
        List<String> list = Arrays.asList(IndexExcelEnum.actualValue.getCode(), IndexExcelEnum.yearGrowValue.getCode(), IndexExcelEnum.yearGrowValue.getCode(), IndexExcelEnum.monthGrowValue.getCode(), IndexExcelEnum.budgetTargetValue.getCode(), IndexExcelEnum.regulatoryObjectives.getCode(), IndexExcelEnum.indexIndustryMedian.getCode(), IndexExcelEnum.indIndusMedYearChange.getCode(), IndexExcelEnum.indIndusMedYearChangeRate.getCode(), IndexExcelEnum.yearGrowValueDiff.getCode(), IndexExcelEnum.monthGrowValueDiff.getCode(), IndexExcelEnum.budgetExcuteDeviation.getCode());
        return list.contains(key);
    }
}
