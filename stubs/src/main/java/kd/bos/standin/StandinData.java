/* Stand-in for the Kingdee Cosmic platform: the run's data file, of which every stand-in service reads its own section. */
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class StandinData {

    private static JSONObject data = new JSONObject();
    private static final List<Runnable> LOAD_LISTENERS = new ArrayList<>();

    private StandinData() {
    }

    public static void load(String path) throws IOException {
        load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Feature.OrderedField));
    }

    /** Replaces the run's data; every stand-in that keeps state drops it and reads its section again. */
    public static synchronized void load(JSONObject newData) {
        data = newData == null ? new JSONObject() : newData;
        for (Runnable listener : new ArrayList<>(LOAD_LISTENERS)) {
            listener.run();
        }
    }

    /** A stand-in that keeps state registers here (from its static initializer) to be reset when data is loaded. */
    public static synchronized void onLoad(Runnable listener) {
        LOAD_LISTENERS.add(listener);
    }

    public static JSONObject get() {
        return data;
    }

    public static JSONObject section(String name) {
        JSONObject section = data.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    public static JSONArray list(String name) {
        JSONArray list = data.getJSONArray(name);
        return list == null ? new JSONArray() : list;
    }
}
