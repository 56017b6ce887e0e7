/*
 * Checks business-flow documents whose "hrflowentry" rows form a graph of start, job, sub-flow and
 * end nodes, linked by front-node ids separated by ';'. On save, submit and the two confirm-change
 * keys, validate runs three checks on each document: row contents, start and end counts, and the
 * end node's front nodes. It then walks the documents that have a primary key, looking for
 * sub-flows that lead back to them. The flow-chart operation runs only the first three checks. The
 * walk tracks visited sub-flow ids in a field: checkFlowCircularReference resets it before each
 * top-level row, and checkReference adds to it as it recurses. Each failure becomes a fatal error
 * message on its document, and the checks keep running, so one document can collect several
 * messages.
 */
package kd.hr.hbp.opplugin.validator.flow;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 业务流程设置数据校验
 */
public class JobFlowValidator extends AbstractValidator {

    /**
     * Ids of the sub-flows already walked for the current top-level sub-flow row.
     */
    private Set<Long> visitedFlowIds = new HashSet<>();

    @Override
    public void validate() {
        ExtendedDataEntity[] data = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // Returning here also keeps a null key out of the switch, where it would throw; keys other
        // than the five listed leave the documents unchecked.
        if (StringUtils.isBlank(operationKey)) {
            return;
        }
        switch (operationKey) {
            case "save":
            case "submit":
            case "confirmchange":
            case "confirmchangenoaudit":
                // Only documents whose primary key is not null are gathered, and the
                // circular-reference walk runs once over them after every per-document check has
                // run.
                List<ExtendedDataEntity> checkReferenceList = Lists.newArrayListWithExpectedSize(data.length);
                for (ExtendedDataEntity dataEntity : data) {
                    // The three checks run independently, so a document with no rows still reaches
                    // checkType, which then also reports the missing start and end nodes.
                    this.checkNull(dataEntity);
                    this.checkType(dataEntity);
                    this.checkEndNodeFrontNodeIds(dataEntity);
                    DynamicObject entity = dataEntity.getDataEntity();
                    Object pkValue = entity.getPkValue();
                    if (Objects.nonNull(pkValue)) {
                        checkReferenceList.add(dataEntity);
                    }
                }
                if (!checkReferenceList.isEmpty()) {
                    this.checkFlowCircularReference(checkReferenceList);
                }
                break;
            case "showflowchart":
                for (ExtendedDataEntity dataEntity : data) {
                    this.checkNull(dataEntity);
                    this.checkType(dataEntity);
                    this.checkEndNodeFrontNodeIds(dataEntity);
                }
                break;
        }
    }

