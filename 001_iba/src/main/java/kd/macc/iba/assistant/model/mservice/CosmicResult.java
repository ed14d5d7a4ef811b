/*
 * Response of the agent chat call. The result code and error text go to the base response, and an
 * optional string map carries the returned data.
 */
package kd.macc.iba.assistant.model.mservice;

import java.util.Map;

import kd.macc.iba.assistant.model.ResultCode;

/**
 * 智能体chat响应参数
 */
public class CosmicResult extends BaseAssistantResponse {

    /**
     * 返回数据（chartId、schemaId、sessionId）
     */
    private Map<String, String> data;

    /**
     * Leaves data null, so getData returns null for responses built this way.
     */
    public CosmicResult(ResultCode result, String errorMsg) {
        super(result, errorMsg);
    }

    public CosmicResult(ResultCode result, String errorMsg, Map<String, String> data) {
        super(result, errorMsg);
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
