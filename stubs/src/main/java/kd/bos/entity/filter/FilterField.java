/* Stand-in for the Kingdee Cosmic platform: a field of an entity as the filter editor offers it (path, caption, SQL type, compare operators). */
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulComboProp;

import static kd.bos.entity.filter.CompareTypeEnum.*;

public class FilterField {

    private static final List<CompareTypeEnum> TEXT = Arrays.asList(EQUAL, NOTEQUAL, LIKE, NOTLIKE, IN, NOTIN, ISNULL,
            ISNOTNULL, FIELDEQUAL);
    private static final List<CompareTypeEnum> NUMBER = Arrays.asList(EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS,
            LESSOREQUAL, IN, NOTIN, ISNULL, ISNOTNULL, FIELDEQUAL);
    private static final List<CompareTypeEnum> DATE = Arrays.asList(EQUAL, NOTEQUAL, GREATER, GREATEROREQUAL, LESS,
            LESSOREQUAL, LESSTHANOREQUALTODAY, MORETHANOREQUALTODAY, TODAY, YESTERDAY, TOMORROW, THISWEEK, LASTWEEK,
            NEXTWEEK, THISMONTH, LASTMONTH, NEXTMONTH, ISNULL, ISNOTNULL, FIELDEQUAL);
    private static final List<CompareTypeEnum> COMBO = Arrays.asList(EQUAL, NOTEQUAL, IN, NOTIN, ISNULL, ISNOTNULL);
    private static final List<CompareTypeEnum> MULCOMBO = Arrays.asList(LIKE, NOTLIKE, ISNULL, ISNOTNULL);
    private static final List<CompareTypeEnum> CHECKBOX = Arrays.asList(CHECKBOXEQUAL, CHECKBOXNOTEQUAL);

    private final String entityKey;
    private final String fieldName;
    private final String fullFieldName;
    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty fieldProp;
    private final LocaleString caption;
    private final int fieldType;
    private final String kind;
    private final List<CompareTypeDto> compareTypes = new ArrayList<>();

    private FilterField(String entityKey, String entityPath, IDataEntityProperty srcFieldProp, String subName,
            IDataEntityProperty subProp) {
        this.entityKey = entityKey;
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = subProp == null ? srcFieldProp : subProp;
        this.fieldName = subName == null ? srcFieldProp.getName() : srcFieldProp.getName() + "." + subName;
        this.fullFieldName = entityPath + fieldName;
        String text = srcFieldProp.getDisplayName() == null ? srcFieldProp.getName() : srcFieldProp.getDisplayName().toString();
        if (subName != null) {
            text += "." + (subProp == null || subProp.getDisplayName() == null ? subName : subProp.getDisplayName().toString());
        }
        this.caption = new LocaleString(text);
        this.fieldType = sqlType(subName != null && subProp == null ? null : fieldProp);
        if (fieldProp instanceof BooleanProp) {
            kind = "checkbox";
            addCompareTypes(CHECKBOX, 1);
        } else if (fieldProp instanceof ComboProp) {
            kind = "enum";
            addCompareTypes(fieldProp instanceof MulComboProp ? MULCOMBO : COMBO, fieldProp instanceof MulComboProp ? 0 : 1);
        } else if (srcFieldProp instanceof BasedataProp) {
            kind = "basedata";
            if (srcFieldProp instanceof ItemClassProp) {
                addCompareTypes(Arrays.asList(ITEMCLASSEQUALS, ITEMCLASSNOTEQUALS), 0);
            } else if ("bos_org".equals(((BasedataProp) srcFieldProp).getBaseEntityId())) {
                addCompareTypes(Arrays.asList(ORGEQUAL, ORGIN), 0);
            }
            addCompareTypes(fieldType == Types.VARCHAR ? TEXT : NUMBER, 0);
        } else if (fieldType == Types.DATE || fieldType == Types.TIMESTAMP) {
            kind = "date";
            addCompareTypes(DATE, 0);
        } else if (fieldType == Types.VARCHAR) {
            kind = "text";
            addCompareTypes(TEXT, 0);
        } else {
            kind = "number";
            addCompareTypes(NUMBER, 0);
        }
    }

