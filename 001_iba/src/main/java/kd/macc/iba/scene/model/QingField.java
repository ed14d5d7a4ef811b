/*
 * Serializable description of one analysis field: its identifier, its display name and a data type
 * string such as DATETIME or DATE.
 */
package kd.macc.iba.scene.model;

import java.io.Serializable;

/**
 * 轻分析字段
 */
public class QingField implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized copies readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -3162845023197446312L;

    /**
     * 字段标识
     */
    private String name;

    /**
     * 字段名称，界面显示用
     */
    private String displayName;

    /**
     * 字段类型，如 DATETIME、DATE
     */
    private String dataType;

    /**
     * Leaves all three fields null for setter-based filling.
     */
    public QingField() {
    }

    public QingField(String name, String displayName, String dataType) {
        this.name = name;
        this.displayName = displayName;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
