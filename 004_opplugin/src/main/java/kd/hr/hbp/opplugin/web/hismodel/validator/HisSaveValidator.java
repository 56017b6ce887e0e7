/*
 * Validates the effective and expiry dates of history-model versions when they are saved,
 * submitted, audited or confirmed. `validate` first decides whether overlapping temporary versions
 * must be checked, using the operation key, the fromPage option, an override-import mode with a
 * cached need-audit flag, and whether the first row is the current version. `validateDate` runs
 * the basic date check on each row, groups the rows that pass by boid, and optionally checks the
 * temporary date ranges, removing any boid that has errors. For audit and confirm-change
 * operations, the remaining groups go to `validateDisconnect`, which compares them with the stored
 * effective versions to detect gaps. Errors are attached to rows by their index in the batch.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisValidateService;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

/**
 * 校验器
 *
 */
public class HisSaveValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(HisSaveValidator.class);

    public HisSaveValidator(){
    }
    @Override
    public void validate() {
        // When no import type is set, the value is null.
        String importType = this.getOption().getVariableValue("importtype", null);
        // 单据体-校验是否需要校验临时版本生效日期区间
        boolean needValidateTempVersionDateSection = true;
        // Confirm-change operations start with the temporary-range check disabled; the revise page
        // also disables it below.
        if("confirmchange".equals(this.getOperateKey()) || "confirmchangenoaudit".equals(this.getOperateKey())){
            // 数据的变更确认,不需要校验
            needValidateTempVersionDateSection = false;
        }
        if(this.getOption().containsVariable("fromPage")) {
            String fromPage = this.getOption().getVariableValue("fromPage");
            if ("revise".equals(fromPage)) {
                //版本修正，不校验
                needValidateTempVersionDateSection = false;
            }
        }
        // The entity type is taken from the first row, so the batch must hold at least one entity.
        IDataEntityType dataEntityType = this.dataEntities[0].getDataEntity().getDataEntityType();
        // For override imports the flag is replaced outright by the need-audit setting, so earlier
        // decisions from the operation key or fromPage no longer count. The setting comes from the
        // app cache when present, otherwise from the entity type. `Boolean.TRUE.equals` treats a
        // null result as false.
        if (HisModelImportUtil.isOverride(importType) || HisModelImportUtil.isOverrideNew(importType)) {
            // 覆盖导入时的校验方式
            // 从缓存中查询单据是否审核
            IHRAppCache cache = HRAppCache.get("hbp");
            String cacheKey= String.format("HisImportNeedAudit_%s_%s", getEntityKey(), HisModelImportUtil.getImportCacheKeySuffix());
            Boolean needAudit = cache.get(cacheKey, Boolean.class);
            if(needAudit == null) {
                needAudit = HisModelEditAuditTool.getNeedAuditForOp(dataEntityType);
            }
            needValidateTempVersionDateSection = Boolean.TRUE.equals(needAudit);
        }
        String operateKey = this.getOperateKey();
        String entityNumber = dataEntityType.getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        // 不同的操作关键词进行不同的判断
        switch (operateKey) {
            case "audit":
            case "confirmchange":
            case "confirmchangenoaudit":
                // The audit path passes false for checking old temporary data, while save and
                // submit pass true.
                boolean checkOldData = false;
                Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData = this.validateDate(serviceHelper, checkOldData,
                        this.calcNeedValidateTempVersionDateSection(needValidateTempVersionDateSection));
                // A null map means the basic date service returned nothing. An empty map means no
                // row produced a usable group. In either case the gap check is skipped.
                if(mapBoIdGroupData == null || mapBoIdGroupData.size() == 0){
                    return;
                }
                // 审核、确认变更需要校验断版
                this.validateDisconnect(mapBoIdGroupData, serviceHelper);
                break;
            case "save":
            case "submit":
                // 保存、提交 校验临时生效日期区间
                this.validateDate(serviceHelper, true,
                        this.calcNeedValidateTempVersionDateSection(needValidateTempVersionDateSection));
                break;
        }
    }

    /**
     * 校验生效、失效日期
     *
     * @return key：boId  value：同一个boId下的生效、失效日期
     */
    private Map<Long, List<EffStartEndDateBo>> validateDate(HRBaseServiceHelper serviceHelper, boolean checkOldTempData,
                                                            boolean needValidateTempVersionDateSection){
        // The returned map's key is the boid and its value holds the date ranges of that boid's
        // rows in this batch. `idList` collects the ids of the grouped rows for the range service.
        Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData = new HashMap<>(dataEntities.length);
        List<Long> idList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int dataEntityIndex = dataEntity.getDataEntityIndex();
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            // 校验数据的生效、失效日期
            HisValidateRespBo hisValidateRespBo = HisValidateService.getInstance().commonValidate(dynamicObject,
                    effStartDate, effEndDate, true);
            // A null response for any row aborts the whole pass. Later rows are not checked, and
            // the audit path then skips the gap check.
            if(hisValidateRespBo == null){
                return null;
            }
            if(hisValidateRespBo.isError()){
                // 基础校验不通过
                this.addErrorMessage(dataEntity, hisValidateRespBo.getMsg());
            }else {
                Long boId = dynamicObject.getLong("boid");
                // Rows without a boid get the basic date check but are left out of the grouping
                // and of `idList`.
                if(boId == null || boId == 0){
                    continue;
                }
                Long id = dynamicObject.getLong("id");
                List<EffStartEndDateBo> effStartEndDateBoList = mapBoIdGroupData.get(boId);
                if(effStartEndDateBoList == null){
                    effStartEndDateBoList = new ArrayList<>(8);
                }
                EffStartEndDateBo effStartEndDateBo = hisValidateRespBo.getEffStartEndDateBo();
                effStartEndDateBo.setId(id);
                idList.add(id);
                // The row's batch index is stored so that later errors can be mapped back to that
                // row.
                effStartEndDateBo.setDataEntityIndex(dataEntityIndex);
                effStartEndDateBoList.add(effStartEndDateBo);
                mapBoIdGroupData.put(boId, effStartEndDateBoList);
            }
        }
        // When the temporary-range check is off, the grouping is returned after only the basic
        // checks.
        if(!needValidateTempVersionDateSection){
            return mapBoIdGroupData;
        }

        List<HisValidateRespBo> hisValidateRespBoList = HisEffDateCommonService.getInstance()
                .validateTempVersionDateSection(serviceHelper,mapBoIdGroupData, checkOldTempData, idList);
        if(hisValidateRespBoList!=null && hisValidateRespBoList.size()>0){
            String msg = null;
            Set<Integer> rowIndexSet = new HashSet<>(8);
            // Every flagged row gets the message of the first error. Each error names the two rows
            // whose ranges clash. For example, pairs (0,2) and (2,3) flag rows 0, 2 and 3, each
            // once, because the indexes are collected in a set.
            for(HisValidateRespBo hisValidateRespBo : hisValidateRespBoList){
                // 错误信息取第一个
                if(msg == null){
                    msg = hisValidateRespBo.getMsg();
                }
                // 一个错误的边界对应了两个单据体
                rowIndexSet.add(hisValidateRespBo.getRowPair().getKey());
                rowIndexSet.add(hisValidateRespBo.getRowPair().getValue());

                //有报错的boId就要从map中删除
                Long boId = hisValidateRespBo.getBoId();
                if(boId == null || boId == 0){
                    continue;
                }
                // Removing the boid keeps its versions out of the later gap check, since they
                // already failed here.
                mapBoIdGroupData.remove(hisValidateRespBo.getBoId());
            }
            for(Integer rowIndex : rowIndexSet){
                // Row indexes outside the batch are ignored.
                if(rowIndex >= 0 && rowIndex < dataEntities.length) {
                    this.addErrorMessage(dataEntities[rowIndex], msg);
                }
            }
        }
        return mapBoIdGroupData;
    }

    /**
     * 校验是否断版
     * @param mapBoIdGroupData
     * @param serviceHelper
     */
    private void validateDisconnect(Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData, HRBaseServiceHelper serviceHelper){
        List<HisValidateRespBo> hisValidateRespBoList = new ArrayList<>(4);
        Set<Long> boIdSet = mapBoIdGroupData.keySet();
        // The stored effective versions for all boids are loaded in one call. Each boid's new
        // ranges are then compared with its old ones, and a boid with no stored versions is passed
        // null.
        Map<Long, List<EffStartEndDateBo>> oldMapEffStartEndDateBo = HisCommonEntityRepository.getOldEffVersionsByBoId(serviceHelper, boIdSet);
        for (Map.Entry<Long, List<EffStartEndDateBo>> entry : mapBoIdGroupData.entrySet()) {
            // 同一个boId的不同临时版本信息
            Long boId = entry.getKey();
            List<EffStartEndDateBo> effStartEndDateBoList = entry.getValue();
            EffStartEndDateBo[] effStartEndDateBos = effStartEndDateBoList
                    .toArray(new EffStartEndDateBo[effStartEndDateBoList.size()]);
            List<EffStartEndDateBo> oldEffStartEndDateBoList = oldMapEffStartEndDateBo.get(boId);
            HisValidateRespBo hisValidateRespBo = HisEffDateCommonService.getInstance().validateVersionDisconnect(effStartEndDateBos, oldEffStartEndDateBoList, boId);
            if(hisValidateRespBo != null && hisValidateRespBo.isError()){
                hisValidateRespBoList.add(hisValidateRespBo);
            }
        }
        if(hisValidateRespBoList != null && hisValidateRespBoList.size() > 0){
            for(HisValidateRespBo hisValidateRespBo : hisValidateRespBoList){
                Long errorBoId = hisValidateRespBo.getBoId();
                String msg = hisValidateRespBo.getMsg();
                // An error reaches only the rows that have the failing boid and whose batch index
                // is in the error's index set. Other rows of the same boid stay unflagged.
                for(ExtendedDataEntity dataEntity : dataEntities){
                    int dataEntityIndex = dataEntity.getDataEntityIndex();
                    Long boId = (Long)dataEntity.getDataEntity().get("boid");
                    Set<Integer> dataEntityIndexSet = hisValidateRespBo.getDataEntityIndexSet();
                    if(boId.longValue() == errorBoId.longValue() && dataEntityIndexSet.contains(dataEntityIndex)){
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

    /**
     * 首条数据为当前版本时不校验临时版本生效日期区间
     * @return 首条数据为当前版本时返回false，否则返回传入值
     */
    public boolean calcNeedValidateTempVersionDateSection(boolean needValidateTempVersionDateSection){
        // Only the first row is inspected. If its iscurrentversion is true the result is false,
        // whatever value was passed in; an empty batch returns the value passed in.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(dataEntities != null && dataEntities.length > 0){
            ExtendedDataEntity dataEntity = dataEntities[0];
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
            if(isCurrentVersion){
                return false;
            }
        }
        return needValidateTempVersionDateSection;
    }
}
