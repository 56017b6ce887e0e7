package kd.hr.hbp.opplugin.validator.task;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * Preposition relation  verification
 */
public class CoordinationTaskValidator extends HRDataBaseValidator {

    /**
     * Runs the base validation first, then adds the cycle check only for the "save" operation;
     * other operations get the base checks alone.
     */
    @Override
    public void validate() {
        super.validate();
        String operateKey = this.getOperateKey();
        if ("save".equals(operateKey)) {
            validateSave(getDataEntities());
        }
    }

    /**
     * data save  verify the ring dependencies
     *
     * @param dataEntities Data entity
     */
    private void validateSave(ExtendedDataEntity[] dataEntities) {
        String errMsg = ResManager.loadKDString("相关任务不能互为前置项，请检查", "CoordinationTaskValidator_0",
                "hrmp-hbp-opplugin", new Object[0]);
        // A single entity reports through addErrorMessage; several entities build a
        // ValidationErrorInfo each so the row and sub-row indexes of every failing entity are
        // kept.
        if (dataEntities.length == 1) {
            DynamicObject curTask = dataEntities[0].getDataEntity();
            // Only tasks already stored are loaded, so the map holds each task's saved parents
            // until validateRing overwrites the current task's entry with its unsaved parents.
            Map<String, DynamicObjectCollection> tasksMap = getTasksByBatchNo(Sets.newHashSet(curTask.getString("batchno")));

            DynamicObjectCollection tasks = tasksMap.get(curTask.getString("batchno"));
            // With no stored task in the batch there is nothing to form a ring with, and the save
            // passes.
            if (!CollectionUtils.isEmpty(tasks)) {
                boolean isSuccess = validateRing(tasks, curTask);
                if (!isSuccess) {
                    addErrorMessage(dataEntities[0], errMsg);
                }
            }
        } else {
            ValidateResult validateResult = this.getValidateResult();
            // Batch numbers are collected first so every batch is loaded with one query instead of
            // one per entity.
            Set<String> batchNoSet = Sets.newLinkedHashSetWithExpectedSize(16);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject curTask = dataEntity.getDataEntity();
                batchNoSet.add(curTask.getString("batchno"));
            }
            Map<String, DynamicObjectCollection> tasksMap = getTasksByBatchNo(batchNoSet);
            // Stored rows of tasks saved in this batch are replaced by their unsaved versions, so
            // each task is checked against the new parents of the others.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject curTask = dataEntity.getDataEntity();
                DynamicObjectCollection tasks = tasksMap.get(curTask.getString("batchno"));
                if (tasks != null) {
                    for (int i = 0; i < tasks.size(); i++) {
                        if (tasks.get(i).getLong("id") == curTask.getLong("id")) {
                            tasks.set(i, curTask);
                        }
                    }
                }
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject curTask = dataEntity.getDataEntity();
                DynamicObjectCollection tasks = tasksMap.get(curTask.getString("batchno"));
                if (!CollectionUtils.isEmpty(tasks)) {
                    boolean isSuccess = validateRing(tasks, curTask);
                    if (!isSuccess) {
                        ValidationErrorInfo errorInfo = new ValidationErrorInfo("",
                                curTask.getPkValue(),
                                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001",
                                getOperationName(),
                                errMsg, ErrorLevel.Error);
                        errorInfo.setEntityKey(getEntityKey());
                        errorInfo.setSubRowIndex(dataEntity.getSubRowIndex());
                        validateResult.addErrorInfo(errorInfo);
                        // Marking the entity as false keeps it out of the rest of the operation,
                        // while the other entities may still be saved.
                        getFalseDataEntities().add(dataEntity);
                    }
                }

            }
        }
    }

    private Map<String, DynamicObjectCollection> getTasksByBatchNo(Set<String> batchNoSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityKey());
        // Groups rows by batch number; a null batch number from an entity becomes one more value in
        // the "in" filter.
        DynamicObject[] results = serviceHelper.query("id,number,batchno,parent", new QFilter[]{new QFilter("batchno", "in", batchNoSet)});
        Map<String, DynamicObjectCollection> tasksMap = Maps.newHashMapWithExpectedSize(results.length);
        for (DynamicObject result : results) {
            DynamicObjectCollection tasks = tasksMap.get(result.getString("batchno"));
            if (tasks == null) {
                tasks = new DynamicObjectCollection();
                tasksMap.put(result.getString("batchno"), tasks);
            }
            tasks.add(result);
        }
        return tasksMap;
    }

    /**
     * data save, verify front item
     *
     * @param curTask DynamicObject  dynamic object entity
     * @return boolean
     */
    private boolean validateRing(DynamicObjectCollection tasks, DynamicObject curTask) {
        boolean isSuccess = false;
        long curTaskId = curTask.getLong("id");
        // Collectors.toMap throws on a duplicate id, so each stored task is expected to appear
        // only once across the batch query.
        Map<Long, Set<Long>> parentMap = tasks.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> {
            DynamicObjectCollection baseData = task.getDynamicObjectCollection("parent");
            return baseData.stream().map(bd -> bd.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }));
        Set<Long> curParentIdSet = curTask.getDynamicObjectCollection("parent").stream().map(bd -> bd.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        // Replacing the stored parent set in place makes the graph reflect the edit being saved; a
        // new task that is not yet stored gets a fresh set instead, and then only the ancestor
        // walk sees its parents.
        Set<Long> curOldParentIdSet = parentMap.get(curTaskId);
        if (curOldParentIdSet == null) {
            curOldParentIdSet = Sets.newHashSetWithExpectedSize(16);
        } else {
            curOldParentIdSet.clear();
        }
        curOldParentIdSet.addAll(curParentIdSet);
        // ancestors of the current node
        Set<Long> rightParentSet = Sets.newHashSetWithExpectedSize(tasks.size());
        // descendants of the current node
        Set<Long> leftSonSet = Sets.newHashSetWithExpectedSize(tasks.size());
        // The ancestor walk stops early, returning false, once it comes back to the current task.
        // For example, if A has parent B and B has parent A, saving A reaches A again and fails.
        boolean isParentPass = addParentNode(rightParentSet, parentMap, curTaskId, curTaskId);
        boolean isChildrenPass = false;
        if (isParentPass) {
            // Descendants are walked only when no cycle was found through ancestors, because
            // either cycle alone makes the save fail.
            isChildrenPass = addChildrenNode(leftSonSet, parentMap, curTaskId, curTaskId);
        }
        if (isChildrenPass) {
            // A task that is both an ancestor and a descendant of the current task closes a loop,
            // so the save succeeds only when the two sets do not overlap.
            leftSonSet.retainAll(rightParentSet);
            if (CollectionUtils.isEmpty(leftSonSet)) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * cycle in front entry - cycle to a node
     *
     * @param nodeSet   nodeSet  collection of nodes
     * @param parentMap parentMap key task id, value ids of its parent tasks
     * @param curSaveNode     curSaveNode  current node
     * @param node    node  node node
     * @return Boolean  false if the current node is reached, otherwise true
     */
    private boolean addParentNode(Set<Long> nodeSet, Map<Long, Set<Long>> parentMap, Long curSaveNode, Long node) {

        // A node with no stored parent entry, or an empty one, ends this branch of the walk.
        Set<Long> parentNode = parentMap.get(node);
        if (!CollectionUtils.isEmpty(parentNode)) {
            for (Long parent : parentNode) {
                nodeSet.add(parent);
                if (Objects.equals(parent, curSaveNode)) {
                    return false;
                }
                // The result of the recursive call is ignored, so a cycle found deeper down does
                // not make this call return false; only parents at this level are checked
                // directly.
                addParentNode(nodeSet, parentMap, curSaveNode, parent);
            }
        }
        return true;
    }

    /**
     * loop for the child of the current node
     *
     * @param nodeSet   node set
     * @param parentMap parentmap  key task id, value ids of its parent tasks
     * @param curSaveNode    current node
     * @param node   the object child in the loop
     * @return false if the current node is reached, otherwise true
     */
    private boolean addChildrenNode(Set<Long> nodeSet, Map<Long, Set<Long>> parentMap, Long curSaveNode, Long node) {
        // Children are found by scanning every entry for sets that contain the node, which costs
        // one pass over the map per visited node.
        for (Map.Entry<Long, Set<Long>> parentEntry : parentMap.entrySet()) {
            if (parentEntry.getValue().contains(node)) {
                nodeSet.add(parentEntry.getKey());
                if (Objects.equals(parentEntry.getKey(), curSaveNode)) {
                    return false;
                }
                // As in addParentNode, a deeper hit is not passed upward; it only adds the nodes
                // visited into nodeSet.
                addChildrenNode(nodeSet, parentMap, curSaveNode, parentEntry.getKey());
            }
        }
        return true;
    }
}
