/* Stand-in for the Kingdee Cosmic platform: a field that can describe itself as filter fields. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;

public interface IFieldHandle {

    List<FilterField> createFilterFields(MainEntityType entityType);
}
