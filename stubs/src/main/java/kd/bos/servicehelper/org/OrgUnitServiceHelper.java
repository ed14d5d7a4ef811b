/* Stand-in for the Kingdee Cosmic platform: the org tree, read from the run's data file. */
package kd.bos.servicehelper.org;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.standin.StandinData;

// Data section "orgs": [{"id": 1, "parent": 0, "name": "..."}]; the root is the first org without a parent.
public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The root org; with no org tree in the data, the context's org stands at the root. */
    public static long getRootOrgId() {
        for (Object item : StandinData.list("orgs")) {
            JSONObject org = (JSONObject) item;
            Long parent = org.getLong("parent");
            if (parent == null || parent == 0L) {
                return org.getLongValue("id");
            }
        }
        return RequestContext.get().getOrgId();
    }
}
