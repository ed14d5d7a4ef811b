/* Stand-in for the Kingdee Cosmic platform: this server instance, named from the run's context. */
package kd.bos.instance;

import kd.bos.context.RequestContext;

public final class Instance {

    private Instance() {
    }

    public static String getClusterName() {
        return RequestContext.get().getClusterName();
    }
}
