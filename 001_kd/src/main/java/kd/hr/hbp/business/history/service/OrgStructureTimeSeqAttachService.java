/*
 * Keeps a time-sequenced history of an organization structure, where each history row holds an
 * org, its parent and a '!'-joined structure long number built from struct numbers along the
 * parent chain. The add and save-and-effect paths load the earlier versions of each incoming bo
 * and keep only rows whose parent differs from an earlier version. For those rows they compute the
 * long number and level, close the earlier versions and save the new ones. Save-and-effect also
 * sends bos with no earlier version through the base modify path and copies new values into the
 * current table. It then passes old and new rows to OrgStructureLongNumberChangeFacade so that
 * dependent histories follow the long-number change.
 */
package kd.hr.hbp.business.history.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.OrgStructureLongNumberChangeFacade;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryLongNumberChangeModel;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The field names and the struct-number source come from the overridable getters below; every
 * computed long number is written to STRUCTLONGNUMBER on the history row.
 */
public class OrgStructureTimeSeqAttachService extends CompositionTimeSeqAttachService {
    private static final Log logger = LogFactory.getLog(OrgStructureTimeSeqAttachService.class);
    /**
     * Resource module passed to ResManager.loadKDString for each localized error message in this
     * class.
     */
    private static final String HRMP_HBP_BUSINESS = "hrmp-hbp-business";
    /**
     * History field for the '!'-joined structure long number, written by
     * setStructLongNumberToHisDyn and named to the long-number facade.
     */
    private static final String STRUCTLONGNUMBER = "structlongnumber";

    public OrgStructureTimeSeqAttachService() {
        super();
        // Sets the inherited isMainPart flag for every instance.
        isMainPart = true;
    }

    /**
     * Returns the same entity number whatever history entity number is passed in.
     */
    @Override
    protected String getEntityNumber(String hisEntityNumber) {
        return "haos_adminorgmdstruct";
    }

    /**
     * Field holding the org id on history and current rows, used in query filters and read through
     * HistoryEntityUtils.
     */
    protected String getMainEntityField() {
        return "org";
    }

    /**
     * Parent-org field read on history rows; modifyNewBoDataHis reads the literal "parent" instead
     * of calling this.
     */
    protected String getParentField() {
        return "parent";
    }

    /**
     * Entity number given to HRBaseServiceHelper in getOrgStructNumberMap, which means the entity
     * whose structnumber values are read.
     */
    protected String getOrgBaseInfoHisEntitNumber() {
        return "";
    }

    /**
     * Runs the base preparation first, then fills structlongnumber and level on every new-bo row
     * before it is saved.
     */
    @Override
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        super.beforeAddNewBoDataHis(hisDyList);

