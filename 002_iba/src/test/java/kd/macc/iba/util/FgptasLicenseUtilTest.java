/*
 * Checks that when the group licence check refuses the current user, the form-open event is
 * cancelled. The cancel message is the refusal text, and a notice form is shown whose custom
 * params carry that text as title plus one detail line.
 */
package kd.macc.iba.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.standin.StandinData;

class FgptasLicenseUtilTest {

    @Test
    void refusedLicenceCancelsTheFormOpenWithNotice() {
        // The loaded context makes 42 the current user id; the test passes the same id to
        // checkUserInGroup to get the expected refusal.
        StandinData.load(JSON.parseObject("{\"context\": {\"userId\": 42}, \"platform\": {\"productVersion\": \"6.0\"}}"));
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(this);

        assertFalse(FgptasLicenseUtil.checkGroupLicense(e));

        // the refusal of the current user for group 618
        String refusal = LicenseServiceHelper.checkUserInGroup(42L, 618L).getMsg();
        assertTrue(e.isCancel());
        assertEquals(refusal, e.getCancelMessage());
        // The cancel form's show parameter is JSON text, and its customParams object holds the
        // notice.
        JSONObject notice = JSON.parseObject(e.getCancelFormShowParameter()).getJSONObject("customParams");
        assertEquals(refusal, notice.getString("title"));
        assertEquals(Collections.singletonList("用户需要分配\"GPT财务助手\"许可分组。"), notice.getJSONArray("details"));
    }
}
