/* Stand-in for the Kingdee Cosmic platform: the tenant's web address, on localhost. */
package kd.bos.url;

import kd.bos.context.RequestContext;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return RequestContext.get().getWebRoot();
    }
}
