/*
 * Checks that a rule-engine response is rewritten in place. In each policy, the matchResults and
 * defaultResults lists become maps keyed by the first part of each field path. Fields sharing a
 * prefix are gathered into one generated DynamicObject of the given entity type. The remote rule
 * service is registered on the dispatch helper only for the call and removed afterwards. The
 * assertions then read the converted maps out of the same ruleResult and policy objects.
 */
package kd.hr.hbp.business.service.ruleengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.openservicehelper.ruleengine.RuleEngineServiceHelper;

/** The rule engine's policy results turn into generated objects. */
class RuleEngineRespDyObjServiceTest {

    /**
     * Builds one result entry with the four keys the conversion reads: field path, entity type,
     * field type, and the value as a string.
     */
    private static Map<String, Object> result(String field, String entityType, String fieldType, String value) {
        Map<String, Object> m = new HashMap<>();
        m.put("field", field);
        m.put("entityType", entityType);
        m.put("fieldType", fieldType);
        m.put("value", value);
        return m;
    }

    private static List<Map<String, Object>> list(Map<String, Object>... items) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> i : items) {
            l.add(i);
        }
        return l;
    }

    @Test
    @SuppressWarnings("unchecked")
    void policyResultsBecomeObjects() {
        Map<String, Object> ruleResult = new HashMap<>();
        // The four res.* entries share prefix res and entity test_ruleresult, so they become
        // properties of one object; level has no entity type and stays a plain value; owner.id and
        // helpers refer to other entities by id.
        ruleResult.put("matchResults", list(
            result("res.name", "test_ruleresult", "string", "Gold"),
            result("res.begindate", "test_ruleresult", "date", "2024-03-01"),
            result("res.org", "test_ruleresult", "dynamicObject", "7"),
            result("res.teams", "test_ruleresult", "dynamicObject", "8,9"),
            result("level", null, "string", "A"),
            result("owner.id", "haos_adminorghr", "dynamicObject", "5"),
            result("helpers", "haos_projectteam", "dynamicObject", "1,2")));
        Map<String, Object> policy = new HashMap<>();
        policy.put("ruleResults", list(ruleResult));
        policy.put("defaultResults", list(result("res.begindate", "test_ruleresult", "date", "not a date")));
        Map<String, Object> resp = new HashMap<>();
        resp.put("policyResults", list(policy));
        // The rule engine (another application) answers the call.
        DispatchServiceHelper.register("bree", "IBREERuleService", "callRuleEngine", args -> resp);
        try {
            // The helper hands back the very response object, so the conversion shows only as
            // changes inside the nested maps.
            assertSame(resp, RuleEngineServiceHelper.callRuleEngine(new HashMap<>()));
        } finally {
            DispatchServiceHelper.unregister("bree", "IBREERuleService", "callRuleEngine");
        }

        // matchResults, a list before the call, is read as a map afterwards.
        Map<String, Object> match = (Map<String, Object>) ruleResult.get("matchResults");
        DynamicObject res = (DynamicObject) match.get("res");
        assertEquals("Gold", res.getString("name"));
        // The string "2024-03-01" becomes a Date; converting it in the system zone before
        // comparing keeps the day from shifting.
        assertEquals(LocalDate.of(2024, 3, 1),
            res.getDate("begindate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals(7L, res.getDynamicObject("org").getLong("id"));
        // "8,9" is split on the comma into two referenced entries.
        assertEquals(2, res.getDynamicObjectCollection("teams").size());
        assertEquals("A", match.get("level"));
        assertEquals(5L, ((DynamicObject) match.get("owner")).getLong("id"));
        // "1,2" for helpers gives a collection of two haos_projectteam objects.
        assertEquals(2, ((DynamicObjectCollection) match.get("helpers")).size());

        DynamicObject fallback = (DynamicObject) ((Map<String, Object>) policy.get("defaultResults")).get("res");
        // An unparseable date leaves begindate null instead of stopping the conversion.
        assertNull(fallback.get("begindate"));
    }
}
