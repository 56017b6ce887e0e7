/*
 * Recomputes the effective-date ranges of stored history versions when new date ranges are written
 * over them. processVersion checks each new range against every old version, and against any split
 * copies made along the way. It compares the two start dates and hands the case to
 * processBeforeVersion, processEqualsVersion or processAfterVersion, which shrink, delete or split
 * the old version. A version map and an id set, shared within one call, make sure the business
 * object gets exactly one snapshot of each original version's dates and status, taken before that
 * version is first changed. Changed old versions are collected in oldReUpdateVersionDys and split
 * copies in newDynamicObjectList; attachment source links are collected when requested.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.newhismodel.calc.IHisVersionCalcService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * description: 历史版本计算服务
 *
 */
public class HisVersionCalcService implements IHisVersionCalcService {
    /**
     * Marked volatile so that a thread reading it outside the lock sees a fully constructed
     * instance.
     */
    private static volatile HisVersionCalcService hisVersionCalcService = null;

    /**
     * Lazy singleton using double-checked locking: the second null check inside the lock means
     * that two threads racing past the first check still create only one instance.
     */
    public static HisVersionCalcService getInstance() {
        if (hisVersionCalcService == null) {
            synchronized (HisVersionCalcService.class) {
                if (hisVersionCalcService == null) {
                    hisVersionCalcService = new HisVersionCalcService();
                }
            }
        }
        return hisVersionCalcService;
    }

    /**
     * Precondition: when old versions exist, effStartEndDateBos and every bsed, bsled and effect
     * date must be non-null, because each one is dereferenced through getTime. With no old
     * versions, only an empty version list is set and newDynamicObjectList is left untouched.
     */
    @Override
    public void processVersion(List<DynamicObject> newDynamicObjectList, EffStartEndDateBo[] effStartEndDateBos,
                               DynamicObject[] oldDynamicObjects, HisTransBusinessBo hisTransBusinessBo,
                               HRBaseServiceHelper serviceHelper, List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList,
                               List<DynamicObject> oldReUpdateVersionDys) {
        if (oldDynamicObjects == null || oldDynamicObjects.length == 0) {
            List<HisTransVersionBo> hisTransVersionBoList = new ArrayList<>(4);
            hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
            return;
        }
        int size = oldDynamicObjects.length;
        List<HisTransVersionBo> hisTransVersionBoList = new ArrayList<>(size);
        hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
        // Keyed by version id so that buildHisTransVersionBo returns null on a second hit. A
        // version overlapped by several ranges therefore gets a single record.
        Map<Long, HisTransVersionBo> mapVersion = new HashMap<>(size);
        List<DynamicObject> newSplitVersionDyList = new ArrayList<>(8);
        List<DynamicObject> oldDynamicObjectList = new ArrayList<>(size);
        // Holds only the original ids. Split copies are absent from it, so they never produce a
        // HisTransVersionBo.
        Set<Long> oldDataIdSet = new HashSet<>(8);
        for (DynamicObject dynamicObject : oldDynamicObjects) {
            oldDataIdSet.add((Long) dynamicObject.getPkValue());
        }
        // 将更新前的所有数据加入集合中用于循环处理
        Collections.addAll(oldDynamicObjectList, oldDynamicObjects);
        // Ranges are applied in array order, and each one sees the dates already changed by
        // earlier ranges. Comparisons use getTime, so any time-of-day part also affects which
        // branch is taken.
        for (EffStartEndDateBo effStartEndDateBo : effStartEndDateBos) {
            Date effStartDate = effStartEndDateBo.getEffectStartDate();
            for (int i = 0; i < size; i++) {
                DynamicObject oldDynamicObject = oldDynamicObjectList.get(i);
                Date oldEffStartDate = oldDynamicObject.getDate("bsed");
                if (effStartDate.getTime() < oldEffStartDate.getTime()) {
                    // 新数据开始生效日期小于原有数据开始生效日期：
                    // 新数据结束生效日期小于原有数据结束生效日期的，原有数据开始生效日期改为新数据结束生效日期+1
                    // 新数据结束生效日期大于等于原有数据结束生效日期的，原有数据置为删除
                    processBeforeVersion(oldReUpdateVersionDys, effStartEndDateBo, oldDynamicObject, mapVersion,
                            hisTransVersionBoList, oldDataIdSet);
                } else if (effStartDate.getTime() > oldEffStartDate.getTime()) {
                    // 新数据开始生效日期大于原有数据开始生效日期：
                    // 新数据开始生效日期大于原有数据结束生效日期，无影响
                    // 否则原有数据结束生效日期修改为新数据开始生效日期-1
                    // 新数据结束生效日期小于原有数据结束生效日期的，拆分出新版本
                    processAfterVersion(newSplitVersionDyList, oldReUpdateVersionDys, oldDynamicObjectList, effStartEndDateBo,
                            oldDynamicObject, mapVersion, serviceHelper, hisTransVersionBoList, oldDataIdSet, hisAttachmentSourceIdBoList);
                    // The list grows when a version is split, so raising size lets this same inner
                    // loop reach the new copy. For the current range the copy starts after the
                    // range ends, so it falls to processBeforeVersion and is left unchanged; later
                    // ranges treat it like any other version.
                    if (oldDynamicObjectList.size() > size) {
                        size = oldDynamicObjectList.size();
                    }
                } else {
                    // 新数据开始生效日期等于原有数据开始生效日期：
                    // 新数据结束生效日期小于原有数据结束生效日期的，原有数据开始生效日期为新数据结束生效日期+1
                    // 新数据结束生效日期大于等于原有数据结束生效日期的，原有数据置为删除
                    processEqualsVersion(oldReUpdateVersionDys, effStartEndDateBo, oldDynamicObject, mapVersion,
                            hisTransVersionBoList, oldDataIdSet);
                }
            }
        }
        // Split copies are handed back to the caller as new rows, while changed originals travel
        // separately in oldReUpdateVersionDys.
        if (!CollectionUtils.isEmpty(newSplitVersionDyList)) {
            newDynamicObjectList.addAll(newSplitVersionDyList);
        }
    }

