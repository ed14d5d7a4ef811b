/* Stand-in for the Kingdee Cosmic platform: which app's parameters to load (view type, org and account book accepted; parameters here are per app). */
package kd.bos.entity.param;

public class AppParam {

    private final String appId;

    /**
     * The org is ignored here, unlike the platform's AppParam, which keeps it.
     */
    public AppParam(String appId, Long orgId) {
        this.appId = appId;
    }

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
