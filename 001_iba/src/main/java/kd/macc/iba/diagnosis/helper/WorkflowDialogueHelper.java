/*
 * Stores and reads workflow chat history in the "iba_chathistorywf" entity, and pushes thinking
 * messages to a message channel. Each conversation is one header record keyed by "number", with
 * one "entryentity" row per message. saveUserChatHistory creates the header for the first message
 * of a conversation. saveRobotHistory and updateIndicatorRobotHistory need that header to exist
 * and return false otherwise, so for a given identify a user message has to be saved before any
 * robot reply. Robot saves also write, to DiagnosisLocalCache, a two-way mapping between the
 * identify and the agent session id, but only while no value is stored yet. queryHistory lists the
 * current user's recent "qing" conversations with relative times from computeTime, and
 * queryChatHistory returns the rows of one conversation in time order.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.iba.diagnosis.cache.DiagnosisLocalCache;
import kd.macc.iba.diagnosis.msg.AgentMsg;
import kd.macc.iba.diagnosis.msg.MarkdownAgentMsg;
import kd.macc.iba.diagnosis.msg.ThinkingAgentMsg;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @description：工作流 对话助手
 */
public class WorkflowDialogueHelper {

    private static final Log log = LogFactory.getLog(WorkflowDialogueHelper.class);

    // 大模型session_id前缀，用于session_id与indentify的映射，缓存唯一键生成
    private static final String prefixIdentify = "qing_session_id_";

    /**
     * Cache key prefix for the reverse mapping, from agent session id to identify. prefixIdentify
     * above keys the forward mapping, from identify to agent session id.
     */
    private static final String prefixAgent = "agent_session_id_";
    
    /**
     * Message types that saveUserChatHistory refuses to store, returning false without touching
     * the database.
     */
    private static final String INDICATOR = "indicator";
    private static final String INDICATOR_QUERY = "indicator-query";

    /**
     * 历史列表需要获得的字段
     *
     * @return
     */
    private static String historyFiled() {
        // Comma-separated select list for queryHistory. The "modifytime" value returned to callers
        // is computed from operatetime, not read from this field.
        StringJoiner sj = new StringJoiner(",");
        sj.add("name");
        sj.add("number");
        sj.add("modifytime");
        sj.add("operatetime");
        return sj.toString();
    }

    /**
     * @param time 格式为 yyyy-MM-dd HH:mm:ss.SSS 的时间
     * @return M月d日/N小时前/N分钟前/1分钟前
     * @description 计算距今时间
     */
    public static String computeTime(String time) {
        if (StringUtils.isEmpty(time)) {
            return time;
        }
        // The pattern is cut to the input's length, so a time without milliseconds still parses.
        // For example, a 19-character value uses "yyyy-MM-dd HH:mm:ss". An input longer than 23
        // characters makes substring throw.
        String formatstr = "yyyy-MM-dd HH:mm:ss.SSS".substring(0, time.length());

        LocalDateTime pasreTime = LocalDateTime.parse(time, DateTimeFormatter.ofPattern(formatstr));

        // Uses the system default zone, so the stored time is compared as if it were in the same
        // zone as the server.
        LocalDateTime now = LocalDateTime.now();

        Duration duration = Duration.between(pasreTime, now);

        // Each unit counts whole periods only, so something 23 hours and 59 minutes old has zero
        // days and goes to the hours branch as 23.
        long days = duration.toDays();
        long hours = duration.toHours();
        long minutes = duration.toMinutes();
        long seconds = duration.getSeconds();

        // Older than a day: the month and day are taken from the date text, so parts "03" and "05"
        // come out as "3" and "5" in the localized "月日" format.
        if (days > 0) {
            // 前端展示%s月%s日
            int index = time.lastIndexOf(" ");
            String handletime = time.substring(0, index);
            String[] dateParts = handletime.split("-");
            if (dateParts.length < 3) {
                return handletime;
            } else {
                // Only parts that start with "0" are changed. For 01 to 09 that is the only zero,
                // so "07" becomes "7", while "10", "20" and "30" keep their zero.
                dateParts[1] = dateParts[1].startsWith("0") ? dateParts[1].replace("0", "") : dateParts[1];
                dateParts[2] = dateParts[2].startsWith("0") ? dateParts[2].replace("0", "") : dateParts[2];
                return String.format(ResManager.loadKDString("%1$s月%2$s日", "WorkflowDialogueHelper_0", "macc-iba-business"), dateParts[1], dateParts[2]);
            }
        } else {
            // Under a day, the first non-zero unit wins: 90 minutes gives "1小时前", and 5 minutes
            // gives "5分钟前".
            if (hours != 0) {
                return String.format(ResManager.loadKDString("%s小时前", "WorkflowDialogueHelper_1", "macc-iba-business"), hours);
            } else if (minutes != 0) {
                return String.format(ResManager.loadKDString("%s分钟前", "WorkflowDialogueHelper_2", "macc-iba-business"), minutes);
            } else {
                // Under one minute old gives "1分钟前". Negative seconds reach here only for a time
                // less than a minute in the future, which returns the raw string.
                if (seconds >= 0) {
                    return ResManager.loadKDString("1分钟前", "WorkflowDialogueHelper_3", "macc-iba-business");
                } else {
                    return time;
                }
            }
        }
    }

