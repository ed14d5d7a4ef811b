/*
 * Turns the period selections in an analysis request into PeriodTransformDTO objects. Each DTO
 * carries the current periods ("combine"), the same period a year earlier, the prior period and,
 * in some scenes, auxiliary-chart periods, all as id/name/number maps. transform reads the time
 * dimensions whose source is pa_analysisperiod and passes each value to execTransform.
 * execTransform loads the chosen period records, sorts them by end date and splits them by
 * hierarchy level into month, quarter, half-year and year lists. It then either hands those lists
 * to PeriodTransformUtil or, for index analysis, works out a finer scene type and runs the
 * per-level helpers. Those helpers look up related periods by exact start and end dates and append
 * to the single dtos list that transform returns.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.diagnosis.dto.PeriodTransformDTO;
import kd.macc.iba.diagnosis.enums.AnalysisTypeEnum;
import kd.macc.iba.diagnosis.enums.PeriodTypeEnum;
import kd.macc.iba.diagnosis.enums.SceneTypeEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.diagnosis.utils.DateUtil;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Only static helpers and one static logger, so nothing is kept between calls; each call works on
 * the lists and maps passed into it.
 */
public class PeriodTransformNewUtil {


    private static final Log LOG = LogFactory.getLog(PeriodTransformNewUtil.class);

    /**
     * 期间转换：将请求中的时间维度期间转换为本期、同期、环比及辅助图表期间
     *
     * @param params              请求参数
     * @param statisticDimensions 统计维度
     * @return 转换后的期间
     */
    public static List<PeriodTransformDTO> transform(Map<String, Object> params, JSONObject statisticDimensions) {
        // The watch starts before any parsing or query, so the time printed by the final log line
        // covers the whole conversion, database lookups included. The watch is never stopped; its
        // string form reports the time elapsed up to that log call.
        StopWatch stopWatch = new StopWatch("期间转换");
        stopWatch.start();

        LOG.info("wf_cwzdfx--transform params {} statisticDimensions {}", params, statisticDimensions);
        // This list is returned on every exit path, the early returns included. The caller
        // therefore gets an empty list, never null, when nothing applies.
        List<PeriodTransformDTO> dtos = new ArrayList(8);
        // An empty request map ends the call at once, so no dimension is read and no query is run.
        if (CollectionUtils.isEmpty(params)) {
            return dtos;
        }
        // Any exception from the casts, the JSON parsing or the queries below is logged and
        // swallowed. The caller then receives whatever DTOs were appended before the failure,
        // which may be an empty or partial list.
        try {
            String sceneType = (String) params.get("sceneType");
            // Maps each dimension number to a type code. Only code "1" marks a time dimension
            // here. When the key is absent, the empty default makes getString return null, so
            // every dimension is skipped. A value of a map type other than JSONObject fails the
            // cast and ends in the catch block.
            JSONObject dimensionTypeMap = (JSONObject) params.getOrDefault("dimensionTypeMap", new JSONObject());
            Object list = params.get("list");
            if (Objects.isNull(list)) {
                return dtos;
            }
            // Each element must be a Map holding dimension_number, dimension_source and value. Any
            // other element type raises ClassCastException, which is logged by the catch block.
            List<Object> periodList = (List) list;
            for (Object obList : periodList) {
                Map<String, Object> objectMap = (Map<String, Object>) obList;
                String dimension_number = (String) objectMap.get("dimension_number");
                String dimensionType = dimensionTypeMap.getString(dimension_number);
                // 只针对时间维度进行处理
                if (!"1".equals(dimensionType)) {
                    continue;
                }
                Object dimension_source = objectMap.get("dimension_source");
                // Only time dimensions backed by the pa_analysisperiod source are converted. Time
                // dimensions from any other source are ignored, and the raw value, which may be
                // null, is passed on unchanged.
                if (!Objects.isNull(dimension_source) && "pa_analysisperiod".equals(dimension_source)) {
                    Object value = objectMap.get("value");
                    String dimension_source_number = (String) dimension_source;
                    // 进行期间转换逻辑
                    execTransform(value, statisticDimensions, dimension_source_number, sceneType, dtos);
                }
            }
        } catch (Exception e) {
            LOG.error("wf_cwzdfx--transform error", e);
        }
        LOG.info("wf_cwzdfx--PeriodTransformUtil#transform 期间转换耗时：{}  dtos {}", stopWatch, dtos);

        return dtos;
    }

