/* Stand-in for the Kingdee Cosmic platform: whether a basedata row is referred to by a stored row. */
package kd.bos.servicehelper.basedata;

import kd.bos.standin.data.EntityStore;

public final class BaseDataRefrenceHelper {

    private BaseDataRefrenceHelper() {
    }

    public static boolean isRefrenced(String entityNumber, Object pk) {
        return EntityStore.isReferenced(entityNumber, pk);
    }
}
