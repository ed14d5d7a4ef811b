/* Stand-in for the Kingdee Cosmic platform: the compare operators of the filter editor; the ids are this stand-in's own. */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("1", "等于", "=", null, 0, true, 0),
    NOTEQUAL("2", "不等于", "<>", null, 0, true, 0),
    GREATER("3", "大于", ">", null, 0, true, 0),
    GREATEROREQUAL("4", "大于或等于", ">=", null, 0, true, 0),
    LESS("5", "小于", "<", null, 0, true, 0),
    LESSOREQUAL("6", "小于或等于", "<=", null, 0, true, 0),
    IN("7", "在范围内", "IN", null, 0, true, 0),
    NOTIN("8", "不在范围内", "NOT IN", null, 0, true, 0),
    ISNULL("9", "为空", "IS NULL", "ISNULL", 0, false, 0),
    ISNOTNULL("10", "不为空", "IS NOT NULL", "NOTISNULL", 0, false, 0),
    CHECKBOXEQUAL("11", "等于", "=", null, 0, true, 1),
    CHECKBOXNOTEQUAL("12", "不等于", "<>", null, 0, true, 1),
    ITEMCLASSEQUALS("13", "等于", "=", null, 0, true, 0),
    ITEMCLASSNOTEQUALS("14", "不等于", "<>", null, 0, true, 0),
    FIELDEQUAL("15", "等于字段", "=", null, 0, true, 1),
    LESSTHANOREQUALTODAY("16", "小于或等于今天", "<=", "LESSTHANOREQUALTODAY", 0, false, 0),
    MORETHANOREQUALTODAY("17", "大于或等于今天", ">=", "MORETHANOREQUALTODAY", 0, false, 0),
    TODAY("20", "今天", "=", "TODAY", 5, false, 0),
    YESTERDAY("21", "昨天", "=", "YESTERDAY", 5, false, 0),
    TOMORROW("22", "明天", "=", "TOMORROW", 5, false, 0),
    THISWEEK("23", "本周", "=", "THISWEEK", 5, false, 0),
    LASTWEEK("24", "上周", "=", "LASTWEEK", 5, false, 0),
    NEXTWEEK("25", "下周", "=", "NEXTWEEK", 5, false, 0),
    THISMONTH("26", "本月", "=", "THISMONTH", 5, false, 0),
    LASTMONTH("27", "上月", "=", "LASTMONTH", 5, false, 0),
    NEXTMONTH("28", "下月", "=", "NEXTMONTH", 5, false, 0),
    ORGEQUAL("30", "等于", "=", null, 7, true, 0),
    ORGIN("31", "在范围内", "IN", null, 7, true, 0),
    // the condition editor's attachment rows start on "59" (contains) for a file name
    LIKE("59", "包含", "LIKE", null, 0, true, 0),
    NOTLIKE("60", "不包含", "NOT LIKE", null, 0, true, 0);

    private final String id;
    private final String name;
    private final String operate;
    private final String value;
    private final int groupId;
    private final boolean needInput;
    private final int inputCtlType;

    CompareTypeEnum(String id, String name, String operate, String value, int groupId, boolean needInput,
            int inputCtlType) {
        this.id = id;
        this.name = name;
        this.operate = operate;
        this.value = value;
        this.groupId = groupId;
        this.needInput = needInput;
        this.inputCtlType = inputCtlType;
    }

    /** The constant for an id; null when no operator has it. */
    public static CompareTypeEnum createCompareTypeEnum(String id) {
        for (CompareTypeEnum compareType : values()) {
            if (compareType.id.equals(id)) {
                return compareType;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOperate() {
        return operate;
    }

    public String getValue() {
        return value == null ? name() : value;
    }

    public int getGroupId() {
        return groupId;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public int getInputCtlType() {
        return inputCtlType;
    }
}