    /**
     * Converts one time dimension and appends its DTOs to dtos. When no value is selected, only
     * the index-analysis scene gets a default period. Otherwise the selected records are loaded,
     * sorted and split by level. Non-index scenes are handed to PeriodTransformUtil. For index
     * analysis, the analysis type picks the scene, and the time-merge setting picks between
     * per-period and merged output. The sceneType reassignment below is local, so other dimensions
     * still see the caller's value.
     */
    private static void execTransform(Object value, JSONObject statisticDimensions,
                                      String dimension_source_number, String sceneType, List<PeriodTransformDTO> dtos) {
        // 综合分析的情况，如果请求传递的时间维度为空，那么默认给上一个月
        // 其他的情况如果没有时间直接返回
        if (Objects.isNull(value) || JSONObject.parseArray(JSONObject.toJSONString(value)).isEmpty()) {
            // Only the index-analysis scene gets a default period. Every other scene returns
            // without adding anything for an empty selection.
            if (sceneType.equals(SceneTypeEnum.INDEX_ANALYZE.getValue())) {
                periodNull(statisticDimensions, dimension_source_number, sceneType, dtos);
            }
            return;
        }
        // 首先：需要所有时间维度的 年、半年、季度、月份的分别集合

        DynamicObjectCollection bd_periods = queryPeriods(value, dimension_source_number);
        // None of the selected ids matched a record in the period source, so nothing can be
        // derived and the dimension is skipped after logging.
        if (bd_periods.size() <= 0) {
            LOG.error("wf_cwzdfx--transform queryPeriods null, dimension_source = " + dimension_source_number);
            return;
        }
        // 按照时间排序
        bd_periods.sort(Comparator.comparing(o -> o.getDate("enddate")));
        DynamicObject biggestDy = (DynamicObject) bd_periods.get(bd_periods.size()-1);
        // The five lists below are filled by sortPeriod from the hierarchical code. Half-year
        // records are split between halfYears and halfYears2 by DateUtil.isSameHalfYear1 and
        // isSameHalfYear2.
        List<DynamicObject> months = new ArrayList(8);
        List<DynamicObject> quarters = new ArrayList(8);
        // 上半年
        List<DynamicObject> halfYears = new ArrayList(8);
        // 下半年
        List<DynamicObject> halfYears2 = new ArrayList(8);
        List<DynamicObject> years = new ArrayList(8);
        // 按层级将期间分类
        sortPeriod(bd_periods, months, quarters, halfYears, halfYears2, years);
        // 非指标分析场景交给 PeriodTransformUtil 处理
        if (!sceneType.equals(SceneTypeEnum.INDEX_ANALYZE.getValue())) {
            // Every scene other than index analysis leaves through this call. The analysis-type
            // mapping and merge handling below apply to index analysis alone.
            PeriodTransformUtil.execTransform(dimension_source_number, months, quarters, halfYears, halfYears2, years, dtos, sceneType);
            return;
        }
        String analysis_type = statisticDimensions.getString("analysis_type");
        // Counts all loaded records across every level, not just months. So a trend request with
        // one month and one quarter has size 2 and takes the SPECIAL branch.
        int size = bd_periods.size(); // 时间维度的个数
        // Picks the scene that later helpers branch on. Comprehensive or composition analysis, or
        // trend analysis with a single period, becomes INDEX_SYNTHESIS_ANALYZE. Fluctuation
        // analysis, or trend analysis with several periods, becomes SPECIAL. Index query becomes
        // INDEX_QUERY. Any other analysis type leaves INDEX_ANALYZE unchanged. Example: trend with
        // three months gives SPECIAL, so quarters, half years and years each collapse into one
        // DTO.
        if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type) ||
                AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type) ||
                (AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type) && size == 1)) {
            sceneType = SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue();
        } else if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type) ||
                (AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type) && size > 1)) {
            sceneType = SceneTypeEnum.SPECIAL.getValue();
        } else if (AnalysisTypeEnum.INDEX_QUERY.getValue().equals(analysis_type)) {
            sceneType = SceneTypeEnum.INDEX_QUERY.getValue();
        }
        // An empty granularity or "1" means no merging and goes to currentPeriod. Any other value
        // merges consecutive periods through combinePeriod.
        String time_merge = statisticDimensions.getString("time_merge_granularity");
        if (!StringUtils.isEmpty(time_merge) && !"1".equals(time_merge)) {
            // 月/季/半年度/年合并场景
            combinePeriod(biggestDy,statisticDimensions, dimension_source_number, sceneType, dtos, months, quarters, halfYears, halfYears2, years);
        } else {
            // 不合并，按单个期间处理
            currentPeriod(biggestDy,statisticDimensions, dimension_source_number, sceneType, dtos, months, quarters, halfYears, halfYears2, years);
        }
    }

    /**
     * Builds the default selection used when the index-analysis request names no period. It maps
     * the analysis type to a scene much like execTransform does, except that trend analysis always
     * becomes SPECIAL here because there is no period count. It then emits one DTO for the month
     * that DateUtil.getLastMonthBounds derives from the current date.
     */
    private static void periodNull(JSONObject statisticDimensions,
                                   String dimension_source_number, String sceneType, List<PeriodTransformDTO> dtos) {
        String analysis_type = statisticDimensions.getString("analysis_type");
        // execTransform calls this only for the index-analysis scene, so this branch is where the
        // finer scene is chosen. An unmatched analysis type keeps INDEX_ANALYZE.
        if (sceneType.equals(SceneTypeEnum.INDEX_ANALYZE.getValue())) {
            if (AnalysisTypeEnum.COMPREHENSIVE_ANALYSIS.getValue().equals(analysis_type) ||
                    AnalysisTypeEnum.COMPOSITION_ANALYSIS.getValue().equals(analysis_type)) {
                sceneType = SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue();
            } else if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type) ||
                    AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type)) {
                sceneType = SceneTypeEnum.SPECIAL.getValue();
            } else if (AnalysisTypeEnum.INDEX_QUERY.getValue().equals(analysis_type)) {
                sceneType = SceneTypeEnum.INDEX_QUERY.getValue();
            }
        }
        // 时间维度用户没有选时，默认取上一个完整的月
        Date[] previousYearpriorPeriod = DateUtil.getLastMonthBounds(new Date());
        // The month record is matched by exact start and end dates from the period source.
        // oneStartMonthCombine then reads its id, name and number directly.
        DynamicObject dynamicObject0 = queryPeriodByStartEndTime(previousYearpriorPeriod, dimension_source_number);
        // The same record serves as the biggestDy anchor and as the single-element date list.
        // Because that list holds only this record, the DTO's current period is this month.
        oneStartMonthCombine(dynamicObject0, dimension_source_number, sceneType, Collections.singletonList(dynamicObject0), dtos,statisticDimensions);
    }


    /**
     * Non-merging path. DTOs are appended in the fixed order months, quarters, half years, years,
     * so the output order follows this call order.
     */
    private static void currentPeriod(DynamicObject biggestDy,JSONObject statisticDimensions,
                                      String dimension_source_number, String sceneType,
                                      List<PeriodTransformDTO> dtos, List<DynamicObject> months, List<DynamicObject> quarters,
                                      List<DynamicObject> halfYears, List<DynamicObject> halfYears2, List<DynamicObject> years) {
        // 每个时间维度
        monthDataCurrentPeriod(biggestDy,dimension_source_number, months, dtos, sceneType, statisticDimensions);
        quarterDataCurrentPeriod(biggestDy,dimension_source_number, quarters, dtos, sceneType, statisticDimensions);
        // Both half-year lists are merged into one. halfYearDataCurrentPeriod re-sorts the merged
        // list by start date, so first and second halves come out interleaved chronologically.
        List<DynamicObject> allHalfYears = new ArrayList(8);
        allHalfYears.addAll(halfYears);
        allHalfYears.addAll(halfYears2);
        halfYearDataCurrentPeriod(biggestDy,dimension_source_number, allHalfYears,
                dtos, sceneType, statisticDimensions);
        yearDataCurrentPeriod(biggestDy,dimension_source_number, years, dtos, sceneType, statisticDimensions);
    }

    /**
     * Merging path. Months, quarters and half years are first folded into larger periods where
     * possible. Years have nothing larger to fold into, so they take the same per-period handling
     * as in currentPeriod.
     */
    private static void combinePeriod(DynamicObject biggestDy,JSONObject statisticDimensions,
                                      String dimension_source_number, String sceneType,
                                      List<PeriodTransformDTO> dtos,
                                      List<DynamicObject> months, List<DynamicObject> quarters,
                                      List<DynamicObject> halfYears, List<DynamicObject> halfYears2,
                                      List<DynamicObject> years) {
        // 做一个时间维度组合
        // 月份有多年的情况，首先按照年分类再按照月份连续情况来区分组合
        monthDataCombine(biggestDy,dimension_source_number, months, dtos, sceneType, statisticDimensions);
        quarterDataCombine(biggestDy,dimension_source_number, quarters, dtos, sceneType, statisticDimensions);
        halfYearDataCombine(biggestDy,dimension_source_number, halfYears, halfYears2, dtos, sceneType, statisticDimensions);
        yearDataCurrentPeriod(biggestDy,dimension_source_number, years, dtos, sceneType, statisticDimensions);
    }

    /**
     * Sorts the month list in place by start date, splits it into runs of adjacent months, and
     * sends single months and longer runs to different builders. The sort mutates the caller's
     * list.
     */
    private static void monthDataCurrentPeriod(DynamicObject biggestDy,String dimension_source_number, List<DynamicObject> months,
                                               List<PeriodTransformDTO> dtos, String sceneType,
                                               JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(months)) {
            return;
        }
        //按照时间排序
        months.sort(Comparator.comparing(o -> o.getDate("startdate")));
        //从小到大排序，取出连续的整数到一个list里，最后形成一个集合[[2,3],[6,7],[10,11,12]]
        List<List<DynamicObject>> lists = extractConsecutive(months, 1);
        for (List<DynamicObject> dys : lists) {
            if (dys.size() == 1) {
                // 单个月份的处理逻辑
                singleMonthCurrentPeriod(biggestDy,dimension_source_number, sceneType, dys, dtos, statisticDimensions);
            } else {
                // 多个月份的处理逻辑
                consecutiveCurrentPeriod(biggestDy,dimension_source_number, sceneType, dys, dtos, statisticDimensions);
            }
        }
    }

    /**
     * Unlike monthDataCurrentPeriod, months are grouped by calendar year first, so a run never
     * crosses a year boundary and can be matched to a quarter, half year or year of that year.
     * Date.getYear returns years since 1900, which is only used as a grouping key here.
     */
    private static void monthDataCombine(DynamicObject biggestDy,String dimension_source_number, List<DynamicObject> months,
                                         List<PeriodTransformDTO> dtos, String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(months)) {
            return;
        }
        // Collectors.groupingBy collects into a HashMap, so the order in which years are
        // processed, and thus the order of their DTOs, is not set by date.
        Map<Integer, List<DynamicObject>> startdateByYear = months.stream().collect(Collectors.groupingBy(p -> p.getDate("startdate").getYear()));
        Collection<List<DynamicObject>> dateMonthList = startdateByYear.values();
        for (List<DynamicObject> dates : dateMonthList) {
            // 某一年的月份
            if (dates.size() == 1) {
                // 单个月份的处理逻辑
                singleMonthCurrentPeriod(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
            } else {
                // 多个月份的处理逻辑
                dates.sort(Comparator.comparing(o -> o.getDate("startdate")));
                //从小到大排序，取出连续的整数到一个list里，最后形成一个集合[[2,3],[6,7]]
                List<List<DynamicObject>> lists = extractConsecutive(dates, 1);
                // Each run from one year is handled separately. A single month gets its own DTO,
                // and a run of two or more months goes to consecutiveMonthsCombine, which may
                // replace it with a quarter, half-year, nine-month or year DTO.
                for (List<DynamicObject> dys : lists) {
                    if (dys.size() == 1) {
                        // 单个月份的处理逻辑
                        singleMonthCurrentPeriod(biggestDy,dimension_source_number, sceneType, dys, dtos, statisticDimensions);
                    } else {
                        // 多个月份的处理逻辑
                        // 判断是否是相同的季度
                        consecutiveMonthsCombine(biggestDy,dimension_source_number, sceneType, dys, dtos, statisticDimensions);
                    }
                }
            }
        }
    }

    /**
     * Decides between one DTO for the whole run and one DTO per month. Trend and fluctuation
     * analysis, and the enterprise-capability, diagnosis and tags scenes, get a single DTO listing
     * every month. All other cases, for example synthesis analysis, get a separate DTO per month.
     */
    private static void consecutiveCurrentPeriod(DynamicObject biggestDy,String dimension_source_number, String sceneType,
                                                 List<DynamicObject> dates, List<PeriodTransformDTO> dtos,
                                                 JSONObject statisticDimensions) {
        // analysis_type may be null here; the equals calls are written constant-first, so a null
        // value simply matches none of the analysis types.
        String analysis_type = statisticDimensions.getString("analysis_type");
        if (AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type)
                || AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type)
                || sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue())
                || sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())
                || sceneType.equals(SceneTypeEnum.TAGS.getValue())) {
            consecutiveSingleObj(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);// 处理单个dto
        } else {
            // 每个期间一个dto
            consecutiveMoreObj(dimension_source_number, sceneType, dates, dtos);
        }
    }

    /**
     * Builds one NONSTANDARD_SINGLE DTO per month with THIS_MONTH variation. The same-period and
     * prior-period maps are always set. Their period lists stay empty when the lookup by exact
     * dates finds no record. For the synthesis scene, an auxiliary chart is added with three fixed
     * slots.
     */
    private static void consecutiveMoreObj(String dimension_source_number, String sceneType,
                                           List<DynamicObject> dates, List<PeriodTransformDTO> dtos) {
        for (DynamicObject dynamicObject : dates) {
            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_SINGLE.getValue());
            dto.setDrawOrNot(Boolean.TRUE);
            // 组合对象
            Map<String, Object> combine = new HashMap<>(2);
            combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periods = new ArrayList(8);
            combine.put("periods", periods);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dynamicObject.getLong("id"));
            periodMap.put("name", dynamicObject.getString("name"));
            periodMap.put("number", dynamicObject.getString("number"));
            //期间
            periods.add(periodMap);
            dto.setCombine(combine);
            // 同期对象
            Map<String, Object> samePeriod = new HashMap<>(2);
            samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
            // 获取时间段，获取同期对象
            Date startdate = dynamicObject.getDate("startdate");
            samePeriod.put("periods", periodssamePeriod);
            // The previous-year range is derived from the month's start date. The record must
            // match both bounds exactly, so a period table lacking that month yields no
            // same-period entry.
            Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
            // 查询期间范围的值
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodspriorPeriod);
            }
            dto.setSamePeriod(samePeriod);
            // 环比对象
            Map<String, Object> priorPeriod = new HashMap<>(2);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periodspriorPeriod = new ArrayList(8);
            priorPeriod.put("periods", periodspriorPeriod);
            // 上一自然月
            Date[] previousYearpriorPeriod = DateUtil.getLastMonthBounds(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousYearpriorPeriod, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMappriorPeriod = new HashMap<>(3);
                periodMappriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMappriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMappriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMappriorPeriod);
            }
            // 环比
            dto.setPriorPeriod(priorPeriod);
            // 辅助图表
            if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())) {
                Map<String, Object> auxiliary = new HashMap<>(2);
                auxiliary.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
                List<Map<String, Object>> auxiliaryPeriod = new ArrayList(8);
                auxiliary.put("periods", auxiliaryPeriod);
                Map<String, Object> auxiliaryYearPeriod = new HashMap<>(3);
                auxiliaryYearPeriod.put("id", dynamicObject.getLong("id"));
                auxiliaryYearPeriod.put("name", dynamicObject.getString("name"));
                auxiliaryYearPeriod.put("number", dynamicObject.getString("number"));

                // The auxiliary list always gets three entries in the order two years back, one
                // year back, current. A lookup that misses contributes an empty map rather than
                // being dropped, so each slot keeps its position.
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                if (Objects.nonNull(dysamePeriod)) {
                    periodMapperiodspriorPeriod.put("id", dysamePeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", dysamePeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number", dysamePeriod.getString("number"));
                }
                // Starting from the previous-year range's start date, one more previous-year step
                // gives the period two years before the current month.
                Date[] lastYearBounds2 = DateUtil.getPreviousYearSamePeriodDates(previousYearSamePeriodDates[0]);
                DynamicObject lastYearDy2 = queryPeriodByStartEndTime(lastYearBounds2, dimension_source_number);
                Map<String, Object> auxiliaryYearPeriod2 = new HashMap<>(3);
                if (Objects.nonNull(lastYearDy2)) {
                    auxiliaryYearPeriod2.put("id", lastYearDy2.getLong("id"));
                    auxiliaryYearPeriod2.put("name", lastYearDy2.getString("name"));
                    auxiliaryYearPeriod2.put("number", lastYearDy2.getString("number"));
                }
                auxiliaryPeriod.add(auxiliaryYearPeriod2);
                auxiliaryPeriod.add(periodMapperiodspriorPeriod);
                auxiliaryPeriod.add(auxiliaryYearPeriod);
                dto.setAuxiliaryChart(auxiliary);
            }
            // Each month's DTO is appended as soon as it is built, so DTOs follow the run's
            // start-date order.
            dtos.add(dto);
        }
    }

    /**
     * Builds a single NONSTANDARD_UN_ONESTART DTO for a whole run of months. The combine list
     * holds every month in order. The same-period and prior-period lists get an entry only for
     * months whose lookup succeeds. So those lists can be shorter than the combine list, and their
     * positions need not line up with it.
     */
    private static void consecutiveSingleObj(DynamicObject biggestDy,String dimension_source_number, String sceneType,
                                             List<DynamicObject> dates, List<PeriodTransformDTO> dtos,
                                             JSONObject statisticDimensions) {
        PeriodTransformDTO dto = new PeriodTransformDTO();
        String analysis_type = statisticDimensions.getString("analysis_type");
        dto.setSceneType(sceneType);
        // drawOrNot is set to FALSE further down, unlike the per-month builders, which set TRUE.
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_UN_ONESTART.getValue());
        // 组合对象
        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
        List<Map<String, Object>> periods = new ArrayList(8);
        combine.put("periods", periods);
        // 期间
        dto.setCombine(combine);
        // 构造所有期间的同环比数据
        List<Map<String, Object>> common = new ArrayList(8);
        List<Map<String, Object>> priorPeriod = new ArrayList(8);
        // Two queries run per month, one for the previous-year period and one for the prior month.
        // A run of twelve months therefore issues twenty-four lookups.
        for (DynamicObject dy : dates) {
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            //期间
            periods.add(periodMap);
            // 获取时间段，获取同期对象
            Date startdate = dy.getDate("startdate");
            // 同期
            Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> commonMap = new HashMap<>(3);
                commonMap.put("id", dysamePeriod.getLong("id"));
                commonMap.put("name", dysamePeriod.getString("name"));
                commonMap.put("number", dysamePeriod.getString("number"));
                common.add(commonMap);
            }
            // 环比
            Date[] lastMonthBounds = DateUtil.getLastMonthBounds(startdate);
            DynamicObject lastMonthPeriod = queryPeriodByStartEndTime(lastMonthBounds, dimension_source_number);
            if (Objects.nonNull(lastMonthPeriod)) {
                Map<String, Object> commonMap = new HashMap<>(3);
                commonMap.put("id", lastMonthPeriod.getLong("id"));
                commonMap.put("name", lastMonthPeriod.getString("name"));
                commonMap.put("number", lastMonthPeriod.getString("number"));
                priorPeriod.add(commonMap);
            }
        }
        // The same-period map is attached whether or not any previous-year record was found. With
        // no hits, its periods list is empty.
        Map<String, Object> samePeriod = new HashMap<>(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
        samePeriod.put("periods", common);
        // 同期
        dto.setSamePeriod(samePeriod);
        // 环比
        if (!sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue())
                && !sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())
                && !sceneType.equals(SceneTypeEnum.TAGS.getValue())) {
            // For enterprise capability, diagnosis and tags, no prior-period map is set on the DTO
            // by this method; every other scene gets the collected list.
            Map<String, Object> priorPeriodMap = new HashMap<>(8);
            priorPeriodMap.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            priorPeriodMap.put("periods", priorPeriod);
            dto.setPriorPeriod(priorPeriodMap);
        }
        dto.setDrawOrNot(Boolean.FALSE);
        // 波动分析取月度期间作为辅助图表
        if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            // For fluctuation analysis, the auxiliary chart is replaced by the monthly window that
            // fluctuationAnalysis anchors on biggestDy.
            fluctuationAnalysis(dimension_source_number, dto,biggestDy);
        }
        dtos.add(dto);
    }

    /**
     * Builds one NONSTANDARD_SINGLE DTO per month with current, previous-year and prior-month
     * periods. The auxiliary chart depends on the scene. Diagnosis reuses the same-period map.
     * Synthesis scenes or trend analysis get three slots: two years back, one year back, current.
     * SPECIAL with fluctuation analysis gets the monthly window. Any other case sets no auxiliary
     * chart.
     */
    private static void singleMonthCurrentPeriod(DynamicObject biggestDy,String dimension_source_number, String sceneType,
                                                 List<DynamicObject> dates, List<PeriodTransformDTO> dtos,
                                                 JSONObject statisticDimensions) {
        // Read once and compared constant-first below, so a missing analysis type matches no
        // branch instead of failing.
        String analysis_type = statisticDimensions.getString("analysis_type");
        for (DynamicObject dynamicObject : dates) {
            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_SINGLE.getValue());
            dto.setDrawOrNot(Boolean.TRUE);
            // 组合对象
            Map<String, Object> combine = new HashMap<>(2);
            combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periods = new ArrayList(8);
            combine.put("periods", periods);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dynamicObject.getLong("id"));
            periodMap.put("name", dynamicObject.getString("name"));
            periodMap.put("number", dynamicObject.getString("number"));
            //期间
            periods.add(periodMap);
            dto.setCombine(combine);
            // 同期对象
            Map<String, Object> samePeriod = new HashMap<>(2);
            samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
            // 获取时间段，获取同期对象
            Date startdate = dynamicObject.getDate("startdate");
            samePeriod.put("periods", periodssamePeriod);
            Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
            // 查询期间范围的值
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodspriorPeriod);
            }
            dto.setSamePeriod(samePeriod);
            // 环比对象
            Map<String, Object> priorPeriod = new HashMap<>(2);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            List<Map<String, Object>> periodspriorPeriod = new ArrayList(8);
            priorPeriod.put("periods", periodspriorPeriod);
            // 上一自然月
            Date[] previousYearpriorPeriod = DateUtil.getLastMonthBounds(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousYearpriorPeriod, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMappriorPeriod = new HashMap<>(3);
                periodMappriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMappriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMappriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMappriorPeriod);
            }
            dto.setPriorPeriod(priorPeriod);
            // Diagnosis stores the very same map instance as both samePeriod and auxiliaryChart. A
            // later change to one is seen through the other.
            if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                dto.setAuxiliaryChart(samePeriod);
            } else if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())
                    || AnalysisTypeEnum.TREND_ANALYSIS.getValue().equals(analysis_type)) {
                // 综合分析，趋势分析才需要辅助图表期间
                Map<String, Object> auxiliary = new HashMap<>(2);
                // Same three-slot layout as in consecutiveMoreObj. A missed lookup leaves an empty
                // map so each slot keeps its position.
                auxiliary.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
                List<Map<String, Object>> auxiliaryPeriod = new ArrayList(8);
                auxiliary.put("periods", auxiliaryPeriod);
                Map<String, Object> auxiliaryYearPeriod = new HashMap<>(3);
                auxiliaryYearPeriod.put("id", dynamicObject.getLong("id"));
                auxiliaryYearPeriod.put("name", dynamicObject.getString("name"));
                auxiliaryYearPeriod.put("number", dynamicObject.getString("number"));

                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                if (Objects.nonNull(dysamePeriod)) {
                    periodMapperiodspriorPeriod.put("id", dysamePeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", dysamePeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number", dysamePeriod.getString("number"));
                }
                Date[] lastYearBounds2 = DateUtil.getPreviousYearSamePeriodDates(previousYearSamePeriodDates[0]);
                DynamicObject lastYearDy2 = queryPeriodByStartEndTime(lastYearBounds2, dimension_source_number);
                Map<String, Object> auxiliaryYearPeriod2 = new HashMap<>(3);
                if (Objects.nonNull(lastYearDy2)) {
                    auxiliaryYearPeriod2.put("id", lastYearDy2.getLong("id"));
                    auxiliaryYearPeriod2.put("name", lastYearDy2.getString("name"));
                    auxiliaryYearPeriod2.put("number", lastYearDy2.getString("number"));
                }
                auxiliaryPeriod.add(auxiliaryYearPeriod2);
                auxiliaryPeriod.add(periodMapperiodspriorPeriod);
                auxiliaryPeriod.add(auxiliaryYearPeriod);
                dto.setAuxiliaryChart(auxiliary);
            } else if (sceneType.equals(SceneTypeEnum.SPECIAL.getValue())) {
                // Within SPECIAL, only fluctuation analysis adds a chart. Trend analysis in
                // SPECIAL was already caught by the previous branch through its analysis-type
                // check.
                if (AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue().equals(analysis_type)) {
                    fluctuationAnalysis(dimension_source_number, dto,biggestDy);
                }
            }
            dtos.add(dto);
        }
    }

    /**
     * Folds a run of two or more adjacent months from one year into a larger standard period when
     * the matching record exists, and otherwise falls back to the month-run handling.
     * Date.getMonth is zero-based, hence the +1. Both ends are taken from start dates, so a run
     * from January to March gives startMonth 1 and endMonth 3.
     */
    private static void consecutiveMonthsCombine(DynamicObject biggestDy,String dimension_source_number, String sceneType,
                                                 List<DynamicObject> dates, List<PeriodTransformDTO> dtos,
                                                 JSONObject statisticDimensions) {
        // 判断是否为相同的季度
        Date startdate = dates.get(0).getDate("startdate");
        int startMonth = startdate.getMonth() + 1;
        int endMonth = dates.get(dates.size() - 1).getDate("startdate").getMonth() + 1;
        // 可以按照季度合并，也可以按照上半年、1-9月、全年合并
        if (startMonth == 1) {
            // January to March looks up the quarter containing January. If found, that quarter
            // record is processed through quarterDataCurrentPeriod as a one-element list. If not
            // found, the months go through consecutiveCurrentPeriod.
            if (endMonth == 3) {
                // The quarter bounds come back as LocalDate, so the LocalDate overload of
                // queryPeriodByStartEndTime is used.
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    quarterDataCurrentPeriod(biggestDy,dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    consecutiveCurrentPeriod(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                }
            } else if (endMonth == 6) {
                // January to June looks up the half year that DateUtil.getHalfYearBounds derives
                // from January, with the same fallback to month handling when no record exists.
                Date[] halfYearBounds = DateUtil.getHalfYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(halfYearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    halfYearDataCurrentPeriod(biggestDy,dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    consecutiveCurrentPeriod(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                }
            } else if (endMonth == 9) {
                // January to September is handed over as the month run itself.
                // oneToNineMonthCombine keys everything on the last month's end date, so no
                // separate nine-month record is looked up.
                oneToNineMonthCombine(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
            } else if (endMonth == 12) {
                // January to December looks up the year record and processes it as a single-year
                // list, falling back to month handling when no year record exists.
                Date[] yearBounds = DateUtil.getYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(yearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    yearDataCurrentPeriod(biggestDy,dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    consecutiveCurrentPeriod(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                }
            } else {
                // Covers runs starting in January that end in a month other than 3, 6, 9 or 12,
                // such as January to May. Within this class the method is reached only through
                // combinePeriod, whose entry check is the same, so the first branch runs here.
                String time_merge = statisticDimensions.getString("time_merge_granularity");
                if (!StringUtils.isEmpty(time_merge) && !"1".equals(time_merge)) {
                    // Emits one NONSTANDARD_ONESTART DTO whose current period is only the run's
                    // last month. For January to May, the combine list holds the May record.
                    oneStartMonthCombine(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                } else {
                    consecutiveCurrentPeriod(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
                }
            }
        } else if ((startMonth == 4 && endMonth == 6) || (startMonth == 7 && endMonth == 9) || (startMonth == 10 && endMonth == 12)) {
            // April to June, July to September and October to December are whole quarters and are
            // replaced by the quarter record when one exists.
            LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(startdate);
            DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
            if (Objects.nonNull(dynamicObject0)) {
                quarterDataCurrentPeriod(biggestDy,dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
            } else {
                consecutiveCurrentPeriod(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
            }
        } else {
            // Any other run, for example February to April, matches no standard period and keeps
            // month handling.
            consecutiveCurrentPeriod(biggestDy,dimension_source_number, sceneType, dates, dtos, statisticDimensions);
        }
    }

    /**
     * Groups quarter records by calendar year. Then it sorts each year's records and splits them
     * into adjacent runs. Single quarters keep per-quarter handling. Longer runs go to
     * consecutiveQuarters, which tries to replace them with a half-year, nine-month or year
     * period.
     */
    private static void quarterDataCombine(DynamicObject biggestDy,String dimension_source_number, List<DynamicObject> quarters, List<PeriodTransformDTO> dtos,
                                           String sceneType, JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(quarters)) {
            return;
        }
        // Keys are years since 1900 from Date.getYear, and the HashMap from groupingBy fixes no
        // year order.
        Map<Integer, List<DynamicObject>> startdateByYear = quarters.stream().collect(Collectors.groupingBy(p -> p.getDate("startdate").getYear()));
        Collection<List<DynamicObject>> dateMonthList = startdateByYear.values();
        for (List<DynamicObject> dates : dateMonthList) {
            // 某一年的季度，集合中的元素很可能存在组合情况
            if (CollectionUtils.isEmpty(dates)) {
                continue;
            }
            if (dates.size() == 1) {
                quarterDataCurrentPeriod(biggestDy,dimension_source_number, dates, dtos, sceneType, statisticDimensions);
            } else {
                dates.sort(Comparator.comparing(o -> o.getDate("startdate")));
                // With a step above 1, adjacency compares a quarter's start month with the
                // previous quarter's end month. Example: Q1 ends in March and Q2 starts in April,
                // 4 − 3 = 1, so they join one run; Q1 and Q3 do not.
                List<List<DynamicObject>> lists = extractConsecutive(dates, 3);
                for (List<DynamicObject> dys : lists) {
                    if (dys.size() == 1) {
                        quarterDataCurrentPeriod(biggestDy,dimension_source_number, dys, dtos, sceneType, statisticDimensions);
                    } else {
                        consecutiveQuarters(biggestDy,dimension_source_number, sceneType, dys, dtos, statisticDimensions);
                    }
                }

            }
        }
    }


    /**
     * Sorts in place, then emits one DTO for all quarters in the SPECIAL scene and one DTO per
     * quarter otherwise. Callers passing Collections.singletonList are unaffected, because sorting
     * that list does nothing and does not throw.
     */
    private static void quarterDataCurrentPeriod(DynamicObject biggestDy,String dimension_source_number, List<DynamicObject> quarters,
                                                 List<PeriodTransformDTO> dtos, String sceneType,
                                                 JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(quarters)) {
            return;
        }
        quarters.sort(Comparator.comparing(o -> o.getDate("startdate")));
        if (SceneTypeEnum.SPECIAL.getValue().equals(sceneType)) {
            quarterDataSingleObj(biggestDy,dimension_source_number, quarters, dtos, sceneType, statisticDimensions);
        } else {
            quarterDataMoreObj(dimension_source_number, quarters, dtos, sceneType, statisticDimensions);
        }
    }

    /**
     * One STANDARD DTO per quarter with THIS_QUARTER variation. Each holds the quarter, last
     * year's same quarter and the previous quarter, each added only when the lookup finds it. The
     * auxiliary map is always attached. Its list is filled and its variationType set only for the
     * synthesis scene; other scenes leave an empty periods list with no variation type.
     */
    private static void quarterDataMoreObj(String dimension_source_number, List<DynamicObject> quarters,
                                           List<PeriodTransformDTO> dtos, String sceneType,
                                           JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(quarters)) {
            return;
        }
        for (DynamicObject dy : quarters) {
            Date startdate = dy.getDate("startdate");// 当前季度
            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);
            Map<String, Object> combine = new HashMap<>(2);
            // 定义一个对象用来组装期间
            List<Map<String, Object>> periods = new ArrayList(8);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            // 期间
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            dto.setCombine(combine);
            // 同期
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
            // 去年同季度,startdate, enddate
            LocalDate[] lySameQuarterStartEnd = DateUtil.getLYSameQuarterStartEnd(startdate);
            // Last year's same quarter comes from DateUtil.getLYSameQuarterStartEnd on the
            // quarter's start date and must match a record's start and end exactly.
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameQuarterStartEnd, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }
            samePeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            samePeriod.put("periods", periodssamePeriod);
            // 环比
            Map<String, Object> priorPeriod = new HashMap<>(2);
            // 上季度
            List<Map<String, Object>> periodspriorPeriod = new ArrayList(8);
            LocalDate[] previousQuarterRange1 = DateUtil.getPreviousQuarterRange(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange1, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
            priorPeriod.put("periods", periodspriorPeriod);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            dto.setPriorPeriod(priorPeriod);
            dto.setSamePeriod(samePeriod);
            // The auxiliary map is attached to the DTO before its list is filled. Entries added
            // below still show up, because the DTO holds the same map.
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);

            if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())) {
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                List<Map<String, Object>> yearBeforeLastPeriod = new ArrayList(8);
                // Applying the previous-year step to last year's quarter start gives the same
                // quarter two years back.
                LocalDate[] yearBeforeLastStartEnd = DateUtil.getLYSameQuarterStartEnd(lySameQuarterStartEnd[0]);
                DynamicObject dyYearBeforeLastPeriod = queryPeriodByStartEndTime(yearBeforeLastStartEnd, dimension_source_number);
                if (Objects.nonNull(dyYearBeforeLastPeriod)) {
                    Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                    periodMapperiodssamePeriod.put("id", dyYearBeforeLastPeriod.getLong("id"));
                    periodMapperiodssamePeriod.put("name", dyYearBeforeLastPeriod.getString("name"));
                    periodMapperiodssamePeriod.put("number", dyYearBeforeLastPeriod.getString("number"));
                    yearBeforeLastPeriod.add(periodMapperiodssamePeriod);
                }
                // Unlike the month builders, entries that were not found are simply absent here.
                // The list holds up to three items in the order two years back, last year,
                // current, and may be shorter.
                periodsAuxiliaryChart.addAll(yearBeforeLastPeriod);
                periodsAuxiliaryChart.addAll(periodssamePeriod);
                periodsAuxiliaryChart.addAll(periods);
            }
            dtos.add(dto);
        }
    }


    /**
     * Builds a single STANDARD DTO covering all given quarters, used for the SPECIAL scene. The
     * combine, same-period and prior-period lists grow in step with the sorted quarters, but only
     * successful lookups add entries. No auxiliary chart is set unless the analysis is
     * fluctuation.
     */
    private static void quarterDataSingleObj(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> quarters,
                                             List<PeriodTransformDTO> dtos, String sceneType,
                                             JSONObject statisticDimensions) {
        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        dto.setDrawOrNot(Boolean.TRUE);
        dto.setSceneType(sceneType);
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList(8);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
        dto.setCombine(combine);
        Map<String, Object> samePeriod = new HashMap<>(2);
        List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
        samePeriod.put("periods", periodssamePeriod);
        dto.setSamePeriod(samePeriod);
        Map<String, Object> priorPeriod = new HashMap<>(2);
        List<Map<String, Object>> periodspriorPeriod = new ArrayList(8);
        priorPeriod.put("periods", periodspriorPeriod);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
        dto.setPriorPeriod(priorPeriod);
        for (DynamicObject dy : quarters) {
            Date startdate = dy.getDate("startdate");
            // 当前季度
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            LocalDate[] lySameQuarterStartEnd = DateUtil.getLYSameQuarterStartEnd(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameQuarterStartEnd, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }

            LocalDate[] previousQuarterRange1 = DateUtil.getPreviousQuarterRange(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange1, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
        }
        // Unlike the other checks, this compares with analysis_type as the receiver, so a missing
        // analysis type throws NullPointerException, which ends up in transform's catch block.
        String analysis_type = statisticDimensions.getString("analysis_type");
        if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            fluctuationAnalysis(dimension_source_number, dto,biggestDy);
        }
        dtos.add(dto);
    }


    /**
     * Builds one NONSTANDARD_ONESTART DTO whose current period is the last record in dates, with
     * THIS_YEAR variation. Prior-period is set only when the previous month's record exists.
     * Same-period is always set, possibly with an empty list. The auxiliary chart depends on scene
     * and analysis type, and stays an empty periods list when no branch matches.
     */
    private static void oneStartMonthCombine(DynamicObject biggestDy, String dimension_source_number, String sceneType,
                                             List<DynamicObject> dates, List<PeriodTransformDTO> dtos,
                                             JSONObject statisticDimensions) {
        // 非标时间维度(自然月的1-6、1-9)
        String analysis_type = statisticDimensions.getString("analysis_type");
        // Only the last record matters. For a January–May run it is the May record. On the default
        // path it is the single month from periodNull.
        DynamicObject endDynamicObject = dates.get(dates.size() - 1);
        Date startdate = endDynamicObject.getDate("startdate");
        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_ONESTART.getValue());
        dto.setDrawOrNot(Boolean.TRUE);
        // 组合：只有一个期间
        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> periods = new ArrayList(8);
        combine.put("periods", periods);
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id", endDynamicObject.getLong("id"));
        periodMap.put("name", endDynamicObject.getString("name"));
        periodMap.put("number", endDynamicObject.getString("number"));
        periods.add(periodMap);
        dto.setCombine(combine);
        // 环比直接上一个自然月的数据
        Date[] previousYearpriorPeriod = DateUtil.getLastMonthBounds(startdate);
        DynamicObject priorPeriodDy = queryPeriodByStartEndTime(previousYearpriorPeriod, dimension_source_number);
        // When no previous-month record exists, the DTO's prior-period field is left as it was,
        // not set to an empty map as in the other builders.
        if (Objects.nonNull(priorPeriodDy)) {
            Map<String, Object> priorPeriod = new HashMap<>(2);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            List<Map<String, Object>> priorPeriods = new ArrayList(8);
            priorPeriod.put("periods", priorPeriods);
            Map<String, Object> priorPeriodMap = new HashMap<>(3);
            priorPeriodMap.put("id", priorPeriodDy.getLong("id"));
            priorPeriodMap.put("name", priorPeriodDy.getString("name"));
            priorPeriodMap.put("number", priorPeriodDy.getString("number"));
            priorPeriods.add(priorPeriodMap);
            dto.setPriorPeriod(priorPeriod);
        }
        // 同比直接上一年度对应最后一期的同月数据
        List<Map<String, Object>> common = new ArrayList(8);
        Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
        if (Objects.nonNull(dysamePeriod)) {
            Map<String, Object> commonMap = new HashMap<>(3);
            commonMap.put("id", dysamePeriod.getLong("id"));
            commonMap.put("name", dysamePeriod.getString("name"));
            commonMap.put("number", dysamePeriod.getString("number"));
            common.add(commonMap);
        }
        Map<String, Object> samePeriod = new HashMap<>(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
        samePeriod.put("periods", periodssamePeriod);
        // The matched map is copied into a fresh list, so the same-period list and any auxiliary
        // list that also adds common are separate lists sharing the same map objects.
        periodssamePeriod.addAll(common);
        dto.setSamePeriod(samePeriod);

        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> periodsauxiliaryChart = new ArrayList(8);
        auxiliaryChart.put("periods", periodsauxiliaryChart);

        // Enterprise capability and tags chart up to five quarters before the reference month.
        // Each step starts from the previous range's first day, so they run from nearest to
        // farthest. A quarter that is not found is skipped, so fewer than five may appear.
        if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue())
                || sceneType.equals(SceneTypeEnum.TAGS.getValue())) {
            // 辅助图表：之前的五个季度
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            // The first step goes back from the month's start date. Later steps go back from the
            // start of the quarter found in the step before.
            LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(startdate);
            DynamicObject dynamicObject1 = queryPeriodByStartEndTime(previousQuarterRange, dimension_source_number);
            if (Objects.nonNull(dynamicObject1)) {
                Map<String, Object> periodMapAuxiliaryChart1 = new HashMap<>(3);
                periodMapAuxiliaryChart1.put("id", dynamicObject1.getLong("id"));
                periodMapAuxiliaryChart1.put("name", dynamicObject1.getString("name"));
                periodMapAuxiliaryChart1.put("number", dynamicObject1.getString("number"));
                periodsauxiliaryChart.add(periodMapAuxiliaryChart1);
            }
            LocalDate[] previousQuarterRange2 = DateUtil.getPreviousQuarterRange(previousQuarterRange[0]);
            DynamicObject dynamicObject2 = queryPeriodByStartEndTime(previousQuarterRange2, dimension_source_number);
            if (Objects.nonNull(dynamicObject2)) {
                Map<String, Object> periodMapAuxiliaryChart2 = new HashMap<>(3);
                periodMapAuxiliaryChart2.put("id", dynamicObject2.getLong("id"));
                periodMapAuxiliaryChart2.put("name", dynamicObject2.getString("name"));
                periodMapAuxiliaryChart2.put("number", dynamicObject2.getString("number"));
                periodsauxiliaryChart.add(periodMapAuxiliaryChart2);
            }
            LocalDate[] previousQuarterRange3 = DateUtil.getPreviousQuarterRange(previousQuarterRange2[0]);
            DynamicObject dynamicObject3 = queryPeriodByStartEndTime(previousQuarterRange3, dimension_source_number);
            if (Objects.nonNull(dynamicObject3)) {
                Map<String, Object> periodMapAuxiliaryChart3 = new HashMap<>(3);
                periodMapAuxiliaryChart3.put("id", dynamicObject3.getLong("id"));
                periodMapAuxiliaryChart3.put("name", dynamicObject3.getString("name"));
                periodMapAuxiliaryChart3.put("number", dynamicObject3.getString("number"));
                periodsauxiliaryChart.add(periodMapAuxiliaryChart3);
            }
            LocalDate[] previousQuarterRange4 = DateUtil.getPreviousQuarterRange(previousQuarterRange3[0]);
            DynamicObject dynamicObject4 = queryPeriodByStartEndTime(previousQuarterRange4, dimension_source_number);
            if (Objects.nonNull(dynamicObject4)) {
                Map<String, Object> periodMapAuxiliaryChart4 = new HashMap<>(3);
                periodMapAuxiliaryChart4.put("id", dynamicObject4.getLong("id"));
                periodMapAuxiliaryChart4.put("name", dynamicObject4.getString("name"));
                periodMapAuxiliaryChart4.put("number", dynamicObject4.getString("number"));
                periodsauxiliaryChart.add(periodMapAuxiliaryChart4);
            }
            LocalDate[] previousQuarterRange5 = DateUtil.getPreviousQuarterRange(previousQuarterRange4[0]);
            DynamicObject dynamicObject5 = queryPeriodByStartEndTime(previousQuarterRange5, dimension_source_number);
            if (Objects.nonNull(dynamicObject5)) {
                Map<String, Object> periodMapAuxiliaryChart5 = new HashMap<>(3);
                periodMapAuxiliaryChart5.put("id", dynamicObject5.getLong("id"));
                periodMapAuxiliaryChart5.put("name", dynamicObject5.getString("name"));
                periodMapAuxiliaryChart5.put("number", dynamicObject5.getString("number"));
                periodsauxiliaryChart.add(periodMapAuxiliaryChart5);
            }
        } else if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            // Diagnosis reuses the previous-year entry as its chart, under THIS_YEAR variation.
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            periodsauxiliaryChart.addAll(common);
        } else if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            // This branch is reached only when the scene is not enterprise capability, tags or
            // diagnosis. analysis_type is the receiver here, so a null analysis type would throw
            // at this point.
            fluctuationAnalysis(dimension_source_number, dto,biggestDy);
        } else if (analysis_type.equals(AnalysisTypeEnum.TREND_ANALYSIS.getValue())
                || sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())) {
            // Three slots: two years back, last year, current. The first slot is always present,
            // empty when not found. The second appears only when last year's record exists.
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            //辅助图表期间：上2年同期，上一年同期，本期。
            Date[] theYearBeforeLastDates = DateUtil.getPreviousYearSamePeriodDates(previousYearSamePeriodDates[0]);
            // One more previous-year step from last year's range start reaches the same month two
            // years before.
            DynamicObject theYearBeforeLastDy = queryPeriodByStartEndTime(theYearBeforeLastDates, dimension_source_number);
            Map<String, Object> commonMap = new HashMap<>(3);
            if (Objects.nonNull(theYearBeforeLastDy)) {
                commonMap.put("id", theYearBeforeLastDy.getLong("id"));
                commonMap.put("name", theYearBeforeLastDy.getString("name"));
                commonMap.put("number", theYearBeforeLastDy.getString("number"));
            }
            // 上2年同期
            periodsauxiliaryChart.add(commonMap);
            // 上一年同期
            periodsauxiliaryChart.addAll(common);
            // 本期对应的数据
            periodsauxiliaryChart.addAll(periods);
        }
        // Exactly one DTO is appended per call, whatever branch built the auxiliary chart.
        dtos.add(dto);
    }


    /**
     * Builds one STANDARD DTO for a January-to-September span with THIS_YEAR variation, keyed on
     * the last record's end date. The current period is that record alone. The comparison periods
     * are the previous-year period and the previous month. The auxiliary chart depends on the
     * scene. From consecutiveMonthsCombine the last record is the September month. From
     * consecutiveQuarters it is the month ending where the last quarter ends.
     */
    private static void oneToNineMonthCombine(DynamicObject biggestDy, String dimension_source_number, String sceneType,
                                              List<DynamicObject> dates, List<PeriodTransformDTO> dtos,
                                              JSONObject statisticDimensions) {
        // 当前期间、同期、环比、上上一年期间(适用辅助图表)
        DynamicObject dy = dates.get(dates.size() - 1);
        // The end date, not the start date as in the month builders, is passed to the DateUtil
        // range helpers below.
        Date enddate = dy.getDate("enddate");
        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        dto.setDrawOrNot(Boolean.TRUE);
        // 本期组合对象
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList(8);
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id", dy.getLong("id"));
        periodMap.put("name", dy.getString("name"));
        periodMap.put("number", dy.getString("number"));
        periods.add(periodMap);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setCombine(combine);
        // 同期对象
        Map<String, Object> samePeriod = new HashMap<>(2);
        dto.setSamePeriod(samePeriod);
        List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
        // 去年同期
        Date[] lySameMonthStartEnd = DateUtil.getPreviousYearSamePeriodDates(enddate);
        // The previous-year record is matched by both exact bounds and added only when found.
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameMonthStartEnd, dimension_source_number);
        if (Objects.nonNull(dysamePeriod)) {
            Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
            periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
            periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
            periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
            periodssamePeriod.add(periodMapperiodssamePeriod);
        }
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        samePeriod.put("periods", periodssamePeriod);
        // 环比：上一自然月
        Map<String, Object> priorPeriod = new HashMap<>(2);
        List<Map<String, Object>> periodspriorPeriod = new ArrayList(8);
        Date[] previousYearpriorPeriod = DateUtil.getLastMonthBounds(enddate);
        DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousYearpriorPeriod, dimension_source_number);
        if (Objects.nonNull(dypriorPeriod)) {
            Map<String, Object> priorPeriodMap = new HashMap<>(3);
            priorPeriodMap.put("id", dypriorPeriod.getLong("id"));
            priorPeriodMap.put("name", dypriorPeriod.getString("name"));
            priorPeriodMap.put("number", dypriorPeriod.getString("number"));
            periodspriorPeriod.add(priorPeriodMap);
        }
        priorPeriod.put("periods", periodspriorPeriod);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setPriorPeriod(priorPeriod);
        // 辅助图表
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList(8);
        auxiliaryChart.put("periods", periodsAuxiliaryChart);

        String analysis_type = statisticDimensions.getString("analysis_type");
        // Synthesis scenes and trend analysis get three entries: two years back, always present
        // and empty when missing; then the prior-period list, which holds the previous month if
        // found; then the current record.
        if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())
                || analysis_type.equals(AnalysisTypeEnum.TREND_ANALYSIS.getValue())) {
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            // 上上一年同期数据
            Date[] theYearBeforeLastDates = DateUtil.getPreviousYearSamePeriodDates(lySameMonthStartEnd[0]);
            // The two-years-back date comes from a second previous-year step from the first
            // range's start date.
            DynamicObject theYearBeforeLastDy = queryPeriodByStartEndTime(theYearBeforeLastDates, dimension_source_number);
            Map<String, Object> commonMap = new HashMap<>(3);
            if (Objects.nonNull(theYearBeforeLastDy)) {
                commonMap.put("id", theYearBeforeLastDy.getLong("id"));
                commonMap.put("name", theYearBeforeLastDy.getString("name"));
                commonMap.put("number", theYearBeforeLastDy.getString("number"));
            }
            // This slot is filled by the prior-period list built above, not the same-period list.
            periodsAuxiliaryChart.add(commonMap);
            // 环比期间
            periodsAuxiliaryChart.addAll(periodspriorPeriod);
            // 本期
            periodsAuxiliaryChart.addAll(periods);
        } else if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            // Fluctuation analysis replaces the auxiliary map with the monthly window around
            // biggestDy.
            fluctuationAnalysis(dimension_source_number, dto,biggestDy);
        } else if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue())) {
            // Enterprise capability charts the quarter containing the end date and up to four
            // quarters before it, nearest first, skipping any not found.
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            // 本季度
            LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(enddate);
            // The current quarter's start date is the seed for walking back. Each later step
            // starts from the range found before it.
            DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
            if (Objects.nonNull(dynamicObject0)) {
                Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                periodMapAuxiliaryChart.put("id", dynamicObject0.getLong("id"));
                periodMapAuxiliaryChart.put("name", dynamicObject0.getString("name"));
                periodMapAuxiliaryChart.put("number", dynamicObject0.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart);
            }
            // 上一季度
            LocalDate[] quarterStartAndEnd1 = DateUtil.getPreviousQuarterRange(quarterStartAndEnd[0]);
            DynamicObject dynamicObject1 = queryPeriodByStartEndTime(quarterStartAndEnd1, dimension_source_number);
            if (Objects.nonNull(dynamicObject1)) {
                Map<String, Object> periodMapAuxiliaryChart1 = new HashMap<>(3);
                periodMapAuxiliaryChart1.put("id", dynamicObject1.getLong("id"));
                periodMapAuxiliaryChart1.put("name", dynamicObject1.getString("name"));
                periodMapAuxiliaryChart1.put("number", dynamicObject1.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart1);
            }
            // 上2季度
            LocalDate[] previousQuarterRange2 = DateUtil.getPreviousQuarterRange(quarterStartAndEnd1[0]);
            DynamicObject dynamicObject2 = queryPeriodByStartEndTime(previousQuarterRange2, dimension_source_number);
            if (Objects.nonNull(dynamicObject2)) {
                Map<String, Object> periodMapAuxiliaryChart2 = new HashMap<>(3);
                periodMapAuxiliaryChart2.put("id", dynamicObject2.getLong("id"));
                periodMapAuxiliaryChart2.put("name", dynamicObject2.getString("name"));
                periodMapAuxiliaryChart2.put("number", dynamicObject2.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart2);
            }
            // 上3季度
            LocalDate[] previousQuarterRange3 = DateUtil.getPreviousQuarterRange(previousQuarterRange2[0]);
            DynamicObject dynamicObject3 = queryPeriodByStartEndTime(previousQuarterRange3, dimension_source_number);
            if (Objects.nonNull(dynamicObject3)) {
                Map<String, Object> periodMapAuxiliaryChart3 = new HashMap<>(3);
                periodMapAuxiliaryChart3.put("id", dynamicObject3.getLong("id"));
                periodMapAuxiliaryChart3.put("name", dynamicObject3.getString("name"));
                periodMapAuxiliaryChart3.put("number", dynamicObject3.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart3);
            }
            // 上4季度
            LocalDate[] previousQuarterRange4 = DateUtil.getPreviousQuarterRange(previousQuarterRange3[0]);
            DynamicObject dynamicObject4 = queryPeriodByStartEndTime(previousQuarterRange4, dimension_source_number);
            if (Objects.nonNull(dynamicObject4)) {
                Map<String, Object> periodMapAuxiliaryChart4 = new HashMap<>(3);
                periodMapAuxiliaryChart4.put("id", dynamicObject4.getLong("id"));
                periodMapAuxiliaryChart4.put("name", dynamicObject4.getString("name"));
                periodMapAuxiliaryChart4.put("number", dynamicObject4.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart4);
            }
        } else if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            // Diagnosis shows only the prior-period list, under THIS_QUARTER variation.
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            //辅助图表数据：环比期间。
            periodsAuxiliaryChart.addAll(periodspriorPeriod);
        }
        dtos.add(dto);
    }


    /**
     * Sorts the half-year records in place. The SPECIAL scene gets one combined DTO; all other
     * scenes get one DTO per half year. Empty input returns without adding anything.
     */
    private static void halfYearDataCurrentPeriod(DynamicObject biggestDy,
                                                  String dimension_source_number, List<DynamicObject> halfYears,
                                                  List<PeriodTransformDTO> dtos, String sceneType,
                                                  JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(halfYears)) {
            return;
        }
        halfYears.sort(Comparator.comparing(o -> o.getDate("startdate")));
        if (SceneTypeEnum.SPECIAL.getValue().equals(sceneType)) {
            halfYearDataSingleObj(biggestDy,dimension_source_number, halfYears,
                    dtos, sceneType, statisticDimensions);
        } else {
            halfYearDataMoreObj(dimension_source_number, halfYears, dtos, sceneType,
                    statisticDimensions);
        }
    }


    /**
     * Builds one STANDARD DTO covering all given half years with THIS_YEAR variation. The
     * previous-year half year and the preceding half year are derived from each record's end date
     * and added only when found.
     */
    private static void halfYearDataSingleObj(DynamicObject biggestDy,
                                              String dimension_source_number, List<DynamicObject> halfYears,
                                              List<PeriodTransformDTO> dtos, String sceneType,
                                              JSONObject statisticDimensions) {
        String analysis_type = statisticDimensions.getString("analysis_type");
        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        dto.setDrawOrNot(Boolean.TRUE);
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList(8);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setCombine(combine);
        Map<String, Object> samePeriod = new HashMap<>(2);
        List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        samePeriod.put("periods", periodssamePeriod);
        dto.setSamePeriod(samePeriod);
        Map<String, Object> priorPeriod = new HashMap<>(2);
        List<Map<String, Object>> periodspriorPeriod = new ArrayList(8);
        priorPeriod.put("periods", periodspriorPeriod);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setPriorPeriod(priorPeriod);
        for (DynamicObject dy : halfYears) {
            Date enddate = dy.getDate("enddate");
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            LocalDate[] lySameQuarterStartEnd = DateUtil.getPreviousYearHalfYearDates(enddate);
            // 查询去年同期半年数据
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameQuarterStartEnd, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }
            // 环比：上一个半年
            LocalDate[] previousQuarterRange1 = DateUtil.getPreviousHalfYearDates(enddate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange1, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
            // This runs inside the loop. Each call replaces the auxiliary map with one built from
            // the same biggestDy, so the outcome matches a single call, at the cost of one query
            // per half year.
            if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
                fluctuationAnalysis(dimension_source_number, dto,biggestDy);
            }
        }
        dtos.add(dto);
    }

    /**
     * One STANDARD DTO per half year with THIS_YEAR variation, carrying the previous-year and
     * preceding half years. The auxiliary chart depends on the scene. Synthesis uses the half year
     * before the preceding one, the preceding one and the current one. Diagnosis uses the previous
     * quarter. Enterprise capability and tags use the current and four earlier quarters. Any other
     * scene gets an empty list.
     */
    private static void halfYearDataMoreObj(String dimension_source_number,
                                            List<DynamicObject> halfYears, List<PeriodTransformDTO> dtos, String sceneType,
                                            JSONObject statisticDimensions) {
        for (DynamicObject dy : halfYears) {
            Date enddate = dy.getDate("enddate");
            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);
            Map<String, Object> combine = new HashMap<>(2);
            // 定义一个对象用来组装期间
            List<Map<String, Object>> periods = new ArrayList(8);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            // 期间
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            dto.setCombine(combine);
            // 同期
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
            // 去年同期半年
            LocalDate[] lySameQuarterStartEnd = DateUtil.getPreviousYearHalfYearDates(enddate);
            // Uses the range from getPreviousYearHalfYearDates on the half year's end date,
            // matched on both bounds.
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(lySameQuarterStartEnd, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> periodMapperiodssamePeriod = new HashMap<>(3);
                periodMapperiodssamePeriod.put("id", dysamePeriod.getLong("id"));
                periodMapperiodssamePeriod.put("name", dysamePeriod.getString("name"));
                periodMapperiodssamePeriod.put("number", dysamePeriod.getString("number"));
                periodssamePeriod.add(periodMapperiodssamePeriod);
            }
            samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            samePeriod.put("periods", periodssamePeriod);
            // 环比
            Map<String, Object> priorPeriod = new HashMap<>(2);
            // 上一个半年
            List<Map<String, Object>> periodspriorPeriod = new ArrayList(8);
            LocalDate[] previousQuarterRange1 = DateUtil.getPreviousHalfYearDates(enddate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange1, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
            priorPeriod.put("periods", periodspriorPeriod);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            dto.setPriorPeriod(priorPeriod);
            dto.setSamePeriod(samePeriod);
            // Attached before filling, so the branches below still update the chart held by the
            // DTO.
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);
            if (!sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue()) && !sceneType.equals(SceneTypeEnum.TAGS.getValue())) {
                if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())) {
                    // 再上一个半年的数据
                    auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
                    // previousQuarterRange1 holds the preceding half year's bounds at this point.
                    // One more step back from its start gives the half year before that, whose
                    // slot is kept even when empty.
                    LocalDate[] theYearBeforeLast = DateUtil.getPreviousHalfYearDates(previousQuarterRange1[0]);
                    DynamicObject theYearBeforeLastPeriod = queryPeriodByStartEndTime(theYearBeforeLast, dimension_source_number);
                    Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                    if (Objects.nonNull(theYearBeforeLastPeriod)) {
                        periodMapperiodspriorPeriod.put("id", theYearBeforeLastPeriod.getLong("id"));
                        periodMapperiodspriorPeriod.put("name", theYearBeforeLastPeriod.getString("name"));
                        periodMapperiodspriorPeriod.put("number", theYearBeforeLastPeriod.getString("number"));
                    }
                    // Order is oldest first: the half year two steps back, the preceding half year
                    // if found, then the current one.
                    periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
                    periodsAuxiliaryChart.addAll(periodspriorPeriod);
                    periodsAuxiliaryChart.addAll(periods);
                } else if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                    // 上一季度数据
                    auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                    List<Map<String, Object>> beforePeriod = new ArrayList(8);
                    // The variable is reused for the previous-quarter bounds. The prior-period
                    // list was already attached to the DTO, so this reassignment leaves it
                    // unchanged.
                    previousQuarterRange1 = DateUtil.getPreviousQuarterRange(enddate);
                    dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange1, dimension_source_number);
                    if (Objects.nonNull(dypriorPeriod)) {
                        Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                        periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                        periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                        periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                        beforePeriod.add(periodMapperiodspriorPeriod);
                    }
                    periodsAuxiliaryChart.addAll(beforePeriod);
                }
            } else {
                // Enterprise capability and tags: the quarter containing the half year's end date,
                // then up to four earlier quarters. Each step starts from the previous range's
                // first day. Missing quarters are skipped.
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                // 本季度
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(enddate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                    periodMapAuxiliaryChart.put("id", dynamicObject0.getLong("id"));
                    periodMapAuxiliaryChart.put("name", dynamicObject0.getString("name"));
                    periodMapAuxiliaryChart.put("number", dynamicObject0.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart);
                }
                // 上一季度
                LocalDate[] quarterStartAndEnd1 = DateUtil.getPreviousQuarterRange(quarterStartAndEnd[0]);
                DynamicObject dynamicObject1 = queryPeriodByStartEndTime(quarterStartAndEnd1, dimension_source_number);
                if (Objects.nonNull(dynamicObject1)) {
                    Map<String, Object> periodMapAuxiliaryChart1 = new HashMap<>(3);
                    periodMapAuxiliaryChart1.put("id", dynamicObject1.getLong("id"));
                    periodMapAuxiliaryChart1.put("name", dynamicObject1.getString("name"));
                    periodMapAuxiliaryChart1.put("number", dynamicObject1.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart1);
                }
                // 上2季度
                LocalDate[] previousQuarterRange2 = DateUtil.getPreviousQuarterRange(quarterStartAndEnd1[0]);
                DynamicObject dynamicObject2 = queryPeriodByStartEndTime(previousQuarterRange2, dimension_source_number);
                if (Objects.nonNull(dynamicObject2)) {
                    Map<String, Object> periodMapAuxiliaryChart2 = new HashMap<>(3);
                    periodMapAuxiliaryChart2.put("id", dynamicObject2.getLong("id"));
                    periodMapAuxiliaryChart2.put("name", dynamicObject2.getString("name"));
                    periodMapAuxiliaryChart2.put("number", dynamicObject2.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart2);
                }
                // 上3季度
                LocalDate[] previousQuarterRange3 = DateUtil.getPreviousQuarterRange(previousQuarterRange2[0]);
                DynamicObject dynamicObject3 = queryPeriodByStartEndTime(previousQuarterRange3, dimension_source_number);
                if (Objects.nonNull(dynamicObject3)) {
                    Map<String, Object> periodMapAuxiliaryChart3 = new HashMap<>(3);
                    periodMapAuxiliaryChart3.put("id", dynamicObject3.getLong("id"));
                    periodMapAuxiliaryChart3.put("name", dynamicObject3.getString("name"));
                    periodMapAuxiliaryChart3.put("number", dynamicObject3.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart3);
                }
                // 上4季度
                LocalDate[] previousQuarterRange4 = DateUtil.getPreviousQuarterRange(previousQuarterRange3[0]);
                DynamicObject dynamicObject4 = queryPeriodByStartEndTime(previousQuarterRange4, dimension_source_number);
                if (Objects.nonNull(dynamicObject4)) {
                    Map<String, Object> periodMapAuxiliaryChart4 = new HashMap<>(3);
                    periodMapAuxiliaryChart4.put("id", dynamicObject4.getLong("id"));
                    periodMapAuxiliaryChart4.put("name", dynamicObject4.getString("name"));
                    periodMapAuxiliaryChart4.put("number", dynamicObject4.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart4);
                }
            }
            dtos.add(dto);
        }
    }


    /**
     * Merges both half-year lists and groups them by calendar year. A lone half year keeps
     * per-half-year handling. Sorted runs within a year go to consecutiveYears, which swaps in the
     * year record when a run spans January to December.
     */
    private static void halfYearDataCombine(DynamicObject biggestDy,String dimension_source_number, List<DynamicObject> halfYearsUp,
                                            List<DynamicObject> halfYearsDown, List<PeriodTransformDTO> dtos,
                                            String sceneType, JSONObject statisticDimensions) {
        List<DynamicObject> allHalfYears = new ArrayList(8);
        if (!CollectionUtils.isEmpty(halfYearsUp)) {
            allHalfYears.addAll(halfYearsUp);
        }
        if (!CollectionUtils.isEmpty(halfYearsDown)) {
            allHalfYears.addAll(halfYearsDown);
        }
        // Returns without output when both lists are empty or null.
        if (CollectionUtils.isEmpty(allHalfYears)) {
            return;
        }
        Map<Integer, List<DynamicObject>> startdateByYear = allHalfYears.stream().collect(Collectors.groupingBy(p -> p.getDate("startdate").getYear()));
        Collection<List<DynamicObject>> dateMonthList = startdateByYear.values();
        for (List<DynamicObject> dates : dateMonthList) {
            // 某一年的半年
            if (CollectionUtils.isEmpty(dates)) {
                continue;
            }
            if (dates.size() == 1) {
                halfYearDataCurrentPeriod(biggestDy,dimension_source_number, dates, dtos, sceneType, statisticDimensions);
            } else {
                dates.sort(Comparator.comparing(o -> o.getDate("startdate")));
                // Step 6 is above 1, so adjacency means the next start month is one more than the
                // previous end month. Example: first half ends June (6), second starts July (7), 7
                // − 6 = 1, one run. Each run, single-element ones included, is sent to
                // consecutiveYears.
                List<List<DynamicObject>> lists = extractConsecutive(dates, 6);
                for (List<DynamicObject> dys : lists) {
                    consecutiveYears(biggestDy,dimension_source_number, sceneType, dys, dtos, statisticDimensions);
                }
            }
        }
    }


    /**
     * Sorts in place. The SPECIAL scene gets one DTO for all years; other scenes get one per year.
     * A one-element singletonList from the merge paths sorts without error.
     */
    private static void yearDataCurrentPeriod(DynamicObject biggestDy,String dimension_source_number, List<DynamicObject> years,
                                              List<PeriodTransformDTO> dtos, String sceneType,
                                              JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(years)) {
            return;
        }
        years.sort(Comparator.comparing(o -> o.getDate("startdate")));
        if (SceneTypeEnum.SPECIAL.getValue().equals(sceneType)) {
            yearDataSingleObj(biggestDy,dimension_source_number, years, dtos, sceneType, statisticDimensions);
        } else {
            yearDataMoreObj(biggestDy,dimension_source_number, years, dtos, sceneType, statisticDimensions);
        }
    }

    /**
     * Builds one STANDARD DTO for all given years. A single list is attached as both the
     * same-period and the prior-period periods, so the previous year's record serves as both
     * comparisons and any addition shows in both. Fluctuation analysis also gets the monthly
     * window.
     */
    private static void yearDataSingleObj(DynamicObject biggestDy, String dimension_source_number, List<DynamicObject> years,
                                          List<PeriodTransformDTO> dtos, String sceneType,
                                          JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(years)) {
            return;
        }
        String analysis_type = statisticDimensions.getString("analysis_type");
        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        dto.setDrawOrNot(Boolean.TRUE);
        Map<String, Object> combine = new HashMap<>(2);
        List<Map<String, Object>> periods = new ArrayList(8);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setCombine(combine);
        List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
        Map<String, Object> samePeriod = new HashMap<>(2);
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        samePeriod.put("periods", periodssamePeriod);
        Map<String, Object> priorPeriod = new HashMap<>(2);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        // The same list instance as the same-period list, not a copy.
        priorPeriod.put("periods", periodssamePeriod);
        dto.setSamePeriod(samePeriod);
        dto.setPriorPeriod(priorPeriod);
        for (DynamicObject dy : years) {
            Date startdate = dy.getDate("startdate");
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            // 上一年度，同期和环比共用
            Date[] lastYearBounds1 = DateUtil.getLastYearBounds(startdate);
            // Previous-year bounds come from DateUtil.getLastYearBounds on the year's start date.
            // A hit is added once but appears under both comparisons.
            DynamicObject dypriorPeriod1 = queryPeriodByStartEndTime(lastYearBounds1, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod1)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod1.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod1.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod1.getString("number"));
                periodssamePeriod.add(periodMapperiodspriorPeriod);
            }
        }
        if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
            fluctuationAnalysis(dimension_source_number, dto,biggestDy);
        }
        dtos.add(dto);
    }

    /**
     * One STANDARD DTO per year, with the previous year as both same-period and prior-period
     * through a shared list. The auxiliary chart depends on scene and analysis type. Synthesis or
     * trend uses two years back, the previous year and the current year. Diagnosis uses the
     * previous quarter. Fluctuation uses the monthly window. Enterprise capability and tags use
     * the current quarter and four before. Any other case gets an empty list.
     */
    private static void yearDataMoreObj(DynamicObject biggestDy,String dimension_source_number, List<DynamicObject> years,
                                        List<PeriodTransformDTO> dtos, String sceneType,
                                        JSONObject statisticDimensions) {
        if (CollectionUtils.isEmpty(years)) {
            return;
        }
        String analysis_type = statisticDimensions.getString("analysis_type");
        for (DynamicObject dy : years) {
            Date startdate = dy.getDate("startdate");
            Date enddate = dy.getDate("enddate");
            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);
            Map<String, Object> combine = new HashMap<>(2);
            // 定义一个对象用来组装期间
            List<Map<String, Object>> periods = new ArrayList(8);
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            // 期间
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            dto.setCombine(combine);
            // 同期
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList(8);
            // 去年同期数据
            Date[] lastYearBounds1 = DateUtil.getLastYearBounds(startdate);
            DynamicObject dypriorPeriod1 = queryPeriodByStartEndTime(lastYearBounds1, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod1)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod1.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod1.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod1.getString("number"));
                periodssamePeriod.add(periodMapperiodspriorPeriod);
            }
            samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            samePeriod.put("periods", periodssamePeriod);
            Map<String, Object> priorPeriod = new HashMap<>(2);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            // Shared with samePeriod, as in yearDataSingleObj.
            priorPeriod.put("periods", periodssamePeriod);
            dto.setSamePeriod(samePeriod);
            dto.setPriorPeriod(priorPeriod);
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);
            if (sceneType.equals(SceneTypeEnum.INDEX_SYNTHESIS_ANALYZE.getValue())
                    || analysis_type.equals(AnalysisTypeEnum.TREND_ANALYSIS.getValue())) {
                // 上上一年数据和上一年度的同环比数据
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
                // A second getLastYearBounds step from the previous year's start date reaches two
                // years back. Its slot is kept even when no record matches.
                Date[] lastLastYearBounds1 = DateUtil.getLastYearBounds(lastYearBounds1[0]);
                DynamicObject dypriorPeriodLastLast = queryPeriodByStartEndTime(lastLastYearBounds1, dimension_source_number);
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                if (Objects.nonNull(dypriorPeriodLastLast)) {
                    periodMapperiodspriorPeriod.put("id", dypriorPeriodLastLast.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", dypriorPeriodLastLast.getString("name"));
                    periodMapperiodspriorPeriod.put("number", dypriorPeriodLastLast.getString("number"));
                }
                periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
                periodsAuxiliaryChart.addAll(periodssamePeriod);
                // The same map instance that sits in the combine list is reused as the last
                // auxiliary entry.
                periodsAuxiliaryChart.add(periodMap);
            } else if (!sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue())
                    && !sceneType.equals(SceneTypeEnum.TAGS.getValue())) {
                // Reached for scenes other than enterprise capability and tags when the first
                // branch did not match. Diagnosis takes the quarter before the year's end date.
                // Otherwise only fluctuation analysis adds anything; for the rest the chart stays
                // empty and has no variation type.
                if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
                    // 辅助图表数据：环比上一季度。
                    LocalDate[] lastQuarterBounds = DateUtil.getPreviousQuarterRange(enddate);
                    DynamicObject lastQuarterPeriod = queryPeriodByStartEndTime(lastQuarterBounds, dimension_source_number);
                    if (Objects.nonNull(lastQuarterPeriod)) {
                        Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                        periodMapperiodspriorPeriod.put("id", lastQuarterPeriod.getLong("id"));
                        periodMapperiodspriorPeriod.put("name", lastQuarterPeriod.getString("name"));
                        periodMapperiodspriorPeriod.put("number", lastQuarterPeriod.getString("number"));
                        //上一季度
                        periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
                    }
                    auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                } else if (analysis_type.equals(AnalysisTypeEnum.FLUCTUATION_ANALYSIS.getValue())) {
                    fluctuationAnalysis(dimension_source_number, dto,biggestDy);
                }
            } else {
                //辅助图表期间：本季度及之前的四个季度。
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                // The walk starts at the quarter containing the year's end date. It then steps
                // back four times from each found range's first day, skipping quarters that have
                // no record.
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(enddate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                    periodMapAuxiliaryChart.put("id", dynamicObject0.getLong("id"));
                    periodMapAuxiliaryChart.put("name", dynamicObject0.getString("name"));
                    periodMapAuxiliaryChart.put("number", dynamicObject0.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart);
                }
                LocalDate[] quarterStartAndEnd1 = DateUtil.getPreviousQuarterRange(quarterStartAndEnd[0]);
                DynamicObject dynamicObject1 = queryPeriodByStartEndTime(quarterStartAndEnd1, dimension_source_number);
                if (Objects.nonNull(dynamicObject1)) {
                    Map<String, Object> periodMapAuxiliaryChart1 = new HashMap<>(3);
                    periodMapAuxiliaryChart1.put("id", dynamicObject1.getLong("id"));
                    periodMapAuxiliaryChart1.put("name", dynamicObject1.getString("name"));
                    periodMapAuxiliaryChart1.put("number", dynamicObject1.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart1);
                }
                LocalDate[] previousQuarterRange2 = DateUtil.getPreviousQuarterRange(quarterStartAndEnd1[0]);
                DynamicObject dynamicObject2 = queryPeriodByStartEndTime(previousQuarterRange2, dimension_source_number);
                if (Objects.nonNull(dynamicObject2)) {
                    Map<String, Object> periodMapAuxiliaryChart2 = new HashMap<>(3);
                    periodMapAuxiliaryChart2.put("id", dynamicObject2.getLong("id"));
                    periodMapAuxiliaryChart2.put("name", dynamicObject2.getString("name"));
                    periodMapAuxiliaryChart2.put("number", dynamicObject2.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart2);
                }
                LocalDate[] previousQuarterRange3 = DateUtil.getPreviousQuarterRange(previousQuarterRange2[0]);
                DynamicObject dynamicObject3 = queryPeriodByStartEndTime(previousQuarterRange3, dimension_source_number);
                if (Objects.nonNull(dynamicObject3)) {
                    Map<String, Object> periodMapAuxiliaryChart3 = new HashMap<>(3);
                    periodMapAuxiliaryChart3.put("id", dynamicObject3.getLong("id"));
                    periodMapAuxiliaryChart3.put("name", dynamicObject3.getString("name"));
                    periodMapAuxiliaryChart3.put("number", dynamicObject3.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart3);
                }
                LocalDate[] previousQuarterRange4 = DateUtil.getPreviousQuarterRange(previousQuarterRange3[0]);
                DynamicObject dynamicObject4 = queryPeriodByStartEndTime(previousQuarterRange4, dimension_source_number);
                if (Objects.nonNull(dynamicObject4)) {
                    Map<String, Object> periodMapAuxiliaryChart4 = new HashMap<>(3);
                    periodMapAuxiliaryChart4.put("id", dynamicObject4.getLong("id"));
                    periodMapAuxiliaryChart4.put("name", dynamicObject4.getString("name"));
                    periodMapAuxiliaryChart4.put("number", dynamicObject4.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart4);
                }
            }
            dtos.add(dto);
        }
    }


    /**
     * Sorts each record into a level list by its hierarchical code: "1" year, "2" half year, "3"
     * quarter, "4" month. Records with any other code are ignored. A null code makes the string
     * switch throw NullPointerException, which transform logs.
     */
    private static void sortPeriod(DynamicObjectCollection bd_periods, List<DynamicObject> months, List<DynamicObject> quarters, List<DynamicObject> halfYears, List<DynamicObject> halfYears2, List<DynamicObject> years) {
        for (DynamicObject dy : bd_periods) {
            Date startdate = dy.getDate("startdate");
            Date enddate = dy.getDate("enddate");
            String hierarchical = dy.getString("hierarchical");
            switch (hierarchical) {
                case "1": // 年
                    years.add(dy);
                    break;
                case "2": // 半年
                    // A half-year record is kept only if DateUtil.isSameHalfYear1 or
                    // isSameHalfYear2 accepts its start and end dates. One that neither accepts is
                    // dropped without a log.
                    boolean sameHalfYear = DateUtil.isSameHalfYear1(startdate, enddate);
                    if (sameHalfYear) {
                        halfYears.add(dy);
                    } else {
                        boolean sameHalfYear2 = DateUtil.isSameHalfYear2(startdate, enddate);
                        if (sameHalfYear2) {
                            halfYears2.add(dy);
                        }
                    }
                    break;
                case "3":// 季度
                    quarters.add(dy);
                    break;
                case "4":// 月
                    months.add(dy);
                    break;
                default:
            }
        }
    }


    /**
     * 波动分析的期间
     *
     * @param dimension_source_number
     * @param dto
     */
    private static void fluctuationAnalysis(String dimension_source_number, PeriodTransformDTO dto,DynamicObject biggestDy) {
        // The window comes from DateUtil.getPushForwardMonthStartEnd with biggestDy's end date and
        // the argument 35. Because biggestDy is the latest-ending selected period, every DTO in
        // one dimension gets the same window.
        Date[] dates = DateUtil.getPushForwardMonthStartEnd(biggestDy.getDate("enddate"),35);
        // 月度期间
        DynamicObjectCollection dynamicObjects = queryAllPeriodByStartEndTime(dates, dimension_source_number, "0", "4");
        Map<String,Object> auxiliaryChart = new HashMap<>(2);
        // Replaces any auxiliary chart already on the DTO, which is why callers invoke this after
        // setting up the other fields.
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String,Object>> auxiliaryChartPeriods = new ArrayList<>(dynamicObjects.size());
        auxiliaryChart.put("periods",auxiliaryChartPeriods);
        auxiliaryChart.put("variationType",VariationTypeEnum.THIS_MONTH.getValue());
        for (DynamicObject dy : dynamicObjects) {
            Map<String,Object> periodMap = new HashMap<>(3);
            periodMap.put("id",dy.getLong("id"));
            periodMap.put("name",dy.getString("name"));
            periodMap.put("number",dy.getString("number"));
            auxiliaryChartPeriods.add(periodMap);
        }
    }

    /**
     * Takes a run of adjacent half-year records from one year. When the run starts in January and
     * ends in December, the year record with those bounds replaces it if it exists. Every other
     * case, single half years included, goes to halfYearDataCurrentPeriod. Example: both halves of
     * one year give months 1 and 12 and trigger the year lookup.
     */
    private static void consecutiveYears(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransformDTO> dtos, JSONObject statisticDimensions) {
        // 判断是否为完整的一年
        Date startdate = dates.get(0).getDate("startdate");
        int startMonth = startdate.getMonth() + 1;
        // Unlike consecutiveMonthsCombine, the end month comes from the last record's end date, so
        // a second half year ending in December yields 12.
        int endMonth = dates.get(dates.size() - 1).getDate("enddate").getMonth() + 1;
        if (startMonth == 1 && endMonth == 12) {
            Date[] yearBounds = DateUtil.getYearBounds(startdate);
            DynamicObject dynamicObject0 = queryPeriodByStartEndTime(yearBounds, dimension_source_number);
            if (Objects.nonNull(dynamicObject0)) {
                yearDataCurrentPeriod(biggestDy,dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
            } else {
                // When no year record exists, the half years keep their own handling, under the
                // scene's usual single-object or per-period rule.
                halfYearDataCurrentPeriod(biggestDy,dimension_source_number, dates, dtos, sceneType, statisticDimensions);
            }
        } else {
            halfYearDataCurrentPeriod(biggestDy,dimension_source_number, dates, dtos, sceneType, statisticDimensions);
        }
    }

    /**
     * Takes a run of two or more adjacent quarters from one year. A January start ending in June,
     * September or December is replaced by the half-year record, the month record ending in
     * September, or the year record, when that record exists; otherwise the quarters go to
     * quarterDataCurrentPeriod. A run starting in any other month is re-expressed as its monthly
     * records.
     */
    private static void consecutiveQuarters(DynamicObject biggestDy, String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransformDTO> dtos, JSONObject statisticDimensions) {
        Date startdate = dates.get(0).getDate("startdate");// 开始时间
        int startMonth = startdate.getMonth() + 1;
        Date enddate = dates.get(dates.size() - 1).getDate("enddate");// 结束时间
        int endMonth = enddate.getMonth() + 1;
        if (startMonth == 1) {
            if (endMonth == 6) {
                Date[] halfYearBounds = DateUtil.getHalfYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(halfYearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    // The half year goes straight to halfYearDataMoreObj. It therefore always gets
                    // a per-period DTO, even in the SPECIAL scene, where halfYearDataCurrentPeriod
                    // would have built one combined DTO.
                    halfYearDataMoreObj(dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    quarterDataCurrentPeriod(biggestDy,dimension_source_number, dates, dtos, sceneType, statisticDimensions);
                }
            } else if (endMonth == 9) {
                // For a Q1–Q3 run the month ending on the run's end date is looked up.
                // oneToNineMonthCombine then uses that month's end date for all of its
                // comparisons.
                LocalDate[] monthStartEndDate = DateUtil.getMonthStartEndDate(enddate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(monthStartEndDate, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    oneToNineMonthCombine(biggestDy,dimension_source_number, sceneType, Collections.singletonList(dynamicObject0), dtos, statisticDimensions);
                } else {
                    quarterDataCurrentPeriod(biggestDy,dimension_source_number, dates, dtos, sceneType, statisticDimensions);
                }
            } else if (endMonth == 12) {
                Date[] yearBounds = DateUtil.getYearBounds(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(yearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    // The year record is built through yearDataMoreObj directly, giving one
                    // per-year DTO regardless of scene.
                    yearDataMoreObj(biggestDy,dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType, statisticDimensions);
                } else {
                    quarterDataCurrentPeriod(biggestDy,dimension_source_number, dates, dtos, sceneType, statisticDimensions);
                }
            }
        } else {
            // 取该时间范围内的月度期间
            DynamicObjectCollection dynamicObjects = queryAllPeriodByStartEndTime(new Date[]{startdate, enddate}, dimension_source_number, "0", "4");
            // Example: Q2 and Q3 give April through September. The monthly records found in that
            // range, which need not be sorted by date, are then treated as a month run by
            // consecutiveCurrentPeriod.
            consecutiveCurrentPeriod(biggestDy,dimension_source_number, sceneType, dynamicObjects, dtos, statisticDimensions);
        }
    }

    /**
     * 集合中的元素按照startdate升序排序，取出连续的期间
     *
     * @param list 期间集合
     * @param type 相差月份个数，用来判定两个期间是否连续
     * @return 连续期间的集合：类似[[2,3],[6]]、[[2],[5]]
     */
    private static List<List<DynamicObject>> extractConsecutive(List<DynamicObject> list, int type) {
        // The list must be non-empty and sorted by start date. Every caller checks for emptiness
        // first, because list.get(0) below would throw on an empty list. Only whether type is
        // above 1 matters: 1 compares start months, and any larger value compares the next start
        // month with the previous end month and expects a gap of 1.
        List<List<DynamicObject>> result = new ArrayList<>(8);
        List<DynamicObject> currentSequence = new ArrayList<>(8);
        // The first element seeds the first run, so the result always holds at least one run.
        currentSequence.add(list.get(0));

        for (int i = 1; i < list.size(); i++) {
            Date nowDate = list.get(i).getDate("startdate");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nowDate);
            //判断当前元素是否与前一个元素连续，如果连续，加入当前子序列；
            int nowDateYear = calendar.get(Calendar.YEAR);
            int nowDateMonth = calendar.get(Calendar.MONTH) + 1;
            // The comparison is made against the last element of the current run, not the previous
            // list element. Both are the same element because elements are appended in order.
            Date currentStartdate = currentSequence.get(currentSequence.size() - 1).getDate("startdate");
            Calendar calendarCurrent = Calendar.getInstance();
            calendarCurrent.setTime(currentStartdate);
            int beforeDateMonth = calendarCurrent.get(Calendar.MONTH) + 1;
            int beforeDateYear = calendarCurrent.get(Calendar.YEAR);
            // For quarters and half years the previous record's end month is used, while its year
            // still comes from the start date.
            if (type > 1) {
                // 获取结束时间
                Date currentEnddate = currentSequence.get(currentSequence.size() - 1).getDate("enddate");
                Calendar calendarCurrentEnd = Calendar.getInstance();
                calendarCurrentEnd.setTime(currentEnddate);
                beforeDateMonth = calendarCurrentEnd.get(Calendar.MONTH) + 1;
            }
            // && binds tighter than ||, so a new run starts in any of four cases. First, same year
            // with a month gap other than 1. Second, the next year unless the step is December to
            // January. Third, more than one year later. Fourth, more than one year earlier.
            // Example with months: Dec followed by Jan of the next year continues; Jun followed by
            // Aug of the same year gives 8 − 6 = 2 and starts a new run.
            if (nowDateYear == beforeDateYear
                    && (nowDateMonth - beforeDateMonth) != (type > 1 ? 1 : type)
                    || (nowDateYear - beforeDateYear) == 1
                    && (nowDateMonth != Month.JANUARY.getValue()
                    || beforeDateMonth != Month.DECEMBER.getValue())
                    || (nowDateYear - beforeDateYear) > 1
                    || (nowDateYear - beforeDateYear) < -1) {
                // 否则，将当前子序列加入结果集，并创建一个新的子序列；
                result.add(new ArrayList<>(currentSequence));
                currentSequence = new ArrayList<>(8);
            }
            // 将当前元素加入子序列中
            currentSequence.add(list.get(i));
        }

        // 将最后一个子序列加入结果集
        result.add(new ArrayList<>(currentSequence));

        return result;
    }

    /**
     * @param value            用户选中的期间值
     * @param dimension_source 期间基础资料标识
     */
    private static DynamicObjectCollection queryPeriods(Object value, String dimension_source) {
        // The value must be a list of maps, each with an id. The id is turned into text and parsed
        // as a long, so a missing id becomes "null" and throws NumberFormatException, which
        // transform logs.
        List<Object> periods = (List<Object>) value;
        // The set drops repeated ids, so a period selected twice is loaded and converted once.
        Set<Object> ids = new HashSet<>(8);
        for (Object obj : periods) {
            Map<String, Object> objmap = (Map<String, Object>) obj;
            ids.add(Long.parseLong(objmap.get("id") + ""));
        }
        // hierarchical is needed by sortPeriod, and startdate and enddate are needed for sorting
        // and for every derived lookup.
        String field = "id,startdate,enddate,name,number,hierarchical,isadjust";
        QFilter qFilter = new QFilter("id", "in", ids);
        // Runs one query against the period source named in the request, returning only records
        // whose id is in the set.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                dimension_source,
                field,
                qFilter.toArray());
        return dynamicObjects;
    }


    /**
     * Finds the single period whose start and end dates equal the given bounds exactly. A period
     * that only overlaps does not match. Callers treat a null result as no such period.
     */
    private static DynamicObject queryPeriodByStartEndTime(LocalDate[] monthStartEndDate, String dimension_source) {
        String field = "id,startdate,enddate,name,number";
        QFilter qFilter = new QFilter("startdate", "=", monthStartEndDate[0]).and("enddate", "=", monthStartEndDate[1]);
        DynamicObject dynamicObjects = QueryServiceHelper.queryOne(
                dimension_source,
                field,
                qFilter.toArray());
        return dynamicObjects;
    }

    /**
     * Date overload of the exact-bounds lookup, used with the ranges the DateUtil helpers return
     * as Date arrays.
     */
    private static DynamicObject queryPeriodByStartEndTime(Date[] monthStartEndDate, String dimension_source) {
        String field = "id,startdate,enddate,name,number";
        QFilter qFilter = new QFilter("startdate", "=", monthStartEndDate[0]).and("enddate", "=", monthStartEndDate[1]);
        DynamicObject dynamicObjects = QueryServiceHelper.queryOne(
                dimension_source,
                field,
                qFilter.toArray());
        return dynamicObjects;
    }


    /**
     * Returns every record of the given level and isadjust flag lying wholly within the range. Its
     * start must be on or after the first bound and its end on or before the second. The two
     * filters are passed as an array and both must hold.
     */
    public static DynamicObjectCollection queryAllPeriodByStartEndTime(Date[] monthStartEndDate, String dimension_source, String isadjust, String hierarchical) {
        String field = "id,startdate,enddate,name,number, hierarchical,isadjust";
        QFilter qFilter0 = new QFilter("hierarchical", "=", hierarchical).and("isadjust", "=", isadjust);
        // Containment, not overlap: a period that starts before the window or ends after it is
        // left out.
        QFilter qFilter = new QFilter("startdate", ">=", monthStartEndDate[0])
                .and("enddate", "<=", monthStartEndDate[1]);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                dimension_source,
                field,
                new QFilter[]{qFilter0, qFilter});
        return dynamicObjects;
    }
}
