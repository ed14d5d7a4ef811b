package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

// The scene-scheme forms F1-F10: each job's user actions (the labelled steps of data/sceneforms-script.json) run as the runner's form steps.
class SceneFormJobsTest {

    private JSONObject jobs;
    private Object answer;

    @BeforeEach
    void load() throws Exception {
        StandinData.load("data/sceneforms-data.json");
        JSONArray script = (JSONArray) JSON.parse(new String(Files.readAllBytes(Paths.get("data/sceneforms-script.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        jobs = new JSONObject();
        for (Object step : script) {
            ((JSONArray) jobs.computeIfAbsent(((JSONObject) step).getString("label"), label -> new JSONArray())).add(step);
        }
        Journal.drain();
    }

    /** Runs one step of a job; answers what the forms showed (the Journal's form entries). */
    private List<JSONObject> run(String job, int step) throws ReflectiveOperationException {
        answer = HostRunner.runStep(jobs.getJSONArray(job).getJSONObject(step));
        List<JSONObject> shown = new ArrayList<>();
        Journal.of("form").forEach(entry -> shown.add(entry.getJSONObject("payload")));
        return shown;
    }

    private static List<Object> data(List<JSONObject> shown, String form, String action) {
        List<Object> found = new ArrayList<>();
        for (JSONObject entry : shown) {
            if (form.equals(entry.getString("form")) && action.equals(entry.getString("action"))) {
                found.add(JSON.parse(JSON.toJSONString(entry.get("data"))));
            }
        }
        return found;
    }

    private static List<String> tips(List<JSONObject> shown, String form) {
        List<String> tips = new ArrayList<>();
        data(shown, form, "notification").forEach(note -> tips.add(((JSONObject) note).getString("message")));
        return tips;
    }

    private static Object returned(List<JSONObject> shown, String form) {
        List<Object> returned = data(shown, form, "returnDataToParent");
        assertEquals(1, returned.size(), form + " returned " + returned);
        return returned.get(0);
    }

    @Test
    void f1SceneLocksItsKeyFieldsOnceReferencedAndListOpensItModal() throws Exception {
        Object locked = data(run("F1", 0), "iba_scene", "setEnable").get(0);
        assertEquals(JSON.parse("{\"keys\": [\"number\", \"name\", \"viewtype\"], \"value\": false}"), locked);
        Journal.drain();
        assertTrue(data(run("F1", 1), "iba_scene", "setEnable").isEmpty());
        Journal.drain();
        JSONObject bill = (JSONObject) data(run("F1", 2), "iba_scene_list", "showForm").get(0);
        assertEquals("iba_scene", bill.getString("formId"));
        assertEquals(1001, bill.getIntValue("pkId"));
        assertEquals("Modal", bill.getString("showType"));
    }

    @Test
    void f2SchemePickersFillTheSchemeAndSaveChecksRun() throws Exception {
        List<JSONObject> shown = run("F2", 0);
        assertEquals("请选择业务单据。", tips(shown, "iba_sceneanalysisschema").get(0));
        JSONObject saved = Journal.of("save").get(0).getJSONObject("payload").getJSONObject("row");
        assertEquals("订单类型 等于 标准订单 AND 金额 大于 1000", saved.getString("startcondition"));
        JSONArray rows = saved.getJSONArray("entryentity");
        assertEquals("s1", rows.getJSONObject(0).getString("schemaid"));
        assertEquals("客户销售排行", rows.getJSONObject(1).getString("schema"));
        assertEquals("已填写", rows.getJSONObject(1).getString("datafilter"));
        assertEquals("经营分析助手", saved.getString("assistant"));
        JSONObject processList = (JSONObject) data(shown, "iba_sceneanalysisschema", "showForm").get(4);
        assertEquals("(id IN [3201]) AND (app.fbasedataid = 'iba_app')", processList.getString("filter"));
        Journal.drain();

        shown = run("F2", 1);
        assertEquals(List.of("所选的分析方案：已停用的毛利分析已不存在，请重新选择。",
                "销售趋势分析的数据表：旧销售表已不存在，请在“数据过滤”中重新选择。"), tips(shown, "iba_sceneanalysisschema"));
        assertTrue(Journal.of("save").isEmpty());
        Journal.drain();

        run("F2", 2);
        JSONObject switched = (JSONObject) answer;
        assertEquals("demo_purorder", switched.getString("businessbill"));
        assertEquals(null, switched.get("startconditionjson_tag"));
        assertEquals(null, switched.getJSONArray("entryentity").getJSONObject(0).get("datafilterinfo_tag"));
        Journal.drain();

        assertEquals(List.of("分析图表分录只允许添加30行。"), tips(run("F2", 3), "iba_sceneanalysisschema"));
        assertEquals(30, ((JSONObject) answer).getJSONArray("entryentity").size());
    }

    @Test
    void f3ConditionEditorReturnsTheBuiltConditionWithItsKScript() throws Exception {
        JSONObject condition = JSON.parseObject((String) returned(run("F3", 0), "iba_condition_edit"));
        assertEquals("demo_salorder_billObj.billtype == \"A\" && demo_salorder_billObj.customer.name.contains(\"华东\")"
                + " && demo_salorder_billObj.billentry.qty < 88.5", condition.getString("script"));
        assertEquals("订单类型 等于 标准订单 AND 客户.名称 包含 华东 AND 数量 小于 88.5", condition.getString("exprTran"));
        assertEquals("华东客户的标准订单", condition.getJSONObject("description").getString("zh_CN"));
    }

    @Test
    void f4QingSchemaPickerKeepsThirtyRowsAndReturnsThePick() throws Exception {
        List<JSONObject> shown = run("F4", 0);
        assertEquals(List.of("分析图表分录已超出30行，请重新选择。"), tips(shown, "iba_analysisschema"));
        JSONObject schema = ((JSONArray) returned(shown, "iba_analysisschema")).getJSONObject(0);
        assertEquals("s3", schema.getString("schemaId"));
        assertEquals("库存分析", schema.getString("themeGroupName"));
    }

    @Test
    void f5DataFilterReturnsTableWithItsFieldMapAndFilter() throws Exception {
        JSONObject filter = ((JSONArray) returned(run("F5", 0), "iba_datafilter")).getJSONObject(0);
        assertEquals("t_sale_qty", filter.getString("qingDataTable"));
        assertEquals("销售明细-数量明细", filter.getString("qingDataTableName"));
        assertEquals("t_sale", filter.getString("parentTableName"));
        assertEquals("qty", filter.getJSONArray("fieldMap").getJSONObject(0).getJSONObject("qingField").getString("name"));
        JSONObject item = filter.getJSONArray("filterItems").getJSONObject(0);
        assertEquals("billentry.qty", item.getString("property"));
        assertEquals("IBA_DATA_FROMBILL", item.getString("compare"));
    }

    @Test
    void f6FieldMapChecksTypesAndReturnsTheMapping() throws Exception {
        List<JSONObject> shown = run("F6", 0);
        assertEquals(List.of("第2行的轻分析字段与单据字段的字段类型不一致，请重新选择。"), tips(shown, "iba_fieldmap"));
        JSONArray maps = (JSONArray) returned(shown, "iba_fieldmap");
        assertEquals("billdate", maps.getJSONObject(1).getString("billField"));
        // picked again with a field listed above it, the row keeps its field and the other goes to a new row
        assertEquals(JSON.parse("{\"name\": \"order_date\", \"displayName\": \"下单日期\", \"dataType\": \"DATE\"}"),
                maps.getJSONObject(1).getJSONObject("qingField"));
        assertEquals("customer_name", maps.getJSONObject(2).getJSONObject("qingField").getString("name"));
    }

    @Test
    void f6FieldMapAsksAgainForABillFieldTheBillNoLongerHas() throws Exception {
        JSONObject step = JSON.parseObject(jobs.getJSONArray("F6").getString(0));
        step.getJSONObject("params").put("fieldmap", "[{\"qingField\": {\"name\": \"order_type\", \"displayName\": \"订单类型\","
                + " \"dataType\": \"STRING\"}, \"billField\": \"gone_field\"}]");
        step.put("events", JSON.parseArray("[{\"event\": \"click\", \"key\": \"btnok\"}]"));
        jobs.put("F6 stale", new JSONArray(List.of(step)));
        List<JSONObject> shown = run("F6 stale", 0);
        assertEquals(List.of("请选择第1行的单据字段。"), tips(shown, "iba_fieldmap"));
        assertTrue(data(shown, "iba_fieldmap", "returnDataToParent").isEmpty());
    }

    @Test
    void f7QingFieldPickerOffersUnusedFieldsAndReturnsThePick() throws Exception {
        List<JSONObject> shown = run("F7", 0);
        assertEquals(3, ((JSONObject) answer).getJSONArray("entryentity").size());
        assertEquals(JSON.parse("[{\"name\": \"order_date\", \"displayName\": \"下单日期\", \"dataType\": \"DATE\"}]"),
                returned(shown, "iba_qingfield"));
    }

    @Test
    void f8FilterSetReturnsItemsWithValuesFromEachValueForm() throws Exception {
        List<JSONObject> shown = run("F8", 0);
        assertEquals(1, data(shown, "iba_datafilterset", "showForm").stream()
                .filter(form -> "iba_relativedaterange".equals(((JSONObject) form).getString("formId"))).count());
        JSONArray items = (JSONArray) returned(shown, "iba_datafilterset");
        assertEquals("[\"A\",\"B\"]", items.getJSONObject(0).getString("ibaValueInfo"));
        assertEquals(JSON.parse("{\"period\": \"Quarter\", \"fromNowOn\": -1, \"upToNow\": false}"),
                items.getJSONObject(1).getJSONObject("relativeDateRange"));
        assertEquals("5000", items.getJSONObject(2).getString("value"));
        assertEquals("GREATER", items.getJSONObject(2).getString("compare"));
        assertEquals("华东商贸", items.getJSONObject(3).getString("value"));
        assertEquals("[4001]", items.getJSONObject(3).getString("ibaValueInfo"));
    }

    @Test
    void f8FilterSetRefusesARowWithoutValue() throws Exception {
        List<JSONObject> shown = run("F8empty", 0);
        assertEquals(List.of("请填写完整第1行的过滤条件。"), tips(shown, "iba_datafilterset"));
        assertTrue(data(shown, "iba_datafilterset", "returnDataToParent").isEmpty());
    }

    @Test
    void f9FilterValueInputShowsTheDateTimeFieldAndReturnsItsValue() throws Exception {
        List<JSONObject> shown = run("F9", 0);
        assertTrue(data(shown, "iba_filtervalueinput", "setVisible")
                .contains(JSON.parse("{\"keys\": [\"datetimefield\"], \"value\": true}")));
        Date value = new Date(((Number) returned(shown, "iba_filtervalueinput")).longValue());
        assertEquals("2024-03-01 08:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value));
    }

    @Test
    void f10RelativeDateRangeOffersDateFieldsAndReturnsTheRange() throws Exception {
        List<JSONObject> shown = run("F10", 0);
        assertEquals(JSON.parse("[{\"value\": \"billdate\", \"caption\": \"单据日期\", \"visible\": true}]"),
                data(shown, "iba_relativedaterange", "setComboItems").get(0));
        assertEquals(JSON.parse("{\"period\": \"Year\", \"fromNowOn\": 2, \"upToNow\": false, \"billField\": \"billdate\"}"),
                returned(shown, "iba_relativedaterange"));
    }
}
