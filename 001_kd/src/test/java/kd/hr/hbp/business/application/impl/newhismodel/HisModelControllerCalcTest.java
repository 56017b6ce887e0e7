/*
 * Exercises hisVersionSaveCalc, which previews how a new effective range would reshape the stored
 * versions of a timeline business object. Each test builds a stored object through the line-test
 * helpers and asks for a preview over a range. It then checks the returned map of "new", "update"
 * and "delete" rows. Rereading the stored rows afterwards shows that the preview changed nothing.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;

/** Preview of the versions a new range would touch. */
class HisModelControllerCalcTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    /**
     * Builds an unsaved row that carries only boid and the two range ends, then wraps it in the
     * API param. It returns the whole response, so a caller can check isSuccess and the error
     * message as well as the data.
     */
    private static HrApiResponse<HisVersionCalcApiResult> preview(long boId, String from, String to) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LINE);
        row.set("boid", boId);
        row.set("bsed", date(from));
        row.set("bsled", date(to));
        HisVersionCalcApiParam param = new HisVersionCalcApiParam();
        param.setDynamicObject(row);
        return HisModelController.getInstance().hisVersionSaveCalc(param);
    }

    /**
     * Reduces rows to their hisversion strings so that a whole list compares with Arrays.asList in
     * one assertion.
     */
    private static List<String> versions(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("hisversion")).collect(Collectors.toList());
    }

    @Test
    void previewListsNewChangedAndDeletedVersionsWithoutWriting() {
        long boId = HisModelControllerLineTest.twoVersions("P-25");
        DynamicObject[] before = HisTestData.rows(LINE, boId);

        // The object has V0001 from 2020-01-01 (grade 1) and V0002 from 2023-01-01 (grade 2). A
        // range from 2021-01-01 to 2999-12-31 starts inside V0001 and covers all of V0002. The
        // preview must therefore hold one new row that starts at the range start.
        Map<String, List<DynamicObject>> data = preview(boId, "2021-01-01", "2999-12-31").getData().getHisVersionCalcData();
        assertEquals(1, data.get("new").size());
        assertEquals(date("2021-01-01"), data.get("new").get(0).getDate("bsed"));
        // the first version is cut before the new range, the second lies inside it
        assertEquals(Arrays.asList("V0001"), versions(data.get("update")));
        // V0001's end moves to the day before the new start.
        assertEquals(date("2020-12-31"), data.get("update").get(0).getDate("bsled"));
        assertEquals(Arrays.asList("V0002"), versions(data.get("delete")));
        // The preview marks the covered version with datastatus "-2" without storing that status.
        assertEquals("-2", data.get("delete").get(0).getString("datastatus"));

        // In the stored rows, index 0 is the current row, so after[1] is V0001 and after[2] is
        // V0002. Both keep their old end date and status.
        DynamicObject[] after = HisTestData.rows(LINE, boId);
        assertEquals(before.length, after.length);
        assertEquals(date("2022-12-31"), after[1].getDate("bsled"));
        assertEquals("1", after[2].getString("datastatus"));
    }

    @Test
    void rangeEndingBeforeItStartsIsRefused() {
        long boId = HisModelControllerLineTest.newPosition("P-25E", "2020-01-01");
        // The end is the day before the start. The refusal comes back as an unsuccessful response
        // rather than a thrown exception. Its message about the effective time being later than
        // the expiry time ends with a full stop, unlike the save path's exception.
        HrApiResponse<HisVersionCalcApiResult> resp = preview(boId, "2021-01-01", "2020-12-31");
        assertFalse(resp.isSuccess());
        assertEquals("生效时间不能大于失效时间。", resp.getErrorMessage());
    }
}
