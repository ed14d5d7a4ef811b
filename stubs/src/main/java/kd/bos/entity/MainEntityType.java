/* Stand-in for the Kingdee Cosmic platform: the type of a whole entity (bill or basedata) with its entries. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** This entity (under its own name) and every entry below it, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    /** Every field of the entity and of its entries (not the entries themselves, keys nor row numbers), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty property : entity.getProperties()) {
                String name = property.getName();
                if (!(property instanceof EntryProp) && !"id".equals(name) && !"seq".equals(name)) {
                    fields.putIfAbsent(name, property);
                }
            }
        }
        return fields;
    }

    private static void collectEntities(EntityType type, Map<String, EntityType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collectEntities((EntityType) ((EntryProp) property).getItemType(), entities);
            }
        }
    }
}
