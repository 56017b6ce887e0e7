/*
 * Exercises the HR licence helpers, form-open check, sync job, warning source and signing against
 * a licence server with no purchases. The @BeforeAll step saves two licence groups, a stored-count
 * row for each with used count 0 and modify time at epoch, and the Acme org. Because nothing was
 * purchased and no calculator class is registered, the count reads throw, form opens are cancelled
 * unless a bypass applies, and the sync leaves the stored rows untouched. storedRows() snapshots
 * the count and history tables so those tests can compare before and after.
 */
package kd.hr.hbp.bussiness.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The licence jobs behind a licence server that has sold nothing. */
class HRCertLicenceTest {

    /**
     * Route for the t_hbss_certinfo and t_hbss_certhistoryinfo tables read and written below.
     */
    private static final DBRoute HMP = DBRoute.of("hmp");

    @BeforeAll
    static void data() {
        // hrcs_certform2 belongs to both groups, so it needs both licences.
        group(517L, "HR_CORE", "Core HR", "hrcs_certform", "hrcs_certform2");
        group(518L, "HR_PAYROLL", "Payroll", "hrcs_certform2");
        // The rows a fresh install has before any recount: no stored count, no calculator class.
        Date old = new Date(0);
        // One count row per group, with count 0, no count string and modify time 0 ms.
        for (long groupId : new long[]{517L, 518L}) {
            DB.execute(HMP, "insert into t_hbss_certinfo(fgroupid, fusedcount, fmodifytime) values (?, ?, ?)",
                    new Object[]{groupId, 0, old});
        }
        // Acme is the org name that appears in the merged warning message.
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("haos_adminorghr");
        org.set("id", 100000L);
        org.set("name", "Acme");
        SaveServiceHelper.save(new DynamicObject[]{org});
    }

