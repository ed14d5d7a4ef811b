/* Stand-in for the Kingdee Cosmic platform: runs a form operation the way the host does: beforeDoOperation (cancel honoured), the data work, afterDoOperation. */
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class Operations {

    private Operations() {
    }

    static OperationResult run(FormView view, String key, OperateOption option, ListSelectedRowCollection selected) {
        FormOperate operate = new FormOperate(key, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        view.fire(plugin -> plugin.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            Screen.record(view, "operationCancelled", key, null);
            return result;
        }
        try {
            perform(view, key, before.getListSelectedData());
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        JSONObject shown = new JSONObject(true);
        shown.put("success", result.isSuccess());
        shown.put("message", result.getMessage());
        Screen.record(view, "operation", key, shown);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        view.fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    // save/submit/audit store the data (a list: its picked rows) with status A/B/C where the entity has one;
    // delete removes it; newentry/deleteentry work on the first entry; close closes; other keys change no data.
    private static void perform(FormView view, String key, ListSelectedRowCollection selected) {
        String entity = view.getLayout().getEntity();
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        switch (key) {
            case "save":
            case "submit":
            case "audit":
                if (entity == null) {
                    return;
                }
                List<DynamicObject> saved = new ArrayList<>();
                if (view instanceof ListView) {
                    for (ListSelectedRow row : selected) {
                        saved.add(BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), entity));
                    }
                } else {
                    saved.add(model.getDataEntity());
                }
                for (DynamicObject object : saved) {
                    if (!"save".equals(key) && object.getDataEntityType().getProperty("status") != null) {
                        object.set("status", "submit".equals(key) ? "B" : "C");
                    }
                }
                SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
                if (!(view instanceof ListView)) {
                    model.setDataChanged(false);
                }
                return;
            case "delete":
                if (entity == null) {
                    return;
                }
                List<Object> ids = new ArrayList<>();
                if (view instanceof ListView) {
                    selected.forEach(row -> ids.add(row.getPrimaryKeyValue()));
                } else {
                    ids.add(model.getDataEntity().getPkValue());
                }
                DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", ids)});
                return;
            case "newentry":
                model.createNewEntryRow(firstEntry(model));
                return;
            case "deleteentry":
                String entry = firstEntry(model);
                model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                return;
            case "close":
                view.close();
                return;
            default:
        }
    }

    private static String firstEntry(AbstractFormDataModel model) {
        for (IDataEntityProperty property : model.getEntityType().getProperties()) {
            if (property instanceof EntryProp) {
                return property.getName();
            }
        }
        throw new IllegalStateException("the form has no entry");
    }
}
