/*
 * Result of resolving a multi-type base-data field: the platform ItemClassProp itself, plus the
 * field path and the path of the field that holds the base-data type, both including parent paths.
 */
package kd.macc.iba.filter;

import kd.bos.entity.property.ItemClassProp;

/**
 * 多类别基础资料字段解析结果
 */
public class ItemClassPropDTO {

    /**
     * Stored and returned as is, with no check that it matches field or typePropName.
     */
    private ItemClassProp property;

    /**
     * 多类别基础资料字段（含上级路径）
     */
    private String field;

    /**
     * 基础资料类型字段（含上级路径）
     */
    private String typePropName;

    public ItemClassProp getProperty() {
        return property;
    }

    public void setProperty(ItemClassProp property) {
        this.property = property;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
