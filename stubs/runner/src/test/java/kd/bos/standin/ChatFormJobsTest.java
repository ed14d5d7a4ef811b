/*
 * Tests that load a JSON data set, run form steps through HostRunner.runStep, and check what the
 * Journal recorded. Before each test, the two chat-history rows are re-dated relative to now (two
 * hours and three days back), the data is handed to StandinData, and the Journal is drained, so
 * each test sees only its own entries. The helpers pick entries from the "form", "save" and "gai"
 * channels by action, control key, entity or method. They round-trip each payload through JSON so
 * it can be read as a JSONObject. posted and text return the last match, while answer and colour
 * return the first.
 */
package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.cache.CacheFactory;

// F14-F20: the diagnosis chat window and its chart and clarification forms, opened and driven by the runner's form steps.
class ChatFormJobsTest {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private LocalDateTime threeDaysAgo;

    @BeforeEach
    void loadData() throws IOException {
        JSONObject data;
        data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("data/chatforms-data.json")), StandardCharsets.UTF_8),
                Feature.OrderedField);
        // the chat history list keeps the last 30 days: two chats are dated from now
        JSONArray chats = data.getJSONObject("entities").getJSONArray("iba_chathistorywf");
        threeDaysAgo = LocalDateTime.now().minusDays(3);
        chats.getJSONObject(0).put("operatetime", TIME.format(LocalDateTime.now().minusHours(2)));
        chats.getJSONObject(1).put("operatetime", TIME.format(threeDaysAgo));
        StandinData.load(data);
        Journal.drain();
    }

    @Test
    void f14DialogueOpenIsRefusedByTheLicenceAndItsEventsAnswerBehindTheCheck() throws Exception {
        HostRunner.runStep(JSON.parseObject("{\"form\": \"iba_dialogue\", \"params\": {\"skillnm\": \"指标专家\", \"type\": \"qing\"}}"));
        JSONObject refusal = screen("openCancelled", null).get(0);
        assertEquals("用户(100001)没有许可分组(618)的许可：当前环境没有许可服务器。", refusal.getString("message"));
        // the data binding (which hides the label) never ran
        assertTrue(screen("setVisible", null).isEmpty());

        // Behind the check: the host would not deliver events to a form whose open was cancelled; the engine hands them
        // to the view it returned, so each handler is driven here after the refusal.
        Journal.drain();
        HostRunner.runStep(JSON.parseObject("{\"form\": \"iba_dialogue\", \"params\": {\"skillnm\": \"指标专家\", \"type\": \"qing\"},"
                + "\"events\": [" + String.join(",", event("initlayout", ""), event("wsurl", ",\"number\": \"ident-1\""),
                event("info", ""), event("userinfo", ""), event("privacy", ""), event("entrance", ",\"sourceType\": \"other\""),
                event("history", ",\"pageIndex\": 1, \"pageSize\": 10"), event("chatlist", ",\"number\": \"chat-1\""),
                event("modifyhistory", ",\"number\": \"chat-1\", \"name\": \"华东营业收入\""),
                event("deletehistory", ",\"number\": \"chat-2\""), event("indexrisk", ""),
                event("indexrecommendedindex", "")) + "]}"));
        assertEquals(1, screen("openCancelled", null).size());

        assertEquals(JSON.parse("{\"skillnm\": \"指标专家\", \"type\": \"qing\"}"), posted("initlayout"));
        assertEquals("ws://localhost:8080/ierp/msgwatch/?identifytype=ident-1&token=sess-demo"
                + "&listenerType=kd.macc.iba.websocket.FlowDialogueWSHandler", ((JSONObject) posted("wsurl")).getString("address"));
        JSONObject skill = ((JSONArray) posted("info")).getJSONObject(0).getJSONArray("skills").getJSONObject(0);
        assertEquals("指标专家", skill.getString("skill"));
        assertEquals(Arrays.asList("华东公司3月营业收入是多少", "毛利率为什么下降"), texts(skill.getJSONArray("recommend"), "intro"));
        assertEquals(JSON.parse("{\"userid\": 100001, \"avatar\": \"/images/demo.png\", \"name\": \"demo\", \"org\": \"华东公司\"}"),
                posted("userinfo"));
        List<String> shown = screen("showForm", null).stream().map(form -> form.getString("formId")).collect(Collectors.toList());
        // privacy: the agreement; entrance: the tenant agreed but this user did not, so the privacy tip
        assertEquals(Arrays.asList("gai_privacy_agreement", "iba_privacy_tip"), shown);

        JSONArray history = (JSONArray) posted("history");
        assertEquals(Arrays.asList("chat-1", "chat-2"), texts(history, "number"));
        assertEquals(Arrays.asList("2小时前", threeDaysAgo.getMonthValue() + "月" + threeDaysAgo.getDayOfMonth() + "日"),
                texts(history, "modifytime"));
        JSONArray chat = (JSONArray) posted("chatlist");
        assertEquals(Arrays.asList("user", "robot"), texts(chat, "type"));
        assertEquals("3月营业收入为1.2亿元。", chat.getJSONObject(1).getJSONArray("msg").getJSONObject(0).getString("content"));
        assertEquals(Boolean.TRUE, posted("modifyhistory"));
        assertEquals("华东营业收入", saved("iba_chathistorywf").get(0).getString("name"));
        assertEquals(Boolean.TRUE, posted("deletehistory"));

        JSONArray risks = ((JSONObject) posted("indexrisk")).getJSONArray("indexRiskVOList");
        // the current user's two warnings (not the other user's), unread first
        assertEquals(Arrays.asList("毛利率异常", "营业收入异常"), texts(risks, "title"));
        assertEquals(Arrays.asList("2024年3月华东公司毛利率为12.00%", "2024年3月华东公司营业收入为1.50万元"), texts(risks, "desc"));
        assertEquals(Arrays.asList("orange", "red"), texts(risks, "color"));
        assertEquals(new JSONArray(), posted("indexrecommendedindex"));
    }

    @Test
    void f15PrivacyTipShowsTheTextAndOkReturnsToTheParent() throws Exception {
        HostRunner.runStep(JSON.parseObject("{\"form\": \"iba_privacy_tip\", \"params\": {\"htmlTip\": \"请先阅读并同意隐私政策。\"},"
                + "\"events\": [{\"event\": \"click\", \"key\": \"btnok\"}]}"));

        assertEquals("请先阅读并同意隐私政策。", screen("setText", "tip").get(0).get("data"));
        assertEquals("visiablePrivacy", screen("returnDataToParent", null).get(0).get("data"));
        assertEquals("visiablePrivacy", screen("close", null).get(0).get("data"));
    }

    @Test
    void f16GraphicFormChartAndItsComposeEvents() throws Exception {
        String filter = "{\"ORG\": [100010], \"PERIOD\": [4002]}";
        String source = "{\"append\": {\"id\": \"chart-src\", \"currentId\": \"\"}, \"params\": {\"fasIndexId\": 3002,"
                + " \"agentIndexId\": 1002, \"dimParams\": [{\"number\": \"ORG\", \"value\": [100010]}, {\"number\": \"PERIOD\", \"value\": [4002]}]}}";
        String tree = "{\"append\": {\"schemeId\": \"9501\", \"id\": \"chart-vt\"}, \"params\": {\"agentIndexId\": \"1002\", \"fasIndexId\": \"3002\","
                + " \"orgNumber\": \"ORG\", \"periodNumber\": \"PERIOD\", \"dimParams\": [{\"id\": \"2101\", \"number\": \"ORG\", \"name\": \"组织\","
                + " \"value\": [\"100010\"]}, {\"id\": \"2102\", \"number\": \"PERIOD\", \"name\": \"期间\", \"value\": [\"4002\"]}]}}";
        String download = "{\"append\": {\"id\": \"chart-src\"}, \"params\": {\"fasIndexId\": 3002, \"dimFilters\": " + filter + "}}";
        String detail = "{\"append\": {\"id\": \"chart-dt\"}, \"params\": {\"agentIndexId\": 1002, \"fasIndexId\": 3002, \"orgId\": 100010,"
                + " \"periodId\": 4002, \"dimFilters\": {\"CHANNEL\": [5001]}}}";
        HostRunner.runStep(JSON.parseObject("{\"form\": \"iba_graphic_mb\", \"params\": {\"key\": \"chart-1\"}, \"events\": ["
                + "{\"event\": \"customEvent\", \"key\": \"customcontrolap\", \"name\": \"mounted\"},"
                + custom("compose.queryIndexSource", source) + "," + custom("compose.queryValueTreeData", tree) + ","
                + custom("compose.downloadIndexSource", download) + "," + custom("compose.downloadIndexDetail", detail) + "]}"));
        assertTrue(screen("error", null).isEmpty(), () -> screen("error", null).toString());

        // mounted: the chart saved under the form's key
        assertEquals("营业收入", screen("setData", "customcontrolap").get(0).getJSONArray("data").getJSONObject(0).getString("title"));

        // the index's source rows of the chosen org and period, summed per channel
        JSONObject sources = answer("compose.queryIndexSource").getJSONObject("chart");
        assertEquals(Arrays.asList("CHANNEL", "value"), texts(sources.getJSONArray("columns"), "key"));
        assertEquals(Arrays.asList("800.00", "400.00"), texts(sources.getJSONArray("data"), "value"));

        // the value tree: each index's value with its growth on the same month a year before and on the prior month
        JSONObject chart = answer("compose.queryValueTreeData");
        assertEquals("chart-vt", chart.getString("id"));
        JSONArray indexes = chart.getJSONObject("chart").getJSONArray("indexes");
        JSONObject revenue = node(indexes, "3002");
        assertEquals("1,200.00", revenue.getJSONObject("original").getString("value"));
        assertEquals("元", revenue.getJSONObject("original").getString("unit"));
        assertEquals(Arrays.asList("+20.00", "+33.33"), texts(revenue.getJSONArray("other"), "value"));
        assertEquals(Arrays.asList("safe", "safe"), texts(revenue.getJSONArray("other"), "color"));
        JSONObject cost = node(indexes, "3003");
        assertEquals(Arrays.asList("+25.00", "+87.50"), texts(cost.getJSONArray("other"), "value"));
        assertEquals(Arrays.asList("warning", "warning"), texts(cost.getJSONArray("other"), "color"));

        // the two downloads: xlsx files in the temp-file cache, their URLs downloaded and answered
        List<JSONObject> downloads = screen("download", null);
        assertEquals(2, downloads.size());
        assertEquals(downloads.get(0).getString("data"), answer("compose.downloadIndexSource").getString("url"));
        assertEquals(Arrays.asList(Arrays.asList("组织", "期间", "渠道", "营业收入"), Arrays.asList("100010", "4002", "5001", "800"),
                Arrays.asList("100010", "4002", "5002", "400")), sheet(downloads.get(0).getString("data")));
        assertEquals(Arrays.asList(Arrays.asList("组织", "期间", "渠道", "营业收入"), Arrays.asList("华东公司", "2024年3月", "线上", "800")),
                sheet(downloads.get(1).getString("data")));
    }

    @Test
    void f17ClearFormShowsTheCardAndConfirmsResumeTheWorkflowChat() throws Exception {
        String indicator = "{\"type\": \"ok\", \"msg\": [{\"type\": \"indicator\", \"content\": {\"key\": \"clr-1\","
                + " \"cachekey\": \"1;sess-7;x;run-3;华东公司的营业收入是多少\", \"items\": [{\"name\": \"营业收入\", \"number\": \"REV\"}]}}]}";
        String query = "{\"type\": \"ok\", \"msg\": [{\"type\": \"indicator-query\", \"content\": {\"key\": \"clr-1\","
                + " \"cachekey\": \"1;sess-8;x;run-4;各渠道营业收入\", \"items\": [{\"title\": \"营业收入\", \"periodKey\": \"PERIOD\", \"list\": ["
                + "{\"dimensionNumber\": \"PERIOD\", \"dimensionSource\": \"pa_analysisperiod\", \"name\": \"期间\", \"value\": [{\"id\": \"4002\", \"name\": \"2024年3月\"}]},"
                + "{\"dimensionNumber\": \"CHANNEL\", \"dimensionSource\": \"bos_assistantdata_detail\", \"name\": \"渠道\","
                + " \"value\": [{\"id\": \"5001\", \"name\": \"线上\"}, {\"id\": \"5002\", \"name\": \"线下\"}]}]}]}}]}";
        HostRunner.runStep(JSON.parseObject("{\"form\": \"iba_clear_form_wf\", \"params\": {\"key\": \"clr-1\", \"gaiIframeId\": \"ifr-1\","
                + " \"gaiIframeHeight\": \"320\"}, \"events\": [" + custom("indicator", indicator) + "," + custom("indicator-query", query) + "]}"));

        JSONObject card = screen("setData", "customcontrolap").get(0).getJSONObject("data");
        assertEquals("clr-1", card.getJSONArray("data").getJSONObject(0).getJSONObject("content").getString("key"));
        assertEquals("320", card.getJSONObject("gaiIframeConfig").getString("gaiIframeHeight"));

        List<JSONObject> chats = gai("chat");
        JSONObject first = chats.get(0);
        assertEquals("sess-7", first.getString("sessionId"));
        assertEquals("华东公司的营业收入是多少", first.getJSONObject("message").getString("query"));
        assertEquals("REV", JSON.parseArray(first.getJSONObject("message").getJSONObject("inputParams").getString("indexParam"))
                .getJSONObject(0).getString("number"));
        JSONObject second = chats.get(1);
        assertEquals("sess-8", second.getString("sessionId"));
        JSONArray confirmed = JSON.parseArray(second.getJSONObject("message").getJSONObject("inputParams").getString("paramConfirm"));
        // one query per channel value, each with the period
        assertEquals(2, confirmed.size());
        List<String> channels = new ArrayList<>();
        for (int i = 0; i < confirmed.size(); i++) {
            JSONArray list = confirmed.getJSONObject(i).getJSONArray("list");
            assertEquals("2024年3月", list.getJSONObject(0).getJSONArray("value").getJSONObject(0).getString("name"));
            channels.add(list.getJSONObject(1).getJSONArray("value").getJSONObject(0).getString("name"));
        }
        assertEquals(Arrays.asList("线上", "线下"), channels.stream().sorted().collect(Collectors.toList()));
        assertEquals("营业收入", confirmed.getJSONObject(0).getJSONObject("index").getString("name"));
        assertEquals(2, saved("iba_sidebar_cache").size());
        assertTrue(saved("iba_sidebar_cache").get(1).getString("historyjson_tag").contains("indicator-query"));
    }

    @Test
    void f18ProfitAndRatesCardFromTheCache() throws Exception {
        HostRunner.runStep(JSON.parseObject("{\"form\": \"iba_profitnrate_form\", \"params\": {\"key\": \"pnr-1\", \"gaiIframeId\": \"ifr-2\","
                + " \"gaiIframeHeight\": \"400\"}}"));

        JSONObject card = screen("setData", "customcontrolap").get(0).getJSONObject("data");
        assertEquals(Arrays.asList("利润总额", "营业现金比率"), texts(card.getJSONArray("data"), "name"));
        assertEquals("ifr-2", card.getJSONObject("gaiIframeConfig").getString("gaiIframeId"));
    }

    @Test
    void f19SixAbilitiesCardScoresRankAndChanges() throws Exception {
        String params = "{\"orgnazition\": \"华东公司\", \"period\": \"2024年3月\", \"industry\": \"汽车制造\", \"dimension\": \"盈利能力\","
                + " \"comWeightedScore\": \"85.456\", \"comWeightedScoreIndustryRank\": \"3/20\", \"comWeightedScoreMonthChange\": \"1.234\","
                + " \"comWeightedScoreYearChange\": \"-2.5\", \"historyList\": [{\"label\": \"2月\", \"rank\": \"4\", \"rate\": \"80\","
                + " \"value\": \"84.222\"}, {\"label\": \"3月\", \"rank\": \"3\", \"rate\": \"85\", \"value\": \"85.456\"}]}";
        HostRunner.runStep(JSON.parseObject("{\"form\": \"iba_six_abilities_mb\", \"params\": {\"params\": " + JSON.toJSONString(params) + "}}"));

        assertEquals("盈利能力评价", text("dimensionlabel"));
        assertEquals("85.46", text("dimensionvalue"));
        assertEquals("3", text("rankpre"));
        assertEquals("/20", text("ranksuf"));
        assertEquals("1.23", text("scoremonthchange"));
        assertEquals("2.50", text("scoreyearchang"));
        assertEquals("#1BA854", colour("pointup2"));
        assertEquals("#FB2323", colour("pointdown3"));
        JSONObject chart = screen("setData", "customcontrolap").get(0).getJSONObject("data");
        assertEquals(JSON.parse("[\"2月\", \"3月\"]"), chart.get("xAxis"));
        assertEquals(JSON.parse("[\"84.22\", \"85.46\"]"), chart.get("point"));
        assertEquals("2", chart.getString("type"));
    }

    @Test
    void f20IndexAnalysisCardLabelsColoursAndChart() throws Exception {
        String params = "{\"orgnazition\": \"华东公司\", \"period\": \"2024年3月\", \"industry\": \"汽车制造\", \"index\": \"营业收入\","
                + " \"chartunit\": \"2\", \"attrName\": \"同比增幅\", \"attrValue\": \"-12.345%\", \"actualValue\": \"1234.5\","
                + " \"indexMonthGrowRate\": \"3.456%\", \"indexBudgetExcuteRate\": \"87.5%\", \"historyList\": [{\"label\": \"2月\","
                + " \"value\": \"10.123%\"}, {\"label\": \"3月\", \"value\": \"-3.1\"}]}";
        HostRunner.runStep(JSON.parseObject("{\"form\": \"iba_indexanalysis_mb\", \"params\": {\"params\": " + JSON.toJSONString(params) + "}}"));

        assertEquals("营业收入", text("index"));
        assertEquals("12.35", text("qvalue"));
        assertEquals("#FB2323", colour("qpointdown"));
        assertEquals("1234.50", text("actualvalue"));
        assertEquals("3.46%", text("indexmonthgrowrate"));
        assertEquals("#1BA854", colour("pointup2"));
        assertEquals("87.50%", text("indexbudgetexcuterate"));
        JSONObject chart = screen("setData", "customcontrolap").get(0).getJSONObject("data");
        assertEquals(JSON.parse("[\"10.12%\", \"-3.10%\"]"), chart.get("series"));
        assertEquals("1", chart.getString("type"));
    }

    // ---- helpers: what the journal recorded

    // an event the chat window's page sends from its iframe
    private static String event(String msgType, String more) {
        return "{\"event\": \"customEvent\", \"key\": \"iframeap\", \"name\": \"" + msgType + "\", \"args\": {\"content\":"
                + " {\"msgType\": \"" + msgType + "\"" + more + "}}}";
    }

    private static String custom(String name, String args) {
        return "{\"event\": \"customEvent\", \"key\": \"customcontrolap\", \"name\": \"" + name + "\", \"args\": " + args + "}";
    }

    /** The screen entries of that action (and control key, if given), as JSON. */
    private static List<JSONObject> screen(String action, String key) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject entry : Journal.of("form")) {
            JSONObject payload = json(entry.get("payload"));
            if (action.equals(payload.getString("action")) && (key == null || key.equals(payload.getString("key")))) {
                found.add(action.equals("showForm") || action.equals("openCancelled") ? payload.getJSONObject("data") : payload);
            }
        }
        return found;
    }

    /** The content of the (last) message of that type posted into the chat window's iframe. */
    private static Object posted(String type) {
        Object content = null;
        for (JSONObject post : screen("postMessage", "iframeap")) {
            if (type.equals(post.getJSONObject("data").getString("type"))) {
                content = post.getJSONObject("data").get("content");
            }
        }
        return content;
    }

    /** The answer sent back to the custom control's page for that event. */
    private static JSONObject answer(String eventName) {
        for (JSONObject call : screen("invokeControlMethod", "customcontrolap")) {
            if (eventName.equals(call.getJSONObject("data").getString("method"))) {
                return call.getJSONObject("data").getJSONArray("args").getJSONObject(0);
            }
        }
        return null;
    }

    private static JSONObject node(JSONArray indexes, String id) {
        for (int i = 0; i < indexes.size(); i++) {
            if (id.equals(indexes.getJSONObject(i).getString("id"))) {
                return indexes.getJSONObject(i);
            }
        }
        return null;
    }

    /** The cells of the first sheet of the workbook saved under a download URL. */
    private static List<List<String>> sheet(String url) throws IOException {
        byte[] bytes = CacheFactory.getCommonCacheFactory().getTempFileCache().load(url);
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(cells);
            }
        }
        return rows;
    }

    private static String text(String label) {
        List<JSONObject> set = screen("setText", label);
        return set.isEmpty() ? null : set.get(set.size() - 1).getString("data");
    }

    private static String colour(String key) {
        List<JSONObject> set = screen("updateControlMetadata", key);
        return set.isEmpty() ? null : set.get(0).getJSONObject("data").getString("fc");
    }

    private static List<JSONObject> saved(String entity) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject entry : Journal.of("save")) {
            JSONObject payload = json(entry.get("payload"));
            if (entity.equals(payload.getString("entity"))) {
                rows.add(payload.getJSONObject("row"));
            }
        }
        return rows;
    }

    private static List<JSONObject> gai(String method) {
        List<JSONObject> requests = new ArrayList<>();
        for (JSONObject entry : Journal.of("gai")) {
            JSONObject call = json(entry.get("payload"));
            if (method.equals(call.getString("method"))) {
                requests.add(call.getJSONObject("request"));
            }
        }
        return requests;
    }

    private static JSONObject json(Object payload) {
        return JSON.parseObject(JSON.toJSONString(payload));
    }

    private static List<String> texts(JSONArray rows, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            values.add(rows.getJSONObject(i).getString(key));
        }
        return values;
    }
}
