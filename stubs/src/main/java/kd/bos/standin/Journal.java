/* Stand-in for the Kingdee Cosmic platform: what the host saw the plug-in do (pushed messages, saved rows, screen changes), in order. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

public final class Journal {

    private static final List<JSONObject> ENTRIES = new ArrayList<>();

    private Journal() {
    }

    /** kind: push, save, delete, form, ...; payload: anything fastjson can write. */
    public static synchronized void record(String kind, Object payload) {
        JSONObject entry = new JSONObject(true);
        entry.put("kind", kind);
        entry.put("payload", payload);
        ENTRIES.add(entry);
    }

    /** Every entry recorded since the last drain; the list is emptied. */
    public static synchronized List<JSONObject> drain() {
        List<JSONObject> copy = new ArrayList<>(ENTRIES);
        ENTRIES.clear();
        return copy;
    }

    /** Entries of one kind, left in place (for tests and the runner's checks). */
    public static synchronized List<JSONObject> of(String kind) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject entry : ENTRIES) {
            if (kind.equals(entry.getString("kind"))) {
                found.add(entry);
            }
        }
        return found;
    }
}
