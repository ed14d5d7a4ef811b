/*
 * Tests PeriodTransformNewUtil.transform against a fixed set of analysis periods loaded once from
 * a JSON resource. Each test turns a list of period ids into the request shape that transform
 * reads and runs it with an analysis type and a time merge granularity. It then compares the
 * period numbers in each resulting DTO's combined, same-period and prior-period sets. The cases
 * cover merging months into a quarter, merging quarters into a half year, keeping halves apart
 * when no year record exists, and a month range that crosses the year end.
 */
package kd.macc.iba.diagnosis.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandinData;
import kd.macc.iba.diagnosis.dto.PeriodTransformDTO;

// Index analysis (sceneType "2") over the pa_analysisperiod rows of periods/analysis-periods.json.
class PeriodTransformNewUtilTest {

    /**
     * Runs once before all tests, so every case reads the same period records; the resource must
     * be on the test classpath, or in is null and the read fails.
     */
    @BeforeAll
    static void loadPeriods() throws IOException {
        try (InputStream in = PeriodTransformNewUtilTest.class.getResourceAsStream("/periods/analysis-periods.json")) {
            StandinData.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    @Test
    void threeMonthsOfAQuarterMergeIntoTheQuarterPeriod() {
        // Granularity "2" with ids 204 to 206 must give one DTO for 2024Q2, compared with 2023Q2 a
        // year back and with 2024Q1 just before.
        List<PeriodTransformDTO> dtos = transform("comprehensive_analysis", "2", 204, 205, 206);

        assertEquals(1, dtos.size());
        PeriodTransformDTO quarter = dtos.get(0);
        assertEquals(Arrays.asList("2024Q2"), numbers(quarter.getCombine()));
        assertEquals(Arrays.asList("2023Q2"), numbers(quarter.getSamePeriod()));
        assertEquals(Arrays.asList("2024Q1"), numbers(quarter.getPriorPeriod()));
    }

    @Test
    void firstHalfYearComparesWithLastYearsAndThePreviousHalf() {
        // With granularity "1" the single id 601 yields the half year 2024H1, and its prior set is
        // the half before it, 2023H2, across the year boundary.
        List<PeriodTransformDTO> dtos = transform("comprehensive_analysis", "1", 601);

        assertEquals(1, dtos.size());
        PeriodTransformDTO halfYear = dtos.get(0);
        assertEquals(Arrays.asList("2024H1"), numbers(halfYear.getCombine()));
        assertEquals(Arrays.asList("2023H1"), numbers(halfYear.getSamePeriod()));
        assertEquals(Arrays.asList("2023H2"), numbers(halfYear.getPriorPeriod()));
    }

    @Test
    void adjacentQuartersMergeIntoTheirHalfYearAndHalvesWithoutAYearRecordStayApart() {
        List<PeriodTransformDTO> dtos = transform("comprehensive_analysis", "2", 401, 402);

        assertEquals(1, dtos.size());
        PeriodTransformDTO halfYear = dtos.get(0);
        assertEquals(Arrays.asList("2024H1"), numbers(halfYear.getCombine()));
        assertEquals(Arrays.asList("2023H1"), numbers(halfYear.getSamePeriod()));
        assertEquals(Arrays.asList("2023H2"), numbers(halfYear.getPriorPeriod()));

        // no period record spans the whole of 2023
        List<PeriodTransformDTO> halves = transform("comprehensive_analysis", "2", 501, 502);
        assertEquals(Arrays.asList(Arrays.asList("2023H1"), Arrays.asList("2023H2")),
                halves.stream().map(dto -> numbers(dto.getCombine())).collect(Collectors.toList()));
    }

    @Test
    void monthsAcrossTheYearEndStayOneConsecutiveRange() {
        // The ids are passed out of order, yet the combined set comes back in date order, and the
        // prior set is the three months right before the range.
        List<PeriodTransformDTO> dtos = transform("trend_analysis", "1", 201, 111, 112);

        assertEquals(1, dtos.size());
        PeriodTransformDTO range = dtos.get(0);
        assertEquals(Arrays.asList("2023-11", "2023-12", "2024-01"), numbers(range.getCombine()));
        assertEquals(Arrays.asList("2023-10", "2023-11", "2023-12"), numbers(range.getPriorPeriod()));
        // of the same months a year before only January 2023 is stored
        assertEquals(Arrays.asList("2023-01"), numbers(range.getSamePeriod()));
    }

    /**
     * Builds the params with the period dimension typed "1" and sourced from pa_analysisperiod.
     * Its value is one {"id": n} object per id, in the order given.
     */
    private static List<PeriodTransformDTO> transform(String analysisType, String timeMerge, long... periodIds) {
        JSONObject params = JSON.parseObject("{\"sceneType\": \"2\", \"dimensionTypeMap\": {\"period\": \"1\"},"
                + " \"list\": [{\"dimension_number\": \"period\", \"dimension_source\": \"pa_analysisperiod\"}]}");
        params.getJSONArray("list").getJSONObject(0).put("value",
                Arrays.stream(periodIds).mapToObj(id -> new JSONObject().fluentPut("id", id)).collect(Collectors.toList()));
        JSONObject statistic = new JSONObject().fluentPut("analysis_type", analysisType)
                .fluentPut("time_merge_granularity", timeMerge);
        return PeriodTransformNewUtil.transform(params, statistic);
    }

    @SuppressWarnings("unchecked")
    private static List<String> numbers(Map<String, Object> periodSet) {
        return ((List<Map<String, Object>>) periodSet.get("periods")).stream()
                .map(period -> (String) period.get("number")).collect(Collectors.toList());
    }
}
