/*
 * Checks that ModifyDirtyManager writes change logs to the hbss_logview entity. init is called
 * with the loaded rows and the operation name, the rows are then changed or saved, and
 * batchInsertLog writes one log per changed row. A log's modifyContent is a JSON object keyed by
 * field, holding o for the old value, n for the new value and c for the caption, with entry
 * collections as arrays of such objects, one per entry row. Saves, deletes, unchanged rows and a
 * bill entity are covered.
 */
package kd.hr.hbp.business.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ModifyDirtyManagerTest {
    private static final HRBaseServiceHelper PERSONS = new HRBaseServiceHelper("hbp_logtest");

    @BeforeAll
    static void user() {
        // Set once for the whole class; every log is expected to record user 1001.
        RequestContext.getOrCreate().setUserId("1001");
    }

    /**
     * Saves a person with one job entry and reloads it, so the returned object holds stored values
     * and later edits differ from them.
     */
    private static DynamicObject person(String number, String name, int age, String title) {
        DynamicObject p = PERSONS.generateEmptyDynamicObject();
        p.set("number", number);
        p.set("name", name);
        p.set("age", age);
        p.getDynamicObjectCollection("jobs").addNew().set("title", title);
        PERSONS.saveOne(p);
        return BusinessDataServiceHelper.loadSingle(p.getPkValue(), "hbp_logtest");
    }

    /**
     * Finds the log by bill id plus a flag (empty for a save, '-' for a delete), checks the
     * columns common to every log and returns the parsed content.
     */
    private static JSONObject logOf(DynamicObject p, String flag) {
        DynamicObject log = new HRBaseServiceHelper("hbss_logview").queryOne("user,bizapp,bizobj,modifybillno,modifyContent",
            new QFilter[] {new QFilter("modifybillid", "=", p.getPkValue() + flag)});
        assertEquals("hbp_logtest", log.getString("bizobj"));
        assertEquals("hbp", log.getString("bizapp"));
        assertEquals(1001L, log.getLong("user_id"));
        assertEquals(p.getString("number"), log.getString("modifybillno"));
        return JSON.parseObject(log.getString("modifyContent"));
    }

    @Test
    void savedRowLogsChangedFieldsFromOldToNew() {
        DynamicObject p = person("P1", "Ann", 30, "Clerk");
        p.set("name", "Anna");
        p.set("age", 31);
        p.getDynamicObjectCollection("jobs").get(0).set("title", "Head clerk");

        ModifyDirtyManager manager = new ModifyDirtyManager();
        // init runs before the save, so the old values are still known when the log is built after
        // it.
        manager.init(p.getDynamicObjectType(), new DynamicObject[] {p}, "save");
        PERSONS.saveOne(p);
        manager.batchInsertLog(new DynamicObject[] {p});

        JSONObject content = logOf(p, "");
        assertEquals("Ann", content.getJSONObject("name").getString("o"));
        assertEquals("Anna", content.getJSONObject("name").getString("n"));
        // Values are logged as text, so age 31 reads as "31", and the caption comes from the
        // field.
        assertEquals("31", content.getJSONObject("age").getString("n"));
        assertEquals("Age", content.getJSONObject("age").getString("c"));
        // Unchanged fields such as number are left out.
        assertFalse(content.containsKey("number"));
        JSONObject job = content.getJSONArray("jobs").getJSONObject(0);
        assertEquals("Clerk", job.getJSONObject("title").getString("o"));
        assertEquals("Head clerk", job.getJSONObject("title").getString("n"));
    }

    @Test
    void deletedRowLogsOldValuesWithMinusFlag() {
        DynamicObject p = person("P2", "Bob", 40, "Driver");
        ModifyDirtyManager manager = new ModifyDirtyManager();
        // For a delete the log is keyed by the id with '-' appended and holds only the old values.
        manager.init(p.getDynamicObjectType(), new DynamicObject[] {p}, "delete");
        manager.batchInsertLog(new DynamicObject[] {p});

        JSONObject name = logOf(p, "-").getJSONObject("name");
        assertEquals("Bob", name.getString("o"));
        assertNull(name.getString("n"));
    }

    @Test
    void unchangedRowWritesNoLog() {
        DynamicObject p = person("P3", "Cid", 50, "Cook");
        ModifyDirtyManager manager = new ModifyDirtyManager();
        manager.init(p.getDynamicObjectType(), new DynamicObject[] {p}, "save");
        manager.batchInsertLog(new DynamicObject[] {p});
        // Nothing changed after loading, so no log row exists for this id.
        assertFalse(new HRBaseServiceHelper("hbss_logview").isExists(new QFilter("modifybillid", "=", p.getPkValue().toString())));
    }

    @Test
    void billWithoutEnableFieldIsLogged() {
        HRBaseServiceHelper bills = new HRBaseServiceHelper("hbp_logtestbill");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        bill.set("billno", "B1");
        bill.set("days", 3);
        bills.saveOne(bill);
        // Reloaded so that days 3 is the stored value and the edit to 5 counts as a change.
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "hbp_logtestbill");
        bill.set("days", 5);
        ModifyDirtyManager manager = new ModifyDirtyManager();
        manager.init(bill.getDynamicObjectType(), new DynamicObject[] {bill}, "save");
        manager.batchInsertLog(new DynamicObject[] {bill});
        DynamicObject log = new HRBaseServiceHelper("hbss_logview").queryOne("modifyContent",
            new QFilter[] {new QFilter("modifybillid", "=", bill.getPkValue().toString())});
        assertEquals("3", JSON.parseObject(log.getString("modifyContent")).getJSONObject("days").getString("o"));
    }
}
