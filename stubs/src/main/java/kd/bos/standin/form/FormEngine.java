/* Stand-in for the Kingdee Cosmic platform: opens a form from its layout and runs its plug-ins in the host's order; then plays the user's events on it. */
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.standin.data.Metadata;
import kd.bos.standin.data.MulBasedataProp;

public final class FormEngine {

    private static final Log LOG = LogFactory.getLog(FormEngine.class);

    private FormEngine() {
    }

    /** Opens a form as the user would from the host's main page: a bill with pkId loads it, else new data is made. */
    public static FormView open(String formId, JSONObject customParams, Object pkId) {
        FormShowParameter parameter = pkId == null ? new FormShowParameter() : new BaseShowParameter();
        if (pkId != null) {
            ((BaseShowParameter) parameter).setPkId(pkId);
        }
        parameter.setFormId(formId);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        return show(FormLayout.load(formId), parameter, new FormView(FormLayout.empty("host"), hostParameter(), null),
                pkId);
    }

    /** Opens the form that the parent last showed with this form id, with that parameter (its close callback included). */
    public static FormView openShown(FormView parent, String formId) {
        List<FormShowParameter> shown = parent.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter parameter = shown.get(i);
            if (formId.equals(parameter.getFormId())) {
                // the host hands the custom params on as JSON: the child reads them back as JSON values
                parameter.getCustomParams().replaceAll((key, value) -> JSON.parse(JSON.toJSONString(value)));
                Object pkId = parameter instanceof BaseShowParameter ? ((BaseShowParameter) parameter).getPkId() : null;
                return show(FormLayout.load(formId), parameter, parent, pkId);
            }
        }
        throw new IllegalStateException(parent.getFormShowParameter().getFormId() + " showed no form " + formId);
    }

    private static FormShowParameter hostParameter() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("host");
        return parameter;
    }

    private static FormView show(FormLayout layout, FormShowParameter parameter, FormView parent, Object pkId) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (String name : layout.getPlugins()) {
            try {
                plugins.add((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot make plug-in " + name, e);
            }
        }
        String type = type(layout, plugins);
        FormView view = "list".equals(type) ? new ListView(layout, parameter, parent)
                : new FormView(layout, parameter, parent);
        plugins.forEach(view::addPlugin);
        boolean loaded = pkId != null && "bill".equals(type);
        act(view, "open", () -> {
            view.setModel(model(layout, type, view, loaded ? pkId : null));
            JSONObject opened = new JSONObject(true);
            opened.put("type", type);
            opened.put("pkId", pkId);
            opened.put("customParams", parameter.getCustomParams());
            Screen.record(view, "open", null, opened);
            view.fire(AbstractFormPlugin::initialize);
            EventObject viewEvent = new EventObject(view);
            view.fire(plugin -> plugin.registerListener(viewEvent));
            PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(view);
            view.fire(plugin -> plugin.preOpenForm(preOpen));
            if (preOpen.isCancel()) {
                view.markClosed();
                JSONObject cancelled = new JSONObject(true);
                cancelled.put("message", preOpen.getCancelMessage());
                cancelled.put("noticeForm", preOpen.getCancelFormShowParameter());
                Screen.record(view, "openCancelled", null, cancelled);
                return null;
            }
            EventObject dataEvent = new EventObject(view.getModel());
            view.fire(plugin -> {
                if (loaded) {
                    plugin.afterLoadData(dataEvent);
                } else {
                    plugin.afterCreateNewData(dataEvent);
                }
            });
            view.fire(plugin -> plugin.beforeBindData(viewEvent));
            view.fire(plugin -> plugin.afterBindData(viewEvent));
            if (view instanceof ListView) {
                initFilterContainer((ListView) view);
            }
            return null;
        });
        return view;
    }

    // Declared in the layout, else by the plug-ins' kind: list, report; else bill with an entity, form without.
    private static String type(FormLayout layout, List<AbstractFormPlugin> plugins) {
        if (layout.getType() != null) {
            return layout.getType();
        }
        if (plugins.stream().anyMatch(plugin -> plugin instanceof AbstractListPlugin)) {
            return "list";
        }
        if (plugins.stream().anyMatch(plugin -> plugin instanceof AbstractReportFormPlugin)) {
            return "report";
        }
        return layout.getEntity() != null ? "bill" : "form";
    }

    // A bill or list works on its entity's data; other forms on their own declared fields (the layout's "fields" and
    // "entries" in the data file's metadata format); a parameter form starts from the app's saved parameters.
    private static AbstractFormDataModel model(FormLayout layout, String type, FormView view, Object pkId) {
        String entity = layout.getEntity();
        boolean ownFields = entity == null || "parameter".equals(type) || "report".equals(type);
        MainEntityType entityType;
        DynamicObject data;
        if (ownFields) {
            JSONObject fields = new JSONObject(true);
            fields.putAll(layout.getFields());
            layout.getEntries().forEach((key, entry) -> {
                JSONObject declared = new JSONObject(true);
                declared.put("type", "entry");
                declared.put("fields", ((JSONObject) entry).getJSONObject("fields"));
                fields.put(key, declared);
            });
            JSONObject declaration = new JSONObject();
            declaration.put("kind", "main");
            declaration.put("fields", fields);
            entityType = Metadata.declared(layout.getFormId(), declaration);
            data = new DynamicObject(entityType);
        } else {
            entityType = Metadata.type(entity);
            data = pkId == null ? BusinessDataServiceHelper.newDynamicObject(entity)
                    : BusinessDataServiceHelper.loadSingle(pkId, entity);
            if (data == null) {
                throw new IllegalArgumentException("no " + entity + " with id " + pkId);
            }
        }
        if (data.get("id") == null) {
            data.set("id", 0L);
        }
        if (pkId == null && data.getDataEntityType().getProperty("status") != null && data.get("status") == null) {
            data.set("status", "A");
        }
        if (!"parameter".equals(type)) {
            return new FormModel(entityType, data, view);
        }
        Object org = view.getFormShowParameter().getCustomParam("orgId");
        Long orgId = org == null ? Long.valueOf(RequestContext.get().getOrgId()) : Long.valueOf(org.toString());
        for (Map.Entry<String, Object> value : SystemParamServiceHelper
                .loadAppParameterFromCache(new AppParam(layout.getApp(), orgId)).entrySet()) {
            data.set(value.getKey(), value.getValue());
        }
        return new ParameterModel(entityType, data, view, orgId);
    }

    private static void initFilterContainer(ListView view) {
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : view.getLayout().getFilterColumns()) {
            columns.add(new CommonFilterColumn(field));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(view, columns);
        ((FormView) view).fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(args);
            }
        });
        List<JSONObject> shown = new ArrayList<>();
        for (FilterColumn column : columns) {
            JSONObject json = new JSONObject(true);
            json.put("field", column.getFieldName());
            json.put("defaultValue", column.getDefaultValue());
            if (column instanceof CommonFilterColumn) {
                List<Object> items = new ArrayList<>();
                ((CommonFilterColumn) column).getComboItems().forEach(item -> items.add(item.getValue()));
                json.put("items", items);
            }
            shown.add(json);
        }
        Screen.record(view, "filterContainer", null, shown);
    }

    // ---- the user's events

    public static void setValue(FormView view, String key, Object value) {
        act(view, "setValue", () -> {
            view.getModel().setValue(key, value);
            return null;
        });
    }

    public static void setValue(FormView view, String key, Object value, int row) {
        act(view, "setValue", () -> {
            view.getModel().setValue(key, value, row);
            return null;
        });
    }

    /** A click on a button or field: the plug-ins that listen to it hear it. */
    public static void click(FormView view, String key) {
        act(view, "click", () -> {
            Control control = control(view, key);
            Screen.record(view, "click", key, null);
            for (AbstractFormPlugin plugin : new ArrayList<>(control.getClickListeners())) {
                plugin.click(new EventObject(control));
            }
            return null;
        });
    }

    public static void itemClick(FormView view, String toolbarKey, String itemKey) {
        act(view, "itemClick", () -> {
            Control toolbar = control(view, toolbarKey);
            Screen.record(view, "itemClick", toolbarKey, itemKey);
            for (AbstractFormPlugin plugin : new ArrayList<>(toolbar.getItemClickListeners())) {
                plugin.itemClick(new ItemClickEvent(toolbar, itemKey));
            }
            return null;
        });
    }

    /** A click on a cell: the row becomes the entry's current row, then the grid's listeners hear it. */
    public static void cellClick(FormView view, String entryKey, String fieldKey, int row) {
        act(view, "cellClick", () -> {
            EntryGrid grid = control(view, entryKey);
            ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(entryKey, row);
            Screen.record(view, "cellClick", entryKey, fieldKey + "@" + row);
            for (CellClickListener listener : new ArrayList<>(grid.getCellClickListeners())) {
                listener.cellClick(new CellClickEvent(grid, fieldKey, row));
            }
            return null;
        });
    }

    /** The user ticks rows of an entry grid; the first becomes the current row. */
    public static void selectRows(FormView view, String entryKey, int... rows) {
        act(view, "selectRows", () -> {
            EntryGrid grid = control(view, entryKey);
            grid.selectRows(rows);
            if (rows.length > 0) {
                ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(entryKey, rows[0]);
            }
            return null;
        });
    }

    public static void treeNodeClick(FormView view, String treeKey, Object nodeId) {
        act(view, "treeNodeClick", () -> {
            TreeView tree = control(view, treeKey);
            Screen.record(view, "treeNodeClick", treeKey, nodeId);
            for (TreeNodeClickListener listener : new ArrayList<>(tree.getTreeNodeClickListeners())) {
                listener.treeNodeClick(new TreeNodeEvent(tree, nodeId));
            }
            return null;
        });
    }

    /** An event sent by a custom control's page; every plug-in hears it. */
    public static void customEvent(FormView view, String key, String eventName, String eventArgs) {
        act(view, "customEvent", () -> {
            Control control = view.getControl(key);
            CustomEventArgs args = new CustomEventArgs(control == null ? view : control, key, eventName, eventArgs);
            Screen.record(view, "customEvent", key, eventName);
            view.fire(plugin -> plugin.customEvent(args));
            return null;
        });
    }

    /** The user opens a base-data field's pick list: listeners add filters or cancel; else the list form is shown. */
    public static BeforeF7SelectEvent f7Select(FormView view, String fieldKey, int row) {
        return act(view, "f7Select", () -> {
            BasedataEdit edit = control(view, fieldKey);
            IDataEntityProperty property = view.getModel().getProperty(fieldKey);
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_listf7");
            list.setBillFormId(property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                    : property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId() : null);
            list.setLookUp(true);
            list.setMultiSelect(property instanceof MulBasedataProp);
            list.getOpenStyle().setShowType(ShowType.Modal);
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, property, list);
            for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                listener.beforeF7Select(event);
            }
            if (event.isCancel()) {
                Screen.record(view, "f7Cancelled", fieldKey, null);
                return event;
            }
            QFilter filter = list.getListFilterParameter().getFilter();
            for (QFilter custom : event.getCustomQFilters()) {
                filter = filter == null ? custom : filter.and(custom);
            }
            list.getListFilterParameter().setFilter(filter);
            view.showForm(list);
            return event;
        });
    }

    /** Runs an operation (a list's with the picked rows' primary keys). */
    public static OperationResult operate(FormView view, String operateKey, Object... selectedPks) {
        return act(view, "operate", () -> Operations.run(view, operateKey, null, new ListSelectedRowCollection(selectedPks)));
    }

    /** The user answers a confirm box (result: Yes, No, OK or Cancel). */
    public static void confirm(FormView view, String callBackId, String result) {
        act(view, "confirm", () -> {
            ConfirmCallBackListener listener = view.takeConfirm(callBackId);
            if (listener == null) {
                throw new IllegalStateException("no confirm box open with callback " + callBackId);
            }
            Screen.record(view, "confirmAnswered", callBackId, result);
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(view, callBackId, MessageBoxResult.valueOf(result)));
            return null;
        });
    }

    /** A form shown with this close callback closed, returning the data (e.g. picked rows or a child's result). */
    public static void closedCallBack(FormView view, String actionId, Object returnData) {
        act(view, "closedCallBack", () -> {
            CloseCallBack callBack = null;
            Object data = returnData;
            for (FormShowParameter shown : view.getShownForms()) {
                if (shown.getCloseCallBack() != null && actionId.equals(shown.getCloseCallBack().getActionId())) {
                    callBack = shown.getCloseCallBack();
                    // a list form returns the rows picked: given here as their primary keys
                    data = shown instanceof ListShowParameter && returnData instanceof List
                            ? new ListSelectedRowCollection(((List<?>) returnData).toArray()) : returnData;
                }
            }
            if (callBack == null) {
                throw new IllegalStateException("no form shown with close callback " + actionId);
            }
            Screen.record(view, "closedCallBack", actionId, returnData);
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, actionId, data));
            return null;
        });
    }

    /** The user sets the rows of a filter grid: the condition its state then holds. */
    public static void filterGrid(FormView view, String key, FilterCondition condition) {
        act(view, "filterGrid", () -> {
            FilterGrid grid = control(view, key);
            grid.SetValue(condition);
            return null;
        });
    }

    /** The user opens a list row (pkId) or a new bill (null): plug-ins adjust the bill's parameter, then it is shown. */
    public static void showBill(ListView view, Object pkId) {
        act(view, "showBill", () -> {
            BaseShowParameter bill = new BaseShowParameter();
            bill.setFormId(view.getLayout().getEntity());
            bill.setPkId(pkId);
            BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(view, bill);
            ((FormView) view).fire(plugin -> {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeShowBill(event);
                }
            });
            view.showForm(bill);
            return null;
        });
    }

    /** The user chooses values in the list's filter panel; the panel is set up again. */
    public static void setControlFilter(ListView view, String fieldName, List<Object> values) {
        act(view, "setControlFilter", () -> {
            view.getControlFilters().setFilter(fieldName, values);
            initFilterContainer(view);
            return null;
        });
    }

    public static BeforeFilterF7SelectEvent filterF7Select(ListView view, String fieldName) {
        return act(view, "filterF7Select", () -> {
            BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(view, fieldName);
            ((FormView) view).fire(plugin -> {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(event);
                }
            });
            JSONObject shown = new JSONObject(true);
            shown.put("cancel", event.isCancel());
            List<String> filters = new ArrayList<>();
            event.getQfilters().forEach(filter -> filters.add(filter.toString()));
            shown.put("filters", filters);
            Screen.record(view, "filterF7Select", fieldName, shown);
            return event;
        });
    }

    /** Runs a report query: its filter is the form's field values; afterQuery only when every plug-in verifies it. */
    public static boolean query(FormView view) {
        Boolean verified = act(view, "query", () -> {
            ReportQueryParam param = new ReportQueryParam();
            AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
            for (IDataEntityProperty property : model.getEntityType().getProperties()) {
                if (!(property instanceof EntryProp)) {
                    param.getFilter().addFilterItem(property.getName(), model.getValue(property.getName()));
                }
            }
            boolean ok = true;
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                if (plugin instanceof AbstractReportFormPlugin) {
                    ok = ((AbstractReportFormPlugin) plugin).verifyQuery(param) && ok;
                }
            }
            Screen.record(view, "query", null, ok);
            if (ok) {
                view.fire(plugin -> {
                    if (plugin instanceof AbstractReportFormPlugin) {
                        ((AbstractReportFormPlugin) plugin).afterQuery(param);
                    }
                });
            }
            return ok;
        });
        return Boolean.TRUE.equals(verified);
    }

    public static void close(FormView view) {
        act(view, "close", () -> {
            view.close();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Control> T control(FormView view, String key) {
        Control control = view.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException(view.getFormShowParameter().getFormId() + " has no control " + key);
        }
        return (T) control;
    }

    // The host shows a plug-in's exception as an error box: recorded, and the form stays open.
    private static <T> T act(FormView view, String action, Supplier<T> step) {
        try {
            // A plug-in's runtime exception is not rethrown. The callers then get null, so operate
            // returns no OperationResult, f7Select and filterF7Select return no event, and query
            // returns false.
            return step.get();
        } catch (RuntimeException e) {
            LOG.error("form " + view.getFormShowParameter().getFormId() + " " + action + " failed", e);
            JSONObject error = new JSONObject(true);
            error.put("exception", e.getClass().getName());
            error.put("message", e.getMessage());
            Screen.record(view, "error", action, error);
            return null;
        }
    }
}