    /**
     * 新数据开始生效日期大于原有数据开始生效日期
     */
    private void processAfterVersion(List<DynamicObject> newSplitVersionDyList,
                                     List<DynamicObject> oldReUpdateVersionDys,
                                     List<DynamicObject> oldDynamicObjectList,
                                     EffStartEndDateBo effStartEndDateBo, DynamicObject oldDynamicObject,
                                     Map<Long, HisTransVersionBo> mapVersion,
                                     HRBaseServiceHelper serviceHelper,
                                     List<HisTransVersionBo> hisTransVersionBoList, Set<Long> oldDataIdSet,
                                     List<HisAttachmentSourceIdBo> hisAttachmentSourceIdBoList) {
        // Example: the old version runs from day 1 to day 31 and the new range from day 10 to day
        // 20. The old end becomes day 9, and a copy is made that starts on day 21 and keeps end
        // day 31. If the new range starts after day 31, nothing happens.
        Date effStartDate = effStartEndDateBo.getEffectStartDate();
        Date effEndDate = effStartEndDateBo.getEffectEndDate();
        Date oldEffStartDate = oldDynamicObject.getDate("bsed");
        Date oldEffEndDate = oldDynamicObject.getDate("bsled");
        Long versionId = oldDynamicObject.getLong("id");
        // The snapshot is taken before any set call below, so the record holds the dates as they
        // were before this range touched them.
        if (effStartDate.getTime() <= oldEffEndDate.getTime() && oldDataIdSet.contains(versionId)) {
            HisTransVersionBo hisTransVersionBo = buildHisTransVersionBo(oldDynamicObject, mapVersion, versionId,
                    oldEffStartDate, oldEffEndDate);
            if (hisTransVersionBo != null) {
                hisTransVersionBoList.add(hisTransVersionBo);
            }
        }
        // The new range reaches or passes the old end, so only the old version's tail is cut off,
        // at the day before the new start.
        if (effStartDate.getTime() <= oldEffEndDate.getTime() && effEndDate.getTime() >= oldEffEndDate.getTime()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effStartDate);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            oldDynamicObject.set("bsled", calendar.getTime());
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
        // 新数据结束生效日期小于原有数据结束生效日期
        HisAttachmentSourceIdBo hisAttachmentSourceIdBo = null;
        if (effEndDate.getTime() < oldEffEndDate.getTime()) {
            DynamicObject dyNewVersion = serviceHelper.generateEmptyDynamicObject();
            // The copy takes every field except id and masterid, including bsled, so it keeps the
            // old end date.
            HRDynamicObjectUtils.copy(oldDynamicObject, dyNewVersion, getBaseIgnoreKeys(), true);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effStartDate);
            // 原有数据结束日期变更
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            oldDynamicObject.set("bsled", calendar.getTime());
            // Status is recalculated from the shortened range that is left.
            oldDynamicObject.set("datastatus", HisEffDateCommonService.getInstance()
                    .calcDataStatus(oldEffStartDate, calendar.getTime()));

            // 新增数据
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            dyNewVersion.set("bsed", calendar.getTime());
            dyNewVersion.set("datastatus", HisEffDateCommonService.getInstance()
                    .calcDataStatus(calendar.getTime(), oldEffEndDate));
            newSplitVersionDyList.add(dyNewVersion);
            // 拆分后的需要参与新的循环处理
            oldDynamicObjectList.add(dyNewVersion);

            //获取附件信息
            if (hisAttachmentSourceIdBoList != null) {
                // Only runs when the caller passes a list; otherwise the copy keeps whatever id it
                // has after the copy.
                hisAttachmentSourceIdBo = new HisAttachmentSourceIdBo();
                // 先生成id，方便通过sourceid获取附件的时候生成sourceId的附件关系
                Long id = ORM.create().genLongId(dyNewVersion.getDataEntityType().getName());
                dyNewVersion.set("id", id);
                hisAttachmentSourceIdBo.setId(id);
                hisAttachmentSourceIdBo.setSourceId(oldDynamicObject.getLong("id"));
                hisAttachmentSourceIdBoList.add(hisAttachmentSourceIdBo);
            }
            // The same object can be added to this list more than once across ranges, because it
            // is a list and not a set.
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
    }

