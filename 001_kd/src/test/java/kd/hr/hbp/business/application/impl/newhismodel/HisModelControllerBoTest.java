/*
 * Tests HisModelController on whole business objects: disabling and enabling from an effect date
 * on the timeline entity LINE, disabling without a date on NON_LINE, discarding, and deleting.
 * Each test creates an object through the other test classes' helpers, calls the controller, then
 * reads the object's rows back with HisTestData.rows and compares one field across them with
 * column. As the assertions read them, row 0 is the current row and later indexes are the
 * versions.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.NON_LINE;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;

/** Enable and disable, delete and discard of whole business objects. */
class HisModelControllerBoTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    /**
     * Values come out in row order, so each list below is read row by row from index 0.
     */
    private static List<String> column(DynamicObject[] rows, String field) {
        return Arrays.stream(rows).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * A null from leaves the effect date null, which the non-timeline test uses.
     */
    private static HisEnableParamBo enableParam(String entity, long boId, boolean disable, String from) {
        HisBaseBo bo = new HisBaseBo();
        bo.setEntityNumber(entity);
        bo.setBoIdList(new ArrayList<>(Collections.singletonList(boId)));
        HisEnableParamBo param = new HisEnableParamBo();
        param.setHisBaseBo(bo);
        param.setDisabled(disable);
        param.setEffectDate(from == null ? null : date(from));
        return param;
    }

    @Test
    void disableFromADayAddsADisabledVersionAndEnableTurnsItBack() {
        long boId = HisModelControllerLineTest.newPosition("P-22", "2020-01-01");
        HisModelController.getInstance().disableOrEnableBo(enableParam(LINE, boId, true, "2024-01-01"));
        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        // Disabling from 2024-01-01 leaves the current row disabled and the first version enabled,
        // and adds a disabled second version.
        assertEquals(Arrays.asList("0", "1", "0"), column(rows, "enable"));
        // The first version now ends the day before the effect date: 2024-01-01 gives 2023-12-31.
        assertEquals(date("2023-12-31"), rows[1].getDate("bsled"));
        assertEquals(Arrays.asList("V0001", "V0002"), column(new DynamicObject[] {rows[1], rows[2]}, "hisversion"));

        HisModelController.getInstance().disableOrEnableBo(enableParam(LINE, boId, false, "2025-01-01"));
        rows = HisTestData.rows(LINE, boId);
        // Enabling from 2025-01-01 adds a fourth, enabled row and turns the current row back to
        // enabled.
        assertEquals(Arrays.asList("1", "1", "0", "1"), column(rows, "enable"));
    }

    @Test
    void disableGivenOnlyTheCurrentRowsAddsADisabledVersion() {
        long boId = HisModelControllerLineTest.newPosition("P-22R", "2020-01-01");
        HisEnableParamBo param = enableParam(LINE, boId, true, "2024-01-01");
        // With no id list, the object is found from the current row passed in dyCurrents, with the
        // same outcome as by id.
        param.getHisBaseBo().setBoIdList(null);
        param.getHisBaseBo().setDyCurrents(new DynamicObject[] {HisTestData.rows(LINE, boId)[0]});
        HisModelController.getInstance().disableOrEnableBo(param);
        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        assertEquals(Arrays.asList("0", "1", "0"), column(rows, "enable"));
        assertEquals(date("2023-12-31"), rows[1].getDate("bsled"));
    }

    @Test
    void disableWithoutTimelineSetsTheFlagOnTheCurrentRow() {
        DynamicObject audited = HisModelControllerNonLineTest.skill(0, 1);
        // The row is given status C before it is saved through change.
        audited.set("status", "C");
        long boId = HisModelControllerNonLineTest.change(true, audited)[0].getLong("boid");
        HisModelController.getInstance().disableOrEnableBo(enableParam(NON_LINE, boId, true, null));
        DynamicObject[] rows = HisTestData.rows(NON_LINE, boId);
        // the enabled version is replaced by a disabled one, which the current row points at
        assertEquals(Arrays.asList("0", "1", "0"), column(rows, "enable"));
        // datastatus -2 marks the replaced enabled version, and 1 marks the current row and the
        // new version.
        assertEquals(Arrays.asList("1", "-2", "1"), column(rows, "datastatus"));
        assertEquals(rows[2].getLong("id"), rows[0].getLong("sourcevid"));
    }

    @Test
    void discardMarksTheCurrentRowDiscardedAndTheVersionsDeleted() {
        long boId = HisModelControllerLineTest.newPosition("P-22D", "2020-01-01");
        HisDiscardApiBo param = new HisDiscardApiBo();
        param.setEntityNumber(LINE);
        param.setBoIdSet(Sets.newHashSet(boId));
        HisModelController.getInstance().discardBoData(param);
        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        // the current row and its copy are discarded, the old version deleted
        assertEquals(Arrays.asList("-1", "-2", "-1"), column(rows, "datastatus"));
        // Two event rows exist for the object after the discard.
        assertEquals(2, HisTestData.busiEvents(boId).length);
    }

    @Test
    void deleteRemovesEveryRowAndTheEventRows() {
        long boId = HisModelControllerLineTest.newPosition("P-22X", "2020-01-01");
        HisBaseBo bo = new HisBaseBo();
        bo.setEntityNumber(LINE);
        bo.setBoIdList(new ArrayList<>(Collections.singletonList(boId)));
        HisModelController.getInstance().deleteBo(bo);
        // Delete leaves neither version rows nor event rows for the object.
        assertEquals(0, HisTestData.rows(LINE, boId).length);
        assertEquals(0, HisTestData.busiEvents(boId).length);
    }
}
