/*
 * Converts the analysis periods selected in a request into PeriodTransformDTO objects. Each DTO
 * describes the current periods, a prior-year comparison (samePeriod), a preceding-period
 * comparison (priorPeriod) and an auxiliary chart series. transform loads each selected
 * pa_analysisperiod row by id, and sortPeriod puts each row into one bucket (month, quarter, first
 * half, second half, or everything else) using DateUtil checks. execTransform hands each bucket to
 * its builder. monthDatas further splits months by year and into runs of consecutive months, and
 * consecutiveMonths may find a matching quarter, half-year or year row and reuse that builder
 * instead. Every builder appends to the one dtos list created in transform and finds related
 * periods only by exact startdate and enddate matches against the same period entity.
 */
package kd.macc.iba.diagnosis.helper;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.diagnosis.dto.PeriodTransformDTO;
import kd.macc.iba.diagnosis.enums.PeriodTypeEnum;
import kd.macc.iba.diagnosis.enums.SceneTypeEnum;
import kd.macc.iba.diagnosis.enums.VariationTypeEnum;
import kd.macc.iba.diagnosis.utils.DateUtil;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Stateless holder of static methods: apart from the logger there are no fields, so the methods
 * share nothing except the dtos list passed between them.
 */
public class PeriodTransformUtil {

    /**
     * Receives the request params, lookup misses, failures and elapsed time, all tagged with
     * <cwzdfx>.
     */
    private final static Log LOG = LogFactory.getLog(PeriodTransformUtil.class);

    /**
     * 期间转换
     *
     * @param params
     * @return
     */
    public static List<PeriodTransformDTO> transform(Map<String, Object> params) {

        // Started before any work, so the logged time covers parsing, database loads and DTO
        // building. It is never stopped, so the logged text is the running time at the moment of
        // logging.
        StopWatch stopWatch = new StopWatch("hstj");
        stopWatch.start();

        // Logs the raw request map, including the selected period ids, before any validation.
        LOG.info("<cwzdfx>--transform params {}", params);

        // The single result list: every builder appends to it in place, so DTOs come out in
        // input-entry order, and within one entry in the bucket order set by execTransform.
        List<PeriodTransformDTO> dtos = new ArrayList<>(8);
        // Null or empty params give an empty list, not an error.
        if (CollectionUtils.isEmpty(params)) {
            return dtos;
        }

        // The unchecked casts below (sceneType, list, entry maps, id strings) and any query
        // failure throw inside this block and are logged by the catch. One failure ends the whole
        // loop, but DTOs already built for earlier entries are still returned.
        try {
            // sceneType selects the auxiliary-chart and drawing rules in every builder. A null
            // value reaches sceneType.equals and throws as soon as any bucket is non-empty.
            String sceneType = (String) params.get("sceneType");
            // Maps dimension numbers to type codes. getOrDefault supplies the empty JSONObject
            // only when the key is absent; a key mapped to null yields null, and the getString
            // call in the loop then throws into the catch.
            JSONObject dimensionTypeMap = (JSONObject) params.getOrDefault("dimensionTypeMap", new JSONObject());
            // Expected to be a List of Map entries, each carrying dimension_number,
            // dimension_source and value.
            Object list = params.get("list");

            // A missing list returns the empty result before any query runs.
            if (Objects.isNull(list)) {
                return dtos;
            }

            // Raw cast: a non-List value throws ClassCastException, which the catch handles.
            List<Object> periodList = (List) list;

            // Entries are handled one at a time, each with its own query and buckets, so entries
            // never merge even when they select overlapping periods.
            for (Object obList : periodList) {
                Map<String, Object> objectMap = (Map<String, Object>) obList;
                String dimension_number = (String) objectMap.get("dimension_number");
                // A dimension number absent from dimensionTypeMap gives null here, and the next
                // check skips it just like any code other than "1".
                String dimensionType = dimensionTypeMap.getString(dimension_number);
                if (!"1".equals(dimensionType)) {
                    continue;
                }
                Object dimension_source = objectMap.get("dimension_source");
                // Only entries sourced from pa_analysisperiod are converted, so the entity name
                // passed to every query further down is always that string.
                if (!"pa_analysisperiod".equals(dimension_source)) {
                    continue;
                }
                // value holds the list of selected period references; entries without it are
                // skipped.
                Object value = objectMap.get("value");
                if (Objects.isNull(dimension_source) || Objects.isNull(value)) {
                    continue;
                }
                String dimension_source_number = (String) dimension_source;
                // Loads the selected rows by id with the five fields the builders read.
                DynamicObject[] bd_periods = queryPeriods(value, dimension_source_number);
                // When no id matches a row, the entry is logged and skipped, so it adds no DTO
                // instead of failing the whole call.
                if (bd_periods.length <= 0) {
                    LOG.error("<cwzdfx>--queryPeriods null, dimension_source = " + dimension_source);
                    continue;
                }

                // Fresh buckets for each entry keep months of different entries from being grouped
                // into one run.
                List<DynamicObject> months = new ArrayList<>(8);
                List<DynamicObject> quarters = new ArrayList<>(8);
                List<DynamicObject> halfYears = new ArrayList<>(8); // 1~6月
                List<DynamicObject> halfYears2 = new ArrayList<>(8); // 7~12月
                List<DynamicObject> years = new ArrayList<>(8);

                // 分拣区间 1月~3月 or 4月~6月 or 1月~6月 or 1月~12月 or 7月~12月
                sortPeriod(bd_periods, months, quarters, halfYears, halfYears2, years);

                // 逐一计算
                execTransform(dimension_source_number, months, quarters, halfYears, halfYears2, years, dtos, sceneType);
            }
        } catch (Exception e) {
            // Callers receive no exception: the partial list is returned, and the failure appears
            // only in this log entry.
            LOG.error("<cwzdfx>--transform error", e);
        }

        // Reached only when the method gets past the early returns above; those return without
        // logging the time.
        LOG.info("<cwzdfx>--PeriodTransformUtil#transform 期间转换耗时： " + stopWatch);
        return dtos;
    }

    /**
     * 逐一执行期间转换
     *
     * @param dimension_source_number
     * @param months
     * @param quarters
     * @param halfYears
     * @param halfYears2
     * @param years
     * @param dtos
     * @param sceneType
     */
    public static void execTransform(String dimension_source_number, List<DynamicObject> months, List<DynamicObject> quarters, List<DynamicObject> halfYears, List<DynamicObject> halfYears2, List<DynamicObject> years, List<PeriodTransformDTO> dtos, String sceneType) {
        // Bucket order here fixes the DTO order within one entry: months, quarters, first halves,
        // second halves, then years. Each builder returns at once on an empty bucket. This method
        // is public and can take buckets built elsewhere, but sceneType must be non-null for any
        // non-empty bucket.
        monthDatas(dimension_source_number, months, dtos, sceneType);
        quarterDatas(dimension_source_number, quarters, dtos, sceneType);
        halfYearDatas(dimension_source_number, halfYears, dtos, sceneType);
        halfYearDatas2(dimension_source_number, halfYears2, dtos, sceneType);
        yearDatas(dimension_source_number, years, dtos, sceneType);
    }

