/* Stand-in for the Kingdee Cosmic platform: turns a filter condition (rows, brackets, and/or) into one QFilter on an entity. */
package kd.bos.entity.filter;

import java.sql.Types;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Values;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final IFilterValueSetter valueSetter = new DefaultFilterValueSetter();
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /** The flag has no effect here: every row becomes part of the one QFilter. */
    public void buildFilter(boolean flag) {
        List<Object> tokens = new ArrayList<>();
        String lastLogic = null;
        for (SimpleFilterRow row : filterCondition == null ? new ArrayList<SimpleFilterRow>() : filterCondition.getFilterRow()) {
            QFilter filter = toQFilter(row);
            if (filter == null) {
                continue;
            }
            if (lastLogic != null) {
                tokens.add("1".equals(lastLogic.trim()) ? "or" : "and");
            }
            addBrackets(tokens, row.getLeftBracket(), '(');
            tokens.add(filter);
            addBrackets(tokens, row.getRightBracket(), ')');
            lastLogic = row.getLogic() == null ? "0" : row.getLogic();
        }
        if (tokens.isEmpty()) {
            qFilter = null;
            return;
        }
        int[] position = {0};
        qFilter = or(tokens, position);
        if (position[0] != tokens.size()) {
            throw new KDBizException("左括号与右括号不匹配，请重新设置！");
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    private static void addBrackets(List<Object> tokens, String brackets, char bracket) {
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                if (c == bracket) {
                    tokens.add(String.valueOf(bracket));
                }
            }
        }
    }

    // or binds looser than and; each operand is a row or a bracketed group
    private static QFilter or(List<Object> tokens, int[] position) {
        QFilter result = and(tokens, position);
        while (position[0] < tokens.size() && "or".equals(tokens.get(position[0]))) {
            position[0]++;
            result = result.or(and(tokens, position));
        }
        return result;
    }

    private static QFilter and(List<Object> tokens, int[] position) {
        QFilter result = operand(tokens, position);
        while (position[0] < tokens.size() && "and".equals(tokens.get(position[0]))) {
            position[0]++;
            result = result.and(operand(tokens, position));
        }
        return result;
    }

    private static QFilter operand(List<Object> tokens, int[] position) {
        Object token = position[0] < tokens.size() ? tokens.get(position[0]++) : null;
        if (token instanceof QFilter) {
            return (QFilter) token;
        }
        if ("(".equals(token)) {
            QFilter inner = or(tokens, position);
            if (position[0] < tokens.size() && ")".equals(tokens.get(position[0]))) {
                position[0]++;
                return inner;
            }
        }
        throw new KDBizException("左括号与右括号不匹配，请重新设置！");
    }

    /** Null for a row without a field, or without the value its operator needs. */
    private QFilter toQFilter(SimpleFilterRow row) {
        if (row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
            return null;
        }
        MainEntityType type = row.getEntityNumber() == null || row.getEntityNumber().isEmpty() ? entityType
                : EntityMetadataCache.getDataEntityType(row.getEntityNumber());
        FilterField field = FilterField.create(type, row.getFieldName());
        if (field == null) {
            throw new KDBizException("字段不存在：" + row.getFieldName());
        }
        CompareTypeEnum compare = CompareTypeEnum.createCompareTypeEnum(row.getCompareType());
        if (compare == null) {
            throw new KDBizException("无效的比较方式：" + row.getCompareType());
        }
        List<Object> values = new ArrayList<>();
        for (Object value : valueSetter.getFieldValue(row)) {
            if (value != null && !value.toString().trim().isEmpty()) {
                values.add(convert(field.getFieldType(), value));
            }
        }
        if (compare.isNeedInput() && values.isEmpty()) {
            return null;
        }
        String property = field.getFullFieldName();
        boolean dateOnly = field.getFieldType() == Types.DATE;
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        switch (compare) {
            case ISNULL:
                return new QFilter(property, "is null", null);
            case ISNOTNULL:
                return new QFilter(property, "is not null", null);
            case IN:
            case ORGIN:
                return new QFilter(property, "in", values);
            case NOTIN:
                return new QFilter(property, "not in", values);
            case LIKE:
                return new QFilter(property, "like", "%" + values.get(0) + "%");
            case NOTLIKE:
                return new QFilter(property, "not like", "%" + values.get(0) + "%");
            case TODAY:
                return range(property, today, today.plusDays(1));
            case YESTERDAY:
                return range(property, today.minusDays(1), today);
            case TOMORROW:
                return range(property, today.plusDays(1), today.plusDays(2));
            case THISWEEK:
                return range(property, monday, monday.plusWeeks(1));
            case LASTWEEK:
                return range(property, monday.minusWeeks(1), monday);
            case NEXTWEEK:
                return range(property, monday.plusWeeks(1), monday.plusWeeks(2));
            case THISMONTH:
                return range(property, today.withDayOfMonth(1), today.withDayOfMonth(1).plusMonths(1));
            case LASTMONTH:
                return range(property, today.withDayOfMonth(1).minusMonths(1), today.withDayOfMonth(1));
            case NEXTMONTH:
                return range(property, today.withDayOfMonth(1).plusMonths(1), today.withDayOfMonth(1).plusMonths(2));
            case LESSTHANOREQUALTODAY:
                return new QFilter(property, "<", date(today.plusDays(1)));
            case MORETHANOREQUALTODAY:
                return new QFilter(property, ">=", date(today));
            case FIELDEQUAL:
                throw new KDBizException("不支持与字段比较：" + row.getFieldName());
            default:
                break;
        }
        Object value = values.get(0);
        if (dateOnly && (compare.getOperate().equals("=") || compare.getOperate().equals("<>"))) {
            // a date field equals a day: any time on it
            LocalDate day = ((Date) value).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return compare.getOperate().equals("=") ? range(property, day, day.plusDays(1))
                    : new QFilter(property, "<", date(day)).or(new QFilter(property, ">=", date(day.plusDays(1))));
        }
        return new QFilter(property, compare.getOperate(), value);
    }

    private static Object convert(int fieldType, Object value) {
        if (fieldType == Types.DATE || fieldType == Types.TIMESTAMP) {
            return Values.toDate(value);
        }
        if (fieldType == Types.CHAR) {
            return Values.toBoolean(value);
        }
        if (fieldType == Types.BIGINT || fieldType == Types.INTEGER || fieldType == Types.DECIMAL) {
            return Values.toBigDecimal(value);
        }
        return value;
    }

    private static QFilter range(String property, LocalDate from, LocalDate to) {
        return new QFilter(property, ">=", date(from)).and(new QFilter(property, "<", date(to)));
    }

    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