    /**
     * 新数据开始生效日期等于原有数据开始生效日期
     */
    private void processEqualsVersion(List<DynamicObject> oldReUpdateVersionDys, EffStartEndDateBo effStartEndDateBo,
                                      DynamicObject oldDynamicObject,
                                      Map<Long, HisTransVersionBo> mapVersion,
                                      List<HisTransVersionBo> hisTransVersionBoList, Set<Long> oldDataIdSet) {
        // The starts are equal, so the ranges always overlap, and the snapshot is recorded for
        // every original version with no date check.
        Date effEndDate = effStartEndDateBo.getEffectEndDate();
        Date oldEffStartDate = oldDynamicObject.getDate("bsed");
        Date oldEffEndDate = oldDynamicObject.getDate("bsled");
        Long versionId = oldDynamicObject.getLong("id");
        if (oldDataIdSet.contains(versionId)) {
            HisTransVersionBo hisTransVersionBo = buildHisTransVersionBo(oldDynamicObject, mapVersion, versionId,
                    oldEffStartDate, oldEffEndDate);
            if (hisTransVersionBo != null) {
                hisTransVersionBoList.add(hisTransVersionBo);
            }
        }
        // Example: the old version runs from day 10 to day 31. A new range from day 10 to day 31
        // or later deletes it; a new range from day 10 to day 20 moves the old start to day 21.
        if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
            // 新数据结束生效日期大于等于原有数据结束生效日期
            oldDynamicObject.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            oldReUpdateVersionDys.add(oldDynamicObject);
        } else {
            // 新数据结束生效日期小于原有数据结束生效日期
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            oldDynamicObject.set("bsed", calendar.getTime());
            oldDynamicObject.set("datastatus",
                    HisEffDateCommonService.getInstance()
                            .calcDataStatus(calendar.getTime(), oldDynamicObject.getDate("bsled")));
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
    }

