package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.cache.AppCache;

/** The micro-service jobs S1–S8, each as the host calls it: a service (or workflow action) step of the runner. */
class ServiceJobsTest {

    private static final String BLOOD = "{\"agentenum\": \"\", \"detail\": {\"dimensionFilter\": [{\"name\": \"公司\", \"value\": \"环宇汽车\"}],"
            + " \"tree\": [{\"title\": \"营业收入\", \"value\": \"1200\", \"yoy\": \"+5%\"}]}}";

    @BeforeEach
    void loadData() throws Exception {
        StandinData.load("data/services-data.json");
        Journal.drain();
    }

    @Test
    void s1MatchSchemaLeavesOutTheSchemeWhoseStartConditionTheBillFails() throws Exception {
        assertEquals("[\"SA001\",\"SA002\"]", answer(service("IBAAssistantService", "matchSchema", request("10001"))).getString("schemaNums"));
        assertEquals("[\"SA001\"]", answer(service("IBAAssistantService", "matchSchema", request("10002"))).getString("schemaNums"));
    }

    @Test
    void s2ExecuteSchemaStoresTheBillsValuesAsQingFiltersUnderEachCardsKey() throws Exception {
        JSONArray cards = answer(service("IBAAssistantService", "executeSchema", request("10001"))).getJSONArray("contents");
        assertEquals(3, cards.size());
        assertEquals("[\"C001\"]", qingFilterValue(cards.getJSONObject(0)));
        assertEquals("[\"SO-001\"]", qingFilterValue(cards.getJSONObject(1)));

        cards = answer(service("IBAAssistantService", "executeSpecifiedSchema", request("10002"), "[\"SA002\", \"SA001\"]"))
                .getJSONArray("contents");
        assertEquals("[\"3101\",\"3102\"]", JSON.toJSONString(cards.stream().map(c -> ((JSONObject) c).getString("chartId")).toArray()));
        assertEquals("[\"C002\"]", qingFilterValue(cards.getJSONObject(0)));
    }

    @Test
    void s3CosmicChatOpensAGaiSessionAndChatsOnTheChart() throws Exception {
        JSONObject ok = answer(service("IBAAssistantService", "cosmicChat",
                "{\"schemaId\": \"3001\", \"chartId\": \"3101\", \"data\": \"[{\\\"amount\\\": 5000}]\"}"));
        List<JSONObject> calls = gaiCalls("GaiService");
        JSONObject chat = calls.get(1).getJSONObject("request");

        assertEquals("SUCCESS", ok.getString("result"));
        assertEquals(ok.getJSONObject("data").getString("sessionId"), chat.getString("sessionId"));
        assertEquals("cosmicCallBack", calls.get(0).getJSONObject("request").getJSONObject("callbackInfo").getString("methodName"));
        assertEquals("7001", chat.getJSONObject("message").getString("skillId"));
        assertEquals("[{\"amount\": 5000}]", chat.getJSONObject("message").getJSONObject("inputParams").getString("data"));
        assertEquals("schemaId or chartId is null",
                answer(service("IBAAssistantService", "cosmicChat", "{\"chartId\": \"3101\"}")).getString("errorMsg"));
    }

    @Test
    void s4CosmicCallBackLeavesTheCollectedAnswerInTheAppCache() throws Exception {
        callBack("s-1", "chat", "{\"message\": \"华东客户\"}");
        callBack("s-1", "chat", "{\"message\": \"销售额最高。\"}");
        callBack("s-1", "streamDone", "{}");
        callBack("s-2", "error", "{\"desc\": \"模型超时\"}");
        callBack("s-3", "multiMsg", "{\"msgList\": [{\"value\": \"一\"}, {\"value\": \"二\"}]}");

        assertEquals("华东客户销售额最高。", appCache("Cosmic_s-1"));
        assertEquals("error：模型超时", appCache("Cosmic_s-2"));
        assertEquals("一\r\n二\r\n", appCache("Cosmic_s-3"));
        assertEquals(2, gaiCalls("GaiService").stream().filter(c -> "stopChat".equals(c.getString("method"))).count());
    }

    @Test
    void s5SummarizeCallbackStreamsToTheChatWindowAndSavesTheAnswer() throws Exception {
        action("kd.macc.iba.diagnosis.classification.SummarizeAction", "qing_summarize",
                "{\"identifyType\": \"u1\", \"runId\": \"run-1\", \"input\": \"总结一下\"}");
        List<String> pushed = pushed("u1");
        String streamed = String.join("", pushed.subList(1, pushed.size() - 1));

        assertEquals("resultstr: 本月利润总额120万元，环比增长8%。", streamed);
        assertEquals("[{\"type\":\"end\"}]", pushed.get(pushed.size() - 1));
        JSONObject saved = lastEntryOfSaved("u1");
        assertEquals(streamed, saved.getString("content_tag"));
        assertEquals("run-1", saved.getString("runid"));

        // generalCallback of a run that is no longer the chat's current one is dropped
        Journal.drain();
        action("kd.macc.iba.diagnosis.classification.SummarizeAction", "qing_general",
                "{\"identifyType\": \"u1\", \"runId\": \"run-0\", \"input\": \"你好\"}");
        assertEquals(0, Journal.of("save").size());
    }

