/*
 * Keeps time-sequenced history versions of each bo in step with its current-data rows: history
 * records are written through hisServiceHelper, and the current table is written through
 * serviceHelper, keyed by the bo id. Each batch operation follows the same path. It runs an
 * overridable before-hook, checks the input with getErrorInfoByMulDy, stamps the records with one
 * shared Date, saves or updates them, and then runs an after-hook. A version moves through
 * datastatus values: "3" temporarily saved, "0" pending, "1" effective, "2" lost effect, "-1"
 * discarded and "-2" not effective. When a new version becomes effective, the previous effective
 * version of the same bo is closed and the current row is overwritten from the new version. The
 * inherited isMainPart flag decides whether current rows are saved or updated, and whether finding
 * nothing to discard or effect throws or only logs.
 */
package kd.hr.hbp.business.history.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 时间序列子分录服务
 */
public class CompositionTimeSeqAttachService extends CompositionAttachService {

    private static final Log logger = LogFactory.getLog(CompositionTimeSeqAttachService.class);
    // 资源文件路径
    private static final String HRMP_HBP_BUSINESS = "hrmp-hbp-business";
    /**
     * Field keys stamped whenever a version stops being effective: BRLED receives a Date and
     * BRLEDT a long millisecond value.
     */
    private static final String BRLED = "brled";
    private static final String BRLEDT = "brledt";
    // 多个事件id的日志前缀
    private static final String EVENT_ID_IN = "eventId in:";
    // bo id
    private static final String BO_IS = "bo is:";
    // 多个bo id
    private static final String BO_IN = "bo in:";
    // 拼接eventid和bo的log
    private static final String EVENT_ID_IS_S_BO_IS_S = "eventId is:%s,bo is:%s";

    /**
     * Localized message from the hrmp-hbp-business resource, thrown when a bo has no effective
     * history version or, in batchEffectDataHis, no current row.
     */
    private String getBoDataNotExist() {
        return ResManager.loadKDString("该bo旧的数据版本不存在，请检查数据！","CompositionTimeSeqAttachService_0",
                HRMP_HBP_BUSINESS, new Object[0]);
    }

    /**
     * Localized message under key CompositionTimeSeqAttachService_1, thrown when current rows for
     * the requested bos cannot be loaded or, in batchEffectDataHis, when an effective version is
     * missing.
     */
    private String getCommonBoSeo() {
        return ResManager.loadKDString("新增管理员未保存，是否放弃保存？","CompositionTimeSeqAttachService_1",
            HRMP_HBP_BUSINESS, new Object[0]);
    }

