/*
 * Prepares the rows of an update-style import of versioned data before they are saved. First it
 * rejects existing rows whose stored record is audited with an enable value other than "10" when
 * the import would move their status to A or B under audit, or set enable to "10". It then swaps
 * such rows for a version record. With audit it uses a temporary version, reusing an existing one
 * where found; without audit it uses an effecting version. Rows of an original template that
 * already have a boid get an effecting version with a newly generated id. Whether audit is needed
 * comes from an application cache, with the entity type as fallback.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class HisNonLineImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        String importType = getOption().getVariableValue("importtype", null);
        // Imports that only add or only delete records need no version handling and leave the rows
        // untouched, as does any run that is not an import.
        if (!HisModelImportUtil.isImport(getOption()) || HisModelImportUtil.isNew(importType) || HisModelImportUtil.isDelete(importType)) {
            return;
        }

        DataEntityPropertyCollection properties = getDataEntities()[0].getDataEntity().getDataEntityType().getProperties();

        boolean hasStatus = HisModelImportUtil.hasStatus(properties);
        boolean hasEnable = HisModelImportUtil.hasEnable(properties);

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        IDataEntityType dataEntityType = dataEntities[0].getDataEntity().getDataEntityType();
        String entityNumber = dataEntityType.getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        IHRAppCache ihrAppCache = HRAppCache.get("hbp");
        // The cache key joins the entity number with an import-specific suffix, so each entity has
        // its own cached answer; on a cache miss the value is computed from the entity type here.
        String cacheKey = String.format("HisImportNeedAudit_%s_%s", entityNumber, HisModelImportUtil.getImportCacheKeySuffix());
        Boolean needAudit = ihrAppCache.get(cacheKey, Boolean.class);
        if (needAudit == null){
            needAudit = HisModelEditAuditTool.getNeedAuditForOp(dataEntityType);
        }
        // Collects the boids of rows that will need a temporary version, so existing temporary
        // versions can be loaded in one query.
        Set<Long> UpdateBoIdSet = Sets.newHashSetWithExpectedSize(16);

        Map<Object, String>  enableMap = new HashMap(0);
        Map<Object, String>  statusMap = new HashMap(0);
        if(hasEnable || hasStatus) {
            // The stored enable and status values are keyed by row id, and the supplier provides
            // the ids of all rows. Without either field both maps stay empty, so every lookup
            // returns null and the flags below come out false.
            Pair<Map<Object, String>, Map<Object, String>> dbEnableAndStatus = HisModelImportUtil.getDbEnableAndStatus(
                    hasStatus, hasEnable, serviceHelper,
                    () -> Arrays.stream(dataEntities).map(item -> item.getValue("id")).collect(Collectors.toSet()));
            enableMap = dbEnableAndStatus.getLeft();
            statusMap = dbEnableAndStatus.getRight();
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject curDyn = extendedDataEntity.getDataEntity();
            // Rows loaded from the database are judged by their stored status and enable values;
            // new rows are judged by the values they carry.
            boolean isUpd = curDyn.getDataEntityState().getFromDatabase();
            boolean isAudited;
            boolean nonEnabling;
            if (isUpd){
                isAudited = hasStatus && HRStringUtils.equals("C", MapUtils.getString(statusMap, curDyn.get("id")));

                nonEnabling = hasEnable && !HRStringUtils.equals("10", MapUtils.getString(enableMap, curDyn.get("id")));
                // A stored status of C together with a stored enable value other than "10" means
                // the record already has history. Example: such a row imported with status B while
                // audit is required gets the status error, or the combined error if the import
                // also sets enable to "10".
                if (isAudited && nonEnabling){
                    boolean curNonAudited = StringUtils.equals(curDyn.getString("status"), "A") || StringUtils.equals(curDyn.getString("status"), "B");
                    if (needAudit && curNonAudited) {
                        if(StringUtils.equals(curDyn.getString("enable"), "10")){
                            addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已记录历史，不允许变更数据状态，且不允许变更使用状态为“待启用”。",
                                    "HisNonLineImportValidator_2", "hrmp-hbp-opplugin", new Object[0]));
                        }
                        else {
                            addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已记录历史，不允许变更数据状态。",
                                    "HisNonLineImportValidator_3", "hrmp-hbp-opplugin", new Object[0]));
                        }
                        // Rejected rows skip the boid collection below.
                        continue;
                    }
                    else if(StringUtils.equals(curDyn.getString("enable"), "10")){
                        addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("数据已记录历史，不允许变更使用状态为“待启用”。",
                                "HisNonLineImportValidator_4", "hrmp-hbp-opplugin", new Object[0]));
                        continue;
                    }
                }
            }
            else {
                isAudited = hasStatus && StringUtils.equals(curDyn.getString("status"), "C");
                nonEnabling = hasEnable && !StringUtils.equals(curDyn.getString("enable"), "10");
            }
            // Only audited rows with an enable value other than "10" whose changes need audit are
            // collected.
            if (isAudited && nonEnabling && needAudit){
                UpdateBoIdSet.add(curDyn.getLong("boid"));
            }
        }
        Map<Long, DynamicObject> boidToOldTempDyMaps;
        // Loads the non-current temporary versions of the collected boids. Collectors.toMap throws
        // IllegalStateException when two of them share a boid, so at most one temporary version
        // per boid is expected.
        if (CollectionUtils.isNotEmpty(UpdateBoIdSet)){
            QFilter boidFilter = new QFilter("boid", "in", UpdateBoIdSet);
            boidFilter.and(new QFilter("iscurrentversion", "=", '0'));
            boidFilter.and(new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus()));

            DynamicObject[] oldTempDys = HisCommonEntityRepository.loadDynamicObjectArray(entityNumber, boidFilter);
            boidToOldTempDyMaps = Arrays.stream(oldTempDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity()));
        }
        else {
            boidToOldTempDyMaps = new HashMap<>(0);
        }

        // These version-control fields are never copied from the imported row onto its
        // replacement, so the replacement keeps the values set on it here or those it already had.
        Set<String> excludeFields = Stream.of("masterid", "sourcevid", "datastatus", "iscurrentversion", "status", "ismodify").collect(Collectors.toSet());
        boolean hasCreateOrg = properties.containsKey("createorg");
        boolean hasUseOrg = properties.containsKey("useorg");
        // One fresh id is reserved per row, indexed like dataEntities, although only
        // original-template rows with a boid use theirs.
        long[] ids = ORM.create().genLongIds(entityNumber, dataEntities.length);
        boolean isOriginalTpl = HisCommonService.getInstance().isOriginalTpl(entityNumber);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject curDy = dataEntity.getDataEntity();

            if (hasCreateOrg && hasUseOrg) {
                // 跨组织复用数据不做复制回历史逻辑
                Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(curDy, "createorg");
                Long useOrgId = BaseDataCommonService
                        .getLongPropertyFromDynamicObject(curDy, "useorg");
                // A row counts as reused across organizations when it has a master id and a
                // non-zero key, and a non-zero use org that differs from its create org; such a
                // row gets its own id as boid and keeps its entity unchanged.
                if (curDy.getLong("masterid") != 0L && curDy.getPkValue() != null && (Long)curDy.getPkValue() != 0L && !useOrgId.equals(0L) && !createOrgId.equals(useOrgId)) {
                    curDy.set("boid", curDy.getLong("id"));
                    continue;
                }
            }
            // Unlike the first loop, both flags here come from the stored values for every row, so
            // a row whose id is absent from the maps never takes the audited branch.
            boolean isAudited = hasStatus && HRStringUtils.equals("C", MapUtils.getString(statusMap, curDy.get("id")));

            boolean nonEnabling = hasEnable && !HRStringUtils.equals("10", MapUtils.getString(enableMap, curDy.get("id")));
            //库中已审核且使用状态非“10”的数据，按是否需要审核生成临时版本或生效中版本
            if (isAudited && nonEnabling){
                if (needAudit){
                    // An override-new import only converts rows that already exist in the
                    // database.
                    if (!HisModelImportUtil.isOverrideNew(importType) || curDy.getDataEntityState().getFromDatabase()) {
                        // The temporary version is looked up with the row's id in the map keyed by
                        // boid.
                        DynamicObject oldTempDy = boidToOldTempDyMaps.get(curDy.getLong("id"));
                        if (HRObjectUtils.isEmpty(oldTempDy)){
                            // With no temporary version yet, a new one is built with creation info
                            // and marked as a modified, non-current temporary version at status A.
                            // It is filled from the row and given the row's id so it takes the
                            // row's place.
                            DynamicObject tempDy = serviceHelper.generateEmptyDynamicObject();
                            tempDy.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
                            tempDy.set("iscurrentversion", Boolean.FALSE);
                            tempDy.set("ismodify", Boolean.TRUE);
                            tempDy.set("status", "A");
                            DynamicObjectCommonService.getInstance().setSimpleNewInfo(tempDy);
                            HRDynamicObjectUtils.copy(curDy, tempDy, excludeFields, true);

                            tempDy.set("id", curDy.getLong("id"));
                            dataEntity.setDataEntity(tempDy);
                        }
                        else {
                            // An existing temporary version is overwritten with the imported
                            // values, given the row's id and stamped with modify info before it
                            // replaces the row.
                            HRDynamicObjectUtils.copy(curDy, oldTempDy, excludeFields, true);

                            oldTempDy.set("id", curDy.getLong("id"));

                            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(oldTempDy);
                            dataEntity.setDataEntity(oldTempDy);
                        }
                    }
                }
                else {
                    if (!HisModelImportUtil.isOverrideNew(importType) || curDy.getDataEntityState().getFromDatabase()) {
                        // Without audit the change takes effect directly, so the replacement is an
                        // effecting, non-current version at status C.
                        DynamicObject relEffectDy = serviceHelper.generateEmptyDynamicObject();
                        relEffectDy.set("status", "C");
                        relEffectDy.set("iscurrentversion", Boolean.FALSE);
                        relEffectDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
                        HRDynamicObjectUtils.copy(curDy, relEffectDy, excludeFields, true);
                        relEffectDy.set("id", curDy.getLong("id"));
                        dataEntity.setDataEntity(relEffectDy);
                    }
                }
            }
            else if (isOriginalTpl) {
                // For an original template, a row outside the audited branch that already has a
                // boid is saved as a new effecting version under the id reserved for its index.
                Long boId = curDy.getLong("boid");
                if (boId != null && boId != 0L) {
                    DynamicObject relEffectDy = serviceHelper.generateEmptyDynamicObject();
                    HRDynamicObjectUtils.copy(curDy, relEffectDy, excludeFields, true);
                    relEffectDy.set("iscurrentversion", Boolean.FALSE);
                    relEffectDy.set("id", ids[i]);
                    relEffectDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
                    dataEntity.setDataEntity(relEffectDy);
                }
            }
        }
        // Runs for every row after all replacements, so it receives the replacement entity
        // wherever one was set.
        Arrays.stream(dataEntities).forEach((dataEntity)-> {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCommonService.getInstance().setMastId(dynamicObject);
        });
    }
}
