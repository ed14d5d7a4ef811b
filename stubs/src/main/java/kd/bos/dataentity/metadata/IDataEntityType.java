/* Stand-in for the Kingdee Cosmic platform: an entity type (an entity or one of its entries). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
