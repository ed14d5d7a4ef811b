/* Stand-in for the Kingdee Cosmic platform: what a report query is run with (its filter). */
package kd.bos.entity.report;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