    /**
     * Counts rows by their type value and judges start and end separately. Zero gives the "must
     * have one" message and two or more gives the "only one allowed" message, each labelled with
     * the combo item's caption. Rows with an empty type are not counted here. For example, rows
     * start, job, end, end give startTypeNum 1 and endTypeNum 2, so only the end message is added.
     */
    private void checkType(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        DynamicObjectCollection flowEntries = dy.getDynamicObjectCollection("hrflowentry");
        ComboProp typeProp = (ComboProp)flowEntries.getDynamicObjectType().getProperty("type");
        // 只能存在一个开始节点和结束节点
        int startTypeNum = 0;
        int endTypeNum = 0;
        for (DynamicObject entry : flowEntries) {
            String type = entry.getString("type");
            if (HRStringUtils.isNotEmpty(type)) {
                switch (type) {
                    case "start":
                        startTypeNum++;
                        break;
                    case "end":
                        endTypeNum++;
                        break;
                    default:
                        break;
                }
            }
        }
        if (0 == startTypeNum) {
            String startDisplayName = typeProp.getItemByName("start");
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("必须有一个类型为[{0}]的节点",
                            "JobFlowValidator_0", "hrmp-hbp-opplugin"), startDisplayName));
        } else if (startTypeNum > 1) {
            String startDisplayName = typeProp.getItemByName("start");
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("类型为[{0}]的节点只能存在一个",
                            "JobFlowValidator_1", "hrmp-hbp-opplugin"), startDisplayName));
        }
        if (0 == endTypeNum) {
            String endDisplayName = typeProp.getItemByName("end");
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("必须有一个类型为[{0}]的节点",
                            "JobFlowValidator_0", "hrmp-hbp-opplugin"), endDisplayName));
        } else if (endTypeNum > 1) {
            String endDisplayName = typeProp.getItemByName("end");
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("类型为[{0}]的节点只能存在一个",
                            "JobFlowValidator_1", "hrmp-hbp-opplugin"), endDisplayName));
        }
    }

    /**
     * An empty entry collection gives one message naming the node grid's caption and ends this
     * check. Otherwise every row is checked by its type, and the row's "seq" is used as the row
     * number in messages.
     */
    private void checkNull(ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        IDataEntityType dataEntityType = dy.getDataEntityType();
        DynamicObjectCollection flowEntries = dy.getDynamicObjectCollection("hrflowentry");
        // 节点信息不能为空
        if (flowEntries.isEmpty()) {
            String detailControlApDisplayName = this.getDetailControlApDisplayName(dataEntityType.getName());
            this.addFatalErrorMessage(dataEntity,
                    MessageFormat.format(ResManager.loadKDString("[{0}]不能为空", "JobFlowValidator_2", "hrmp-hbp-opplugin"),
                            detailControlApDisplayName));
            return;
        }
        DynamicProperty typeProp = flowEntries.getDynamicObjectType().getProperty("type");
        DynamicProperty jobProp = flowEntries.getDynamicObjectType().getProperty("job");
        DynamicProperty jobFlowProp = flowEntries.getDynamicObjectType().getProperty("jobflow");
        DynamicProperty frontNodeNameProp = flowEntries.getDynamicObjectType().getProperty("frontnodename");
        for (DynamicObject entry : flowEntries) {
            String type = entry.getString(typeProp);
            int seq = entry.getInt("seq");
            // 类型不能为空
            if (HRStringUtils.isNotEmpty(type)) {
                switch (type) {
                    case "job":
                        DynamicObject job = entry.getDynamicObject(jobProp);
                        if (Objects.isNull(job)) {
                            // 第[{0}]行[{1}]不能为空
                            this.addFatalErrorMessage(dataEntity,
                                    MessageFormat.format(ResManager.loadKDString("第[{0}]行[{1}]不能为空",
                                            "JobFlowValidator_3", "hrmp-hbp-opplugin"), seq,
                                            jobProp.getDisplayName().getLocaleValue()));
                        }
                        break;
                    case "jobflow":
                        DynamicObject jobFlow = entry.getDynamicObject(jobFlowProp);
                        if (Objects.isNull(jobFlow)) {
                            // 第[{0}]行[{1}]不能为空
                            this.addFatalErrorMessage(dataEntity,
                                    MessageFormat.format(ResManager.loadKDString("第[{0}]行[{1}]不能为空",
                                            "JobFlowValidator_3", "hrmp-hbp-opplugin"), seq,
                                            jobFlowProp.getDisplayName().getLocaleValue()));
                        }
                        break;
                }
                // 前序节点不能为空，开始节点除外
                if (!"start".equals(type)) {
                    // Rows of every type other than start, end rows included, must have front node
                    // ids.
                    String frontNodeIds = entry.getString("frontnodeentryids");
                    if (HRStringUtils.isEmpty(frontNodeIds)) {
                        // 第[{0}]行[{1}]不能为空
                        this.addFatalErrorMessage(dataEntity,
                                MessageFormat.format(ResManager.loadKDString("第[{0}]行[{1}]不能为空",
                                        "JobFlowValidator_3", "hrmp-hbp-opplugin"), seq,
                                        frontNodeNameProp.getDisplayName().getLocaleValue()));
                    }
                }
            } else {
                // 第[{0}]行[{1}]不能为空
                this.addFatalErrorMessage(dataEntity,
                        MessageFormat.format(ResManager.loadKDString("第[{0}]行[{1}]不能为空", "JobFlowValidator_3",
                                "hrmp-hbp-opplugin"), seq, typeProp.getDisplayName().getLocaleValue()));
            }
        }
    }

    /**
     * Each end row must name as front nodes every non-end node that no other non-end node names as
     * its front. It must not name any node that a non-end node already names. A front id that
     * breaks the second rule gives the "already another node's front" message, and a leaf left
     * unnamed gives the "missing" message.
     */
    private void checkEndNodeFrontNodeIds(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        DynamicObjectCollection flowEntries = data.getDynamicObjectCollection("hrflowentry");
        DynamicProperty frontNodeNameProp = flowEntries.getDynamicObjectType().getProperty("frontnodename");
        ComboProp typeProp = (ComboProp)flowEntries.getDynamicObjectType().getProperty("type");
        // Rows are keyed by "entryboid" with Collectors.toMap, which throws IllegalStateException
        // when two rows share a key, so entryboid values must be unique within the document.
        Map<String, DynamicObject> boIdToDyMap =
                flowEntries.stream().collect(Collectors.toMap(entry -> entry.getString("entryboid"), entry -> entry));
        for (DynamicObject entry : flowEntries) {
            String type = entry.getString("type");
            // 校验结束节点前序节点
            if ("end".equals(type)) {
                String endDisplayName = typeProp.getItemByName(type);
                int seq = entry.getInt("seq");
                // 结束节点以外的所有的节点的唯一标识
                Set<String> allNodeBoIdsExceptEnd = flowEntries.stream().filter(dy -> !"end".equals(dy.getString("type")))
                        .map(dy -> dy.getString("entryboid")).collect(Collectors.toSet());
                // 结束节点的前序节点的唯一标识
                Set<String> endFrontNodeIds = Arrays.stream(entry.getString("frontnodeentryids").split(";")).filter(HRStringUtils::isNotEmpty)
                        .collect(Collectors.toSet());
                // 除结束节点外所有节点的前序节点的唯一标识
                Set<String> allFrontNodeIdsExceptEnd = getAllFrontNodeIdsExceptEnd(flowEntries);
                // 结束节点的前序节点是否在除结束节点外所有节点的前序节点中
                Set<String> duplicateFrontNodeIds = endFrontNodeIds.stream().filter(allFrontNodeIdsExceptEnd::contains)
                        .collect(Collectors.toSet());
                if (!duplicateFrontNodeIds.isEmpty()) {
                    // 第[{0}]行[{1}]节点的[{2}]中，节点[{3}]已经是其他节点的前序节点，请修改。
                    this.addFatalErrorMessage(dataEntity,
                            MessageFormat.format(ResManager.loadKDString("第[{0}]行[{1}]节点的[{2}]中，节点[{3}]已经是其他节点的前序节点，请修改。",
                                    "JobFlowValidator_4", "hrmp-hbp-opplugin"), seq, endDisplayName,
                                    frontNodeNameProp.getDisplayName().getLocaleValue(), getNodeNames(boIdToDyMap, duplicateFrontNodeIds)));
                }
                // Example: A is the start, B and C each have front "A", and the end has front
                // "B;C". Non-end ids {A,B,C} minus non-end fronts {A} minus end fronts {B,C}
                // leaves nothing, so there is no error. With end front "B" the leftover {C} is
                // reported. With "A;B;C" the overlap check above reports A. The sets are rebuilt
                // for each end row, so these removals never reach another end row.
                allNodeBoIdsExceptEnd.removeAll(allFrontNodeIdsExceptEnd);
                allNodeBoIdsExceptEnd.removeAll(endFrontNodeIds);
                if (!allNodeBoIdsExceptEnd.isEmpty()) {
                    // 第[{0}]行[{1}]节点的[{2}]中，缺少没有被其他节点配置为前序节点的节点[{3}]，请修改。
                    this.addFatalErrorMessage(dataEntity,
                            MessageFormat.format(ResManager.loadKDString("第[{0}]行[{1}]节点的[{2}]中，缺少没有被其他节点配置为前序节点的节点[{3}]，请修改。",
                                    "JobFlowValidator_5", "hrmp-hbp-opplugin"), seq, endDisplayName,
                                    frontNodeNameProp.getDisplayName().getLocaleValue(), getNodeNames(boIdToDyMap, allNodeBoIdsExceptEnd)));
                }
            }
        }
    }

    /**
     * Returns the union of front node ids from every non-end row. The ids are split on ';' and
     * empty pieces from leading, trailing or doubled separators are dropped.
     */
    private Set<String> getAllFrontNodeIdsExceptEnd(DynamicObjectCollection entries){
        return entries.stream().filter(dy -> !"end".equals(dy.getString("type")))
                .flatMap(dy -> Arrays.stream(dy.getString("frontnodeentryids").split(";"))).filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    /**
     * Joins the display names of the given ids with commas in the set's iteration order, which is
     * not fixed. Empty names are skipped and the trailing comma is removed, so ids whose names are
     * all empty yield "".
     */
    private String getNodeNames(Map<String, DynamicObject> idToDyMap, Set<String> ids) {
        StringBuilder name = new StringBuilder();
        for (String id : ids) {
            DynamicObject dy = idToDyMap.get(id);
            String nodeName = getNodeName(dy);
            if (HRStringUtils.isNotEmpty(nodeName)) {
                name.append(nodeName).append(',');
            }
        }
        if (name.length() > 0) {
            name.deleteCharAt(name.length() - 1);
        }
        return name.toString();
    }

    /**
     * For every sub-flow row of each document, loads the referenced flow from the database and
     * starts a depth-first walk. The root's "boid" is passed as the id that closes a cycle, and
     * the row's "entryboid" is passed so that a message can point back to this row.
     */
    private void checkFlowCircularReference(List<ExtendedDataEntity> data) {
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject entity = dataEntity.getDataEntity();
            DynamicObjectCollection detailEntry = entity.getDynamicObjectCollection("hrflowentry");
            BasedataProp jobFlowProp = (BasedataProp)detailEntry.getDynamicObjectType().getProperty("jobflow");
            for (DynamicObject detail : detailEntry) {
                String type = detail.getString("type");
                if ("jobflow".equals(type)) {
                    DynamicObject jobFlow = detail.getDynamicObject("jobflow");
                    if (Objects.nonNull(jobFlow)) {
                        // The reset must come before checkReference, which reads and adds to this
                        // same field. Because of it, a sub-flow reached under one row is walked
                        // again under the next row.
                        this.visitedFlowIds = new HashSet<>();
                        this.visitedFlowIds.add(jobFlow.getLong("id"));
                        DynamicObject dbFlowDy = new HRBaseServiceHelper(jobFlowProp.getBaseEntityId())
                                .loadSingle(jobFlow.getLong("id"));
                        this.checkReference(dbFlowDy, detail.getLong("entryboid"), dataEntity, entity.getLong("boid"));
                    }
                }
            }
        }
    }

    /**
     * Recursive depth-first walk over nested sub-flows. A path stops when it reaches the root
     * boid or a sub-flow already walked for the same top-level row.
     * Each level loads one flow from the database.
     */
    private void checkReference(DynamicObject flowDy, Long firstLevelEntryBoId, ExtendedDataEntity rootEntity,
                                long firstLevelFlowBoId) {
        DynamicObjectCollection detail = flowDy.getDynamicObjectCollection("hrflowentry");
        BasedataProp jobFlowProp = (BasedataProp)detail.getDynamicObjectType().getProperty("jobflow");
        for (DynamicObject entry : detail) {
            String type = entry.getString("type");
            // 业务流程
            if ("jobflow".equals(type)) {
                DynamicObject jobFlow = entry.getDynamicObject("jobflow");
                if (Objects.nonNull(jobFlow)) {
                    long flowId = jobFlow.getLong("id");
                    // A nested sub-flow whose id equals the root's boid closes a cycle. The
                    // message goes on the root document and the walk does not descend into that
                    // flow, so a cycle through the root cannot loop.
                    if (firstLevelFlowBoId == flowId) {
                        /*[{0}]第[{1}]行[{2}]节点[{3}]存在循环依赖到当前修改的[{4}]数据,请检查*/
                        DynamicObject rootDataEntity = rootEntity.getDataEntity();
                        String detailControlApDisplayName =
                                this.getDetailControlApDisplayName(rootDataEntity.getDataEntityType().getName());
                        DynamicObjectCollection rootEntry = rootDataEntity.getDynamicObjectCollection("hrflowentry");
                        DynamicProperty rootJobFlowProp = rootEntry.getDynamicObjectType().getProperty("jobflow");
                        // The top-level row is found again in the root's entries by entryboid to
                        // get its seq and node name. If no row matches, the shorter message
                        // without a row number is used.
                        Optional<DynamicObject> first = rootEntry.stream()
                                .filter(dy -> dy.getLong("entryboid") == firstLevelEntryBoId.longValue()).findFirst();
                        String entityDisplayName =
                                rootDataEntity.getDataEntityType().getDisplayName().getLocaleValue();
                        if (first.isPresent()) {
                            DynamicObject entryDy = first.get();
                            this.addFatalErrorMessage(rootEntity,
                                    MessageFormat.format(
                                            ResManager.loadKDString("[{0}]第[{1}]行[{2}]节点[{3}]存在循环依赖到当前修改的[{4}]数据,请检查",
                                                    "JobFlowValidator_6", "hrmp-hbp-opplugin"), detailControlApDisplayName,
                                            entryDy.get("seq"), rootJobFlowProp.getDisplayName().getLocaleValue(), getNodeName(entryDy), entityDisplayName));
                        } else {
                            /*[{0}]的[{1}]节点存在循环依赖到当前修改的[{2}]数据,请检查*/
                            this.addFatalErrorMessage(rootEntity,
                                    MessageFormat.format(ResManager.loadKDString("[{0}]的[{1}]节点存在循环依赖到当前修改的[{2}]数据,请检查",
                                            "JobFlowValidator_7", "hrmp-hbp-opplugin"), detailControlApDisplayName,
                                            rootJobFlowProp.getDisplayName().getLocaleValue(), entityDisplayName));
                        }
                        continue;
                    }
                    // Set.add returns false for an id already walked under this top-level row.
                    // That ends loops that do not pass through the root and stops repeated loads
                    // of shared sub-flows.
                    if (!this.visitedFlowIds.add(flowId)) {
                        continue;
                    }
                    // Each level of recursion issues one database load, so the depth and the
                    // number of loads follow the nesting of sub-flows.
                    DynamicObject dbFlowDy = new HRBaseServiceHelper(jobFlowProp.getBaseEntityId()).loadSingle(flowId);
                    // 递归子流程查询
                    this.checkReference(dbFlowDy, firstLevelEntryBoId, rootEntity, firstLevelFlowBoId);
                }
            }
        }
    }

    /**
     * A sub-flow or job row is named by its referenced record's "name". Other rows are named by
     * the combo caption of their type, such as the start or end label. An unset reference gives
     * "".
     */
    private String getNodeName(DynamicObject entryDy) {
        String name = "";
        String type = entryDy.getString("type");
        if ("jobflow".equals(type)) {
            DynamicObject jobFlow = entryDy.getDynamicObject("jobflow");
            if (Objects.nonNull(jobFlow)) {
                name = jobFlow.getString("name");
            }
        } else if ("job".equals(type)) {
            DynamicObject job = entryDy.getDynamicObject("job");
            if (Objects.nonNull(job)) {
                name = job.getString("name");
            }
        } else {
            IDataEntityProperty property = entryDy.getDataEntityType().getProperties().get("type");
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp)property;
                name = comboProp.getItemByName(type);
            }
        }
        return name;
    }

    /**
     * Reads the runtime form metadata for the entity number and returns the localized caption of
     * the control keyed "hrflowentryap", or "" when the form has no such control. The caption
     * names the node grid in messages.
     */
    private String getDetailControlApDisplayName(String entityNumber) {
        String detailDisplayName = "";
        FormMetadata formMetadata = (FormMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
        Optional<ControlAp<?>> detailControlApOp =
                formMetadata.getItems().stream().filter(controlAp -> "hrflowentryap".equals(controlAp.getKey()))
                        .findFirst();
        if (detailControlApOp.isPresent()) {
            detailDisplayName = detailControlApOp.get().getName().getLocaleValue();
        }
        return detailDisplayName;
    }
}
