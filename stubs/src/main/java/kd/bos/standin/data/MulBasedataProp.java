/* Stand-in for the Kingdee Cosmic platform: a multi-basedata field: rows whose "fbasedataid" refers to the named entity. */
package kd.bos.standin.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;

public class MulBasedataProp extends DynamicCollectionProperty {

    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, new EntityType(name));
        this.baseEntityId = baseEntityId;
        getItemType().addProperty(new LongProp("id"));
        getItemType().addProperty(new BasedataProp("fbasedataid", baseEntityId, null));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
