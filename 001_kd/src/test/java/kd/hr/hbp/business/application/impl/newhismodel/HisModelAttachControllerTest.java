/*
 * Tests that attachments uploaded for one history version of a LINE position reach the version
 * that disabling creates from it. attachmentsOf reads the attachments of one version id through
 * generateAttachmentMap, and upload sends a map from version id to attachment list through
 * uploadAttachmentMap. The disable call fills the parameter's attachment map, which the test then
 * uploads itself before reading both versions.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

/** Attachments of history versions. */
class HisModelAttachControllerTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    private static List<HisAttachmentBo> attachmentsOf(long id) {
        HisAttachmentParamBo param = new HisAttachmentParamBo();
        param.setEntityNumber(LINE);
        param.setIdSet(new HashSet<>(Collections.singletonList(id)));
        // A version with no entry in the returned map gives null rather than an empty list.
        return HisModelAttachController.getInstance().generateAttachmentMap(param).getData().getMapHisAttachmentBos().get(id);
    }

    private static void upload(Map<Long, List<HisAttachmentBo>> map) {
        HisAttachmentDataBo data = new HisAttachmentDataBo();
        data.setEntityNumber(LINE);
        data.setMapHisAttachmentBos(map);
        HisModelAttachController.getInstance().uploadAttachmentMap(data);
    }

    @Test
    void attachmentsOfAVersionGoWithTheVersionMadeFromIt() {
        long boId = HisModelControllerLineTest.newPosition("P-29", "2020-01-01");
        long v1 = HisTestData.rows(LINE, boId)[1].getLong("id");
        HisAttachmentBo bo = new HisAttachmentBo();
        bo.setId(v1);
        bo.setEntityNumber(LINE);
        bo.setAttachKey("attachmentpanel");
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u-29");
        file.put("name", "contract.pdf");
        file.put("url", "/files/contract.pdf");
        file.put("size", 1234L);
        file.put("type", "pdf");
        bo.setAttachments(new ArrayList<>(Collections.singletonList(file)));
        // Map.of and List.of are wrapped in HashMap and ArrayList so the controller receives
        // mutable collections.
        upload(new HashMap<>(Map.of(v1, new ArrayList<>(List.of(bo)))));
        assertEquals("contract.pdf", attachmentsOf(v1).get(0).getAttachments().get(0).get("name"));

        // disabling from today makes a version out of v1; the host uploads what the service hands back
        HisBaseBo base = new HisBaseBo();
        base.setEntityNumber(LINE);
        base.setBoIdList(new ArrayList<>(Collections.singletonList(boId)));
        HisEnableParamBo param = new HisEnableParamBo();
        param.setHisBaseBo(base);
        HisModelController.getInstance().disableOrEnableBo(param);
        // Index 2 is the version the disable call added after the current row and v1.
        long v2 = HisTestData.rows(LINE, boId)[2].getLong("id");
        // The attachments for v2 come back in param, filled by disableOrEnableBo.
        upload(param.getMapHisAttachmentBos());

        List<HisAttachmentBo> copied = attachmentsOf(v2);
        assertEquals(1, copied.size());
        assertEquals("contract.pdf", copied.get(0).getAttachments().get(0).get("name"));
        // The size has to come back as the Long it was stored as; an Integer 1234 would not equal
        // 1234L.
        assertEquals(1234L, copied.get(0).getAttachments().get(0).get("size"));
        // v1 still has its one attachment after the copy.
        assertEquals(1, attachmentsOf(v1).size());
    }
}
