/*
 * Checks that ScriptBuilder turns a FilterCondition of rows on the bill entity into a script value
 * and a readable description, keeps quotes inside text literals, turns a date not-equal into a
 * test outside that day, and refuses unbalanced brackets. Before each test, bill metadata is
 * loaded from a JSON resource and the entity type is then read by its key. The row and condition
 * helpers build filter rows from plain strings.
 */
package kd.macc.iba.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDException;
import kd.bos.standin.StandinData;

class ScriptBuilderTest {

    // a bill whose number starts with a digit: its script variables only parse behind ScriptFormIdHandler's prefix
    private static final String BILL = "7ar_bill";

    private MainEntityType billType;

    @BeforeEach
    void loadMetadata() throws IOException {
        // If the resource is absent, getResourceAsStream returns null and readAllBytes throws
        // NullPointerException, so every test fails in setup.
        try (InputStream in = getClass().getResourceAsStream("/data/bill-metadata.json")) {
            StandinData.load(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        billType = EntityMetadataCache.getDataEntityType(BILL);
    }

    @Test
    void conditionBecomesKScriptAndItsFieldVariablesAreExtracted() {
        // ( amount > 100 OR remark contains 急 ) AND status in (A, C); compare type ids: 3 >, 59 like, 7 in
        FilterCondition condition = condition(
                row("(", "amount", "3", "", "1", "100"),
                row("", "remark", "59", ")", "0", "急"),
                row("", "status", "7", "", "", "A", "C"));

        ScriptBuilder.ValueAndDesc script = new ScriptBuilder(billType, condition).buildScript();

        // The description shows field captions and the captions of status values A and C rather
        // than their keys, and OR/AND rather than ||/&&.
        assertEquals("(7ar_bill_billObj.amount > 100 || 7ar_bill_billObj.remark.contains(\"急\"))"
                + " && arrayIn(7ar_bill_billObj.status, newArray(\"A\",\"C\"))", script.getValue());
        assertEquals("(金额 大于 100 OR 备注 包含 急) AND 单据状态 在范围内 (暂存,已审核)", script.getDesc());

        // The bill key is passed as the prefix, so the three field references are found; both
        // sides go into TreeSets so their order does not matter.
        Set<String> vars = ScriptFormIdHandler.extractVariables(script.getValue(), new String[] {BILL});
        assertEquals(new TreeSet<>(Arrays.asList("7ar_bill_billObj.amount", "7ar_bill_billObj.remark",
                "7ar_bill_billObj.status")), new TreeSet<>(vars));
    }

    @Test
    void quotesInATypedTextValueStayInsideItsLiteral() {
        // remark = 12" 屏 OR remark contains 5"
        FilterCondition condition = condition(
                row("", "remark", "1", "", "1", "12\" 屏"),
                row("", "remark", "59", "", "0", "5\""));

        // In the expected script the quote in each value is escaped with a backslash, so 12" 屏
        // stays one string literal.
        assertEquals("7ar_bill_billObj.remark == \"12\\\" 屏\" || 7ar_bill_billObj.remark.contains(\"5\\\"\")",
                new ScriptBuilder(billType, condition).buildScript().getValue());
    }

    @Test
    void aDateNotEqualToADayStaysOneConditionBesideAnotherRow() {
        // status = A AND bizdate <> 2024-01-15; compare type ids: 1 =, 2 <>
        FilterCondition condition = condition(
                row("", "status", "1", "", "0", "A"),
                row("", "bizdate", "2", "", "", "2024-01-15"));

        // The not-equal date becomes a test outside the whole day (before 00:00:00 or after
        // 23:59:59), in parentheses so that && with the status row covers both halves.
        assertEquals("7ar_bill_billObj.status == \"A\" && (7ar_bill_billObj.bizdate < parseDate(\"2024-01-15 00:00:00\")"
                + " || 7ar_bill_billObj.bizdate > parseDate(\"2024-01-15 23:59:59\")) ",
                new ScriptBuilder(billType, condition).buildScript().getValue());
    }

    @Test
    void unclosedBracketIsRefused() {
        // "((" opens two brackets and ")" closes one, so the counts differ by one.
        FilterCondition condition = condition(row("((", "amount", "3", ")", "", "100"));

        KDException e = assertThrows(KDException.class, () -> new ScriptBuilder(billType, condition).buildScript());
        assertEquals("左括号与右括号不匹配，请重新设置！", e.getMessage());
    }

    private static FilterCondition condition(SimpleFilterRow... rows) {
        FilterCondition condition = new FilterCondition();
        // The rows are copied into an ArrayList, so the condition holds a list that can be
        // changed.
        condition.setFilterRow(new ArrayList<>(Arrays.asList(rows)));
        return condition;
    }

    /**
     * The arguments run left, field, compareType, but the constructor below takes compareType
     * before field; keep this swap when adding rows.
     */
    private static SimpleFilterRow row(String left, String field, String compareType, String right, String logic,
            String... values) {
        List<FilterValue> filterValues = new ArrayList<>();
        for (String value : values) {
            FilterValue filterValue = new FilterValue();
            filterValue.setValue(value);
            filterValues.add(filterValue);
        }
        return new SimpleFilterRow(left, compareType, field, right, logic, filterValues);
    }
}
