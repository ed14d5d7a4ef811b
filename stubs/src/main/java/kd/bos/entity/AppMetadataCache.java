/* Stand-in for the Kingdee Cosmic platform: app metadata by app number. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandinData;

// Data section "apps": {"<app number>": {"id": "<app id>"}}; an app not listed has its number as id.
public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    public static AppInfo getAppInfo(String appNumber) {
        JSONObject app = StandinData.section("apps").getJSONObject(appNumber);
        String id = app == null ? null : app.getString("id");
        return new AppInfo(id == null ? appNumber : id);
    }
}