    /**
     * The field at a path of the entity: "field", "entry.field", "basedata.name"; a basedata path alone stands for
     * its name (else its number, else its id). A path without its entry is looked up in the entries too. Null when
     * the entity has no such field.
     */
    public static FilterField create(MainEntityType entityType, String path) {
        if (entityType == null || path == null || path.trim().isEmpty()) {
            return null;
        }
        String[] parts = path.trim().split("\\.");
        DynamicObjectType owner = entityType;
        String entityKey = entityType.getName();
        StringBuilder entityPath = new StringBuilder();
        int i = 0;
        IDataEntityProperty property = owner.getProperty(parts[0]);
        if (property == null) {
            for (EntityType entity : entityType.getAllEntities().values()) {
                if (entity != entityType && entity.getProperty(parts[0]) != null && !entityPathOf(entity).isEmpty()) {
                    return create(entityType, entityPathOf(entity) + path.trim());
                }
            }
            return null;
        }
        while (property instanceof EntryProp && i + 1 < parts.length) {
            owner = ((EntryProp) property).getItemType();
            entityKey = owner.getName();
            entityPath.append(parts[i]).append('.');
            property = owner.getProperty(parts[++i]);
        }
        if (property == null || property instanceof DynamicCollectionProperty || i < parts.length - 2) {
            return null;
        }
        if (!(property instanceof DynamicComplexProperty)) {
            return i == parts.length - 1 ? new FilterField(entityKey, entityPath.toString(), property, null, null) : null;
        }
        DynamicObjectType refType = ((DynamicComplexProperty) property).getComplexType();
        if (i == parts.length - 2) {
            IDataEntityProperty sub = refType == null ? null : refType.getProperty(parts[i + 1]);
            if (refType != null && sub == null) {
                return null;
            }
            return new FilterField(entityKey, entityPath.toString(), property, parts[i + 1], sub);
        }
        for (String sub : new String[] {"name", "number", "id"}) {
            if (refType == null || refType.getProperty(sub) != null) {
                return new FilterField(entityKey, entityPath.toString(), property, sub, refType == null ? null : refType.getProperty(sub));
            }
        }
        return null;
    }

    private static String entityPathOf(DynamicObjectType entity) {
        String path = "";
        DynamicObjectType type = entity;
        while (type != null && type.getParent() != null) {
            path = type.getName() + "." + path;
            type = (DynamicObjectType) type.getParent();
        }
        return path;
    }

    private static int sqlType(IDataEntityProperty property) {
        if (property == null || property instanceof ComboProp) {
            return Types.VARCHAR;
        }
        if (property instanceof BooleanProp) {
            return Types.CHAR;
        }
        if (property instanceof DateProp) {
            return Types.DATE;
        }
        Class<?> type = property.getPropertyType();
        if (type == Long.class) {
            return Types.BIGINT;
        }
        if (type == Integer.class) {
            return Types.INTEGER;
        }
        if (type == BigDecimal.class) {
            return Types.DECIMAL;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return Types.TIMESTAMP;
        }
        return Types.VARCHAR;
    }

    private void addCompareTypes(List<CompareTypeEnum> types, int inputCtlType) {
        for (CompareTypeEnum type : types) {
            if (getCompareType(type.getId()) == null) {
                compareTypes.add(new CompareType(type, type.getInputCtlType() == 1 ? 1 : inputCtlType));
            }
        }
    }

    /** The key of the entity (the bill or an entry) that holds the field. */
    public String getEntityKey() {
        return entityKey;
    }

    /** The path within its entity: "field" or "basedata.name". */
    public String getFieldName() {
        return fieldName;
    }

    /** The path from the bill: "field", "entry.field", "entry.basedata.name". */
    public String getFullFieldName() {
        return fullFieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    /** The java.sql.Types code of the compared value. */
    public int getFieldType() {
        return fieldType;
    }

    /** The property compared (the referenced entity's property for "basedata.name"). */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The bill's own property (the basedata field for "basedata.name"). */
    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    /** The entity a basedata field refers to; null for other fields. */
    public String getRefEntityId() {
        return srcFieldProp instanceof BasedataProp ? ((BasedataProp) srcFieldProp).getBaseEntityId() : null;
    }

    public List<ValueMapItem> getComboItems() {
        return fieldProp instanceof ComboProp ? ((ComboProp) fieldProp).getComboItems() : Collections.emptyList();
    }

    /** The operators offered; each element is a CompareType. */
    public List<CompareTypeDto> getCompareTypes() {
        return compareTypes;
    }

    /** The offered operator with this id; null when the field does not offer it. */
    public CompareType getCompareType(String id) {
        for (CompareTypeDto compareType : compareTypes) {
            if (compareType.getId().equals(id)) {
                return (CompareType) compareType;
            }
        }
        return null;
    }

    public String getDefaultCompareTypeId() {
        return compareTypes.isEmpty() ? null : compareTypes.get(0).getId();
    }

    /** The column the filter grid shows: fieldName (within its entity), entryEntity, caption, type, compareTypes, comboItems. */
    public Map<String, Object> createFilterColumn() {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("entryEntity", entityKey);
        column.put("caption", caption);
        column.put("type", kind);
        column.put("compareTypes", new ArrayList<>(compareTypes));
        if ("enum".equals(kind)) {
            column.put("comboItems", getComboItems());
        }
        return column;
    }

    @Override
    public String toString() {
        return fullFieldName;
    }
}
