/*
 * Turns a FilterCondition into a boolean script expression and a readable description of it,
 * returned together as a ValueAndDesc. buildScript walks the filter rows in order. For each row it
 * resolves the field through the per-instance caches and picks a CompareType. It then routes the
 * row to getConstValue for compares that need no typed value, getManuInputFilterString for input
 * control type 0, or getComboxFilterString for type 1. Manual values are validated, escaped and
 * quoted by checkInputValue and its checkInputDate/checkInputDateTime helpers. Each fragment is
 * wrapped in the row's brackets and joined to the previous one by that row's logic. Bracket
 * characters are counted across rows and must balance by the end.
 */
package kd.macc.iba.data;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.DefaultFilterValueSetter;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.IFilterValueSetter;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 该类用于基于传入的FilterCondition构造出Script及其描述。
 * Script中的字段变量以"实体名称_billObj."开头，多行条件之间用"&&"或"||"连接。
 */
public class  ScriptBuilder {
    private static final Log logger = LogFactory.getLog(ScriptBuilder.class);
    private FilterCondition filterCondition;
    private MainEntityType billEntityType;
    /**
     * Turns a row's raw values into objects; getFieldValue is the only reader and converts them to
     * strings.
     */
    private IFilterValueSetter filterValueSetter = new DefaultFilterValueSetter();
    /**
     * Keyed by field name alone, so the first FilterField resolved for a name is reused for later
     * rows even if they carry a different entity number.
     */
    private Map<String, FilterField> allFilterFields = new HashMap<>();
    /**
     * Keyed by entity number; keeps EntityMetadataCache to one lookup per number for this
     * instance.
     */
    private Map<String, MainEntityType> cachedDataTypes = new HashMap<>();
    /**
     * The double quote that checkInputValue puts around string literals and between IN items.
     */
    private static String marks = "\"";
    /**
     * Lower bound for entered dates; only its YEAR field is ever compared, so the time of day that
     * Calendar.getInstance leaves in it does not matter.
     */
    private static final Date MinSystemDateTime;

    static {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so 0 is the first month of the year.
        calendar.set(1900, 0, 1);
        MinSystemDateTime = calendar.getTime();
    }