    @Test
    void s6CommentaryStreamsThenTheRenderQueueGoesOn() throws Exception {
        String ofa = "{\"agentenum\": \"agent-3E785A96\", \"periods\": {\"combineName\": [\"2024-03\"]}, \"overall\": [{\"period\": \"2024-03\","
                + " \"orgnazition\": \"%s\"}], \"chart\": []}";
        render("cs-9", "run-2", "[" + String.format(ofa, "甲") + ", " + String.format(ofa, "乙") + "]", true);
        List<JSONObject> calls = gaiCalls(null);
        List<String> order = calls.stream().map(c -> c.getString("method") + ":"
                + ("pushCallbackMsg".equals(c.getString("method")) ? sidebar(c).getString("type") : "")).collect(Collectors.toList());

        // each commentary is streamed (touch-up prompt) before the next queued render starts; the queue's end stops the chat
        assertEquals("[pushCallbackMsg:waiting, asyncCall:, pushCallbackMsg:chat, pushCallbackMsg:chat, pushCallbackMsg:chat, "
                + "pushCallbackMsg:chat, asyncCall:, pushCallbackMsg:chat, pushCallbackMsg:chat, pushCallbackMsg:chat, "
                + "pushCallbackMsg:chat, stopChat:]", order.toString());
        Map<String, String> streamed = streamedByTask();
        assertTrue(streamed.get("gai-task-1").contains("甲") && streamed.get("gai-task-2").contains("乙"), streamed.toString());
        assertTrue(lastEntryOfSaved("cs-9").getString("content_tag").contains("乙"));

        Journal.drain();
        render("cs-9", "run-3", "[" + BLOOD + "]", true);
        assertTrue(streamedByTask().get("gai-task-3").contains("营业收入值是1200，同比上升5%"), streamedByTask().toString());
        assertEquals("stopChat", gaiCalls("GaiService").get(0).getString("method"));
    }

    @Test
    void s7StopStreamStopsTheStreamAndSavesWhatWasSaid() throws Exception {
        render("cs-7", "run-7", "[" + BLOOD + "]", false);
        Journal.drain();
        service("IBAGptCallbackService", "pushCallback", "{\"chatSessionId\": \"cs-7\", \"actionList\": [{\"type\": \"stopStream\"}]}");

        // the chart sent so far is saved; the model's answer, which came after the stop, is not pushed
        assertTrue(lastEntryOfSaved("cs-7").getString("content_tag").contains("iba_graphic_mb"));
        assertEquals(0, gaiCalls(null).size());
    }

    @Test
    void s8DialogueSocketStartsTheWorkflowChatAndConfirmsOrStops() throws Exception {
        service("IIBADialogueWSService", "onConnect", "ws-1", "u8", new JSONObject());
        service("IIBADialogueWSService", "onMessage", "ws-1", "u8", "{\"type\": \"text\", \"content\": \"本月利润是多少\"}", new JSONObject());
        JSONObject question = gaiCalls("GaiService").get(0).getJSONObject("request").getJSONObject("message");
        assertEquals("7002", question.getString("skillId"));
        assertEquals("u8", question.getJSONObject("inputParams").getString("identifyType"));

        String card = "{\"type\": \"text\", \"confirm\": \"%s\", \"content\": [{\"type\": \"indicator\", \"content\": {\"items\":"
                + " [{\"tagName\": \"利润\", \"title\": {\"id\": \"9101\", \"name\": \"利润总额\"}}], \"cachekey\": \"indicator;gai-session-1;;run-8;本月利润是多少\"}}]}";
        Journal.drain();
        service("IIBADialogueWSService", "onMessage", "ws-1", "u8", String.format(card, "ok"), new JSONObject());
        JSONObject confirmed = gaiCalls("GaiService").get(0).getJSONObject("request");
        assertEquals("gai-session-1", confirmed.getString("sessionId"));
        assertEquals("ok", confirmed.getJSONObject("message").getJSONObject("inputParams").getString("confirm"));
        assertTrue(savedEntries("u8").stream().anyMatch(r -> ((JSONObject) r).getString("content_tag").contains("利润总额")));

        Journal.drain();
        service("IIBADialogueWSService", "onMessage", "ws-1", "u8", String.format(card, "cancel"), new JSONObject());
        assertEquals("cancel", gaiCalls("GaiService").get(0).getJSONObject("request").getJSONObject("message")
                .getJSONObject("inputParams").getString("confirm"));

        Journal.drain();
        service("IIBADialogueWSService", "onMessage", "ws-1", "u8", "{\"confirm\": \"stop\", \"content\": \"停止\"}", new JSONObject());
        service("IIBADialogueWSService", "onClose", "ws-1", "u8", new JSONObject());
        assertEquals("gai-session-1", gaiCalls("GaiService").get(0).getJSONObject("request").getString("sessionId"));
        assertEquals("[[{\"type\":\"stop\"}]]", pushed("u8").toString());
    }