    /**
     * 分拣区间 1月~3月 or 4月~6月 or 1月~6月 or 1月~12月
     *
     * @param bd_periods
     * @param months
     * @param quarters
     * @param halfYears
     * @param halfYears2
     * @param years
     */
    private static void sortPeriod(DynamicObject[] bd_periods, List<DynamicObject> months, List<DynamicObject> quarters, List<DynamicObject> halfYears, List<DynamicObject> halfYears2, List<DynamicObject> years) {
        // Each period goes into exactly one bucket. The checks run narrowest first and continue on
        // the first hit, so a period passing isSameMonth is never tested by the quarter or
        // half-year checks.
        for (DynamicObject dy : bd_periods) {
            // 1.判断开始日期和结束日期是不是同一个月
            Date startdate = dy.getDate("startdate");
            Date enddate = (Date) dy.getDate("enddate");
            // Only the period's own startdate and enddate decide the bucket; name and number play
            // no part.
            boolean sameMonth = DateUtil.isSameMonth(startdate, enddate);
            if (sameMonth) {
                months.add(dy);
                continue;
            }
            // 1.1 如果是同一个月：默认为单月计数
            // 1.2 否则
            boolean sameQuarter = DateUtil.isSameQuarter(startdate, enddate);
            if (sameQuarter) {
                quarters.add(dy);
                continue;
            }

            // First-half and second-half periods are separated by two distinct DateUtil checks, so
            // they reach different builders: halfYearDatas and halfYearDatas2.
            boolean sameHalfYear = DateUtil.isSameHalfYear1(startdate, enddate);
            if (sameHalfYear) {
                halfYears.add(dy);
                continue;
            }

            boolean sameHalfYear2 = DateUtil.isSameHalfYear2(startdate, enddate);
            if (sameHalfYear2) {
                halfYears2.add(dy);
                continue;
            }

            // Fallback: a period that fails all four checks is handled by yearDatas as a standard
            // period, whatever its actual span.
            years.add(dy);
        }
    }

