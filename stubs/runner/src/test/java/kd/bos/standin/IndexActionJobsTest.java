package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

// Workflow actions A8, A9, A13-A16: the labelled steps of the index example (data/index-script.json) on its data
// (periods count back from today: 999 is last month).
class IndexActionJobsTest {

    private JSONObject steps;

    @BeforeEach
    void load() throws Exception {
        StandinData.load("data/index-data.json");
        steps = new JSONObject();
        String script = new String(Files.readAllBytes(Paths.get("data/index-script.json")), StandardCharsets.UTF_8);
        for (Object step : JSON.parseArray(script)) {
            ((JSONArray) steps.computeIfAbsent(((JSONObject) step).getString("label"), label -> new JSONArray())).add(step);
        }
        Journal.drain();
    }

    @Test
    void fetchIndexAnalysisSumsLastMonthAgainstPriorMonthLastYearAndBudget() throws Exception {
        JSONObject revenue = fetch("analysis").getJSONObject(0).getJSONArray("index").getJSONObject(0);

        assertEquals("285.00", revenue.getString("actualValue"));
        assertEquals("270.00", revenue.getString("budgetTargetValue"));
        assertEquals("105.56%", revenue.getString("indexBudgetExcuteRate"));
        assertEquals("4.01%", revenue.getString("indexMonthGrowRate"));
        assertEquals("53.23%", revenue.getString("indexYearGrowRate"));
    }

    @Test
    void fetchIndexAnalysisTakesTheRegulatoryObjectiveFromTheIndustrysWorseValue() throws Exception {
        JSONObject entities = StandinData.get().getJSONObject("entities");
        entities.put("faf_industrymapping", JSON.parseArray("[{\"id\": 1, \"createtime\": \"2024-03-01\", "
                + "\"entryentity\": [{\"epeclass\": {\"id\": 8001}, \"sywgclass\": {\"id\": 7001}}]}]"));
        entities.put("faf_epe_db", JSON.parseArray("[{\"id\": 1, \"index\": {\"id\": 1001}, \"group\": {\"id\": 8001}, "
                + "\"enterprisescale\": \"A\", \"releaseyear\": \"2023\", \"excellentvalue\": 300, \"goodvalue\": 280, "
                + "\"average\": 250, \"lowervalue\": 220, \"worsevalue\": 200}]"));
        StandinData.load(StandinData.get());

        JSONObject revenue = fetch("analysis").getJSONObject(0).getJSONArray("index").getJSONObject(0);

        assertEquals("200.00", revenue.getString("regulatoryObjectives"));
    }

    @Test
    void fetchCompositionByProductSortsANegativeProductValueBelowThePositiveOnes() throws Exception {
        StandinData.get().getJSONArray("fafIndexValues").getJSONObject(0).getJSONArray("rows").set(2, JSON.parseArray("[100001, 999, 503, -100]"));
        StandinData.load(StandinData.get());

        JSONArray revenue = fetch("renderFetch").stream().map(data -> (JSONObject) data)
                .filter(data -> "1001".equals(data.getString("indexId"))).findFirst().get().getJSONArray("index");

        assertEquals("[-100.00, 78.00, 155.00]", names(revenue, "actualValue").toString());
    }

    @Test
    void fetchIndexQueryGivesValueAndBudgetDerivedIndex() throws Exception {
        JSONObject revenue = fetch("query").getJSONObject(0).getJSONArray("index").getJSONObject(0);

        assertEquals("285.00", revenue.getString("actualValue"));
        assertEquals("270.00", revenue.getJSONArray("deriveIndex").getJSONObject(0).getString("value"));
    }

    @Test
    void fetchCapabilityRanksProfitabilityAgainstListedPeer() throws Exception {
        JSONObject data = fetch("capability").getJSONObject(0);

        assertEquals("agent-889612C9", data.getString("agentenum"));
        assertEquals("39.00", valueOf(data.getJSONArray("index"), "净利润"));
        assertEquals("2/2", data.getJSONArray("abilities").getJSONObject(0).getString("comWeightedScoreIndustryRank"));
    }

    @Test
    void fetchDiagnosisScoresEveryCapacity() throws Exception {
        JSONObject data = fetch("diagnosis").getJSONObject(0);

        assertEquals("agent-3E785A96", data.getString("agentenum"));
        assertEquals("285.00", valueOf(data.getJSONArray("index"), "营业收入"));
        assertEquals("3.00", data.getJSONArray("overall").getJSONObject(0).getString("comWeightedScore"));
    }

    @Test
    void fetchAttributionGivesEachProductsShareOfTheYearOnYearChange() throws Exception {
        Map<String, String> answer = run("attribution");
        JSONObject product = JSON.parseArray(answer.get("adtriResults")).getJSONObject(0)
                .getJSONArray("dimResults").getJSONObject(0);

        assertEquals("[A产品, B产品, C产品]", names(product.getJSONArray("dimValueResults"), "dimValueName").toString());
        assertEquals(60f, product.getJSONArray("dimValueResults").getJSONObject(0).getFloatValue("dimValueIndexDiff"));
        assertEquals(60f / 99, product.getFloatValue("dimInfluence"), 1e-6);
    }

