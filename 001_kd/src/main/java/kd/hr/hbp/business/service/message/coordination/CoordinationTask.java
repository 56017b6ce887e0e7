/*
 * Runs one task of a batch inside a scheduled job and reports the batch outcome. execute loads the
 * batch's tasks into the shared request map, checks that every parent of the current task has
 * status E, and then calls the subclass's validateBusiness and doBusiness; errors become errMsg
 * and isSuccess in the same map. doBusinessCallback then has the subclass update the status and
 * save a log, and reloads the batch. If no task blocks it, it sends a summary handleStatus to a
 * remote message service.
 */
package kd.hr.hbp.business.service.message.coordination;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public abstract class CoordinationTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(CoordinationTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> requestMap) {
        boolean isSuccess = true;
        DynamicObject[] tasksByBatchNo = this.getTasksByBatchNo((String) requestMap.get("batchNo"));
        requestMap.put("tasks", tasksByBatchNo);
        Object taskId = requestMap.get("taskId");
        // Runs outside the try, so a missing taskId, batchNo or task list throws out of execute
        // and doBusinessCallback is not called.
        this.validateParams(requestMap);
        try {
            // A failed parent check skips doBusiness and sets prePass to false, which makes the
            // callback do nothing. A failed validateBusiness only logs and leaves isSuccess true.
            if (this.checkTaskStatus(requestMap)) {
                if (this.validateBusiness(requestMap)) {
                    this.doBusiness(requestMap);
                } else {
                    LOGGER.info("validateBusiness_fail!,taskId:{}", taskId);
                }
            } else {
                LOGGER.info("checkTaskStatus_fail!,taskId:{}", taskId);
                requestMap.put("errMsg",
                        ResManager.loadKDString("前置任务为非成功状态，当前任务不可执行", "CoordinationTask_0", "hrmp-hbp-business", new Object[]{}));
                requestMap.put("prePass", false);
            }
        } catch (Throwable ex) {
            LOGGER.error("CoordinationTask_execute_error,taskId:{},ex:{}", taskId, ex);
            isSuccess = false;
            requestMap.put("errMsg", ex.getMessage());
        } finally {
            // putIfAbsent keeps any isSuccess the subclass already put into the map, so the local
            // flag only fills a missing value.
            requestMap.putIfAbsent("isSuccess", isSuccess);
            this.doBusinessCallback(requestMap);
        }

    }

    public void doBusinessCallback(Map<String, Object> requestMap) {
        LOGGER.info("doBusinessCallback_beginning,taskId:{}", requestMap.get("taskId"));
        Boolean prePass = (Boolean) requestMap.get("prePass");
        // Only an explicit false skips the callback; a missing prePass counts as passed.
        if (!Objects.equals(prePass, Boolean.FALSE)) {
            this.updateTaskStatus(requestMap);
            this.saveLog(requestMap);
            // The batch is reloaded after updateTaskStatus so that the callback check and the
            // summary see the status just written for this task, not the one loaded in execute.
            DynamicObject[] newTasksByBatchNo = this.getTasksByBatchNo((String) requestMap.get("batchNo"));
            requestMap.put("tasks", newTasksByBatchNo);
            if (this.isPassCallback(requestMap)) {
                Map<String, Object> callbackDataMap = this.getCallbackData(requestMap);
                this.callback(callbackDataMap);
            }

        }
    }

    protected void validateParams(Map<String, Object> requestMap) {
        Object taskId = requestMap.get("taskId");
        DynamicObject[] tasks = (DynamicObject[]) requestMap.get("tasks");
        Object batchNo = requestMap.get("batchNo");
        if (taskId == null) {
            throw new KDBizException("Param taskId is Null!");
        }

        if (tasks == null || tasks.length == 0) {
            throw new KDBizException("Param tasks is Null or Empty!");
        }

        if (batchNo == null) {
            throw new KDBizException("Param batchNo is Null!");
        }

    }

    /**
     * True when the current task has no parents or every parent has status E in this batch. Tasks
     * are keyed by id, so duplicate ids make toMap throw. The current task and each of its parents
     * must be in the batch.
     */
    private boolean checkTaskStatus(Map<String, Object> requestMap) {
        DynamicObject[] tasks = (DynamicObject[]) requestMap.get("tasks");
        Long id = (Long) requestMap.get("taskId");
        Map<Long, DynamicObject> taskMap = Arrays.stream(tasks).collect(Collectors.toMap(
                task -> task.getLong("id"), task -> task));
        DynamicObject curTask = taskMap.get(id);
        DynamicObjectCollection parTasks = curTask.getDynamicObjectCollection("parent");
        boolean isPass = true;
        if (!CollectionUtils.isEmpty(parTasks)) {

            // every parent task must have finished successfully ("E")
            for (DynamicObject parTask : parTasks) {
                long parId = ((DynamicObject) parTask.get("fbasedataid")).getLong("id");
                String status = taskMap.get(parId).getString("taskstatus");
                if (!Objects.equals("E", status)) {
                    isPass = false;
                    break;
                }
            }
        }

        return isPass;
    }

    protected abstract boolean validateBusiness(Map<String, Object> requestMap);

    protected abstract void updateTaskStatus(Map<String, Object> requestMap);

    protected abstract void doBusiness(Map<String, Object> requestMap);

    protected abstract DynamicObject[] getTasksByBatchNo(String batchNo);

    protected abstract void saveLog(Map<String, Object> requestMap);

    /**
     * Allows the callback only if no task has status B, no task other than the current one has
     * status C, and diyCallback is not false; a missing diyCallback counts as true. For example,
     * statuses E, C (the current task) and E pass, while E with C on another task does not.
     */
    private boolean isPassCallback(Map<String, Object> requestMap) {
        Object taskId = requestMap.get("taskId");
        Boolean isDiyCallback = (Boolean) requestMap.get("diyCallback");
        if (isDiyCallback == null) {
            isDiyCallback = true;
        }

        boolean isCallback = true;
        DynamicObject[] tasks = (DynamicObject[]) requestMap.get("tasks");

        for (DynamicObject task : tasks) {
            String status = task.getString("taskstatus");
            Object id = task.get("id");
            if ("B".equals(status) || "C".equals(status) && !Objects.equals(taskId, id)) {
                isCallback = false;
                break;
            }
        }

        LOGGER.info("isPassCallback_success:{}", isCallback);

        return isCallback && isDiyCallback;
    }

    /**
     * handleStatus is 1 when every task has status E, 3 when none has, and 2 otherwise; three
     * tasks with two in E give 2. An empty array gives 1, because a count of zero equals a length
     * of zero and that branch is checked first.
     */
    private Map<String, Object> getCallbackData(Map<String, Object> requestMap) {
        DynamicObject[] tasks = (DynamicObject[]) requestMap.get("tasks");
        int count = 0;

        String status;
        for (DynamicObject task : tasks) {
            status = task.getString("taskstatus");
            if ("E".equals(status)) {
                ++count;
            }
        }

        if (count == tasks.length) {
            status = "1";
        } else if (count == 0) {
            status = "3";
        } else {
            status = "2";
        }

        Map<String, Object> callbackDataMap = Maps.newHashMapWithExpectedSize(16);
        callbackDataMap.put("msgCenterId", requestMap.get("msgCenterId"));
        callbackDataMap.put("msgSubNo", requestMap.get("msgSubNo"));
        callbackDataMap.put("businessTypeId", requestMap.get("businessTypeId"));
        callbackDataMap.put("consumeMsg", requestMap.get("consumeMsg"));
        callbackDataMap.put("handleStatus", status);
        return callbackDataMap;
    }

    private void callback(Map<String, Object> callbackDataMap) {
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSMsgService", "updateConsumeMsgInfo", callbackDataMap);
    }
}
