/*
 * Checks reviseVersion on a timeline version and the log that getReviseRecord reads back. The test
 * saves the rows returned by reviseVersion itself and then rereads the stored rows. It expects the
 * revised version and the current row to carry the new value and a snapshot row to keep the old
 * one. The revision log is JSON whose "hisModel" array ties each entry to its snapshot row by id.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

/** Revising a version and reading its revision log. */
class HisModelControllerReviseTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    @Test
    void reviseSnapshotsTheVersionWritesBackAndLogsIt() {
        long boId = HisModelControllerLineTest.newPosition("P-24", "2020-01-01");
        // A newly saved position has a single version at index 1. Its grade changes in memory
        // only; reviseVersion receives the changed row.
        DynamicObject version = HisTestData.rows(LINE, boId)[1];
        version.set("grade", 5);
        HisVersionReviseParamBo param = new HisVersionReviseParamBo();
        param.setEntityNumber(LINE);
        param.setReviseDys(new DynamicObject[] {version});
        HrApiResponse<HisVersionReviseResultBo> resp = HisModelController.getInstance().reviseVersion(param);
        assertTrue(resp.isSuccess(), resp.getErrorMessage());
        // the host's operation saves what the service returns
        new HRBaseServiceHelper(LINE).save(resp.getData().getReturnDataBo().getReturnData());

        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        // the revised version and the current row take the new value; a REVISED snapshot keeps the old one
        assertEquals(3, rows.length);
        assertEquals(5, rows[0].getInt("grade"));
        assertEquals(5, rows[1].getInt("grade"));
        DynamicObject snapshot = rows[2];
        assertEquals("-4", snapshot.getString("datastatus"));
        // The snapshot keeps grade 1, the value from before the revision, and its sourcevid names
        // the revised version.
        assertEquals(1, snapshot.getInt("grade"));
        assertEquals(version.getLong("id"), snapshot.getLong("sourcevid"));

        HisReviseRecordParamBo recordParam = new HisReviseRecordParamBo();
        recordParam.setEntityNumber(LINE);
        recordParam.setBoId(boId);
        // The log is requested by boid plus a list of version ids; with one id, exactly one record
        // is expected.
        recordParam.setVersionIds(Collections.singletonList(version.getLong("id")));
        List<HisReviseRecordReturnParamBo> records = HisModelController.getInstance().getReviseRecord(recordParam).getData();
        assertEquals(1, records.size());
        // reviseRecord is a JSON string. Its "hisModel" array has one entry whose logId is the
        // snapshot's id and whose operateType reads "版本修订", meaning version revision.
        JSONArray log = JSON.parseObject(records.get(0).getReviseRecord()).getJSONArray("hisModel");
        assertEquals(1, log.size());
        assertEquals(snapshot.getLong("id"), log.getJSONObject(0).getLongValue("logId"));
        assertEquals("版本修订", log.getJSONObject(0).getString("operateType"));
    }
}
