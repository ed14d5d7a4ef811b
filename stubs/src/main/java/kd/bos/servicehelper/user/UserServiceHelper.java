/* Stand-in for the Kingdee Cosmic platform: the current user and users' avatars (from the request context and the run's data file). */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.standin.StandinData;

// Data section "users": {"<userId>": {"avatar": "<path>"}}.
public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** Avatar path of each listed user that has one (fullPath accepted). */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean fullPath) {
        JSONObject users = StandinData.section("users");
        Map<Long, String> paths = new HashMap<>();
        for (Long userId : userIds) {
            JSONObject user = users.getJSONObject(String.valueOf(userId));
            if (user != null && user.getString("avatar") != null) {
                paths.put(userId, user.getString("avatar"));
            }
        }
        return paths;
    }
}
