/* Stand-in for the Kingdee Cosmic platform: the other apps' services that this plug-in calls, one stand-in object per (cloud, app, service). */
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public final class RemoteServices {

    /** The cloud under which DispatchServiceHelper.invokeBOSService(app, service, ...) looks services up. */
    public static final String BOS = "bos";

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private RemoteServices() {
    }

    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(key(cloud, app, service), impl);
    }

    public static Object lookup(String cloud, String app, String service) {
        Object impl = SERVICES.get(key(cloud, app, service));
        if (impl == null) {
            throw new KDException(new ErrorCode("bos.service.notFound", "No service %s in app %s of cloud %s."),
                    service, app, cloud);
        }
        return impl;
    }

    private static String key(String cloud, String app, String service) {
        return cloud + "/" + app + "/" + service;
    }
}
