/* Stand-in for the Kingdee Cosmic platform: base of the plain field properties; a field makes its filter field from its path. */
package kd.bos.standin.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.IFieldHandle;

public class FieldProp extends DynamicProperty implements ISimpleProperty, IFieldHandle {

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        return filterFieldsOf(this, entityType);
    }

    /** The field's path from the main entity ("field" or "entry.field"), then FilterField.create on it. */
    public static List<FilterField> filterFieldsOf(DynamicProperty property, MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>(1);
        FilterField field = FilterField.create(entityType, pathOf(property));
        if (field != null) {
            fields.add(field);
        }
        return fields;
    }

    /** "field" for a field of the main entity, "entry.field" for a field of an entry. */
    public static String pathOf(DynamicProperty property) {
        String path = property.getName();
        IDataEntityType owner = property.getParent();
        while (owner != null && owner.getParent() != null) {
            path = owner.getName() + "." + path;
            owner = owner.getParent();
        }
        return path;
    }
}
