/*
 * Enterprise capability score for one analysis dimension: every summary score field plus the
 * dimension it belongs to.
 */
package kd.macc.iba.diagnosis.dto;

/**
 * 企业单分析维度评分
 */
public class EnterpriseDimensionDTO extends EnterpriseSumDTO {

    // 分析维度
    private String dimension;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }
}
