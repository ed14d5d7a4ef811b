/* Stand-in for the Kingdee Cosmic platform: resource texts; there are no language packs, so the given default text is the text. */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType) {
        return description;
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        return String.format(description, args);
    }

    public static LocaleString getLocaleString(String description, String resourceId, String systemType) {
        return new LocaleString(loadKDString(description, resourceId, systemType));
    }
}
