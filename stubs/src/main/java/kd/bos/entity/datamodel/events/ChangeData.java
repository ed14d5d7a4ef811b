/* Stand-in for the Kingdee Cosmic platform: one changed value (row, new and old value) of a property change. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object newValue;
    private final Object oldValue;

    public ChangeData(int rowIndex, DynamicObject dataEntity, Object newValue, Object oldValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
