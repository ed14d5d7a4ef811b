/* Stand-in for the Kingdee Cosmic platform: a compare operator with what it needs to be evaluated (operator text, constant value, input kind). */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType extends CompareTypeDto {

    private final CompareTypeEnum compareTypeEnum;
    private final int inputCtlType;

    /** inputCtlType: 0 when the value is typed in, 1 when it is chosen from the field's items. */
    public CompareType(CompareTypeEnum compareTypeEnum, int inputCtlType) {
        super(compareTypeEnum.getId(), new LocaleString(compareTypeEnum.getName()), compareTypeEnum.getGroupId());
        this.compareTypeEnum = compareTypeEnum;
        this.inputCtlType = inputCtlType;
    }

    /** The operator: =, <>, >, >=, <, <=, LIKE, NOT LIKE, IN, NOT IN, IS NULL, IS NOT NULL. */
    public String getOperate() {
        return compareTypeEnum.getOperate();
    }

    /** The constant the operator stands for (TODAY, ISNULL...), else the enum name. */
    public String getValue() {
        return compareTypeEnum.getValue();
    }

    public boolean isNeedInput() {
        return compareTypeEnum.isNeedInput();
    }

    /** 0: typed in, 1: chosen from the field's items (combo, checkbox, another field). */
    public int getInputCtlType() {
        return inputCtlType;
    }

    /** The value is the name of another field of the bill. */
    public boolean isFieldCompare() {
        return compareTypeEnum == CompareTypeEnum.FIELDEQUAL;
    }

    /** No operator here is evaluated by a plug-in class. */
    public String getClassName() {
        return null;
    }
}
