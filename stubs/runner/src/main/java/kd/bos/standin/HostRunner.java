/* Stand-in for the Kingdee Cosmic platform: the host's part of a run: loads the data file, runs the script's steps through IBA, prints what happened. */
package kd.bos.standin;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.data.EntityStore;
import kd.bos.standin.form.FormEngine;
import kd.bos.standin.form.FormView;

// Script: a JSON array of steps; a step's kind is its "kind" field, else the first of its keys among KINDS.
public final class HostRunner {

    private static final String[] KINDS = {"service", "action", "form"};

    private HostRunner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: HostRunner <data file> <script file>");
            System.exit(2);
        }
        run(args[0], args[1], System.out);
    }

    public static void run(String dataPath, String scriptPath, PrintStream out) throws IOException {
        StandinData.load(dataPath);
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Paths.get(scriptPath)), StandardCharsets.UTF_8));
        Journal.drain();
        Object[] answers = new Object[steps.size()];
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = handOn(steps, answers, steps.getJSONObject(i));
            out.println("=== step " + (i + 1) + ": " + describe(step));
            try {
                answers[i] = runStep(step);
                out.println("result: " + show(answers[i]));
            } catch (UnsupportedOperationException e) {
                out.println("not supported: " + e.getMessage());
            } catch (Throwable e) {
                out.println("error: " + e.getClass().getName() + ": " + e.getMessage());
            }
            for (JSONObject entry : Journal.drain()) {
                out.println("journal " + entry.getString("kind") + ": " + show(entry.get("payload")));
            }
        }
    }

    /**
     * What the workflow engine does between its steps: an action step with "after": N gets the params and the answer
     * of step N (1-based) of the script, then its own params.
     */
    private static JSONObject handOn(JSONArray steps, Object[] answers, JSONObject step) {
        Integer after = step.getInteger("after");
        if (after == null) {
            return step;
        }
        return handOn(steps.getJSONObject(after - 1), answers[after - 1], step);
    }

    /** The step with the params and the answer of the earlier step, then its own params. */
    @SuppressWarnings("unchecked")
    static JSONObject handOn(JSONObject earlierStep, Object answer, JSONObject step) {
        JSONObject params = new JSONObject(true);
        JSONObject earlier = earlierStep.getJSONObject("params");
        if (earlier != null) {
            params.putAll(earlier);
        }
        if (answer instanceof Map) {
            params.putAll((Map<String, Object>) answer);
        }
        if (step.getJSONObject("params") != null) {
            params.putAll(step.getJSONObject("params"));
        }
        JSONObject handed = (JSONObject) step.clone();
        handed.put("params", params);
        return handed;
    }

    /** Runs one step and answers its result; an unknown kind throws UnsupportedOperationException. */
    public static Object runStep(JSONObject step) throws ReflectiveOperationException {
        String kind = kindOf(step);
        switch (kind) {
            case "service":
                return afterStep(step, service(step));
            case "action":
                return afterStep(step, action(step));
            case "form":
                return afterStep(step, form(step));
            default:
                throw new UnsupportedOperationException("step kind \"" + kind + "\"");
        }
    }

    /** {"service": name, "method": name, "args": [...]}: the host's call of an IBA micro-service. */
    private static Object service(JSONObject step) {
        JSONArray args = step.getJSONArray("args");
        return DispatchServiceHelper.invokeBizService("macc", "iba", step.getString("service"), step.getString("method"),
                args == null ? new Object[0] : args.toArray());
    }

    /**
     * {"action": IGPTAction class, "name": action name, "params": {...}}: the GAI workflow engine's call of one step;
     * the model's answers that the workflow passes between steps are written in the params.
     */
    private static Object action(JSONObject step) throws ReflectiveOperationException {
        Map<String, String> params = new HashMap<>();
        JSONObject given = step.getJSONObject("params");
        if (given != null) {
            given.forEach((key, value) -> params.put(key, value == null || value instanceof String
                    ? (String) value : JSON.toJSONString(value)));
        }
        IGPTAction action = (IGPTAction) Class.forName(step.getString("action")).getDeclaredConstructor().newInstance();
        return action.invokeAction(step.getString("name"), params);
    }

    /**
     * {"form": form id, "params": {custom params}, "pkId": record id, "events": [{"event": name, ...}]}: the form
     * engine opens the form and fires the user's events on it; "openShown" goes on in a form the current one showed,
     * "parent" goes back. Answers the form's data as it stands after the last event.
     */
    private static Object form(JSONObject step) {
        FormView view = FormEngine.open(step.getString("form"), step.getJSONObject("params"), step.get("pkId"));
        JSONArray events = step.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            view = fire(view, events.getJSONObject(i));
        }
        return view.getModel() == null || view.getModel().getDataEntity() == null ? null
                : EntityStore.toJson(view.getModel().getDataEntity());
    }

    private static FormView fire(FormView view, JSONObject e) {
        String key = e.getString("key");
        switch (e.getString("event")) {
            case "setValue":
                FormEngine.setValue(view, key, e.get("value"), e.getIntValue("row"));
                break;
            case "click":
                FormEngine.click(view, key);
                break;
            case "itemClick":
                FormEngine.itemClick(view, key, e.getString("item"));
                break;
            case "cellClick":
                FormEngine.cellClick(view, key, e.getString("field"), e.getIntValue("row"));
                break;
            case "selectRows":
                FormEngine.selectRows(view, key, e.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray());
                break;
            case "treeNodeClick":
                FormEngine.treeNodeClick(view, key, e.get("node"));
                break;
            case "customEvent":
                FormEngine.customEvent(view, key, e.getString("name"), e.getString("args"));
                break;
            case "filterGrid":
                FormEngine.filterGrid(view, key, e.getObject("condition", FilterCondition.class));
                break;
            case "f7Select":
                FormEngine.f7Select(view, key, e.getIntValue("row"));
                break;
            case "operate":
                JSONArray pks = e.getJSONArray("pks");
                FormEngine.operate(view, key, pks == null ? new Object[0] : pks.toArray());
                break;
            case "confirm":
                FormEngine.confirm(view, e.getString("callBackId"), e.getString("result"));
                break;
            case "closedCallBack":
                FormEngine.closedCallBack(view, e.getString("actionId"), e.get("data"));
                break;
            case "showBill":
                FormEngine.showBill((ListView) view, e.get("pk"));
                break;
            case "setControlFilter":
                FormEngine.setControlFilter((ListView) view, e.getString("field"), e.getJSONArray("values"));
                break;
            case "filterF7Select":
                FormEngine.filterF7Select((ListView) view, e.getString("field"));
                break;
            case "query":
                FormEngine.query(view);
                break;
            case "close":
                FormEngine.close(view);
                break;
            case "openShown":
                return FormEngine.openShown(view, e.getString("form"));
            case "parent":
                return (FormView) view.getParentView();
            default:
                throw new UnsupportedOperationException("form event \"" + e.getString("event") + "\"");
        }
        return view;
    }

    // what the host does once a step returns: the GAI platform's queued callbacks are delivered, unless the step says
    // "deliverCallbacks": false (the user acts before they come: they stay queued for the next step)
    private static Object afterStep(JSONObject step, Object result) {
        if (!Boolean.FALSE.equals(step.getBoolean("deliverCallbacks"))) {
            Callbacks.deliverAll();
        }
        return result;
    }

    private static String kindOf(JSONObject step) {
        if (step.containsKey("kind")) {
            return step.getString("kind");
        }
        for (String kind : KINDS) {
            if (step.containsKey(kind)) {
                return kind;
            }
        }
        return step.isEmpty() ? "(none)" : step.keySet().iterator().next();
    }

    private static String describe(JSONObject step) {
        String kind = kindOf(step);
        if ("service".equals(kind)) {
            return "service " + step.getString("service") + "." + step.getString("method");
        }
        if ("form".equals(kind)) {
            return "form " + step.getString("form");
        }
        if ("action".equals(kind)) {
            return "action " + step.getString("action") + " " + step.getString("name");
        }
        return kind + " " + show(step.get(kind));
    }

    // JSON text (as the services answer) is shown as it is; anything else as fastjson writes it.
    private static String show(Object value) {
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    JSON.parse(text);
                    return text;
                } catch (JSONException e) {
                    // not JSON: shown as a string below
                }
            }
        }
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }
}
