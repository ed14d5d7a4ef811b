package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

// F11-F13, F22: the index value tree (list, bill, its front-end event actions, report) and the IBA parameter form,
// opened and driven by the runner's form steps.
class ValueTreeFormJobsTest {

    @BeforeEach
    void loadData() throws IOException {
        StandinData.load("data/valuetree-data.json");
        Journal.drain();
    }

    @Test
    void f11ListFilterOffersTheEnabledModelsOfTheChosenSystem() throws Exception {
        run(form("iba_valuetreeschema_list", null, ev("filterF7Select", "field", "indexmodel.id"),
                ev("setControlFilter", "field", "anasystem.id", "values", List.of(11)),
                ev("filterF7Select", "field", "indexmodel.id")));

        assertEquals(List.of("请选择分析体系。"), tips());
        List<JSONObject> panels = screen("filterContainer", null);
        assertEquals(List.of("21"), panels.get(1).getJSONArray("data").getJSONObject(1).get("items"));
        List<JSONObject> f7 = screen("filterF7Select", null);
        assertEquals(true, f7.get(0).getJSONObject("data").get("cancel"));
        assertEquals(List.of("(system.id IN 11) AND (enable = '1')"), f7.get(1).getJSONObject("data").get("filters"));
    }

    @Test
    void f11SubmitNeedsOneRowWithAValueTree() throws Exception {
        run(form("iba_valuetreeschema_list", null, ev("operate", "key", "submit", "pks", List.of(51, 52)),
                ev("operate", "key", "submit", "pks", List.of(52)), ev("operate", "key", "submit", "pks", List.of(51))));

        assertEquals(List.of("请选择单条数据进行操作。", "指标价值树关系不能为空。"), tips());
        List<JSONObject> saved = saved();
        assertEquals(1, saved.size());
        assertEquals(51L, saved.get(0).getLongValue("id"));
        assertEquals("B", saved.get(0).getString("status"));
    }

