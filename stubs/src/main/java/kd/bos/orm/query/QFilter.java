/* Stand-in for the Kingdee Cosmic platform: a filter condition evaluated in memory; and/or chain onto this filter and return it. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.standin.data.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern CLAUSE = Pattern.compile(
            "\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null)\\s*(\\?|'[^']*'|[\\w.\\-]+)?\\s*",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<String> nestOps = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        return nest("and", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return nest("or", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter nest(String op, QFilter filter) {
        if (filter != null) {
            nestOps.add(op);
            nests.add(filter);
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** "prop op ?" clauses joined by and/or; each "?" takes the next parameter, quoted or plain literals are taken as written. */
    public static QFilter of(String expression, Object... params) {
        String[] clauses = expression.split("(?i)\\s+(?=(and|or)\\s)");
        QFilter filter = null;
        int next = 0;
        for (String clause : clauses) {
            String op = "and";
            String text = clause.trim();
            if (text.toLowerCase(Locale.ROOT).startsWith("and ") || text.toLowerCase(Locale.ROOT).startsWith("or ")) {
                op = text.substring(0, text.indexOf(' ')).toLowerCase(Locale.ROOT);
                text = text.substring(op.length()).trim();
            }
            Matcher m = CLAUSE.matcher(text);
            if (!m.matches()) {
                throw new IllegalArgumentException("cannot read filter clause: " + text);
            }
            String literal = m.group(3);
            Object value = literal == null ? null : "?".equals(literal) ? params[next++]
                    : literal.startsWith("'") ? literal.substring(1, literal.length() - 1) : literal;
            QFilter clauseFilter = new QFilter(m.group(1), m.group(2), value);
            filter = filter == null ? clauseFilter : "or".equals(op) ? filter.or(clauseFilter) : filter.and(clauseFilter);
        }
        return filter;
    }

    /** values: every value found at a path (several through entry rows: the condition holds when one does). */
    public boolean matches(Function<String, List<Object>> values) {
        // a number in place of the property is that literal, as in SQL ("1 = 1")
        boolean result = test(property.matches("\\d+") ? List.of(property) : values.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            boolean nested = nests.get(i).matches(values);
            result = "or".equals(nestOps.get(i)) ? result || nested : result && nested;
        }
        return result;
    }

    private boolean test(List<Object> found) {
        if ("is null".equals(cp)) {
            return found.isEmpty() || found.stream().anyMatch(QFilter::blank);
        }
        if ("is not null".equals(cp)) {
            return found.stream().anyMatch(v -> !blank(v));
        }
        for (Object actual : found) {
            if (testOne(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object actual) {
        switch (cp) {
            case "=":
            case "==":
                return Values.same(actual, value);
            case "!=":
            case "<>":
                return !Values.same(actual, value);
            case "in":
                return Values.many(value).stream().anyMatch(v -> Values.same(actual, v));
            case "not in":
                return Values.many(value).stream().noneMatch(v -> Values.same(actual, v));
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            default:
                Integer order = Values.compare(actual, value);
                if (order == null || actual == null || value == null) {
                    return false;
                }
                return ">".equals(cp) ? order > 0 : ">=".equals(cp) ? order >= 0 : "<".equals(cp) ? order < 0 : order <= 0;
        }
    }

    private boolean like(Object actual) {
        Object text = Values.plain(actual);
        if (text == null || value == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text.toString()).matches();
    }

    private static boolean blank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp.toUpperCase(Locale.ROOT));
        if (!cp.endsWith("null")) {
            text.append(' ').append(value instanceof String ? "'" + value + "'" : Values.many(value).size() == 1
                    ? String.valueOf(value) : Values.many(value).toString());
        }
        for (int i = 0; i < nests.size(); i++) {
            text.insert(0, "(").append(") ").append(nestOps.get(i).toUpperCase(Locale.ROOT)).append(" (").append(nests.get(i)).append(')');
        }
        return text.toString();
    }
}
