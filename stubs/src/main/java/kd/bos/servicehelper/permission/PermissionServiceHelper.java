/* Stand-in for the Kingdee Cosmic platform: users' roles and admin flag, read from the run's data file. */
package kd.bos.servicehelper.permission;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.StandinData;

// Data section "permissions": {"<userId>": {"roles": ["<roleId>"], "admin": true}}.
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    public static Set<String> getRolesByUser(long userId) {
        Set<String> roles = new LinkedHashSet<>();
        JSONArray listed = user(userId).getJSONArray("roles");
        if (listed != null) {
            for (Object role : listed) {
                roles.add(String.valueOf(role));
            }
        }
        return roles;
    }

    public static boolean isAdminUser(long userId) {
        return user(userId).getBooleanValue("admin");
    }

    private static JSONObject user(long userId) {
        JSONObject user = StandinData.section("permissions").getJSONObject(String.valueOf(userId));
        return user == null ? new JSONObject() : user;
    }
}
