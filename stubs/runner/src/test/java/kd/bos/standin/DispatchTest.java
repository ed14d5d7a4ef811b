/*
 * Runs service steps through HostRunner on empty data and checks the error answer and
 * unknown-service message.
 */
package kd.bos.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

class DispatchTest {

    @BeforeEach
    void loadEmptyData() {
        StandinData.load(new JSONObject());
    }

    @Test
    void serviceCallReachesIbaServiceThroughServiceFactory() throws Exception {
        Object answer = HostRunner.runStep(JSON.parseObject(
                "{\"service\": \"IBAAssistantService\", \"method\": \"matchSchema\", \"args\": [\"{not json\"]}"));

        JSONObject result = JSON.parseObject((String) answer);
        assertEquals("ERROR", result.getString("result"));
        assertEquals("微服务请求参数错误，请检查。", result.getString("errorMsg"));
    }

    @Test
    void unknownServiceNameEndsInServiceFactoryMessage() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> HostRunner.runStep(JSON.parseObject(
                "{\"service\": \"NoSuchService\", \"method\": \"matchSchema\", \"args\": [\"{}\"]}")));

        assertEquals("NoSuchService对应的服务实现未找到。", e.getMessage());
    }
}
