/* Stand-in for the Kingdee Cosmic platform: the GAI platform's privacy agreement: the tenant's and users' consent from the data file, and consent signed in the run. */
package kd.bos.standin.gai;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.standin.StandinData;

// Data section "gaiPrivacy": {"tenantAgree": true|false, "userAgree": [ids of the users who agreed]}
public class GaiPrivacyService {

    // consent signed or withdrawn in this run, by user id; it overrides the data file
    private static final Map<Long, Boolean> SIGNED = new HashMap<>();

    static {
        StandinData.onLoad(GaiPrivacyService::clear);
    }

    public Boolean isTenantAgree() {
        return StandinData.section("gaiPrivacy").getBooleanValue("tenantAgree");
    }

    public Boolean isUserAgree() {
        long userId = RequestContext.get().getCurrUserId();
        synchronized (SIGNED) {
            if (SIGNED.containsKey(userId)) {
                return SIGNED.get(userId);
            }
        }
        JSONArray agreed = StandinData.section("gaiPrivacy").getJSONArray("userAgree");
        return agreed != null && agreed.toJavaList(Long.class).contains(userId);
    }

    /** Signs (agree) or withdraws the current user's consent to the policy of that type; answers that it was recorded. */
    public Boolean signPrivacyAgreement(String privacyType, boolean agree) {
        long userId = RequestContext.get().getCurrUserId();
        synchronized (SIGNED) {
            SIGNED.put(userId, agree);
        }
        GaiService.record("GaiPrivacyService", "signPrivacyAgreement", new JSONObject(true)
                .fluentPut("privacyType", privacyType).fluentPut("agree", agree).fluentPut("userId", userId));
        return Boolean.TRUE;
    }

    private static void clear() {
        synchronized (SIGNED) {
            SIGNED.clear();
        }
    }
}
