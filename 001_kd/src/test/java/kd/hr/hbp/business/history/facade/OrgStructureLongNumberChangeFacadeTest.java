/*
 * Drives the long-number cascade of the admin-org structure history. Each test stores a small tree
 * of versions, hands the facade the old and the new version of a moved org, then queries the
 * history entity to see what became of the sub-org's versions. Versions are built by version and
 * struct and stored through storeTree. moveWithOrgNumbers also stores org-number history and a
 * model that registers a second history entity, so a second facade call can carry the move into
 * the org-number long numbers. Each test uses its own ids, so its filters on bo only meet its own
 * rows.
 */
package kd.hr.hbp.business.history.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.history.service.OrgLongNumberTimeSeqAttachService;
import kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;

/** The admin-organisation long-number cascade of the old history model. */
class OrgStructureLongNumberChangeFacadeTest {
    /**
     * History entity of the structure versions; the facade writes to it and the tests read it
     * back.
     */
    private static final String HIS = "haos_adminstructhis";

    /**
     * Builds an unsaved version that is effective, with datastatus "1", from bsed to an open-ended
     * end date. The adminorg reference is set only when the entity has that property, so one
     * helper serves both the structure history and the org history entities.
     */
    private static DynamicObject version(String entity, long bo, String bsed, long ce) throws Exception {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject(entity);
        v.set("bo", bo);
        if (v.getDynamicObjectType().getProperties().containsKey("adminorg")) {
            v.set("adminorg_id", bo);
        }
        v.set("bsed", new SimpleDateFormat("yyyy-MM-dd").parse(bsed));
        v.set("bsled", new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31"));
        v.set("datastatus", "1");
        v.set("ce", ce);
        return v;
    }

    /**
     * Level is the count of "!"-separated segments, so "31!3105!3102" gives level 3.
     */
    private static DynamicObject struct(long bo, String longNumber, String bsed, long ce) throws Exception {
        DynamicObject v = version(HIS, bo, bsed, ce);
        v.set("structlongnumber", longNumber);
        v.set("level", longNumber.split("!").length);
        return v;
    }

    /** Stored: org b moved later under org n; its sub-org c and an org s whose number only starts like b's. */
    private static DynamicObject storeTree(long top, long b, long c, long s) throws Exception {
        // The old version of b is returned so the tests can hand it to the facade as the version
        // the move replaces. When s is b's id with a digit appended, its number top!s starts like
        // top!b as text: "31!31023" starts with "31!3102".
        DynamicObject oldMoved = struct(b, top + "!" + b, "2020-01-01", 1L);
        SaveServiceHelper.save(new DynamicObject[] {oldMoved, struct(c, top + "!" + b + "!" + c, "2020-01-01", 1L),
                struct(s, top + "!" + s, "2020-01-01", 1L)});
        // This is the current row of c, not a history row, and it still holds the long number from
        // before the move; the tests check it afterwards to see that the cascade updates it too.
        DynamicObject current = BusinessDataServiceHelper.newDynamicObject("haos_adminstruct");
        current.set("id", c);
        current.set("structlongnumber", top + "!" + b + "!" + c);
        SaveServiceHelper.save(new DynamicObject[] {current});
        return oldMoved;
    }

    /** Org 3102 moves from under 31 to under 3105: its sub-org 3107 gets a new version "31!3105!3102!3107" from the move's date. */
    @Test
    void movedOrgsDescendantsTakeTheNewLongNumberFromTheMoveDate() throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        DynamicObject oldMoved = storeTree(31L, 3102L, 3107L, 31023L);

        // This is the new version of the moved org, now under 3105. Its ce of 900 is expected to
        // be copied onto the sub-org's new version.
        DynamicObject newMoved = struct(3102L, "31!3105!3102", "2024-01-01", 900L);
        // The facade is built from the history entity, the long-number field and the class name of
        // the service that handles the cascade.
        new OrgStructureLongNumberChangeFacade(HIS, "structlongnumber", OrgStructureLongNumberChangeService.class.getName())
                .batchSaveAndEffectDataHis(Collections.singletonList(oldMoved), Collections.singletonList(newMoved));

        // Sorting by bsed puts the stored version of 3107 first and the version created by the
        // move second.
        DynamicObject[] rows = new HRBaseServiceHelper(HIS).query("structlongnumber,level,bsed,bsled,datastatus,ce",
                new QFilter[] {new QFilter("bo", "=", 3107L)}, "bsed");
        assertEquals(2, rows.length);
        // the old version ends where the new one starts
        assertEquals("2", rows[0].getString("datastatus"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"), rows[0].getDate("bsled"));
        // The closed version keeps the long number it had before the move.
        assertEquals("31!3102!3107", rows[0].getString("structlongnumber"));
        assertEquals("1", rows[1].getString("datastatus"));
        assertEquals("31!3105!3102!3107", rows[1].getString("structlongnumber"));
        assertEquals(4, rows[1].getInt("level"));
        assertEquals(900L, rows[1].getLong("ce"));
        // The current row of 3107 must carry the new long number as well, not only its history.
        assertEquals("31!3105!3102!3107",
                new HRBaseServiceHelper("haos_adminstruct").loadSingle(3107L).getString("structlongnumber"));
        // a long number that only starts with the same digits is no descendant
        assertEquals(1, new HRBaseServiceHelper(HIS).query("id", new QFilter[] {new QFilter("bo", "=", 31023L)}).length);
    }

    /** A corrected move discards the sub-org's old version instead of ending it. */
    @Test
    void modifiedMoveDiscardsTheDescendantsOldVersion() throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        DynamicObject oldMoved = storeTree(35L, 3502L, 3507L, 35023L);

        // This is the same kind of move as in the first test, but it goes to
        // batchModifyAndEffectDatas, which treats it as a correction of the stored version.
        DynamicObject newMoved = struct(3502L, "35!3505!3502", "2024-01-01", 901L);
        new OrgStructureLongNumberChangeFacade(HIS, "structlongnumber", OrgStructureLongNumberChangeService.class.getName())
                .batchModifyAndEffectDatas(Collections.singletonList(oldMoved), Collections.singletonList(newMoved));

        // The rows are ordered by long number as text. "35!3502!3507" sorts before
        // "35!3505!3502!3507" because '2' comes before '5', so rows[0] is the old version,
        // expected to be discarded with status "-1".
        DynamicObject[] rows = new HRBaseServiceHelper(HIS).query("structlongnumber,datastatus",
                new QFilter[] {new QFilter("bo", "=", 3507L)}, "structlongnumber");
        assertEquals(2, rows.length);
        assertEquals("-1", rows[0].getString("datastatus"));
        assertEquals("35!3505!3502!3507", rows[1].getString("structlongnumber"));
    }

    /** Org 3202 is to move from under 32 to under 3205: its sub-org 3207 gets a to-be-effective version under the new number. */
    @Test
    void addedMoveGivesTheDescendantsAVersionUnderTheNewLongNumber() throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        DynamicObject oldMoved = storeTree(32L, 3202L, 3207L, 32023L);
        // a later version of the moved org, and one of its new parent from the same day
        DynamicObject parentOrg = BusinessDataServiceHelper.newDynamicObject("haos_adminorghr");
        parentOrg.set("id", 3205L);
        parentOrg.set("number", "OPS");
        SaveServiceHelper.save(new DynamicObject[] {parentOrg});
        // These are later versions with status "0", not yet effective: one of the moved org still
        // under 32, and one of the new parent 3205.
        DynamicObject later = struct(3202L, "32!3202", "2025-01-01", 3L);
        later.set("datastatus", "0");
        DynamicObject parentLater = struct(3205L, "32!3205", "2025-01-01", 4L);
        parentLater.set("datastatus", "0");
        SaveServiceHelper.save(new DynamicObject[] {later, parentLater});

        // This version moves 3202 under 3205 from a date before those later versions start.
        DynamicObject newMoved = struct(3202L, "32!3205!3202", "2024-01-01", 902L);
        newMoved.set("parent_id", 3205L);
        new OrgStructureLongNumberChangeFacade(HIS, "structlongnumber", OrgStructureLongNumberChangeService.class.getName())
                .batchAddNewDataHis(Collections.singletonList(oldMoved), Collections.singletonList(newMoved));

        // Ordered by bsed: the stored version of 3207 comes first, and the version created from
        // the move date comes second, carrying the move's ce of 902.
        DynamicObject[] rows = new HRBaseServiceHelper(HIS).query("structlongnumber,bsed,datastatus,ce",
                new QFilter[] {new QFilter("bo", "=", 3207L)}, "bsed");
        assertEquals(2, rows.length);
        assertEquals("32!3205!3202!3207", rows[1].getString("structlongnumber"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"), rows[1].getDate("bsed"));
        assertEquals("0", rows[1].getString("datastatus"));
        assertEquals(902L, rows[1].getLong("ce"));
        // the moved org's later version is replaced by one under the new parent
        rows = new HRBaseServiceHelper(HIS).query("structlongnumber,datastatus,parent",
                new QFilter[] {new QFilter("bo", "=", 3202L), new QFilter("bsed", "=", new SimpleDateFormat("yyyy-MM-dd").parse("2025-01-01"))},
                "datastatus");
        // Ordered by datastatus as text, "-3" comes before "0". The replaced later version of 3202
        // is first, and its replacement is second with the new long number and parent 3205.
        assertEquals(2, rows.length);
        assertEquals("-3", rows[0].getString("datastatus"));
        assertEquals("0", rows[1].getString("datastatus"));
        assertEquals("32!3205!3202", rows[1].getString("structlongnumber"));
        assertEquals(3205L, rows[1].getLong("parent.id"));
    }

    /**
     * Stores the tree of storeTree, the org numbers and the sub-org's long number "HQ!SALES!SALES-N", then
     * moves the org under newParent as the structure service joins it: the descendants' structures, then the
     * other history entities registered in the model.
     */
    private static void moveWithOrgNumbers(long top, long moved, long sub, long newParent, String[][] numbers)
            throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        // The org that only looks like a descendant gets id moved*10+3, for example 33023 for
        // 3302.
        DynamicObject oldMoved = storeTree(top, moved, sub, moved * 10 + 3);
        // Each pair is {org id, org number}. The id becomes both the version's bo and its
        // structure number, and the org number is the segment text expected in the org-number long
        // number.
        for (String[] n : numbers) {
            DynamicObject info = version("haos_adminorghis", Long.parseLong(n[0]), "2020-01-01", 1L);
            info.set("structnumber", n[0]);
            info.set("number", n[1]);
            SaveServiceHelper.save(new DynamicObject[] {info});
        }
        // This is the sub-org's long-number history before the move, made of the org numbers along
        // its path top!moved!sub.
        DynamicObject oldLong = version("haos_orglongnumhis", sub, "2020-01-01", 1L);
        oldLong.set("longnumber", "HQ!SALES!SALES-N");
        SaveServiceHelper.save(new DynamicObject[] {oldLong});

        // The model names "adminorg" as the main entity field, which version fills when the entity
        // has that property. It also registers haos_orglongnumhis with its handling service and
        // vid field for the second facade call.
        HistoryLongNumberChangeModel model = new HistoryLongNumberChangeModel();
        model.setHandleService(OrgStructureLongNumberChangeService.class.getName());
        model.setHisEntityNumber(HIS);
        model.setLongNumberField("structlongnumber");
        model.setMainEntityField("adminorg");
        Map<String, String> services = new HashMap<>();
        services.put("haos_orglongnumhis", OrgLongNumberTimeSeqAttachService.class.getName());
        Map<String, String> vidFields = new HashMap<>();
        vidFields.put("haos_orglongnumhis", "longnumbervid");
        model.setOtherServiceMap(services);
        model.setOtherServiceVidField(vidFields);
        // The new path of the moved org is top!newParent!moved, for example "33!3305!3302".
        DynamicObject newMoved = struct(moved, top + "!" + newParent + "!" + moved, "2024-01-01", 901L);
        OrgStructureLongNumberChangeFacade facade = new OrgStructureLongNumberChangeFacade(model);
        facade.batchSaveAndEffectDataHis(Collections.singletonList(oldMoved), Collections.singletonList(newMoved));
        // The second call takes only the new version, and it runs after the first so the
        // descendants' structure versions it builds on are already saved.
        facade.batchSaveAndEffectOtherDataHis(Collections.singletonList(newMoved));
    }

    /** The sub-org's org-number long number follows the new structure. */
    @Test
    void descendantsOrgNumberLongNumberFollowsTheMove() throws Exception {
        // After the move, the path of 3307 is "33!3305!3302!3307", and mapping each segment
        // through these pairs gives "HQ!OPS!SALES!SALES-N".
        moveWithOrgNumbers(33L, 3302L, 3307L, 3305L,
                new String[][] {{"33", "HQ"}, {"3302", "SALES"}, {"3305", "OPS"}, {"3307", "SALES-N"}});

        // Ordered by datastatus: "1" for the new version comes first, "2" for the closed old one
        // comes second.
        DynamicObject[] rows = new HRBaseServiceHelper("haos_orglongnumhis").query("longnumber,bsed,bsled,datastatus",
                new QFilter[] {new QFilter("bo", "=", 3307L)}, "datastatus");
        assertEquals(2, rows.length);
        assertEquals("HQ!OPS!SALES!SALES-N", rows[0].getString("longnumber"));
        assertEquals("1", rows[0].getString("datastatus"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"), rows[0].getDate("bsed"));
        assertEquals("2", rows[1].getString("datastatus"));
        assertEquals("HQ!OPS!SALES!SALES-N",
                new HRBaseServiceHelper("haos_adminstruct").loadSingle(3307L).getString("longnumber"));
    }

    /** The new parent 3405 has no org history: the sub-org 3407 keeps its long number. */
    @Test
    void descendantsLongNumberStaysWhenASegmentHasNoOrgNumber() throws Exception {
        // There is no pair for 3405, so the segment of the new parent has no org number.
        moveWithOrgNumbers(34L, 3402L, 3407L, 3405L, new String[][] {{"34", "HQ"}, {"3402", "SALES"}, {"3407", "SALES-N"}});

        DynamicObject[] rows = new HRBaseServiceHelper("haos_orglongnumhis").query("longnumber,datastatus",
                new QFilter[] {new QFilter("bo", "=", 3407L)});
        assertEquals(1, rows.length);
        assertEquals("HQ!SALES!SALES-N", rows[0].getString("longnumber"));
        assertEquals("1", rows[0].getString("datastatus"));
    }
}
