/* Stand-in for the Kingdee Cosmic platform: the monthly analysis periods the host keeps from its calendar, counted back from the run's day. */
package kd.bos.standin.data;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandinData;

// data-file section "periodCalendar": {"entity": "pa_analysisperiod", "months": n}: one row per month of the n months
// before the current one; the month k months back has id 1000 - k (999: last month): ids grow with time, as the host's do.
final class PeriodCalendar {

    private PeriodCalendar() {
    }

    static List<JSONObject> rows(String entity) {
        JSONObject calendar = StandinData.section("periodCalendar");
        List<JSONObject> rows = new ArrayList<>();
        if (!entity.equals(calendar.getString("entity"))) {
            return rows;
        }
        LocalDate thisMonth = LocalDate.now().withDayOfMonth(1);
        for (int back = 1; back <= calendar.getIntValue("months"); back++) {
            LocalDate start = thisMonth.minusMonths(back);
            JSONObject row = new JSONObject(true);
            row.put("id", 1000L - back);
            row.put("number", String.format("%d%02d", start.getYear(), start.getMonthValue()));
            row.put("name", start.getYear() + "年" + start.getMonthValue() + "月");
            row.put("startdate", start.toString());
            row.put("enddate", start.plusMonths(1).minusDays(1).toString());
            row.put("hierarchical", "4");
            row.put("isadjust", "0");
            row.put("enable", "1");
            row.put("year", start.getYear());
            row.put("ymonth", start.getYear() * 100 + start.getMonthValue());
            rows.add(row);
        }
        return rows;
    }
}
