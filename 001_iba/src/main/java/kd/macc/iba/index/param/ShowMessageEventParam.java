/*
 * Event parameter that asks for a message to be shown. It adds a message type and its text to
 * EventParam, and both stay null until set.
 */
package kd.macc.iba.index.param;

public class ShowMessageEventParam extends EventParam{
    /**
     * 消息类型：success、warning、error、info
     */
    private String messageType;

    private String message;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
