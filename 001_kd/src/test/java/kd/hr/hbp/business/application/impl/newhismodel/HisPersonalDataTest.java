/*
 * Checks that a unit's personal copies, meaning rows whose masterid names another business object,
 * receive the versions of their origin. Each test builds units through unit(), which saves a
 * version through the history-model controller and then rewrites masterid on the current row. The
 * first test runs the personal-data calculation directly, with only the origin's version as input.
 * The second test saves a change on the origin and lets the controller's sync write into the copy.
 * Both tests need a bd_bddefctrlstrtgy row for the unit entity before the copied data is produced.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.UNIT;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

/** Personal (per-organisation) copies of controlled base data follow their origin. */
class HisPersonalDataTest {

    /**
     * Fixtures must exist before unit() saves anything, because the controller reads the entity
     * objects and event-group registration that setUp stores.
     */
    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    /** A new business object of the unit entity from the given day, whose current row names its master. */
    private static long unit(String number, String from, int grade, Long masterId) {
        // The row is saved first so that the controller assigns its boid, which is read back two
        // steps later.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(UNIT);
        row.set("number", number);
        row.set("grade", grade);
        row.set("bsed", date(from));
        saveVersion(row);
        long boId = row.getLong("boid");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(UNIT);
        DynamicObject current = helper.loadSingle(boId);
        // A null master makes the unit its own master (an origin); passing an origin's id turns
        // the unit into a copy of it.
        current.set("masterid", masterId == null ? boId : masterId);
        helper.save(new DynamicObject[] {current});
        return boId;
    }

    /** Saves the row as an effective version from its start date through the controller. */
    private static void saveVersion(DynamicObject row) {
        // An end date of 2999-12-31 leaves the version open, so it stays in force from bsed
        // onwards.
        row.set("bsled", date("2999-12-31"));
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(UNIT);
        param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        param.setHisDyns(new DynamicObject[] {row});
        HisModelController.getInstance().hisVersionChange(param);
    }

    @Test
    void originVersionsBeforeACopyStartedSinkIntoTheCopy() {
        // The origin starts in 2020 with grade 1 and the copy starts in 2022 with grade 5, which
        // leaves two years of origin history that predate the copy.
        long origin = unit("U-26", "2020-01-01", 1, null);
        long copy = unit("U-26", "2022-01-01", 5, origin);
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        ctrl.set("basedataid_id", UNIT);
        ctrl.set("ctrlstrategy", "2");
        SaveServiceHelper.save(new DynamicObject[] {ctrl});

        HRBaseServiceHelper helper = new HRBaseServiceHelper(UNIT);
        // UNIT rows are ordered current-first and then by id, so subList(1, 2) takes exactly one
        // row, the origin's first stored version, and passes it as the only input.
        List<DynamicObject> originVersions = Arrays.asList(HisTestData.rows(UNIT, origin)).subList(1, 2);
        Map<Long, List<DynamicObject>> byBo = new HashMap<>();
        byBo.put(origin, originVersions);
        // Only the map of origin versions is passed; the personal-data service finds the copies
        // from it.
        HisCalcPersonalDataBo bo = new HisCalcPersonalDataBo(helper, UNIT, null, byBo);
        bo.setHisTransBo(new HisTransBo());
        // The service fills the HisTransBo attached above, and the last assertion of this test
        // reads it.
        HisPersonalDataService.getInstance().batchCalcPersonalData(bo);

        DynamicObject[] rows = HisTestData.rows(UNIT, copy);
        // Only the sunk version is expected to carry versionsource 3; the copy's own version is
        // excluded by this filter.
        List<DynamicObject> sunk = Arrays.stream(rows).filter(r -> "3".equals(r.getString("versionsource")))
                .collect(Collectors.toList());
        assertEquals(1, sunk.size());
        DynamicObject sink = sunk.get(0);
        // The sunk version covers the origin's history up to the copy's start: it begins on
        // 2020-01-01 and ends on 2021-12-31, the day before the copy's 2022-01-01 start.
        assertEquals(date("2020-01-01"), sink.getDate("bsed"));
        assertEquals(date("2021-12-31"), sink.getDate("bsled"));
        // It takes the origin's grade 1, not the copy's grade 5.
        assertEquals(1, sink.getInt("grade"));
        assertEquals("2", sink.getString("datastatus"));
        // Although the data comes from the origin, the sunk row belongs to the copy's business
        // object.
        assertEquals(copy, sink.getLong("boid"));
        // the copy's own version keeps its values
        assertEquals(5, helper.loadSingle(copy).getInt("grade"));
        // the copy is added to the caller's event, which the caller saves
        assertTrue(bo.getHisTransBo().getListHisTransBusinessBo().stream().anyMatch(b -> b.getBoId() == copy));
    }

    @Test
    void anOriginChangeIsMergedIntoTheCopies() {
        // The creating organisation is saved first so that both the strategy row and the origin's
        // current row can reference it.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "O-26");
        SaveServiceHelper.save(new DynamicObject[] {org});
        // the unit syncs its master data; the creating org shares grade and lets no copy update it
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("bd_bddefctrlstrtgy");
        ctrl.set("basedataid_id", UNIT);
        ctrl.set("ctrlstrategy", "2");
        ctrl.set("syncdata", true);
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("bd_bdctrlstrtgy");
        strategy.set("bizobject_id", UNIT);
        // The strategy matches the origin because the origin's current row is given the same
        // createorg further down.
        strategy.set("createorg", org);
        DynamicObject field = strategy.getDynamicObjectCollection("entryentity").addNew();
        field.set("fieldname", "grade");
        // Only the grade field is marked as shared, so grade is the field expected to flow from
        // the origin to the copy.
        field.set("isshare", true);
        SaveServiceHelper.save(new DynamicObject[] {ctrl, strategy});
        long origin = unit("U-26S", "2020-01-01", 1, null);
        long copy = unit("U-26S", "2022-01-01", 5, origin);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(UNIT);
        DynamicObject current = helper.loadSingle(origin);
        // The creating organisation is set only after both units exist, so it does not affect the
        // copy's earlier versions.
        current.set("createorg", org);
        helper.save(new DynamicObject[] {current});

        // the origin's change from 2023: saving it runs the sync
        DynamicObject change = BusinessDataServiceHelper.newDynamicObject(UNIT);
        change.set("boid", origin);
        change.set("number", "U-26S");
        change.set("grade", 2);
        change.set("bsed", date("2023-01-01"));
        // The change reuses the origin's boid, so the controller adds a 2023 version to the
        // existing origin instead of creating a new unit.
        saveVersion(change);

        DynamicObject[] rows = HisTestData.rows(UNIT, copy);
        // The three rows are the current row, the copy's own 2022 version, and the synced 2023
        // version.
        assertEquals(3, rows.length);
        // the copy's own version ends the day before; from 2023 the copy takes the origin's grade
        assertEquals(date("2022-12-31"), rows[1].getDate("bsled"));
        assertEquals(5, rows[1].getInt("grade"));
        assertEquals(date("2023-01-01"), rows[2].getDate("bsed"));
        assertEquals(2, rows[2].getInt("grade"));
        // The synced version is marked with versionsource 2, unlike the sunk version in the first
        // test, which carries 3.
        assertEquals("2", rows[2].getString("versionsource"));
        // The copy's current row (index 0) already shows grade 2, the value of its latest version.
        assertEquals(2, rows[0].getInt("grade"));
    }
}
