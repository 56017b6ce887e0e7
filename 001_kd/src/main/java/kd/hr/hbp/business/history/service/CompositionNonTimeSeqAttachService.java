/*
 * Keeps versioned history rows of business objects, keyed by bo, without a time sequence, and
 * mirrors effective versions into the current entity. Public batch methods first validate input
 * through getErrorInfoByMulDy and stamp shared fields through inherited setters. They then read
 * and write history rows with hisServiceHelper and current rows with serviceHelper. A version
 * moves between datastatus values: 3 when saved but not yet effective, 1 when effective, -1 when
 * discarded, and -2 when a newer version replaces it for its bo. Add, effect and discard methods
 * find their rows again by the event ids held in ce, and isMainPart decides whether current rows
 * are saved as new or updated in place.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRHistoryHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class CompositionNonTimeSeqAttachService extends CompositionAttachService {

    private static final Log logger = LogFactory.getLog(CompositionNonTimeSeqAttachService.class);

    /**
     * Log format: the first placeholder takes the comma-joined event ids and the second the
     * comma-joined bo ids, formatted with Locale.ROOT so the output does not depend on the default
     * locale.
     */
    private static final String EVENT_ID_IN_S_BO_IN_S = "eventId in:%s,bo in:%s";

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String HRMP_HBP_BUSINESS = "hrmp-hbp-business";

    /**
     * Builds the localized message thrown when a bo has no row in the current entity; both effect
     * paths that check current rows use it for the empty case and for checkBoList.
     */
    private String getCommonBoSeo(){
        return ResManager.loadKDString("没有获取到该bo当前表的数据，请检查数据！", "CompositionNonTimeSeqAttachService_0", HRMP_HBP_BUSINESS);
    }

    /**
     * Extension point, empty here; the three new-bo add and save methods call it before
     * validation, so a subclass can fill or adjust the list and still have the result checked.
     */
    protected void beforeAddNewBoDataHis(List<DynamicObject> hisDyList) {
        // 业务扩展
    }

    /**
     * Extension point, empty here; only batchAddNewDataHis calls it, before its validation.
     */
    protected void beforeAddNewDataHis(List<DynamicObject> hisDyList) {
        // 业务扩展
    }

    /**
     * 新增一组除hisFields、sysFields、actualFields三组字段以外的字段们。isNewBo设置为1
     *
     * @param hisDynamicList other fields dynamic object
     */
    @Override
    public void batchAddNewBoDataHis(List<DynamicObject> hisDynamicList) {
        beforeAddNewBoDataHis(hisDynamicList);
        // getErrorInfoByMulDy returns an empty string when everything passes, so any non-empty
        // text aborts before a single row is touched.
        String errorInfo = getErrorInfoByMulDy(hisDynamicList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // One timestamp is shared by every row, so the whole batch carries identical his and sys
        // times.
        Date dateNow = new Date();
        hisDynamicList.forEach(hisDyn -> {
            setHisField(hisDyn, dateNow);
            setSysField(hisDyn, dateNow);
            // isnewbo marks first versions of a bo; batchDiscardBoDataHis and batchEffectBoDataHis
            // later select rows by isnewbo = true together with ce.
            hisDyn.set("isnewbo", "1");
        });
        // Only the history entity is written here; no current row is created.
        hisServiceHelper.save(hisDynamicList.toArray(new DynamicObject[hisDynamicList.size()]));
    }

    /**
     * 若新增一组除hisFields、sysFields、actualFields三组字段以外的字段们到历史表里，并“生效”到当前表
     *
     * @param hisDynamicList other fields dynamic object
     */
    @Override
    public void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDynamicList) {
        beforeAddNewBoDataHis(hisDynamicList);
        String errInfo = getErrorInfoByMulDy(hisDynamicList);
        if (!HRStringUtils.isEmpty(errInfo)) {
            throw new KDBizException(errInfo);
        }
        Date dateCurr = new Date();
        hisDynamicList.forEach(hisDynamic -> {
            setHisField(hisDynamic, dateCurr);
            setSysField(hisDynamic, dateCurr);
            // 生效部分特有其他逻辑：ce、ee一致、eedt取当前时间，开始结束时间取当前时间，data status为生效，id新生成一个id
            hisDynamic.set("ee", hisDynamic.getLong("ce"));
            hisDynamic.set("eedt", dateCurr);
            hisDynamic.set("bred", dateCurr);
            hisDynamic.set("bredt", dateCurr.getTime());
            hisDynamic.set("datastatus", "1");
            // The id is always replaced with a freshly generated history id, so any id the caller
            // put on the object is discarded.
            hisDynamic.set("id", genHistoryObjectInfoId());
            setActualField(hisDynamic, dateCurr);
        });
        hisServiceHelper.save(hisDynamicList.toArray(new DynamicObject[hisDynamicList.size()]));
        // Current rows are built only after the history save, one per history row, using bo as the
        // current row's id; the bo value is what links a history version to its current row.
        DynamicObjectCollection currentCollection = new DynamicObjectCollection();
        hisDynamicList.forEach(hisDy -> {
            DynamicObject currentDyn = genCurrentDynamicObject(serviceHelper.getEntityName(), hisDy);
            currentDyn.set("id", hisDy.get("bo"));
            currentCollection.add(currentDyn);
        });
        // In the main part, current rows go through serviceHelper.save; otherwise
        // SaveServiceHelper.update writes them as existing rows.
        if(isMainPart){
            serviceHelper.save(currentCollection);
        }else{
            SaveServiceHelper.update(currentCollection.toArray(new DynamicObject[currentCollection.size()]));
        }
    }

    /**
     * 新增一组数据版本到历史表里，同bo下生效中的旧版本islastversion置为false
     *
     * @param hisDynamicList all fields dynamic object
     */
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDynamicList) {
        beforeAddNewDataHis(hisDynamicList);
        String errorInfo = getErrorInfoByMulDy(hisDynamicList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        List<Long> bos = hisDynamicList.stream().map(dynamic -> dynamic.getLong("bo")).collect(Collectors.toList());
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        QFilter oldHisDynamicFilter = new QFilter("bo", "in", bos);
        // Loads every version with datastatus 1 for these bos and sets islastversion to false
        // before the new versions are saved; batchDiscardDataHis sets it back to true.
        DynamicObject[] oldHisStatusArray = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{dataStatusFilter, oldHisDynamicFilter});
        Arrays.stream(oldHisStatusArray).forEach(dynamic -> dynamic.set("islastversion", false));
        hisServiceHelper.update(oldHisStatusArray);
        Date currDate = new Date();
        hisDynamicList.forEach(dynamic -> {
            setHisField(dynamic, currDate);
            setSysField(dynamic, currDate);
            // false marks these as later versions; batchDiscardDataHis and batchEffectDataHis
            // select rows with isnewbo = false.
            dynamic.set("isnewbo", false);
        });
        hisServiceHelper.save(hisDynamicList.toArray(new DynamicObject[hisDynamicList.size()]));
    }

    /**
     * 根据createEvent字段将符合条件的新bo历史数据状态作废
     *
     * @param eventIds 新增事件的id集合
     */
    @Override
    public void batchDiscardBoDataHis(List<Long> eventIds) {
        // There is no validation here; an event list that matches nothing gives an empty array, so
        // no row gets a new status.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", true);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{boFilter, newHisDyFilter});
        Arrays.stream(newHisDyArr).forEach(dy -> {
            // -1 is the discarded status; the rows stay in the history entity.
            dy.set("datastatus", "-1");
        });
        hisServiceHelper.update(newHisDyArr);
    }

    /**
     * 所有的createEvent等于eventId的非新bo的historyObject的数据状态改为丢弃态，没有这个historyObject也不报错 <p>
     * 将对应boId生效中的版本恢复islastversion为true。
     *
     * @param eventIds 新增事件的id集合
     */
    @Override
    public void batchDiscardDataHis(List<Long> eventIds) {
        // Undoes batchAddNewDataHis for the given events: it discards their later versions, then
        // restores islastversion on the still-effective versions of the same bos.
        QFilter newHisDynFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", false);
        DynamicObject[] newHisDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDynFilter, boFilter});
        Arrays.stream(newHisDyArr).forEach(dyn -> dyn.set("datastatus", "-1"));
        hisServiceHelper.update(newHisDyArr);
        // The bos are taken from the rows just discarded, so only bos touched by these events get
        // islastversion back; for example, event [7] matching versions of bo 10 and 11 gives bos
        // [10, 11].
        List<Long> bos = Arrays.stream(newHisDyArr).map(dyn -> dyn.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDynFilter = new QFilter("bo", "in", bos);
        // The discarded rows now hold -1, so this status-1 filter finds only the older effective
        // versions.
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        DynamicObject[] oldHisDynArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDynFilter, statusFilter});
        Arrays.stream(oldHisDynArr).forEach(dyn -> dyn.set("islastversion", true));
        hisServiceHelper.update(oldHisDynArr);
    }

    /**
     * 非生效版本保存，数据状态置为3，新增历史数据所有字段
     * <p> 对应表：新增至历史表，历史表第一版的isNewbo=true
     *
     * @param hisDyList other fields dynamic object
     */
    @Override
    public void batchSaveNewBoDataHis(List<DynamicObject> hisDyList) {
        beforeAddNewBoDataHis(hisDyList);
        String nonErrorInfo = getErrorInfoByMulDy(hisDyList);
        if (!HRStringUtils.isEmpty(nonErrorInfo)) {
            throw new KDBizException(nonErrorInfo);
        }
        Date nonDateNow = new Date();
        hisDyList.forEach(hisDyn -> {
            setHisField(hisDyn, nonDateNow);
            setSysField(hisDyn, nonDateNow);
            // Status 3 stores the version without making it effective; batchEffectBoDataHis later
            // picks up isnewbo rows in status 0 or 3 by their ce.
            hisDyn.set("isnewbo", true);
            hisDyn.set("datastatus", "3");
        });
        hisServiceHelper.save(hisDyList.toArray(new DynamicObject[0]));
    }

    /**
     * 应生效未生效状态生效
     *
     * @param eventIds 新增事件id集合
     */
    @Override
    public void batchEffectBoDataHis(List<Long> eventIds) {
        // The filters are and-ed into one: ce in the events, isnewbo true, and datastatus 0 or 3.
        QFilter newHisDyFilter = new QFilter("ce", "in", eventIds);
        QFilter boFilter = new QFilter("isnewbo", "=", true);
        newHisDyFilter.and(boFilter);
        QFilter filter1 = new QFilter("datastatus", "in", new String[]{"0", "3"});
        newHisDyFilter.and(filter1);
        DynamicObject[] newHistoryDyArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDyFilter});
        // Finding no version fails the whole call; the event ids are logged comma-joined, so [5,
        // 6] becomes "5,6".
        if (newHistoryDyArr == null || newHistoryDyArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchEffectBoDataHis newHisDyArr ERROR!");
            String eventStr = StringUtils.join(eventIds.toArray(), ",");
            logger.error("eventId is:" + eventStr);
            throw new KDBizException(ResManager.loadKDString("不存在可生效的新bo的数据版本！", "CommonTimeSeqAttachService_9",
                    HRMP_HBP_BUSINESS));
        }
        // checkPreparEffectDateBeforeEffectDataHis runs on the loaded rows before any field of
        // them is changed.
        checkPreparEffectDateBeforeEffectDataHis(newHistoryDyArr);
        Date dateNow = new Date();
        Arrays.stream(newHistoryDyArr).forEach(newHisDyn -> {
            newHisDyn.set("ee", newHisDyn.getLong("ce"));
            newHisDyn.set("eedt", dateNow);
            newHisDyn.set("datastatus", "1");
            setActualField(newHisDyn, dateNow);
        });
        // History rows are updated first; the current rows are then derived from these updated
        // values.
        hisServiceHelper.update(newHistoryDyArr);
        DynamicObjectCollection currentCollection = new DynamicObjectCollection();
        // In the main part, a new current row is built from each history row, given id = bo, and
        // saved; otherwise the existing current rows are loaded and overwritten by updateCurrent.
        if (isMainPart) {
            Arrays.stream(newHistoryDyArr).forEach(newHisDyn -> {
                long bo = newHisDyn.getLong("bo");
                DynamicObject currentDy = HRHistoryHelper.genCurrentDynamicObject(serviceHelper.getEntityName(), newHisDyn);
                currentDy.set("id", bo);
                currentCollection.add(currentDy);
            });
            serviceHelper.save(currentCollection);
        } else {
            updateCurrent(newHistoryDyArr, currentCollection);
        }
    }

    /**
     * Loads the current rows whose id equals each version's bo and indexes them by id. It copies
     * each version onto its row, leaving out the keys in getIgnoreKeysSet and renaming keys
     * through getTransKeyMap, then updates all rows in one call. The caller's empty collection
     * gathers the rows.
     */
    private void updateCurrent(DynamicObject[] newHistoryDyArr, DynamicObjectCollection currentCollection) {
        List<Long> idList = Arrays.stream(newHistoryDyArr).map(dyn -> dyn.getLong("bo")).collect(Collectors.toList());
        DynamicObject[] currentDyn = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", idList)});
        // Collectors.toMap throws IllegalStateException if two loaded rows share an id.
        Map<Long, DynamicObject> currentDynMap = Arrays.stream(currentDyn).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        Arrays.stream(newHistoryDyArr).forEach(newHisDyn -> {
            long bo = newHisDyn.getLong("bo");
            DynamicObject currDyn = currentDynMap.get(bo);
            Set<String> ignoreKeysSet = getIgnoreKeysSet();
            Map<String, String> transKeyMap = getTransKeyMap();
            HRDynamicObjectUtils.copy(newHisDyn, currDyn, ignoreKeysSet, transKeyMap);
            currentCollection.add(currDyn);
        });
        serviceHelper.update(currentCollection.toArray(new DynamicObject[currentCollection.size()]));
    }

    /**
     * 所有的createEvent等于eventId的非新bo待生效数据版本，生效处理，并同步到当前表 <p>
     * 对应boId生效中的旧版本改为失效状态，找不到旧版本或当前表数据时报错
     *
     * @param eventIdList 事件id 集合
     */
    @Override
    public void batchEffectDataHis(List<Long> eventIdList) {
        // Selects the later versions (isnewbo false) of the events that also pass the
        // schedule-effect filter from HRHistoryHelper.
        QFilter newHisDynFilter = new QFilter("ce", "in", eventIdList);
        QFilter boFieldFilter = new QFilter("isnewbo", "=", false);
        newHisDynFilter.and(boFieldFilter);
        QFilter seFieldFilter = HRHistoryHelper.getScheduleEffectHisFilter();
        newHisDynFilter.and(seFieldFilter);
        DynamicObject[] newHisDynArray = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{newHisDynFilter, boFieldFilter});
        // Outside the main part, finding no versions ends the call without any change; in the main
        // part the method goes on and relies on the checks below.
        if (isMainPart || (!(newHisDynArray == null || newHisDynArray.length == 0))) {
            // Maps each bo to the ce of its new version, which is later stamped into lde of the
            // old version. toMap throws IllegalStateException when two loaded versions share a bo,
            // so one pending version per bo is expected.
            Map<Long, Long> boCeNewHisDyMap = Arrays.stream(newHisDynArray).collect(Collectors.toMap(newHisDyna -> newHisDyna.getLong("bo"),
                    newHisDyna -> newHisDyna.getLong("ce")));
            List<Long> boList = Arrays.stream(newHisDynArray).map(dy -> dy.getLong("bo")).collect(Collectors.toList());
            QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
            QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
            // The old versions are the effective (status 1) ones of the same bos, loaded before
            // the new versions change status.
            DynamicObject[] oldHisDynamics = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter, dataStatusFilter});
            // An empty result throws at once; checkBoList then requires every bo to have one, so
            // boList [10, 11] with only bo 10 found fails on 11.
            if (oldHisDynamics == null || oldHisDynamics.length == 0) {
                logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
                String boIdMsg = StringUtils.join(boList.toArray(), ",");
                String ceMsg = StringUtils.join(eventIdList.toArray(), ",");
                logger.error(String.format(Locale.ROOT, EVENT_ID_IN_S_BO_IN_S, ceMsg, boIdMsg));
                throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！", "CommonNonTimeSeqAttachService_1",
                        HRMP_HBP_BUSINESS));
            }
            checkBoList(boList, oldHisDynamics, "bo", ResManager.loadKDString("该bo失效的数据版本不存在，请检查数据！",
                    "CommonNonTimeSeqAttachService_2", HRMP_HBP_BUSINESS));
            // Current rows are keyed by an id equal to the bo.
            QFilter idFilter = new QFilter("id", "in", boList);
            // 获取当前表的数据
            DynamicObject[] currentDyns = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
            if (currentDyns == null || currentDyns.length == 0) {
                logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
                String ceInfoMsg = StringUtils.join(eventIdList.toArray(), ",");
                String boIdInfoMsg = StringUtils.join(boList.toArray(), ",");
                logger.error(String.format(Locale.ROOT, EVENT_ID_IN_S_BO_IN_S, ceInfoMsg, boIdInfoMsg));
                throw new KDBizException(getCommonBoSeo());
            }
            checkBoList(boList, currentDyns, "id", getCommonBoSeo());
            // All checks come before this first write, so a failed check leaves every row
            // unchanged. Old versions are retired first: lde gets the ce of the new version for
            // their bo, and the status becomes -2.
            Arrays.stream(oldHisDynamics).forEach(dy -> {
                long bo = dy.getLong("bo");
                dy.set("lde", boCeNewHisDyMap.get(bo));
                dy.set("datastatus", "-2");
            });
            hisServiceHelper.update(oldHisDynamics);
            updateNewHisDynArray(newHisDynArray);
            updateCurrentDyns(newHisDynArray, currentDyns);
        }
    }

    /**
     * Makes pending versions effective: ee copies ce, eedt and the actual fields share one
     * timestamp, the status becomes 1, and all rows go out in one history update.
     */
    private void updateNewHisDynArray(DynamicObject[] newHisDynArray) {
        Date currDate = new Date();
        Arrays.stream(newHisDynArray).forEach(dy -> {
            dy.set("ee", dy.getLong("ce"));
            dy.set("eedt", currDate);
            dy.set("datastatus", "1");
            setActualField(dy, currDate);
        });
        hisServiceHelper.update(newHisDynArray);
    }

    /**
     * Does the same copy as updateCurrent, but on current rows the caller has already loaded and
     * checked, so nothing is reloaded.
     */
    private void updateCurrentDyns(DynamicObject[] newHistoryDyArr, DynamicObject[] currentDyn) {
        DynamicObjectCollection currentCollection = new DynamicObjectCollection();
        Map<Long, DynamicObject> currentDynMap = Arrays.stream(currentDyn).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        Arrays.stream(newHistoryDyArr).forEach(newHisDyn -> {
            long bo = newHisDyn.getLong("bo");
            DynamicObject currDyn = currentDynMap.get(bo);
            Set<String> ignoreKeysSet = getIgnoreKeysSet();
            Map<String, String> transKeyMap = getTransKeyMap();
            HRDynamicObjectUtils.copy(newHisDyn, currDyn, ignoreKeysSet, transKeyMap);
            currentCollection.add(currDyn);
        });
        serviceHelper.update(currentCollection.toArray(new DynamicObject[currentCollection.size()]));
    }

    /**
     * 新增一组数据版本到历史表里并直接生效（bo存在，且不能已有待生效的数据版本）<p>
     * 对应boId生效中的旧版本改为失效状态，当前表数据按新版本更新<p>
     * 找不到旧版本或当前表数据时报错
     *
     * @param hisDynamicList all fields dynamic object
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDynamicList) {
        // Unlike the add methods, no before hook runs here; validation comes first.
        String errorInfo = getErrorInfoByMulDy(hisDynamicList);
        if (!HRStringUtils.isEmpty(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // checkSEDataHisExists returns the bos that already have pending versions; any such bo
        // stops the call, because this path makes the new version effective at once.
        List<Long> schBoList = checkSEDataHisExists(hisDynamicList);
        if (schBoList != null && schBoList.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis checkSEDataHisExists ERROR!");
            String boIdStr = StringUtils.join(schBoList.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("已存在待生效的数据版本！", "CommonNonTimeSeqAttachService_0",
                    HRMP_HBP_BUSINESS));
        }
        List<Long> boList = hisDynamicList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        QFilter oldHisDyFilter = new QFilter("bo", "in", boList);
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "1");
        oldHisDyFilter.and(dataStatusFilter);
        DynamicObject[] oldHisDynamicArr = hisServiceHelper.loadDynamicObjectArray(new QFilter[]{oldHisDyFilter});
        // The ce values are collected only for the error logs below.
        List<Long> hisDyCe = hisDynamicList.stream().map(hisDy -> hisDy.getLong("ce")).collect(Collectors.toList());
        if (oldHisDynamicArr == null || oldHisDynamicArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis oldHisDyArr ERROR!");
            String boIdStr = StringUtils.join(boList.toArray(), ",");
            String ceStr = StringUtils.join(hisDyCe.toArray(), ",");
            logger.error(String.format(Locale.ROOT, EVENT_ID_IN_S_BO_IN_S, ceStr, boIdStr));
            throw new KDBizException(ResManager.loadKDString("无可失效的数据版本！", "CommonNonTimeSeqAttachService_1",
                    HRMP_HBP_BUSINESS));
        }
        checkBoList(boList, oldHisDynamicArr, "bo", ResManager.loadKDString("该bo失效的数据版本不存在，请检查数据！",
                "CommonNonTimeSeqAttachService_2", HRMP_HBP_BUSINESS));
        QFilter idFilter = new QFilter("id", "in", boList);
        DynamicObject[] currentDynamicArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{idFilter});
        if (currentDynamicArr == null || currentDynamicArr.length == 0) {
            logger.error(hisServiceHelper.getEntityName() + " batchSaveAndEffectDataHis currentDyArr ERROR!");
            String ceStr = StringUtils.join(hisDyCe.toArray(), ",");
            String boIdStr = StringUtils.join(boList.toArray(), ",");
            logger.error(String.format(Locale.ROOT, EVENT_ID_IN_S_BO_IN_S, ceStr, boIdStr));
            throw new KDBizException(getCommonBoSeo());
        }
        checkBoList(boList, currentDynamicArr, "id", getCommonBoSeo());
        // The timestamp returned from retiring the old versions is reused for the new ones, so an
        // old version's lmedt equals its successor's eedt.
        Date currDate = updateOldHisDynamicArr(hisDynamicList, oldHisDynamicArr);
        updateHisDynList(hisDynamicList, currDate);
        updateCurrentDynamicArr(hisDynamicList, currentDynamicArr);
    }

    /**
     * Retires the effective versions: lme and lde get the ce of the incoming version for the same
     * bo, lmedt gets the current time, and the status becomes -2. A bo repeated in the input makes
     * toMap throw IllegalStateException. Returns the timestamp it used.
     */
    @NotNull
    private Date updateOldHisDynamicArr(List<DynamicObject> hisDynamicList, DynamicObject[] oldHisDynamicArr) {
        Map<Long, Long> hisDynamicBoCeMap = hisDynamicList.stream().collect(Collectors.toMap(hisDynamic -> hisDynamic.getLong("bo"), hisDynamic -> hisDynamic.getLong("ce")));
        Date currDate = new Date();
        Arrays.stream(oldHisDynamicArr).forEach(oldHisDynamic -> {
            long boId = oldHisDynamic.getLong("bo");
            oldHisDynamic.set("lme", hisDynamicBoCeMap.get(boId));
            oldHisDynamic.set("lmedt", currDate);
            oldHisDynamic.set("lde", hisDynamicBoCeMap.get(boId));
            oldHisDynamic.set("datastatus", "-2");
        });
        hisServiceHelper.update(oldHisDynamicArr);
        return currDate;
    }

    /**
     * Marks the incoming versions as effective later versions, with isnewbo "0", a fresh id, ee
     * taken from ce and status 1, then saves them as new history rows.
     */
    private void updateHisDynList(List<DynamicObject> hisDynamicList, Date currDate) {
        hisDynamicList.forEach(hisDynamic -> {
            setHisField(hisDynamic, currDate);
            setSysField(hisDynamic, currDate);
            hisDynamic.set("isnewbo", "0");
            hisDynamic.set("ee", hisDynamic.get("ce"));
            hisDynamic.set("eedt", currDate);
            hisDynamic.set("datastatus", "1");
            hisDynamic.set("id", genHistoryObjectInfoId());
            setActualField(hisDynamic, currDate);
        });
        hisServiceHelper.save(hisDynamicList.toArray(new DynamicObject[hisDynamicList.size()]));
    }

    /**
     * Indexes the new versions by bo and applies each one to its current row through
     * HRHistoryHelper.updateCurrentDynamicObject with versionIdFieldName, then updates all current
     * rows together.
     */
    private void updateCurrentDynamicArr(List<DynamicObject> hisDynamicList, DynamicObject[] currentDynamicArr) {
        Map<Long, DynamicObject> hisDynBoMap = hisDynamicList.stream().collect(Collectors.toMap(hisDy -> hisDy.getLong("bo"), Function.identity()));
        Arrays.stream(currentDynamicArr).forEach(currentDynamic -> {
            long currentId = currentDynamic.getLong("id");
            HRHistoryHelper.updateCurrentDynamicObject(hisDynBoMap.get(currentId), currentDynamic, versionIdFieldName);
            // The id is written back after the call, so the row keeps the id it was loaded with.
            currentDynamic.set("id", currentId);
        });
        serviceHelper.update(currentDynamicArr);
    }

    /**
     * 按batchSaveAndEffectDataHis保存并生效数据版本
     *
     * @param hisDyList other fields dynamic object
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {
        batchSaveAndEffectDataHis(hisDyList);
    }

    /**
     * Every value in oldBoList must appear among the fieldName values of the loaded rows; the
     * missing values are logged comma-joined and errorMsg is thrown. List.contains makes the cost
     * grow with both sizes.
     */
    private void checkBoList(List<Long> oldBoList, DynamicObject[] currentDynamics, String fieldName, String errorMsg) {
        List<Long> currentIdList = Arrays.stream(currentDynamics)
                .map(currentDynamic -> currentDynamic.getLong(fieldName)).collect(Collectors.toList());
        List<Long> diffIdAndBo = oldBoList.stream().filter(bo -> !currentIdList.contains(bo))
                .collect(Collectors.toList());
        if (diffIdAndBo != null && diffIdAndBo.size() > 0) {
            logger.error(hisServiceHelper.getEntityName() + " checkBoList currentDyArr ERROR!");
            String boIdString = StringUtils.join(diffIdAndBo.toArray(), ",");
            logger.error("bo in:" + boIdString);
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * Gathers every message and numbers them from zero; for example, a missing ce plus mixed
     * entities gives "(0)..." and "(1)...", each followed by the system line separator. An empty
     * string means the input passed.
     */
    protected String getErrorInfoByMulDy(List<DynamicObject> dynamicObjectList) {
        List<String> errorInfoList = new ArrayList<>();
        // A null or empty list produces only the empty-data message, and the per-item checks are
        // skipped.
        if (dynamicObjectList == null || dynamicObjectList.size() == 0) {
            errorInfoList.add(ResManager.loadKDString("数据不能为空！", "CommonTimeSeqAttachService_0", HRMP_HBP_BUSINESS));
        } else {
            validateHisDyList(dynamicObjectList, errorInfoList);
            // The number of distinct entity type names must be exactly one.
            List<String> repeatDatas = dynamicObjectList.stream().map(dy -> dy.getDynamicObjectType().getName()).distinct().collect(Collectors.toList());
            if (repeatDatas.size() != 1) {
                errorInfoList.add(ResManager.loadKDString("所有历史数据必须来自同一实体！", "CommonTimeSeqAttachService_4",
                        HRMP_HBP_BUSINESS));
            }
        }
        StringBuilder errorMessage = new StringBuilder();
        // getBizErrorInfo is called even for null or empty input, and receives that input
        // unchanged.
        List<String> bizErrorInfoList = getBizErrorInfo(dynamicObjectList);
        if(bizErrorInfoList!=null && bizErrorInfoList.size()>0) {
            errorInfoList.addAll(bizErrorInfoList);
        }
        if (errorInfoList.size() > 0) {
            int size = errorInfoList.size();
            for (int i = 0; i < size; i++) {
                errorMessage.append("(").append(i).append(")").append(errorInfoList.get(i)).append(System.lineSeparator());
            }
        }
        return errorMessage.toString();
    }

    /**
     * Stops at the first bad object and adds at most one message; bo is checked before ce, so an
     * object with both at zero reports only bo. Zero counts as unset.
     */
    private void validateHisDyList(List<DynamicObject> hisDynamicObjList, List<String> errMsgList) {
        for (DynamicObject hisDyObj : hisDynamicObjList) {
            if (hisDyObj.getLong("bo") == 0L) {
                errMsgList.add(ResManager.loadKDString("所有数据版本对应的业务版本不能为空！", "CommonTimeSeqAttachService_1", HRMP_HBP_BUSINESS));
                break;
            } else if (hisDyObj.getLong("ce") == 0L) {
                errMsgList.add(ResManager.loadKDString("所有数据版本创建事务不能为空！", "CommonTimeSeqAttachService_2", HRMP_HBP_BUSINESS));
                break;
            }
        }
    }
}
