/* Stand-in for the Kingdee Cosmic platform: the FAF app's index values of the run, filtered and summed by dimension for its services. */
package kd.bos.standin.faf;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.StandinData;
import kd.bos.standin.data.EntityStore;
import kd.bos.standin.data.Values;

// data-file section "fafIndexValues": [{"index": pa_fasindex number, "columns": [pa_dimension numbers..., "value"], "rows": [[member ids..., n]]}]
final class IndexValues {

    private IndexValues() {
    }

    static String fasIndexNumber(Object fasIndexId) {
        DynamicObject fasIndex = EntityStore.find("pa_fasindex", fasIndexId);
        return fasIndex == null ? null : fasIndex.getString("number");
    }

    static DynamicObject dimension(Object dimensionId) {
        return EntityStore.find("pa_dimension", dimensionId);
    }

    /** Dimension number to the wanted members, from a filter keyed by dimension id (values: array or collection). */
    static Map<String, List<Object>> byNumber(Map<?, ?> filter) {
        Map<String, List<Object>> members = new LinkedHashMap<>();
        if (filter != null) {
            filter.forEach((dimensionId, values) -> {
                DynamicObject dimension = dimension(dimensionId);
                if (dimension != null) {
                    members.put(dimension.getString("number"), Values.many(values == null ? Collections.emptyList() : values));
                }
            });
        }
        return members;
    }

    /** The index's rows whose members are among the wanted ones (an empty list wants all) and none of the excluded. */
    static List<JSONObject> rows(String indexNumber, Map<String, List<Object>> in, Map<String, List<Object>> notIn) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray tables = StandinData.list("fafIndexValues");
        for (int t = 0; t < tables.size(); t++) {
            JSONObject table = tables.getJSONObject(t);
            if (indexNumber == null || !indexNumber.equals(table.getString("index"))) {
                continue;
            }
            JSONArray columns = table.getJSONArray("columns");
            JSONArray rows = table.getJSONArray("rows");
            for (int r = 0; r < rows.size(); r++) {
                JSONObject row = new JSONObject(true);
                for (int c = 0; c < columns.size(); c++) {
                    row.put(columns.getString(c), rows.getJSONArray(r).get(c));
                }
                if (matches(row, in, true) && matches(row, notIn, false)) {
                    found.add(row);
                }
            }
        }
        return found;
    }

    private static boolean matches(JSONObject row, Map<String, List<Object>> filter, boolean wanted) {
        for (Map.Entry<String, List<Object>> entry : filter.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            boolean among = entry.getValue().stream().anyMatch(member -> Values.same(member, row.get(entry.getKey())));
            if (among != wanted) {
                return false;
            }
        }
        return true;
    }

    /** Sums of "value" per combination of the given dimensions' members, in the order first met. */
    static Map<List<Object>, BigDecimal> sum(List<JSONObject> rows, List<String> dimensions) {
        Map<List<Object>, BigDecimal> sums = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            List<Object> key = new ArrayList<>();
            dimensions.forEach(dimension -> key.add(row.get(dimension)));
            BigDecimal value = row.getBigDecimal("value");
            sums.merge(key, value == null ? BigDecimal.ZERO : value, BigDecimal::add);
        }
        return sums;
    }

    static BigDecimal total(List<JSONObject> rows) {
        return rows.stream().map(row -> row.getBigDecimal("value")).filter(v -> v != null).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** The period of the same level that ends the day before this one starts (yearsBack 0), or starts yearsBack years earlier. */
    static Object comparedPeriod(Object periodId, int yearsBack) {
        DynamicObject period = EntityStore.find("pa_analysisperiod", periodId);
        if (period == null || period.getDate("startdate") == null) {
            return null;
        }
        LocalDate start = day(period, "startdate");
        for (DynamicObject other : EntityStore.rows("pa_analysisperiod")) {
            if (!Values.same(other.get("hierarchical"), period.get("hierarchical")) || other.getDate("startdate") == null) {
                continue;
            }
            boolean found = yearsBack == 0 ? day(other, "enddate").equals(start.minusDays(1))
                    : day(other, "startdate").equals(start.minusYears(yearsBack));
            if (found) {
                return other.getPkValue();
            }
        }
        return null;
    }

    private static LocalDate day(DynamicObject period, String field) {
        return period.getDate(field).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** Change from base to value as a ratio of |base| (0.2 for 20%: IBA multiplies by 100); null without a base. */
    static BigDecimal growth(BigDecimal value, BigDecimal base) {
        if (value == null || base == null || base.signum() == 0) {
            return null;
        }
        return value.subtract(base).divide(base.abs(), 6, RoundingMode.HALF_UP);
    }

    /** A member's name, from the entity its dimension's members come from. */
    static String memberName(DynamicObject dimension, Object member) {
        DynamicObject source = dimension == null ? null : dimension.getDynamicObject("dimensionsource");
        DynamicObject row = source == null || member == null ? null : EntityStore.find(source.getString("number"), member);
        return row == null ? null : row.getString("name");
    }
}
