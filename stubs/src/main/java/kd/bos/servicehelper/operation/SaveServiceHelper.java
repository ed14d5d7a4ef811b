/* Stand-in for the Kingdee Cosmic platform: saves rows into the entity store (new ones get ids) and records each save. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.data.EntityStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityStore.save(object);
        }
        return objects;
    }

    public static void update(DynamicObject... objects) {
        save(objects);
    }
}
