/*
 * Runs labelled steps of the chat script through HostRunner.runStep against chat data that is
 * reloaded before every test. Each test checks the string map the workflow action answers,
 * together with what the Journal recorded: pushed chat messages, saved rows and model calls. The
 * helpers find a step by its label, filter push and save entries by identify or entity, and take
 * the last entry row of the last saved chat record. Journal.drain runs after each load, so every
 * journal list starts empty for the test that reads it.
 */
package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** The chat pipeline's workflow actions (A1-A7, A10-A12), each started as the GAI workflow engine does. */
class ChatActionJobsTest {

    private JSONArray script;

    @BeforeEach
    void load() throws Exception {
        StandinData.load("data/chat-data.json");
        script = JSON.parseArray(new String(Files.readAllBytes(Paths.get("data/chat-script.json")),
                StandardCharsets.UTF_8));
        Journal.drain();
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> run(String label) throws Exception {
        return (Map<String, String>) HostRunner.runStep(step(label));
    }

    private JSONObject step(String label) {
        for (int i = 0; i < script.size(); i++) {
            if (label.equals(script.getJSONObject(i).getString("label"))) {
                return script.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException(label);
    }

    // the pushed messages, each parsed (a JSON array of agent messages)
    private static List<JSONObject> pushed(String identify) {
        return Journal.of("push").stream().map(e -> e.getJSONObject("payload"))
                .filter(p -> identify.equals(p.getString("identify")))
                .map(p -> JSON.parseArray(p.getString("message")).getJSONObject(0)).collect(Collectors.toList());
    }

    private static List<JSONObject> saved(String entity) {
        return Journal.of("save").stream().map(e -> e.getJSONObject("payload"))
                .filter(p -> entity.equals(p.getString("entity"))).map(p -> p.getJSONObject("row")).collect(Collectors.toList());
    }

    private static JSONObject lastChatRow(String entity) {
        List<JSONObject> rows = saved(entity);
        JSONArray entries = rows.get(rows.size() - 1).getJSONArray("entryentity");
        return entries.getJSONObject(entries.size() - 1);
    }

    @Test
    void a1RefusalIsPushedToTheChatWindowAndReturnedToTheSidebar() throws Exception {
        Map<String, String> qing = run("A1 qing");
        assertEquals("false", qing.get("hasLicense"));
        assertNull(qing.get("runId"));
        List<String> types = pushed("qing-1").stream().map(m -> m.getString("type")).collect(Collectors.toList());
        assertEquals(List.of("start", "markdown", "end"), types);

        Map<String, String> sidebar = run("A1 sidebar");
        assertEquals("false", sidebar.get("hasLicense"));
        assertEquals(pushed("qing-1").get(1).getString("content"), sidebar.get("licenseMsg"));
        assertTrue(sidebar.get("licenseMsg").contains("618"));
        assertTrue(saved("iba_chathistorywf").isEmpty());
    }

    @Test
    void a2ClassifiesTheQuestionAndKeepsTheModelsNewQuestion() throws Exception {
        Map<String, String> result = run("A2");
        assertEquals("2", result.get("type"));
        assertEquals("华东公司2024年3月净利润为什么下降", result.get("newInput"));
        assertEquals("诊断分析", pushed("qing-1").get(0).getJSONArray("keywords").getJSONObject(0).getString("value"));
    }

    @Test
    void a3TakesIndexNamesFromTheAnswerOrFromTheLastClarification() throws Exception {
        assertEquals("[\"净利润\",\"营业收入\"]", run("A3 qing").get("indexParam"));
        assertEquals("净利润,营业收入", pushed("qing-1").get(0).getJSONArray("keywords").getJSONObject(0).getString("value"));
        Map<String, String> sidebar = run("A3 sidebar");
        assertEquals("1", sidebar.get("code"));
        assertEquals("[\"净利润\"]", sidebar.get("indexParam"));
    }

    @Test
    void a4MatchesSureNamesAndSendsACardForUnsureOnes() throws Exception {
        Map<String, String> sure = run("A4 qing");
        assertEquals("true", sure.get("isSatisfy"));
        JSONObject title = JSON.parseArray(sure.get("indexResult")).getJSONObject(0).getJSONObject("title");
        assertEquals("1001", title.getString("id"));

        Map<String, String> unsure = run("A4 sidebar");
        assertEquals("false", unsure.get("isSatisfy"));
        JSONObject card = saved("iba_sidebar_cache").get(0);
        assertTrue(unsure.get("indexUrl").contains("key=" + card.getString("number") + "&"));
        JSONObject item = JSON.parseArray(card.getString("historyjson_tag")).getJSONObject(0).getJSONObject("content")
                .getJSONArray("items").getJSONObject(0);
        assertEquals("利润", item.getString("tagName"));
        assertEquals("净利润", item.getJSONObject("title").getString("name"));
    }

    @Test
    void a5ListsEachIndexsDimensionsAndTheirKinds() throws Exception {
        Map<String, String> result = run("A5");
        JSONArray dims = JSON.parseArray(result.get("statisticsdimresult"));
        assertEquals(List.of("ORG(组织)", "PERIOD(期间)", "CHANNEL(渠道)"), dims.getJSONObject(0).getJSONArray("dimensions"));
        JSONObject types = JSON.parseObject(JSON.parseObject(result.get("statisticsParam")).getJSONObject("1001")
                .getString("dimensionTypeMap"));
        assertEquals("0", types.getString("ORG"));
        assertEquals("1", types.getString("PERIOD"));
        assertEquals("10", types.getString("CHANNEL"));
    }

    @Test
    void a5AnswersNoDimensionsForACapacityWithoutEnabledIndexes() throws Exception {
        JSONObject step = step("A5");
        step.getJSONObject("params").put("indexParam", JSON.parseArray(
                "[{\"operateType\": \"1\", \"id\": 0, \"tagName\": \"偿债\", \"title\": {\"id\": \"1\", \"name\": \"偿债能力\"}}]"));
        @SuppressWarnings("unchecked")
        Map<String, String> result = (Map<String, String>) HostRunner.runStep(step);
        JSONObject dims = JSON.parseArray(result.get("statisticsdimresult")).getJSONObject(0);
        assertEquals("偿债", dims.getString("index_name"));
        assertTrue(dims.getJSONArray("dimensions").isEmpty());
    }

    @Test
    void a6GivesCandidateValuesAndTheStatisticsDimension() throws Exception {
        Map<String, String> result = run("A6");
        JSONObject values = JSON.parseObject(result.get("dimensionValues"));
        assertEquals("环宇汽车,华东公司,华南公司,", values.getString("ORG(组织)"));
        assertEquals("线上,线下,", values.getString("CHANNEL(渠道)"));
        assertEquals(List.of("PERIOD"), JSON.parseObject(result.get("statisticsMap")).getJSONObject("1001")
                .getJSONArray("statistics_dimension"));
    }

    @Test
    void a7MatchesSureValuesAndSendsACardForUnsureOnes() throws Exception {
        Map<String, String> sure = run("A7 qing");
        assertEquals("true", sure.get("isSatisfy"));
        Map<String, String> values = JSON.parseArray(sure.get("dimensionParams")).stream().map(o -> (JSONObject) o)
                .filter(o -> "1001".equals(o.getJSONObject("index").getString("id")))
                .flatMap(o -> o.getJSONArray("list").stream()).map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("dimension_number"),
                        o -> o.getJSONArray("value").getJSONObject(0).getString("id")));
        assertEquals(Map.of("ORG", "100010", "CHANNEL", "5001"), values);
        assertEquals("4002", JSON.parseObject(sure.get("statisticsDimensionMap")).getJSONArray("1001").getJSONObject(0)
                .getJSONArray("value").getJSONObject(0).getString("id"));

        Map<String, String> unsure = run("A7 sidebar");
        assertEquals("false", unsure.get("isSatisfy"));
        JSONObject card = saved("iba_sidebar_cache").get(0);
        assertTrue(unsure.get("dimensionUrl").contains("key=" + card.getString("number") + "&"));
        JSONObject org = JSON.parseArray(card.getString("historyjson_tag")).getJSONObject(0).getJSONObject("content")
                .getJSONArray("items").getJSONObject(0).getJSONArray("list").getJSONObject(0);
        assertFalse(org.getBooleanValue("isSatisfy"));
        assertEquals("华东公司", org.getJSONArray("value").getJSONObject(0).getString("name"));

        // an index answered with no parameters: its card offers the index's dimensions, the default organisation chosen
        JSONObject none = step("A7 sidebar");
        none.getJSONObject("params").put("gptResult", "[{\"index\":\"净利润\",\"parameter\":[]}]");
        HostRunner.runStep(none);
        String noneCard = saved("iba_sidebar_cache").get(1).getString("historyjson_tag");
        assertFalse(noneCard.contains("$ref"), noneCard);
        Map<String, String> dims = JSON.parseArray(noneCard).getJSONObject(0).getJSONObject("content").getJSONArray("items")
                .getJSONObject(0).getJSONArray("list").stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("dimensionNumber"), o -> o.getJSONArray("value").toJSONString()));
        assertEquals(Set.of("PERIOD", "ORG", "CHANNEL"), dims.keySet());
        assertTrue(dims.get("ORG").contains("\"id\":\"100000\"") && dims.get("ORG").contains("环宇汽车"), dims.get("ORG"));
    }

    @Test
    void a10CancelIsPushedAndSavedForTheChatWindowAndReturnedForTheSidebar() throws Exception {
        run("A10 qing");
        assertEquals("您已选择取消本次查询。如果您有其他问题或需要帮助，请随时提问。", pushed("qing-1").get(1).getString("content"));
        assertEquals("5", lastChatRow("iba_chathistorywf").getString("msgtype"));
        assertEquals("您已选择取消本次分析。如果您有其他问题或需要帮助，请随时提问。", run("A10 sidebar").get("msg"));
    }

    @Test
    void a11AsksTheModelWithTheLastAnswerAndSavesTheSensitiveReply() throws Exception {
        run("A11 summarize");
        JSONObject call = Journal.of("gai").get(0).getJSONObject("payload").getJSONObject("request");
        assertEquals(7001L, call.getLongValue("promptId"));
        assertEquals("环宇汽车2024年3月净利润为1200万元，同比增长8%。", call.getJSONObject("variables").getString("resultstr"));
        // the streamed answer belongs to no current run (only a licensed start sets one): it is dropped, nothing saved
        assertEquals(List.of("start"), pushed("qing-1").stream().map(m -> m.getString("type")).collect(Collectors.toList()));
        assertTrue(saved("iba_chathistorywf").isEmpty());

        run("A11 general");
        assertEquals(7002L, Journal.of("gai").get(1).getJSONObject("payload").getJSONObject("request").getLongValue("promptId"));

        run("A11 sensitive");
        JSONObject row = lastChatRow("iba_chathistorywf");
        assertEquals("4", row.getString("msgtype"));
        assertEquals(pushed("qing-1").get(1).getString("content"), row.getString("content_tag"));
    }

    @Test
    void a12ReturnsTheLastAnswerAndSavesTheModelsOutput() throws Exception {
        assertEquals("华东公司2024年3月净利润为300万元。", run("A12 summarize").get("resultstr"));
        run("A12 savesummarize");
        assertEquals("华东公司3月净利润300万元，较2月下降。", lastChatRow("iba_chathistorywf").getString("content_tag"));
        run("A12 savegeneral");
        assertEquals("净利润是利润总额减去所得税后的余额。", lastChatRow("iba_chathistorywf").getString("content_tag"));
        String sensitive = run("A12 savesensitive").get("resultstr");
        assertEquals(sensitive, lastChatRow("iba_chathistorywf").getString("content_tag"));
        assertEquals("r9", lastChatRow("iba_chathistorywf").getString("runid"));
    }
}
