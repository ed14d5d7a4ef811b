/* Stand-in for the Kingdee Cosmic platform: what a form is opened with (form id, open style, custom params, close callback). */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FormShowParameter {

    private String formId;
    private String caption;
    private OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private CloseCallBack closeCallBack;
    private boolean showClose = true;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    /** The parameter as the host would pass it on: JSON of its settings. */
    @Override
    public String toString() {
        JSONObject json = new JSONObject(true);
        json.put("formId", formId);
        json.put("caption", caption);
        json.put("showType", openStyle.getShowType());
        json.put("targetKey", openStyle.getTargetKey());
        StyleCss css = openStyle.getInlineStyleCss();
        if (css != null) {
            json.put("width", css.getWidth());
            json.put("height", css.getHeight());
        }
        json.put("showClose", showClose);
        json.put("customParams", customParams);
        json.put("closeCallBack", closeCallBack == null ? null : closeCallBack.getActionId());
        describe(json);
        return JSON.toJSONString(json);
    }

    /** Subclasses add their own settings to the description. */
    protected void describe(JSONObject json) {
    }
}
