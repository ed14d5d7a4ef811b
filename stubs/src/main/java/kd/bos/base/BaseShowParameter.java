/* Stand-in for the Kingdee Cosmic platform: parameter of a bill or base-data form, with the primary key it opens. */
package kd.bos.base;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    protected void describe(JSONObject json) {
        json.put("pkId", pkId);
    }
}
