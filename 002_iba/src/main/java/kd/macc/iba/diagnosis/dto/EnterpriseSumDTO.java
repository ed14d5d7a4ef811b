/*
 * Summary score of an enterprise's capability for one period, organization and industry. It holds
 * the weighted score, the industry's weighted score, the industry rank and its rate, year-on-year
 * and period-on-period changes, and the rank trends. Every field, numbers included, is held as a
 * String, so this class does no parsing, rounding or comparison. Whoever fills it decides the
 * format, and whoever reads it must parse the values. It is a plain mutable bean, and
 * EnterpriseDimensionDTO extends it with a dimension.
 */
package kd.macc.iba.diagnosis.dto;

/**
 * 企业能力汇总评分
 */
public class EnterpriseSumDTO {

    // 期间
    private String period;
    // 行业
    private String industry;
    // 行业名称
    private String industryName;
    // 组织
    private String orgnazition;
    // 组织名称
    private String orgnazitionName;
    // 变动类型
    private String changeType;
    // 综合加权得分
    private String comWeightedScore;
    // 行业综合加权得分
    private String industryComWeightedScore;
    // 是否采用分值为1分时的计算公式
    private String isOnePointCalculation;
    // 评价权重
    private String evaluateWeight;
    // 加权得分行业排名
    private String comWeightedScoreIndustryRank;
    // 加权得分行业排名百分比
    private String comWeightedScoreIndustryRankRate;
    // 加权得分同比变动
    private String comWeightedScoreYearChange;
    // 加权得分环比变动
    private String comWeightedScoreMonthChange;
    // 行业排名同比走向
    private String industryYearRankTrend;
    // 行业排名环比走向
    private String industryMonthRankTrend;
    // 加权得分行业同比排名
    private String comWeightedScoreIndustryYearRank;
    // 加权得分行业环比排名
    private String comWeightedScoreIndustryMonthRank;

    /**
     * The period is kept as text in whatever form the caller supplies, and nothing here checks it.
     */
    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    /**
     * The industry and the industry name are separate fields, so setting only one of them can
     * leave the pair mismatched.
     */
    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    /**
     * The organization and its name are set independently, the same way as the industry pair.
     */
    public String getOrgnazition() {
        return orgnazition;
    }

    public void setOrgnazition(String orgnazition) {
        this.orgnazition = orgnazition;
    }

    public String getOrgnazitionName() {
        return orgnazitionName;
    }

    public void setOrgnazitionName(String orgnazitionName) {
        this.orgnazitionName = orgnazitionName;
    }

    /**
     * The change type is free text, and no allowed values are enforced here.
     */
    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    /**
     * The weighted score is a String, so comparing two scores as strings would order them by
     * characters, not by value.
     */
    public String getComWeightedScore() {
        return comWeightedScore;
    }

    public void setComWeightedScore(String comWeightedScore) {
        this.comWeightedScore = comWeightedScore;
    }

    public String getIndustryComWeightedScore() {
        return industryComWeightedScore;
    }

    public void setIndustryComWeightedScore(String industryComWeightedScore) {
        this.industryComWeightedScore = industryComWeightedScore;
    }

    /**
     * This flag is a String rather than a boolean, so writers and readers must agree on the text
     * that means yes.
     */
    public String getIsOnePointCalculation() {
        return isOnePointCalculation;
    }

    public void setIsOnePointCalculation(String isOnePointCalculation) {
        this.isOnePointCalculation = isOnePointCalculation;
    }

    public void setEvaluateWeight(String evaluateWeight) {
        this.evaluateWeight = evaluateWeight;
    }

    /**
     * The rank and the rank rate are stored separately, and neither is derived from the other
     * here.
     */
    public String getComWeightedScoreIndustryRank() {
        return comWeightedScoreIndustryRank;
    }

    public void setComWeightedScoreIndustryRank(String comWeightedScoreIndustryRank) {
        this.comWeightedScoreIndustryRank = comWeightedScoreIndustryRank;
    }

    public String getComWeightedScoreIndustryRankRate() {
        return comWeightedScoreIndustryRankRate;
    }

    public void setComWeightedScoreIndustryRankRate(String comWeightedScoreIndustryRankRate) {
        this.comWeightedScoreIndustryRankRate = comWeightedScoreIndustryRankRate;
    }

    /**
     * The year and month changes are both stored as given; their sign and unit are left to the
     * caller.
     */
    public String getComWeightedScoreYearChange() {
        return comWeightedScoreYearChange;
    }

    public void setComWeightedScoreYearChange(String comWeightedScoreYearChange) {
        this.comWeightedScoreYearChange = comWeightedScoreYearChange;
    }

    public String getComWeightedScoreMonthChange() {
        return comWeightedScoreMonthChange;
    }

    public void setComWeightedScoreMonthChange(String comWeightedScoreMonthChange) {
        this.comWeightedScoreMonthChange = comWeightedScoreMonthChange;
    }

    /**
     * Rank trends are text values, and no enum limits them in this class.
     */
    public String getIndustryYearRankTrend() {
        return industryYearRankTrend;
    }

    public void setIndustryYearRankTrend(String industryYearRankTrend) {
        this.industryYearRankTrend = industryYearRankTrend;
    }

    public String getIndustryMonthRankTrend() {
        return industryMonthRankTrend;
    }

    public void setIndustryMonthRankTrend(String industryMonthRankTrend) {
        this.industryMonthRankTrend = industryMonthRankTrend;
    }

    /**
     * The year and month industry ranks sit beside the current rank and the trends, and nothing
     * here keeps them consistent.
     */
    public String getComWeightedScoreIndustryYearRank() {
        return comWeightedScoreIndustryYearRank;
    }

    public void setComWeightedScoreIndustryYearRank(String comWeightedScoreIndustryYearRank) {
        this.comWeightedScoreIndustryYearRank = comWeightedScoreIndustryYearRank;
    }

    public String getComWeightedScoreIndustryMonthRank() {
        return comWeightedScoreIndustryMonthRank;
    }

    public void setComWeightedScoreIndustryMonthRank(String comWeightedScoreIndustryMonthRank) {
        this.comWeightedScoreIndustryMonthRank = comWeightedScoreIndustryMonthRank;
    }
}
