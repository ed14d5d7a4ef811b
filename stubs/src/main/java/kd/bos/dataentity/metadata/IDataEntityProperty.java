/* Stand-in for the Kingdee Cosmic platform: a property of an entity type (name, caption, owning type). */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
