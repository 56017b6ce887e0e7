/*
 * Exercises HRBaseServiceHelper against a test_staff entity that references test_unit. It covers
 * filtered queries through a reference, single-row read and update, counting, existence checks,
 * ordered DataSet reads and delete by filter. It also covers rewriting an entry collection from a
 * handler, reading through the DAO factory, and reading a query entity through
 * HRQueryEntityHelper. One unit and three staff rows are saved once before all tests and shared by
 * them.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.function.DynCollHandler;

class HRBaseServiceHelperTest {
    private static final HRBaseServiceHelper STAFF = new HRBaseServiceHelper("test_staff");
    /**
     * Primary key returned by saveOne for the unit, stored as every staff row's unit_id.
     */
    private static Object unitId;

    @BeforeAll
    static void data() {
        HRBaseServiceHelper units = new HRBaseServiceHelper("test_unit");
        DynamicObject unit = units.generateEmptyDynamicObject();
        unit.set("number", "U1");
        unit.set("name", "Payroll");
        unitId = units.saveOne(unit);
        // Each row is number, name, enable flag and salary; Ann and Bob are enabled, Cid is not.
        String[][] rows = {{"S1", "Ann", "1", "6200"}, {"S2", "Bob", "1", "4800"}, {"S3", "Cid", "0", "7100"}};
        List<DynamicObject> staff = new ArrayList<>();
        for (String[] r : rows) {
            DynamicObject s = STAFF.generateEmptyDynamicObject();
            s.set("number", r[0]);
            s.set("name", r[1]);
            s.set("enable", r[2]);
            s.set("salary", new BigDecimal(r[3]));
            s.set("unit_id", unitId);
            staff.add(s);
        }
        STAFF.save(staff.toArray(new DynamicObject[0]));
    }

    private static QFilter number(String n) {
        return new QFilter("number", "=", n);
    }

    @Test
    void saveQueryUpdateCountAndDelete() {
        // Enabled and salary above 5000 first matches only Ann (6200): Bob has 4800 and Cid is
        // disabled.
        QFilter enabledRich = new QFilter("enable", "=", "1").and(new QFilter("salary", ">", new BigDecimal("5000")));
        DynamicObject[] found = STAFF.query("number,name,unit.name", new QFilter[] {enabledRich}, "number");
        assertEquals(1, found.length);
        // unit.name is read through the reference, so the saved unit's name comes back.
        assertEquals("Payroll", found[0].getString("unit.name"));

        DynamicObject bob = STAFF.queryOne("id,number,salary", new QFilter[] {number("S2")});
        bob.set("salary", new BigDecimal("5200"));
        STAFF.updateOne(bob);
        // Bob's raise to 5200 puts him over 5000, so the same filter now counts two.
        assertEquals(2, STAFF.count("test_staff", new QFilter[] {enabledRich}));
        assertTrue(STAFF.isExists(bob.getPkValue()));

        // Try-with-resources closes the DataSet; enabled rows by salary desc put Ann (6200) before
        // Bob (5200).
        try (DataSet ds = STAFF.queryDataSet("staff", "number,salary", new QFilter[] {new QFilter("enable", "=", "1")}, "salary desc")) {
            List<String> order = new ArrayList<>();
            for (Row row : ds) {
                order.add(row.getString("number"));
            }
            assertEquals(List.of("S1", "S2"), order);
        }

        DynamicObject cid = STAFF.generateEmptyDynamicObject();
        cid.set("number", "S9");
        Object cidId = STAFF.saveOne(cid);
        // deleteByFilter returns the number of rows removed, and only S9 matches.
        assertEquals(1, STAFF.deleteByFilter(new QFilter[] {number("S9")}));
        assertFalse(STAFF.isExists(cidId));
    }

    @Test
    void entryRebuiltByHandlerAndDaoReadsTheSameRows() {
        DynamicObject ann = STAFF.queryOne("id", new QFilter[] {number("S1")});
        // The handler supplies the new entry rows as maps from field to value.
        DynCollHandler<List<Map<String, Object>>> jobs2 =
            () -> List.of(Map.of("job", "clerk", "years", 2), Map.of("job", "lead", "years", 3));
        STAFF.updateSingleDynObjColl(ann.getPkValue().toString(), "jobentry", jobs2);
        IHRBaseDao dao = HRBaseDaoFactory.getInstance("test_staff");
        // Reading through the DAO shows the entry written by the helper, in the handler's order.
        DynamicObjectCollection jobs = dao.queryOne(ann.getPkValue()).getDynamicObjectCollection("jobentry");
        assertEquals(List.of("clerk", "lead"), jobs.stream().map(j -> j.getString("job")).toList());
        // A blank id is rejected with a runtime exception.
        assertThrows(RuntimeException.class, () -> STAFF.updateSingleDynObjColl(" ", "jobentry", null));
    }

    @Test
    void queryEntityReadsThroughTheAlgoProviderWithoutReleaseInfo() {
        // The release-info lookup answers null, so the query entity is read without release info.
        DispatchServiceHelper.register("hrcs", "IHRCSQueryService", "getEntityReleaseInfoByName", args -> null);
        QueryEntityType type = (QueryEntityType) EntityMetadataCache.getDataEntityType("test_staffquery");
        DynamicObjectCollection rows = HRQueryEntityHelper.getInstance().getQueryDyoColl(type, "number,unit.name",
            new QFilter[] {new QFilter("enable", "=", "1")}, "number");
        // Two enabled staff rows come back ordered by number; the second, S2, also carries the
        // unit name through the reference.
        assertEquals(2, rows.size());
        assertEquals("S1", rows.get(0).getString("number"));
        assertEquals("Payroll", rows.get(1).getString("unit.name"));
    }
}
