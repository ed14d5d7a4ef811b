/* Stand-in for the Kingdee Cosmic platform: an open form's view: its plug-ins, controls, page cache and what it shows, all recorded. */
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.data.MulBasedataProp;

public class FormView implements IFormView {

    private static final Map<String, Class<? extends Control>> CONTROL_CLASSES = new HashMap<>();

    static {
        for (Class<? extends Control> type : List.of(Control.class, Container.class, Tab.class, EntryGrid.class,
                FilterGrid.class, IFrame.class, Label.class, TreeView.class, CustomControl.class, BasedataEdit.class,
                ComboEdit.class, MulComboEdit.class)) {
            CONTROL_CLASSES.put(type.getSimpleName(), type);
        }
    }

    private final FormLayout layout;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private IDataModel model;
    private Object returnData;
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    public FormView(FormLayout layout, FormShowParameter parameter, FormView parent) {
        this.layout = layout;
        this.parameter = parameter;
        this.parent = parent;
    }

    // ---- what the engine and the runner use

    public FormLayout getLayout() {
        return layout;
    }

    void setModel(IDataModel model) {
        this.model = model;
    }

    void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Calls a hook on every plug-in, in the layout's order. */
    void fire(Consumer<AbstractFormPlugin> hook) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            hook.accept(plugin);
        }
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    ConfirmCallBackListener takeConfirm(String callBackId) {
        return confirms.remove(callBackId);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    void markClosed() {
        closed = true;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    // ---- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            Class<? extends Control> type = controlClass(key);
            if (type == null) {
                return null;
            }
            try {
                control = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make control " + key, e);
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    // A control declared in the layout, else the editor of a field of the model (as the host makes one per field).
    private Class<? extends Control> controlClass(String key) {
        String declared = layout.getControls().getString(key);
        if (declared != null) {
            Class<? extends Control> type = CONTROL_CLASSES.get(declared);
            if (type == null) {
                throw new IllegalArgumentException("unknown control class " + declared + " for " + key);
            }
            return type;
        }
        IDataEntityProperty property = model == null ? null : model.getProperty(key);
        if (property == null) {
            return null;
        }
        if (property instanceof EntryProp) {
            return EntryGrid.class;
        }
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            return BasedataEdit.class;
        }
        if (property instanceof MulComboProp) {
            return MulComboEdit.class;
        }
        if (property instanceof ComboProp) {
            return ComboEdit.class;
        }
        return Control.class;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            // In this stub the proxy only records each control method call, where the platform
            // sends it to the control on the client. Any service type other than IClientViewProxy
            // gives null here.
            IClientViewProxy proxy = (key, methodName, args) -> {
                JSONObject data = new JSONObject(true);
                data.put("method", methodName);
                data.put("args", args);
                Screen.record(this, "invokeControlMethod", key, data);
            };
            return (T) proxy;
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
        Screen.record(this, "setVisible", null, state(value, keys));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
        Screen.record(this, "setEnable", null, state(value, keys));
    }

    /**
     * In this stub the per-row lock is only recorded and not stored, so isEnabled never reflects
     * it. The platform instead locks the fields on that entry row.
     */
    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        JSONObject data = state(value, keys);
        data.put("row", row);
        Screen.record(this, "setEnable", null, data);
    }

    private static JSONObject state(Boolean value, String[] keys) {
        JSONObject data = new JSONObject(true);
        data.put("keys", keys);
        data.put("value", value);
        return data;
    }

    /** Shows the current values: all header fields, or one field or entry (its rows). */
    @Override
    public void updateView() {
        Screen.record(this, "updateView", null, model == null ? null : FormModel.headerValues(model));
    }

    @Override
    public void updateView(String key) {
        Object shown = null;
        IDataEntityProperty property = model == null ? null : model.getProperty(key);
        if (property instanceof EntryProp) {
            shown = FormModel.rowValues(model.getEntryEntity(key));
        } else if (property != null) {
            shown = model.getValue(key);
        }
        Screen.record(this, "updateView", key, shown);
    }

    /**
     * In this stub the new metadata is only recorded and no control changes, unlike the platform,
     * which applies it to the control on the client.
     */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Screen.record(this, "updateControlMetadata", key, metadata);
    }

    @Override
    public void showTipNotification(String message) {
        notification("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        notification("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notification("success", message);
    }

    private void notification(String type, String message) {
        JSONObject data = new JSONObject(true);
        data.put("type", type);
        data.put("message", message);
        Screen.record(this, "notification", null, data);
    }

    @Override
    public void showMessage(String message) {
        Screen.record(this, "message", null, message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, confirmType, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        // The box is not shown to anyone in this stub: its listener waits here under its callback
        // id until FormEngine.confirm answers it, and a second box with the same callback id
        // replaces the first one's listener.
        confirms.put(listener.getCallBackId(), listener);
        JSONObject data = new JSONObject(true);
        data.put("message", message);
        data.put("detail", detail);
        data.put("options", options);
        data.put("callBackId", listener.getCallBackId());
        data.put("buttons", buttonNames);
        Screen.record(this, "confirm", null, data);
    }

    /**
     * In this stub no child form is opened or run, unlike the platform, which opens the shown form
     * on the client. The parameter is only kept in shownForms and recorded. FormEngine.openShown
     * later opens the newest entry for a form id, and closedCallBack finds entries here by their
     * close callback.
     */
    @Override
    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
        Screen.record(this, "showForm", null, JSON.parseObject(shown.toString()));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        Screen.record(this, "returnDataToParent", null, data);
    }

    /** Closes the form (plug-ins may cancel); the parent's callback then hears the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            Screen.record(this, "closeCancelled", null, null);
            return;
        }
        closed = true;
        Screen.record(this, "close", null, returnData);
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(parent,
                    parameter.getCloseCallBack().getActionId(), returnData);
            parameter.getCloseCallBack().getPlugin().closedCallBack(closedEvent);
        }
    }

    /**
     * In this stub the url is only recorded and nothing is fetched, while the platform has the
     * user's browser download it.
     */
    @Override
    public void download(String url) {
        Screen.record(this, "download", null, url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        Screen.record(this, "sendFormAction", null, view.getFormShowParameter().getFormId());
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.run(this, operateKey, option, null);
    }
}
