/*
 * Pushes controlled field values from each business object's effective master row into that
 * master's sub rows, as one batch step of personal-data calculation. The batch stops early for
 * personal data type 4, an empty group map, or an entity without base-data control or sync
 * enabled. For each boid group it picks an effective row that is its own master and reads the
 * update flags of that row's create org's control strategy. It then syncs the master's sub rows
 * with those flags and revises their versions. Each group with changed rows is saved in its own
 * call.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.personal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.plugin.bdctrl.BdCtrlStrtgyUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseReturnDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.bubasedata.HisCalcPersonalDataBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.business.domain.service.newhismodel.personal.IHisPersonalDataService;
import kd.hr.hbp.business.domain.util.HisNonLineSyncUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class HisNonPersonalDataService implements IHisPersonalDataService {

    private static volatile HisNonPersonalDataService hisNonPersonalDataService = null;

    /**
     * Lazy singleton with double-checked locking; the volatile field makes the fully built
     * instance visible to threads that skip the lock.
     */
    public static HisNonPersonalDataService getInstance() {
        if (hisNonPersonalDataService == null) {
            synchronized (HisNonPersonalDataService.class) {
                if (hisNonPersonalDataService == null) {
                    hisNonPersonalDataService = new HisNonPersonalDataService();
                }
            }
        }
        return hisNonPersonalDataService;
    }

    @Override
    public void batchCalcPersonalData(HisCalcPersonalDataBo hisCalcPersonalDataBo) {
        String entityNumber = hisCalcPersonalDataBo.getEntityNumber();
        // Type 4 returns before any other check, so no query runs for it.
        if (hisCalcPersonalDataBo.getPersonalDataType() == 4) {
            return;
        }
        Map<Long, List<DynamicObject>> mapBoIdGroupData = hisCalcPersonalDataBo.getMapBoIdGroupData();
        if (MapUtils.isEmpty(mapBoIdGroupData)) {
            return;
        }
        // Both checks depend only on the entity number, so a false result ends the whole batch,
        // not one group.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        if (!isBaseDataCtrl) {
            return;
        }
        boolean isSyncData = BaseDataCommonService.isSyncData(entityNumber);
        if(!isSyncData){
            return;
        }
        // 根据主数据基本策略修改dys
        HRBaseServiceHelper serviceHelper = hisCalcPersonalDataBo.getServiceHelper();
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            Long boid = entry.getKey();
            List<DynamicObject> dys = entry.getValue();
            // Only rows in EFFECTING status count; a group with none is skipped.
            List<DynamicObject> effectDys = dys.stream()
                    .filter(dy -> HRStringUtils.equals(EnumHisDataVersionStatus.EFFECTING.getStatus(), dy.getString("datastatus")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(effectDys)) {
                continue;
            }
            DynamicObject effectCurDy;
            // The first effective row is used as is when it is the current version; otherwise a
            // row is loaded for the boid through the repository with all fields.
            if (effectDys.get(0).getBoolean("iscurrentversion")) {
                effectCurDy = effectDys.get(0);
            } else {
                effectCurDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper, boid);
            }
            // Continues only when the chosen row is its own master; Object.equals compares the
            // boxed values, so both must have the same type to match.
            if (!effectCurDy.get("id").equals(effectCurDy.get("masterid"))) {
                continue;
            }

            // 组织，取主数据最新生效组织，然后取该基础资料策略的维护策略管控字段
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(effectCurDy, "createorg");
            Map<String, Boolean> mapUpdate = new HashMap<>(16);
            Map<String, Boolean> mapShare = new HashMap<>(16);
            // The strategy call fills both maps in place; an empty update map leaves no fields to
            // sync, so the group is skipped.
            BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityNumber, createOrgId, mapShare, mapUpdate);
            if (MapUtils.isEmpty(mapUpdate)) {
                continue;
            }
            // 更新本次同步的对象，收集更新的dy，最终一次性保存
            DynamicObject[] subCustomDatas = HisNonLineSyncUtil.getSubCustomData(entityNumber, effectCurDy.getLong("masterid"));
            // Values come from the first effective row, not from effectCurDy, which may have been
            // loaded separately.
            DynamicObjectCollection subCustomDataCollection = HisNonLineSyncUtil.syncSubCustomDatas(subCustomDatas, effectDys.get(0), mapUpdate);
            if (subCustomDataCollection.size() > 0) {
                HisVersionReviseParamBo bo = new HisVersionReviseParamBo();
                DynamicObject[] dynamicObjects = subCustomDataCollection.toArray(new DynamicObject[0]);
                bo.setReviseDys(dynamicObjects);
                bo.setEntityNumber(entityNumber);
                bo.setPersonalDataSyn(false);
                // The revised sub rows and the rows returned by the revision are merged and saved
                // in one call.
                HisVersionReviseReturnDataBo hisVersionReviseReturnDataBo = HisVersionReviseService.getInstance().reviseVersion(bo);
                DynamicObject[] dyAll = ArrayUtils.addAll(dynamicObjects, hisVersionReviseReturnDataBo.getReturnData());
                // 保存
                serviceHelper.save(dyAll);
            }
        }
    }
}