    /**
     * Creates first versions for new bos as history records only; no current row is written here,
     * and datastatus is left as the caller or the inherited setters leave it.
     */
    @Override
    public void batchAddNewBoDataHis(List<DynamicObject> hisDyList) {
        // The hook runs before validation, so an override can change the list before it is
        // checked.
        this.beforeAddNewBoDataHis(hisDyList);
        // 检查传入的历史数据DynamicObject集的数据正确性
        String errorInfoByMulDy = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfoByMulDy)) {
            throw new KDBizException(errorInfoByMulDy);
        }
        // One timestamp is shared by every record in the batch, so all of them carry identical
        // times.
        Date dateNow = new Date();
        hisDyList.forEach(hisDy -> {
            setHisField(hisDy, dateNow);
            setSysField(hisDy, dateNow);
            // 新bo的数据版本
            hisDy.set("isnewbo", "1");
        });
        // Sized toArray fills the given array directly; the records are saved as new history
        // versions.
        this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        this.afterAddNewBoDataHis(hisDyList);
    }

    /**
     * Same as batchAddNewBoDataHis, except that each record is also marked datastatus "3"
     * (temporarily saved), which batchEffectBoDataHis later accepts alongside "0".
     */
    @Override
    public void batchSaveNewBoDataHis(List<DynamicObject> hisDyList) {
        this.beforeAddNewBoDataHis(hisDyList);
        // 检查传入的历史数据DynamicObject集的数据正确性
        String errorInfoByMulDy = this.getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfoByMulDy)) {
            throw new KDBizException(errorInfoByMulDy);
        }
        Date now = new Date();
        hisDyList.forEach(object -> {
            setHisField(object, now);
            setSysField(object, now);
            // The new-bo flag is written as the string "1" here; the discard and effect queries
            // filter isnewbo with Boolean values.
            object.set("isnewbo", "1");
            // 暂存状态
            object.set("datastatus", "3");
        });

        this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        this.afterAddNewBoDataHis(hisDyList);
    }

    /**
     *
     * 时间序列子分录
     */
    @Override
    public void batchUpdateNewBoDataHis(List<DynamicObject> hisDyList) {

        // There is no input validation here. The history records are saved first, and the current
        // rows are then rebuilt from them.
        this.beforeUpdateNewBoDataHis(hisDyList);
        this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[0]));

        // 获取当前bo列表
        List<Long> boList = Lists.newArrayListWithExpectedSize(hisDyList.size());
        // 获取bo与历史数据的对应关系
        Map<Long, DynamicObject> boHisDyMap = Maps.newHashMapWithExpectedSize(hisDyList.size());
        // If two records share a bo, the later one wins in boHisDyMap, while boList keeps both
        // ids; the IN filter still matches each row once.
        hisDyList.forEach(hisDyn -> {
            Long bo = hisDyn.getLong("bo");
            boHisDyMap.put(bo, hisDyn);
            boList.add(bo);
        });

        QFilter idFilter = new QFilter("id", QCP.in, boList);
        // Loads the current rows whose primary key equals a bo id; a bo without a current row is
        // skipped silently by the loop below.
        DynamicObject[] currentDyArr =
            this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});

        // 用历史数据更新当前数据
        Arrays.stream(currentDyArr).forEach(currentDy -> {
            long id = currentDy.getLong("id");
            DynamicObject hisDy = boHisDyMap.get(id);
            DynamicObject newDy =
                this.genCurrentDynamicObject(this.serviceHelper.getEntityName(), hisDy);
            // The copy runs from the generated row into the loaded one, and id is set back
            // afterwards so the loaded row keeps the bo as its key.
            HRDynamicObjectUtils.copy(newDy, currentDy);
            currentDy.set("id", Long.valueOf(id));
        });

        // 保存当前数据
        this.serviceHelper.save(currentDyArr);

    }

    /**
     * 保存并生效bo
     * 
     * @param hisDynList
     *            bo历史数据实体DynamicObject
     */
    @Override
    public void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDynList) {

        // Creates and immediately activates first versions for new bos. It writes both the history
        // records and the current rows, with no pending stage.
        this.beforeAddNewBoDataHis(hisDynList);


        // 检查传入的历史数据DynamicObject集的数据正确性
        String errorInfo = this.getErrorInfoByMulDy(hisDynList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        // Called after validation but before any record is stamped or saved.
        this.checkPreparEffectDateBeforeEffectDataHis(hisDynList.toArray(new DynamicObject[0]));
        Date dateNow = new Date();

        hisDynList.forEach(hisDyn -> {
            this.setHisField(hisDyn, dateNow);
            this.setSysField(hisDyn, dateNow);
            hisDyn.set("isnewbo", "1");
            // The creating event also becomes the effecting event (ee = ce), and the effect times
            // eedt, bred and bredt all take the shared now.
            hisDyn.set("ee", Long.valueOf(hisDyn.getLong("ce")));
            hisDyn.set("eedt", dateNow);
            hisDyn.set("bred", dateNow);
            hisDyn.set("bredt", Long.valueOf(dateNow.getTime()));
            hisDyn.set("datastatus", "1");
            // A fresh history id from genHistoryObjectInfoId replaces any id the caller set, so
            // history ids never equal bo ids.
            hisDyn.set("id", this.genHistoryObjectInfoId());
            // 实际生效日期
            this.setActualField(hisDyn, dateNow);
        });
        // History must be saved before the current rows are generated from the same records.
        this.hisServiceHelper.save(hisDynList.toArray(new DynamicObject[hisDynList.size()]));

        DynamicObjectCollection currentCollection = new DynamicObjectCollection();

        hisDynList.forEach(hisDy -> {
            DynamicObject currentDy =
                this.genCurrentDynamicObject(this.serviceHelper.getEntityName(), hisDy);
            // The current row's primary key is the bo, which is how every other method here finds
            // the current row for a version.
            currentDy.set("id", hisDy.get("bo"));
            currentCollection.add(currentDy);
        });
        // 主从表保存和更新
        if (this.isMainPart) {
            // The main part saves the generated rows (insert or overwrite by id); other parts only
            // update rows that already exist through SaveServiceHelper.update.
            this.serviceHelper.save(currentCollection);
        } else {
            SaveServiceHelper.update(
                currentCollection.toArray(new DynamicObject[currentCollection.size()]));
        }
        this.afterSaveAndEffectBoDataHis(hisDynList);

    }

    /**
     * 修改并生效数据
     * 
     * @param hisDyList
     *            数据历史数据实体DynamicObject
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
        // 修改数据
        this.beforeSaveAndEffectDataHis(hisDyList);
        // 检查传入的历史数据DynamicObject集的数据正确性
        String errorInfo = this.getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        // Operate "-1" discards the old effective versions instead of closing them, and true makes
        // any pending version of the same bos an error.
        this.saveAndEffectDataHis(hisDyList, "-1", true);
    }

    /**
     * 保新增数据版本
     * 
     * @param hisDyList
     *            历史数据实体DynamicObject
     */
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
        // Adds a new, not-yet-effective version for bos that already exist. The previous effective
        // versions lose their latest-version flag, but their status is unchanged.
        this.beforeAddNewDataHis(hisDyList);
        String errorInfo = this.getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        // 检查同bo是否存在待生效的数据
        List<Long> schBoLists = this.checkSEDataHisExists(hisDyList);

        // Any pending (datastatus "0") version for any listed bo aborts the whole batch before
        // anything is written.
        if ((schBoLists != null) && (schBoLists.size() > 0)) {
            // 数据库中存在待生效的数据，记录logerror
            logger.error(this.hisServiceHelper.getEntityName()
                + " batchAddNewDataHis checkSEDataHisExists ERROR!");
            String boIdStr = StringUtils.join(schBoLists.toArray(), ",");
            logger.error(BO_IN + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！","CommonTimeSeqAttachService_5",
                HRMP_HBP_BUSINESS, new Object[0]));
        }

        // 获取同一bo的历史数据实体列表
        List<Long> boLists =
            hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());

        // Loads only effective versions, because those are the ones whose latest-version flag
        // moves to the new record.
        QFilter oldHisDynFilter = new QFilter("bo", QCP.in, boLists);
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "1");
        oldHisDynFilter.and(dataStatusFilter);

        DynamicObject[] oldHisDynArr = this.hisServiceHelper
            .loadDynamicObjectArray(new QFilter[] {oldHisDynFilter});

        // This fails only when no bo in the batch has an effective version; a single bo lacking
        // one is not detected here.
        if ((oldHisDynArr == null) || (oldHisDynArr.length == 0)) {
            logger.error(this.hisServiceHelper.getEntityName()
                + " batchAddNewDataHis oldHisDyArr ERROR!");

            String boIdStr = StringUtils.join(boLists.toArray(), ",");
            logger.error(BO_IN + boIdStr);
            throw new KDBizException(this.getBoDataNotExist());
        }

        // 将旧历史数据版本的最后版本的标志位设置为否
        Arrays.stream(oldHisDynArr).forEach(oldHisDy -> {
            oldHisDy.set("islastversion", Boolean.valueOf(false));
        });

        // Old versions are updated before the new ones are saved, so for a moment no version of a
        // bo is flagged as latest.
        this.hisServiceHelper.update(oldHisDynArr);

        Date dateNow = new Date();
        hisDyList.forEach(hisDy -> {
            this.setHisField(hisDy, dateNow);
            this.setSysField(hisDy, dateNow);
            // The record is marked as a version of an existing bo, which is what
            // batchDiscardDataHis and batchEffectDataHis select on.
            hisDy.set("isnewbo", Boolean.valueOf(false));
        });

        this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));
        this.afterAddNewDataHis(hisDyList);
    }

    /**
     * 根据事务id废弃新bo的历史数据版本
     * 
     * @param eventIds
     *            事务id列表
     */
    @Override
    public void batchDiscardBoDataHis(List<Long> eventIds) {

        // Selects new-bo versions created by the given events in any status, so already effective
        // or discarded ones are marked "-1" too.
        QFilter newHisDyFilter = new QFilter("ce", QCP.in, eventIds);
        QFilter boFilter = new QFilter("isnewbo", QCP.equals, Boolean.valueOf(true));
        newHisDyFilter.and(boFilter);

        DynamicObject[] newHisDyArr = this.hisServiceHelper
            .loadDynamicObjectArray(new QFilter[] {newHisDyFilter});
        // When nothing matches, only the main part throws; other parts log at info level and
        // return without calling the after-hook.
        if ((newHisDyArr != null) && (newHisDyArr.length != 0)) {
            Arrays.stream(newHisDyArr).forEach(newHisDy -> {
                newHisDy.set("datastatus", "-1");
            });

            this.hisServiceHelper.update(newHisDyArr);
            this.afterDiscardBoDataHis(eventIds);

        } else {
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            if (this.isMainPart) {
                logger.error("{} batchDiscardBoDataHis newHisDyArr ERROR! event_id_in:{}",
                    this.hisServiceHelper.getEntityName(), eventStr);
                throw new KDBizException(ResManager.loadKDString("无可废弃的新bo的数据版本！","CommonTimeSeqAttachService_7",
                    HRMP_HBP_BUSINESS, new Object[0]));
            }
            logger.info(
                "{} batchDiscardBoDataHis newHisDyArr no new bo discarded version!"
                    + " event_id_in:{}",
                this.hisServiceHelper.getEntityName(), eventStr);
        }
    }

    /**
     * 根据事务id废弃非新bo的数据版本
     *
     * @param eventIds
     *            事务id列表
     */
    @Override
    public void batchDiscardDataHis(List<Long> eventIds) {

        // Reverses batchAddNewDataHis for the given events: the new versions are marked "-1" and
        // the effective versions of the same bos are loaded and updated.
        QFilter newHisDyFilter = new QFilter("ce", QCP.in, eventIds);
        // Only non-new-bo versions created by these events are discarded; the effective version of
        // each bo is then restored as the latest version.
        QFilter boFilter = new QFilter("isnewbo", QCP.equals, Boolean.valueOf(false));
        newHisDyFilter.and(boFilter);

        DynamicObject[] newHisDynArr = this.hisServiceHelper
            .loadDynamicObjectArray(new QFilter[] {newHisDyFilter});
        if ((newHisDynArr != null) && (newHisDynArr.length != 0)) {
            Arrays.stream(newHisDynArr).forEach(newHisDy -> {
                newHisDy.set("datastatus", "-1");
            });

            // The discards are written before the effective versions are reloaded; the reload
            // filters on status "1", so it never picks up the records just marked "-1".
            this.hisServiceHelper.update(newHisDynArr);

            // A bo appears once for each discarded version; the IN filter tolerates repeats.
            List<Long> boList = Arrays.stream(newHisDynArr)
                .map(newHisDyn -> newHisDyn.getLong("bo")).collect(Collectors.toList());

            QFilter oldHisDynFilter = new QFilter("bo", QCP.in, boList);
            QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, "1");
            oldHisDynFilter.and(datastatusFilter);

            DynamicObject[] oldHisDynArr = this.hisServiceHelper
                .loadDynamicObjectArray(new QFilter[] {oldHisDynFilter});

            // Throws only when none of the affected bos has an effective version; bos missing one
            // are not checked one by one.
            if ((oldHisDynArr == null) || (oldHisDynArr.length == 0)) {
                logger.error(this.hisServiceHelper.getEntityName()
                    + " batchDiscardDataHis oldHisDyArr ERROR!");
                String eventStr = StringUtils.join(eventIds.toArray(), ",");
                String boStr = StringUtils.join(boList.toArray(), ",");
                logger.error(EVENT_ID_IN + eventStr + "," + BO_IN + boStr);
                throw new KDBizException(this.getBoDataNotExist());
            }
            Arrays.stream(oldHisDynArr).forEach(oldHisDy -> {
                // Every effective version of the affected bos becomes the latest version again.
                oldHisDy.set("islastversion", Boolean.valueOf(true));
            });
            this.hisServiceHelper.update(oldHisDynArr);
            this.afterDiscardDataHis(eventIds);
        } else {
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            if (this.isMainPart) {
                logger.error("{} batchDiscardDataHis newHisDyArr ERROR! event_id_in:{}",
                    this.hisServiceHelper.getEntityName(), eventStr);
                throw new KDBizException(ResManager.loadKDString("无可废弃的数据版本！","CommonTimeSeqAttachService_8",
                    HRMP_HBP_BUSINESS, new Object[0]));
            }
            logger.info(
                "{} batchDiscardDataHis newHisDyArr no new bo discarded version!"
                    + " event_id_in:{}",
                this.hisServiceHelper.getEntityName(), eventStr);
        }

    }

    /**
     * 生效bo的数据版本
     * 
     * @param eventIds
     *            事务id列表
     */
    @Override
    public void batchEffectBoDataHis(List<Long> eventIds) {


        // Activates new-bo versions from the given events that are pending ("0") or temporarily
        // saved ("3"). Other statuses are ignored, so versions that are already effective are not
        // processed again.
        QFilter newHisDyFilter = new QFilter("ce", QCP.in, eventIds);
        QFilter boFilter = new QFilter("isnewbo", QCP.equals, Boolean.valueOf(true));
        newHisDyFilter.and(boFilter);
        QFilter filter1 = new QFilter("datastatus", QCP.in, new String[] {"0", "3"});
        newHisDyFilter.and(filter1);

        DynamicObject[] newHistoryDyArr = this.hisServiceHelper
            .loadDynamicObjectArray(new QFilter[] {newHisDyFilter});
        // Unlike the discard methods, an empty match throws whether or not this is the main part.
        if ((newHistoryDyArr == null) || (newHistoryDyArr.length == 0)) {
            logger.error(this.hisServiceHelper.getEntityName()
                + " batchEffectBoDataHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error(String.format(Locale.ROOT, "eventId is:%s", eventStr));
            throw new KDBizException(
                ResManager.loadKDString("不存在可生效的新bo的数据版本！","CommonTimeSeqAttachService_9",
                    HRMP_HBP_BUSINESS, new Object[0]));
        }

        // Both checks run after loading and before any field changes, so a thrown exception leaves
        // the records untouched.
        this.checkPreparEffectDateBeforeEffectDataHis(newHistoryDyArr);
        this.beforeEffectBoDataHis(newHistoryDyArr);

        Date dateNow = new Date();
        Arrays.stream(newHistoryDyArr).forEach(newHisDyn -> {
            // The creating event becomes the effecting event, matching
            // batchSaveAndEffectBoDataHis.
            newHisDyn.set("ee", Long.valueOf(newHisDyn.getLong("ce")));
            newHisDyn.set("eedt", dateNow);
            newHisDyn.set("datastatus", "1");
            this.setActualField(newHisDyn, dateNow);
        });

        // The history is updated before the current rows are touched.
        this.hisServiceHelper.update(newHistoryDyArr);

        DynamicObjectCollection currentCollection = new DynamicObjectCollection();
        // 主从表保存和更新
        if (this.isMainPart) {
            Arrays.stream(newHistoryDyArr).forEach(newHisDyn -> {
                // 当前数据的id取bo
                long bo = newHisDyn.getLong("bo");
                // The main part rebuilds each current row from the version through the static
                // HRHistoryHelper generator, with the bo as id, and saves it as a whole row.
                DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(
                    this.serviceHelper.getEntityName(), newHisDyn);
                currentDy.set("id", Long.valueOf(bo));
                currentCollection.add(currentDy);
            });
            this.serviceHelper.save(currentCollection);
        } else {
            // Other parts copy the version's fields into current rows that already exist instead
            // of creating new ones.
            updateCurrent(newHistoryDyArr, currentCollection);
        }

        this.afterEffectBoDataHis(eventIds);

    }

    /**
     * Fills currentCollection with the existing current rows, overwritten from their bo's version,
     * and updates them. Every bo must already have a current row, because the map lookup returns
     * null otherwise.
     */
    private void updateCurrent(DynamicObject[] newHistoryDyArr,
                               DynamicObjectCollection currentCollection) {
        // 子分录
        List<Long> idList = Arrays.stream(newHistoryDyArr)
                .map(dyn -> dyn.getLong("bo"))
                .collect(Collectors.toList());
        DynamicObject[] currentDyn = this.serviceHelper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("id", QCP.in, idList)});

        // Current ids are primary keys, so toMap sees no duplicate keys here.
        Map<Long, DynamicObject> currentDynMap = Arrays.stream(currentDyn)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"),
                        dyn -> dyn));

        Arrays.stream(newHistoryDyArr).forEach(newHisDyn -> {
            long bo = newHisDyn.getLong("bo");
            DynamicObject currDyn = currentDynMap.get(bo);
            Set<String> ignoreKeysSet = getIgnoreKeysSet();
            Map<String, String> transKeyMap = this.getTransKeyMap();
            // The copy skips the keys in getIgnoreKeysSet and renames fields through
            // getTransKeyMap, unlike the whole-row rebuild done for the main part.
            HRDynamicObjectUtils.copy(newHisDyn, currDyn, ignoreKeysSet, transKeyMap);
            currentCollection.add(currDyn);
        });

        // This is an update, not a save, so only rows that already exist are written.
        this.serviceHelper.update(currentCollection.toArray(
                new DynamicObject[currentCollection.size()]));
    }

    /**
     * 创建日期在bo中最后两个日期之间的数据版本并保存和生效
     * 
     * @param hisDyList
     *            历史数据实体DynamicObject
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {

        // Routes each record into one of three flows by comparing it with the bo's history version
        // at the record's bsed: close the old version and add a new one, amend in place, or insert
        // before a bo's known history.
        this.beforeSaveAndEffectDataHis(hisDyList);
        String errorInfo = this.getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        List<Long> boLists = new ArrayList<>();
        Map<Long, Date> bsedMap = new HashMap<>();
        Map<Long, List<DynamicObject>> hisDynMap = new HashMap<>();

        // Records are grouped per bo. bsedMap keeps only the last bsed seen for a bo, so the
        // lookup for a bo with several records uses that date.
        hisDyList.forEach(dynamicObject -> {
            Long bo = dynamicObject.getLong("bo");
            Date date = dynamicObject.getDate("bsed");
            boLists.add(bo);
            bsedMap.put(bo, date);
            List<DynamicObject> dynList = hisDynMap.get(bo);
            if (dynList == null) {
                dynList = Lists.newArrayListWithExpectedSize(16);
            }
            dynList.add(dynamicObject);
            hisDynMap.put(bo, dynList);
        });

        // The helper returns at most one history version per bo, found with that bo's bsed; how it
        // picks the version is decided inside the helper.
        OrgHistoryHelper orgHistoryHelper = new OrgHistoryHelper(null, null);

        Map<Long, DynamicObject> dynMap = orgHistoryHelper
            .getHistoryDatasByBoWithBsed(this.hisServiceHelper.getEntityName(), boLists, bsedMap);

        // 保存和生效的数据
        List<DynamicObject> savaAndNewDataHistoryList = new ArrayList<>();
        // 修改数据
        List<DynamicObject> modifyDataHistoryList = new ArrayList<>();
        // 修改破界数据
        List<DynamicObject> modifyNewBoDataHistoryList = new ArrayList<>();

        // Example: the old version is effective ("1") with bsed 1000 ms. A record with bsed 2000
        // goes to savaAndNewDataHistoryList, while one with bsed 1000, or any record whose old
        // version is not "1", goes to modifyDataHistoryList.
        hisDynMap.forEach((bo, dynList) -> {
            DynamicObject oldDyn = dynMap.get(bo);
            if (oldDyn != null) {
                dynList.forEach(dyn -> {
                    Date oldBsed = oldDyn.getDate("bsed");
                    Date bsed = dyn.getDate("bsed");
                    // Dates are compared as epoch milliseconds, so versions on the same day but at
                    // a different time count as different dates.
                    Long oldBsedTime = oldBsed.getTime();
                    Long bsedTime = bsed.getTime();

                    // 已生效的数据中,且生效日期不相等
                    if (HRStringUtils.equals("1", oldDyn.getString("datastatus"))
                        && !oldBsedTime.equals(bsedTime)) {
                        savaAndNewDataHistoryList.add(dyn);
                    } else {
                        modifyDataHistoryList.add(dyn);
                    }

                });
            } else {
                // A bo with no version found is routed to modifyNewBoDataHis with every one of its
                // records.
                modifyNewBoDataHistoryList.addAll(hisDynMap.get(bo));
            }
        });

        // dynMap is passed on so that the in-place amendments can reach the old version that was
        // found for each bo.
        handlerData(dynMap, savaAndNewDataHistoryList, modifyDataHistoryList,
            modifyNewBoDataHistoryList);

    }

    private void handlerData(Map<Long, DynamicObject> dynMap,
        List<DynamicObject> savaAndNewDataHistoryList, List<DynamicObject> modifyDataHistoryList,
        List<DynamicObject> modifyNewBoDataHistoryList) {
        // 保存和生效的数据
        if (savaAndNewDataHistoryList.size() > 0) {
            // Operate "2" closes the old effective versions (status "2") instead of discarding
            // them. false skips the pending-version rejection, though the lookup still runs.
            this.saveAndEffectDataHis(savaAndNewDataHistoryList, "2", false);
        }

        // 修改数据
        if (modifyDataHistoryList.size() > 0) {
            // Amends versions in place against the old versions found in dynMap.
            this.modifyDataHis(modifyDataHistoryList, dynMap);
        }
        // 修改破界数据
        if (modifyNewBoDataHistoryList.size() > 0) {
            // Handles bos for which no old version was found.
            this.modifyNewBoDataHis(modifyNewBoDataHistoryList);
        }
    }

    /**
     * Shared by the modify and the insert flows. The caller-supplied operate decides what happens
     * to the old effective version, and isCheckScheduleEffect decides whether a pending version
     * blocks the batch. Each bo may appear only once in hisDyList, because the toMap calls below
     * throw IllegalStateException on a duplicate key.
     */
    private void saveAndEffectDataHis(List<DynamicObject> hisDyList, String operate,
        boolean isCheckScheduleEffect) {

        // 检查同bo下是否已存待生效的数据
        List<Long> schBoList = this.checkSEDataHisExists(hisDyList);
        // The date check always runs, even when the pending-version result is ignored.
        this.checkPreparEffectDateBeforeEffectDataHis(hisDyList.toArray(new DynamicObject[0]));

        if (((schBoList != null) && (schBoList.size() > 0)) && isCheckScheduleEffect) {
            // 数据库中存在待生效的数据，记录logerror
            logger.error(this.hisServiceHelper.getEntityName()
                + " batchSaveAndEffectDataHis checkSEDataHisExists ERROR!");
            String boIdStr = StringUtils.join(schBoList.toArray(), ",");
            logger.error("bo is:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！",
                "CommonTimeSeqAttachService_5", HRMP_HBP_BUSINESS, new Object[0]));
        }

        // 获取同一bo的历史数据实体列表
        List<Long> oldBoList =
            hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());

        // 查询已生效的数据版本
        QFilter oldHisDyFilter = new QFilter("bo", QCP.in, oldBoList);
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "1");
        oldHisDyFilter.and(dataStatusFilter);

        DynamicObject[] oldHisDyArr = this.hisServiceHelper
            .loadDynamicObjectArray(new QFilter[] {oldHisDyFilter});

        // The first check throws when no effective version exists at all. checkBoList then throws
        // when any single bo lacks one.
        validateOldHisDyArr(oldBoList, oldHisDyArr);
        this.checkBoList(oldBoList, oldHisDyArr, "bo", this.getBoDataNotExist());
        this.beforeLoseEffectDataHis(oldHisDyArr);

        // Duplicate bos in hisDyList make this toMap throw IllegalStateException before anything
        // is written.
        Map<Long, DynamicObject> boHisDyMap = hisDyList.stream()
                .collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"),
                        Function.identity()));

        QFilter idFilter = new QFilter("id", QCP.in, oldBoList);
        DynamicObject[] currentDyArr =
            this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});

        // Every bo must already have a current row, first checked as a whole and then per bo by
        // checkBoList.
        if ((currentDyArr == null) || (currentDyArr.length == 0)) {
            // 数据库中不存在当前数据表数据，记录logerror
            logger.error(this.hisServiceHelper.getEntityName()
                + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            String oldBoStr = StringUtils.join(oldBoList, ",");
            logger.error(BO_IS + oldBoStr);
            throw new KDBizException(this.getCommonBoSeo());
        }

        this.checkBoList(oldBoList, currentDyArr, "id", this.getCommonBoSeo());

        Date now = new Date();

        // Maps each bo to its new version's creating event, which becomes the old version's
        // last-modifying event (lme).
        Map<Long, Long> boCeNewHisDyMap = Arrays
            .stream(hisDyList.toArray(new DynamicObject[0]))
            .collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"),
                newHisDy -> newHisDy.getLong("ce")));

        // The old versions are closed or discarded and updated before the new versions are saved
        // and copied into current rows.
        this.updateOldHisDyArr(operate, oldHisDyArr, boHisDyMap, now, boCeNewHisDyMap);

        this.updateDy(hisDyList, boHisDyMap, currentDyArr, now);

        this.afterSaveAndEffectDataHis(hisDyList);
    }

    /**
     * Stamps every loaded effective version. With operate "2" it closes the version at the new
     * version's bsed. With "-1" it discards the version. Any other operate value only sets lme,
     * lmedt and the modify fields.
     */
    private void updateOldHisDyArr(String operate, DynamicObject[] oldHisDyArr,
            Map<Long, DynamicObject> boHisDyMap, Date now,
            Map<Long, Long> boCeNewHisDyMap) {
        for (DynamicObject oldHisDyn : oldHisDyArr) {
            long bo = oldHisDyn.getLong("bo");
            // This is never null, because the old versions were loaded with the same bo list that
            // built the map.
            DynamicObject hisDy = boHisDyMap.get(bo);

            Date newBsed = hisDy.getDate("bsed");
            long eventId = hisDy.getLong("ce");

            // This is the same event id as eventId above, read through the second map.
            oldHisDyn.set("lme", boCeNewHisDyMap.get(
                    Long.valueOf(oldHisDyn.getLong("bo"))));
            oldHisDyn.set("lmedt", now);

            if (HRStringUtils.equals(operate, "2")) {
                // 失效旧的数据版本
                setInvalidDynamicObject(oldHisDyn, eventId, newBsed, now);
            } else if (HRStringUtils.equals(operate, "-1")) {
                // 更新旧的数据版本的废弃日期和废弃事务id
                setDiscardDynamicObject(oldHisDyn, eventId, newBsed, now);
            }

            this.setModifyField(oldHisDyn, now);
        }
        this.hisServiceHelper.update(oldHisDyArr);
    }

    /**
     * Activates the new versions: each gets a fresh history id, status "1" and ee = ce, and is
     * saved. Each current row is then overwritten from its bo's new version, with the ignore and
     * key-translation rules applied.
     */
    private void updateDy(List<DynamicObject> hisDyList,
            Map<Long, DynamicObject> boHisDyMap, DynamicObject[] currentDyArr,
            Date now) {
        for (DynamicObject hisDyn : hisDyList) {
            setHisField(hisDyn, now);
            setSysField(hisDyn, now);
            hisDyn.set("isnewbo", "0");
            hisDyn.set("ee", Long.valueOf(hisDyn.getLong("ce")));
            hisDyn.set("eedt", now);
            // A fresh history id is assigned before the save, so the caller's record is inserted
            // as a new row even if it carried an id.
            hisDyn.set("id", this.genHistoryObjectInfoId());
            hisDyn.set("datastatus", "1");
            this.setActualField(hisDyn, now);
        }

        this.hisServiceHelper.save(hisDyList.toArray(new DynamicObject[hisDyList.size()]));

        // The loop runs over the loaded current rows, and every one of them has a matching
        // version, because the rows were loaded by the same bo list.
        Arrays.stream(currentDyArr).forEach(currentDy -> {
            long id = currentDy.getLong("id");
            DynamicObject hisDy = boHisDyMap.get(id);
            HRDynamicObjectUtils.copy(hisDy, currentDy, this.getIgnoreKeysSet(),
                    this.getTransKeyMap());
            currentDy.set("id", Long.valueOf(id));
        });

        this.serviceHelper.update(currentDyArr);
    }

    /**
     * Returns quietly when at least one effective version was loaded; throws with all bos logged
     * when none was loaded.
     */
    private void validateOldHisDyArr(List<Long> oldBoList, DynamicObject[] oldHisDyArr) {
        if (oldHisDyArr != null && oldHisDyArr.length != 0) {
            return;
        }
        logger.error(this.hisServiceHelper.getEntityName()
                + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
        String oldBoStr = StringUtils.join(oldBoList, ",");
        logger.error(BO_IS + oldBoStr);
        throw new KDBizException(
                ResManager.loadKDString("无可失效的数据版本！",
                        "CommonTimeSeqAttachService_12",
                        HRMP_HBP_BUSINESS, new Object[0]));
    }

    /**
     * Closes a version: the event that caused it to lose effect (lee/leedt), the business end date
     * bsled taken from the successor's bsed, and the record-level BRLED/BRLEDT stamps, then status
     * "2".
     */
    private void setInvalidDynamicObject(DynamicObject dynamicObject, Long eventId, Date bsled,
        Date date) {
        dynamicObject.set("lee", eventId);
        dynamicObject.set("leedt", date);
        // 失效日期
        dynamicObject.set("bsled", bsled);
        dynamicObject.set(BRLED, date);
        // BRLEDT reads the system clock at this moment rather than `date`, so it can be a few
        // milliseconds later than BRLED.
        dynamicObject.set(BRLEDT, Long.valueOf(System.currentTimeMillis()));
        // 数据状态
        dynamicObject.set("datastatus", "2");
    }

    /**
     * Discarding records only the discarding event and time plus status "-1"; bsled and the
     * lose-effect fields are not touched.
     */
    private void setDiscardDynamicObject(DynamicObject dynamicObject, Long eventId, Date bsled,
        Date date) {
        // 数据废弃事务id
        dynamicObject.set("de", eventId);
        // 数据废弃日期
        dynamicObject.set("dedt", date);
        // 数据状态
        dynamicObject.set("datastatus", "-1");
    }

    /**
     * Amends versions in place. The old version is retired ("-2"), the caller's record takes over
     * its span and status, and current rows are refreshed only for bos whose old version was
     * effective.
     */
    private void modifyDataHis(List<DynamicObject> modifyDataHisList,
        Map<Long, DynamicObject> oldHisDynMap) {

        List<DynamicObject> oldHisDynList = new ArrayList<>();
        List<DynamicObject> oldHisDynCopyList = new ArrayList<>();

        MainEntityType mainEntityType =
            MetadataServiceHelper.getDataEntityType(this.hisServiceHelper.getEntityName());

        Date now = new Date();
        List<Long> boList = Lists.newArrayListWithExpectedSize(modifyDataHisList.size());
        Map<Long, DynamicObject> newDynMap =
            Maps.newHashMapWithExpectedSize(modifyDataHisList.size());
        // The copy of an old version keeps its own creator and createtime values unchanged instead
        // of taking the source's.
        Set<String> ignoreSet = Sets.newHashSetWithExpectedSize(3);
        ignoreSet.add("creator");
        ignoreSet.add("createtime");

        // Fills the three output collections and boList; nothing is saved until it returns.
        setModifyData(modifyDataHisList, oldHisDynMap, oldHisDynList, oldHisDynCopyList,
            mainEntityType, now, boList, newDynMap, ignoreSet);

        // 保存当前数据历史生效的数据
        this.hisServiceHelper.save(oldHisDynCopyList.toArray(new DynamicObject[0]));
        // Save order: truncated copies first, then the retired originals, then the amended
        // versions.
        this.hisServiceHelper.save(oldHisDynList.toArray(new DynamicObject[0]));
        this.hisServiceHelper.save(modifyDataHisList.toArray(new DynamicObject[0]));

        QFilter idFilter = new QFilter("id", QCP.in, boList);
        DynamicObject[] currentDyArr =
            this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});

        // boList is empty when no old version was effective. In that case no current row is
        // expected, and checkBoList also passes with an empty list.
        if ((boList.size() > 0) && ((currentDyArr == null) || (currentDyArr.length == 0))) {
            // 数据库中不存在当前数据表数据，记录logerror
            logger.error(this.hisServiceHelper.getEntityName()
                + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            String oldBoStr = StringUtils.join(boList, ",");
            logger.error(BO_IS + oldBoStr);
            throw new KDBizException(this.getCommonBoSeo());
        }

        this.checkBoList(boList, currentDyArr, "id", this.getCommonBoSeo());

        // The after-hook receives only the amended versions that reached a current row, not every
        // record.
        List<DynamicObject> modifyDynList = updateCurrentDyArr(newDynMap, currentDyArr);

        this.afterSaveAndEffectDataHis(modifyDynList);
    }

    /**
     * For each record, the old version comes from oldHisDynMap. The method adds to
     * oldHisDynCopyList, oldHisDynList, boList and newDynMap, and stamps the record itself.
     */
    private void setModifyData(List<DynamicObject> modifyDataHisList,
        Map<Long, DynamicObject> oldHisDynMap, List<DynamicObject> oldHisDynList,
        List<DynamicObject> oldHisDynCopyList, MainEntityType mainEntityType, Date now,
        List<Long> boList, Map<Long, DynamicObject> newDynMap, Set<String> ignoreSet) {
        modifyDataHisList.forEach(modifyDataHistory -> {
            Long bo = modifyDataHistory.getLong("bo");
            Long ce = modifyDataHistory.getLong("ce");
            Date bsed = modifyDataHistory.getDate("bsed");

            // This is not null for records routed by batchSaveAndEffectDataHis, which sends only
            // bos with an old version to this flow.
            DynamicObject oldHisDy = oldHisDynMap.get(bo);
            Date oldBsled = oldHisDy.getDate("bsled");
            Date oldBsed = oldHisDy.getDate("bsed");
            Long lee = oldHisDy.getLong("lee");
            Date leeDt = oldHisDy.getDate("leedt");
            String status = oldHisDy.getString("datastatus");

            Long oldBsedTime = oldBsed.getTime();
            Long bsedTime = bsed.getTime();
            // Example: old bsed 1000 with bsled 9000, new bsed 3000. A copy of the old version
            // ending at 3000 is kept, and the amended record then runs from 3000 to 9000.
            if (!oldBsedTime.equals(bsedTime)) {

                // 生效日期不同时，复制原数据版本并以新的生效日期作为其失效日期
                DynamicObject oldHisDyCopy = new DynamicObject(mainEntityType);
                HRDynamicObjectUtils.copy(oldHisDy, oldHisDyCopy, ignoreSet);
                oldHisDyCopy.set("lme", ce);
                oldHisDyCopy.set("bsled", bsed);
                this.setSysField(oldHisDyCopy, now);
                oldHisDynCopyList.add(oldHisDyCopy);

            }
            // 更新旧数据版本数据状态为不生效
            oldHisDy.set("datastatus", "-2");
            // The retired original (status "-2") records the amending event as its last modifier.
            oldHisDy.set("lme", ce);
            this.setModifyField(oldHisDy, now);
            oldHisDynList.add(oldHisDy);

            this.setHisField(modifyDataHistory, now);
            this.setSysField(modifyDataHistory, now);
            this.setActualField(modifyDataHistory, now);
            // The amended record inherits the old version's end, lose-effect event, status and
            // BRLED stamps, so it sits in the timeline exactly where the old version was.
            modifyDataHistory.set("bsled", oldBsled);
            modifyDataHistory.set("lee", lee);
            modifyDataHistory.set("leedt", leeDt);
            modifyDataHistory.set("datastatus", status);
            modifyDataHistory.set(BRLED, oldHisDy.get(BRLED));
            modifyDataHistory.set(BRLEDT, oldHisDy.get(BRLEDT));
            // The effecting event is the old version's creating event, not the amending event.
            modifyDataHistory.set("ee", Long.valueOf(oldHisDy.getLong("ce")));
            modifyDataHistory.set("eedt", now);
            // The new-bo flag carries over only when the start date is unchanged; a shifted start
            // makes the record an ordinary version.
            if (oldBsedTime.equals(bsedTime)) {
                modifyDataHistory.set("isnewbo", oldHisDy.get("isnewbo"));
            } else {
                modifyDataHistory.set("isnewbo", Boolean.valueOf(false));
            }

            // Only amendments of an effective version ("1") are copied to the current table;
            // closed or pending ones stay history-only.
            if (HRStringUtils.equals("1", status)) {
                boList.add(bo);
                newDynMap.put(bo, modifyDataHistory);
            }
        });
    }

    /**
     * Copies each current row's amended version into the row, updates the rows, and returns the
     * versions that were used. Every loaded row has an entry in the map, because the rows were
     * loaded by the map's own keys.
     */
    @NotNull
    private List<DynamicObject> updateCurrentDyArr(Map<Long, DynamicObject> newDynMap,
            DynamicObject[] currentDyArr) {
        List<DynamicObject> modifyDynList = new ArrayList<>();
        Arrays.stream(currentDyArr).forEach(currentDy -> {
            long id = currentDy.getLong("id");
            DynamicObject hisDy = newDynMap.get(id);

            modifyDynList.add(hisDy);

            HRDynamicObjectUtils.copy(hisDy, currentDy, this.getIgnoreKeysSet(),
                    this.getTransKeyMap());
            currentDy.set("id", Long.valueOf(id));
        });

        this.serviceHelper.update(currentDyArr);
        return modifyDynList;
    }

    /**
     * 修改无对应已生效版本的bo的数据版本
     *
     * @param modifyNewBoDataHisList
     *            待修改的历史数据实体DynamicObject
     */
    protected void modifyNewBoDataHis(List<DynamicObject> modifyNewBoDataHisList) {

        // Handles bos for which the bsed lookup found no version. The caller's record is inserted
        // as an already-closed version that ends where the existing history of the bo begins.
        if ((modifyNewBoDataHisList == null) || modifyNewBoDataHisList.isEmpty()) {
            return;
        }

        List<Long> boList = Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
        Map<Long, DynamicObject> dataHisMap =
            Maps.newHashMapWithExpectedSize(modifyNewBoDataHisList.size());
        // If several records share a bo, only the last one is kept in dataHisMap.
        modifyNewBoDataHisList.forEach(modifyNewBoData -> {
            Long bo = modifyNewBoData.getLong("bo");
            boList.add(bo);
            dataHisMap.put(bo, modifyNewBoData);
        });

        // 查询已生效和已失效的数据版本
        QFilter boFilter = new QFilter("bo", QCP.in, boList);
        // Only effective and closed versions anchor the insertion; pending or discarded ones are
        // ignored.
        QFilter statusFilter =
            new QFilter("datastatus", QCP.in, new String[] {"1", "2"});
        DynamicObject[] oldBoDatas =
            this.hisServiceHelper.loadDynamicObjectArray(new QFilter[] {boFilter, statusFilter});

        Date dateNow = new Date();
        List<DynamicObject> newDataHisList =
            Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());
        List<Long> oldBoList = Lists.newArrayListWithExpectedSize(modifyNewBoDataHisList.size());

        // The first loaded version of each bo is used, in query order; a bo with no loaded version
        // has its record dropped without a save.
        Arrays.stream(oldBoDatas).forEach(oldBoData -> {
            Long oldBo = oldBoData.getLong("bo");
            // 每个bo只处理一次
            if (!oldBoList.contains(oldBo)) {
                oldBoList.add(oldBo);

                Long oldCe = oldBoData.getLong("ce");
                Date oldBsed = oldBoData.getDate("bsed");
                // The existing version loses its new-bo flag, because the inserted record now
                // becomes the bo's earliest version.
                oldBoData.set("isnewbo", Boolean.FALSE);

                DynamicObject modifyNewBo = dataHisMap.get(oldBo);
                this.setHisField(modifyNewBo, dateNow);
                this.setSysField(modifyNewBo, dateNow);
                this.setActualField(modifyNewBo, dateNow);

                // The inserted version is closed ("2") and not latest. Its bsled, lme/lmedt and
                // lee/leedt all come from the anchor version's bsed and ce, so it ends exactly
                // when the anchor starts.
                modifyNewBo.set("islastversion", Boolean.FALSE);
                modifyNewBo.set("bsled", oldBsed);
                modifyNewBo.set("lme", oldCe);
                modifyNewBo.set("lmedt", oldBsed);
                modifyNewBo.set("lee", oldCe);
                modifyNewBo.set("leedt", oldBsed);

                modifyNewBo.set(BRLED, dateNow);
                modifyNewBo.set(BRLEDT, Long.valueOf(dateNow.getTime()));
                modifyNewBo.set("isnewbo", Boolean.TRUE);
                modifyNewBo.set("datastatus", "2");

                newDataHisList.add(modifyNewBo);
            }
        });

        // All loaded versions are updated, but only the first one per bo was changed above.
        this.hisServiceHelper.update(oldBoDatas);
        this.hisServiceHelper.save(newDataHisList.toArray(new DynamicObject[0]));


    }

    /**
     * Throws errorMsg when some id in oldBoList has no match in fieldName among the loaded
     * records. Example: oldBoList [10, 11] with loaded bo values [10] gives the difference [11],
     * which is logged as "bo in:11" before the throw.
     */
    protected void checkBoList(List<Long> oldBoList, DynamicObject[] currentDynArr,
        String fieldName, String errorMsg) {
        List<Long> currentIds = Arrays.stream(currentDynArr)
            .map(currentDyn -> currentDyn.getLong(fieldName)).collect(Collectors.toList());

        List<Long> diffIdAndBoList = oldBoList.stream().filter(bo -> !currentIds.contains(bo))
            .collect(Collectors.toList());

        if ((diffIdAndBoList != null) && (diffIdAndBoList.size() > 0)) {
            logger.error(this.hisServiceHelper.getEntityName()
                + " checkBoList currentDyArr ERROR!");
            String boIdStr = StringUtils.join(diffIdAndBoList.toArray(), ",");
            logger.error(BO_IN + boIdStr);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 检查同bo下是否已存待生效的数据
     * 
     * @param hisDyList
     *            历史数据实体DynamicObject
     * @return 已存在的bo列表，若不存在则返回null
     */
    @Override
    public List<Long> checkSEDataHisExists(List<DynamicObject> hisDyList) {
        // Returns the bo of every pending ("0") version, once per pending row, so one bo can
        // repeat. Only the bo column is queried.
        List<Long> boList =
            hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        QFilter scheduleEffectFilter = new QFilter("datastatus", QCP.equals, "0");
        QFilter oldHisDyFilter = new QFilter("bo", QCP.in, boList);

        DynamicObjectCollection scheDyColl = this.hisServiceHelper.queryOriginalCollection("bo",
            new QFilter[] {scheduleEffectFilter, oldHisDyFilter});

        // Callers test this result for null as well as for an empty list.
        if ((scheDyColl == null) || (scheDyColl.size() == 0)) {
            // 若不存在则返回空
            return null;
        }
        return scheDyColl.stream().map(hisDy -> hisDy.getLong("bo"))
            .collect(Collectors.toList());
    }

    /**
     * 校验具体业务的历史数据DynamicObjectCollection的数据的正确性
     * 
     * @param hisDynList
     *            历史数据实体DynamicObjectCollection
     * @return 错误信息
     */
    protected String getErrorInfoByMulDy(List<DynamicObject> hisDynList) {
        // Collects every problem and returns them as one numbered string; an empty string means
        // the input passed. An empty or null list yields only the empty-data message, plus
        // whatever getBizErrorInfo returns.
        List<String> errorInfos = new ArrayList<>();
        if ((hisDynList == null) || (hisDynList.size() == 0)) {
            errorInfos.add(
                ResManager.loadKDString("数据不能为空！","CommonTimeSeqAttachService_0",
                    HRMP_HBP_BUSINESS, new Object[0]));
        } else {
            validateHisDyList(hisDynList, errorInfos);
            // Records from two different entity types give two distinct names, which adds the
            // same-entity error.
            List<String> repeatData =
                hisDynList.stream().map(dy -> dy.getDynamicObjectType().getName()).distinct()
                    .collect(Collectors.toList());
            if (repeatData.size() != 1) {
                errorInfos.add(ResManager.loadKDString( "所有历史数据必须来自同一实体！",
                    "CommonTimeSeqAttachService_4", HRMP_HBP_BUSINESS, new Object[0]));
            }
        }

        StringBuilder errorInfoStr = new StringBuilder();
        // Business-specific checks are appended after the generic ones; getBizErrorInfo also
        // receives a null list unchanged.
        List<String> bizErrorInfoList = this.getBizErrorInfo(hisDynList);
        if ((bizErrorInfoList != null) && (bizErrorInfoList.size() > 0)) {
            errorInfos.addAll(bizErrorInfoList);
        }

        if (errorInfos.size() > 0) {
            int size = errorInfos.size();
            // Numbering starts at zero. For example, a missing bo plus a mixed entity gives "(0)…"
            // and "(1)…", each followed by the platform line separator.
            for (int i = 0; i < size; i++) {
                errorInfoStr.append("(").append(i).append(")").append(errorInfos.get(i))
                    .append(System.lineSeparator());
            }
        }

        return errorInfoStr.toString();
    }

    /**
     * Stops at the first record with a zero bo, a zero ce or a null bsed, in that order of checks,
     * so at most one of these messages is added.
     */
    private void validateHisDyList(List<DynamicObject> hisDynList, List<String> errorInfos) {
        for (DynamicObject hisDy : hisDynList) {
            if (hisDy.getLong("bo") == 0L) {
                errorInfos.add(ResManager
                    .loadKDString("所有数据版本对应的业务版本不能为空！",
                        "CommonTimeSeqAttachService_1",
                        HRMP_HBP_BUSINESS, new Object[0]));
                break;
            } else if (hisDy.getLong("ce") == 0L) {
                errorInfos
                    .add(ResManager.loadKDString("所有数据版本创建事务不能为空！",
                        "CommonTimeSeqAttachService_2", HRMP_HBP_BUSINESS, new Object[0]));
                break;
            } else if (hisDy.getDate("bsed") == null) {
                errorInfos.add(ResManager
                    .loadKDString("所有数据版本的生效日期不能为空！",
                        "CommonTimeSeqAttachService_3",
                        HRMP_HBP_BUSINESS, new Object[0]));
                break;
            }
        }
    }

    /**
     * 保存新数据前置方法
     * 
     * @param hisDyList
     *            新数据版本数据
     */
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        return;
    }

    /**
     * Empty hook called by batchAddNewDataHis before validation; subclasses can override it.
     */
    protected void beforeAddNewDataHis(List<DynamicObject> hisDyList) {
        return;
    }

    /**
     * 根据事务id生效开始操作,只针对非新bo
     * 
     * @param eventIds
     *            事务id列表
     */
    @Override
    public void batchEffectDataHis(List<Long> eventIds) {

        // Activates pending versions of existing bos. Each old effective version is closed at the
        // new version's bsed, the new version becomes effective, and the current row is
        // overwritten from it.
        DynamicObject[] newHisDyArr = this.getnewDyArr(eventIds);
        if ((newHisDyArr != null) && (newHisDyArr.length != 0)) {
            List<Long> oldBoList = Arrays.stream(newHisDyArr)
                .map(newHisDy -> newHisDy.getLong("bo")).collect(Collectors.toList());

            QFilter oldHisDyFilter = new QFilter("bo", QCP.in, oldBoList);
            QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "1");
            oldHisDyFilter.and(dataStatusFilter);

            DynamicObject[] oldHisDyArr = this.hisServiceHelper
                .loadDynamicObjectArray(new QFilter[] {oldHisDyFilter});

            // No effective version at all raises the getCommonBoSeo message; a bo missing one is
            // caught by the checkBoList that follows.
            if ((oldHisDyArr == null) || (oldHisDyArr.length == 0)) {
                logger.error(this.hisServiceHelper.getEntityName()
                    + " batchEffectDataHis oldHisDyArr ERROR!");
                String eventStr = StringUtils.join(eventIds.toArray(), ",");
                String oldBoStr = StringUtils.join(oldBoList.toArray(), ",");
                logger.error(
                    String.format(Locale.ROOT, EVENT_ID_IS_S_BO_IS_S, eventStr, oldBoStr));
                throw new KDBizException(this.getCommonBoSeo());
            }

            // With several pending versions per bo, oldBoList repeats that bo, and the toMap in
            // updateoldDyArr then throws IllegalStateException.
            this.checkBoList(oldBoList, oldHisDyArr, "bo", this.getCommonBoSeo());

            QFilter idFilter = new QFilter("id", QCP.in, oldBoList);
            DynamicObject[] currentDyArr =
                this.serviceHelper.loadDynamicObjectArray(new QFilter[] {idFilter});

            // The current rows are checked as a whole and then per bo, both with the
            // getBoDataNotExist message.
            if ((currentDyArr == null) || (currentDyArr.length == 0)) {
                logger.error(this.hisServiceHelper.getEntityName()
                    + " batchEffectDataHis currentDyArr ERROR!");
                String eventStr = StringUtils.join(eventIds.toArray(), ",");
                String oldBoStr = StringUtils.join(oldBoList.toArray(), ",");
                logger.error(
                    String.format(Locale.ROOT, EVENT_ID_IS_S_BO_IS_S, eventStr, oldBoStr));
                throw new KDBizException(this.getBoDataNotExist());
            }

            this.checkBoList(oldBoList, currentDyArr, "id", this.getBoDataNotExist());

            Date dateNow = new Date();

            // The hook sees the old versions before they are closed; the three writes that follow
            // run in this order and are not combined into one call.
            this.beforeLoseEffectDataHis(oldHisDyArr);
            updateoldDyArr(newHisDyArr, oldHisDyArr, dateNow);

            // 更新生效日期，实际生效日期，生效事务等数据信息版本
            updateNewHis(newHisDyArr, dateNow);

            // 更新当前数据表数据
            updateDyArr(newHisDyArr, currentDyArr);
        } else {

            // Parts other than the main part return quietly when no pending version exists for the
            // events.
            if (!this.isMainPart) {
                return;
            }

            logger.error(this.hisServiceHelper.getEntityName()
                + " batchEffectDataHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId is:" + eventStr);
            throw new KDBizException(
                ResManager.loadKDString("不存在可生效的数据版本！",
                    "CommonTimeSeqAttachService_10",
                    HRMP_HBP_BUSINESS, new Object[0]));
        }

    }

    /**
     * Pending versions of existing bos created by the given events.
     */
    private DynamicObject[] getnewDyArr(List<Long> eventIds) {
        QFilter newHisDyFilter = new QFilter("ce", QCP.in, eventIds);
        QFilter boFilter = new QFilter("isnewbo", QCP.equals, Boolean.valueOf(false));
        newHisDyFilter.and(boFilter);

        QFilter seFilter = new QFilter("datastatus", QCP.equals, "0");
        newHisDyFilter.and(seFilter);

        return this.hisServiceHelper
            .loadDynamicObjectArray(new QFilter[] {newHisDyFilter});
    }

    /**
     * Closes each old effective version at the bsed of its bo's pending version, recording that
     * version's creating event as the lose-effect event and the shared now as the time.
     */
    private void updateoldDyArr(DynamicObject[] newHisDyArr, DynamicObject[] oldHisDyArr,
            Date dateNow) {
        Map<Long, DynamicObject> boNewHisDyMap = Arrays.stream(newHisDyArr)
                .collect(Collectors.toMap(newHisDy -> newHisDy.getLong("bo"), Function.identity()));

        Arrays.stream(oldHisDyArr).forEach(oldHisDy -> {
            long bo = oldHisDy.getLong("bo");
            DynamicObject newHisDy = boNewHisDyMap.get(bo);
            // Not null, because oldHisDyArr was loaded with the bos of newHisDyArr.
            oldHisDy.set("lee", Long.valueOf(newHisDy.getLong("ce")));
            oldHisDy.set("leedt", dateNow);
            oldHisDy.set("bsled", newHisDy.getDate("bsed"));
            oldHisDy.set(BRLED, dateNow);
            oldHisDy.set(BRLEDT, Long.valueOf(dateNow.getTime()));
            oldHisDy.set("datastatus", "2");
        });

        this.hisServiceHelper.update(oldHisDyArr);
    }

    /**
     * Same activation stamps as batchEffectBoDataHis, applied here to versions of existing bos.
     */
    private void updateNewHis(DynamicObject[] newHisDyArr, Date dateNow) {
        Arrays.stream(newHisDyArr).forEach(newHisDy -> {
            newHisDy.set("ee", Long.valueOf(newHisDy.getLong("ce")));
            newHisDy.set("eedt", dateNow);
            newHisDy.set("datastatus", "1");
            this.setActualField(newHisDy, dateNow);
        });

        this.hisServiceHelper.update(newHisDyArr);
    }

    /**
     * Pairs each new version with the current row whose id equals its bo through a nested scan.
     * The copy comes from a row regenerated by genCurrentDynamicObject and skips
     * getCopyIgnoreKeySet, so creator, createtime and multilanguagetext on the current row keep
     * their values.
     */
    private void updateDyArr(DynamicObject[] newHisDyArr, DynamicObject[] currentDyArr) {
        Arrays.stream(newHisDyArr)
                .forEach(hisDy -> Arrays.stream(currentDyArr)
            .filter(curDy -> hisDy.getLong("bo") == curDy.getLong("id"))
                        .forEach(curDy -> {
                DynamicObject newDy = this.genCurrentDynamicObject(
                    this.serviceHelper.getEntityName(), hisDy);
                HRDynamicObjectUtils.copy(newDy, curDy,
                    this.getCopyIgnoreKeySet());
                // The id is written back after the copy so the row keeps the bo as its key.
                curDy.set("id", Long.valueOf(hisDy.getLong("bo")));
            }));
        this.serviceHelper.update(currentDyArr);
    }

    /**
     * A new mutable set is built on every call, so a subclass can override this method to add keys
     * that updateDyArr must not overwrite.
     */
    protected Set<String> getCopyIgnoreKeySet() {
        Set<String> keySet = Sets.newHashSetWithExpectedSize(20);
        keySet.add("creator");
        keySet.add("createtime");
        keySet.add("multilanguagetext");
        return keySet;
    }

    /**
     * 保存并生效bo的数据版本前置方法,已经校验过参数
     * 
     * @param hisDyArr
     *            历史数据实体DynamicObject数组
     */
    protected void beforeEffectBoDataHis(DynamicObject[] hisDyArr) {
        return;
    }

    /**
     * 失效原生效数据版本前置方法
     * 
     * @param hisDyArr
     *            历史数据实体DynamicObject数组
     */
    protected void beforeLoseEffectDataHis(DynamicObject[] hisDyArr) {
        return;
    }

    /**
     * 创建日期在bo中最后两个日期之间的数据版本并保存和生效前置方法
     * 
     * @param hisDyCol
     *            历史数据实体DynamicObject集合
     */
    protected void beforeSaveAndEffectDataHis(List<DynamicObject> hisDyCol) {
        return;
    }

    /**
     * 修改bo对应的信息版本数据前置方法
     * 
     * @param hisDyList
     *            历史数据实体DynamicObject集合
     */
    protected void beforeUpdateNewBoDataHis(List<DynamicObject> hisDyList) {
        return;
    }

    /**
     * 保存新数据后置方法
     * 
     * @param hisDyList
     *            bo历史数据实体DynamicObject
     */
    protected void afterAddNewBoDataHis(List<DynamicObject> hisDyList) {
        return;
    }

    /**
     * Empty hook called by batchAddNewDataHis after the new versions are saved.
     */
    protected void afterAddNewDataHis(List<DynamicObject> hisDyList) {
        return;
    }

    /**
     * 生效bo的数据版本后置方法,已经校验过参数
     * 
     * @param eventIds
     *            生效事务id列表
     */
    protected void afterEffectBoDataHis(List<Long> eventIds) {
        return;
    }

    /**
     * 生效数据版本后置方法,已经校验过参数
     * 
     * @param eventIds
     *            生效事务id列表
     */
    protected void afterEffectDataHiss(List<Long> eventIds) {
        return;
    }

    /**
     * 保存并生效bo历史数据信息后置方法
     * 
     * @param hisDyList
     *            历史数据实体DynamicObject
     */
    protected void afterSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {
        return;
    }

    /**
     * 创建日期在bo中最后两个日期之间的数据版本并保存和生效后置方法
     * 
     * @param hisDyList
     *            历史数据实体DynamicObject
     */
    protected void afterSaveAndEffectDataHis(List<DynamicObject> hisDyList) {
        return;
    }

    /**
     * 根据事务id废弃新bo的数据版本后置方法
     * 
     * @param eventIds
     *            事务id列表
     */
    protected void afterDiscardBoDataHis(List<Long> eventIds) {
        return;
    }

    /**
     * 根据事务id废弃非新bo的数据版本后置方法
     * 
     * @param eventIds
     *            事务id列表
     */
    protected void afterDiscardDataHis(List<Long> eventIds) {
        return;
    }

}
