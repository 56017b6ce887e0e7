/*
 * Tests helpers that copy DynamicObjects, turn them into maps, mask private fields for logging,
 * and merge history entry rows by entryboid. The emp fixture fills the key, the number, two dates,
 * a referenced department and one entry row, so each helper meets scalar, reference and collection
 * values.
 */
package kd.hr.hbp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DynamicObjectHelpersTest {

    /**
     * createTime is one day after the epoch (86,400,000 ms) and birthdate is the epoch itself, so
     * the two dates differ and are easy to check.
     */
    private static DynamicObject emp(String number) {
        DynamicObject dept = BusinessDataServiceHelper.newDynamicObject("test_dept");
        dept.set("number", "D1");
        dept.set("name", "Sales");
        DynamicObject emp = BusinessDataServiceHelper.newDynamicObject("test_emp");
        emp.set("id", 7L);
        emp.set("number", number);
        emp.set("createTime", new Date(86_400_000L));
        emp.set("birthdate", new Date(0L));
        emp.set("dept", dept);
        emp.getDynamicObjectCollection("entryentity").addNew().set("name", "row1");
        return emp;
    }

    @Test
    void copyTakesMixedCaseFieldsAndDropsTheKey() {
        DynamicObject from = emp("E1");
        DynamicObject to = BusinessDataServiceHelper.newDynamicObject("test_emp");
        to.set("id", 99L);
        // The target's id is set to 99 beforehand, so the last assertion shows the key is cleared
        // and not copied.
        HRDynamicObjectUtils.copy(from, to);
        assertEquals(new Date(86_400_000L), to.getDate("createTime"));
        assertEquals("E1", to.getString("number"));
        assertEquals("Sales", to.getDynamicObject("dept").getString("name"));
        assertEquals("row1", to.getDynamicObjectCollection("entryentity").get(0).getString("name"));
        // The key is neither copied from the source (7) nor kept from the target (99): it ends up
        // 0.
        assertEquals(0L, to.getLong("id"));
    }

    @Test
    void mapKeepsNestedObjectsAndPrivacyMasksEveryType() {
        Map<?, ?> map = HRDynamicObjectUtils.convertDynamicObjectToMap(emp("E2"));
        assertEquals("Sales", ((Map<?, ?>) map.get("dept")).get("name"));
        assertEquals("row1", ((List<Map<?, ?>>) map.get("entryentity")).get(0).get("name"));

        // Only "name" is listed, yet birthdate is masked too, and the nested dept's name is
        // reached; number stays readable.
        JSONObject logged = JSON.parseObject(LogPrivacyUtil.filterPrivacyPropForDynamicObj(emp("E3"), List.of("name")));
        assertEquals("*", logged.getString("birthdate"));
        assertEquals("*", logged.getJSONObject("dept").getString("name"));
        assertEquals("E3", logged.getString("number"));
    }

    @Test
    void entryCopyMatchesRowsByEntryBoId() {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject("test_emp");
        DynamicObjectCollection to = target.getDynamicObjectCollection("entryentity");
        // kept shares entryboid 500 with the changed source row; noBoId has no entryboid, so no
        // source row matches it.
        DynamicObject kept = to.addNew();
        kept.set("id", 11L);
        kept.set("entryboid", 500L);
        kept.set("name", "old");
        DynamicObject noBoId = to.addNew();
        noBoId.set("id", 12L);
        noBoId.set("name", "unversioned");

        DynamicObjectCollection from = BusinessDataServiceHelper.newDynamicObject("test_emp")
            .getDynamicObjectCollection("entryentity");
        DynamicObject changed = from.addNew();
        changed.set("id", 21L);
        changed.set("entryboid", 500L);
        changed.set("name", "new");
        // This source row has no entryboid and matches no target row, so it is expected to be
        // appended.
        from.addNew().set("name", "added");

        HRHisEntryObjectUtils.entryCopy(from, null, to, "test_emp");

        // Two rows remain: kept, updated in place, and the appended row; noBoId is dropped from
        // the collection but its own values are left as they were.
        assertEquals(2, to.size());
        assertEquals("new", kept.getString("name"));
        // The target row keeps its own id 11; only field values come over from the source.
        assertEquals(11L, kept.getLong("id"));
        assertFalse(to.contains(noBoId));
        assertEquals("unversioned", noBoId.getString("name"));
        DynamicObject added = to.get(1);
        assertEquals("added", added.getString("name"));
        assertTrue(added.getLong("entryboid") != 0L);
        // The appended row's entryboid is taken from its source row's id.
        assertEquals(from.get(1).getLong("id"), added.getLong("entryboid"));
    }

    @Test
    void entryCopyKeepsTheRowThatASourceRowWithoutEntryBoIdUpdates() {
        DynamicObjectCollection to = BusinessDataServiceHelper.newDynamicObject("test_emp")
            .getDynamicObjectCollection("entryentity");
        DynamicObject stored = to.addNew();
        stored.set("id", 11L);
        // stored's entryboid points at source id 21, so a source row without entryboid still finds
        // it by its own id and updates it instead of adding a second row.
        stored.set("entryboid", 21L);
        stored.set("name", "old");
        DynamicObjectCollection from = BusinessDataServiceHelper.newDynamicObject("test_emp")
            .getDynamicObjectCollection("entryentity");
        DynamicObject source = from.addNew();
        source.set("id", 21L);
        source.set("name", "new");

        HRHisEntryObjectUtils.entryCopy(from, null, to, "test_emp");

        assertEquals(1, to.size());
        assertEquals("new", to.get(0).getString("name"));
    }
}
