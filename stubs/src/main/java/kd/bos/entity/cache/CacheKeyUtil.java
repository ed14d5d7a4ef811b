/* Stand-in for the Kingdee Cosmic platform: parts of cache keys taken from the request context. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public final class CacheKeyUtil {

    private CacheKeyUtil() {
    }

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