    /**
     * @param identify:消息通道
     * @return
     * @description 获取webSocket的访问路径
     */
    public static String getWebSocketUrl(String identify) {
        String webUrl = ChartToolHelper.currentWebUrl();
        String url = webUrl.replace("http", "ws");
        // The global session id is sent as the token, and listenerType names the handler class
        // that serves this channel.
        return url + "/msgwatch/?identifytype=" + identify + "&token=" + RequestContext.get().getGlobalSessionId()
                + "&listenerType=kd.macc.iba.websocket.FlowDialogueWSHandler";
    }

    /**
     * @param identifyType:identify
     * @param msg:用户发出的消息
     * @return true | false
     * @description 保存用户对话历史
     */
    public static boolean saveUserChatHistory(String identifyType, String msg, String msgtype, String runid) {
        // Starts as the raw text, so if parsing fails below, the whole message is used for the
        // conversation name.
        String msgStr = msg;
        try {
            // Expects a JSON array whose first element carries "type" and "content". An empty
            // array stores nothing and returns false.
            JSONArray json = JSONObject.parseArray(msg);
            if (CollectionUtils.isEmpty(json)) {
                return false;
            }
            JSONObject jsonObject = json.getJSONObject(0);

            String type = jsonObject.getString("type");

            if (INDICATOR.equals(type) || INDICATOR_QUERY.equals(type)) {
                return false;
            }

            // If "content" is not a string, the cast throws, the catch logs it, and msgStr keeps
            // the raw message.
            msgStr = (String) jsonObject.get("content");
        } catch (Exception e) {
            log.error("用户对话JSON转换异常%s", msg);
        }

        // 对话历史基础数据对象，未保存
        DynamicObject history = BusinessDataServiceHelper.loadSingle("iba_chathistorywf", new QFilter[]{new QFilter("number", "=", identifyType)});
        // A header is created only for the first message of a number. Later messages append rows
        // and never rename the conversation.
        if (Objects.isNull(history)) {
            history = BusinessDataServiceHelper.newDynamicObject("iba_chathistorywf");
            // 如果大于25，截取前25个
            String name = msgStr.length() <= 25 ? msgStr : msgStr.substring(0, 25);

            // The name keeps at most 25 characters, so a 40-character message is cut to its first
            // 25.
            history.set("name", name);

            // A non-empty identify marks the conversation "qing", which is the only sendtype
            // queryHistory lists. An empty one marks it "sidebar".
            if (StringUtils.isNotEmpty(identifyType)) {
                history.set("sendtype", "qing");
            } else {
                history.set("sendtype", "sidebar");
            }
            history.set("number", identifyType);
            history.set("chatuser", RequestContext.get().getCurrUserId());
            history.set("enable", "1");
            history.set("status", "A");
        }
        // One Date serves as both header operatetime and row chatcreatetime. operatetime is
        // refreshed on every message and drives the list order and the 30-day window in
        // queryHistory.
        Date date = new Date();
        history.set("operatetime", date);

        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", "user");
        chat.set("chatcreatetime", date);
        // The full raw message is kept, not the extracted content, so queryChatHistory can return
        // it as a JSON array.
        chat.set("content_tag", msg);
        chat.set("comment", "0");
        chat.set("runid", runid);
        chat.set("msgtype", msgtype);
        // Saving the header also persists the row just added to its entry collection.
        SaveServiceHelper.save(new DynamicObject[]{history});
        return true;
    }

