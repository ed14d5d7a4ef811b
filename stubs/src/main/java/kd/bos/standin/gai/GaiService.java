/* Stand-in for the Kingdee Cosmic platform: the GAI platform's chat sessions (newSession, chat, stopChat): records each call and answers the session id. */
package kd.bos.standin.gai;

import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Journal;
import kd.bos.standin.StandinData;

public class GaiService {

    private static final AtomicLong SESSIONS = new AtomicLong();

    static {
        StandinData.onLoad(() -> SESSIONS.set(0));
    }

    /** request: {assistantId, callbackInfo}; answers {errorCode "0", data {sessionId}} with a new session. */
    public String newSession(String request) {
        return answer("newSession", request, newSessionId());
    }

    /** request: {sessionId?, message {skillId, skillType, inputParams, query}}; a chat without a session opens one. */
    public String chat(String request) {
        String sessionId = JSON.parseObject(request).getString("sessionId");
        return answer("chat", request, sessionId == null || sessionId.isEmpty() ? newSessionId() : sessionId);
    }

    public String stopChat(String request) {
        return answer("stopChat", request, JSON.parseObject(request).getString("sessionId"));
    }

    static String newSessionId() {
        return "gai-session-" + SESSIONS.incrementAndGet();
    }

    private static String answer(String method, String request, String sessionId) {
        record("GaiService", method, JSON.parse(request));
        JSONObject data = new JSONObject(true);
        data.put("sessionId", sessionId);
        data.put("chatSessionId", sessionId);
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", "0");
        answer.put("message", "");
        answer.put("data", data);
        return answer.toJSONString();
    }

    static void record(String service, String method, Object request) {
        JSONObject call = new JSONObject(true);
        call.put("service", service);
        call.put("method", method);
        call.put("request", request);
        Journal.record("gai", call);
    }
}
