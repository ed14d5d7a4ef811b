/*
 * Outcome of an event, returned to the front end as JSON: a success flag, an optional message and
 * optional data. Objects are created through the static factories because the constructor is
 * private.
 */
package kd.macc.iba.index.result;

/**
 * 事件执行结果，以JSON返回前端
 */
public class ActionEventResult {
    /**
     * 事件编码，见 IndexActionEnum
     */
    private String code;

    private boolean success;

    private String message;

    private Object data;

    private ActionEventResult(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * Success carries data and a null message; fail, below, carries a message and null data.
     */
    public static ActionEventResult success(Object data) {
        return new ActionEventResult(true, null, data);
    }

    public static ActionEventResult fail(String message) {
        return new ActionEventResult(false, message, null);
    }

    public static ActionEventResult of(boolean success, String message, Object data) {
        return new ActionEventResult(success, message, data);
    }

    /**
     * No factory sets code, so it stays null unless setCode is called after creation.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
