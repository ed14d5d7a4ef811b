/* Stand-in for the Kingdee Cosmic platform: an app's parameters, read from the run's data file. */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.standin.StandinData;

// Data section "appParams": {"<app id or app number>": {"<key>": value}}; numbers map to ids through section "apps".
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new LinkedHashMap<>(params(param.getAppId()));
    }

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return params(param.getAppId()).get(key);
    }

    private static JSONObject params(String appId) {
        JSONObject all = StandinData.section("appParams");
        JSONObject found = all.getJSONObject(appId);
        if (found == null) {
            JSONObject apps = StandinData.section("apps");
            for (String number : apps.keySet()) {
                JSONObject app = apps.getJSONObject(number);
                if (app != null && appId.equals(app.getString("id"))) {
                    found = all.getJSONObject(number);
                    break;
                }
            }
        }
        return found == null ? new JSONObject() : found;
    }
}