    @Test
    void f11NewBillIsMadeInTheModalThenOpenedInATabAndModifiedInTheModalAgain() throws Exception {
        run(form("iba_valuetreeschema_list", null, ev("showBill", "pk", null),
                ev("openShown", "form", "iba_valuetreeschema_def"), ev("setValue", "key", "number", "value", "VT009"),
                ev("setValue", "key", "name", "value", "新价值树"), ev("setValue", "key", "group", "value", 61),
                ev("setValue", "key", "anasystem", "value", 11), ev("setValue", "key", "indexmodel", "value", 21),
                ev("operate", "key", "save"), ev("parent"), ev("openShown", "form", "iba_valuetreeschema"),
                ev("operate", "key", "basemodify")));

        long id = saved().get(0).getLongValue("id");
        List<JSONObject> shown = screen("showForm", null).stream().map(e -> e.getJSONObject("data")).collect(Collectors.toList());
        assertEquals(List.of("iba_valuetreeschema_def", "iba_valuetreeschema", "iba_valuetreeschema_def"),
                shown.stream().map(s -> s.getString("formId")).collect(Collectors.toList()));
        assertEquals(List.of("Modal", "MainNewTabPage", "Modal"),
                shown.stream().map(s -> s.getString("showType")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(null, id, id), shown.stream().map(s -> s.getLong("pkId")).collect(Collectors.toList()));
        // the tab shows the saved bill read-only in its labels
        assertEquals("新价值树", screen("setText", "labelname").get(0).get("data"));
        assertEquals("利润分析模型", screen("setText", "labelindexmodel").get(0).get("data"));
    }

    @Test
    void f12PickersNeedTheSystemAndSendTheChosenIndexesWithTheModelsValues() throws Exception {
        run(form("iba_valuetreeschema_def", null, ev("f7Select", "key", "indexmodel"),
                ev("setValue", "key", "anasystem", "value", 11), ev("f7Select", "key", "indexmodel"),
                ev("setValue", "key", "indexmodel", "value", 21), ev("click", "key", "topindexchange"),
                ev("closedCallBack", "actionId", "addindex", "data", List.of(31)), ev("click", "key", "addsubindexicon"),
                ev("closedCallBack", "actionId", "addsubindex", "data", List.of(32, 33))));

        assertEquals(List.of("请先选择“分析体系”。"), tips());
        List<JSONObject> lists = screen("showForm", null).stream().map(e -> e.getJSONObject("data")).collect(Collectors.toList());
        assertEquals("((system = 11) AND (enable = '1')) AND (tablenumber != ' ')", lists.get(0).getString("filter"));
        assertEquals("(id IN [32, 33, 34, 31]) AND (id != 31)", lists.get(2).getString("filter"));
        assertEquals(true, lists.get(2).getBoolean("multiSelect"));
        List<JSONObject> sent = frontData();
        assertEquals(JSON.parse("{\"request\": [{\"code\": \"pickTopIndex\", \"data\": [{\"id\": \"31\", \"name\": \"净利润\","
                + " \"sub\": false, \"value\": \"1200.46\"}]}]}"), sent.get(0));
        assertEquals(JSON.parse("[{\"id\": \"31\", \"name\": \"净利润\", \"sub\": false, \"value\": \"1200.46\"},"
                + " {\"id\": \"32\", \"name\": \"营业收入\", \"sub\": true, \"value\": \"5000.50\"},"
                + " {\"id\": \"33\", \"name\": \"营业成本\", \"sub\": true, \"value\": \"3600\"}]"),
                sent.get(1).getJSONArray("request").getJSONObject(0).get("data"));
        assertEquals("/3", screen("setText", "totalcountlb").get(0).get("data"));
    }

    @Test
    void f12ChangingTheTopIndexOrTheSystemAsksThenClearsTheTree() throws Exception {
        JSONObject data = run(form("iba_valuetreeschema", 51, ev("setValue", "key", "topindex", "value", 32),
                ev("confirm", "callBackId", "topindex", "result", "Yes")));
        assertEquals(32L, data.getLongValue("topindex"));
        assertEquals(List.of(), data.get("entryentity"));
        assertEquals("", data.getString("indexdatainfo_tag"));

        Journal.drain();
        data = run(form("iba_valuetreeschema", 51, ev("setValue", "key", "anasystem", "value", 12),
                ev("confirm", "callBackId", "anasystem", "result", "No"), ev("setValue", "key", "anasystem", "value", 12),
                ev("confirm", "callBackId", "anasystem", "result", "Yes")));
        assertEquals(2, screen("confirm", null).size());
        assertEquals(12L, data.getLongValue("anasystem"));
        assertEquals(null, data.get("indexmodel"));
        assertEquals(null, data.get("topindex"));
    }

    @Test
    void f12InitRelationAndMessageEventsAnswerTheFront() throws Exception {
        run(form("iba_valuetreeschema", 51, indexTree("init", null),
                indexTree("indexrelation", "{\"indexFormula\": \"([32]-[33])&[34]\"}"),
                indexTree("indexrelation", "{\"indexFormula\": \"[32]-\"}"),
                indexTree("showMessage", "{\"messageType\": \"success\", \"message\": \"价值树已更新\"}"),
                indexTree("showMessage", "{\"messageType\": \"loud\", \"message\": \"x\"}")));

        List<JSONObject> results = frontData().stream().map(d -> d.getJSONArray("result").getJSONObject(0))
                .collect(Collectors.toList());
        JSONObject init = results.get(0).getJSONObject("data");
        assertEquals("[{\"id\":\"31\",\"children\":[{\"id\":\"32\"},{\"id\":\"33\"}]}]", init.getString("indexDataInfo"));
        assertEquals(List.of("31", "32", "33", "34"), texts(init.getJSONArray("indexInfoList"), "id"));
        assertEquals(Arrays.asList("77.00", "4100.00", "3000", "199.6"), texts(init.getJSONArray("indexInfoList"), "value"));
        JSONArray nodes = results.get(1).getJSONArray("data");
        assertEquals(Arrays.asList("32", null, "33", "34"), texts(nodes, "id"));
        assertEquals(Arrays.asList("(", null, "", ""), texts(nodes, "prev"));
        assertEquals(Arrays.asList("", null, ")", ""), texts(nodes, "append"));
        assertEquals("减", nodes.getJSONObject(1).getString("name"));
        assertEquals(false, results.get(2).getBoolean("success"));
        assertEquals(true, results.get(3).getBoolean("success"));
        assertEquals(false, results.get(4).getBoolean("success"));
        assertEquals(List.of("指标关系运算符合法校验不通过，请修改。",
                "[ShowMessageEventAction#checkParam : messageType is not allow...]"), tips());
        assertEquals(JSON.parse("{\"type\": \"success\", \"message\": \"价值树已更新\"}"),
                screen("notification", null).get(1).get("data"));
    }

    @Test
    void f12SaveEventAsksToDropUnusedIndexesThenSaves() throws Exception {
        run(form("iba_valuetreeschema", 51, indexTree("save", "{\"indexDataInfo\": \"[{\\\"id\\\": \\\"31\\\","
                + " \\\"children\\\": [{\\\"id\\\": \\\"32\\\"}]}]\"}"),
                ev("confirm", "callBackId", "clearNotUserIndex", "result", "Yes")));

        assertEquals(1, screen("operationCancelled", null).size());
        JSONObject row = saved().get(0);
        assertEquals("[{\"id\": \"31\", \"children\": [{\"id\": \"32\"}]}]", row.getString("indexdatainfo_tag"));
        assertEquals(List.of(32L), row.getJSONArray("entryentity").stream()
                .map(r -> ((JSONObject) r).getLong("fasindex")).collect(Collectors.toList()));
        assertEquals("A", row.getString("status"));
    }

    @Test
    void f12SubmitEventRefusesAnEmptyTreeElseSavesAndSubmits() throws Exception {
        run(form("iba_valuetreeschema", 51, indexTree("submit", "{\"indexDataInfo\": \"[]\"}"),
                indexTree("submit", "{\"indexDataInfo\": \"[{\\\"id\\\": \\\"31\\\", \\\"children\\\": [{\\\"id\\\": \\\"32\\\"},"
                        + " {\\\"id\\\": \\\"33\\\"}, {\\\"id\\\": \\\"34\\\"}]}]\"}")));

        assertEquals(List.of("指标价值树关系不能为空。"), tips());
        List<JSONObject> saved = saved();
        assertEquals(List.of("A", "B"), saved.stream().map(r -> r.getString("status")).collect(Collectors.toList()));
        assertTrue(saved.get(1).getJSONArray("entryentity").stream().allMatch(r -> ((JSONObject) r).getBoolean("isuse")));
        assertEquals(true, frontData().get(1).getJSONArray("result").getJSONObject(0).getBoolean("success"));
    }

    @Test
    void f13ReportVerifiesItsFiltersThenSendsTheTreeWithTheOrgsPeriodValues() throws Exception {
        run(form("iba_indexanalysis_rpt", null, ev("query"), ev("setValue", "key", "valuetreeschema", "value", 51),
                ev("setValue", "key", "org", "value", 100000), ev("setValue", "key", "period", "value", 202402), ev("query")));

        assertEquals(List.of("请按要求填写“价值树方案”、“组织”、“期间”。"), tips());
        JSONObject request = frontData().get(0).getJSONArray("request").getJSONObject(0);
        assertEquals("init", request.getString("code"));
        // only the indexes the tree uses, with the values of org 100000 in period 202402
        assertEquals(JSON.parse("[{\"id\": \"32\", \"name\": \"营业收入\", \"sub\": true, \"value\": \"4100.00\"},"
                + " {\"id\": \"33\", \"name\": \"营业成本\", \"sub\": true, \"value\": \"3000\"},"
                + " {\"id\": \"31\", \"name\": \"净利润\", \"sub\": false, \"value\": \"900.00\"}]"),
                request.getJSONObject("data").get("indexInfoList"));
    }

    @Test
    void f22PresetsFillTheSimilaritiesAndTheWeightsMustAddUpToOne() throws Exception {
        JSONObject data = run(form("iba_sysparams", null, ev("setValue", "key", "similarity", "value", "1"),
                ev("setValue", "key", "whetherqa", "value", false), ev("operate", "key", "donothing"),
                ev("setValue", "key", "budgeteva", "value", 0.4), ev("operate", "key", "donothing")));

        // saved parameters: custom similarity (fields enabled); org 100000 is not listed (realnum "2", locked)
        assertEquals(List.of(true, false, false), screen("setEnable", null).stream()
                .map(e -> e.getJSONObject("data").getBoolean("value")).collect(Collectors.toList()));
        assertEquals("2", data.getString("realnum"));
        assertEquals(List.of("bge-m3", "text2vec"),
                texts(screen("setComboItems", "vectormodel").get(0).getJSONArray("data"), "value"));
        assertEquals(List.of(0.8, 0.6, 0.6, 0.95), Stream.of("histortsimvalue", "indexsimvalue", "dimensionsimvalue",
                "matchsimvalue").map(key -> data.getDoubleValue(key)).collect(Collectors.toList()));
        assertEquals(false, screen("setVisible", null).get(1).getJSONObject("data").getBoolean("value"));
        List<JSONObject> host = screen("notification", null);
        assertEquals("host", host.get(0).getString("form"));
        assertEquals("行业评估占比权重与预算执行评价占比权重和应为1。",
                host.get(0).getJSONObject("data").getString("message"));
        assertEquals(1, screen("operationCancelled", null).size());
        assertEquals(true, screen("operation", "donothing").get(0).getJSONObject("data").getBoolean("success"));
    }

    // ---- steps

    private static JSONObject run(JSONObject step) throws ReflectiveOperationException {
        return (JSONObject) HostRunner.runStep(step);
    }

    private static JSONObject form(String formId, Object pkId, JSONObject... events) {
        return new JSONObject(true).fluentPut("form", formId).fluentPut("pkId", pkId)
                .fluentPut("events", new JSONArray(Arrays.asList((Object[]) events)));
    }

    private static JSONObject ev(String event, Object... keysAndValues) {
        JSONObject json = new JSONObject(true).fluentPut("event", event);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /** The value-tree page's event: one action code with its parameter JSON. */
    private static JSONObject indexTree(String code, String data) {
        JSONObject action = new JSONObject(true).fluentPut("code", code).fluentPut("data", data);
        return ev("customEvent", "key", "customcontrolap", "name", "indextree", "args", JSON.toJSONString(List.of(action)));
    }

    // ---- what the host saw

    /** The screen entries of that action (and control key, if given), as JSON. */
    private static List<JSONObject> screen(String action, String key) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject entry : Journal.of("form")) {
            JSONObject payload = JSON.parseObject(JSON.toJSONString(entry.get("payload"),
                    SerializerFeature.DisableCircularReferenceDetect));
            if (action.equals(payload.getString("action")) && (key == null || key.equals(payload.getString("key")))) {
                found.add(payload);
            }
        }
        return found;
    }

    private static List<String> tips() {
        return screen("notification", null).stream().map(e -> e.getJSONObject("data"))
                .filter(d -> "tip".equals(d.getString("type"))).map(d -> d.getString("message")).collect(Collectors.toList());
    }

    /** What the plug-in sent to the value-tree page (the custom control). */
    private static List<JSONObject> frontData() {
        return screen("setData", "customcontrolap").stream().map(e -> e.getJSONObject("data")).collect(Collectors.toList());
    }

    private static List<JSONObject> saved() {
        return Journal.of("save").stream().map(e -> ((JSONObject) JSON.toJSON(e.get("payload"))).getJSONObject("row"))
                .collect(Collectors.toList());
    }

    private static List<String> texts(JSONArray rows, String key) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            texts.add(rows.getJSONObject(i).getString(key));
        }
        return texts;
    }
}
