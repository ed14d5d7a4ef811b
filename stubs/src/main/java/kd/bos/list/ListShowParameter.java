/* Stand-in for the Kingdee Cosmic platform: parameter of a list (or F7 pick list) form: listed entity, selection and filter. */
package kd.bos.list;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private Object[] selectedRows;
    private boolean hasRight;
    private boolean showUsed;
    private boolean showTitle = true;
    private boolean showQuickFilter;
    private boolean isolationOrg;
    private boolean showApproved = true;

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    @Override
    protected void describe(JSONObject json) {
        json.put("billFormId", billFormId);
        json.put("lookUp", lookUp);
        json.put("multiSelect", multiSelect);
        json.put("showApproved", showApproved);
        json.put("hasRight", hasRight);
        json.put("showUsed", showUsed);
        json.put("showTitle", showTitle);
        json.put("showQuickFilter", showQuickFilter);
        json.put("isolationOrg", isolationOrg);
        json.put("filter", listFilterParameter == null || listFilterParameter.getFilter() == null
                ? null : listFilterParameter.getFilter().toString());
        json.put("selectedRows", selectedRows == null ? null : Arrays.asList(selectedRows));
    }
}
