/* Stand-in for the Kingdee Cosmic platform: a control of a form's view (key, click listeners); what it shows is recorded. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.form.Screen;

public class Control {

    private String key;
    private IFormView view;
    private final List<AbstractFormPlugin> clickListeners = new ArrayList<>();
    private final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(AbstractFormPlugin plugin) {
        clickListeners.add(plugin);
    }

    public List<AbstractFormPlugin> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(AbstractFormPlugin plugin) {
        itemClickListeners.add(plugin);
    }

    public List<AbstractFormPlugin> getItemClickListeners() {
        return itemClickListeners;
    }

    /** Records what this control was told to show. */
    protected void record(String action, Object data) {
        Screen.record(view, action, key, data);
    }
}
