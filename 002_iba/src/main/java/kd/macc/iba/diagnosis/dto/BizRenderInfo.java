/*
 * One task in the render queue, stored in a cache as JSON and parsed back. It carries the chat
 * session, run id, identify type and user input, the agent, and the fetched rows. It can also
 * carry the statistic dimensions and their parameters as fastjson objects.
 */
package kd.macc.iba.diagnosis.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.macc.iba.diagnosis.enums.AgentEnum;

/**
 * 渲染队列中的一个任务，以 json 保存到缓存后再解析回来
 */
public class BizRenderInfo {

    private String chatSessionId;
    private String runId;
    private String identifyType;
    private String userInput;
    private AgentEnum agentEnum;
    /**
     * 取数结果
     */
    private List<Map<String, Object>> fetchDatas;
    /**
     * 统计维度
     */
    private JSONObject statistic;
    /**
     * 统计维度参数
     */
    private JSONObject statisticsParam;

    /**
     * The no-arg constructor and the setters let a JSON parser rebuild the task field by field.
     */
    public BizRenderInfo() {
    }

    /**
     * Leaves statistic and statisticsParam null, for tasks built without statistic dimensions.
     */
    public BizRenderInfo(String chatSessionId, String runId, String identifyType, String userInput,
                         AgentEnum agentEnum, List<Map<String, Object>> fetchDatas) {
        this.chatSessionId = chatSessionId;
        this.runId = runId;
        this.identifyType = identifyType;
        this.userInput = userInput;
        this.agentEnum = agentEnum;
        this.fetchDatas = fetchDatas;
    }

    /**
     * Delegates the shared six fields to the shorter constructor; its statisticsMap argument fills
     * the statistic field.
     */
    public BizRenderInfo(String chatSessionId, String runId, String identifyType, String userInput,
                         AgentEnum agentEnum, List<Map<String, Object>> fetchDatas,
                         JSONObject statisticsMap, JSONObject statisticsParam) {
        this(chatSessionId, runId, identifyType, userInput, agentEnum, fetchDatas);
        this.statistic = statisticsMap;
        this.statisticsParam = statisticsParam;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getRunId() {
        return runId;
    }

    public void setRunId(String runId) {
        this.runId = runId;
    }

    public String getIdentifyType() {
        return identifyType;
    }

    public void setIdentifyType(String identifyType) {
        this.identifyType = identifyType;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public AgentEnum getAgentEnum() {
        return agentEnum;
    }

    public void setAgentEnum(AgentEnum agentEnum) {
        this.agentEnum = agentEnum;
    }

    /**
     * Returns the stored list itself, so edits made through it change the queued task's data.
     */
    public List<Map<String, Object>> getFetchDatas() {
        return fetchDatas;
    }

    public void setFetchDatas(List<Map<String, Object>> fetchDatas) {
        this.fetchDatas = fetchDatas;
    }

    public JSONObject getStatistic() {
        return statistic;
    }

    public void setStatistic(JSONObject statistic) {
        this.statistic = statistic;
    }

    public JSONObject getStatisticsParam() {
        return statisticsParam;
    }

    public void setStatisticsParam(JSONObject statisticsParam) {
        this.statisticsParam = statisticsParam;
    }
}
