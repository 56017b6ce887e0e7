/*
 * Tests HRLog against entity test_hrlog. It covers writing entries, querying and counting them,
 * and exporting filtered rows through a scheduled task to a CSV file, which is zipped when large.
 * It also covers downloading the export through the callback and reading the log level from a
 * per-user cache. The user id and name are set once on the request context because the rows record
 * them. Results that appear later, such as written rows and finished tasks, are polled with await.
 */
package kd.hr.hbp.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logorm.LogORM;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

class HRLogTest {
    private static final String ENTITY = "test_hrlog";

    @BeforeAll
    static void user() {
        RequestContext.get().setUserId("1001");
        RequestContext.get().setUserName("ann");
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds in all, then fails the test if
     * the condition is still false.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    @Test
    void writeQueryExportAndDownload() throws Exception {
        HRLog log = HRLogFactory.getLog(ENTITY, HRLogTest.class);
        QFilter mine = new QFilter("opname", "=", "pay");
        // warn returns the new row's id, which is used below to fetch exactly this entry.
        long id = log.warn("pay", "monthly run", "done, 3 rows");
        log.info("pay", "check", "a,b");
        // This entry has a different opname, so the count under the "pay" filter stays at 2.
        log.error("other", "x", "ignored");
        // The count is polled because the entries are not guaranteed to be visible right after the
        // calls return.
        await(() -> log.count(new QFilter[] {mine}) == 2);

        DynamicObjectCollection rows = log.query("id,opname,opdesc,logmessage,loglevel,username,classname",
            new QFilter[] {new QFilter("id", "=", id)}, 10, 0);
        DynamicObject row = rows.get(0);
        assertEquals("monthly run", row.getString("opdesc"));
        assertEquals("done, 3 rows", row.getString("logmessage"));
        assertEquals("WARN", row.getString("loglevel"));
        assertEquals("ann", row.getString("username"));
        assertEquals(HRLogTest.class.getName(), row.getString("classname"));

        // export: the filter's value holds a comma, and must reach the task whole
        FormView view = new FormView(new FormShowParameter(), null);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        QFilter commaFilter = new QFilter("logmessage", "=", "a,b");
        log.export(plugin, "logexport", "opname,logmessage", new QFilter[] {mine, commaFilter}, "paylog");
        String taskId = (String) view.getActions().get(0).get("param");
        await(() -> ScheduleServiceHelper.queryTask(taskId).isTaskEnd());
        TaskInfo task = ScheduleServiceHelper.queryTask(taskId);
        // The task data is JSON whose "success" entry must be the string "true"; the task
        // description is shown if the check fails.
        assertEquals("true", SerializationUtils.fromJsonString(task.getData(), Map.class).get("success"), task.getDesc());

        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(task));
        log.exportCallBack(new ClosedCallBackEvent(plugin, "logexport", returnData), view);
        String url = (String) view.getActions().get(1).get("param");
        // Everything after "path=" in the url is the attachment path of the exported file.
        String path = url.substring(url.indexOf("path=") + 5);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            // Both filters keep only the info row, so the file holds a header and one row with
            // CRLF line ends; the value a,b is written unquoted and the row ends with a trailing
            // comma that the header lacks.
            assertEquals("opname,logmessage\r\npay,a,b,\r\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void largeExportIsZipped() throws Exception {
        HRLog log = HRLogFactory.getLog(ENTITY, "bulk");
        List<DynamicObject> rows = new ArrayList<>();
        // 2001 rows, a size the test expects to produce a zipped export.
        for (int i = 0; i < 2001; i++) {
            DynamicObject row = log.getDynamicObject();
            row.set("opname", "bulk");
            row.set("logmessage", "m" + i);
            rows.add(row);
        }
        // The rows are inserted in one batch straight through LogORM, and the test does not wait
        // before exporting them.
        LogORM.create().insert(rows);
        FormView view = new FormView(new FormShowParameter(), null);
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
        // With an empty callback id the export dispatches nothing, so no action appears on the
        // view.
        log.export(plugin, "", "logmessage", null, "bulk");
        assertTrue(view.getActions().isEmpty(), "no callback action: nothing dispatched");
        log.export(plugin, "bulkexport", "logmessage", new QFilter[] {new QFilter("opname", "=", "bulk")}, "bulk");
        String taskId = (String) view.getActions().get(0).get("param");
        await(() -> ScheduleServiceHelper.queryTask(taskId).isTaskEnd());
        String path = (String) SerializationUtils.fromJsonString(ScheduleServiceHelper.queryTask(taskId).getData(), Map.class).get("path");
        assertTrue(path.endsWith(".zip"), path);
        try (ZipInputStream zip = new ZipInputStream(FileServiceFactory.getAttachmentFileService().getInputStream(path))) {
            zip.getNextEntry();
            String[] lines = new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\r\n");
            // 2002 lines: the header plus 2001 rows, so index 2001 is the last row, m2000.
            assertEquals(2002, lines.length);
            assertEquals("m2000,", lines[2001]);
        }
    }

    @Test
    void levelFromUserCacheElseSystem() {
        HRLog log = HRLogFactory.getLog(ENTITY, "levels");
        // With no per-user entry the system level applies, which the test expects to be info.
        assertTrue(log.isInfoEnabled() && !log.isDebugEnabled());
        // A per-user level under "hrloglevel-" plus the user id in the HBSS cache overrides the
        // system level; it is removed in finally so other tests see the system level again.
        HRAppCache.get("HBSS").put("hrloglevel-1001", "error");
        try {
            assertTrue(log.isErrorEnabled() && !log.isWarnEnabled());
        } finally {
            HRAppCache.get("HBSS").remove("hrloglevel-1001");
        }
    }

    @Test
    void taskFailsOnMissingParams() throws Exception {
        JobInfo job = new JobInfo();
        job.setName("log export");
        job.setTaskClassname(HRLogExportTask.class.getName());
        // Only selectFields, entityName and fileName are given, and the task is expected to end
        // with a "params miss" description instead of exporting.
        job.setParams(new HashMap<>(Map.of("selectFields", "opname", "entityName", ENTITY, "fileName", "f")));
        String taskId = ScheduleServiceHelper.dispatch(job);
        await(() -> ScheduleServiceHelper.queryTask(taskId).isTaskEnd());
        assertTrue(ScheduleServiceHelper.queryTask(taskId).getDesc().startsWith("params miss"));
    }
}
