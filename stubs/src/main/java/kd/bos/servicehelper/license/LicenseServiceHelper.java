/* Stand-in for the Kingdee Cosmic platform: licence checks. There is no licence server here: every check is refused. */
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.standin.StandinData;

// Data section "platform": {"productVersion": "..."} (only the version shown; it never affects a check).
public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkUserInGroup(long userId, long groupId) {
        return LicenseCheckResult.refusal(String.format(
                "用户(%d)没有许可分组(%d)的许可：当前环境没有许可服务器。", userId, groupId));
    }

    public static String getProductVersion() {
        return StandinData.section("platform").getString("productVersion");
    }

    /** The host's licence notice form, carrying the title and detail lines. */
    public static FormShowParameter buildNoticeFormShowParameter(String title, List<String> details) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("license_notice");
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("details", new ArrayList<>(details));
        return parameter;
    }
}
