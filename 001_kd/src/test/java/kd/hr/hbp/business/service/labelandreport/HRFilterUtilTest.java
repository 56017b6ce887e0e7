/*
 * Saves three employee rows once for the class. Each test turns condition JSON into a QFilter with
 * HRFilterUtil.condition2QFilter4HRReport, queries the entity with that filter and compares the
 * numbers of the selected rows. The expression string refers to the conditions as T01 and T02, in
 * the order they are passed, and joins them with AND or OR.
 */
package kd.hr.hbp.business.service.labelandreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Rule conditions of a label or report turn into QFilters that select the right rows. */
class HRFilterUtilTest {
    private static final String ENTITY = "hbp_estest_emp";

    @BeforeAll
    static void data() {
        // Ages 25, 31 and 40 put one row below 30 and two above it. Li Na and Wang Li contain
        // "Li"; Zhang Wei does not.
        String[][] rows = {{"E001", "Zhang Wei", "25"}, {"E002", "Li Na", "31"}, {"E003", "Wang Li", "40"}};
        for (String[] r : rows) {
            DynamicObject e = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            e.set("number", r[0]);
            e.set("name", r[1]);
            e.set("age", Integer.parseInt(r[2]));
            SaveServiceHelper.save(new DynamicObject[] {e});
        }
    }

    /**
     * One type text fills both valueDataType and paramType, e.g. "number" for age and "string" for
     * the text fields.
     */
    private static JSONObject cond(String param, String op, String value, String valueType) {
        return new JSONObject().fluentPut("param", param).fluentPut("operators", op).fluentPut("value", value)
            .fluentPut("valueDataType", valueType).fluentPut("paramType", valueType);
    }

    /**
     * The second argument is passed as an empty JSON array. Results are sorted by number, so each
     * expected list is compared in that order.
     */
    private static List<String> select(String express, JSONObject... conditions) {
        String json = new JSONObject().fluentPut("conditionExpressStr", express).fluentPut("conditionList", List.of(conditions))
            .toJSONString();
        QFilter filter = HRFilterUtil.condition2QFilter4HRReport(json, "[]");
        return QueryServiceHelper.query(ENTITY, "number", new QFilter[] {filter}, "number").stream()
            .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void notEqualByNameGivesTheNotEqualFilter() {
        // The operator value is looked up through the enum's name, not written directly, and is
        // then used as the condition's operator.
        String notEqual = RuleOperatorEnum.getOperatorMapByName(RuleOperatorEnum.NOT_EQUAL.getName()).get("value");
        assertEquals("!=", notEqual);
        assertEquals(List.of("E001", "E003"), select("T01", cond("number", notEqual, "E002", "string")));
        assertEquals("==", RuleOperatorEnum.getOperatorMapByName(RuleOperatorEnum.EQUAL.getName()).get("value"));
    }

    @Test
    void eachOperatorSelectsItsRows() {
        assertEquals(List.of("E002", "E003"), select("T01", cond("age", ">=", "30", "number")));
        assertEquals(List.of("E001"), select("T01", cond("age", "<", "30", "number")));
        assertEquals(List.of("E002"), select("T01", cond("number", "==", "E002", "string")));
        assertEquals(List.of("E002", "E003"), select("T01", cond("name", "contains", "Li", "string")));
        assertEquals(List.of("E001"), select("T01", cond("name", "not_contains", "Li", "string")));
        assertEquals(List.of("E003"), select("T01", cond("name", "startsWith", "Wang", "string")));
        assertEquals(List.of("E001", "E003"), select("T01", cond("number", "in", "E001,E003", "string")));
        assertEquals(List.of("E002"), select("T01", cond("number", "not_in", "E001,E003", "string")));
        // Only E003 is both over 30 and contains "Wang".
        assertEquals(List.of("E003"), select("T01 AND T02", cond("age", ">", "30", "number"), cond("name", "contains", "Wang", "string")));
        // With OR, E001 is chosen by age under 30 and E003 by its number, while E002 matches
        // neither condition.
        assertEquals(List.of("E001", "E003"), select("T01 OR T02", cond("age", "<", "30", "number"), cond("number", "==", "E003", "string")));
    }
}
