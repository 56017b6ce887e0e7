/*
 * Checks two static helpers of the attachment service. The first picks the rows of one business id
 * out of attachment rows whose pk is a string. The second reads attachment objects back from an
 * operation option, where they are stored as JSON keyed by id.
 */
package kd.hr.hbp.business.domain.service.attachment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

class HisAttachmentServiceTest {

    /**
     * Builds one attachment row; only pk and uid differ between rows, and the panel key is the
     * same for all of them.
     */
    private static Map<String, Object> row(String pk, String uid) {
        Map<String, Object> row = new HashMap<>();
        row.put("pk", pk);
        row.put("uid", uid);
        row.put("fattachmentpanel", "attachmentpanel");
        return row;
    }

    @Test
    void attachmentsOfOneIdAreNotTakenForAnIdEndingTheSame() {
        // Pk "11001" ends with "1001", so a match on the end of the string would return both rows;
        // the lookup must compare the whole id.
        List<Map<String, Object>> rows = new ArrayList<>(List.of(row("1001", "a"), row("11001", "b")));
        List<HisAttachmentBo> found = HisAttachmentService.transAttachmentsInfoToList(rows, "hbp_testposition", "1001");
        assertEquals(1, found.size());
        assertEquals(1001L, found.get(0).getId());
    }

    @Test
    void attachmentsStoredByIdAreReadBackFromTheOperationParameter() {
        HisAttachmentBo bo = new HisAttachmentBo();
        bo.setId(1700000000001L);
        bo.setAttachKey("attachmentpanel");
        OperateOption option = OperateOption.create();
        // The option variable holds a JSON map from the long id to its list of attachment objects,
        // and the reader must rebuild the object with its attach key.
        option.setVariableValue("opHisAttachments", SerializationUtils.toJsonString(Map.of(1700000000001L, List.of(bo))));
        List<HisAttachmentBo> found = HisAttachmentService.getHisAttachmentBoListFromOpParam(option);
        assertEquals(1, found.size());
        assertEquals("attachmentpanel", found.get(0).getAttachKey());
    }
}
