/*
 * Message types of chat history entries, each stored as a one-character code from "0" to "5";
 * getValue returns that code for saving or matching.
 */
package kd.macc.iba.diagnosis.enums;

/**
 * 对话历史记录的消息类型（iba_chathistorywf 分录的 msgtype）
 */
public enum MsgTypeEnum {

    /**
     * 用户提问
     */
    QUESTION("0"),
    /**
     * 指标澄清卡片
     */
    INDEX_CLARIFY("1"),
    /**
     * 维度澄清卡片
     */
    DIMENSION_CLARIFY("2"),
    /**
     * 澄清结果，历史记录中不展示
     */
    CLARIFY_RESULT("3"),
    /**
     * 机器人回答
     */
    ANSWER("4"),
    /**
     * 用户取消
     */
    CANCEL("5");

    private String value;

    MsgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
