/*
 * Checks several lookup helpers over data saved once before all tests. It covers HR app and cloud
 * ids drawn from the devportal app and cloud rows and the HR cloud and app index tables, and form
 * metadata ids by number and app. It also covers mapping between a history row and its current
 * entity, and history rows found by event entry. Other checks cover image attachments stored per
 * bill and form key, and the prompt upgrade that clears unchanged shipped content. References such
 * as bizcloud and masterid point at rows saved earlier, so the save order in the setup matters.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class LookupsTest {
    private static DynamicObject cloudA;
    private static DynamicObject cloudB;
    private static DynamicObject payroll;
    private static DynamicObject payrollExt;
    private static DynamicObject attendance;

    /**
     * Creates an empty row of the entity, copies each map entry onto it by field name and saves
     * it; callers later read id from the returned row.
     */
    private static DynamicObject save(String entity, Map<String, Object> values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        values.forEach(row::set);
        helper.saveOne(row);
        return row;
    }

    /**
     * Arguments must come in key, value pairs, with each key a String.
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @BeforeAll
    static void apps() {
        // getOrCreate makes sure a request context exists, since the setup runs before any test.
        RequestContext.getOrCreate().setUserId("1001");
        cloudA = save("bos_devportal_bizcloud", values("number", "HRA"));
        cloudB = save("bos_devportal_bizcloud", values("number", "HRB"));
        // payroll and payroll_ext belong to cloud HRB, attendance and draft to HRA; all but draft
        // have deploystatus "2".
        payroll = save("bos_devportal_bizapp", values("number", "payroll", "bizcloud", cloudB, "deploystatus", "2"));
        // masterid ties payroll_ext to payroll.
        payrollExt = save("bos_devportal_bizapp", values("number", "payroll_ext", "bizcloud", cloudB, "deploystatus", "2",
            "masterid", payroll.getString("id")));
        attendance = save("bos_devportal_bizapp", values("number", "attendance", "bizcloud", cloudA, "deploystatus", "2"));
        save("bos_devportal_bizapp", values("number", "draft", "bizcloud", cloudA, "deploystatus", "1"));
        // Only payroll and attendance are registered as HR cloud apps; payroll_ext is reached
        // through its masterid.
        save("hbss_cloud_app", values("app", payroll, "index", 1));
        save("hbss_cloud_app", values("app", attendance, "index", 2));
        // Index 1 for HRB and 2 for HRA, so index order lists HRB first.
        save("hbss_cloud", values("cloud", cloudB, "index", 1));
        save("hbss_cloud", values("cloud", cloudA, "index", 2));
        save("hrcs_hrcloud", values("id", cloudA.getLong("id"), "number", "HRA", "index", 2));
        save("hrcs_hrcloud", values("id", cloudB.getLong("id"), "number", "HRB", "index", 1));
    }

    @Test
    void hrAppsAreTheRegisteredAppsWithTheirDeployedExtensions() {
        // Without extensions the set is the two registered apps; with them payroll_ext is added;
        // draft appears in neither.
        assertEquals(Set.of(payroll.getString("id"), attendance.getString("id")), HRAppServiceHelper.getAllHRAppIdsExceptExt());
        assertEquals(Set.of(payroll.getString("id"), payrollExt.getString("id"), attendance.getString("id")),
            HRAppServiceHelper.getAllHRAppIds());
        // Given payroll's id, the app and its extension are returned.
        assertEquals(Set.of(payroll.getString("id"), payrollExt.getString("id")),
            HRAppServiceHelper.getAppIdsAndExcId(payroll.getString("id")));
        // With HRA passed first, attendance comes before the two HRB apps, payroll then its
        // extension.
        assertEquals(List.of(attendance.getString("id"), payroll.getString("id"), payrollExt.getString("id")),
            HRAppServiceHelper.getAPPByCloudIds(List.of(cloudA.getString("id"), cloudB.getString("id"))));
    }

    @Test
    void cloudsComeFromTheCloudTablesInIndexOrder() {
        assertEquals(Set.of(cloudA.getString("id"), cloudB.getString("id")), HRCloudServiceHelper.getAllHRCloudId());
        // Both sorted lists put HRB (index 1) before HRA (index 2).
        assertEquals(List.of(cloudB.getString("id"), cloudA.getString("id")), HRCloudServiceHelper.getAllHRCommonCloudIdsSort());
        assertEquals(List.of(cloudB.getString("id"), cloudA.getString("id")), HRCloudServiceHelper.getAllHRPermCloudOrderByAsc());
    }

    @Test
    void formMetadataIsFoundByNumberAndApp() {
        DynamicObject form = save("bos_formmeta", values("number", "hrpi_person", "bizappid", payroll));
        // A second form with the same number under attendance, so the lookup has to match the app
        // as well.
        save("bos_formmeta", values("number", "hrpi_person", "bizappid", attendance));
        assertEquals(payroll.getString("id"), HRMetaDataServiceHelper.getBizAppId("payroll"));
        // An unknown number gives an empty string, not null.
        assertEquals("", HRMetaDataServiceHelper.getBizAppId("nothing"));
        assertEquals(form.getString("id"), HRMetaDataServiceHelper.getFormMetaId("hrpi_person", payroll.getString("id")));
        assertEquals("", HRMetaDataServiceHelper.getFormMetaId("hrpi_job", payroll.getString("id")));
    }

    @Test
    void historyRowMapsToItsCurrentEntity() {
        DynamicObject his = new HRBaseServiceHelper("hbp_hmtesthis").generateEmptyDynamicObject();
        // On the history row id holds the version and bo the business id; the current row gets
        // them as vid and id, and converting back restores them.
        his.set("id", 9001L);
        his.set("bo", 501L);
        his.set("number", "E1");
        his.set("name", "Ann");
        his.set("datastatus", "1");
        his.set("ce", 77L);
        // The current entity is the history entity name without its his suffix, as the last
        // assertion shows for the names alone.
        DynamicObject current = HRHistoryHelper.genCurrentDynamicObject(his);
        assertEquals("hbp_hmtest", current.getDataEntityType().getName());
        assertEquals(9001L, current.getLong("vid"));
        assertEquals(501L, current.getLong("id"));
        DynamicObject back = HRHistoryHelper.convertCurrentDyToHisDy(current);
        assertEquals(9001L, back.getLong("id"));
        assertEquals(501L, back.getLong("bo"));
        assertEquals("Ann", current.getString("name"));
        // datastatus is not carried to the current row, which reads it as empty.
        assertEquals("", current.getString("datastatus"));
        assertEquals("hbp_hmtesthis", HRHistoryHelper.convertCurrentEntityToHis("hbp_hmtest"));
    }

    @Test
    void historyRowOfAnEventEntryIsFoundByTheEntryId() {
        // Two history rows under event 88 with entry ids 1 and 2: entry 2 finds the second, entry
        // 3 finds none, and the event alone finds both.
        save("hbp_hmtesthis", values("bo", 601L, "ce", 88L, "cee", 1L, "name", "first"));
        DynamicObject second = save("hbp_hmtesthis", values("bo", 602L, "ce", 88L, "cee", 2L, "name", "second"));
        assertEquals(second.getLong("id"), HRHistoryHelper.getHistoryDynamicObject("hbp_hmtesthis", 88L, 2L).getLong("id"));
        assertNull(HRHistoryHelper.getHistoryDynamicObject("hbp_hmtesthis", 88L, 3L));
        assertEquals(2, HRHistoryHelper.getHistoryDynamicObjects("hbp_hmtesthis", 88L).length);
    }

    @Test
    void imagesAreReadForTheBillAndItsFormKeysOnly() {
        // Bill 10 gets photo under hrpi_person and card under hrpi_card; bill 11 gets a photo
        // under hrpi_card; the last call uploads photo again for bill 10 and hrpi_person.
        HRImageAttachmentHelper.uploadImage("hbp_imgtest", Map.of("photo", List.of("u1", "u2")), 10L, "hrpi_person");
        HRImageAttachmentHelper.uploadImage("hbp_imgtest", Map.of("card", List.of("u3")), 10L, "hrpi_card");
        HRImageAttachmentHelper.uploadImage("hbp_imgtest", Map.of("photo", List.of("x1")), 11L, "hrpi_card");
        HRImageAttachmentHelper.uploadImage("hbp_imgtest", Map.of("photo", List.of("u9")), 10L, "hrpi_person");

        // The later upload replaces u1 and u2 instead of adding to them.
        assertEquals(Map.of("photo", List.of("u9")), HRImageAttachmentHelper.getImageAttms("hbp_imgtest", 10L, "hrpi_person"));
        Map<String, List<String>> both = HRImageAttachmentHelper.getImageAttms("hbp_imgtest", 10L, List.of("hrpi_person", "hrpi_card"));
        // Reading several form keys merges their maps for bill 10 only, so bill 11's x1 never
        // appears.
        assertEquals(Map.of("photo", List.of("u9"), "card", List.of("u3")), both);
        assertFalse(both.values().stream().anyMatch(l -> l.contains("x1")));
        // A bill with no images gives null, not an empty map.
        assertNull(HRImageAttachmentHelper.getImageAttms("hbp_imgtest", 12L, "hrpi_person"));
    }

    @Test
    void promptUpgradeClearsOnlyContentsLeftAsShipped() {
        // These checks write and read the hmp route's prompt tables with plain SQL.
        DBRoute hmp = DBRoute.of("hmp");
        DB.execute(hmp, "INSERT INTO t_hrcs_prompt (fid) VALUES (?), (?)", new Object[] {1L, 2L});
        // Content 11 still has prompt text equal to the shipped text; content 12 was changed to
        // its own text.
        DB.execute(hmp, "INSERT INTO t_hrcs_promptcontent (fid, fpromptid, fsyscontent, fpromptcontent, fcontenttext) "
            + "VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", new Object[] {11L, 1L, "sys", "sys", "sys", 12L, 2L, "sys", "own", "own"});
        // Afterwards prompt 1 is expected with flag 1 and emptied content, and prompt 2 with flag
        // 0 and its own text kept.
        assertTrue(UpdatePromptHelper.updatePrompt(List.of(11L, 12L)).isSuccess());
        // Rows ordered by prompt id are joined into flag:content pairs separated by commas.
        assertEquals("1:,0:own", DB.query(hmp, "SELECT p.fselectcontent, c.fpromptcontent FROM t_hrcs_prompt p "
            + "JOIN t_hrcs_promptcontent c ON c.fpromptid = p.fid ORDER BY p.fid", rs -> {
                StringBuilder out = new StringBuilder();
                while (rs.next()) {
                    out.append(out.length() > 0 ? "," : "").append(rs.getString(1)).append(':').append(rs.getString(2));
                }
                return out.toString();
            }));
    }
}
