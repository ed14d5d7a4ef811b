/*
 * Runs a per-run queue of render jobs for a chat session and relays streamed model output back to
 * that session, keeping its state in distributed and local caches. Callers add jobs with
 * addBizAgentQueue, then call startBizAgentQueue; only the first start call for a runId sends the
 * start signal and any error text, then pulls the first job. invokeBizAgentQueue takes one job per
 * call and dispatches it to a handler chosen by agent type; when no job ids remain, it ends the
 * chat or stream and saves the collected history. Prompt jobs go through promptAnalysis, which
 * links the async task id to the session and run. taskCallback then streams each chunk and records
 * it, and on the final chunk it flushes the after-flow messages and pulls the next job. Output
 * meant for history is appended with addBizAgentHistory and written out by saveBizAgentHistory,
 * which clears the list as it reads it.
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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.macc.iba.compose.IndexTraceHelper;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.cache.DistributedCache;
import kd.macc.iba.diagnosis.cache.DistributedMsgQueueCache;
import kd.macc.iba.diagnosis.cache.IndexRedis;
import kd.macc.iba.diagnosis.constant.AgentMsgType;
import kd.macc.iba.diagnosis.dto.BizRenderInfo;
import kd.macc.iba.diagnosis.enums.AgentEnum;
import kd.macc.iba.diagnosis.enums.MsgTypeEnum;
import kd.macc.iba.diagnosis.fecthindex.AdtributorIndexFetchHelper;
import kd.macc.iba.diagnosis.helper.AgentSendUtil;
import kd.macc.iba.diagnosis.helper.ChartToolHelper;
import kd.macc.iba.diagnosis.helper.IndexTaskWorkflowHelper;
import kd.macc.iba.diagnosis.helper.WorkflowDialogueHelper;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.ContentMsg;
import kd.macc.iba.diagnosis.msg.IframeAgentMsg;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;
import kd.macc.iba.diagnosis.msg.TextAgentMsg;
import kd.macc.iba.diagnosis.render.statistic.IndexQueryRenderHandler;
import kd.macc.iba.diagnosis.utils.CommonUtil;

import org.apache.commons.lang3.EnumUtils;

public class InvokeRenderHelper {

    private static final Log log = LogFactory.getLog(InvokeRenderHelper.class);
    /**
     * Also the base for the per-session history list key and the per-session count key built in
     * this class.
     */
    private static final String KEY_QUEUE_PREFIX = "fgptas:render:invoke:queue:";
    /**
     * Set of job uuids per runId; the job bodies are stored separately under the data key.
     */
    private static final String KEY_QUEUE_RUNID = "fgptas:render:invoke:queue:runId:";
    // 保存数据
    private static final String KEY_QUEUE_DATA = "fgptas:render:invoke:queue:uuid:data:";
    // agentQueue 任务数量
    private static final String KEY_QUEUE_COUNT = "fgptas:render:invoke:queue:count:runId:";

    // taskid 和会话及 runId 对应关系
    public static final String TASKID_PREFIX = "agent:touchUpPrompt:taskId:";
    /**
     * Keyed by taskId, not by runId: taskRelationshipBuilding maps each task id to its run id
     * under this prefix.
     */
    public static final String RUNID_PREFIX = "agent:touchUpPrompt:runId:";
    // 任务执行结果
    public static final String TASK_HISTORY_PREFIX = "agent:touchUpPrompt:history:";
    // 提示词资源回调完成之后的动作流控制
    public static final String AFTER_FLOW_PREFIX = "after:flow:taskId:";

    /**
     * 添加调用队列
     *
     * @param bizRenderInfo
     */
    public static void addBizAgentQueue(BizRenderInfo bizRenderInfo) {
        // A fresh uuid per job lets several jobs share one runId: the set holds only the ids, and
        // each body sits under its own key.
        String uuid = CommonUtil.getUUID();
        String runId = bizRenderInfo.getRunId();
        log.info("<wf_cwzdfx>--InvokeRenderHelper, addBizAgentQueue, bizAgentInfo={}", JSON.toJSONString(bizRenderInfo));
        //通过runId 区分
        DistributedCache.getCache().addToSet(KEY_QUEUE_RUNID + runId, new String[]{uuid}, 1, TimeUnit.DAYS);
        // Both entries expire after one day, so a queue that is never drained does not stay in the
        // cache longer than that.
        DistributedCache.getCache().put(KEY_QUEUE_DATA + uuid, JSON.toJSONString(bizRenderInfo), 1, TimeUnit.DAYS);
    }

    /**
     * 开始执行 AgentQueue
     *
     * @param chatSessionId
     * @param runId
     */
    public static void startBizAgentQueue(String chatSessionId, String runId, String errorInfo) {
        // inc returns the counter after incrementing, so the first call for a runId sees 1 and
        // later calls see 2, 3 and so on. Only the first call passes the check below, so a
        // repeated start cannot send the start signal or the error text twice. cleanBizAgentQueue
        // removes the counter so the runId can start again.
        long inc = DistributedCache.getCache().inc(KEY_QUEUE_COUNT + runId, 1, TimeUnit.DAYS);
        // 错误信息或提示内容仅发送一次
        if (inc < 2) {
            AgentSendUtil.sendStart(chatSessionId);
            // 1.添加异常信息
            if (!StringUtils.isEmpty(errorInfo)) {
                // The error text is streamed now and also stored, so saveBizAgentHistory writes it
                // together with the rest of the answer.
                AgentSendUtil.send(chatSessionId, errorInfo);
                InvokeRenderHelper.addBizAgentHistory(
                        chatSessionId,Collections.singletonList(new MarkdownAgentMsg().setContent(errorInfo))
                );
            }
            // 2.开始执行任务
            invokeBizAgentQueue(chatSessionId, runId);
        }
    }

    // 附带组件错误提示的重载方法
    public static void startBizAgentQueue(String chatSessionId, String runId, String errorInfo, List<AgentMsg> errorTipMsg) {
        // Uses the same single-start guard as the three-argument overload; the extra tip messages
        // are sent as one JSON array and stored as one history entry.
        long inc = DistributedCache.getCache().inc(KEY_QUEUE_COUNT+runId, 1, TimeUnit.DAYS);
        // 错误信息或提示内容仅发送一次
        if (inc < 2 ) {
            AgentSendUtil.sendStart(chatSessionId);
            // 1.添加异常信息
            if (!StringUtils.isEmpty(errorInfo)) {
                AgentSendUtil.send(chatSessionId, errorInfo);
                InvokeRenderHelper.addBizAgentHistory(
                        chatSessionId,Collections.singletonList(new MarkdownAgentMsg().setContent(errorInfo))
                );
            }
            // 2.发送组件的错误信息
            if(CollectionUtils.isNotEmpty(errorTipMsg)){
                AgentSendUtil.send(chatSessionId, JSON.toJSONString(errorTipMsg));
                InvokeRenderHelper.addBizAgentHistory(chatSessionId,errorTipMsg);
            }
            // 3.开始执行任务
            invokeBizAgentQueue(chatSessionId, runId);
        }
    }

    /**
     * Drops the job-id set and the start counter of a run; job bodies under the data key stay
     * until their one-day expiry.
     */
    public static void cleanBizAgentQueue(String runId) {
        DistributedCache.getCache().remove(KEY_QUEUE_RUNID + runId);
        DistributedCache.getCache().remove(KEY_QUEUE_COUNT + runId);
    }

    /**
     * 添加历史消息
     *
     * @param msg 消息列表，以 json array 保存
     */
    public static void addBizAgentHistory(String chatSessionId, List<AgentMsg> msg) {
        // Each call appends one JSON array string, so one entry can hold several messages;
        // saveBizAgentHistory splits them again by their type field.
        DistributedCache.getCache().addList(KEY_QUEUE_PREFIX + "history:" + chatSessionId, new String[]{JSON.toJSONString(msg)}, 1, TimeUnit.DAYS);
    }

    /**
     * 调用执行流
     *
     * @param chatSessionId
     */
    public static void invokeBizAgentQueue(String chatSessionId, String runId) {

        String[] uuids = DistributedCache.getCache().getSetValues(KEY_QUEUE_RUNID + runId);
        log.info("<wf_cwzdfx>--InvokeRenderHelper,invokeBizAgentQueue, chatSessionId={},runid={},values={}", chatSessionId, runId, JSON.toJSONString(uuids));
        if (Objects.nonNull(uuids) && uuids.length > 0) {
            // Takes whichever id the set returns first; nothing here records the order in which
            // jobs were added.
            String uuid = uuids[0];
            String json = (String) DistributedCache.getCache().get(KEY_QUEUE_DATA + uuid);
            // 调用数据展示之前移除
            DistributedCache.getCache().removeSetValues(KEY_QUEUE_RUNID + runId, new String[]{uuid});
            // If the body is missing or blank, the id is still removed, and this call ends without
            // rendering or moving on.
            if(StringUtils.hasText(json)) {
                BizRenderInfo bizRenderInfo = JSON.parseObject(json, BizRenderInfo.class);
                AgentEnum agentEnum = bizRenderInfo.getAgentEnum();
                switch (agentEnum) {
                    case OPFR:
                        ProfitNRatesHandler.render(bizRenderInfo);
                        // Only OPFR pulls the next job directly after its render returns. For the
                        // other types, this class moves the queue on when taskCallback sees a
                        // streamed task's final chunk, or when promptAnalysis gets no task id.
                        invokeBizAgentQueue(chatSessionId, runId);
                        break;
                    case FIA:
                        IndexQueryRenderHandler.render(bizRenderInfo);
                        break;
                    case ADTRI:
                        AdtributorIndexFetchHelper.render(bizRenderInfo);
                        break;
                    case BLOOD:
                        IndexTraceHelper.render(bizRenderInfo);
                        break;
                    default:
                        BaseRenderHandler.render(bizRenderInfo);
                }

            }
        } else {
            // 调试消息缓存 -> 确保 end 是最后一条消息
            log.info("<wf_cwzdfx>--InvokeRenderHelper 调试消息缓存结束 chatSessionId: {},rund: {}", chatSessionId, runId);
            // The end marker goes to the debug message queue only when the run registered under
            // COSMIC_KEY_ for this session is this run, so a different run reaching its end does
            // not close that stream.
            if (null != DiagnosisLocalCache.getObject("COSMIC_KEY_" + chatSessionId) && DiagnosisLocalCache.getObject("COSMIC_KEY_" + chatSessionId).equals(runId)) {
                DistributedMsgQueueCache.addQueue("COSMIC_MSG_" + chatSessionId, "<end>");
            }
            // 数据展示结果结束
            String sessionId = DiagnosisLocalCache.getObject("agent_session_id_" + chatSessionId);
            // With no cached agent session id, the chat is stopped through the workflow helper;
            // with one, only an end signal is sent on the stream.
            if (StringUtils.isEmpty(sessionId)) {
                IndexTaskWorkflowHelper.stopChat(chatSessionId);
            } else {
                AgentSendUtil.sendEnd(chatSessionId);
            }
            // Clears a per-session count key, which is separate from the per-run start counter
            // that cleanBizAgentQueue removes.
            DistributedCache.getCache().remove(KEY_QUEUE_PREFIX + "count:chatSessionId:" + chatSessionId);
            // History is saved last, after every job in the run has had its chance to append to
            // it.
            saveBizAgentHistory(chatSessionId,runId);
        }
    }

    /**
     * 保存智能图表历史数据
     * 1.解析每一条消息
     * 2.保存为机器人回复历史
     *
     * @param chatSessionId --当前会话 id
     */
    public static void saveBizAgentHistory(String chatSessionId,String runid) {
        String sessionId = DiagnosisLocalCache.getObject("agent_session_id_" + chatSessionId);
        String[] list = DistributedCache.getCache().getList(KEY_QUEUE_PREFIX + "history:" + chatSessionId);
        log.info("<wf_cwzdfx>--saveBizAgentHistory, list={}", JSON.toJSONString(list));
        // The list is removed right after reading and before the empty check, so each batch of
        // history is saved at most once, even if the queue end is reached again.
        DistributedCache.getCache().remove(KEY_QUEUE_PREFIX + "history:" + chatSessionId);
        if (Objects.isNull(list) || list.length == 0) {
            return;
        }

        List<AgentMsg> agentMsgs = new ArrayList<>(128);
        for (String json : list) {
            JSONArray array = JSON.parseArray(json);
            for (int i = 0; i < array.size(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String type = jsonObject.getString("type");
                // The type field picks the concrete message class; card and progress entries both
                // become ContentMsg.
                AgentMsgType agentMsgType = EnumUtils.getEnum(AgentMsgType.class, type);
                switch (agentMsgType) {
                    case markdown:
                        agentMsgs.add(jsonObject.toJavaObject(MarkdownAgentMsg.class));
                        break;
                    case text:
                        agentMsgs.add(jsonObject.toJavaObject(TextAgentMsg.class));
                        break;
                    case iframe:
                        agentMsgs.add(jsonObject.toJavaObject(IframeAgentMsg.class));
                        break;
                    case card:
                    case progress:
                        agentMsgs.add(jsonObject.toJavaObject(ContentMsg.class));
                        break;
                }
            }
        }
        log.info("<wf_cwzdfx>--saveBizAgentHistory, agentMsgs={}", JSON.toJSONString(agentMsgs));

        // The agent session id is preferred as the owner of the saved history; the chat session id
        // is used when no agent session id is cached.
        String identify = sessionId;
        if(StringUtils.isEmpty(sessionId)){
            identify =chatSessionId;
        }
        WorkflowDialogueHelper.saveRobotHistory(identify, agentMsgs, MsgTypeEnum.ANSWER.getValue(),runid);
    }

    /**
     * 关联 chatSessionId 与 taskId
     *
     * @param taskId
     * @param chatSessionId
     */
    public static void taskRelationshipBuilding(String taskId, String chatSessionId, String runId) {
        // taskCallback receives only a taskId, and these two entries let it find the chat session
        // and the run.
        DiagnosisLocalCache.put(TASKID_PREFIX + taskId, chatSessionId);
        DiagnosisLocalCache.put(RUNID_PREFIX + taskId, runId);
        // taskCallback checks AgentSendUtil.inStreamTask for this session and task before it
        // streams a chunk or advances the queue.
        AgentSendUtil.putStreamTask(chatSessionId, taskId);
    }

    /**
     * 发送图表数据 sendChartData
     *
     * @param chatSessionId
     * @param chartData
     */
    public static void sendChart(String chatSessionId, JSONObject chartData) {

        // The same key goes into the iframe URL and stays inside chartData passed to
        // saveChartData, which ties the page to the stored data.
        String key = chartData.getString("key");
        List<AgentMsg> agentMsgs = new ArrayList<>(1);
        IframeAgentMsg baseAgentMsg = ChartToolHelper.drawBaseChart();
        // A width of 100% plus 32px with a left offset of -16px widens the iframe by 16px on each
        // side of its container.
        baseAgentMsg.getStyle().put("width", "calc(100% + 32px)");
        baseAgentMsg.getStyle().put("left", "-16px");
        baseAgentMsg.setSrc(ChartToolHelper.currentWebUrl() + "/mobile.html?form=iba_graphic_mb&key=" + key);
        baseAgentMsg.setAgentSessionId(chatSessionId);
        agentMsgs.add(baseAgentMsg);
        AgentSendUtil.send(chatSessionId, JSON.toJSONString(agentMsgs));
        InvokeRenderHelper.addBizAgentHistory(chatSessionId, agentMsgs);
        IndexTaskWorkflowHelper.saveChartData(chartData);
    }

    /**
     * 获取提示词Id
     *
     * @param promptNumber
     * @return
     */
    public static Long getPromptId(String promptNumber) {
        // There are three outcomes: a blank number gives 0, a number with no gai_prompt row gives
        // null, and otherwise the row's id is returned. Callers must handle both 0 and null.
        Long promptId = 0L;
        if (!org.apache.commons.lang3.StringUtils.isEmpty(promptNumber)) {
            DynamicObject prompt = QueryServiceHelper.queryOne("gai_prompt", "id,number,name", new QFilter("number", "=", promptNumber).toArray());
            if (prompt == null) {
                return null;
            } else {
                promptId = prompt.getLong("id");
            }
        }
        return promptId;
    }

    /**
     * 提示词调用
     *
     * @param chatSessionId
     * @param runId
     * @param promptId
     * @param userInput
     */
    public static String promptAnalysis(String chatSessionId, String runId, Long promptId, Map<String, String> variableMap, String userInput) {
        Map<String, String> callBackInfo = new HashMap<>(2);
        // Tells the prompt service where to deliver the async result: method
        // flowPromptTaskCallback of IBAGptCallbackService, in cloud macc and app iba.
        callBackInfo.put("cloudId", "macc");
        callBackInfo.put("appId", "iba");
        callBackInfo.put("serviceName", "IBAGptCallbackService");
        callBackInfo.put("methodName", "flowPromptTaskCallback");

        // 调用提示词工程回调方法 + 设置提示词
        Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "asyncCall",
                new Object[]{callBackInfo, true, promptId, userInput, variableMap});
        log.info("<cwzdfx>-- 提示词调用成功，result: {}", result);
        // 提取 taskId
        Map<String, Object> data = (Map) Optional.ofNullable((Map) result.get("data")).orElseGet(Collections::emptyMap);
        String taskId = (String) data.get("task_id");
        // With no task id, no task is linked and no callback will advance the queue, so the next
        // job is pulled here; the empty string tells the caller that no task started.
        if(StringUtils.isEmpty(taskId)){
            invokeBizAgentQueue(chatSessionId,runId);
            return "";
        }
        // 关联大模型调用 taskid 与 sessionid
        taskRelationshipBuilding(taskId, chatSessionId, runId);
        return taskId;
    }

    /**
     * 任务回调
     *
     * @param response taskId llmValue llmThink isEnd
     */
    public static void taskCallback(Object response) {
        // 答案标签 请求状态-begin result
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(response));
        // The response's data block carries taskId, the answer chunk llmValue, the thinking chunk
        // llmThink and the isEnd flag.
        JSONObject data = jsonObject.getJSONObject("data");
        String taskId = data.getString("taskId");
        String llmValue = data.getString("llmValue");
        String llmThink = data.getString("llmThink");
        boolean isEnd = data.getBooleanValue("isEnd");

        // Per-task state in IndexRedis. It is absent until the first thinking chunk is streamed,
        // then "begin", then "end" after the first answer-only chunk; it is removed on the final
        // chunk.
        String thinkKey = "think_status_" + taskId;
        // 从 local cache 取出 chatSessionId
        String chatSessionId = DiagnosisLocalCache.getObject(TASKID_PREFIX + taskId);
        String sessionId = DiagnosisLocalCache.getObject("agent_session_id_" + chatSessionId);

        String runId = DiagnosisLocalCache.getObject(RUNID_PREFIX + taskId);
        // When an agent session exists and checkRunId rejects this run for it, the chunk is
        // ignored entirely: nothing is recorded, streamed or advanced.
        if (!StringUtils.isEmpty(sessionId) && !IndexTaskWorkflowHelper.checkRunId(runId, sessionId)) {
            return;
        }
        // Read once here, so the history step below works from the state before this chunk; the
        // state itself changes only inside the streaming branch.
        String think_status = IndexRedis.get(thinkKey);
        String cacheKey = TASK_HISTORY_PREFIX + chatSessionId + ":" + taskId;
        // Stored chunks get <think> only before the first thinking chunk, and </think> only on the
        // first answer chunk after thinking. A chunk with both parts stores the value and then the
        // thinking; a chunk with neither stores nothing.
        if (!StringUtils.isEmpty(llmValue) && !StringUtils.isEmpty(llmThink)) {
            DistributedCache.getCache().addList(cacheKey, new String[]{llmValue, llmThink}, 1, TimeUnit.HOURS);
        } else if (StringUtils.isEmpty(llmValue) && !StringUtils.isEmpty(llmThink)) {
            if (StringUtils.isEmpty(think_status)) {
                DistributedCache.getCache().addList(cacheKey, new String[]{"<think>" + llmThink}, 1, TimeUnit.HOURS);
            } else {
                DistributedCache.getCache().addList(cacheKey, new String[]{llmThink}, 1, TimeUnit.HOURS);
            }
        } else if (!StringUtils.isEmpty(llmValue) && StringUtils.isEmpty(llmThink)) {
            if ("begin".equals(think_status)) {
                DistributedCache.getCache().addList(cacheKey, new String[]{"</think>" + llmValue}, 1, TimeUnit.HOURS);
            } else {
                DistributedCache.getCache().addList(cacheKey, new String[]{llmValue}, 1, TimeUnit.HOURS);
            }
        }

        boolean inStreamTask = AgentSendUtil.inStreamTask(chatSessionId, taskId);
        log.info("<wf_cwzdfx>--taskCallback chatSessionId: {}, taskId：{}, inStreamTask: {}", chatSessionId, taskId, inStreamTask);
        if (inStreamTask) {
            String sendInfo = "";
            String type = "chat";
            // Example with an agent session and the chunks think "a", think "b", value "x": the
            // stream gets "<think>a" as chat, "b" as think_chat and "</think>x" as chat, and the
            // joined history is "<think>ab</think>x". Without a session, the tags are left out.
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
                // Any other chunk, such as answer text after thinking has closed or with no
                // thinking at all, is sent as plain chat text.
                sendInfo = llmValue;
            }
            AgentSendUtil.send(chatSessionId, sendInfo, type, sessionId, taskId);
        }

        // On the final chunk, history is consolidated and the think state is dropped even when
        // nothing was streamed. After-flow messages and the next job run only for a task
        // registered as a stream task.
        if (isEnd) {
            addTaskHistory(chatSessionId, taskId);
            IndexRedis.remove(thinkKey);
            if (inStreamTask) {
                // After-flow messages are sent before the next job starts, so they follow this
                // task's answer on the stream.
                executeAfterFlowQueue(taskId, chatSessionId);
                invokeBizAgentQueue(chatSessionId, runId);
            }
        }
    }

    /**
     * 整合执行结果
     */
    private static void addTaskHistory(String chatSessionId, String taskId) {
        String sessionId = DiagnosisLocalCache.getObject("agent_session_id_" + chatSessionId);
        String[] values = DistributedCache.getCache().getList(TASK_HISTORY_PREFIX + chatSessionId + ":" + taskId);
        if (Objects.isNull(values) || values.length == 0) {
            return;
        }
        // Stored pieces are joined without a separator into one markdown history message, so the
        // <think> and </think> markers stay inside the text.
        String collect = Arrays.stream(values).collect(Collectors.joining(""));
        addBizAgentHistory(chatSessionId, Collections.singletonList(new MarkdownAgentMsg().setContent(collect)));
    }

    /**
     * Messages queued here wait until the task with this id sends its final chunk in taskCallback.
     */
    public static void addAfterFlowQueue(String taskId, String msg) {
        DistributedCache.getCache().addList(AFTER_FLOW_PREFIX + taskId, new String[]{msg}, 1, TimeUnit.DAYS);
    }

    public static void executeAfterFlowQueue(String taskId, String chatSessionId) {
        String[] values = DistributedCache.getCache().getList(AFTER_FLOW_PREFIX + taskId);
        // The list is removed after reading so each message is sent once; all queued messages go
        // out joined as a single send.
        DistributedCache.getCache().remove(AFTER_FLOW_PREFIX + taskId);
        if (Objects.isNull(values) || values.length == 0) {
            return;
        }
        String msgStr = Arrays.stream(values).collect(Collectors.joining(""));
        AgentSendUtil.send(chatSessionId, msgStr);
    }
}