    private static String request(String billId) {
        return "{\"srcEntityNumber\": \"iba_demo_order\", \"billId\": \"" + billId + "\", \"viewType\": \"bill\"}";
    }

    private static Object service(String service, String method, Object... args) throws Exception {
        JSONObject step = new JSONObject();
        step.put("service", service);
        step.put("method", method);
        step.put("args", args);
        return HostRunner.runStep(step);
    }

    private static JSONObject answer(Object json) {
        return JSON.parseObject((String) json);
    }

    private static void action(String action, String name, String params) throws Exception {
        HostRunner.runStep(new JSONObject().fluentPut("action", action).fluentPut("name", name)
                .fluentPut("params", JSON.parseObject(params)));
    }

    private static void render(String chatSessionId, String runId, String fetchData, boolean deliverCallbacks) throws Exception {
        JSONObject params = new JSONObject().fluentPut("chatSessionId", chatSessionId).fluentPut("runId", runId)
                .fluentPut("userInput", "分析").fluentPut("fetchData", JSON.parseArray(fetchData));
        HostRunner.runStep(new JSONObject().fluentPut("action", "kd.macc.iba.diagnosis.render.PrepareRenderNewUtil")
                .fluentPut("name", "qing_render").fluentPut("params", params).fluentPut("deliverCallbacks", deliverCallbacks));
    }

    private static void callBack(String sessionId, String type, String data) throws Exception {
        service("IBAAssistantService", "cosmicCallBack", "{\"chatSessionId\": \"" + sessionId + "\", \"actionList\": [{\"type\": \""
                + type + "\", \"data\": " + data + "}]}");
    }

    private static String appCache(String key) {
        return AppCache.get("iba").get(key, String.class);
    }

    // the filter that the card's URL names by its filterCacheKey: the first filter's value
    private static String qingFilterValue(JSONObject card) {
        String url = card.getString("chartUrl");
        String key = url.replaceAll(".*filterCacheKey=([^&]*).*", "$1");
        JSONObject filters = JSON.parseObject((String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("iba", null).get(key));
        JSONObject filter = filters.getJSONArray("entities").getJSONObject(0).getJSONArray("filters").getJSONObject(0);
        assertEquals("IN", filter.getString("compare"));
        return filter.getString("value");
    }

    /** The calls to the GAI stand-in (of one service, or all), in order. */
    private static List<JSONObject> gaiCalls(String service) {
        return Journal.of("gai").stream().map(e -> e.getJSONObject("payload"))
                .filter(c -> service == null || service.equals(c.getString("service"))).collect(Collectors.toList());
    }

    private static JSONObject sidebar(JSONObject pushCallbackMsg) {
        return pushCallbackMsg.getJSONObject("request").getJSONObject("resultVoMap").getJSONArray("actionList").getJSONObject(0);
    }

    /** The text streamed into the sidebar chat, by the prompt task that streamed it. */
    private static Map<String, String> streamedByTask() {
        Map<String, String> streamed = new LinkedHashMap<>();
        gaiCalls("GaiChatService").stream().map(c -> sidebar(c).getJSONObject("data"))
                .filter(data -> String.valueOf(data.getString("runId")).startsWith("gai-task"))
                .forEach(data -> streamed.merge(data.getString("runId"), data.getString("message"), String::concat));
        return streamed;
    }

    private static List<String> pushed(String identify) {
        return Journal.of("push").stream().map(e -> e.getJSONObject("payload"))
                .filter(p -> identify.equals(p.getString("identify"))).map(p -> p.getString("message")).collect(Collectors.toList());
    }

    /** The chat rows of the chat history last saved under that number. */
    private static JSONArray savedEntries(String number) {
        List<JSONObject> saves = Journal.of("save").stream().map(e -> e.getJSONObject("payload"))
                .filter(p -> "iba_chathistorywf".equals(p.getString("entity")))
                .map(p -> p.getJSONObject("row")).filter(r -> number.equals(r.getString("number"))).collect(Collectors.toList());
        return saves.get(saves.size() - 1).getJSONArray("entryentity");
    }

    private static JSONObject lastEntryOfSaved(String number) {
        JSONArray rows = savedEntries(number);
        return rows.getJSONObject(rows.size() - 1);
    }
}
