/* Stand-in for the Kingdee Cosmic platform: the filter fields of an entity type and the caption of a field path. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IFieldHandle;

public class EntityTypeUtil {

    /** One filter field per field of the entity and (unless onlyMainEntity) of its entries; keys and row numbers left out. */
    public List<FilterField> getFilterFields(MainEntityType entityType, boolean onlyMainEntity) {
        List<FilterField> fields = new ArrayList<>();
        for (EntityType entity : entityType.getAllEntities().values()) {
            if (onlyMainEntity && entity != entityType) {
                continue;
            }
            for (IDataEntityProperty property : entity.getProperties()) {
                String name = property.getName();
                if (property instanceof IFieldHandle && !"id".equals(name) && !"seq".equals(name)) {
                    fields.addAll(((IFieldHandle) property).createFilterFields(entityType));
                }
            }
        }
        return fields;
    }

    /**
     * The path with its caption (the captions of its steps joined by "."); a path without its entry is looked up in the
     * entries too. Null when the path is not on the entity.
     */
    public static FieldName getORMFieldName(String fieldName, MainEntityType entityType) {
        DynamicObjectType type = entityType;
        String[] parts = fieldName.split("\\.");
        for (EntityType entity : entityType.getAllEntities().values()) {
            if (type.getProperty(parts[0]) == null && entity.getProperty(parts[0]) != null) {
                type = entity;
            }
        }
        List<String> captions = new ArrayList<>();
        for (String part : parts) {
            IDataEntityProperty property = type == null ? null : type.getProperty(part);
            if (property == null) {
                return null;
            }
            if (!(property instanceof EntryProp)) {
                captions.add(property.getDisplayName().toString());
            }
            type = property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getItemType()
                    : property instanceof DynamicComplexProperty ? ((DynamicComplexProperty) property).getComplexType() : null;
        }
        return new FieldName(fieldName, new LocaleString(String.join(".", captions)));
    }
}
