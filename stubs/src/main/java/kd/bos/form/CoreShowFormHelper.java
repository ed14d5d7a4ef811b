/* Stand-in for the Kingdee Cosmic platform: builds the parameter of an entity's list form. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class CoreShowFormHelper {

    private CoreShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityNumber);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
