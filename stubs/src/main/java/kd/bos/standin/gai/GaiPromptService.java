/* Stand-in for the Kingdee Cosmic platform: the GAI platform's prompt service: asyncCall answers a task id and queues the model's streamed answer, made from the prompt's variables, to the named callback service. */
package kd.bos.standin.gai;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.Callbacks;
import kd.bos.standin.StandinData;

public class GaiPromptService {

    private static final int CHUNKS = 3;
    private static final AtomicLong TASKS = new AtomicLong();

    static {
        StandinData.onLoad(() -> TASKS.set(0));
    }

    /**
     * callBackInfo: {cloudId, appId, serviceName, methodName}; answers {errorCode "0", data {task_id}}. The callback
     * gets {data {taskId, seqNo, llmValue, isEnd}} once per chunk; the last chunk ends the stream.
     */
    public Map<String, Object> asyncCall(Map<String, ?> callBackInfo, boolean stream, Long promptId, String input,
            Map<String, ?> variables) {
        String taskId = "gai-task-" + TASKS.incrementAndGet();
        JSONObject call = new JSONObject(true);
        call.put("callBackInfo", callBackInfo);
        call.put("stream", stream);
        call.put("promptId", promptId);
        call.put("input", input);
        call.put("variables", variables);
        call.put("taskId", taskId);
        GaiService.record("GaiPromptService", "asyncCall", call);

        List<String> chunks = chunks(answerText(input, variables), stream ? CHUNKS : 1);
        String cloud = String.valueOf(callBackInfo.get("cloudId"));
        String app = String.valueOf(callBackInfo.get("appId"));
        String service = String.valueOf(callBackInfo.get("serviceName"));
        String method = String.valueOf(callBackInfo.get("methodName"));
        Callbacks.queue(() -> {
            for (int i = 0; i < chunks.size(); i++) {
                JSONObject data = new JSONObject(true);
                data.put("taskId", taskId);
                data.put("seqNo", String.valueOf(i + 1));
                data.put("llmValue", chunks.get(i));
                data.put("isEnd", i == chunks.size() - 1);
                JSONObject payload = new JSONObject(true);
                payload.put("data", data);
                DispatchServiceHelper.invokeBizService(cloud, app, service, method, payload);
            }
        });

        JSONObject data = new JSONObject(true);
        data.put("task_id", taskId);
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", "0");
        answer.put("data", data);
        return answer;
    }

    // the model's answer: one "name: value" line per variable (in name order), else the input itself
    private static String answerText(String input, Map<String, ?> variables) {
        if (variables == null || variables.isEmpty()) {
            return input == null ? "" : input;
        }
        return new TreeMap<>(variables).entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining("\n"));
    }

    private static List<String> chunks(String text, int count) {
        int[] codePoints = text.codePoints().toArray();
        int size = Math.max(1, (codePoints.length + count - 1) / count);
        List<String> chunks = new ArrayList<>();
        for (int start = 0; start < codePoints.length; start += size) {
            chunks.add(new String(codePoints, start, Math.min(size, codePoints.length - start)));
        }
        if (chunks.isEmpty()) {
            chunks.add("");
        }
        return chunks;
    }
}
