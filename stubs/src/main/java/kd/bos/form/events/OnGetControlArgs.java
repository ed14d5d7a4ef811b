/* Stand-in for the Kingdee Cosmic platform: the host asks plug-ins for a control by key. */
package kd.bos.form.events;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