    @Test
    void prepareRenderDrawsEveryChartCardAndCommentaryThenEndsAndSavesHistory() throws Exception {
        renderAfter("renderFetch", "render");

        List<String> charts = savedCharts().stream().map(chart -> chart.getString("type")).distinct().collect(Collectors.toList());
        assertEquals("[Pie, Line, Bar, Table, IndicatorCard]", charts.toString());
        assertEquals(2, gai("GaiPromptService", "asyncCall").size());
        assertTrue(pushed("").contains("华东公司截止到2"), "profit-and-five-ratios card");
        assertTrue(pushed("gai-task-1").startsWith("DATA: {\"营业收入\""), "streamed commentary");
        assertEquals(1, gai("GaiService", "stopChat").size());
        JSONArray history = saved("iba_chathistorywf").get(saved("iba_chathistorywf").size() - 1).getJSONArray("entryentity");
        assertEquals("robot", history.getJSONObject(history.size() - 1).getString("usertype"));
    }

    @Test
    void prepareRenderDrawsABarChartCountedByAStatisticsDimensionOverItsLargestDimension() throws Exception {
        step("renderFetch").getJSONObject("params").getJSONObject("statisticsMap").getJSONObject("1003")
                .put("statistics_dimension", JSON.parseArray("[\"org\"]"));
        renderAfter("renderFetch", "render");

        JSONObject bar = savedCharts().stream().filter(chart -> "Bar".equals(chart.getString("type"))).findFirst().get();
        assertEquals(List.of("2026年9月"), bar.getJSONObject("chart").getJSONObject("xAxis").getJSONArray("data"));
    }

    @Test
    void prepareRenderOfIndexQueryDrawsValueCardWithBudgetAndOffersDrillInAlsoForTwoIndexes() throws Exception {
        renderAfter("query", "queryRender");

        JSONObject card = savedCharts().get(0).getJSONObject("chart");
        assertEquals("IndicatorCard", card.getString("type"));
        assertEquals("285.00", card.getJSONObject("main").getString("value"));
        assertEquals("营业收入预算 270.00", card.getJSONArray("derivedList").getJSONObject(0).getString("label") + " "
                + card.getJSONArray("derivedList").getJSONObject(0).getString("value"));
        assertTrue(pushed("").contains("form=iba_graphic_mb") && pushed("").contains("drillingin"), pushed(""));
        assertEquals(1, gai("GaiService", "stopChat").size());

        // two indexes asked at once are merged before they are drawn
        renderAfter("queryTwo", "queryTwoRender");
        assertEquals(2, gai("GaiService", "stopChat").size());
    }

    @Test
    void prepareRenderOfIndexQueryWithoutStatisticsEntryDrawsTheDefaultTable() throws Exception {
        step("query").getJSONObject("params").put("statisticsMap", new JSONObject());
        renderAfter("query", "queryRender");

        assertEquals("Table", savedCharts().get(0).getJSONObject("chart").getString("type"));
        assertEquals(1, gai("GaiService", "stopChat").size());
    }

    @Test
    void trendAnalysisDrawsTheTwelveMonthsBeforeLastMonthAndIt() throws Exception {
        run("trend");

        JSONObject line = savedCharts().get(0);
        assertEquals("Line", line.getString("type"));
        assertEquals("[27.00,28.00,29.00,30.00,31.00,32.00,33.00,34.00,35.00,36.00,37.00,38.00,39.00]", line.getJSONObject("chart")
                .getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString().replace("\"", ""));
        // the data handed to the model: one row a month, the company ranked alone
        JSONArray months = JSON.parseObject(gai("GaiPromptService", "asyncCall").get(0).getJSONObject("variables")
                .getString("DATA")).getJSONObject("净利润").getJSONArray("本期数据");
        assertEquals(13, months.size());
        assertEquals("1/1", months.getJSONObject(12).getString("本期行业排名"));
    }

    @Test
    void ascribeAnalysisAttributesRiskBySameAndPriorPeriodAndBudgetAndRefusesOtherValueTypes() throws Exception {
        JSONArray risks = steps.getJSONArray("ascribe");
        for (int i = 0; i < 3; i++) {
            HostRunner.runStep(risks.getJSONObject(i));
        }
        RuntimeException refused = assertThrows(RuntimeException.class, () -> HostRunner.runStep(risks.getJSONObject(3)));

        List<JSONObject> charts = savedCharts();
        assertEquals("[营业收入同比异常归因分析, 营业收入环比异常归因分析, 营业收入比预算异常归因分析]",
                names(charts, "title").toString());
        assertEquals("[60.61, 45.45, 46.67]", charts.stream().map(chart -> chart.getJSONObject("chart")
                .getJSONObject("coreGroup").getString("percent")).collect(Collectors.toList()).toString());
        assertEquals("[99.0, 11.0, 15.0]", charts.stream().map(chart -> chart.getJSONObject("chart").getJSONArray("tops")
                .getJSONObject(0).getString("value")).collect(Collectors.toList()).toString());
        assertEquals("C产品", charts.get(2).getJSONObject("chart").getJSONObject("coreGroup").getString("name"));
        assertEquals("您当前查询的条件超出了我的处理能力，在我能力升级之前不妨参考以下建议。", refused.getMessage());
        assertEquals("1111", DB.query(DBRoute.of("fias"), "select fviewstatus from t_riskevent_informuser order by fid",
                new Object[0], rows -> {
                    StringBuilder read = new StringBuilder();
                    while (rows.next()) {
                        read.append(rows.getString(1));
                    }
                    return read.toString();
                }));
    }

