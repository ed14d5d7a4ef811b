/* Stand-in for the Kingdee Cosmic platform: entity types by entity number, as EntityMetadataCache. */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.data.Metadata;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }
}
