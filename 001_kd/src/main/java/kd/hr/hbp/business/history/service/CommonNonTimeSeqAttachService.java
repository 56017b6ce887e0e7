/*
 * Keeps a history table and a current table of a business object in step. Each batch method checks
 * the incoming history rows with getErrorInfoByMulDy, stamps them, and saves or updates them
 * through hisServiceHelper. The effect paths then rebuild the matching current rows through
 * serviceHelper, where the history field bo equals the current id. Rows for a new bo carry isnewbo
 * true and later versions false, so the add, discard and effect calls for one event list must come
 * from the matching group of methods. When a later version takes effect, the old rows with
 * datastatus "1" for the same bo are loaded, checked and set to "-2" before the new rows are
 * written.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 基于非时间序列的业务对象历史数据操作进行封装，提供多操作节点调用
 */
public class CommonNonTimeSeqAttachService extends AbstractAttachService {

    /**
     * Resource project name passed to each ResManager.loadKDString call here, so all messages here
     * come from one bundle.
     */
    private static final String HRMP_HBP_BUSINESS = "hrmp-hbp-business";
    private static final Log logger = LogFactory.getLog(CommonNonTimeSeqAttachService.class);
    /**
     * Log template filled with the comma-joined event ids and then the bo ids, e.g. "eventId
     * in:7,8,bo in:100,101", formatted with Locale.ROOT.
     */
    private static final String EVENT_ID_IN_S_BO_IN_S = "eventId in:%s,bo in:%s";

