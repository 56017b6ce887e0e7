/*
 * Tests two services over the timeline entity LINE. CompareDiffController.isNewData reports input
 * rows that equal a stored version, and HisVersionContrastService.contrast lists the fields that
 * differ between two stored versions. Input rows are built from a stored version with sameAs, so
 * only their grade sets them apart.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.application.impl.common.CompareDiffController;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionContrastService;
import kd.hr.hbp.common.api.HrApiResponse;

/** The duplicate check and the contrast of two versions. */
class CompareDiffAndContrastTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    /**
     * Copies the listed fields from the version and sets grade. The id and other fields keep what
     * a new object has, so the match in the test rests on these fields.
     */
    private static DynamicObject sameAs(DynamicObject version, int grade) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LINE);
        for (String f : new String[] {"boid", "number", "name", "status", "enable", "bsed", "bsled", "masterid"}) {
            row.set(f, version.get(f));
        }
        row.set("grade", grade);
        return row;
    }

    @Test
    void aRowEqualToAStoredVersionIsReportedAChangedOneIsNot() {
        long boId = HisModelControllerLineTest.newPosition("P-30", "2020-01-01");
        DynamicObject version = HisTestData.rows(LINE, boId)[1];
        DynamicObject same = sameAs(version, 1);
        DynamicObject changed = sameAs(version, 9);
        CompareDiffApiInputParam param = new CompareDiffApiInputParam();
        param.setEntityNumber(LINE);
        param.setDynamicObjects(new DynamicObject[] {same, changed});
        HrApiResponse<List<CompareDiffApiOutPutParam>> resp = new CompareDiffController().isNewData(param);
        // A failed response means duplicates were found. Its data has one entry per duplicate
        // input, here only the unchanged copy.
        assertFalse(resp.isSuccess());
        assertEquals(1, resp.getData().size());
        // Compared by identity: the entry hands back the input object itself.
        assertTrue(resp.getData().get(0).getDyOriginal() == same);
        assertEquals(version.getLong("id"), resp.getData().get(0).getDyFromDatabase().getLong("id"));

        param.setDynamicObjects(new DynamicObject[] {changed});
        // Without the unchanged copy nothing matches, so the call succeeds.
        assertTrue(new CompareDiffController().isNewData(param).isSuccess());
    }

    @Test
    void contrastOfTwoVersionsNamesTheChangedField() {
        long boId = HisModelControllerLineTest.twoVersions("P-30C");
        // A bos_devpn_entitymeta record with LINE's number and a name is saved before the contrast
        // runs.
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_devpn_entitymeta");
        meta.set("number", LINE);
        meta.set("name", "Test position");
        SaveServiceHelper.save(new DynamicObject[] {meta});
        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        var diff = HisVersionContrastService.getInstance().contrast(LINE, rows[2].getLong("id"), rows[1].getLong("id"), false);
        assertTrue(diff.isSuccess());
        JSONObject info = JSON.parseObject(diff.getDifferenceInfo());
        // The difference info is JSON keyed by field name, with o holding one version's value and
        // n the other's.
        assertEquals("1", info.getJSONObject("grade").getString("o"));
        assertEquals("2", info.getJSONObject("grade").getString("n"));
        assertEquals("2023-01-01", info.getJSONObject("bsed").getString("n"));
        // The version number field is not among the reported differences.
        assertFalse(info.containsKey("hisversion"));
    }
}
