/*
 * Exercises the background-task helper over the full lifecycle of a task registered once as
 * hbp_demo_task. Tasks are created, progress and status are fed back, results are read, and
 * confirmation removes the task. Assertions cover both the stored hrcs_bgtaskrecord row and the
 * scheduler's view through TaskClientProxy. Feedback reaches the scheduler asynchronously, so
 * await polls for it, with the query interval shortened through a system property.
 */
package kd.hr.hbp.business.bgtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HRBackgroundTaskHelperTest {
    private static final HRBackgroundTaskHelper HELPER = HRBackgroundTaskHelper.getInstance();

    @BeforeAll
    static void register() {
        // Tasks record the user and the global session, so both are set before any task is
        // created.
        RequestContext rc = RequestContext.getOrCreate();
        rc.setUserId("1001");
        rc.setGlobalSessionId("session-1");
        // The property is set before any task exists, so feedback polling happens every interval
        // of 1 instead of the default interval.
        System.setProperty("backgroundtask.querytask.inteval", "1");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_bgtaskregister");
        DynamicObject reg = helper.generateEmptyDynamicObject();
        reg.set("number", "hbp_demo_task");
        reg.set("name", "Demo task");
        // This timeout is the value the first test reads back as the job form's timeout of 30.
        reg.set("timeout", 30);
        reg.set("taskclassname", CommonBizTask.class.getName());
        helper.saveOne(reg);
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), and then asserts once more, so a condition
     * that never becomes true fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The status is compared with Objects.equals, so a null status matches progress-only feedback
     * that carries no status.
     */
    private static boolean fedBack(String taskId, String status, int progress) {
        return TaskClientProxy.getFeedbacks(taskId).stream()
            .anyMatch(t -> java.util.Objects.equals(status, t.getStatus()) && t.getProgress() == progress);
    }

    @Test
    void taskIsCreatedFedBackPolledAndEnded() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // Passing true stores the record with isbackground set, which the assertions below check.
        String taskId = HELPER.showBaskgroundTask("hbp_demo_task", "Import persons", true, null, null, params);

        DynamicObject record = HELPER.getBgTaskRecordByTaskId(taskId);
        assertEquals("RUNNING", record.getString("taskstatus"));
        assertTrue(record.getBoolean("isbackground"));
        JobFormInfo form = HELPER.getJobFormInfo(record.getString("jobforminfo"));
        assertEquals("Import persons", form.getJobInfo().getName());
        assertEquals(30, form.getTimeout());
        assertTrue(new HRBaseServiceHelper("hrcs_bgtasksession").isExists(new QFilter("taskid", "=", taskId)));

        Map<String, Object> data = new HashMap<>();
        data.put("done", 4L);
        // The custom data map must come back unchanged from getTaskResult.
        HELPER.feedbackProgress(taskId, 40, "4 of 10", data);
        TaskResult result = HELPER.getTaskResult(taskId);
        assertEquals(40, result.getTaskInfo().getProgress());
        assertEquals("4 of 10", result.getTaskInfo().getDesc());
        assertEquals(4L, result.getCustomData().get("done"));
        // Progress-only feedback carries no status, hence the null passed here.
        await(() -> fedBack(taskId, null, 40));

        HELPER.feedbackStatus(taskId, "COMPLETED", "all done", null);
        assertEquals("COMPLETED", HELPER.getBgTaskRecordByTaskId(taskId).getString("taskstatus"));
        // A COMPLETED status reports progress 100 even though no progress of 100 was fed back.
        assertEquals(100, HELPER.getTaskInfo(taskId).getProgress());
        await(() -> fedBack(taskId, "COMPLETED", 100));

        // Confirming stamps isconfirm and endtime, and removes both the scheduler task and the
        // session row.
        HELPER.confirmEndTask(taskId, "COMPLETED");
        record = HELPER.getBgTaskRecordByTaskId(taskId);
        assertTrue(record.getBoolean("isconfirm"));
        assertNotNull(record.getDate("endtime"));
        assertFalse(TaskClientProxy.isExistTask(taskId));
        assertFalse(new HRBaseServiceHelper("hrcs_bgtasksession").isExists(new QFilter("taskid", "=", taskId)));
    }

    @Test
    void progressOfHundredCompletesTheRecord() {
        String taskId = HELPER.createBaskgroundTask("hbp_demo_task", "Export", true, null, null, null);
        // createBaskgroundTask, unlike showBaskgroundTask, stores isbackground as false.
        assertFalse(HELPER.getBgTaskRecordByTaskId(taskId).getBoolean("isbackground"));
        // Feeding back progress 100 alone is enough to mark the record COMPLETED.
        HELPER.feedbackProgress(taskId, 100, "finished", null);
        assertEquals("COMPLETED", HELPER.getBgTaskRecordByTaskId(taskId).getString("taskstatus"));
        assertTrue(HELPER.getTaskInfo(taskId).isTaskEnd());
    }

    @Test
    void taskWithoutBizFlagReadsTheScheduler() throws Exception {
        JobFormInfo form = new JobFormInfo();
        form.setParams(new HashMap<>());
        // A job form whose params lack the useBizTask entry reads as not a business task.
        assertFalse(HELPER.getUseBizTask(form));

        // With the flag false, the platform scheduler runs the task and supplies its status, so
        // the test waits for the scheduler to end it.
        String taskId = HELPER.createBaskgroundTask("hbp_demo_task", "Platform", false, null, null, null);
        await(() -> HELPER.getTaskInfo(taskId) != null && HELPER.getTaskInfo(taskId).isTaskEnd());
        assertEquals("COMPLETED", HELPER.getTaskInfo(taskId).getStatus());
        // Scheduler-run tasks carry no custom data.
        assertNull(HELPER.getTaskResult(taskId).getCustomData());
    }

    @Test
    void unfedBizTaskPastItsTimeoutReadsAsTimedOut() {
        String taskId = HELPER.createBaskgroundTask("hbp_demo_task", "Stale", false, null, null, null);
        DynamicObject record = HELPER.getBgTaskRecordByTaskId(taskId);
        JobFormInfo form = HELPER.getJobFormInfo(record.getString("jobforminfo"));
        // The useBizTask flag is switched on after creation, and a timeout of -1 means any elapsed
        // time exceeds it.
        form.getParams().put("useBizTask", true);
        form.setTimeout(-1);
        try {
            // The edited form must be written back into the record as JSON, because getTaskInfo
            // reads it from the stored record.
            record.set("jobforminfo", kd.hr.hbp.common.util.HRJSONUtils.toString(form));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        new HRBaseServiceHelper("hrcs_bgtaskrecord").saveOne(record);
        // Reading the task info alone marks an unfed business task as TIMEOUT and also writes that
        // status to the record.
        TaskInfo info = HELPER.getTaskInfo(taskId);
        assertEquals("TIMEOUT", info.getStatus());
        assertEquals("TIMEOUT", HELPER.getBgTaskRecordByTaskId(taskId).getString("taskstatus"));
        // The timeout is decided without sending feedback to the scheduler.
        List<TaskInfo> none = TaskClientProxy.getFeedbacks(taskId);
        assertTrue(none.isEmpty());
    }
}