    /**
     * 期间-年
     *
     * @param dimension_source_number
     * @param years
     * @param dtos
     * @param sceneType
     */
    private static void yearDatas(String dimension_source_number, List<DynamicObject> years, List<PeriodTransformDTO> dtos, String sceneType) {

        // Empty bucket: nothing is appended.
        if (CollectionUtils.isEmpty(years)) {
            return;
        }

        // One DTO per row. Related periods are looked up per row: two single-row queries in the
        // diagnosis scene, seven in the enterprise-capability and tags scenes.
        for (DynamicObject dy : years) {

            Date startdate = dy.getDate("startdate");
            Date enddate = (Date) dy.getDate("enddate");

            // STANDARD with drawing allowed; combine holds only this row, labelled THIS_YEAR.
            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);

            Map<String, Object> combine = new HashMap<>(2);
            // collect 集合
            List<Map<String, Object>> periods = new ArrayList<>(8);

            // 本期
            Map<String, Object> periodMap = new HashMap<>(3);
            // id is read as a long, name and number as strings. This three-key map shape is used
            // for every period entry in every list this class builds.
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            dto.setCombine(combine);

            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            // The range comes from getPreviousQuarterRange on the end date. The row it finds is
            // not stored as priorPeriod; it only feeds the diagnosis-scene chart further down.
            LocalDate[] lastYearBounds = DateUtil.getPreviousQuarterRange(enddate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(lastYearBounds, dimension_source_number);
            // A miss leaves periodspriorPeriod empty, which in turn leaves the diagnosis chart
            // list empty.
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }

            // 同比
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            // The prior-year match uses getLastYearBounds on the start date. It returns a Date[]
            // pair, so the Date overload of queryPeriodByStartEndTime runs.
            Date[] lastYearBounds1 = DateUtil.getLastYearBounds(startdate);
            DynamicObject dypriorPeriod1 = queryPeriodByStartEndTime(lastYearBounds1, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod1)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod1.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod1.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod1.getString("number"));
                periodssamePeriod.add(periodMapperiodspriorPeriod);
            }
            // Labelled THIS_YEAR, like combine.
            samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            samePeriod.put("periods", periodssamePeriod);
            // This samePeriod map is also set as priorPeriod just below, so both DTO fields hold
            // one map instance; a later change made through one shows through the other.
            dto.setSamePeriod(samePeriod);

            // 环比
            dto.setPriorPeriod(samePeriod);

            // 辅助图
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            // The chart map is attached before it is filled, and later puts still reach the DTO
            // through the shared reference. For scenes other than the three tested below, it keeps
            // only an empty periods list and no variationType.
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);
            if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue()) ||
                    sceneType.equals(SceneTypeEnum.TAGS.getValue())) {


                // 【企业能力、标签分析】辅助图显示连续多个季度的数据
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                // 1.本季度
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(enddate);
                // Enterprise-capability and tags scenes get up to five quarter periods, newest
                // first. The first is the range getQuarterStartAndEnd gives for the end date; the
                // next four each feed the previous range's start ([0]) into
                // getPreviousQuarterRange. Quarters with no matching row are skipped, so the list
                // can be shorter but stays newest first.
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                    periodMapAuxiliaryChart.put("id", dynamicObject0.getLong("id"));
                    periodMapAuxiliaryChart.put("name", dynamicObject0.getString("name"));
                    periodMapAuxiliaryChart.put("number", dynamicObject0.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart);
                }
                // 2.上季度
                LocalDate[] quarterStartAndEnd1 = DateUtil.getPreviousQuarterRange(quarterStartAndEnd[0]);
                DynamicObject dynamicObject1 = queryPeriodByStartEndTime(quarterStartAndEnd1, dimension_source_number);
                if (Objects.nonNull(dynamicObject1)) {
                    Map<String, Object> periodMapAuxiliaryChart1 = new HashMap<>(3);
                    periodMapAuxiliaryChart1.put("id", dynamicObject1.getLong("id"));
                    periodMapAuxiliaryChart1.put("name", dynamicObject1.getString("name"));
                    periodMapAuxiliaryChart1.put("number", dynamicObject1.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart1);
                }

                // Each step starts from the computed range, not from a found row, so one missing
                // quarter does not stop the chain from reaching older ones.
                LocalDate[] previousQuarterRange2 = DateUtil.getPreviousQuarterRange(quarterStartAndEnd1[0]);
                DynamicObject dynamicObject2 = queryPeriodByStartEndTime(previousQuarterRange2, dimension_source_number);
                if (Objects.nonNull(dynamicObject2)) {
                    Map<String, Object> periodMapAuxiliaryChart2 = new HashMap<>(3);
                    periodMapAuxiliaryChart2.put("id", dynamicObject2.getLong("id"));
                    periodMapAuxiliaryChart2.put("name", dynamicObject2.getString("name"));
                    periodMapAuxiliaryChart2.put("number", dynamicObject2.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart2);
                }

                // 3.再往前推一个季度
                LocalDate[] previousQuarterRange3 = DateUtil.getPreviousQuarterRange(previousQuarterRange2[0]);
                DynamicObject dynamicObject3 = queryPeriodByStartEndTime(previousQuarterRange3, dimension_source_number);
                if (Objects.nonNull(dynamicObject3)) {
                    Map<String, Object> periodMapAuxiliaryChart3 = new HashMap<>(3);
                    periodMapAuxiliaryChart3.put("id", dynamicObject3.getLong("id"));
                    periodMapAuxiliaryChart3.put("name", dynamicObject3.getString("name"));
                    periodMapAuxiliaryChart3.put("number", dynamicObject3.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart3);
                }

                // 4.再往前推一个季度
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

                // 【智能诊断】辅助图显示一个季度的数据
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());

                // Diagnosis charts the row found by the getPreviousQuarterRange lookup above.
                // addAll copies into a separate list that holds the same maps.
                periodsAuxiliaryChart.addAll(periodspriorPeriod);
            }

            // Appended even when every lookup missed; the comparison lists are then empty but
            // still present.
            dtos.add(dto);
        }
    }

    /**
     * 非标准期间-下半年，按月处理
     *
     * @param dimension_source_number
     * @param halfYears
     * @param dtos
     * @param sceneType
     */
    private static void halfYearDatas2(String dimension_source_number, List<DynamicObject> halfYears, List<PeriodTransformDTO> dtos, String sceneType) {
        // Empty bucket: nothing is appended.
        if (CollectionUtils.isEmpty(halfYears)) {
            return;
        }

        // One DTO per second-half row. The row itself never appears in the DTO; only its months
        // and the prior-year months do.
        for (DynamicObject dy : halfYears) {

            Date startdate = dy.getDate("startdate");
            Date enddate = (Date) dy.getDate("enddate");

            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            // Tagged NONSTANDARD_UN_ONESTART, the same type unOneStartMonth uses, so combine lists
            // months rather than the half-year row.
            dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_UN_ONESTART.getValue());

            Map<String, Object> combine = new HashMap<>(2);
            dto.setCombine(combine);
            // collect 半年内所有月份
            List<Map<String, Object>> combinePeriod = new ArrayList<>(8);
            // Month starts come from getHalfYearMonthsStarts on the start date. Each is widened by
            // getMonthStartEndDate and matched exactly; months without a row are skipped, so
            // combine may list fewer months than the half contains.
            List<LocalDate> halfYearMonthsStarts = DateUtil.getHalfYearMonthsStarts(startdate);
            for (LocalDate localDate : halfYearMonthsStarts) {

                Map<String, Object> periodMapCombine = new HashMap<>(3);
                LocalDate[] monthStartEndDate = DateUtil.getMonthStartEndDate(localDate);

                DynamicObject dynamicObject = queryPeriodByStartEndTime(monthStartEndDate, dimension_source_number);
                if (Objects.isNull(dynamicObject)) {
                    continue;
                }

                periodMapCombine.put("id", dynamicObject.getLong("id"));
                periodMapCombine.put("name", dynamicObject.getString("name"));
                periodMapCombine.put("number", dynamicObject.getString("number"));
                combinePeriod.add(periodMapCombine);
            }

            combine.put("periods", combinePeriod);
            combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());

            // 同比
            Map<String, Object> samePeriod = new HashMap<>(2);
            dto.setSamePeriod(samePeriod);
            // collect 上年同期半年内所有月份
            List<Map<String, Object>> samePeriodList = new ArrayList<>(8);

            // Prior-year months are seeded from the end ([1]) of the range
            // getPreviousYearHalfYearDates returns for this row's end date, then expanded and
            // matched month by month as for combine.
            LocalDate[] lySameQuarterStartEnd = DateUtil.getPreviousYearHalfYearDates(enddate);
            // 上年同期半年内所有月份
            List<LocalDate> halfYearAllMonths = DateUtil.getHalfYearMonthsStarts(lySameQuarterStartEnd[1]);
            for (LocalDate localDate : halfYearAllMonths) {

                Map<String, Object> periodMapSamePeriod = new HashMap<>(3);
                LocalDate[] monthStartEndDate = DateUtil.getMonthStartEndDate(localDate);
                DynamicObject dynamicObject = queryPeriodByStartEndTime(monthStartEndDate, dimension_source_number);
                if (Objects.isNull(dynamicObject)) {
                    continue;
                }
                periodMapSamePeriod.put("id", dynamicObject.getLong("id"));
                periodMapSamePeriod.put("name", dynamicObject.getString("name"));
                periodMapSamePeriod.put("number", dynamicObject.getString("number"));
                samePeriodList.add(periodMapSamePeriod);
            }
            samePeriod.put("periods", samePeriodList);
            // Both lists are labelled THIS_MONTH, matching their month-level entries.
            samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());

            // 辅助图
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            // The chart uses the combine periods list itself, not a copy.
            auxiliaryChart.put("periods", combinePeriod);
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());

            // Enterprise-capability, diagnosis and tags scenes turn drawing off and never attach
            // the chart map to the DTO; other scenes get drawing and the month series. No
            // priorPeriod is set on any path here.
            if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue()) ||
                    sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue()) ||
                    sceneType.equals(SceneTypeEnum.TAGS.getValue())) {
                // 【智能诊断、企业能力、标签分析】下半年非标期间不支持圈选
                dto.setDrawOrNot(Boolean.FALSE);
            } else {
                dto.setDrawOrNot(Boolean.TRUE);
                dto.setAuxiliaryChart(auxiliaryChart);
            }
            // Appended whatever the scene.
            dtos.add(dto);
        }
    }

    /**
     * 期间-上半年
     *
     * @param dimension_source_number
     * @param halfYears
     * @param dtos
     * @param sceneType
     */
    private static void halfYearDatas(String dimension_source_number, List<DynamicObject> halfYears, List<PeriodTransformDTO> dtos, String sceneType) {
        // Empty bucket: nothing is appended.
        if (CollectionUtils.isEmpty(halfYears)) {
            return;
        }

        for (DynamicObject dy : halfYears) {

            dy.getDate("startdate");
            Date enddate = (Date) dy.getDate("enddate");

            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            // STANDARD with drawing allowed; combine holds the half-year row itself, labelled
            // THIS_YEAR.
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);

            Map<String, Object> combine = new HashMap<>(2);
            // collect 集合
            List<Map<String, Object>> periods = new ArrayList<>(8);

            // 本期
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            dto.setCombine(combine);

            // 同比
            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            // Prior-year match: one row whose bounds equal the range getPreviousYearHalfYearDates
            // gives for the end date.
            LocalDate[] lySameQuarterStartEnd = DateUtil.getPreviousYearHalfYearDates(enddate);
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


            Map<String, Object> priorPeriod = new HashMap<>(2);
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            // priorPeriod uses getPreviousHalfYearDates on the end date and is labelled
            // THIS_QUARTER, while samePeriod is labelled THIS_YEAR.
            LocalDate[] previousHalfYearRange1 = DateUtil.getPreviousHalfYearDates(enddate);
            DynamicObject previousHalfYearRange1priorPeriod = queryPeriodByStartEndTime(previousHalfYearRange1, dimension_source_number);
            if (Objects.nonNull(previousHalfYearRange1priorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", previousHalfYearRange1priorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", previousHalfYearRange1priorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", previousHalfYearRange1priorPeriod.getString("number"));
                periodspriorPeriod.add(periodMapperiodspriorPeriod);
            }
            priorPeriod.put("periods", periodspriorPeriod);
            priorPeriod.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            // Here the two comparison maps are separate instances, unlike yearDatas where one map
            // serves both fields.
            dto.setPriorPeriod(priorPeriod);
            dto.setSamePeriod(samePeriod);

            // 辅助图
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);
            if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue()) ||
                    sceneType.equals(SceneTypeEnum.TAGS.getValue())) {

                // 【企业能力、标签分析】辅助图显示连续多个季度的数据
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                // 1.本季度
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(enddate);
                // The same five-quarter chain as yearDatas, anchored on the range
                // getQuarterStartAndEnd gives for this row's end date and stepped back through
                // each range's start.
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                    periodMapAuxiliaryChart.put("id", dynamicObject0.getLong("id"));
                    periodMapAuxiliaryChart.put("name", dynamicObject0.getString("name"));
                    periodMapAuxiliaryChart.put("number", dynamicObject0.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart);
                }
                // 2.上季度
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

                // 3.再往前推一个季度
                LocalDate[] previousQuarterRange3 = DateUtil.getPreviousQuarterRange(previousQuarterRange2[0]);
                DynamicObject dynamicObject3 = queryPeriodByStartEndTime(previousQuarterRange3, dimension_source_number);
                if (Objects.nonNull(dynamicObject3)) {
                    Map<String, Object> periodMapAuxiliaryChart3 = new HashMap<>(3);
                    periodMapAuxiliaryChart3.put("id", dynamicObject3.getLong("id"));
                    periodMapAuxiliaryChart3.put("name", dynamicObject3.getString("name"));
                    periodMapAuxiliaryChart3.put("number", dynamicObject3.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart3);
                }

                // 4.再往前推一个季度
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

                // 【智能诊断】辅助图显示一个季度的数据
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                // Diagnosis runs its own getPreviousQuarterRange lookup on the end date instead of
                // reusing priorPeriod, whose range comes from getPreviousHalfYearDates.
                LocalDate[] previousQuarterRange1 = DateUtil.getPreviousQuarterRange(enddate);
                DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange1, dimension_source_number);
                if (Objects.nonNull(dypriorPeriod)) {
                    Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                    periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                    periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                    periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                    periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
                }

            }

            // Appended even when every lookup missed.
            dtos.add(dto);
        }
    }

    /**
     * 期间-季度
     *
     * @param dimension_source_number
     * @param quarters
     * @param dtos
     * @param sceneType
     */
    private static void quarterDatas(String dimension_source_number, List<DynamicObject> quarters, List<PeriodTransformDTO> dtos, String sceneType) {
        // Empty bucket: nothing is appended. consecutiveMonths also calls this builder with a
        // one-element list when a run of months matches a quarter row.
        if (CollectionUtils.isEmpty(quarters)) {
            return;
        }

        for (DynamicObject dy : quarters) {

            // Only the start date is read: every related range here is derived from it, while the
            // year and half-year builders key mostly off the end date.
            Date startdate = dy.getDate("startdate");

            PeriodTransformDTO dto = new PeriodTransformDTO();
            dto.setSceneType(sceneType);
            dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
            dto.setDrawOrNot(Boolean.TRUE);

            Map<String, Object> combine = new HashMap<>(2);
            // collect 集合
            List<Map<String, Object>> periods = new ArrayList<>(8);

            // 本期
            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);
            combine.put("periods", periods);
            combine.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            dto.setCombine(combine);


            Map<String, Object> samePeriod = new HashMap<>(2);
            List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
            // Prior-year match via getLYSameQuarterStartEnd on the start date, labelled
            // THIS_QUARTER like combine.
            LocalDate[] lySameQuarterStartEnd = DateUtil.getLYSameQuarterStartEnd(startdate);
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


            Map<String, Object> priorPeriod = new HashMap<>(2);
            List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
            // previousQuarterRange1 serves twice: its lookup fills priorPeriod, and its start
            // ([0]) seeds the chart chain further down.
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

            // 辅助图
            Map<String, Object> auxiliaryChart = new HashMap<>(2);
            dto.setAuxiliaryChart(auxiliaryChart);
            List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
            auxiliaryChart.put("periods", periodsAuxiliaryChart);
            if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue()) ||
                    sceneType.equals(SceneTypeEnum.TAGS.getValue())) {

                // 【企业能力、标签分析】辅助图显示连续多个季度的数据
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                // 1.本季度
                Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                // In this branch the current quarter is the row itself, so no lookup is needed,
                // and entry two reuses dypriorPeriod when it was found. The list holds at most
                // five quarters, newest first.
                periodMapAuxiliaryChart.put("id", dy.getLong("id"));
                periodMapAuxiliaryChart.put("name", dy.getString("name"));
                periodMapAuxiliaryChart.put("number", dy.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart);

                // 2.上季度
                if (Objects.nonNull(dypriorPeriod)) {
                    Map<String, Object> periodMapAuxiliaryChart1 = new HashMap<>(3);
                    periodMapAuxiliaryChart1.put("id", dypriorPeriod.getLong("id"));
                    periodMapAuxiliaryChart1.put("name", dypriorPeriod.getString("name"));
                    periodMapAuxiliaryChart1.put("number", dypriorPeriod.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart1);
                }

                // The chain continues from previousQuarterRange1[0] even when dypriorPeriod was
                // not found.
                LocalDate[] previousQuarterRange2 = DateUtil.getPreviousQuarterRange(previousQuarterRange1[0]);
                DynamicObject dynamicObject2 = queryPeriodByStartEndTime(previousQuarterRange2, dimension_source_number);
                if (Objects.nonNull(dynamicObject2)) {
                    Map<String, Object> periodMapAuxiliaryChart2 = new HashMap<>(3);
                    periodMapAuxiliaryChart2.put("id", dynamicObject2.getLong("id"));
                    periodMapAuxiliaryChart2.put("name", dynamicObject2.getString("name"));
                    periodMapAuxiliaryChart2.put("number", dynamicObject2.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart2);
                }

                // 3.再往前推一个季度
                LocalDate[] previousQuarterRange3 = DateUtil.getPreviousQuarterRange(previousQuarterRange2[0]);
                DynamicObject dynamicObject3 = queryPeriodByStartEndTime(previousQuarterRange3, dimension_source_number);
                if (Objects.nonNull(dynamicObject3)) {
                    Map<String, Object> periodMapAuxiliaryChart3 = new HashMap<>(3);
                    periodMapAuxiliaryChart3.put("id", dynamicObject3.getLong("id"));
                    periodMapAuxiliaryChart3.put("name", dynamicObject3.getString("name"));
                    periodMapAuxiliaryChart3.put("number", dynamicObject3.getString("number"));
                    periodsAuxiliaryChart.add(periodMapAuxiliaryChart3);
                }

                // 4.再往前推一个季度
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
                // 【智能诊断】辅助图显示一个季度的数据
                auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
                // Diagnosis copies the priorPeriod entries into the chart list.
                periodsAuxiliaryChart.addAll(periodspriorPeriod);
            }

            dtos.add(dto);
        }
    }

    /**
     * 月份期间：按年分组后，单月与连续月份分别处理
     *
     * @param months
     * @param dtos
     * @param sceneType
     */
    public static void monthDatas(String dimension_source_number, List<DynamicObject> months, List<PeriodTransformDTO> dtos, String sceneType) {
        // Empty bucket: nothing is appended.
        if (CollectionUtils.isEmpty(months)) {
            return;
        }

        // Groups by Date.getYear(), which returns the year minus 1900. Only equality matters for
        // grouping, so the offset does not matter, and no run can cross a year boundary.
        // groupingBy returns a HashMap, so years are visited in no guaranteed order and DTOs of
        // different years may come out in any order.
        Map<Integer, List<DynamicObject>> startdateByYear = months.stream()
                .collect(Collectors.groupingBy(p -> p.getDate("startdate").getYear()));

        for (List<DynamicObject> dates : startdateByYear.values()) {
            // Sorting each year's list by start date in place is required before
            // extractConsecutiveMonths, which compares each row only with the last row kept.
            // Example: months starting Mar, Jan, Feb, May sort to Jan, Feb, Mar, May.
            dates.sort(Comparator.comparing(o -> o.getDate("startdate")));
            // A lone month in its year skips run detection.
            if (dates.size() == 1) {
                // 1个期间
                singleMonth(dimension_source_number, sceneType, dates, dtos);
                continue;
            }

            // Example: Jan, Feb, Mar, May give the runs [Jan, Feb, Mar] and [May]. The first goes
            // to consecutiveMonths and the second to singleMonth.
            List<List<DynamicObject>> lists = extractConsecutiveMonths(dates);
            for (List<DynamicObject> dys : lists) {
                if (dys.size() == 1) {
                    singleMonth(dimension_source_number, sceneType, dys, dtos);
                    continue;
                }

                // Runs reaching this point hold at least two months, which oneStartMonth and
                // oneToNineMonth rely on when they read the second-to-last element.
                consecutiveMonths(dimension_source_number, sceneType, dys, dtos);
            }

        }
    }

    /**
     * 非标准期间-多期间-连续
     *
     * @param dimension_source_number
     * @param sceneType
     * @param dates
     * @param dtos
     */
    private static void consecutiveMonths(String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransformDTO> dtos) {

        // The run is sorted and gap-free, so its first and last start months describe it fully.
        Date startdate = dates.get(0).getDate("startdate");

        // java.util.Date.getMonth is zero-based, so adding 1 gives calendar months 1 to 12.
        // endMonth comes from the last row's start date, not its end date.
        int startMonth = startdate.getMonth() + 1;
        int endMonth = dates.get(dates.size() - 1).getDate("startdate").getMonth() + 1;
        // Runs starting in January either collapse into an existing standard period (quarter,
        // half-year or year) or become one cumulative DTO via oneStartMonth. A run ending in month
        // nine always goes to oneToNineMonth with no lookup.
        if (startMonth == 1) {

            // 年内1-3月 - 年内1-3月
            if (endMonth == 3) {
                // Example: a Jan–Mar run searches for a row whose bounds exactly equal the range
                // getQuarterStartAndEnd returns for January's start. If found, that row is
                // converted by quarterDatas as though it had been selected; otherwise the months
                // go to oneStartMonth.
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    quarterDatas(dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType);
                } else {
                    oneStartMonth(dimension_source_number, sceneType, dates, dtos);
                }
            } else if (endMonth == 6) {
                // 年内1-6月 - 年内1-6月
                Date[] halfYearBounds = DateUtil.getHalfYearBounds(startdate);
                // getHalfYearBounds returns Date bounds, so the Date overload runs; a found row is
                // converted by halfYearDatas.
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(halfYearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    halfYearDatas(dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType);
                } else {
                    oneStartMonth(dimension_source_number, sceneType, dates, dtos);
                }
            } else if (endMonth == 9) {
                // 年内1-9月 - 年内1-9月
                oneToNineMonth(dimension_source_number, sceneType, dates, dtos);
            } else if (endMonth == 12) {
                // 年内1-12月 - 年内1-12月
                Date[] yearBounds = DateUtil.getYearBounds(startdate);
                // A full January–December run becomes the year row via yearDatas when such a row
                // exists.
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(yearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    yearDatas(dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType);
                } else {
                    oneStartMonth(dimension_source_number, sceneType, dates, dtos);
                }
            } else {
                // 多个
                oneStartMonth(dimension_source_number, sceneType, dates, dtos);
            }
        } else {
            // 年内 4-6月 - 年内 4-6月
            if (startMonth == 4 && endMonth == 6 ||
                    startMonth == 7 && endMonth == 9 ||
                    startMonth == 10 && endMonth == 12) {
                // Runs not starting in January: an exact calendar quarter (Apr–Jun, Jul–Sep,
                // Oct–Dec) collapses into a quarter row if one exists, otherwise it is kept as
                // months by unOneStartMonth. A Jul–Sep run matches this branch before the Jul–Dec
                // test below.
                LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(startdate);
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    quarterDatas(dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType);
                } else {
                    unOneStartMonth(dimension_source_number, sceneType, dates, dtos);
                }
            } else if (startMonth == 7 && endMonth == 12) {
                // 年内 7-12月 - 年内 7-12月
                Date[] halfYearBounds = DateUtil.getHalfYearBounds(startdate);
                // A Jul–Dec run collapses into a second-half row converted by halfYearDatas2,
                // which itself lists the months again.
                DynamicObject dynamicObject0 = queryPeriodByStartEndTime(halfYearBounds, dimension_source_number);
                if (Objects.nonNull(dynamicObject0)) {
                    halfYearDatas2(dimension_source_number, Collections.singletonList(dynamicObject0), dtos, sceneType);
                } else {
                    unOneStartMonth(dimension_source_number, sceneType, dates, dtos);
                }
            } else {
                // Any other run, e.g. Feb–Apr or Apr–Aug, stays a list of individual months.
                unOneStartMonth(dimension_source_number, sceneType, dates, dtos);
            }
        }

    }

    /**
     * 年内1-9月
     *
     * @param dimension_source_number
     * @param sceneType
     * @param dates
     * @param dtos
     */
    private static void oneToNineMonth(String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransformDTO> dtos) {
        // The last row of the run (September for Jan–Sep) is the current period. It is the only
        // entry in combine, labelled THIS_YEAR, and its dates drive the prior-year and chart
        // lookups.
        DynamicObject dy = dates.get(dates.size() - 1);
        Date startdate = dy.getDate("startdate");
        Date enddate = (Date) dy.getDate("enddate");

        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.STANDARD.getValue());
        // Marked STANDARD although no nine-month row is looked up; drawing is allowed in every
        // scene.
        dto.setDrawOrNot(Boolean.TRUE);

        Map<String, Object> combine = new HashMap<>(2);
        // collect 集合
        List<Map<String, Object>> periods = new ArrayList<>(8);

        // 本月
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id", dy.getLong("id"));
        periodMap.put("name", dy.getString("name"));
        periodMap.put("number", dy.getString("number"));
        periods.add(periodMap);
        combine.put("periods", periods);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setCombine(combine);


        Map<String, Object> samePeriod = new HashMap<>(2);
        dto.setSamePeriod(samePeriod);
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        // Prior-year match uses getPreviousYearSamePeriodDates on the last row's end date.
        Date[] lySameQuarterStartEnd = DateUtil.getPreviousYearSamePeriodDates(enddate);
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


        Map<String, Object> priorPeriod = new HashMap<>(2);
        List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
        // priorPeriod is attached before it is filled and set again below; both calls store the
        // same map.
        dto.setPriorPeriod(priorPeriod);
        // The second-to-last row (August for Jan–Sep) is the preceding period. dates always has at
        // least two rows here because consecutiveMonths receives only runs of two or more.
        DynamicObject dy2 = dates.get(dates.size() - 2);

        // 上个月
        if (Objects.nonNull(dy2)) {
            Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
            periodMapperiodspriorPeriod.put("id", dy2.getLong("id"));
            periodMapperiodspriorPeriod.put("name", dy2.getString("name"));
            periodMapperiodspriorPeriod.put("number", dy2.getString("number"));
            periodspriorPeriod.add(periodMapperiodspriorPeriod);
        }

        priorPeriod.put("periods", periodspriorPeriod);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        dto.setPriorPeriod(priorPeriod);

        // 辅助图
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> periodsAuxiliaryChart = new ArrayList<>(8);
        auxiliaryChart.put("periods", periodsAuxiliaryChart);
        // Index-query and index-analysis scenes chart every month of the run in ascending order.
        // Enterprise-capability gets the five-quarter chain anchored on the last month's end date.
        // Tags is not tested here, so it falls through to an empty chart. Diagnosis gets one
        // getPreviousQuarterRange lookup on the last month's start date.
        if (sceneType.equals(SceneTypeEnum.INDEX_QUERY.getValue()) ||
                sceneType.equals(SceneTypeEnum.INDEX_ANALYZE.getValue())) {

            // 指标查询+指标加工辅助图显示所选各月的数据
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());

            for (DynamicObject dynamicObject : dates) {

                Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                periodMapAuxiliaryChart.put("id", dynamicObject.getLong("id"));
                periodMapAuxiliaryChart.put("name", dynamicObject.getString("name"));
                periodMapAuxiliaryChart.put("number", dynamicObject.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart);
            }
        } else if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue())) {

            // 【企业能力】辅助图显示连续多个季度的数据
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());

            // 1.本季度
            LocalDate[] quarterStartAndEnd = DateUtil.getQuarterStartAndEnd(enddate);
            DynamicObject dynamicObject0 = queryPeriodByStartEndTime(quarterStartAndEnd, dimension_source_number);
            if (Objects.nonNull(dynamicObject0)) {
                Map<String, Object> periodMapAuxiliaryChart = new HashMap<>(3);
                periodMapAuxiliaryChart.put("id", dynamicObject0.getLong("id"));
                periodMapAuxiliaryChart.put("name", dynamicObject0.getString("name"));
                periodMapAuxiliaryChart.put("number", dynamicObject0.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart);
            }
            // 2.上季度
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

            // 3.再往前推一个季度
            LocalDate[] previousQuarterRange3 = DateUtil.getPreviousQuarterRange(previousQuarterRange2[0]);
            DynamicObject dynamicObject3 = queryPeriodByStartEndTime(previousQuarterRange3, dimension_source_number);
            if (Objects.nonNull(dynamicObject3)) {
                Map<String, Object> periodMapAuxiliaryChart3 = new HashMap<>(3);
                periodMapAuxiliaryChart3.put("id", dynamicObject3.getLong("id"));
                periodMapAuxiliaryChart3.put("name", dynamicObject3.getString("name"));
                periodMapAuxiliaryChart3.put("number", dynamicObject3.getString("number"));
                periodsAuxiliaryChart.add(periodMapAuxiliaryChart3);
            }

            // 4.再往前推一个季度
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
            // 【智能诊断】辅助图显示一个季度的数据
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            LocalDate[] previousQuarterRange1 = DateUtil.getPreviousQuarterRange(startdate);
            DynamicObject dypriorPeriod = queryPeriodByStartEndTime(previousQuarterRange1, dimension_source_number);
            if (Objects.nonNull(dypriorPeriod)) {
                Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
                periodMapperiodspriorPeriod.put("id", dypriorPeriod.getLong("id"));
                periodMapperiodspriorPeriod.put("name", dypriorPeriod.getString("name"));
                periodMapperiodspriorPeriod.put("number", dypriorPeriod.getString("number"));
                periodsAuxiliaryChart.add(periodMapperiodspriorPeriod);
            }
        }

        // Exactly one DTO is appended for the whole run.
        dtos.add(dto);
    }

    /**
     * 非标准期间-多期间-连续，非1月开始
     *
     * @param dimension_source_number
     * @param sceneType
     * @param dates
     * @param dtos
     */
    private static void unOneStartMonth(String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransformDTO> dtos) {

        // Builds one NONSTANDARD_UN_ONESTART DTO for the whole run: combine lists every month in
        // ascending order, and samePeriod lists each month's prior-year match. No priorPeriod is
        // set.
        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_UN_ONESTART.getValue());

        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());

        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods", periods);
        dto.setCombine(combine);

        List<Map<String, Object>> common = new ArrayList<>(8);

        // One prior-year lookup per month, keyed on its start date. A month without a match is
        // dropped, so common can be shorter than periods and positions in the two lists need not
        // line up. Example: Apr, May, Jun with no match for May give common holding only the
        // matches for April and June.
        for (DynamicObject dy : dates) {

            Map<String, Object> periodMap = new HashMap<>(3);
            periodMap.put("id", dy.getLong("id"));
            periodMap.put("name", dy.getString("name"));
            periodMap.put("number", dy.getString("number"));
            periods.add(periodMap);

            Date startdate = dy.getDate("startdate");
            Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
            DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
            if (Objects.nonNull(dysamePeriod)) {
                Map<String, Object> commonMap = new HashMap<>(3);
                commonMap.put("id", dysamePeriod.getLong("id"));
                commonMap.put("name", dysamePeriod.getString("name"));
                commonMap.put("number", dysamePeriod.getString("number"));
                common.add(commonMap);
            }
        }

        // Labelled THIS_MONTH, like combine, since each entry is a single month.
        Map<String, Object> samePeriod = new HashMap<>(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
        samePeriod.put("periods", common);
        dto.setSamePeriod(samePeriod);

        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        // The chart reuses the combine periods list itself.
        auxiliaryChart.put("periods", periods);
        auxiliaryChart.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());

        // Enterprise-capability, diagnosis and tags scenes turn drawing off and never attach the
        // chart map; every other scene gets drawing and the month series.
        if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue()) ||
                sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue()) ||
                sceneType.equals(SceneTypeEnum.TAGS.getValue())) {
            // 【智能诊断、企业能力、标签分析】多个连续期间不支持圈选
            dto.setDrawOrNot(Boolean.FALSE);
        } else {
            dto.setDrawOrNot(Boolean.TRUE);
            dto.setAuxiliaryChart(auxiliaryChart);
        }
        dtos.add(dto);
    }

    /**
     * 非标准期间-多期间-连续，1月开始
     *
     * @param dimension_source_number
     * @param sceneType
     * @param dates
     * @param dtos
     */
    private static void oneStartMonth(String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransformDTO> dtos) {

        // Treats the run as cumulative from January. The last month (May for Jan–May) is the only
        // current period, the month before it (April) is priorPeriod, and the prior-year match of
        // the last month is samePeriod. dates must hold at least two rows, which consecutiveMonths
        // guarantees.
        DynamicObject endDynamicObject = dates.get(dates.size() - 1);
        Date startdate = endDynamicObject.getDate("startdate");

        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_ONESTART.getValue());
        // Drawing is allowed whatever the scene.
        dto.setDrawOrNot(Boolean.TRUE);

        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());

        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods", periods);

        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id", endDynamicObject.getLong("id"));
        periodMap.put("name", endDynamicObject.getString("name"));
        periodMap.put("number", endDynamicObject.getString("number"));
        periods.add(periodMap);

        dto.setCombine(combine);

        // 环比
        Map<String, Object> priorPeriod = new HashMap<>(2);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> priorPeriodList = new ArrayList<>(8);
        priorPeriod.put("periods", priorPeriodList);

        // Read without a null or size check; the two-row minimum above is what keeps this index
        // valid.
        DynamicObject endDynamicObject2 = dates.get(dates.size() - 2);
        Map<String, Object> priorPeriodMap = new HashMap<>(3);
        priorPeriodMap.put("id", endDynamicObject2.getLong("id"));
        priorPeriodMap.put("name", endDynamicObject2.getString("name"));
        priorPeriodMap.put("number", endDynamicObject2.getString("number"));
        priorPeriodList.add(priorPeriodMap);

        dto.setPriorPeriod(priorPeriod);


        List<Map<String, Object>> common = new ArrayList<>(8);
        // The prior-year lookup is keyed on the last month's start date, so common holds at most
        // one entry.
        Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
        if (Objects.nonNull(dysamePeriod)) {
            Map<String, Object> commonMap = new HashMap<>(3);
            commonMap.put("id", dysamePeriod.getLong("id"));
            commonMap.put("name", dysamePeriod.getString("name"));
            commonMap.put("number", dysamePeriod.getString("number"));
            common.add(commonMap);
        }

        // 1.同比
        Map<String, Object> samePeriod = new HashMap<>(8);
        samePeriod.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        samePeriod.put("periods", periodssamePeriod);
        // samePeriod receives a copy of common's entries; the diagnosis chart copies the same maps
        // again, so the lists are separate but share entries.
        periodssamePeriod.addAll(common);
        dto.setSamePeriod(samePeriod);

        // 辅助图
        Map<String, Object> auxiliaryChart = new HashMap<>(2);
        dto.setAuxiliaryChart(auxiliaryChart);
        List<Map<String, Object>> periodsauxiliaryChart = new ArrayList<>(8);
        auxiliaryChart.put("periods", periodsauxiliaryChart);

        if (sceneType.equals(SceneTypeEnum.ENTERPRISE_CAPABILITY.getValue()) ||
                sceneType.equals(SceneTypeEnum.TAGS.getValue())) {

            // 【企业能力、标签分析】辅助图显示连续多个季度的数据
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_QUARTER.getValue());
            // 1.一个季度
            LocalDate[] previousQuarterRange = DateUtil.getPreviousQuarterRange(startdate);
            // Unlike the other five-quarter charts, this one has no getQuarterStartAndEnd lookup
            // for the current quarter. It starts from getPreviousQuarterRange on the last month's
            // start date and steps back four more times.
            DynamicObject dynamicObject1 = queryPeriodByStartEndTime(previousQuarterRange, dimension_source_number);
            if (Objects.nonNull(dynamicObject1)) {
                Map<String, Object> periodMapAuxiliaryChart1 = new HashMap<>(3);
                periodMapAuxiliaryChart1.put("id", dynamicObject1.getLong("id"));
                periodMapAuxiliaryChart1.put("name", dynamicObject1.getString("name"));
                periodMapAuxiliaryChart1.put("number", dynamicObject1.getString("number"));
                periodsauxiliaryChart.add(periodMapAuxiliaryChart1);
            }

            // 第2 3 4 5个季度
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
            // 【智能诊断】辅助图显示上年同期数据
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_YEAR.getValue());
            // Diagnosis charts the prior-year match, labelled THIS_YEAR.
            periodsauxiliaryChart.addAll(common);
        } else {
            // 【指标查询、指标加工】辅助图显示所选各月的数据
            auxiliaryChart.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
            // Every scene not tested above, not only index query and analysis, charts all months
            // of the run in ascending order.
            for (DynamicObject dy : dates) {
                Map<String, Object> dateMap = new HashMap<>(3);
                dateMap.put("id", dy.getLong("id"));
                dateMap.put("name", dy.getString("name"));
                dateMap.put("number", dy.getString("number"));
                periodsauxiliaryChart.add(dateMap);
            }
        }

        // Exactly one DTO is appended for the whole run.
        dtos.add(dto);
    }

    /**
     * 非标准期间-单期间
     * 1.同比 上年同期
     * 2.环比 上月
     * 3.辅助图 【智能诊断】使用同比数据
     *
     * @param dimension_source_number
     * @param sceneType
     * @param dates
     * @param dtos
     */
    private static void singleMonth(String dimension_source_number, String sceneType, List<DynamicObject> dates, List<PeriodTransformDTO> dtos) {

        // Used for a lone month, whether alone in its year or isolated within a year's list; only
        // dates.get(0) is read.
        PeriodTransformDTO dto = new PeriodTransformDTO();
        dto.setSceneType(sceneType);
        dto.setPeriodType(PeriodTypeEnum.NONSTANDARD_SINGLE.getValue());
        // Drawing is allowed in every scene for a single month.
        dto.setDrawOrNot(Boolean.TRUE);

        DynamicObject dynamicObject = dates.get(0);
        Map<String, Object> combine = new HashMap<>(2);
        combine.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
        List<Map<String, Object>> periods = new ArrayList<>(8);
        combine.put("periods", periods);
        Map<String, Object> periodMap = new HashMap<>(3);
        periodMap.put("id", dynamicObject.getLong("id"));
        periodMap.put("name", dynamicObject.getString("name"));
        periodMap.put("number", dynamicObject.getString("number"));
        periods.add(periodMap);
        dto.setCombine(combine);

        // 1.同比
        Map<String, Object> samePeriod = new HashMap<>(2);
        samePeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
        List<Map<String, Object>> periodssamePeriod = new ArrayList<>(8);
        Date startdate = dynamicObject.getDate("startdate");
        samePeriod.put("periods", periodssamePeriod);
        // Both comparisons key off the month's start date: samePeriod via
        // getPreviousYearSamePeriodDates and priorPeriod via getLastMonthBounds. A miss leaves
        // that list empty, but the map is still attached.
        Date[] previousYearSamePeriodDates = DateUtil.getPreviousYearSamePeriodDates(startdate);
        DynamicObject dysamePeriod = queryPeriodByStartEndTime(previousYearSamePeriodDates, dimension_source_number);
        if (Objects.nonNull(dysamePeriod)) {
            Map<String, Object> periodMapperiodspriorPeriod = new HashMap<>(3);
            periodMapperiodspriorPeriod.put("id", dysamePeriod.getLong("id"));
            periodMapperiodspriorPeriod.put("name", dysamePeriod.getString("name"));
            periodMapperiodspriorPeriod.put("number", dysamePeriod.getString("number"));
            periodssamePeriod.add(periodMapperiodspriorPeriod);
        }
        dto.setSamePeriod(samePeriod);

        // 2.环比
        Map<String, Object> priorPeriod = new HashMap<>(2);
        priorPeriod.put("variationType", VariationTypeEnum.THIS_MONTH.getValue());
        List<Map<String, Object>> periodspriorPeriod = new ArrayList<>(8);
        priorPeriod.put("periods", periodspriorPeriod);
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

        // 3.辅助图
        if (sceneType.equals(SceneTypeEnum.DIAGNOSIS.getValue())) {
            // Diagnosis charts the samePeriod map itself, so the DTO's samePeriod and chart are
            // one instance; other scenes get no chart set.
            dto.setAuxiliaryChart(samePeriod);
        }

        dtos.add(dto);
    }

    /**
     * 提取所有连续的子列表。
     * <p>
     * 该方法遍历传入的 DynamicObject 对象列表，提取所有连续的子列表。
     *
     * @param list 要提取子列表的对象列表
     * @return 包含所有连续子列表的列表
     */
    private static List<List<DynamicObject>> extractConsecutiveMonths(List<DynamicObject> list) {

        // Splits a sorted list of months from one year into runs in which each zero-based getMonth
        // is exactly one more than the previous kept month. It relies on monthDatas sorting and
        // grouping by year first. Two rows in the same month differ by 0 and start a new run. The
        // list must be non-empty because the first row is read unconditionally; monthDatas only
        // passes lists of two or more.
        List<List<DynamicObject>> result = new ArrayList<>(8);
        List<DynamicObject> currentSequence = new ArrayList<>(8);
        // 假设开始日期是月份有序的
        currentSequence.add(list.get(0));

        for (int i = 1; i < list.size(); i++) {
            // Example: Jan(0), Feb(1), Apr(3). 1−0=1 extends the run; 3−1=2 closes [Jan, Feb] and
            // starts [Apr].
            if (list.get(i).getDate("startdate").getMonth() -
                    currentSequence.get(currentSequence.size() - 1).getDate("startdate").getMonth() == 1) {
                // 如果当前元素与前一个元素的月份是连续的，则添加到当前序列
                currentSequence.add(list.get(i));
            } else {
                // 如果不是连续的，则将当前序列添加到结果列表，并创建一个新的当前序列
                result.add(new ArrayList<>(currentSequence));
                // A new list is started for the next run, so earlier runs in the result are not
                // changed later.
                currentSequence = new ArrayList<>(8);
                currentSequence.add(list.get(i));
            }
        }

        // 添加最后一个序列到结果列表
        result.add(new ArrayList<>(currentSequence));

        // The last run is added after the loop, so the result is never empty and every row appears
        // in exactly one run, in input order.
        return result;
    }

    private static DynamicObject[] queryPeriods(Object value, String dimension_source) {

        // value must be a List of Maps whose id is a String. Other shapes throw
        // ClassCastException, and a non-numeric id throws NumberFormatException; either ends
        // transform's loop through its catch. The HashSet drops repeated ids, so a period selected
        // twice is loaded and converted once.
        List<Object> periods = (List<Object>) value;
        Set<Object> ids = new HashSet<>(8);
        for (Object obj : periods) {
            Map<String, Object> objmap = (Map<String, Object>) obj;
            ids.add(Long.parseLong((String) objmap.get("id"))); // id 是字符串
        }

        // These five fields are exactly the properties the builders read from a period row.
        String field = "id,startdate,enddate,name,number";
        QFilter qFilter = new QFilter("id", "in", ids);
        // Returns the rows for the ids that exist; ids with no row simply do not appear.
        return BusinessDataServiceHelper.load(dimension_source, field, qFilter.toArray());
    }

    private static DynamicObject queryPeriodByStartEndTime(LocalDate[] monthStartEndDate, String dimension_source) {

        // Finds a period whose startdate and enddate both equal the given bounds exactly: [0] is
        // the start and [1] the end. A row whose bounds differ in either date does not match.
        String field = "id,startdate,enddate,name,number";
        QFilter qFilter = new QFilter("startdate", "=", monthStartEndDate[0])
                .and("enddate", "=", monthStartEndDate[1]);
        // Every caller treats a null result as "no such period" and skips it, so a missing row
        // never stops DTO building.
        return BusinessDataServiceHelper.loadSingle(dimension_source, field, qFilter.toArray());
    }

    private static DynamicObject queryPeriodByStartEndTime(Date[] monthStartEndDate, String dimension_source) {

        // The same exact-bounds lookup for DateUtil helpers that return Date[] rather than
        // LocalDate[], so both kinds of bounds can be passed without conversion.
        String field = "id,startdate,enddate,name,number";
        QFilter qFilter = new QFilter("startdate", "=", monthStartEndDate[0])
                .and("enddate", "=", monthStartEndDate[1]);
        return BusinessDataServiceHelper.loadSingle(dimension_source, field, qFilter.toArray());
    }
}