    /**
     * 新数据开始生效日期小于原有数据开始生效日期
     */
    private void processBeforeVersion(List<DynamicObject> oldReUpdateVersionDys, EffStartEndDateBo effStartEndDateBo,
                                      DynamicObject oldDynamicObject,
                                      Map<Long, HisTransVersionBo> mapVersion, List<HisTransVersionBo> hisTransVersionBoList, Set<Long> oldDataIdSet) {
        // Example: the old version runs from day 10 to day 31. A new range from day 1 to day 15
        // moves the old start to day 16. A range from day 1 to day 31 or later marks it deleted. A
        // range ending before day 10 leaves it untouched and unrecorded.
        Date effEndDate = effStartEndDateBo.getEffectEndDate();
        Date oldEffStartDate = oldDynamicObject.getDate("bsed");
        Date oldEffEndDate = oldDynamicObject.getDate("bsled");
        Long versionId = oldDynamicObject.getLong("id");
        HisTransVersionBo hisTransVersionBo = null;
        if (effEndDate.getTime() >= oldEffStartDate.getTime() && oldDataIdSet.contains(versionId)) {
            hisTransVersionBo = buildHisTransVersionBo(oldDynamicObject, mapVersion, versionId, oldEffStartDate, oldEffEndDate);
            if (hisTransVersionBo != null) {
                hisTransVersionBoList.add(hisTransVersionBo);
            }
        }
        // This branch and the delete branch below are mutually exclusive, since one needs the new
        // end to be before the old end and the other needs it on or after, so a single call adds
        // the object at most once.
        if (effEndDate.getTime() >= oldEffStartDate.getTime() && effEndDate.getTime() < oldEffEndDate.getTime()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(effEndDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            Date newDate = calendar.getTime();
            oldDynamicObject.set("bsed", newDate);
            oldReUpdateVersionDys.add(oldDynamicObject);
        }

        if (effEndDate.getTime() >= oldEffEndDate.getTime()) {
            oldDynamicObject.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            oldReUpdateVersionDys.add(oldDynamicObject);
        }
    }

    /**
     * Returns null for an id already in the map, so callers add a record only on the first
     * encounter. The first record is the one kept.
     */
    private HisTransVersionBo buildHisTransVersionBo(DynamicObject oldDynamicObject, Map<Long, HisTransVersionBo> mapVersion, Long versionId, Date oldEffStartDate, Date oldEffEndDate) {
        if (mapVersion.containsKey(versionId)) {
            return null;
        }
        HisTransVersionBo hisTransVersionBo = new HisTransVersionBo();
        hisTransVersionBo.setVersionId(versionId);
        hisTransVersionBo.setBeforeEffStartDate(oldEffStartDate);
        hisTransVersionBo.setBeforeEffEndDate(oldEffEndDate);
        mapVersion.put(versionId, hisTransVersionBo);
        // Status is read here, before the calling branch changes datastatus.
        String beforeStatus = oldDynamicObject.getString("datastatus");
        hisTransVersionBo.setBeforeStatus(beforeStatus);
        return hisTransVersionBo;
    }

    /**
     * Builds a new set on each call, so the caller gets its own copy.
     */
    private Set<String> getBaseIgnoreKeys() {
        // 忽略复制的数据库主键id和主id
        Set<String> ignoreKeys = new HashSet<>();
        ignoreKeys.add("id");
        ignoreKeys.add("masterid");
        return ignoreKeys;
    }
}