    /**
     * Localized message for a bo that has no row in the current table; both effect paths use it
     * for the empty check and for checkBoList.
     */
    private String getCommonBoSeo() {
        return ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！",
                "CommonNonTimeSeqAttachService_8", HRMP_HBP_BUSINESS);
    }

    @Override
    public void batchAddNewBoDataHis(final List<DynamicObject> hisDynList) {
        // The subclass hook runs before validation, so rows it fills or adjusts are the ones the
        // checks see.
        this.beforeAddNewBoDataHis(hisDynList);

        //通用校验
        String errorInfo = this.getErrorInfoByMulDy(hisDynList);
        // Validation joins all problems into one string; an empty string means the batch passed.
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        // One timestamp for the whole batch, so every row gets the same history and system dates.
        Date dateNow = new Date();
        hisDynList.forEach(hisDy -> {
            this.setHisField(hisDy, dateNow);
            this.setSysField(hisDy, dateNow);
            // Marks the rows as first versions of a new bo; batchDiscardBoDataHis and
            // batchEffectBoDataHis select only such rows.
            hisDy.set("isnewbo", Boolean.TRUE);
        });
        // Only the history table is written; the current table is filled later by
        // batchEffectBoDataHis.
        hisServiceHelper.save(hisDynList.toArray(new DynamicObject[hisDynList.size()]));
    }

    @Override
    public void batchSaveAndEffectBoDataHis(final List<DynamicObject> hisDynList) {
        // Same hook and checks as batchAddNewBoDataHis, but this path also takes effect within the
        // same call.
        this.beforeAddNewBoDataHis(hisDynList);

        String errorMessage = this.getErrorInfoByMulDy(hisDynList);
        if (!HRStringUtils.isEmpty(errorMessage)) {
            throw new KDBizException(errorMessage);
        }

        final Date dateCurr = new Date();
        //1、插入历史表数据
        hisDynList.forEach(hisDyn -> {
            this.setHisField(hisDyn, dateCurr);
            this.setSysField(hisDyn, dateCurr);

            // 给结束版本和生效结束日期赋值
            hisDyn.set("ee", hisDyn.getLong("ce"));
            hisDyn.set("eedt", dateCurr);
            hisDyn.set("datastatus", "1");
            // Each history row gets a fresh id; the current row built from it below has its id
            // replaced by bo.
            hisDyn.set("id", genHistoryObjectInfoId());

            setActualField(hisDyn, dateCurr);
        });
        hisServiceHelper.save(hisDynList.toArray(new DynamicObject[hisDynList.size()]));

        //2.当前表更新数据
        DynamicObjectCollection currentColl = new DynamicObjectCollection();
        hisDynList.forEach(hisDyn -> {
            // Current rows are built from the history rows just stamped, so they carry those
            // fields; the id is then set to bo, because the current table is keyed by business
            // object.
            DynamicObject currentDyn = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDyn);
            currentDyn.set("id", hisDyn.get("bo"));
            currentColl.add(currentDyn);
        });

        // save rather than update, since these bos have no current row yet.
        serviceHelper.save(currentColl);
    }

    @Override
    public void batchAddNewDataHis(final List<DynamicObject> hisDynList) {
        this.beforeAddNewDataHis(hisDynList);

        //通用校验
        String errMsg = this.getErrorInfoByMulDy(hisDynList);
        if (!HRStringUtils.isEmpty(errMsg)) {
            throw new KDBizException(errMsg);
        }

        //修改历史表有效版本数据
        List<Long> boList = hisDynList.stream().map(dy -> dy.getLong("bo")).collect(Collectors.toList());
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        QFilter oldHisDyFilter = new QFilter("bo", "in", boList);

        // An empty result is accepted here: nothing is flagged and the new rows are still saved.
        DynamicObject[] oldHisDynArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{dataStatusFilter, oldHisDyFilter});
        Arrays.stream(oldHisDynArr).forEach(dyn -> dyn.set("islastversion", Boolean.FALSE));
        hisServiceHelper.update(oldHisDynArr);

        Date dateNow = new Date();

        //保存历史表数据
        hisDynList.forEach(dy -> {
            this.setHisField(dy, dateNow);
            this.setSysField(dy, dateNow);
            // Rows with isnewbo false are the ones batchDiscardDataHis and batchEffectDataHis
            // select.
            dy.set("isnewbo", Boolean.FALSE);
        });
        hisServiceHelper.save(hisDynList.toArray(new DynamicObject[hisDynList.size()]));
    }

    @Override
    public void batchDiscardBoDataHis(final List<Long> eventIds) {
        // Rows are found by their creating event; the isnewbo true filter keeps rows for existing
        // bos out of this discard.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", Boolean.TRUE);

        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{boFilter, newHisDyFilter});
        // "-1" marks the discarded rows; nothing is deleted and the current table is not touched.
        Arrays.stream(newHisDyArr).forEach(dy -> dy.set("datastatus", "-1"));

        hisServiceHelper.update(newHisDyArr);
    }

    @Override
    public void batchDiscardDataHis(final List<Long> eventIdList) {
        QFilter newHisDynamicFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", Boolean.FALSE);

        // Only later-version rows of the events are discarded here.
        DynamicObject[] newHisDynamicArray = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDynamicFilter, boFilter});

        //废弃历史表数据
        Arrays.stream(newHisDynamicArray).forEach(dynamic -> dynamic.set("datastatus", "-1"));
        hisServiceHelper.update(newHisDynamicArray);

        //将历史表有效版本重新标记为最新版本
        List<Long> boList = Arrays.stream(newHisDynamicArray).map(dynamic -> dynamic.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDynamicFilter = new QFilter("bo", "in", boList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");

        DynamicObject[] oldHisDynamicArray = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDynamicFilter, dataStatusFilter});
        // Sets back the flag that batchAddNewDataHis cleared, so the still-valid version is marked
        // as the latest again.
        Arrays.stream(oldHisDynamicArray).forEach(dynamic -> dynamic.set("islastversion", Boolean.TRUE));
        hisServiceHelper.update(oldHisDynamicArray);
    }

    @Override
    public void batchEffectBoDataHis(final List<Long> eventIdList) {
        // Selects rows of the events that are new-bo rows and pass the schedule-effect filter from
        // HRHistoryHelper.
        QFilter newHisDynamicFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFilter = new QFilter("isnewbo", "=", Boolean.TRUE);
        newHisDynamicFilter.and(boFilter);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDynamicFilter.and(seFilter);

        // boFilter is passed again next to the combined filter; both must hold.
        DynamicObject[] newhisDynamicArray = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{boFilter, newHisDynamicFilter});

        //更新历史表
        this.updateNewHisDy(newhisDynamicArray);

        //更新当前表
        DynamicObjectCollection CurrCollection = new DynamicObjectCollection();
        // Each effected history row becomes a new current row whose id is its bo, and all of them
        // are saved in one batch.
        for (DynamicObject hisDyamic : newhisDynamicArray) {
            DynamicObject currentDynamic = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), hisDyamic);
            currentDynamic.set("id", hisDyamic.get("bo"));
            CurrCollection.add(currentDynamic);
        }

        serviceHelper.save(CurrCollection);
    }

    @Override
    public void batchEffectDataHis(final List<Long> eventIds) {

        // Loads later-version rows of the events that pass the schedule-effect filter.
        DynamicObject[] newHisDynamicArr = this.getDynamicObjects(eventIds);
        // Collectors.toMap throws IllegalStateException if two rows share a bo, so one event list
        // can effect at most one new version per bo.
        Map<Long, Long> boCeNewHisDynamicMap = Arrays.stream(newHisDynamicArr)
                .collect(Collectors.toMap(
                        newHisDynamic -> newHisDynamic.getLong("bo"),
                        newHisDynamicObject -> newHisDynamicObject.getLong("ce")));

        List<Long> boIdList = Arrays.stream(newHisDynamicArr).map(dynamicObject -> dynamicObject.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", boIdList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");

        // Old versions are loaded before updateNewHisDy sets the new rows to "1", so this query
        // returns only versions that were valid before this call.
        DynamicObject[] oldHisDynamicArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter, dataStatusFilter});
        // With no valid version there is nothing to supersede; the ids are logged and the call
        // fails before any write.
        if (oldHisDynamicArr == null || oldHisDynamicArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");

            String boIdInfo = StringUtils.join(boIdList.toArray(), ',');
            String ceInfo = StringUtils.join(eventIds.toArray(), ',');
            logger.error(String.format(Locale.ROOT, EVENT_ID_IN_S_BO_IN_S, ceInfo, boIdInfo));
            throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！",
                    "CommonNonTimeSeqAttachService_1", HRMP_HBP_BUSINESS));
        }
        // Fails if any bo in the batch lacks a valid old version, e.g. bos 100 and 101 with a
        // valid row only for 100 logs 101 and throws.
        this.checkBoList(boIdList, oldHisDynamicArr, "bo",
                ResManager.loadKDString("该bo失效的数据版本不存在，请检查数据！",
                        "CommonNonTimeSeqAttachService_2", HRMP_HBP_BUSINESS));

        QFilter idFieldFilter = new QFilter("id", "in", boIdList);
        // Current rows are looked up by id, which equals the history bo.
        DynamicObject[] currentDynamicArray = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFieldFilter});
        if (currentDynamicArray == null || currentDynamicArray.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");

            StringUtils.join(eventIds.toArray(), ',');
            StringUtils.join(boIdList.toArray(), ',');
            throw new KDBizException(this.getCommonBoSeo());
        }
        // Each bo must also have a current row; every check runs before the first update, so a
        // failed check writes nothing.
        this.checkBoList(boIdList, currentDynamicArray, "id", this.getCommonBoSeo());

        // Old versions get lde set to the new row's ce for their bo and datastatus "-2".
        this.updateOldDy(boCeNewHisDynamicMap, oldHisDynamicArr);

        // 更新历史表新数据
        updateNewHisDy(newHisDynamicArr);

        // Current rows are overwritten last, from the new history rows.
        this.updateCurrentDy(newHisDynamicArr, currentDynamicArray);


    }

    /**
     * Matches rows whose ce is in the events, whose isnewbo is false, and that pass the
     * schedule-effect filter.
     */
    private DynamicObject[] getDynamicObjects(List<Long> eventIds) {
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", Boolean.FALSE);
        newHisDyFilter.and(boFilter);
        QFilter seFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDyFilter.and(seFilter);

        return hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter, boFilter});
    }

    /**
     * One time for the batch: each row's end version becomes its own ce and its end date becomes
     * that time, then it gets status "1" and the actual fields from setActualField.
     */
    private void updateNewHisDy(DynamicObject[] newHisDynamicArr) {
        Date dateNow = new Date();
        Arrays.stream(newHisDynamicArr).forEach(dy -> {
            dy.set("ee", dy.getLong("ce"));
            dy.set("eedt", dateNow);
            dy.set("datastatus", "1");
            setActualField(dy, dateNow);
        });
        hisServiceHelper.update(newHisDynamicArr);
    }

    /**
     * 更新历史表失效数据
     */
    private void updateOldDy(Map<Long, Long> boCeNewHisDynamicMap, DynamicObject[] oldHisDynamicArr) {
        // Every old row was loaded by the bos of the new rows, so the lookup finds a ce for each;
        // e.g. the old row of bo 100, superseded by event 502, gets lde 502.
        Arrays.stream(oldHisDynamicArr).forEach(dy -> {
            long bo = dy.getLong("bo");
            dy.set("lde", boCeNewHisDynamicMap.get(bo));
            dy.set("datastatus", "-2");
        });
        hisServiceHelper.update(oldHisDynamicArr);
    }

    /**
     * 更新当前表数据
     */
    private void updateCurrentDy(DynamicObject[] newHisDynamicArr, DynamicObject[] currentDynamicArray) {
        // For each new history row, scans the current rows for the one whose id equals its bo,
        // builds a current object from the history row and copies it onto that loaded row.
        Arrays.stream(newHisDynamicArr).forEach(hisDy ->
                Arrays.stream(currentDynamicArray).filter(curDy -> hisDy.getLong("bo") == curDy.getLong("id")).forEach(curDy -> {
                    DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(),
                            hisDy);
                    HRDynamicObjectUtils.copy(newDy, curDy);
                    // The id is set back after the copy so the update targets the existing current
                    // row.
                    curDy.set("id", hisDy.getLong("bo"));
                }));
        // update rather than save, since these current rows already exist.
        serviceHelper.update(currentDynamicArray);
    }

    @Override
    public void batchSaveAndEffectDataHis(final List<DynamicObject> hisDynList) {
        //通用校验
        String errorInfo = this.getErrorInfoByMulDy(hisDynList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        // Bos that already have a pending scheduled version are refused, because this path makes
        // the new version take effect at once.
        List<Long> schBoList = this.checkSEDataHisExists(hisDynList);
        if (schBoList != null && schBoList.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis checkSEDataHisExists ERROR!");
            String boIdStr = StringUtils.join(schBoList.toArray(), ',');
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！",
                    "CommonNonTimeSeqAttachService_0", HRMP_HBP_BUSINESS));
        }

        //1.失效历史表有效数据，更新当前生效的
        List<Long> boList = hisDynList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        // Same old-version and current-row checks as batchEffectDataHis, all run before any write.
        QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");

        oldHisDyFilter.and(dataStatusFilter);
        DynamicObject[] oldHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter});

        List<Long> hisDyCe = hisDynList.stream().map(hisDy -> hisDy.getLong("ce")).collect(Collectors.toList());
        if (oldHisDyArr == null || oldHisDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
            StringUtils.join(boList.toArray(), ',');
            StringUtils.join(hisDyCe.toArray(), ',');
            throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！",
                    "CommonNonTimeSeqAttachService_1", HRMP_HBP_BUSINESS));
        }
        this.checkBoList(boList, oldHisDyArr, "bo",
                ResManager.loadKDString("该bo失效的数据版本不存在，请检查数据！",
                        "CommonNonTimeSeqAttachService_2", HRMP_HBP_BUSINESS));

        QFilter idFilter = new QFilter("id", "in", boList);
        DynamicObject[] currentDynArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        if (currentDynArr == null || currentDynArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            StringUtils.join(hisDyCe.toArray(), ',');
            StringUtils.join(boList.toArray(), ',');
            throw new KDBizException(this.getCommonBoSeo());
        }
        this.checkBoList(boList, currentDynArr, "id", this.getCommonBoSeo());

        // Returns its timestamp, so saveHis stamps the new rows with the same time the old rows
        // got as lmedt.
        Date dateCurr = this.updateOldDyArr(hisDynList, oldHisDyArr);

        // 保存历史数据
        saveHis(hisDynList, dateCurr);

        // 更新当前表最新数据
        updateCurrentArr(hisDynList, currentDynArr);
    }

    @NotNull
    private Date updateOldDyArr(List<DynamicObject> hisDynList, DynamicObject[] oldHisDyArr) {
        // toMap throws IllegalStateException on a duplicate bo, so the batch may hold only one row
        // per bo.
        Map<Long, Long> hisDynBoCeMap = hisDynList.stream().collect(Collectors.toMap(
                hisDyn -> hisDyn.getLong("bo"),
                hisDyn -> hisDyn.getLong("ce")));

        Date dateCurr = new Date();
        // Each valid old row records the new event as both lme and lde, e.g. a new row with bo 100
        // and ce 502 sets both to 502, and the old row becomes "-2".
        Arrays.stream(oldHisDyArr).forEach(oldHisDyn -> {
                    long boId = oldHisDyn.getLong("bo");
                    oldHisDyn.set("lme", hisDynBoCeMap.get(boId));
                    oldHisDyn.set("lmedt", dateCurr);
                    oldHisDyn.set("lde", hisDynBoCeMap.get(boId));
                    oldHisDyn.set("datastatus", "-2");
                }
        );
        hisServiceHelper.update(oldHisDyArr);
        return dateCurr;
    }

    private void saveHis(List<DynamicObject> hisDynList, Date dateCurr) {
        hisDynList.forEach(hisDyn -> {
            this.setHisField(hisDyn, dateCurr);
            this.setSysField(hisDyn, dateCurr);
            // 给结束版本和生效结束日期赋值
            hisDyn.set("isnewbo", "0");
            hisDyn.set("ee", hisDyn.get("ce"));
            hisDyn.set("eedt", dateCurr);
            hisDyn.set("datastatus", "1");
            // New history id; the current rows stay keyed by bo.
            hisDyn.set("id", genHistoryObjectInfoId());
            this.setActualField(hisDyn, dateCurr);
        });

        hisServiceHelper.save(hisDynList.toArray(new DynamicObject[hisDynList.size()]));
    }

    /**
     * 更新当前表最新数据
     */
    private void updateCurrentArr(List<DynamicObject> hisDynList, DynamicObject[] currentDynArr) {
        // Keyed by bo. Every current row was loaded by these bos, so each one finds its history
        // row.
        Map<Long, DynamicObject> hisDyBoMap = hisDynList.stream().collect(Collectors.toMap(hisDyn -> hisDyn.getLong("bo"),
                Function.identity()));
        Arrays.stream(currentDynArr).forEach(currentDy -> {
            long currentId = currentDy.getLong("id");
            DynamicObject newDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(),
                    hisDyBoMap.get(currentId));

            // Copies the generated values onto the loaded row, then sets its id back so the update
            // hits the same record.
            HRDynamicObjectUtils.copy(newDy, currentDy);
            currentDy.set("id", currentId);
        });
        serviceHelper.update(currentDynArr);
    }

    /**
     * Adds one message for a null or empty list. Otherwise the loop stops at the first row with a
     * zero bo or ce, so at most one of those two messages is added, and the rows must all share
     * one entity name.
     */
    protected String getErrorInfoByMulDy(List<DynamicObject> hisDyList) {
        List<String> errorInfoList = new ArrayList<>();
        if (hisDyList == null || hisDyList.size() == 0) {
            errorInfoList.add(ResManager.loadKDString("数据不能为空！",
                    "CommonNonTimeSeqAttachService_4", HRMP_HBP_BUSINESS));
        } else {
            for (DynamicObject hisDy : hisDyList) {
                if (hisDy.getLong("bo") == 0) {
                    errorInfoList.add(ResManager.loadKDString("所有数据版本对应的业务版本不能为空！",
                            "CommonNonTimeSeqAttachService_5", HRMP_HBP_BUSINESS));
                    break;
                }
                if (hisDy.getLong("ce") == 0) {
                    errorInfoList.add(ResManager.loadKDString("所有数据版本创建事务不能为空！",
                            "CommonNonTimeSeqAttachService_6", HRMP_HBP_BUSINESS));
                    break;
                }
            }
            List<String> repeatData = hisDyList.stream().map(dy -> dy.getDynamicObjectType().getName()).distinct().collect(Collectors.toList());
            if (repeatData.size() != 1) {
                errorInfoList.add(ResManager.loadKDString("所有历史数据必须来自同一实体！",
                        "CommonNonTimeSeqAttachService_7", HRMP_HBP_BUSINESS));
            }
        }

        // Subclass errors from getBizErrorInfo are added even when the list was null or empty.
        StringBuilder errorInfo = new StringBuilder();
        this.appendErrorInfo(hisDyList, errorInfoList, errorInfo);

        return errorInfo.toString();
    }

    /**
     * 组装错误信息
     */
    private void appendErrorInfo(List<DynamicObject> hisDyList, List<String> errorInfoList, StringBuilder errorInfo) {
        List<String> bizErrorInfoList = this.getBizErrorInfo(hisDyList);
        // 错误信息合并
        if (bizErrorInfoList != null && bizErrorInfoList.size() > 0) {
            errorInfoList.addAll(bizErrorInfoList);
        }
        //合并错误信息
        if (errorInfoList.size() > 0) {
            int size = errorInfoList.size();
            for (int i = 0; i < size; i++) {
                // Numbered from 0, one message per line, e.g. two errors give "(0)first" and
                // "(1)second", each followed by the line separator.
                errorInfo.append('(').append(i).append(')').append(errorInfoList.get(i)).append(System.lineSeparator());
            }
        }
    }

    private void checkBoList(List<Long> oldBoList, DynamicObject[] currentDynArr, String rfName, String errMsg) {
        // Collects field rfName of the loaded rows; any expected id missing from them is logged
        // and fails the call. Duplicates in the expected list do no harm.
        List<Long> currentIdList = Arrays.stream(currentDynArr).map(currentDy -> currentDy.getLong(rfName)).collect(Collectors.toList());
        List<Long> diffIdAndBo = oldBoList.stream().filter(oldBo -> !currentIdList.contains(oldBo)).collect(Collectors.toList());
        if (diffIdAndBo != null && diffIdAndBo.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " checkBoList currentDyArr ERROR!");
            String boIdStr = StringUtils.join(diffIdAndBo.toArray(), ',');
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(errMsg);
        }
    }

    /**
     * 新增bo数据前的扩展点，默认不做处理
     */
    protected void beforeAddNewBoDataHis(final List<DynamicObject> hisDyList) {
    }

    /**
     * Hook run before validation in batchAddNewDataHis; it does nothing by default.
     */
    protected void beforeAddNewDataHis(final List<DynamicObject> hisDyList) {
    }

}
