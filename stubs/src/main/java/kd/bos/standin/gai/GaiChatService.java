/* Stand-in for the Kingdee Cosmic platform: the GAI platform's chat service: pushCallbackMsg records the message pushed into a chat session. */
package kd.bos.standin.gai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class GaiChatService {

    /** bizParams: {chatSessionId, resultVoMap, callbackInfo}; answers {errorCode "0", data {chatSessionId, requestId}}. */
    public String pushCallbackMsg(String requiredParams, String bizParams) {
        JSONObject required = JSON.parseObject(requiredParams);
        JSONObject biz = JSON.parseObject(bizParams);
        GaiService.record("GaiChatService", "pushCallbackMsg", biz);
        JSONObject data = new JSONObject(true);
        data.put("chatSessionId", biz.getString("chatSessionId"));
        data.put("requestId", required.getString("requestId"));
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", "0");
        answer.put("data", data);
        return answer.toJSONString();
    }
}
