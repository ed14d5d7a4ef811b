/* Stand-in for the Kingdee Cosmic platform: a reference to a row of another entity; the stored value is its id. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.standin.data.FieldProp;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

    private final String baseEntityId;

    /** complexType: the type of inline objects when no entity is named (inferred from data). */
    public BasedataProp(String name, String baseEntityId, DynamicObjectType complexType) {
        super(name, complexType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (baseEntityId != null) {
            return EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return super.getComplexType();
    }

    @Override
    public List<FilterField> createFilterFields(MainEntityType entityType) {
        return FieldProp.filterFieldsOf(this, entityType);
    }
}
