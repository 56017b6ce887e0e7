/*
 * Drives a CoordinationTask subclass through execute with request maps, then checks the stored
 * task status and the callbacks to the message centre. StepTask overrides the steps against a
 * test_task entity: validation passes, the business step fails on request, the status is saved as
 * E or B from isSuccess, and tasks are loaded by batch number with their parent links. A handler
 * for updateConsumeMsgInfo is registered before each test and removed after it, and it collects
 * each callback map.
 */
package kd.hr.hbp.business.service.message.coordination;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The coordination task runs as the scheduler calls it and reports the batch to the message centre. */
class CoordinationTaskTest {

    /** A task of a batch: its business step fails when asked to, and it records E (done) or B (failed). */
    static class StepTask extends CoordinationTask {
        @Override
        protected boolean validateBusiness(Map<String, Object> requestMap) {
            return true;
        }

        @Override
        protected void doBusiness(Map<String, Object> requestMap) {
            // Only a Boolean true under fail throws. A missing key or false lets the step pass.
            if (Boolean.TRUE.equals(requestMap.get("fail"))) {
                throw new IllegalStateException("step failed");
            }
        }

        @Override
        protected void updateTaskStatus(Map<String, Object> requestMap) {
            // The request map given to execute comes back holding isSuccess, errMsg and prePass,
            // which the assertions read. This step uses isSuccess to choose E or B.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(requestMap.get("taskId"), "test_task");
            task.set("taskstatus", Boolean.TRUE.equals(requestMap.get("isSuccess")) ? "E" : "B");
            SaveServiceHelper.save(new DynamicObject[] {task});
        }

        @Override
        protected DynamicObject[] getTasksByBatchNo(String batchNo) {
            // The loaded fields include each task's status and its parent collection. The blocked
            // case depends on them: a parent with status C stops its child.
            return BusinessDataServiceHelper.load("test_task", "number,batchno,taskstatus,parent",
                new QFilter[] {new QFilter("batchno", "=", batchNo)});
        }

        @Override
        protected void saveLog(Map<String, Object> requestMap) {
        }
    }

    /**
     * Filled by the handler registered in centre. JUnit creates a new test instance per test by
     * default, so each test starts with an empty list.
     */
    private final List<Map<String, Object>> callbacks = new ArrayList<>();

    @BeforeEach
    @SuppressWarnings("unchecked")
    void centre() {
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "updateConsumeMsgInfo",
            args -> callbacks.add((Map<String, Object>) args[0]));
    }

    @AfterEach
    void unregister() {
        DispatchServiceHelper.unregister("hrcs", "IHRCSMsgService", "updateConsumeMsgInfo");
    }

    /**
     * Parents are stored as a collection whose fbasedataid points at the parent task. A null
     * parent leaves the collection empty.
     */
    private static DynamicObject task(String batch, String status, DynamicObject parent) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("test_task");
        t.set("batchno", batch);
        t.set("taskstatus", status);
        if (parent != null) {
            DynamicObjectCollection parents = t.getDynamicObjectCollection("parent");
            DynamicObject link = parents.addNew();
            link.set("fbasedataid", parent);
        }
        SaveServiceHelper.save(new DynamicObject[] {t});
        return t;
    }

    /**
     * The request carries the batch, the task key, a fixed centre id of 9001 and the fail flag.
     * The same map is returned so tests can read what execute wrote into it.
     */
    private Map<String, Object> run(String batch, DynamicObject task, boolean fail) {
        Map<String, Object> request = new HashMap<>();
        request.put("batchNo", batch);
        request.put("taskId", task.getPkValue());
        request.put("msgCenterId", 9001L);
        request.put("fail", fail);
        new StepTask().execute(RequestContext.get(), request);
        return request;
    }

    @Test
    void taskRunsAfterItsParentAndReportsTheBatch() {
        // The parent is already E, so the child may run. On success the child becomes E and one
        // callback with handle status 1 goes to the centre.
        DynamicObject first = task("batch-A", "E", null);
        DynamicObject second = task("batch-A", "A", first);

        run("batch-A", second, false);

        assertEquals("E", BusinessDataServiceHelper.loadSingle(second.getPkValue(), "test_task").getString("taskstatus"));
        assertEquals(1, callbacks.size());
        assertEquals("1", callbacks.get(0).get("handleStatus"));
        assertEquals(9001L, callbacks.get(0).get("msgCenterId"));
    }

    @Test
    void failedOrBlockedTaskMakesNoCallback() {
        DynamicObject first = task("batch-B", "E", null);
        DynamicObject second = task("batch-B", "A", first);
        Map<String, Object> request = run("batch-B", second, true);
        // The failing step leaves isSuccess false and its exception message in errMsg.
        assertEquals(Boolean.FALSE, request.get("isSuccess"));
        assertEquals("step failed", request.get("errMsg"));
        assertEquals(0, callbacks.size());

        // A parent with status C blocks the child: prePass is false, the child stays A, and no
        // callback is made.
        DynamicObject failedParent = task("batch-C", "C", null);
        DynamicObject blocked = task("batch-C", "A", failedParent);
        Map<String, Object> blockedRequest = run("batch-C", blocked, false);
        assertEquals(Boolean.FALSE, blockedRequest.get("prePass"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(blocked.getPkValue(), "test_task").getString("taskstatus"));
        assertEquals(0, callbacks.size());
    }
}
