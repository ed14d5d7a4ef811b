/*
 * Carries everything the risk home page shows for one warning: analysis id, read flag, colour,
 * level, index, title, organisation, period, custom dimension text, description and rule lines. It
 * is a serializable bean filled through setters, and no field is derived from another. The one
 * setter that does more than assign is the one for the custom dimension text, which converts its
 * argument to a String. toString prints every field for logging.
 */
package kd.macc.iba.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 风险首页的一条指标风险预警
 */
public class IndexRiskVO implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable across compatible changes to the
     * class; change it only when the serialized form has to break.
     */
    private static final long serialVersionUID = 1L;

    // 风险预警分析单id
    private String id;
    // 已读状态：0 未读，1 已读
    private String read;
    // 风险颜色
    private String color;
    // 风险等级
    private String level;
    private String indexName;
    private String indexId;
    private String title;
    private String orgName;
    private String periodName;
    // 自定义维度值
    private String otherDimensionValue;
    // 风险描述
    private String desc;
    // 预警规则
    private List<String> rule;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getIndexId() {
        return indexId;
    }

    public void setIndexId(String indexId) {
        this.indexId = indexId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getOtherDimensionValue() {
        return otherDimensionValue;
    }

    /**
     * Accepts any CharSequence, such as a StringBuilder, and stores it as a String through
     * toString, so later edits to that builder do not reach this object; null stays null.
     */
    public void setOtherDimensionValue(CharSequence otherDimensionValue) {
        this.otherDimensionValue = otherDimensionValue == null ? null : otherDimensionValue.toString();
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public List<String> getRule() {
        return rule;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getRule.
     */
    public void setRule(List<String> rule) {
        this.rule = rule;
    }

    @Override
    public String toString() {
        // Each string field is printed inside quotes, so a null prints as 'null', while the rule
        // list prints without quotes in List.toString form, for example rule=[a, b].
        return "IndexRiskVO{" +
                "id='" + id + '\'' +
                ", read='" + read + '\'' +
                ", color='" + color + '\'' +
                ", level='" + level + '\'' +
                ", indexName='" + indexName + '\'' +
                ", indexId='" + indexId + '\'' +
                ", title='" + title + '\'' +
                ", orgName='" + orgName + '\'' +
                ", periodName='" + periodName + '\'' +
                ", otherDimensionValue='" + otherDimensionValue + '\'' +
                ", desc='" + desc + '\'' +
                ", rule=" + rule +
                '}';
    }
}
