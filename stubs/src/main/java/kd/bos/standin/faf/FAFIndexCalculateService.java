/* Stand-in for the Kingdee Cosmic platform: the FAF app's index calculation: sums the run's index values per requested members into a cached data set. */
package kd.bos.standin.faf;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

public class FAFIndexCalculateService {

    // comparison codes: 00 the value, 01 growth on the same period a year before, 03 on the prior period (fractions)
    private static final String VALUE = "00";
    private static final String YEAR_ON_YEAR = "01";
    private static final String PERIOD_ON_PERIOD = "03";

    /**
     * mixParams: {comparisonType: "00,01,...", params: {dimension id: members}, notIn: {dimension id: members}}.
     * One row per combination of the members of the filtered dimensions: those dimensions' numbers, "_index_" + the
     * index number and "_c00_" (the sum), and "_c01_"/"_c03_" when asked. Answers {code: "success", cacheId}.
     */
    public Map<String, Object> commitMix(Long fasIndexId, Map<String, Object> mixParams) {
        Map<String, Object> answer = new LinkedHashMap<>();
        String number = IndexValues.fasIndexNumber(fasIndexId);
        if (number == null) {
            answer.put("code", "error");
            answer.put("message", "no index " + fasIndexId);
            return answer;
        }
        Map<String, List<Object>> in = IndexValues.byNumber((Map<?, ?>) mixParams.get("params"));
        Map<String, List<Object>> notIn = IndexValues.byNumber((Map<?, ?>) mixParams.get("notIn"));
        List<String> comparisons = Arrays.asList(String.valueOf(mixParams.getOrDefault("comparisonType", VALUE)).split(","));
        List<String> dimensions = new ArrayList<>(in.keySet());
        String periodDimension = periodDimension((Map<?, ?>) mixParams.get("params"));

        List<Field> fields = new ArrayList<>();
        dimensions.forEach(dimension -> fields.add(new Field(dimension, DataType.LongType)));
        fields.add(new Field("_index_" + number, DataType.BigDecimalType));
        fields.add(new Field("_c00_", DataType.BigDecimalType));
        boolean yearOnYear = comparisons.contains(YEAR_ON_YEAR);
        boolean periodOnPeriod = comparisons.contains(PERIOD_ON_PERIOD);
        if (yearOnYear) {
            fields.add(new Field("_c01_", DataType.BigDecimalType));
        }
        if (periodOnPeriod) {
            fields.add(new Field("_c03_", DataType.BigDecimalType));
        }

        List<Object[]> rows = new ArrayList<>();
        IndexValues.sum(IndexValues.rows(number, in, notIn), dimensions).forEach((members, value) -> {
            List<Object> row = new ArrayList<>(members);
            row.add(value);
            row.add(value);
            if (yearOnYear) {
                row.add(IndexValues.growth(value, compared(number, in, notIn, periodDimension, members, dimensions, 1)));
            }
            if (periodOnPeriod) {
                row.add(IndexValues.growth(value, compared(number, in, notIn, periodDimension, members, dimensions, 0)));
            }
            rows.add(row.toArray());
        });
        answer.put("code", "success");
        answer.put("cacheId", Algo.cacheDataSet(new RowMeta(fields.toArray(new Field[0])), rows).getCacheId());
        return answer;
    }

    // the same members' sum in the compared period (yearsBack 0: the prior period); null when there is none
    private static BigDecimal compared(String number, Map<String, List<Object>> in, Map<String, List<Object>> notIn,
            String periodDimension, List<Object> members, List<String> dimensions, int yearsBack) {
        Object period = periodDimension == null ? null
                : IndexValues.comparedPeriod(members.get(dimensions.indexOf(periodDimension)), yearsBack);
        if (period == null) {
            return null;
        }
        Map<String, List<Object>> filter = new LinkedHashMap<>(in);
        for (int i = 0; i < dimensions.size(); i++) {
            filter.put(dimensions.get(i), Collections.singletonList(dimensions.get(i).equals(periodDimension) ? period : members.get(i)));
        }
        List<JSONObject> found = IndexValues.rows(number, filter, notIn);
        return found.isEmpty() ? null : IndexValues.total(found);
    }

    private static String periodDimension(Map<?, ?> filter) {
        if (filter != null) {
            for (Object dimensionId : filter.keySet()) {
                DynamicObject dimension = IndexValues.dimension(dimensionId);
                if (dimension != null && "4".equals(dimension.getString("dimensiontype"))) {
                    return dimension.getString("number");
                }
            }
        }
        return null;
    }
}
