/* Stand-in for the Kingdee Cosmic platform: pushes a message to the client channel named by identify; here each push is recorded in the Journal. */
package kd.bos.msgjet;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Journal;

public class MsgSender {

    public void send(String identify, String message) {
        JSONObject push = new JSONObject(true);
        push.put("identify", identify);
        push.put("message", message);
        Journal.record("push", push);
    }
}
