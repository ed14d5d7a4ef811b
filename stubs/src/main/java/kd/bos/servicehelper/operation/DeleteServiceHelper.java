/* Stand-in for the Kingdee Cosmic platform: deletes the matching rows from the entity store and records it. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.EntityStore;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityNumber, QFilter[] filters) {
        return EntityStore.delete(entityNumber, filters);
    }
}
