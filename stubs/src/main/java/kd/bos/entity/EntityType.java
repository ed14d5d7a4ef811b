/* Stand-in for the Kingdee Cosmic platform: the type of an entity or of one of its entries. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperties().get(name);
    }
}