    /**
     * @param identifyType:identify
     * @param chatMsg:AI回复的消息
     * @return true | false
     * @description 保存AI对话历史
     */
    public static boolean saveRobotHistory(String identifyType, List<AgentMsg> chatMsg, String msgtype, String runid) {
        // 对话历史数据对象
        DynamicObject history = BusinessDataServiceHelper.loadSingle("iba_chathistorywf", new QFilter[]{new QFilter("number", "=", identifyType)});
        // Without an existing header the reply is not stored, because only saveUserChatHistory
        // creates headers.
        if (history == null) {
            return false;
        }
        history.set("operatetime", new Date());

        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", "robot");

        chat.set("chatcreatetime", new Date());

        // Only messages that carry an agent session id count, and the first such message supplies
        // the id used for both cache mappings.
        List<AgentMsg> collect = chatMsg.stream().filter(v -> StringUtils.isNotEmpty(v.getAgentSessionId())).collect(Collectors.toList());

        if (null != collect && collect.size() > 0) {
            String agentSessionId = collect.get(0).getAgentSessionId();
            log.info("saveRobotHistory chatMsg agentSessionId:" + agentSessionId);
            // Put-if-absent: an identify keeps the first session id it was mapped to, even if a
            // later reply carries a different id.
            Object indentifyValue = DiagnosisLocalCache.getObject(prefixIdentify + identifyType);
            if (null == indentifyValue || StringUtils.isEmpty(indentifyValue.toString())) {
                DiagnosisLocalCache.put(prefixIdentify + identifyType, agentSessionId);// 保存一份identifyType 与 qingsessionId的映射关系
                log.info("更新identifyType与sessionId映射：sessionId=" + agentSessionId);
            }
            // The reverse mapping follows the same rule, so a session id keeps the first identify
            // it was mapped to.
            Object sessionValue = DiagnosisLocalCache.getObject(prefixAgent + agentSessionId);
            if (null == sessionValue || StringUtils.isEmpty(sessionValue.toString())) {
                DiagnosisLocalCache.put(prefixAgent + agentSessionId, identifyType);// 保存一份identifyType 与 qingsessionId的映射关系
                log.info("更新identifyType与sessionId映射：identifyType=" + identifyType);
            }

        }

        // The whole reply list is serialized as a JSON array, which queryChatHistory parses back
        // into message objects.
        chat.set("content_tag", JSON.toJSONString(chatMsg));
        chat.set("comment", "0");
        chat.set("runid", runid);
        chat.set("msgtype", msgtype);

        SaveServiceHelper.save(new DynamicObject[]{history});
        return true;
    }
    