    /**
     * This class be used to encapsulate the return info of script builder.
     */
    public static class ValueAndDesc {
        private String value = null;
        private String desc = null;

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getDesc() {
            return this.desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Only stores the inputs; fields and metadata are resolved lazily during buildScript, so a bad
     * field name surfaces there, not here.
     */
    public ScriptBuilder(MainEntityType billType, FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
        this.billEntityType = billType;
    }

    /**
     * Checks the name cache first, then picks the entity type: the bill type when entityNumber is
     * empty, otherwise the metadata for that number, cached by number. Throws KDBizException with
     * the bill entity's name when FilterField.create yields null; failed lookups are not cached,
     * so a retry repeats the metadata work.
     */
    private FilterField getFilterField(String fieldName, String entityNumber) {
        FilterField filterField = allFilterFields.get(fieldName);
        if (filterField != null)
            return filterField;

        MainEntityType fieldEntityType = this.billEntityType;
        if (StringUtils.isNotEmpty(entityNumber)) {
            if (cachedDataTypes.get(entityNumber) == null) {
                fieldEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                cachedDataTypes.put(entityNumber, fieldEntityType);
            } else
                fieldEntityType = cachedDataTypes.get(entityNumber);
        }

        filterField = getFilterField(fieldEntityType, fieldName);
        if (filterField == null)
            throw new KDBizException(BosErrorCode.fieldNotExist, billEntityType.getName(), fieldName);

        allFilterFields.put(fieldName, filterField);
        return filterField;
    }

    /**
     * Prefixes the full field name with the bill entity name and "_billObj.", e.g. bill "bill" and
     * field "entry.amount" give "bill_billObj.entry.amount".
     */
    private String getFilterFieldScriptVarName(FilterField filterField) {
        return billEntityType.getName() + "_billObj." + filterField.getFullFieldName();
    }

    private FilterField getFilterField(MainEntityType dataType, String fieldName) {
        return FilterField.create(dataType, fieldName);
    }

    /**
     * Lists the java.sql.Types codes treated as numbers. BIT is included, so bit fields take the
     * numeric branches: unquoted values and newArray built from raw values.
     */
    private boolean isNumberField(int fieldType) {
        return fieldType == Types.BIT || fieldType == Types.BIGINT || fieldType == Types.DECIMAL
                || fieldType == Types.FLOAT || fieldType == Types.INTEGER || fieldType == Types.NUMERIC
                || fieldType == Types.REAL || fieldType == Types.SMALLINT || fieldType == Types.TINYINT
                || fieldType == Types.DOUBLE;
    }

    /**
     * Falls back from the row's compare id to the field's default compare id, then to the first
     * compare type in the field's list; an empty list makes get(0) throw.
     */
    private CompareType getCompareType(FilterField filterField, String compare) {
        CompareType compareType = filterField.getCompareType(compare);
        if (compareType == null) {
            compareType = filterField.getCompareType(filterField.getDefaultCompareTypeId());
        }
        if (compareType == null) {
            compareType = (CompareType) filterField.getCompareTypes().get(0);
        }
        return compareType;
    }

    /**
     * Returns true for compares whose script comes from a keyword, not a typed value: ones that
     * need no input, ones with a configured class name, and the "today before/after" keywords. A
     * true result sends the row to getConstValue.
     */
    private boolean isCompareConstValue(CompareType compareType) {
        if (!compareType.isNeedInput()) {
            // 不需要输入值，直接匹配的是常量值
            return true;
        }

        if (StringUtils.isNotBlank(compareType.getClassName())) {
            // 如果配置了类名，直接匹配的是常量值
            return true;
        }

        // 今天之前、今天之后按常量值处理
        String compareValue = compareType.getValue();
        return "TODAYBEFORE".equalsIgnoreCase(compareValue)
                || "TODAYAFTER".equalsIgnoreCase(compareValue);
    }

    /**
     * Builds the combined script and description, or throws KDException if brackets do not
     * balance. Rows that are skipped add nothing and do not become lastFilterRow, so the logic
     * joining two emitted rows is always taken from the earlier emitted row.
     */
    public ValueAndDesc buildScript() {
        int countOfBracket = 0; // 左右括号的数量，必须为0。否则，则认为是左右括号没有匹配上。
        StringBuilder script = new StringBuilder();
        StringBuilder scriptDesc = new StringBuilder();
        SimpleFilterRow lastFilterRow = null;
        for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
            // The field is resolved before the skip test, so an unknown field name throws even on
            // a row that would otherwise be skipped.
            FilterField filterField = getFilterField(filterRow.getFieldName(), filterRow.getEntityNumber());

            CompareType compareType = this.getCompareType(filterField, filterRow.getCompareType());
            // Skips rows with a blank field name, and rows whose compare needs input but whose
            // value list is empty or whose first value is blank.
            if (StringUtils.isBlank(filterField.getFieldName()) || ((filterRow.getValue().size() == 0 ||
                    StringUtils.isBlank((Object) filterRow.getValue().get(0))) && compareType.isNeedInput()))
                continue;
            // 检查括号的匹配
            countOfBracket = checkBracket(countOfBracket, filterRow);
            String rowScript = null;
            String rowScriptDesc = null;
            if (isCompareConstValue(compareType)) {
                // 比较值为常量，作为特殊字段进行处理
                ValueAndDesc rowValueAndDesc = getConstValue(filterRow, filterField, compareType);
                rowScript = rowValueAndDesc.getValue();
                rowScriptDesc = rowValueAndDesc.getDesc();
            } else {
                // Input control type 0 is manual entry and 1 is a combo selection; any other type
                // leaves rowScript null, and the row is dropped below.
                switch (compareType.getInputCtlType()) {
                    case 0: {
                        ValueAndDesc rowValueAndDesc = getManuInputFilterString(filterRow,
                                filterField, compareType);
                        rowScript = rowValueAndDesc.getValue();
                        rowScriptDesc = rowValueAndDesc.getDesc();
                        break;
                    }
                    case 1: {
                        ValueAndDesc rowValueAndDesc = getComboxFilterString(filterRow,
                                filterField, compareType);
                        rowScript = rowValueAndDesc.getValue();
                        rowScriptDesc = rowValueAndDesc.getDesc();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            if (StringUtils.isEmpty(rowScript))
                continue;

            // The join operator comes from the previous emitted row: "1" becomes OR, "0" becomes
            // AND, and blank becomes AND. Any other text is appended to the script unchanged with
            // an empty description. Example: row A with logic "1" followed by row B gives "A || B"
            // and "A OR B".
            if (lastFilterRow != null) {
                String logic = lastFilterRow.getLogic().trim().toUpperCase();
                String logicDesc = "";
                if ("1".equals(logic)) {
                    logic = " || ";
                    logicDesc = " OR ";
                } else if ("0".equals(logic)) {
                    logic = " && ";
                    logicDesc = " AND ";
                }
                if (StringUtils.isBlank(logic)) {
                    logic = " && ";
                    logicDesc = " AND ";
                }

                script.append(logic);
                scriptDesc.append(logicDesc);
            }

            lastFilterRow = filterRow;

            // Bracket strings are appended exactly as stored, spaces included; only checkBracket
            // ignores the spaces.
            script.append(filterRow.getLeftBracket()).append(rowScript).append(filterRow.getRightBracket());
            scriptDesc.append(filterRow.getLeftBracket()).append(rowScriptDesc).append(filterRow.getRightBracket());
        }

        // The total must be zero once all rows are read. Example: left "((" on one row and right
        // ")" on another leave 1, so this throws.
        if (countOfBracket != 0)
            throw new KDException(ResManager.loadKDString("左括号与右括号不匹配，请重新设置！", "ScriptBuilder_0", "macc-iba-common", new Object[0]));

        ValueAndDesc valueAndDesc = new ValueAndDesc();
        valueAndDesc.setValue(script.toString());
        valueAndDesc.setDesc(scriptDesc.toString());
        return valueAndDesc;
    }

    /**
     * Adds the number of non-space characters in the left bracket and subtracts those in the right
     * bracket; any non-space character counts, not only parentheses. A running total below zero
     * throws at once, so a ")" before any "(" fails on that row.
     */
    private int checkBracket(int countOfBracket, SimpleFilterRow row) {
        if (StringUtils.isNotBlank(row.getLeftBracket())) {
            countOfBracket += row.getLeftBracket().replace(" ", "").length();
        }

        if (StringUtils.isNotBlank(row.getRightBracket())) {
            countOfBracket -= row.getRightBracket().replace(" ", "").length();
        }

        if (countOfBracket < 0) {
            throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("左括号与右括号不匹配，请重新设置！", "ScriptBuilder_0", "macc-iba-common", new Object[0]));
        }

        return countOfBracket;
    }

    /**
     * Keeps nulls as null and converts everything else with toString, so the result has the same
     * length and order as the setter's list.
     */
    private List<String> getFieldValue(SimpleFilterRow simpleFilterRow) {
        List<Object> fieldValue = filterValueSetter.getFieldValue(simpleFilterRow);
        List<String> rtn = new ArrayList<>(fieldValue.size());
        for (Object obj : fieldValue) {
            if (obj == null)
                rtn.add(null);
            else
                rtn.add(obj.toString());
        }
        return rtn;
    }

    /**
     * Uses only the first value. A numeric first value is parsed as an int and passed on. A
     * decimal such as "2.5" passes isNumeric but fails parseInt, so the value becomes 0. A blank
     * or non-numeric value is rejected for the TODAYBEFORE/TODAYAFTER/TODAYIN keywords, and any
     * other keyword proceeds with 0.
     */
    private ValueAndDesc getConstValue(SimpleFilterRow filterRow, FilterField filterField, CompareType compareType) {
        List<String> fieldValue = getFieldValue(filterRow);
        String value = "";
        if (fieldValue.size() > 0)
            value = fieldValue.get(0);

        ValueAndDesc scripts = null;
        if (StringUtils.isNotBlank(value) && isNumeric(value, false)) {
            int val = 0;
            try {
                val = Integer.parseInt(value);
            } catch (Exception e) {
            }

            scripts = getConstValue(filterRow, filterField, compareType, val);
        } else {
            String compareValue = compareType.getValue().toUpperCase();
            if (compareValue.equals("TODAYBEFORE") || compareValue.equals("TODAYAFTER") || compareValue.equals("TODAYIN"))
                throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-iba-common", new Object[0]));
            scripts = getConstValue(filterRow, filterField, compareType, 0);
        }

        return scripts;
    }

    /**
     * For compare group 5, maps the date keywords to script functions. For any other group, only
     * ISNULL and NOTISNULL produce a script. Every keyword not listed in its branch reaches the
     * final throw, which names the upper-cased compare value.
     */
    private ValueAndDesc getConstValue(SimpleFilterRow filterRow, FilterField filterField,
                                       CompareType compareType, int constantValue) {
        if (compareType.getGroupId() == 5) {
            String script = "";
            // The description is the field caption and the compare type's display name, with no
            // value, since these compares carry none.
            String scriptDesc = String.format("%s %s", getFieldCaption(filterField.getFieldName()), compareType.getName().toString());

            String fieldScriptVarName = this.getFilterFieldScriptVarName(filterField);
            String compareValue = compareType.getValue().toUpperCase();

            // Example: "THISWEEK" on a field whose variable is "bill_billObj.date" yields
            // "isThisWeek(bill_billObj.date)".
            switch (compareValue) {
                case "TODAY":
                    script = String.format("isToday(%s)", fieldScriptVarName);
                    break;
                case "YESTERDAY":
                    script = String.format("isYesterday(%s)", fieldScriptVarName);
                    break;
                case "TOMORROW":
                    script = String.format("isTomorrow(%s)", fieldScriptVarName);
                    break;
                case "THISWEEK":
                    script = String.format("isThisWeek(%s)", fieldScriptVarName);
                    break;
                case "LASTWEEK":
                    script = String.format("isLastWeek(%s)", fieldScriptVarName);
                    break;
                case "THISMONTH":
                    script = String.format("isThisMonth(%s)", fieldScriptVarName);
                    break;
                case "LASTMONTH":
                    script = String.format("isLastMonth(%s)", fieldScriptVarName);
                    break;
                case "NEXTWEEK":
                    script = String.format("isNextWeek(%s)", fieldScriptVarName);
                    break;
                case "NEXTMONTH":
                    script = String.format("isNextMonth(%s)", fieldScriptVarName);
                    break;
                default:
                    break;
            }

            if (!StringUtils.isEmpty(script)) {
                ValueAndDesc valueAndDesc = new ValueAndDesc();
                valueAndDesc.setValue(script);
                valueAndDesc.setDesc(scriptDesc);
                return valueAndDesc;
            }
        } else {
            String script = "";
            String scriptDesc = String.format("%s %s", getFieldCaption(filterField.getFieldName()), compareType.getName().toString());

            String fieldScriptVarName = this.getFilterFieldScriptVarName(filterField);

            String compareValue = compareType.getValue().toUpperCase();
            if ("ISNULL".equals(compareValue)) {
                script = String.format("isNull(%s)", fieldScriptVarName);
            } else if ("NOTISNULL".equals(compareValue)) {
                // NOTISNULL is the negation of the same isNull call.
                script = String.format("!isNull(%s)", fieldScriptVarName);
            }

            if (!StringUtils.isEmpty(script)) {
                ValueAndDesc valueAndDesc = new ValueAndDesc();
                valueAndDesc.setValue(script);
                valueAndDesc.setDesc(scriptDesc);
                return valueAndDesc;
            }
        }

        // Reached when neither branch produced a script.
        throw new KDException(BosErrorCode.filterSqlBuilder, String.format(ResManager.loadKDString("无法解析变量的值:%s。", "ScriptBuilder_2", "macc-iba-common", new Object[0]),
                compareType.getValue().toUpperCase()));
    }

    /**
     * 处理手工录入的情况。scriptDesc会返回值的说明。
     */
    private ValueAndDesc getManuInputFilterString(SimpleFilterRow filterRow, FilterField filterField,
                                                  CompareType compareType) {

        List<String> fieldValue = this.getFieldValue(filterRow);
        // Validation runs before the operator is mapped below, so checkInputValue and the date
        // helpers see the original "=" or "<>".
        ValueAndDesc values = checkInputValue(filterField, compareType, fieldValue);
        String value = values.getValue();
        String valueDesc = values.getDesc();
        String script;
        String fieldScriptVarName = this.getFilterFieldScriptVarName(filterField);
        String operateStr = compareType.getOperate();
        int fieldType = filterField.getFieldType();
        String fieldCaption = this.getFieldCaption(filterField.getFieldName());

        // Turns the SQL-style equality operators into the script forms; every other operator
        // string passes through unchanged.
        if ("=".equals(operateStr)) {
            operateStr = "==";
        } else if ("<>".equalsIgnoreCase(operateStr)) {
            operateStr = "!=";
        }

        // Numeric values are used unquoted. For IN/NOT IN the value is already "newArray(...)",
        // e.g. "arrayIn(bill_billObj.qty, newArray(1,2))", and any other operator gives
        // "bill_billObj.qty > 100".
        if (isNumberField(fieldType)) {
            if ("IN".equals(operateStr)) {
                script = String.format("arrayIn(%s, %s)", fieldScriptVarName, value);
            } else if ("NOT IN".equals(operateStr)) {
                script = String.format("!arrayIn(%s, %s)", fieldScriptVarName, value);
            } else {
                script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
            }
        } else if (fieldType == Types.DATE) {
            // For DATE fields the value holds one quoted boundary, or two quoted boundaries joined
            // by a comma, and getDateFilterString splits it again.
            script = getDateFilterString(operateStr, fieldScriptVarName, value);
        } else if (fieldType == Types.TIME || fieldType == Types.TIMESTAMP) {
            script = getTimeFilterString(operateStr, fieldScriptVarName, value);
        } else {
            // String fields: the value is already quoted and escaped. LIKE maps to contains(), so
            // the match is on a substring with no wildcards.
            if ("IN".equals(operateStr)) {
                script = String.format("arrayIn(%s, %s)", fieldScriptVarName, value);
            } else if (operateStr.equalsIgnoreCase("NOT IN")) {
                script = String.format("!arrayIn(%s, %s)", fieldScriptVarName, value);
            } else if (operateStr.equalsIgnoreCase("like")) {
                script = String.format("%s.contains(%s)", fieldScriptVarName, value);
            } else if (operateStr.equalsIgnoreCase("not like")) {
                script = String.format("!(%s.contains(%s))", fieldScriptVarName, value);
            } else if (operateStr.equals("=")) {
                script = String.format("%s == %s", fieldScriptVarName, value);
            } else {
                script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
            }
        }

        // Uses the compare's display name and valueDesc: the raw first value, or the comma-joined
        // list for IN, rather than the script literal.
        String scriptDesc = String.format("%s %s %s", fieldCaption, compareType.getName().toString(), valueDesc);
        ValueAndDesc valueAndDesc = new ValueAndDesc();
        valueAndDesc.setValue(script);
        valueAndDesc.setDesc(scriptDesc);
        return valueAndDesc;
    }

    /**
     * Combo-selection fragments. The first value must be non-blank. The last property on the
     * field's dotted path decides whether the values are booleans, combo items or plain text.
     */
    private ValueAndDesc getComboxFilterString(SimpleFilterRow filterRow,
                                               FilterField filterField, CompareType compareType) {
        List<String> fieldValue = getFieldValue(filterRow);
        String value = fieldValue.get(0);
        if (StringUtils.isBlank(value)) {
            throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-iba-common", new Object[0]));
        }

        List<DynamicProperty> props = findProperties(filterField.getFieldName());
        // findProperties throws rather than return a shorter list, so the last element is the
        // property the full path names.
        DynamicProperty fieldProp = props.get(props.size() - 1);

        int fieldType = filterField.getFieldType();
        String operateStr = compareType.getOperate();
        String script = "";
        if ("=".equals(operateStr)) {
            operateStr = "==";
        } else if ("<>".equalsIgnoreCase(operateStr)) {
            operateStr = "!=";
        }
        String fieldScriptVarName = this.getFilterFieldScriptVarName(filterField);

        // Numeric fields and field-to-field compares place the value unquoted, so a field compare
        // puts the other field's name directly into the script.
        if (isNumberField(fieldType)) {
            script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
        } else if (compareType.isFieldCompare()) {
            script = String.format("%s %s %s", fieldScriptVarName, operateStr, value);
        } else {
            // Boolean selections arrive as integers: 1 becomes true and any other integer false.
            // Integer.valueOf throws NumberFormatException on non-integer text.
            if (fieldProp instanceof BooleanProp) {
                if ("IN".equalsIgnoreCase(operateStr) || "NOT IN".equalsIgnoreCase(operateStr)) {
                    StringBuilder builder = new StringBuilder();
                    for (String rowValue : fieldValue) {
                        if (StringUtils.isBlank(rowValue)) {
                            throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-iba-common", new Object[0]));
                        }

                        if (builder.length() > 0)
                            builder.append(',');
                        // Example: values "1","0" build "true,false", which the format below wraps
                        // as one quoted string: arrayIn(x, newArray("true,false")).
                        builder.append(Integer.valueOf(rowValue.trim()).compareTo(Integer.valueOf(1)) == 0 ? "true" : "false");
                    }

                    String v = builder.toString();
                    script = String.format("arrayIn(%s, newArray(\"%s\"))", fieldScriptVarName, v);
                    if ("NOT IN".equalsIgnoreCase(operateStr))
                        script = "!" + script;
                } else {
                    script = String.format("%s %s %s", fieldScriptVarName, operateStr,
                            Integer.valueOf(value.trim()).compareTo(Integer.valueOf(1)) == 0 ? "true" : "false");
                }

            } else if ("IN".equalsIgnoreCase(operateStr) || "NOT IN".equalsIgnoreCase(operateStr)) {
                // Joining with "\",\"" inside the quoted format gives one quoted item per value,
                // e.g. "a","b" produces newArray("a","b").
                script = String.format("arrayIn(%s, newArray(\"%s\"))", fieldScriptVarName,
                        StringUtils.join(fieldValue.toArray(), "\",\""));

                if ("NOT IN".equalsIgnoreCase(operateStr))
                    script = "!" + script;

            } else {
                // A single selection is trimmed and double-quoted, e.g. x == "A".
                script = String.format("%s %s \"%s\"", fieldScriptVarName, operateStr, value.trim());
            }
        }

        String fieldCaption = this.getFieldCaption(filterField.getFieldName());
        // scriptDesc使用比较类型的显示名称，不使用操作符。
        String scriptDesc = "";
        // Tests the compare's original operator, since operateStr may have been rewritten. IN
        // lists are shown in parentheses.
        if ("IN".equalsIgnoreCase(compareType.getOperate()) || "NOT IN".equalsIgnoreCase(compareType.getOperate())) {
            scriptDesc = String.format("%s %s (%s)", fieldCaption, compareType.getName().toString(),
                    getComboxItemCaption(fieldValue, compareType, fieldProp));
        } else
            scriptDesc = String.format("%s %s %s", fieldCaption, compareType.getName().toString(),
                    getComboxItemCaption(fieldValue, compareType, fieldProp));

        ValueAndDesc valueAndDesc = new ValueAndDesc();
        valueAndDesc.setValue(script);
        valueAndDesc.setDesc(scriptDesc);
        return valueAndDesc;
    }

    /**
     * Walks a dotted field name one segment at a time from the bill type. Entry properties step
     * into the entry's item type and basedata properties step into the referenced type; any other
     * property ends the walk. "id" falls back to the current type's primary key. Example:
     * "entry.amount.x", where amount is a plain field, finds 2 properties for 3 segments and
     * throws.
     */
    private List<DynamicProperty> findProperties(String var) {
        List<DynamicProperty> props = new ArrayList<>();
        String[] keys = var.split("\\.");// 按照标准的命名方式，字段名可以用"."进行拆分。
        EntityType parentType = this.billEntityType;
        for (String key : keys) {
            DynamicProperty prop = (DynamicProperty) parentType.findProperty(key);
            if (prop == null && "id".equalsIgnoreCase(key))
                prop = (DynamicProperty) (Object) parentType.getPrimaryKey();
            if (prop == null)
                break;

            props.add(prop);
            if (prop instanceof EntryProp) {
                EntityType entryType = (EntityType) ((EntryProp) prop).getItemType();
                parentType = entryType;
            } else if (prop instanceof BasedataProp) {
                EntityType type = (EntityType) ((BasedataProp) prop).getComplexType();
                parentType = type;
            } else {
                break;
            }
        }

        if (props.size() < keys.length)
            throw new KDException(String.format(ResManager.loadKDString("变量%s解析失败，在单据上找不到。", "ScriptBuilder_3", "macc-iba-common", new Object[0]), var));

        return props;
    }

    /**
     * Maps each selected value to display text: another field's caption for field compares, the
     * combo item name for combo properties, localized yes/no for booleans where 1 means yes,
     * otherwise the raw value. The results are joined with commas.
     */
    private String getComboxItemCaption(List<String> fieldValue, CompareType compareType, DynamicProperty fieldProp) {
        List<String> captions = new ArrayList<>(fieldValue.size());
        for (String itemValue : fieldValue) {
            String itemCaption = "";
            if (compareType.isFieldCompare()) {
                itemCaption = this.getFieldCaption(itemValue);
            } else if (fieldProp instanceof ComboProp) {
                itemCaption = ((ComboProp) fieldProp).getItemByName(itemValue);
            } else if (fieldProp instanceof BooleanProp) {
                itemCaption = Integer.valueOf(itemValue).compareTo(Integer.valueOf(1)) == 0 ? ResManager.loadKDString("是", "ScriptBuilder_4", "macc-iba-common", new Object[0]) :
                        ResManager.loadKDString("否", "ScriptBuilder_5", "macc-iba-common", new Object[0]);
            } else
                itemCaption = itemValue;

            captions.add(itemCaption);
        }

        return StringUtils.join(captions.toArray(), ",");
    }

    // sValue为以逗号分隔的日期值
    private String getDateFilterString(String operateStr, String fieldName, String sValue) {
        String script = "";
        logger.info("date range %s ", sValue);
        String[] values = sValue.split(",");
        String dateScriptFormat = "parseDate(%s)";
        String beginTime;
        String endTime;

        // Both the script form "==" and the SQL form "=" are accepted, because callers pass the
        // operator after mapping.
        if (operateStr.equals("=") || operateStr.equals("==")) {
            beginTime = String.format(dateScriptFormat, appendQuotes(values[0]));
            endTime = String.format(dateScriptFormat, appendQuotes(values[1]));
            script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
        } else if (operateStr.equals("!=") || operateStr.equals("<>")) {
            beginTime = String.format(dateScriptFormat, appendQuotes(values[0]));
            endTime = String.format(dateScriptFormat, appendQuotes(values[1]));
            script = String.format("(%s < %s || %s > %s) ", fieldName, beginTime, fieldName, endTime);
        } else if (operateStr.equals("<")) {
            // "<" and ">=" get the start of the day from checkInputDate, and "<=" and ">" get its
            // end. So "<" and ">" exclude the whole day, and "<=" and ">=" include it.
            beginTime = String.format(dateScriptFormat, appendQuotes(values[0]));
            script = String.format("%s < %s ", fieldName, beginTime);
        } else if (operateStr.equals("<=")) {
            endTime = String.format(dateScriptFormat, appendQuotes(values[0]));
            script = String.format("%s <= %s ", fieldName, endTime);
        } else if (operateStr.equals(">")) {
            endTime = String.format(dateScriptFormat, appendQuotes(values[0]));
            script = String.format("%s > %s ", fieldName, endTime);
        } else if (operateStr.equals(">=")) {
            beginTime = String.format(dateScriptFormat, appendQuotes(values[0]));
            script = String.format("%s >= %s ", fieldName, beginTime);
        } else if (operateStr.equals("between")) {
            beginTime = String.format(dateScriptFormat, appendQuotes(values[0]));
            endTime = String.format(dateScriptFormat, appendQuotes(values[1]));
            script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
        } else {
            String time = String.format(dateScriptFormat, appendQuotes(values[0]));
            script = String.format("%s %s %s ", fieldName, operateStr, time);
        }

        return script;
    }

    /**
     * The value has already been normalized and quoted by checkInputDateTime. Only "between",
     * matched case-insensitively, splits it into two boundaries; every other operator uses the
     * whole value as one time.
     */
    private String getTimeFilterString(String operateStr, String fieldName, String sValue) {
        String script;
        String scriptDateTimeFormat = "parseDateTime(%s)";
        if (operateStr.trim().toLowerCase(Locale.ENGLISH).equals("between")) {
            String[] times = sValue.split(",");
            String beginTime = String.format(scriptDateTimeFormat, appendQuotes(times[0]));
            String endTime = String.format(scriptDateTimeFormat, appendQuotes(times[1]));
            script = String.format("%s >= %s && %s <= %s ", fieldName, beginTime, fieldName, endTime);
        } else {
            String time = String.format(scriptDateTimeFormat, appendQuotes(sValue));
            script = String.format("%s %s %s", fieldName, operateStr, time);
        }

        return script;
    }

    // 验证输入是否为数字（含正负数,含浮点数）
    private boolean isNumeric(String value, boolean bThrowErr) {
        boolean isOk = true;
        if (StringUtils.isEmpty(value))
            isOk = false;

        if (isOk) {
            Pattern pattern = Pattern.compile("^[+-]?\\d*[.]?\\d*$");
            Matcher matcher = pattern.matcher(value.trim());
            isOk = matcher.matches();
        }

        if (bThrowErr && !isOk) {
            throw new KDException(BosErrorCode.filterSqlBuilder,
                    ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-iba-common", new Object[0]));
        }

        return isOk;
    }

    // 验证输入是否为正整数
    private boolean isUint(String value, boolean bThrowErr) {
        boolean isOk = true;
        if (StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if (isOk) {
            Pattern pattern = Pattern.compile("^[1-9]\\d*$");
            Matcher matcher = pattern.matcher(value.trim());
            isOk = matcher.matches();
            if (bThrowErr && !isOk)
                throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值，请输入正整数。", "ScriptBuilder_6", "macc-iba-common", new Object[0]));
        }
        return isOk;
    }

    // 验证输入是否为整数
    private boolean isInt(String value, boolean bThrowErr) {
        boolean isOk = true;
        if (StringUtils.isEmpty(value))
            isOk = false;
        if (isOk) {
            Pattern pattern = Pattern.compile("^[+-]?\\d*$");
            Matcher matcher = pattern.matcher(value.trim());
            isOk = matcher.matches();
            if (bThrowErr && !isOk)
                throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值，请输入整数。", "ScriptBuilder_7", "macc-iba-common", new Object[0]));
        }
        return isOk;
    }


    // 验证日期：值的格式为yyyy-m-d h:m:s
    private boolean isDateTimeString(String value, boolean bThrowErr) {
        boolean isOk = true;
        if (StringUtils.isEmpty(value)) {
            isOk = false;
        }

        if (isOk) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
            try {
                simpleDateFormat.parse(value);
                isOk = true;
            } catch (ParseException e) {
                isOk = false;
            }
        }

        if (bThrowErr && !isOk) {
            throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999-12-25 10:30:30。", "ScriptBuilder_9", "macc-iba-common", new Object[0]));
        }

        return isOk;
    }

    // 验证日期：值的格式为yyyy-m-d
    private boolean isDateString(String value, boolean bThrowErr) {
        boolean isOk = true;
        if (StringUtils.isEmpty(value)) {
            isOk = false;
        }

        if (isOk) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
            try {
                simpleDateFormat.parse(value);
                isOk = true;
            } catch (ParseException e) {
                isOk = false;
            }
        }

        if (bThrowErr && !isOk) {
            throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999-12-25。", "ScriptBuilder_10", "macc-iba-common", new Object[0]));
        }

        return isOk;
    }

    // 验证是否为空
    private boolean checkIsEmpty(String value, boolean bThrowErr) {
        boolean isOk = true;
        if (StringUtils.isEmpty(value)) {
            isOk = false;
        }
        if (bThrowErr && !isOk)
            throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-iba-common", new Object[0]));
        return isOk;
    }

    // 验证输入的日期范围
    private String checkInputDate(List<String> valueList, int index, CompareType compareType) {
        String value;
        String strtmp;
        String compareValue = compareType.getValue().toUpperCase();
        value = valueList.get(index).trim().split(" ")[0];
        strtmp = value;
        if (compareValue.equals("TODAYBEFORE") || compareValue.equals("TODAYAFTER")) {
            isNumeric(value, true);
        } else {
            isDateString(value, true);
            // isDateString has already thrown for unparseable input, so the parsed date is the one
            // the format accepted.
            Date date = getDateByString(value);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            Calendar maxCalendar = new GregorianCalendar();
            maxCalendar.setTime(MinSystemDateTime);
            if (calendar.get(Calendar.YEAR) < maxCalendar.get(Calendar.YEAR)) {
                throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-iba-common", new Object[0]));
            }

            String operateStr = compareType.getOperate();
            // Equality and inequality produce two boundaries joined by "\",\"", so after the outer
            // quotes are added the value is "D 00:00:00","D 23:59:59", ready for
            // getDateFilterString to split.
            if (operateStr.equals("=") || operateStr.equals("==")) {
                String beginTime = value + " 00:00:00";
                String endTime = value + " 23:59:59";
                strtmp = beginTime + "\",\"" + endTime;
                logger.info("equals strtmp %s ", strtmp);
            } else if (operateStr.equals("!=") || operateStr.equals("<>")) {
                String beginTime = value + " 00:00:00";
                String endTime = value + " 23:59:59";
                strtmp = beginTime + "\",\"" + endTime;
                logger.info("not equals strtmp %s ", strtmp);
            } else if (operateStr.equals("<")) {
                strtmp = value + " 00:00:00";
            } else if (operateStr.equals("<=")) {
                strtmp = value + " 23:59:59";
            } else if (operateStr.equals(">")) {
                strtmp = value + " 23:59:59";
            } else if (operateStr.equals(">=")) {
                strtmp = value + " 00:00:00";
            } else if (operateStr.equals("between")) {
                // For "between", index 0 is the lower bound (start of day) and index 1 the upper
                // bound (end of day), so both end days are included.
                if (index == 0) {
                    strtmp = value + " 00:00:00";
                } else {
                    strtmp = value + " 23:59:59";
                }
            } else {
                strtmp = value + " 00:00:00";
            }
        }

        return "\"" + strtmp + "\"";
    }

    // 验证输入的日期时间
    private String checkInputDateTime(List<String> valueList, int index, CompareType compareType) {
        String value;
        value = valueList.get(index).trim();
        isDateTimeString(value, true);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d H:m:s");
        Date dateTime = null;
        try {
            dateTime = simpleDateFormat.parse(value);
        } catch (ParseException e) {
            throw new KDException(e, BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值，请输入日期，格式如：1999/12/25。", "ScriptBuilder_11", "macc-iba-common", new Object[0]));
        }

        Calendar calendar = new GregorianCalendar();
        calendar.setTime(dateTime);
        Calendar maxCalendar = new GregorianCalendar();
        maxCalendar.setTime(MinSystemDateTime);
        if (calendar.get(Calendar.YEAR) < maxCalendar.get(Calendar.YEAR)) {
            throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-iba-common", new Object[0]));
        }

        value = simpleDateFormat.format(dateTime);
        return "\"" + value + "\"";
    }

    /**
     * Returns null instead of throwing when the text does not parse.
     */
    private Date getDateByString(String v) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-M-d");
        Date date = null;
        try {
            date = simpleDateFormat.parse(v);
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    /**
     * Builds the script literal for a manual value, chosen by operator family and then by SQL
     * field type. The description is normally the raw first value, the comma-joined list for IN,
     * or yes/no for CHAR. An empty list is treated as the single value "", so the type checks
     * reject it.
     */
    private ValueAndDesc checkInputValue(FilterField filterField, CompareType compareType,
                                         List<String> fieldValue) {
        String strtmp;
        String value = "";
        if (fieldValue.size() > 0)
            value = fieldValue.get(0);
        String valueDesc = value;
        String operateStr = compareType.getOperate().trim();
        int fieldType = filterField.getFieldType();

        if (operateStr.equals("=") || operateStr.equals("==") || operateStr.equals("!=") || operateStr.equals("<>") || operateStr.equals("<=") || operateStr.equals("<") || operateStr.equals(">=") || operateStr.equals(">")) {
            // Decimal types must pass isNumeric and are used unquoted as typed, after trimming.
            if (fieldType == Types.DECIMAL || fieldType == Types.FLOAT || fieldType == Types.NUMERIC || fieldType == Types.REAL) {
                // 小数、浮点数
                value = value.trim();
                isNumeric(value, true);
                strtmp = value;
            } else if (fieldType == Types.BIGINT || fieldType == Types.INTEGER || fieldType == Types.SMALLINT) {
                value = value.trim();
                String seq = "seq";
                String fieldName = filterField.getFieldProp().getName();
                // A property named "seq" must be a positive integer; other integer fields accept
                // any signed integer.
                if (seq.equals(fieldName)) {
                    isUint(value, true);
                } else {
                    isInt(value, true);
                }
                strtmp = value;
            } else if (fieldType == Types.TINYINT) {
                value = value.trim();
                isUint(value, true);
                strtmp = value;
            } else if (fieldType == Types.DATE) {
                strtmp = checkInputDate(fieldValue, 0, compareType);
            } else if (fieldType == Types.TIME || fieldType == Types.TIMESTAMP) {
                strtmp = checkInputDateTime(fieldValue, 0, compareType);
            } else if (fieldType == Types.BIT) {
                checkIsEmpty(value, true);
                strtmp = value;
            } else if (fieldType == Types.CHAR) {
                strtmp = value;
                if (value.equals("true")) {
                    valueDesc = ResManager.loadKDString("是", "ScriptBuilder_4", "macc-iba-common", new Object[0]);
                } else {
                    valueDesc = ResManager.loadKDString("否", "ScriptBuilder_5", "macc-iba-common", new Object[0]);
                }
            } else {
                // Strips at most one quote character from each end, then escapes and double-quotes
                // the value. Example: typed 'a"b' becomes a"b, then a\"b, then "a\"b".
                if (value.endsWith("'") || value.endsWith("\"")) {
                    value = value.substring(0, value.length() - 1);
                }
                if (value.startsWith("'") || value.startsWith("\"")) {
                    value = value.substring(1);
                }
                value = escapeScriptString(value);
                strtmp = marks + value + marks;
            }
        } else if (operateStr.equalsIgnoreCase("IN") || operateStr.equalsIgnoreCase("NOT IN")) {
            // Numeric IN lists are joined raw, e.g. newArray(1,2). String items are escaped one by
            // one and joined with "," between quotes, so "x","y" gives newArray("x","y").
            if (isNumberField(fieldType)) {
                value = String.join(",", fieldValue);
                strtmp = "newArray(" + value + ")";
                valueDesc = value;
            } else {
                List<String> escapedValues = new ArrayList<>(fieldValue.size());
                for (String item : fieldValue)
                    escapedValues.add(escapeScriptString(item));
                value = String.join(marks + "," + marks, escapedValues);
                valueDesc = String.join(",", fieldValue);
                strtmp = "newArray(" + marks + value + marks + ")";
            }
        } else if (operateStr.equalsIgnoreCase("BETWEEN")) {
            // Date and time ranges need two values; the second lookup throws
            // IndexOutOfBoundsException when only one was entered. Each bound arrives already
            // quoted, and the two are joined with a comma for the later split.
            String value1 = null;
            String value2 = null;
            if (fieldType == Types.DATE) {
                checkIsEmpty(value, true);
                value1 = checkInputDate(fieldValue, 0, compareType);
                value2 = checkInputDate(fieldValue, 1, compareType);
            } else if (fieldType == Types.TIME || fieldType == Types.TIMESTAMP) {
                checkIsEmpty(value, true);
                value1 = checkInputDateTime(fieldValue, 0, compareType);
                value2 = checkInputDateTime(fieldValue, 1, compareType);
            }
            strtmp = value1 + "," + value2;
        } else if (operateStr.equalsIgnoreCase("LIKE") || operateStr.equalsIgnoreCase("NOT LIKE")) {
            // LIKE values are escaped and double-quoted without stripping quotes, unlike the
            // equality branch.
            strtmp = "\"" + escapeScriptString(value) + "\"";
        } else {
            // Any operator outside these families is rejected.
            throw new KDException(BosErrorCode.filterSqlBuilder, ResManager.loadKDString("无效的输入值", "ScriptBuilder_1", "macc-iba-common", new Object[0]));
        }
        ValueAndDesc valueAndDesc = new ValueAndDesc();
        valueAndDesc.setValue(strtmp);
        valueAndDesc.setDesc(valueDesc);
        return valueAndDesc;
    }

    /**
     * Uses the ORM caption when one exists, otherwise the field name itself; a blank name yields
     * an empty string.
     */
    private String getFieldCaption(String fieldName) {
        String fieldCaption = "";
        if (StringUtils.isBlank(fieldName))
            return fieldCaption;
        FieldName fieldNameObj = EntityTypeUtil.getORMFieldName(fieldName, billEntityType);
        if (fieldNameObj != null && fieldNameObj.getFieldCaption() != null)
            fieldCaption = fieldNameObj.getFieldCaption().toString();
        else
            fieldCaption = fieldName;
        return fieldCaption;
    }

    /**
     * Adds a double quote only at an end that lacks one, so D becomes "D" and an already quoted
     * string is returned unchanged.
     */
    private static String appendQuotes(String dateStr) {
        String result = dateStr;
        if (!dateStr.startsWith("\"")) {
            result = "\"" + result;
        }

        if (!dateStr.endsWith("\"")) {
            result = result + "\"";
        }

        return result;
    }

    /**
     * Backslashes are doubled first. If quotes were escaped first, the backslashes just added
     * would be doubled again and the quote would close the script string early: a"b must become
     * a\"b, not a\\"b.
     */
    private static String escapeScriptString(String str) {
        if (str == null)
            return null;
        return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }
}
