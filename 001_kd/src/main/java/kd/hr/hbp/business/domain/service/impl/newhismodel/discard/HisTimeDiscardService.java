/*
 * Discards bo data for time-sequence entities. It loads the effective versions of each bo id and
 * groups them by bo id. In each group the current version is marked discarded and copied into a
 * new version record with a fresh id, and every other version is marked deleted. Version ids are
 * collected into HisTransBusinessBo and HisTransVersionBo entries hung on a HisTransBo. All
 * changed and new records are saved in one call before the event is saved through
 * HisModelEventService.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.discard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisDiscardBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDiscardService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisModelEventService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

@ExcludeFromJacocoGeneratedReport
public class HisTimeDiscardService implements IHisDiscardService {

    /**
     * Lazily created shared instance, published safely by volatile double-checked locking in
     * getInstance.
     */
    private static volatile HisTimeDiscardService hisTimeDiscardService = null;

    public static HisTimeDiscardService getInstance() {
        if (Objects.isNull(hisTimeDiscardService)) {
            synchronized (HisTimeDiscardService.class) {
                if (Objects.isNull(hisTimeDiscardService)) {
                    hisTimeDiscardService = new HisTimeDiscardService();
                }
            }
        }
        return hisTimeDiscardService;
    }

    @Override
    public void discardPersonalData(HisDiscardBo hisDiscardBo) {
        String entityNumber = hisDiscardBo.getEntityNumber();
        Set<Long> boIdSet = hisDiscardBo.getBoIdSet();
        // This may be null when the caller supplied no event id; buildHisTransBo then creates one.
        HisTransBo hisTransBo = hisDiscardBo.getHisTransBo();

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] dynamicObjects = HisCommonEntityRepository.loadOldEffDataByBoIds(serviceHelper, boIdSet);
        Map<Long, List<DynamicObject>> mapDynamicObject = HisCommonService.getInstance().groupByBoIdDyMap(dynamicObjects);
        // If no versions are found, nothing is saved and no event is recorded.
        if (CollectionUtils.isEmpty(mapDynamicObject)) {
            return;
        }
        hisTransBo = buildHisTransBo(hisTransBo, mapDynamicObject);
        List<HisTransBusinessBo> hisTransBusinessBoList = new ArrayList<>(10);
        // The list is attached before it is filled; the loop adds to the same list, so the saved
        // event sees every bo entry.
        hisTransBo.setListHisTransBusinessBo(hisTransBusinessBoList);

        ORM orm = ORM.create();
        // One id is generated per bo group in a single call, and step indexes them in map
        // iteration order. For example, three bo ids use ids[0], ids[1] and ids[2].
        long[] ids = orm.genLongIds(entityNumber, mapDynamicObject.size());
        int step = 0;
        List<DynamicObject> allDy = new ArrayList<>(10);
        for (Map.Entry<Long, List<DynamicObject>> entry : mapDynamicObject.entrySet()) {
            Long boId = entry.getKey();
            List<DynamicObject> dynamicObjectList = entry.getValue();

            HisTransBusinessBo hisTransBusinessBo = new HisTransBusinessBo();
            hisTransBusinessBo.setBoId(boId);
            hisTransBusinessBo.setEntityNumber(entityNumber);
            List<HisTransVersionBo> hisTransVersionBoList = new ArrayList<>(10);
            hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);
            hisTransBusinessBoList.add(hisTransBusinessBo);

            long id = ids[step];
            step++;
            DynamicObject dyNewVersion = processData(serviceHelper, dynamicObjectList, hisTransVersionBoList, id);
            // The old versions changed in place and the new version are gathered together so that
            // a single save call writes them all.
            allDy.addAll(dynamicObjectList);
            allDy.add(dyNewVersion);
        }

        // Versions are saved before the event that refers to their ids.
        serviceHelper.save(allDy.toArray(new DynamicObject[allDy.size()]));
        IHisModelEventService hisModelEventService = new HisModelEventService();
        hisModelEventService.saveEvent(hisTransBo);
    }

    // The current version is discarded and copied into a new version; all other versions are marked deleted.
    private DynamicObject processData(HRBaseServiceHelper serviceHelper, List<DynamicObject> dynamicObjectList, List<HisTransVersionBo> hisTransVersionBoList, long id) {
        // The new version starts as an empty object of the helper's entity and is filled only from
        // the current version.
        DynamicObject dyNewVersion = serviceHelper.generateEmptyDynamicObject();
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
            HisTransVersionBo hisTransVersionBo = new HisTransVersionBo();
            if (isCurrentVersion) {
                // The discarded current version is widened to run from firstbsed to the date
                // returned by getDate2999(null).
                dynamicObject.set("bsed", dynamicObject.getDate("firstbsed"));
                dynamicObject.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
                dynamicObject.set("datastatus", EnumHisDataVersionStatus.DISCARDED.getStatus());

                // Copying happens after the status and date changes, so the new version carries
                // the discarded status and widened dates. The ignore keys keep the source's id,
                // masterid, current-version flag and creation fields out of the copy.
                HRDynamicObjectUtils.copy(dynamicObject, dyNewVersion, getIgnoreKeys(), true);
                dyNewVersion.set("id", id);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dyNewVersion);

                // For the current version, the recorded version id is the new record's id, not the
                // old one, and no before status is kept.
                hisTransVersionBo.setVersionId(id);
            } else {
                // The old status is read before it is overwritten; reversing these two lines would
                // record DELETED as the before status.
                hisTransVersionBo.setBeforeStatus(dynamicObject.getString("datastatus"));
                dynamicObject.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
                hisTransVersionBo.setVersionId(dynamicObject.getLong("id"));
            }
            hisTransVersionBoList.add(hisTransVersionBo);
        }
        return dyNewVersion;
    }

    /**
     * Builds a new set on each call, so callers may change it freely.
     */
    private Set<String> getIgnoreKeys() {
        Set<String> ignoreKeys = new HashSet<>();
        ignoreKeys.add("id");
        ignoreKeys.add("masterid");
        ignoreKeys.add("iscurrentversion");
        ignoreKeys.add("createtime");
        ignoreKeys.add("creator");
        ignoreKeys.add("creator_id");
        return ignoreKeys;
    }

    /**
     * The batch type is SINGLE only when there is exactly one bo group and no event id was
     * supplied. For example, one bo with event id 42 gives ATOM, and two bos always give ATOM. No
     * event id is generated here.
     */
    private HisTransBo buildHisTransBo(HisTransBo hisTransBo, Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        if (hisTransBo == null) {
            hisTransBo = new HisTransBo();
        }
        Long eventId = hisTransBo.getEventId();
        if (mapBoIdGroupData.size() == 1 && (eventId == null || eventId == 0L)) {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
        } else {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
        }
        return hisTransBo;
    }

}
