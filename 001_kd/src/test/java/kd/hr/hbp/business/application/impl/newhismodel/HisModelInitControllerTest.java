/*
 * Tests HisModelInitController, which loads historical rows in bulk. initBo groups input rows into
 * business objects by the fields in boGroupFields (here only number). It orders their versions,
 * builds the current row and records one business event. initBoValidate reports errors per row,
 * keyed by row id. For an object already stored, earlier versions go through initVersionValidate,
 * then initVersionSave and finally initVersionConfirm, and validation refuses rows whose object
 * cannot be found.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.common.api.HrApiResponse;

/** Initialising historical data. */
class HisModelInitControllerTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    private static List<String> column(DynamicObject[] rows, String field) {
        return Arrays.stream(rows).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * The id is generated up front because validation errors are keyed by row id. enable is a
     * plain string so that invalid values can be passed. No end date is set; initBo derives it, as
     * the first test shows.
     */
    static DynamicObject initRow(String number, String from, String enable) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LINE);
        row.set("id", ORM.create().genLongId(LINE));
        row.set("number", number);
        row.set("name", number);
        row.set("status", "C");
        row.set("enable", enable);
        row.set("bsed", date(from));
        return row;
    }

    /**
     * A LinkedHashSet holds the grouping fields, and rows that share a number form one business
     * object.
     */
    private static HisInitBoApiParam boParam(DynamicObject... rows) {
        HisInitBoApiParam param = new HisInitBoApiParam();
        param.setBoGroupFields(new LinkedHashSet<>(Arrays.asList("number")));
        param.setDynamicObjects(rows);
        return param;
    }

    @Test
    void initBoBuildsTheVersionsAndTheCurrentRowAndRecordsTheEvent() {
        // The rows are given later-first. V0001 must still be the 2020 row, so initBo orders
        // versions by start rather than by input order.
        DynamicObject[] rows = {initRow("P-27", "2022-01-01", "0"), initRow("P-27", "2020-01-01", "1")};
        assertTrue(HisModelInitController.getInstance().initBoValidate(boParam(rows)).isSuccess());

        HrApiResponse<HisInitDataAndError> resp = HisModelInitController.getInstance().initBo(boParam(rows));
        assertTrue(resp.isSuccess());
        // The data map holds one result per business object; this input forms exactly one object.
        HisInitBoApiResult result = resp.getData().getData().values().iterator().next();
        long boId = result.getBoId();
        DynamicObject[] stored = HisTestData.rows(LINE, boId);
        assertEquals(Arrays.asList("true", "false", "false"), column(stored, "iscurrentversion"));
        assertEquals(Arrays.asList("V0001", "V0002"), column(new DynamicObject[] {stored[1], stored[2]}, "hisversion"));
        // The earlier version ends on the day before the later one starts.
        assertEquals(date("2021-12-31"), stored[1].getDate("bsled"));
        // the later, disabled version is the effective one the current row copies
        assertEquals("0", stored[0].getString("enable"));
        assertEquals(stored[2].getLong("id"), stored[0].getLong("sourcevid"));
        // firstbsed takes the earliest start among the versions, not the start of the version the
        // current row copies.
        assertEquals(date("2020-01-01"), stored[0].getDate("firstbsed"));
        // The whole initialisation records a single business event.
        assertEquals(1, HisTestData.busiEvents(boId).length);
    }

    @Test
    void initBoValidateReportsEachBadRow() {
        DynamicObject dup = initRow("P-27D", "2020-01-01", "1");
        DynamicObject same = initRow("P-27D", "2020-01-01", "1");
        DynamicObject badEnable = initRow("P-27E", "2020-01-01", "10");
        // dup and same share a number and a start date, and badEnable has enable "10".
        HrApiResponse<?> resp = HisModelInitController.getInstance().initBoValidate(boParam(dup, same, badEnable));
        assertFalse(resp.isSuccess());
        Map<Long, List<String>> errors = ((HisInitValidateDataAndError) resp.getData()).getErrorMessageListMap();
        // Only the second of the two duplicates carries the duplicate-start error, the first stays
        // clean, and the enable error requires "enabled" or "disabled" if the field is filled.
        assertEquals(List.of("生效日期不允许重复。"), errors.get(same.getLong("id")));
        assertEquals(List.of("使用状态若填写，则必须是“启用”或“禁用”。"), errors.get(badEnable.getLong("id")));
        assertFalse(errors.containsKey(dup.getLong("id")));
    }

    @Test
    void earlierVersionsAreValidatedSavedAndConfirmed() {
        // The stored object starts on 2022-01-01. The old row ends the day before and has grade 7,
        // so it fits just ahead of the stored object.
        long boId = HisModelControllerLineTest.newPosition("P-27V", "2022-01-01");
        DynamicObject old = initRow("P-27V", "2020-01-01", "1");
        old.set("bsled", date("2021-12-31"));
        old.set("grade", 7);
        HisInitVersionApiParam param = new HisInitVersionApiParam();
        param.setBoGroupFields(new LinkedHashSet<>(Arrays.asList("number")));
        param.setDynamicObjects(new DynamicObject[] {old});
        HrApiResponse<?> checked = HisModelInitController.getInstance().initVersionValidate(param);
        assertTrue(checked.isSuccess(), String.valueOf(checked.getErrorMessage()));

        HrApiResponse<?> saved = HisModelInitController.getInstance().initVersionSave(param);
        assertTrue(saved.isSuccess(), String.valueOf(saved.getErrorMessage()));
        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        // saved as an expired version whose initialisation is not yet confirmed, without a number
        DynamicObject early = rows[1];
        assertEquals(date("2020-01-01"), early.getDate("bsed"));
        // After saving, the row has initstatus "0", datastatus "2" and an empty hisversion.
        assertEquals(Arrays.asList("0", "2", ""), Arrays.asList(early.getString("initstatus"),
                early.getString("datastatus"), early.getString("hisversion")));

        // Confirmation sets initstatus "2" and assigns V0002, numbered after the existing V0001
        // even though its start is earlier. It keeps grade 7 and adds a second business event.
        assertTrue(HisModelInitController.getInstance().initVersionConfirm(param).isSuccess());
        early = HisTestData.rows(LINE, boId)[1];
        assertEquals("2", early.getString("initstatus"));
        assertEquals("V0002", early.getString("hisversion"));
        assertEquals(7, early.getInt("grade"));
        assertEquals(2, HisTestData.busiEvents(boId).length);
    }

    @Test
    void versionsForABoThatIsNotStoredAreRefused() {
        // No object with number P-27N is stored, so the grouping finds nothing to attach the
        // version to.
        DynamicObject old = initRow("P-27N", "2020-01-01", "1");
        old.set("bsled", date("2021-12-31"));
        HisInitVersionApiParam param = new HisInitVersionApiParam();
        param.setBoGroupFields(new LinkedHashSet<>(Arrays.asList("number")));
        param.setDynamicObjects(new DynamicObject[] {old});
        HrApiResponse<?> checked = HisModelInitController.getInstance().initVersionValidate(param);
        assertFalse(checked.isSuccess());
        Map<Long, List<String>> errors = ((HisInitVersionValidateDataAndError) checked.getData()).getErrorMessageListMap();
        // The "BO data not found" error is keyed by the input row's id.
        assertEquals(List.of("找不到BO数据。"), errors.get(old.getLong("id")));
    }
}
