/* Stand-in for the Kingdee Cosmic platform: entity types by entity number (declared in the data file, else inferred from its rows). */
package kd.bos.entity;

import kd.bos.standin.data.Metadata;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.type(entityNumber);
    }
}