    private static void group(long id, String number, String name, String... bizObjs) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("lic_group");
        group.set("id", id);
        group.set("number", number);
        group.set("name", name);
        for (String bizObj : bizObjs) {
            // Each entry ties one business object of hrcsapp to the group.
            DynamicObject entry = group.getDynamicObjectCollection("entryentity").addNew();
            entry.set("bizapp", "hrcsapp");
            entry.set("bizobj", bizObj);
        }
        SaveServiceHelper.save(new DynamicObject[]{group});
    }

    @Test
    void countsOfAGroupThatNothingWasPurchasedFor() {
        // Group ids come back as strings.
        assertEquals("517", HRCertCommonHelper.getGroupIdByBizObjID("hrcsapp", "hrcs_certform"));
        assertEquals("Core HR", HRCertCommonHelper.getGroupName("517"));
        // With nothing purchased, both the purchase count and the total count are 0.
        assertEquals(0, HRCertCommonHelper.getPurchaseCount("hrcsapp", "hrcs_certform"));
        assertEquals(0, HRCertCommonHelper.getTotalCount("hrcsapp", "hrcs_certform"));
        // No stored count can be read and no calculator class can be had: the count stops there.
        KDBizException e = assertThrows(KDBizException.class, () -> HRCertCommonHelper.getUsedCount("517"));
        assertTrue(e.getMessage().contains("获取计算处理类出现异常，分组ID为 517"), e.getMessage());
        // The licence check goes through the same used count, so it fails with the same group id
        // in its message.
        e = assertThrows(KDBizException.class, () -> HRCertCommonHelper.verifyCertCount("hrcsapp", "hrcs_certform"));
        assertTrue(e.getMessage().contains("分组ID为 517"), e.getMessage());
        assertThrows(KDBizException.class, () -> HRCertCommonHelper.getUsableCount("517"));
        // Paging the data of group 518 also needs its used count, so it throws too.
        assertThrows(KDBizException.class, () -> HRCertCommonHelper.getData("518", null, 0, 10));
    }

    @Test
    void updateRefusesAbnormalAndUncountableUse() {
        // A negative amount is reported in the result map at the forbidden level instead of being
        // thrown.
        Map<String, String> result = HRCertCommonHelper.updateUsedCertCount("hrcsapp", "hrcs_certform", -1);
        assertEquals("forbidden", result.get("infoType"));
        assertEquals("更新许可占用数量为异常数据-1", result.get("message"));
        // Updating by group id needs a calculable count and throws here.
        assertThrows(KDBizException.class, () -> HRCertCommonHelper.updateUsedCertCount("517", 1));
    }

    @Test
    void objectWithoutGroup() {
        // Asking for a single group id throws for an object without a group, while asking for the
        // set returns an empty set.
        KDBizException e = assertThrows(KDBizException.class,
                () -> HRCertCommonHelper.getGroupIdByBizObjID("hrcsapp", "hrcs_other"));
        assertEquals("当前业务对象（hrcs_other）没有匹配的许可分组", e.getMessage());
        assertTrue(HRCertCommonHelper.getGroupIdSetByBizObjID("hrcsapp", "hrcs_other").isEmpty());
    }

    /**
     * check marks the event as cancelled with a message; the caller reads the outcome from the
     * returned event.
     */
    private static PreOpenFormEventArgs open(FormShowParameter parameter) {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        HRCertCheckServiceHelper.check(parameter, e);
        return e;
    }

    private static BillShowParameter form(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    @Test
    void formOpenIsCancelledWithoutLicence() {
        PreOpenFormEventArgs e = open(form("hrcs_certform"));
        assertTrue(e.isCancel());
        // Only Core HR covers hrcs_certform, so the message names that group alone.
        assertEquals("没有Core HR许可，请联系管理员。", e.getCancelMessage());
        e = open(form("hrcs_certform2"));
        assertTrue(e.isCancel());
        // Both group names are listed, in either order, because the order the two groups come back
        // in is not fixed.
        assertTrue(e.getCancelMessage().equals("没有Core HR/Payroll许可，请联系管理员。")
                || e.getCancelMessage().equals("没有Payroll/Core HR许可，请联系管理员。"), e.getCancelMessage());
    }

    @Test
    void formOpenBypasses() {
        BillShowParameter ignored = form("hrcs_certform");
        // Only the exact value "true" bypasses the check; "yes" is still cancelled.
        ignored.setCustomParam("isIgnoreLicense", "true");
        assertFalse(open(ignored).isCancel());
        ignored.setCustomParam("isIgnoreLicense", "yes");
        assertTrue(open(ignored).isCancel());

        FormShowParameter designer = new FormShowParameter();
        designer.setFormId("ide_formdesigner");
        designer.setPageId("designer-page");
        FormShowParameter list = new FormShowParameter();
        list.setFormId("bos_list");
        list.setPageId("list-page");
        list.setParentPageId("designer-page");
        // Both views are registered first so the preview's parent chain (preview, list page,
        // designer page) can be resolved from the session.
        SessionManager.getCurrent().put(new FormView(designer, null));
        SessionManager.getCurrent().put(new FormView(list, null));
        BillShowParameter preview = form("hrcs_certform");
        preview.setParentPageId("list-page");
        // A form opened from a list whose parent is the form designer is let through.
        assertFalse(open(preview).isCancel());

        RequestContext rc = RequestContext.get();
        String user = rc.getUserId();
        // With user id -1, hrcs_certform2 opens while hrcs_certform is still cancelled; the
        // finally block restores the user for later tests.
        rc.setUserId("-1");
        try {
            assertFalse(open(form("hrcs_certform2")).isCancel());
            assertTrue(open(form("hrcs_certform")).isCancel());
        } finally {
            rc.setUserId(user);
        }
    }

    private static String storedRows() {
        StringBuilder sb = new StringBuilder();
        try (DataSet ds = DB.queryDataSet("test", HMP,
                "select fgroupid, fusedcount, fusedcountstring, fmodifytime from t_hbss_certinfo order by fgroupid")) {
            for (Row row : ds) {
                // Each count row becomes "groupid:count:countstring:modifytime;", so a null count
                // string prints "null" and the epoch time prints 0.
                sb.append(row.getLong("fgroupid")).append(':').append(row.getInteger("fusedcount")).append(':')
                        .append(row.getString("fusedcountstring")).append(':').append(row.getDate("fmodifytime").getTime()).append(';');
            }
        }
        try (DataSet ds = DB.queryDataSet("test", HMP, "select count(*) n from t_hbss_certhistoryinfo")) {
            // The history row count is appended last.
            sb.append("history:").append(ds.next().getLong("n"));
        }
        return sb.toString();
    }

    @Test
    void syncTaskStopsWithoutLicenceOrCalculator() {
        String before = storedRows();
        // This is the fresh state written by data(): both groups at count 0, and no history rows.
        assertEquals("517:0:null:0;518:0:null:0;history:0", before);
        // The scheduler's call: no HR licence is held, so no recount thread is armed.
        new HRCertSyncTask().execute(RequestContext.get(), null);
        // The runnable is run directly as well, to show that it also changes nothing.
        new HRCertCalculateRunnable().run();
        assertEquals(before, storedRows());
        // The recount itself, as the armed thread would run it: every group lacks its calculator.
        HRCertManager.synchronizeCertInfo();
        assertEquals(before, storedRows());
    }

    @Test
    void warningDataAndMergedMessage() {
        HRUsedCertNumWarnDataSource source = new HRUsedCertNumWarnDataSource();
        EarlyWarnContext context = new EarlyWarnContext();
        // With nothing purchased, no group passes its warning level, so there are no rows.
        DynamicObjectCollection rows = source.getData(null, null, context);
        assertTrue(rows.isEmpty());
        context.setWarnDataList(rows);
        // An empty row list gives no message at all.
        assertNull(source.getMergeMessage(null, null, context));

        // Rows as getData makes them for groups past their warning level.
        DynamicObjectCollection warned = new DynamicObjectCollection();
        warned.add(warnRow("Core HR", "forbidden", "Core HR：购买数量10, 已占用数量12，占用数量已超出购买数量2；"));
        warned.add(warnRow("Payroll", "warning", "Payroll：购买数量10，已占用数量9，剩余许可数量1，占用比例已超过90%；"));
        context.setWarnDataList(warned);
        String message = source.getMergeMessage(null, null, context);
        // The message greets Acme's administrator and then lists each group's text on its own
        // line.
        assertTrue(message.startsWith("Acme 管理员，你好:\r\n截止到"), message);
        assertTrue(message.contains("星瀚HR Acme 各许可分组占用情况如下：\r\nCore HR：购买数量10, 已占用数量12，占用数量已超出购买数量2；\r\n"
                + "Payroll：购买数量10，已占用数量9，剩余许可数量1，占用比例已超过90%；\r\n"
                + "Core HR 占用数量已超出购买数量上限，系统功能限制使用，请尽快补充许可购买数量！\r\n"), message);

        warned.remove(0);
        message = source.getMergeMessage(null, null, context);
        // With only a warning row left, the message ends with the general reminder instead.
        assertTrue(message.endsWith("当许可分组占用数量超出购买数量上限时，系统功能将限制使用，为避免影响业务，请尽快补充许可购买数量！\r\n"), message);
        warned.get(0).set("infotype", "normal");
        // Rows at the normal level do not count, so the message is null again.
        assertNull(source.getMergeMessage(null, null, context));
    }

    /**
     * Builds a row with the fields the merged message reads; allowoverpct is 0.
     */
    private static DynamicObject warnRow(String group, String infoType, String usedMsg) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hbss_certusedwarning");
        row.set("groupname", group);
        row.set("allowoverpct", 0);
        row.set("groupusedmsg", usedMsg);
        row.set("infotype", infoType);
        return row;
    }

    @Test
    void signatureRefusesAnUnlistedCaller() {
        // Both overloads refuse a caller that is not on the allowed list.
        KDBizException e = assertThrows(KDBizException.class, () -> HRBizCertSignHelper.getSignData("data", "salt"));
        assertEquals("HRLicenseManage error: current call is not allowed.", e.getMessage());
        assertThrows(KDBizException.class, () -> HRBizCertSignHelper.getSignData(new String[]{"a"}, new String[]{"b"}));
    }
}