        List<Long> parentIds = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .map(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getParentField()))
                .collect(Collectors.toList());
        List<Long> orgIds = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .map(hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, getMainEntityField()))
                .collect(Collectors.toList());
        // 0L is a boxed Long, so this calls List.remove(Object) and drops only the first element
        // equal to 0, not the element at index 0.
        parentIds.remove(0L);

        // 设置结构长代码
        setStructLongNumberToHisDyn(orgIds, parentIds, hisDyList);
    }

    /**
     * Saves new versions only for bos whose parent differs from an earlier version; other incoming
     * rows are not saved by this method.
     */
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDynList) {
        beforeAddNewDataHis(hisDynList);

        // The whole batch stops before any write when validation reports errors.
        String errorInfo = this.getErrorInfoByMulDy(hisDynList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        // 如果父级没变，下面的变更记录就不需要变动
        List<Long> boList = hisDynList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        // Maps each bo to its bsed, the date the earlier-version lookup compares against.
        Map<Long, Date> boDateMap = this.getLongDateMap(hisDynList);
        OrgHistoryHelper historyHelper = new OrgHistoryHelper("", "");
        // 获取早于该历史记录生效的所有历史版本
        List<DynamicObject> oldHisDyList =
                historyHelper.getEntityHistoryDatasBeforeTargetDate(this.hisServiceHelper.getEntityName(), boList, boDateMap);

        List<DynamicObject> newHisDyList = new ArrayList<>();
        List<DynamicObject> updateOldHisDyList = new ArrayList<>();
        List<Long> parentIdList = new ArrayList<>();
        List<Long> orgIdList = new ArrayList<>();
        Map<Long, Long> orgParentIdMap = new HashMap<>();
        // Example: the earlier version of bo 7 has parent 3 and the incoming row for bo 7 has
        // parent 5, so the row goes to newHisDyList and the old row to updateOldHisDyList; with
        // parent 3 again, neither list changes.
        this.orgByparentOrgChanged(hisDynList, oldHisDyList, newHisDyList, updateOldHisDyList, parentIdList, orgIdList,
                orgParentIdMap);

        // Long numbers are computed only for the rows whose parent changed.
        this.setStructLongNumberToHisDyn(orgIdList, parentIdList, newHisDyList);

        DynamicObject[] oldHisDyArr = updateOldHisDyList.toArray(new DynamicObject[0]);
        // The earlier versions of those bos stop being the last version; they are written only
        // when there is at least one.
        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> oldHisDy.set("islastversion", false));
        if (oldHisDyArr.length > 0) {
            this.hisServiceHelper.update(oldHisDyArr);
        }

        // One timestamp is shared by the history and system fields of every saved row.
        Date dateNow = new Date();
        newHisDyList.forEach(hisDy -> {
            this.setHisField(hisDy, dateNow);
            this.setSysField(hisDy, dateNow);
            hisDy.set("isnewbo", false);
        });

        if (newHisDyList.size() > 0) {
            this.hisServiceHelper.save(newHisDyList.toArray(new DynamicObject[newHisDyList.size()]));
        }

        // Calls the one-argument overload; the two-argument afterAddNewDataHis declared below is a
        // separate method and is not reached from here.
        this.afterAddNewDataHis(newHisDyList);
    }

    /**
     * Nested loop over earlier versions and incoming rows. An incoming row is paired with each
     * earlier version that shares its bo, so a row can be added once for each earlier version
     * whose parent differs.
     */
    private void orgByparentOrgChanged(List<DynamicObject> hisDynList, List<DynamicObject> oldHisDyList,
                                       List<DynamicObject> newHisDyList, List<DynamicObject> updateOldHisDyList, List<Long> parentIdList,
                                       List<Long> orgIdList, Map<Long, Long> orgParentIdMap) {
        oldHisDyList.forEach(oldHisDy -> {
            Long bo = oldHisDy.getLong("bo");
            hisDynList.forEach(hisDy -> {
                Long newBo = hisDy.getLong("bo");
                if (bo.equals(newBo)) {
                    Long oldParentId = HistoryEntityUtils.getDynamicObjectFieldId(oldHisDy, getParentField());
                    Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDy, getParentField());
                    // equals is called on oldParentId, so the earlier version's parent id must not
                    // be null.
                    if (!oldParentId.equals(parentId)) {
                        newHisDyList.add(hisDy);
                        updateOldHisDyList.add(oldHisDy);
                        parentIdList.add(parentId);
                        Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(hisDy, getMainEntityField());
                        orgParentIdMap.put(orgId, parentId);
                        orgIdList.add(orgId);
                    }
                }
            });
        });
    }

    /**
     * Discard path: through updateOldHis, earlier versions get de and dedt and datastatus -1.
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
        this.saveAndEffectDataHis(hisDyList, "-1");
    }

    /**
     * Effect path: through updateOldHis, earlier versions get their end dates and datastatus 2.
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        this.saveAndEffectDataHis(hisDyList, "2");
    }

    /**
     * operateKey decides how earlier versions are closed in updateOldHis: "2" invalidates them,
     * "-1" discards them, and any other key only stamps lme and lmedt. Validation, the
     * earlier-version lookup and the struct-number computation all run before the first write.
     */
    private void saveAndEffectDataHis(List<DynamicObject> historyDynamicList, String operateKey) {
        beforeSaveAndEffectDataHis(historyDynamicList);

        //异常信息
        String errorInfo = this.getErrorInfoByMulDy(historyDynamicList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        //校验old数据版本数据是否存在
        List<Long> oldBoList = historyDynamicList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        // Loads versions of the batch's bos in datastatus 1. validateoOldHistDyArr throws if none
        // is found at all, and checkBoList is given the message for a bo whose old version does
        // not exist.
        QFilter oldHisDyFilter = new QFilter("bo", "in", oldBoList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        DynamicObject[] oldHisDyArrs = this.hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter});
        //校验bo
        this.validateoOldHistDyArr(oldBoList, oldHisDyArrs);
        this.checkBoList(oldBoList, oldHisDyArrs, "bo", ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！", "CommonTimeSeqAttachService_6", HRMP_HBP_BUSINESS));

        // Keyed by bo; Collectors.toMap throws IllegalStateException on a repeated bo, so each bo
        // may appear once per call.
        Map<Long, DynamicObject> boHisDynMap = historyDynamicList.stream()
                .collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), Function.identity()));

        // 如果父级没变，下面的变更记录就不需要变动
        List<Long> boList = historyDynamicList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        Map<Long, Date> boDateMap = this.getLongDateMap(historyDynamicList);
        OrgHistoryHelper historyHelper = new OrgHistoryHelper("", "");
        // 获取早于该历史记录生效的所有历史版本
        List<DynamicObject> oldHisDynList =
                historyHelper.getEntityHistoryDatasBeforeTargetDate(this.hisServiceHelper.getEntityName(), boList, boDateMap);

        List<DynamicObject> newHisDynList = Lists.newArrayListWithExpectedSize(oldHisDynList.size());
        List<DynamicObject> updateOldHisDyList = Lists.newArrayListWithExpectedSize(oldHisDynList.size());
        List<Long> parentIdList = Lists.newArrayListWithExpectedSize(oldHisDynList.size());
        List<Long> orgIdList = Lists.newArrayListWithExpectedSize(oldHisDynList.size());
        List<Long> newBoList = Lists.newArrayListWithExpectedSize(oldHisDynList.size());
        List<Long> oldHisBoList = Lists.newArrayListWithExpectedSize(oldHisDynList.size());
        Map<Long, Long> orgParentIdMap = new HashMap<>();
        // Works like orgByparentOrgChanged, but oldHisBoList also collects the bo of every earlier
        // version and newBoList collects the bo of each row whose parent changed.
        this.orgByParent(historyDynamicList, oldHisDynList, newHisDynList, updateOldHisDyList, parentIdList, orgIdList,
                newBoList, oldHisBoList, orgParentIdMap);

        // 修改结构长代码
        this.modifyNewBoDataHis(oldHisBoList, historyDynamicList);

        // Rows with an earlier version and a changed parent get their long numbers here; rows with
        // no earlier version were handled just above by modifyNewBoDataHis.
        this.setStructLongNumberToHisDyn(orgIdList, parentIdList, newHisDynList);

        //更新old历史版本数据
        DynamicObject[] oldHisDyns = updateOldHisDyList.toArray(new DynamicObject[0]);
        // The base hook sees the earlier versions before updateOldHis changes and writes them.
        beforeLoseEffectDataHis(oldHisDyns);

        // 更新结构类基础信息数据
        QFilter idFilter = new QFilter(this.getMainEntityField(), "in", orgIdList);
        // Current-table rows are matched on the org field against the changed orgs.
        // checkCurrentDynArr throws only when orgs were expected and no rows were loaded.
        DynamicObject[] currentDynArr = this.serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        this.checkCurrentDynArr(oldBoList, orgIdList, currentDynArr);
        // 校验正常数据是否存在
        this.checkBoList(newBoList, currentDynArr, "id",
                ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", HRMP_HBP_BUSINESS));

        // The same timestamp closes the old versions and stamps the new ones. The bo-to-ce map
        // built next also throws on a repeated bo.
        Date dateCurr = new Date();
        // ce关系bo,历史表新ce关系
        Map<Long, Long> boCeNewHisDynMap = Arrays.stream(historyDynamicList.toArray(new DynamicObject[0]))
                .collect(Collectors.toMap(newHistoryDynamic -> newHistoryDynamic.getLong("bo"),
                        newHistoryDynamic -> newHistoryDynamic.getLong("ce")));

        //更新old历史版本数据
        this.updateOldHis(operateKey, boHisDynMap, oldHisDyns, dateCurr, boCeNewHisDynMap);

        //保存new历史版本数据
        this.saveNewList(newHisDynList, dateCurr);

        //更新当前表数据
        this.updateCurrentArr(boHisDynMap, currentDynArr);

        // 历史数据发生变化，后序需要做的事情
        this.afterSaveAndEffectDataHis(newHisDynList);

        // 把父级未变的旧历史版本并入列表
        this.addNewHis(oldHisDynList, newHisDynList, newBoList);

        // 下面可以执行最新的级长代码 变更动作
        this.afterStructLongNumberChanged(updateOldHisDyList, newHisDynList, newHisDynList);
    }

    /**
     * Maps bo to bsed. Collectors.toMap throws IllegalStateException on a repeated bo and
     * NullPointerException on a null bsed.
     */
    @NotNull
    private Map<Long, Date> getLongDateMap(List<DynamicObject> historyDynamicList) {
        return historyDynamicList.stream()
                .collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), hisDy -> hisDy.getDate("bsed")));
    }

    /**
     * Logs the entity name and the joined bo list before throwing, so the failing batch can be
     * identified.
     */
    private void checkCurrentDynArr(List<Long> oldBoList, List<Long> orgIdList, DynamicObject[] currentDynArr) {
        if ((orgIdList.size() > 0) && (null == currentDynArr || currentDynArr.length == 0)) {
            logger.error(this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CommonTimeSeqAttachService_11", HRMP_HBP_BUSINESS));
        }
    }

    /**
     * Each current row is looked up in boHisDynMap by its own id, which assumes its id equals the
     * bo of its history row. The generated values replace its fields except those in
     * getSpecialIgnoreKeySet, and the id is set back afterwards so the row keeps its id.
     */
    private void updateCurrentArr(Map<Long, DynamicObject> boHisDynMap, DynamicObject[] currentDynArr) {
        Arrays.stream(currentDynArr).forEach(currentDyn -> {
            long id = currentDyn.getLong("id");
            DynamicObject hisDyn = boHisDynMap.get(id);
            DynamicObject newDyn = this.genCurrentDynamicObject(this.serviceHelper.getEntityName(), hisDyn);
            HRDynamicObjectUtils.copy(newDyn, currentDyn, this.getSpecialIgnoreKeySet());
            // 设置为之前的id，不影响组织结构基础信息的id
            currentDyn.set("id", id);
        });
        // All current rows are written in one update.
        this.serviceHelper.update(currentDynArr);
    }

    /**
     * Runs only after saveNewList and afterSaveAndEffectDataHis because it appends unchanged
     * earlier versions to the same list. Run earlier, saveNewList would give those rows new ids
     * and save them again.
     */
    private void addNewHis(List<DynamicObject> oldHisDynList, List<DynamicObject> newHisDynList,
                           List<Long> newBoList) {
        List<DynamicObject> noChangeHisDynList = Lists.newArrayListWithExpectedSize(oldHisDynList.size());
        oldHisDynList.forEach(oldHisDyn -> {
            Long oldBo = oldHisDyn.getLong("bo");
            if (!newBoList.contains(oldBo)) {
                noChangeHisDynList.add(oldHisDyn);
            }
        });

        newHisDynList.addAll(noChangeHisDynList);
    }

    /**
     * Each new version gets a freshly generated id so it is saved under its own id. It also gets
     * datastatus 1, ee copied from its own ce and eedt set to the shared time. The save runs even
     * when the list is empty.
     */
    private void saveNewList(List<DynamicObject> newHisDynList, Date dateCurr) {
        for (DynamicObject hisDy : newHisDynList) {
            this.setHisField(hisDy, dateCurr);
            this.setSysField(hisDy, dateCurr);
            hisDy.set("isnewbo", "0");
            hisDy.set("ee", hisDy.getLong("ce"));
            hisDy.set("eedt", dateCurr);
            hisDy.set("datastatus", "1");
            hisDy.set("id", this.genHistoryObjectInfoId());
            this.setActualField(hisDy, dateCurr);
        }

        this.hisServiceHelper.save(newHisDynList.toArray(new DynamicObject[newHisDynList.size()]));
    }

    /**
     * For each earlier version, the incoming row with the same bo supplies the event id and the
     * new bsed; all rows are then written in one update.
     */
    private void updateOldHis(String operateKey, Map<Long, DynamicObject> boHisDynMap, DynamicObject[] oldHisDyns,
                              Date dateCurr, Map<Long, Long> boCeNewHisDynMap) {
        for (DynamicObject oldHisDyn : oldHisDyns) {
            long bo = oldHisDyn.getLong("bo");
            DynamicObject historyDynamic = boHisDynMap.get(bo);
            Date newBsed = historyDynamic.getDate("bsed");

            long eventId = historyDynamic.getLong("ce");
            // lme gets the ce of the incoming row for the same bo, which is the same value as
            // eventId.
            oldHisDyn.set("lme", boCeNewHisDynMap.get(oldHisDyn.getLong("bo")));
            oldHisDyn.set("lmedt", dateCurr);
            // With an operateKey other than "2" or "-1", only lme and lmedt change on the row.
            if (HRStringUtils.equals(operateKey, "2")) {
                this.setInvalidDynamicObject(oldHisDyn, eventId, newBsed, dateCurr);
            } else {
                if (HRStringUtils.equals(operateKey, "-1")) {
                    this.setDiscardDynamicObject(oldHisDyn, eventId, newBsed, dateCurr);
                }
            }
        }
        this.hisServiceHelper.update(oldHisDyns);
    }

    /**
     * Output lists are filled in step: index i of newHisDynList, updateOldHisDyList, parentIdList,
     * orgIdList and newBoList all describe the same changed row.
     */
    private void orgByParent(List<DynamicObject> historyDynamicList, List<DynamicObject> oldHisDynList,
                             List<DynamicObject> newHisDynList, List<DynamicObject> updateOldHisDyList, List<Long> parentIdList,
                             List<Long> orgIdList, List<Long> newBoList, List<Long> oldHisBoList,
                             Map<Long, Long> orgParentIdMap) {
        oldHisDynList.forEach(oldHisDy -> {
            Long bo = oldHisDy.getLong("bo");
            // Added for every earlier version before the bo match, so modifyNewBoDataHis can tell
            // which incoming bos have any earlier version at all.
            oldHisBoList.add(bo);
            historyDynamicList.forEach(hisDy -> {
                Long newBo = hisDy.getLong("bo");
                if (bo.equals(newBo)) {
                    Long oldParentId = HistoryEntityUtils.getDynamicObjectFieldId(oldHisDy, this.getParentField());
                    Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDy, this.getParentField());
                    if (!oldParentId.equals(parentId)) {
                        newHisDynList.add(hisDy);
                        updateOldHisDyList.add(oldHisDy);
                        parentIdList.add(parentId);
                        Long orgId =
                                HistoryEntityUtils.getDynamicObjectFieldId(hisDy, this.getMainEntityField());
                        orgParentIdMap.put(orgId, parentId);
                        orgIdList.add(orgId);
                        newBoList.add(newBo);
                    }
                }
            });
        });
    }

    /**
     * Handles incoming rows whose bo has no earlier version. It uses the bo itself as the org id,
     * reads the literal "parent" field, fills long numbers and level, then hands only these rows
     * to the base modify.
     */
    private void modifyNewBoDataHis(List<Long> oldHisBoList, List<DynamicObject> hisDyList) {
        List<Long> orgIdList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        List<Long> parentIdList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        List<DynamicObject> newHisDyList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            if (!oldHisBoList.contains(bo)) {
                // bo, not the org field, is the key here; getOrgStructNumberMap also filters on
                // bo.
                orgIdList.add(bo);
                Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, "parent");
                parentIdList.add(parentId);
                newHisDyList.add(hisDyn);
            }
        });
        // 设置结构长代码
        this.setStructLongNumberToHisDyn(orgIdList, parentIdList, newHisDyList);
        super.modifyNewBoDataHis(newHisDyList);
    }

    /**
     * @description 组织结构结构长代码发生变化后，做相关的处理
     */
    protected void afterStructLongNumberChanged(List<DynamicObject> updateOldHisDyList,
                                                List<DynamicObject> newHisDyList, List<DynamicObject> hisDyList) {
        // The model names the handling service, this history entity, the long-number field and the
        // org field, so that the facade can pass the change on.
        HistoryLongNumberChangeModel model = new HistoryLongNumberChangeModel();
        // 服务名称
        model.setHandleService("kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService");
        // 主实体编码
        model.setHisEntityNumber(this.hisServiceHelper.getEntityName());
        // 长编码字段
        model.setLongNumberField(STRUCTLONGNUMBER);
        // 基础信息实体名称
        model.setMainEntityField(this.getMainEntityField());
        // 级联服务map
        Map<String, String> otherServiceMap = Maps.newHashMapWithExpectedSize(3);
        // 版本号和长编码字段映射
        Map<String, String> otherServiceVidField = Maps.newHashMapWithExpectedSize(3);
        // Two dependent history entities, each mapped to its service class and, in the second map,
        // to its version-id field.
        otherServiceMap.put("haos_orglongnumhis",
                "kd.hr.hbp.business.history.service.OrgLongNumberTimeSeqAttachService");
        otherServiceVidField.put("haos_orglongnumhis", "longnumbervid");
        otherServiceMap.put("haos_orgsortcodehis",
                "kd.hr.hbp.business.history.service.OrgSortCodeTimeSeqAttachService");
        otherServiceVidField.put("haos_orgsortcodehis", "sortcodevid");
        model.setOtherServiceMap(otherServiceMap);
        model.setOtherServiceVidField(otherServiceVidField);
        logger.debug("*************** afterAddNewDataHis-begin ********");
        OrgStructureLongNumberChangeFacade facade = new OrgStructureLongNumberChangeFacade(model);
        // Old and new versions go first, then the third list goes to the dependent entities. From
        // saveAndEffectDataHis the second and third arguments are the same list, which by then
        // also holds unchanged earlier versions.
        facade.batchSaveAndEffectDataHis(updateOldHisDyList, newHisDyList);
        facade.batchSaveAndEffectOtherDataHis(hisDyList);
        logger.debug("*************** afterAddNewDataHis-end ********");
    }

    /**
     * Throws when no version in datastatus 1 exists for any bo of the batch; a partial match
     * passes here and is left to checkBoList.
     */
    private void validateoOldHistDyArr(List<Long> oldBoList, DynamicObject[] oldHisDyArrs) {
        if (null == oldHisDyArrs || oldHisDyArrs.length == 0) {
            logger.error(this.hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error("bo is:" + oldBoStr);
            throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！",
                    "CommonTimeSeqAttachService_12", HRMP_HBP_BUSINESS));
        }
    }

    /**
     * Closes an earlier version. bsled becomes the incoming version's bsed, so the old business
     * period ends where the new one starts; brled and brledt store the closing time as a Date and
     * as epoch milliseconds.
     */
    private void setInvalidDynamicObject(DynamicObject oldHisDy, Long eventId, Date bsledDate,
                                         Date currentDate) {
        oldHisDy.set("lee", eventId);
        oldHisDy.set("leedt", currentDate);
        oldHisDy.set("bsled", bsledDate);
        oldHisDy.set("brled", currentDate);
        oldHisDy.set("brledt", System.currentTimeMillis());
        oldHisDy.set("datastatus", "2");
    }

    /**
     * Marks an earlier version discarded with the event id and time; its date fields are left
     * unchanged.
     */
    private void setDiscardDynamicObject(DynamicObject oldHistoryDynamic, Long eventId, Date bsled,
                                         Date currentDate) {
        oldHistoryDynamic.set("de", eventId);
        oldHistoryDynamic.set("dedt", currentDate);
        oldHistoryDynamic.set("datastatus", "-1");
    }

    /**
     * @description 历史版本数据在更新后，若有其他的事情则覆盖此方法
     */
    protected void afterAddNewDataHis(List<DynamicObject> oldHisDyList, List<DynamicObject> hisDyList) {
        logger.debug("*************** afterAddNewDataHis-begin ********");
        // Uses the three-argument facade constructor and its add path, unlike
        // afterStructLongNumberChanged, which builds a full model with dependent services.
        OrgStructureLongNumberChangeFacade facade =
                new OrgStructureLongNumberChangeFacade(this.hisServiceHelper.getEntityName(),
                        STRUCTLONGNUMBER, "kd.hr.hbp.business.history.service.OrgStructureLongNumberChangeService");
        facade.batchAddNewDataHis(oldHisDyList, hisDyList);
        logger.debug("*************** afterAddNewDataHis-end ********");
    }

    /**
     * @description 根据上级bo获取最新的级长代码，上级也在本批数据中时按本批数据推算
     */
    private Map<Long, String> getParentStructLongNumberMap(List<Long> parentIds,
                                                           Map<Long, String> orgStructNumberMap,
                                                           List<DynamicObject> hisDyList) {
        // With no parents there is nothing to query, so an empty map is returned.
        if (parentIds.size() == 0) {
            return new HashMap<>();
        }

        QFilter idFilter = new QFilter(this.getMainEntityField(), "in", parentIds);
        // Only history rows in datastatus 1 or 3 are read for the parents' stored long numbers.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "3"});
        DynamicObject[] parentInfos =
                this.hisServiceHelper.queryOriginalArray(String.join(",", STRUCTLONGNUMBER, this.getMainEntityField()),
                        new QFilter[]{idFilter, statusFilter});
        // A second row for the same parent makes Collectors.toMap throw IllegalStateException.
        Map<Long, String> parentStructLongNumberMap =
                Arrays.stream(parentInfos).collect(Collectors.toMap(
                        parentInfo -> HistoryEntityUtils.getDynamicObjectFieldId(parentInfo, this.getMainEntityField()),
                        parentInfo -> parentInfo.getString(STRUCTLONGNUMBER)));

        // The batch's own org-to-parent links; a second row for the same org makes toMap throw.
        Map<Long, Long> orgParentIdMap = Arrays.stream(hisDyList.toArray(new DynamicObject[0]))
                .collect(Collectors.toMap(
                        hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, this.getMainEntityField()),
                        hisDyn -> HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, this.getParentField())));

        parentIds.forEach(parentId -> {
            // A parent is recomputed when no stored long number was found or when it is itself in
            // the batch. Example: the batch has org 20 under 10 and org 10 under 5, the stored
            // long number of 5 is "A!B", and the struct numbers are 10 "C" and 20 "D"; parent 10
            // becomes "A!B!C" and parent 5 keeps "A!B".
            if (parentStructLongNumberMap.get(parentId) == null || orgParentIdMap.containsKey(parentId)) {
                String parentStructLongNumber =
                        this.getParetStructLongNumber(parentId, orgParentIdMap, parentStructLongNumberMap,
                                orgStructNumberMap, 0);
                parentStructLongNumberMap.put(parentId, parentStructLongNumber);
            }
        });

        return parentStructLongNumberMap;
    }

    /**
     * Walks up orgParentIdMap from orgId, joining struct numbers with '!', until it reaches a
     * parent that has a stored long number and is not itself in the batch.
     */
    private String getParetStructLongNumber(Long orgId, Map<Long, Long> orgParentIdMap,
                                            Map<Long, String> parentStructLongNumberMap, Map<Long, String> orgStructNumberMap, int level) {
        // level counts recursion depth from 0, so at most 16 calls are made; a cycle in the
        // batch's parent links also ends here.
        if (level > 15) {
            logger.error("max level, root structnumber can not find!");
            throw new KDBizException(
                    ResManager.loadKDString("上下级关系有误！", "OrgStructureTimeSeqAttachService_1", HRMP_HBP_BUSINESS));
        }

        Long parentId = orgParentIdMap.get(orgId);

        String structNumber = orgStructNumberMap.get(orgId);
        // Every org on the walked chain needs a struct number, but orgStructNumberMap holds only
        // the ids the caller passed in. A parent outside the batch with no stored long number
        // therefore ends here.
        if (structNumber == null) {
            logger.error("no structnumber with orgId: " + orgId);
            throw new KDBizException(
                    ResManager.loadKDString("上下级关系有误！", "OrgStructureTimeSeqAttachService_1", HRMP_HBP_BUSINESS));
        }

        String parentStructLongNumber = parentStructLongNumberMap.get(parentId);

        // The parent's stored value is also skipped when the parent is in the batch, since its own
        // parent may be changing.
        if (HRStringUtils.isEmpty(parentStructLongNumber) || orgParentIdMap.containsKey(parentId)) {
            parentStructLongNumber = this.getParetStructLongNumber(parentId, orgParentIdMap, parentStructLongNumberMap,
                    orgStructNumberMap, level + 1);
        }

        // Example: parent long number "A!B" and struct number "C" give "A!B!C".
        return parentStructLongNumber + "!" + structNumber;
    }

    /**
     * Reads structnumber by bo from the entity named by getOrgBaseInfoHisEntitNumber, using rows
     * in datastatus 1 or 3; a bo with two such rows makes toMap throw.
     */
    private Map<Long, String> getOrgStructNumberMap(List<Long> orgIds) {
        if (orgIds.size() == 0) {
            return new HashMap<>();
        }

        QFilter idFilter = new QFilter("bo", "in", orgIds);

        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "3"});
        // A local helper shadows the serviceHelper field for this query only.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getOrgBaseInfoHisEntitNumber());
        DynamicObject[] orgInfos = serviceHelper.query("structnumber, bo, number",
                new QFilter[]{idFilter, statusFilter});
        return Arrays.stream(orgInfos).collect(Collectors.toMap(orgInfo -> orgInfo.getLong("bo"),
                        orgInfo -> orgInfo.getString("structnumber")));
    }

    /**
     * Continuing the example, org 20 gets "A!B!C" + "!" + "D" = "A!B!C!D" with level 4, and org 10
     * gets "A!B!C" with level 3.
     */
    private void setStructLongNumberToHisDyn(List<DynamicObject> hisDyList,
                                             Map<Long, String> parentStructLongNumberMap, Map<Long, String> orgStructNumberMap) {
        hisDyList.forEach(hisDyn -> {
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, this.getParentField());
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(hisDyn, this.getMainEntityField());
            String structLongNumber = "";
            // The org with id 100000 takes its own struct number alone, with no parent prefix.
            if (orgId.equals(100000L)) {
                structLongNumber = orgStructNumberMap.get(orgId);
            } else {
                structLongNumber = parentStructLongNumberMap.get(parentId) + "!"
                        + orgStructNumberMap.get(orgId);
            }
            hisDyn.set(STRUCTLONGNUMBER, structLongNumber);
            String[] structLongNumbers = HRStringUtils.split(structLongNumber, "!");
            // level is the count of '!'-separated segments: "A!B!C" gives 3.
            hisDyn.set("level", structLongNumbers.length);
        });
    }

    /**
     * Returns a new empty list for any input, so no bo is ever reported.
     */
    @Override
    public List<Long> checkSEDataHisExists(List<DynamicObject> hisDynamicObjectList) {
        return new ArrayList<>();
    }

    /**
     * Fields kept on current rows when updateCurrentArr copies the generated values over them.
     */
    @Override
    protected Set<String> getSpecialIgnoreKeySet() {
        Set<String> keySet = new HashSet<>();
        keySet.add("sortcode");
        keySet.add("fullname");
        keySet.add("longnumber");
        return keySet;
    }

    /**
     * Used by the add, save-and-effect and modify paths. Struct numbers are loaded first because
     * parent long numbers are derived from them, and then each row in hisDynList is filled.
     */
    protected void setStructLongNumberToHisDyn(List<Long> orgIdList, List<Long> parentIdList,
                                               List<DynamicObject> hisDynList) {
        Map<Long, String> orgStructNumberMap = this.getOrgStructNumberMap(orgIdList);
        Map<Long, String> parentStructLongNumberMap =
                this.getParentStructLongNumberMap(parentIdList, orgStructNumberMap, hisDynList);
        this.setStructLongNumberToHisDyn(hisDynList, parentStructLongNumberMap, orgStructNumberMap);
    }
}
