/*
 * Holds one dimension of an index: its id, key, name, current value and value type, plus a map
 * from each option value of an enumerated dimension to its display name. Only the value and that
 * map can change after construction, and isBaseData compares the type with BASEDATA by identity.
 */
package kd.macc.iba.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 维度列：维度信息及其取值
 */
public class DimensionColumn {

    private Long id;
    private String key;
    private String name;
    private Object value;
    private DimensionValueType dimensionValueType;
    // 枚举维度的取值与名称
    private Map<String, String> comBboValueItemMap = new HashMap<>(2);

    public DimensionColumn(Long id, String key, String name, Object value, DimensionValueType dimensionValueType) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.value = value;
        this.dimensionValueType = dimensionValueType;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isBaseData() {
        return dimensionValueType == DimensionValueType.BASEDATA;
    }

    public DimensionValueType getDimensionValueType() {
        return dimensionValueType;
    }

    /**
     * Returns the live map, so a caller can add option items to it directly.
     */
    public Map<String, String> getComBboValueItemMap() {
        return comBboValueItemMap;
    }

    /**
     * Stores the given map itself and does not copy it, so later changes to the caller's map show
     * here; passing null makes the getter return null.
     */
    public void setComBboValueItemMap(Map<String, String> comBboValueItemMap) {
        this.comBboValueItemMap = comBboValueItemMap;
    }
}
