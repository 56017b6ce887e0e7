/*
 * Checks that the status sync of versions whose dates have passed makes a position's pending
 * version and current row effective, and records events for that position. The test stores entity
 * metadata so that the sync finds the position entity in the test application through a history
 * template in its inheritance path. It then marks the stored version and current row as datastatus
 * 0 and runs synByBo for that application.
 */
package kd.hr.hbp.business.domain.model.newhismodel.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelTestAccess;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The status sync of versions whose dates have passed. */
class HisSynDataStatusServicerHelperTest {

    /**
     * Saves a BaseFormModel metadata row; inheritPath is a comma-separated list of metadata ids.
     */
    private static void meta(String id, String number, String inheritPath, String app) {
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_entitymeta");
        meta.set("id", id);
        meta.set("number", number);
        meta.set("inheritpath", inheritPath);
        meta.set("bizapp", app);
        meta.set("modeltype", "BaseFormModel");
        SaveServiceHelper.save(new DynamicObject[] {meta});
    }

    @Test
    void versionWhoseStartHasComeBecomesEffectiveAndTheCurrentRowFollows() {
        // Creating the position first also runs the shared setUp, which supplies the application
        // id read next.
        long boId = HisModelTestAccess.newPosition("P-28", "2020-01-01");
        String app = String.valueOf(HisModelTestAccess.appId());
        for (String tpl : HisModelTestAccess.lineTemplates()) {
            // Template metadata gets an empty inheritance path and no application.
            meta("META-" + tpl, tpl, "", "");
        }
        // The position's path includes the id of META-hbp_histimeseqtpl, one of the templates
        // saved above, and ties the entity to the test application.
        meta("META-" + HisModelTestAccess.LINE, HisModelTestAccess.LINE, "META-bd_basetpl,META-hbp_histimeseqtpl", app);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(HisModelTestAccess.LINE);
        // Index 1 is the position's first version, since index 0 is the current row.
        DynamicObject version = HisModelTestAccess.rows(boId)[1];
        version.set("datastatus", "0");
        helper.save(new DynamicObject[] {version});
        DynamicObject current = helper.loadSingle(boId);
        current.set("datastatus", "0");
        helper.save(new DynamicObject[] {current});

        HisSyncStatusParamBo param = new HisSyncStatusParamBo();
        param.setAppIds(Collections.singletonList(app));
        List<String> ignored = new ArrayList<>();
        param.setIgnoreEntities(ignored);
        // The ignored list is passed empty and checked after the run.
        HisSyncStatusResponseBo resp = HisSynDataStatusServicerHelper.synByBo(param).getData();

        // Both the version and the current row move from datastatus 0 to 1.
        assertEquals("1", helper.loadSingle(version.getLong("id")).getString("datastatus"));
        assertEquals("1", helper.loadSingle(boId).getString("datastatus"));
        assertTrue(resp.getHisSyncStatusEntityDataBoList().stream().anyMatch(b -> b.getBoIds().contains(boId)));
        // After the sync, two business events are stored for the position.
        assertEquals(2, HisModelTestAccess.busiEventCount(boId));
        // the caller's list of ignored entities is left as it was
        assertTrue(ignored.isEmpty());
    }
}
