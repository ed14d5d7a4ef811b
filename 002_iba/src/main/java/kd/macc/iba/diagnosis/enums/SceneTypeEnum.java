/*
 * Scene types for fetching data, from index query to tag analysis, plus two narrower
 * index-analysis scenes. Each is held as a string code from "1" to "7" returned by getValue.
 */
package kd.macc.iba.diagnosis.enums;

/**
 * 取数场景类型
 */
public enum SceneTypeEnum {

    /**
     * 指标查询
     */
    INDEX_QUERY("1"),
    /**
     * 指标分析
     */
    INDEX_ANALYZE("2"),
    /**
     * 企业能力
     */
    ENTERPRISE_CAPABILITY("3"),
    /**
     * 智能诊断
     */
    DIAGNOSIS("4"),
    /**
     * 标签分析
     */
    TAGS("5"),
    /**
     * 指标分析-综合分析、构成分析、单期间趋势分析
     */
    INDEX_SYNTHESIS_ANALYZE("6"),
    /**
     * 指标分析-波动分析、多期间趋势分析
     */
    SPECIAL("7");

    private String value;

    SceneTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
