/*
 * Immutable event sent to the front end: an event code plus any data object. Instances come only
 * from of, because the constructor is private.
 */
package kd.macc.iba.index.front;

/**
 * 发送给前端的请求：事件编码及数据
 */
public class FrontEventRequest {
    private final String code;

    private final Object data;

    private FrontEventRequest(String code, Object data) {
        this.code = code;
        this.data = data;
    }

    public static FrontEventRequest of(String code, Object data) {
        return new FrontEventRequest(code, data);
    }

    public String getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
