/*
 * Covers the non-timeline save path: noLineTimeHisVersionChange with NO_TIME_SAVE_VERSION, whose
 * versions carry no date range, plus the delete hook HisNonLineTimeService.handleDeleteCurData.
 * One test takes a business object through creation, a draft, the draft's confirmation and
 * deletion, and checks stored rows and event records after each step. The import test reuses the
 * change and skill helpers.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.NON_LINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisNonLineTimeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

class HisModelControllerNonLineTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    /**
     * The effective flag maps straight onto effImmediately: true saves a version, false stores a
     * draft. The helper returns the rows the controller reports as new.
     */
    static DynamicObject[] change(boolean effective, DynamicObject row) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(NON_LINE);
        param.setOperateType(EnumHisOperateType.NO_TIME_SAVE_VERSION.getType());
        param.setEffImmediately(effective);
        param.setHisDyns(new DynamicObject[] {row});
        return HisModelController.getInstance().noLineTimeHisVersionChange(param).getData().getNewDynamicObjects();
    }

    /**
     * A boid of 0 stands for a new object, and the first change call returns the boid it was
     * given. The number and name are fixed, so each call builds rows of the same object.
     */
    static DynamicObject skill(long boId, int grade) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(NON_LINE);
        row.set("boid", boId);
        row.set("number", "S-20");
        row.set("name", "Skill");
        row.set("grade", grade);
        return row;
    }

    private static List<String> column(DynamicObject[] rows, String field) {
        return Arrays.stream(rows).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void newDraftConfirmAndDelete() {
        // An effective save of a new object stores a current row and a version V0001, both with
        // status "1". The current row's sourcevid points at V0001.
        long boId = change(true, skill(0, 1))[0].getLong("boid");
        DynamicObject[] rows = HisTestData.rows(NON_LINE, boId);
        assertEquals(Arrays.asList("true", "false"), column(rows, "iscurrentversion"));
        assertEquals(Arrays.asList("1", "1"), column(rows, "datastatus"));
        assertEquals("V0001", rows[1].getString("hisversion"));
        assertEquals(rows[1].getLong("id"), rows[0].getLong("sourcevid"));

        // a draft against the current row: a temporary Z0001 row, the current row marked modified
        change(false, skill(boId, 2));
        rows = HisTestData.rows(NON_LINE, boId);
        assertEquals(3, rows.length);
        DynamicObject draft = rows[2];
        assertEquals("-3", draft.getString("datastatus"));
        assertEquals(Arrays.asList("true", "false", "true"), column(rows, "ismodify"));
        // The current row keeps grade 1 until the draft is confirmed.
        assertEquals(1, rows[0].getInt("grade"));

        // confirming the draft: it becomes version V0002, the old version is marked deleted, the current row takes its values
        draft.set("grade", 3);
        // The grade is changed to 3 just before confirming, and the current row must show 3. This
        // proves the value at confirmation is the one written back, not the value from the draft
        // save.
        change(true, draft);
        rows = HisTestData.rows(NON_LINE, boId);
        assertEquals(Arrays.asList("1", "-2", "1"), column(rows, "datastatus"));
        assertEquals(Arrays.asList("", "V0001", "V0002"), column(rows, "hisversion"));
        assertEquals(3, rows[0].getInt("grade"));
        assertEquals(draft.getLong("id"), rows[0].getLong("sourcevid"));
        DynamicObject[] busi = HisTestData.busiEvents(boId);
        // Two business events exist, one for the creation and one for the confirmation; the draft
        // save added none.
        assertEquals(2, busi.length);

        // deleting the business object: its versions and event rows go, the current row is the host's to delete
        HisNonLineTimeService.getInstance().handleDeleteCurData(new DynamicObject[] {rows[0]});
        rows = HisTestData.rows(NON_LINE, boId);
        // Only the current row is left after the hook runs.
        assertEquals(Arrays.asList("true"), column(rows, "iscurrentversion"));
        assertEquals(0, HisTestData.busiEvents(boId).length);
        assertFalse(new HRBaseServiceHelper(HisTestData.VERSION_EVENT).isExists(
                new QFilter("busievent", "in", Arrays.stream(busi).map(b -> b.getLong("id")).collect(Collectors.toList()))));
        assertFalse(new HRBaseServiceHelper(HisTestData.EVENT).isExists(new QFilter("id", "=", busi[0].getLong("event"))));
    }
}
