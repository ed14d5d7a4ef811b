/* Stand-in for the Kingdee Cosmic platform: an iframe control: its page address and the messages posted into it. */
package kd.bos.form.control;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.IFrameMessage;

public class IFrame extends Control {

    public void setSrc(String src) {
        record("setSrc", src);
    }

    public void postMessage(IFrameMessage message) {
        JSONObject data = new JSONObject(true);
        data.put("type", message.getType());
        data.put("origin", message.getOrigin());
        data.put("content", message.getContent());
        record("postMessage", data);
    }
}
