package kd.hr.hbp.business.history.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The admin-organisation long-number cascade of the old history model (J31). */
class OrgStructureLongNumberChangeFacadeTest {
    private static final String HIS = "haos_adminstructhis";

    private static DynamicObject version(long bo, String longNumber, String bsed, long ce) throws Exception {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject(HIS);
        v.set("bo", bo);
        v.set("adminorg_id", bo);
        v.set("structlongnumber", longNumber);
        v.set("level", longNumber.split("!").length);
        v.set("bsed", new SimpleDateFormat("yyyy-MM-dd").parse(bsed));
        v.set("bsled", new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31"));
        v.set("datastatus", "1");
        v.set("ce", ce);
        return v;
    }

    /** Org 3102 moves from under 31 to under 3105: its sub-org 3107 gets a new version "31!3105!3102!3107" from the move's date. */
    @Test
    void movedOrgsDescendantsTakeTheNewLongNumberFromTheMoveDate() throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        DynamicObject oldMoved = version(3102L, "31!3102", "2020-01-01", 1L);
        DynamicObject child = version(3107L, "31!3102!3107", "2020-01-01", 1L);
        DynamicObject sibling = version(3123L, "31!31023", "2020-01-01", 1L);
        SaveServiceHelper.save(new DynamicObject[] {oldMoved, child, sibling});
        DynamicObject current = BusinessDataServiceHelper.newDynamicObject("haos_adminstruct");
        current.set("id", 3107L);
        current.set("structlongnumber", "31!3102!3107");
        SaveServiceHelper.save(new DynamicObject[] {current});

        DynamicObject newMoved = version(3102L, "31!3105!3102", "2024-01-01", 900L);
        new OrgStructureLongNumberChangeFacade(HIS, "structlongnumber", OrgStructureLongNumberChangeService.class.getName())
                .batchSaveAndEffectDataHis(Collections.singletonList(oldMoved), Collections.singletonList(newMoved));

        DynamicObject[] rows = new HRBaseServiceHelper(HIS).query("structlongnumber,level,bsed,bsled,datastatus,ce",
                new QFilter[] {new QFilter("bo", "=", 3107L)}, "bsed");
        assertEquals(2, rows.length);
        // the old version ends where the new one starts
        assertEquals("2", rows[0].getString("datastatus"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"), rows[0].getDate("bsled"));
        assertEquals("31!3102!3107", rows[0].getString("structlongnumber"));
        assertEquals("1", rows[1].getString("datastatus"));
        assertEquals("31!3105!3102!3107", rows[1].getString("structlongnumber"));
        assertEquals(4, rows[1].getInt("level"));
        assertEquals(900L, rows[1].getLong("ce"));
        assertEquals("31!3105!3102!3107",
                new HRBaseServiceHelper("haos_adminstruct").loadSingle(3107L).getString("structlongnumber"));
        // a long number that only starts with the same digits is no descendant
        assertEquals(1, new HRBaseServiceHelper(HIS).query("id", new QFilter[] {new QFilter("bo", "=", 3123L)}).length);
    }
}
