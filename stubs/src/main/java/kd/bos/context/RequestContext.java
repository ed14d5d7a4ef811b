/* Stand-in for the Kingdee Cosmic platform: who is calling (user, org, tenant, account, language, session), from the data file. */
package kd.bos.context;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;
import kd.bos.standin.StandinData;

// Data section "context": {userId, userName, orgId, tenantCode, accountId, lang, sessionId, clusterName, host, port, contextPath}; all optional.
public class RequestContext {

    /**
     * Every thread shares one context, which is kept until the data is reloaded. The platform's
     * RequestContext instead belongs to the current request thread.
     */
    private static volatile RequestContext current;

    static {
        StandinData.onLoad(() -> current = null);
    }

    private final JSONObject values;
    private final String globalSessionId;

    private RequestContext(JSONObject values) {
        this.values = values;
        String sessionId = values.getString("sessionId");
        this.globalSessionId = sessionId != null ? sessionId : UUID.randomUUID().toString().replace("-", "");
    }

    public static RequestContext get() {
        RequestContext context = current;
        if (context == null) {
            synchronized (RequestContext.class) {
                if (current == null) {
                    current = new RequestContext(StandinData.section("context"));
                }
                context = current;
            }
        }
        return context;
    }

    public long getCurrUserId() {
        return longValue("userId", 1L);
    }

    public String getUserName() {
        return text("userName", "user" + getCurrUserId());
    }

    public long getOrgId() {
        return longValue("orgId", 1L);
    }

    public String getTenantCode() {
        return text("tenantCode", "standin");
    }

    public String getAccountId() {
        return text("accountId", getTenantCode() + "_account");
    }

    public Lang getLang() {
        Lang lang = Lang.from(values.getString("lang"));
        return lang != null ? lang : Lang.defaultLang();
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getClusterName() {
        return text("clusterName", getTenantCode());
    }

    /** The web root of this tenant, without a trailing slash, e.g. http://localhost:8080/ierp. */
    public String getWebRoot() {
        String contextPath = text("contextPath", "ierp");
        return "http://" + text("host", "localhost") + ":" + longValue("port", 8080L)
                + (contextPath.isEmpty() ? "" : "/" + contextPath);
    }

    public String getClientFullContextPath() {
        return getWebRoot() + "/";
    }

    private String text(String key, String defaultValue) {
        String value = values.getString(key);
        return value != null ? value : defaultValue;
    }

    private long longValue(String key, long defaultValue) {
        Long value = values.getLong(key);
        return value != null ? value : defaultValue;
    }
}