    /**
     * @param identifyType:identify
     * @param chatMsg:AI回复的消息
     * @return true | false
     * @description 覆盖AI对话历史
     */
    public static boolean updateIndicatorRobotHistory(String identifyType, List<AgentMsg> chatMsg, String type,
                                                      String msgtype, String thisTimeRunId) {
        // 对话历史数据对象
        DynamicObject history = BusinessDataServiceHelper.loadSingle("iba_chathistorywf",
                new QFilter[] {new QFilter("number", "=", identifyType)});
        if (history == null) {
            return false;
        }
        history.set("operatetime", new Date());

        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        // Only robot rows are candidates, sorted newest first by chatcreatetime, so the newest row
        // whose first message has the given type is the one reused.
        List<DynamicObject> objects = chatRow.stream().filter(v -> v.getString("usertype").equals("robot"))
                .collect(Collectors.toList());
        Collections.sort(objects,
                (o1, o2) -> o2.getDate("chatcreatetime").compareTo(o1.getDate("chatcreatetime")));
        DynamicObject chat = null;
        for (DynamicObject dynamicObject : objects) {
            try {
                // A row whose content is not a non-empty JSON array throws here. The method then
                // returns false without saving, even if an older row would have matched.
                JSONArray jsonArray = JSONObject.parseArray(dynamicObject.getString("content_tag"));
                String confirmType = jsonArray.getJSONObject(0).getString("type");
                if (!type.equals(confirmType)) {
                    continue;
                }
                chat = dynamicObject;
                break;
            } catch (Exception e) {
                return false;
            }
        }
        // A matching row gets only its content replaced. Its create time, runid and msgtype stay
        // as they were, and the session cache is not touched.
        if (!Objects.isNull(chat)) {
            chat.set("content_tag", JSON.toJSONString(chatMsg));
            SaveServiceHelper.save(new DynamicObject[] {history});
        } else {
            // With no matching row, the reply is appended exactly as saveRobotHistory does, but
            // with thisTimeRunId as its runid.
            chat = chatRow.addNew();
            chat.set("usertype", "robot");
            chat.set("chatcreatetime", new Date());
            List<AgentMsg> collect =
                    chatMsg.stream().filter(v -> StringUtils.isNotEmpty(v.getAgentSessionId())).collect(Collectors.toList());

            if (null != collect && collect.size() > 0) {
                String agentSessionId = collect.get(0).getAgentSessionId();
                log.info("saveRobotHistory chatMsg agentSessionId:" + agentSessionId);
                Object indentifyValue = DiagnosisLocalCache.getObject(prefixIdentify + identifyType);
                if (null == indentifyValue || StringUtils.isEmpty(indentifyValue.toString())) {
                    // 保存一份identifyType 与 qingsessionId的映射关系
                    DiagnosisLocalCache.put(prefixIdentify + identifyType, agentSessionId);
                    log.info("更新identifyType与sessionId映射：sessionId=" + agentSessionId);
                }
                Object sessionValue = DiagnosisLocalCache.getObject(prefixAgent + agentSessionId);
                if (null == sessionValue || StringUtils.isEmpty(sessionValue.toString())) {
                    // 保存一份identifyType 与 qingsessionId的映射关系
                    DiagnosisLocalCache.put(prefixAgent + agentSessionId, identifyType);
                    log.info("更新identifyType与sessionId映射：identifyType=" + identifyType);
                }

            }

            chat.set("content_tag", JSON.toJSONString(chatMsg));
            chat.set("comment", "0");
            chat.set("runid", thisTimeRunId);
            chat.set("msgtype", msgtype);
            SaveServiceHelper.save(new DynamicObject[] {history});
        }
        return true;
    }