    @Test
    void indexTraceOfDrilledCardGivesValueTreeAndProductComposition() throws Exception {
        JSONObject detail = JSON.parseObject(run("trace").get("result")).getJSONObject("detail");

        JSONObject profit = detail.getJSONArray("tree").getJSONObject(0);
        assertEquals("39.00", profit.getString("value"));
        assertEquals("+44.44", profit.getString("yoy"));
        assertEquals("[285.00, , 246.00]", names(profit.getJSONArray("children"), "value").toString());
        assertEquals("[155.00, 78.00, 52.00]", names(detail.getJSONObject("chart").getJSONArray("data"), "_index_REV").toString());
    }

    @Test
    void bloodAnalysisTracesLastMonthsNetProfitAndAsksForCommentary() throws Exception {
        run("blood");

        JSONObject chart = savedCharts().get(0).getJSONObject("chart");
        assertEquals("净利润价值树", chart.getString("schemeName"));
        assertEquals("{净利润=39.00, 营业成本=246.00, 营业收入=285.00}", new TreeMap<>(chart.getJSONArray("indexes").stream()
                .map(index -> (JSONObject) index).collect(Collectors.toMap(index -> index.getString("name"),
                        index -> index.getJSONObject("original").getString("value")))).toString());
        String tree = gai("GaiPromptService", "asyncCall").get(0).getJSONObject("variables").getString("tree");
        assertTrue(tree.contains("净利润值是39.00，同比上升44.44，环比上升2.63"), tree);
    }

    private JSONArray fetch(String step) throws Exception {
        return JSON.parseArray(run(step).get("fetchData"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> run(String step) throws Exception {
        return (Map<String, String>) HostRunner.runStep(step(step));
    }

    // A8's step, then A9's with what the workflow hands on from it, as the runner does for "after"
    private void renderAfter(String fetch, String render) throws Exception {
        HostRunner.runStep(HostRunner.handOn(step(fetch), run(fetch), step(render)));
    }

    private JSONObject step(String label) {
        return steps.getJSONArray(label).getJSONObject(0);
    }

    private static String valueOf(JSONArray indexes, String name) {
        for (int i = 0; i < indexes.size(); i++) {
            if (name.equals(indexes.getJSONObject(i).getString("index"))) {
                return indexes.getJSONObject(i).getString("actualValue");
            }
        }
        return null;
    }

    private static List<String> names(List<?> items, String key) {
        return items.stream().map(item -> ((JSONObject) item).getString(key)).collect(Collectors.toList());
    }

    private static List<JSONObject> saved(String entity) {
        return Journal.of("save").stream().map(entry -> entry.getJSONObject("payload"))
                .filter(payload -> entity.equals(payload.getString("entity")))
                .map(payload -> payload.getJSONObject("row")).collect(Collectors.toList());
    }

    // every chart card of the saved chart data, in order
    private static List<JSONObject> savedCharts() {
        List<JSONObject> charts = new ArrayList<>();
        for (JSONObject row : saved("iba_chart_data")) {
            JSONArray cards = JSON.parseObject(row.getString("cachedata_tag")).getJSONArray("data");
            for (int i = 0; i < cards.size(); i++) {
                for (Object result : cards.getJSONObject(i).getJSONArray("results")) {
                    for (Object theme : ((JSONObject) result).getJSONArray("themes")) {
                        ((JSONObject) theme).getJSONArray("list").forEach(chart -> charts.add((JSONObject) chart));
                    }
                }
            }
        }
        return charts;
    }

    private static List<JSONObject> gai(String service, String method) {
        return Journal.of("gai").stream().map(entry -> entry.getJSONObject("payload"))
                .filter(call -> service.equals(call.getString("service")) && method.equals(call.getString("method")))
                .map(call -> call.getJSONObject("request")).collect(Collectors.toList());
    }

    // the chat text pushed for one run (a prompt task's stream has its task id as run id)
    private static String pushed(String runId) {
        return gai("GaiChatService", "pushCallbackMsg").stream()
                .map(request -> request.getJSONObject("resultVoMap").getJSONArray("actionList").getJSONObject(0).getJSONObject("data"))
                .filter(data -> runId.equals(data.getString("runId")) && data.containsKey("message"))
                .map(data -> data.getString("message")).collect(Collectors.joining());
    }
}
