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

    static {
        // Only these ten services exist in a run, and register replaces any service already kept
        // under the same cloud, app and service.
        register("ai", "gai", "GaiService", new kd.bos.standin.gai.GaiService());
        register("ai", "gai", "GaiPromptService", new kd.bos.standin.gai.GaiPromptService());
        register("ai", "gai", "GaiChatService", new kd.bos.standin.gai.GaiChatService());
        register("ai", "gai", "GaiSKService", new kd.bos.standin.gai.GaiSKService());
        register("ai", "gai", "GaiRagService", new kd.bos.standin.gai.GaiRagService());
        register("ai", "gai", "GaiPrivacyService", new kd.bos.standin.gai.GaiPrivacyService());
        register(BOS, "qing", "QingService", new kd.bos.standin.qing.QingService());
        register("macc", "faf", "FAFIndexCalculateService", new kd.bos.standin.faf.FAFIndexCalculateService());
        register("macc", "faf", "DimensionAdtributorService", new kd.bos.standin.faf.DimensionAdtributorService());
        register("macc", "faf", "AnalysisModelService", new kd.bos.standin.faf.AnalysisModelService());
    }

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