    /**
     * @param number
     * @param name
     * @return
     * @description 修改对话名称
     */
    public static boolean modifyHistory(String number, String name) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("iba_chathistorywf", new QFilter[]{new QFilter("number", "=", number)});
        // Renames the header found by number. True means the save returned a result.
        history.set("name", name);
        return SaveServiceHelper.save(new DynamicObject[]{history}) != null;
    }

    /**
     * @param number
     * @return
     * @description 删除对话
     */
    public static boolean deleteHistory(String number) {
        // Deletes every header with this number. True when at least one record was removed.
        int delete = DeleteServiceHelper.delete("iba_chathistorywf", new QFilter[]{new QFilter("number", "=", number)});
        return delete != 0;
    }

    /**
     * @param pageIndex 当前页码
     * @param pageSize  条数
     * @param name      对话名称关键字
     * @return
     * @description 查询历史列表
     */
    public static List<Map<String, Object>> queryHistory(int pageIndex, int pageSize, String name) {
        List<QFilter> filters = new ArrayList<>(3);
        // Only conversations whose last message falls within the past 30 days are listed.
        Date addDay = DateUtils.addDays(new Date(), -30);// 只留一个月的数据

        filters.add(new QFilter("sendtype", "=", "qing"));
        filters.add(new QFilter("chatuser", "=", RequestContext.get().getCurrUserId()));
        filters.add(new QFilter("operatetime", ">=", addDay));
        if (StringUtils.isNotEmpty(name)) {
            // Both ends are wildcarded, so the keyword matches anywhere in the name.
            filters.add(new QFilter("name", "like", '%' + name + '%'));
        }
        // Ordered by the latest activity first, because operatetime is refreshed on every saved
        // message.
        DynamicObjectCollection historys = QueryServiceHelper.query("iba_chathistorywf",
                historyFiled(),
                filters.toArray(new QFilter[filters.size()]),
                "operatetime desc");

        List<Map<String, Object>> list = new ArrayList<>(1);
        for (DynamicObject history : historys) {
            Map<String, Object> map = new HashMap<>(1);
            map.put("name", history.getString("name"));
            map.put("number", history.getString("number"));
            // The operatetime string must fit the pattern computeTime expects, since it is parsed
            // to produce the relative time.
            map.put("modifytime", computeTime(history.getString("operatetime")));
            list.add(map);
        }
        return list;
    }

    /**
     * @param number
     * @return
     * @description 根据number查询历史
     */
    public static List<Map<String, Object>> queryChatHistory(String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        // Reads the header through the cache, and sorts its rows by the chatcreatetime string.
        // That gives time order only when every value has the same fixed-width format.
        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("iba_chathistorywf", qFilter.toArray());
        DynamicObjectCollection contentCollection = history.getDynamicObjectCollection("entryentity");

        List<DynamicObject> contents = (List) contentCollection.stream()
                .sorted(Comparator.comparing(e -> e.getString("chatcreatetime")))
                .collect(Collectors.toList());
        List<Map<String, Object>> list = new ArrayList<>(1);
        int count = 1;
        for (DynamicObject next : contents) {
            // msgtype为3的记录跳过
            String msgtype = next.getString("msgtype");
            // Skipped rows do not use up a seq value, so the returned seq always runs 1, 2, 3…
            // over the visible rows.
            if ("3".equals(msgtype)) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(6);
            // Every row repeats the header id so the caller can tie it back to its conversation.
            map.put("historyid", history.getPkValue().toString());
            map.put("id", next.getPkValue().toString());
            map.put("seq", count++);
            String usertype = next.getString("usertype");
            // usertype -> type
            map.put("type", usertype);
            map.put("skillType", null);
            map.put("skillId", null);
            String msg = next.getString("content_tag");

            // An empty content leaves an empty array as the message.
            JSONArray json = new JSONArray(1);
            // 判断是json数组 还是字符串
            map.put("msg", json);
            if (StringUtils.isNotEmpty(msg)) {
                try {
                    // Stored JSON arrays, from user and robot rows alike, are returned as-is. Any
                    // other text falls to the catch and becomes a single markdown message.
                    json = JSON.parseArray(msg);
                    map.put("msg", json);
                } catch (Exception e) {
                    List<AgentMsg> msgList = new ArrayList<>(1);
                    MarkdownAgentMsg msgFormat = new MarkdownAgentMsg();
                    msgFormat.setContent(msg);
                    msgList.add(msgFormat);
                    map.put("msg", msgList);
                }
            }

            map.put("createtime", next.getString("chatcreatetime"));
            map.put("comment", next.getString("comment"));
            list.add(map);
        }
        return Optional.ofNullable(list).orElseGet(() -> Collections.EMPTY_LIST);
    }

    /**
     * @description 发送大模型思考信息
     * @param msg
     * @param identifyKey
     * @param thinkingAgentMsg
     */
    public static void sendThinkingMsg(String msg, String identifyKey, ThinkingAgentMsg thinkingAgentMsg) {
        if (StringUtils.isEmpty(identifyKey)) {
            return;
        }
        String date = "";
        List<ThinkingAgentMsg> list = new ArrayList<>(1);
        if (thinkingAgentMsg == null) {
            // A passed-in message object is changed in place, so the caller sees the new content.
            thinkingAgentMsg = new ThinkingAgentMsg();
        }
        thinkingAgentMsg.setContent(msg + date);
        list.add(thinkingAgentMsg);
        // Pushes a one-element JSON array to the channel named by identifyKey. A missing key sends
        // nothing.
        MsgSendFactory.getSender().send(identifyKey, JSON.toJSONString(list));
    }
    
    /**
     * @description 发送大模型思考信息
     * @param identifyKey
     * @param concatId
     * @param content
     * @param desc
     * @param keywords
     */
    public static void sendTinkingMsg(String identifyKey, String concatId, String content, String desc,
                                      List<Map<String, String>> keywords) {
        if (StringUtils.isEmpty(identifyKey)) {
            return;
        }

        List<ThinkingAgentMsg> list = new ArrayList<>(1);
        // Builds a fresh message from the given fields and sends it in the same one-element array
        // form as sendThinkingMsg.
        ThinkingAgentMsg thinkingAgentMsg = new ThinkingAgentMsg();

        thinkingAgentMsg.setConcatId(concatId);
        thinkingAgentMsg.setContent(content);
        thinkingAgentMsg.setDesc(desc);
        thinkingAgentMsg.setKeywords(keywords);
        list.add(thinkingAgentMsg);
        MsgSendFactory.getSender().send(identifyKey, JSON.toJSONString(list));
    }
    
}
