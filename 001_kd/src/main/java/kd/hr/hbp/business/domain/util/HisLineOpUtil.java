/*
 * Helpers for saving effective-dated history versions: building a temporary copy of a version,
 * preparing the parameter object for a save, and carrying one event id across the batches of an
 * import through the hbp app cache. For imports, handleImportEventBefore runs before the save to
 * reuse a cached event id. handleImportEventAfter runs after it to cache the event id the
 * parameter object then holds, and getEventIdForImport reads that same key.
 */
package kd.hr.hbp.business.domain.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.constants.newhismodel.EnumHisPersonalDataType;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *  保存操作工具类
 */
public class HisLineOpUtil {

    /**
     * 复制版本数据作为临时版本数据
     * @param copyData
     * @return
     */
    public static DynamicObject copyTempVersionDy(String entityNum, DynamicObject copyData, Set<String> ignoreFields) {
        // The copy starts from an empty object of entityNum. Identity and version-state fields are
        // excluded on top of ignoreFields, so the new row gets no id or masterid; it is then
        // marked non-current with the temporary change status.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
        DynamicObject dyNewVersion = helper.generateEmptyDynamicObject();
        Set<String> ignoreFieldsAll = Stream.concat(ignoreFields.stream(), Stream.of(new String[]{"id", "masterid", "versionsource", "iscurrentversion", "datastatus"})).collect(Collectors.toSet());
        HRDynamicObjectUtils.copy(copyData, dyNewVersion, ignoreFieldsAll, true);
        dyNewVersion.set("iscurrentversion", Boolean.FALSE);
        dyNewVersion.set("datastatus", EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue());
        // status is set to "A" only when the entity has such a property; entities without it are
        // left as copied.
        if(dyNewVersion.getDataEntityType().getProperties().containsKey("status")){
            dyNewVersion.set("status", "A");
        }
        return dyNewVersion;
    }


    /**
     * 构建保存生效异动的基础参数对象
     */
    public static HisVersionParamBo saveEffect(DynamicObject[] dataCol, OperateOption operateOption){

        String dataEntityType = dataCol[0].getDataEntityType().getName();

        // Rows with id 0 are unsaved. All their ids are fetched in one genLongIds call and handed
        // out in array order. Example: ids 0, 5, 0 give idCount 2, so the first row gets ids[0],
        // the second keeps 5 and the third gets ids[1].
        long idCount = Arrays.stream(dataCol).filter(data -> data.getLong("id")==0).count();

        long[] ids = new long[]{};
        if(idCount>0){
            ids = ORM.create().genLongIds(
                    dataEntityType,
                    (int)idCount);
        }
        int idIndex = 0;
        for(DynamicObject dynamicObject:dataCol){
            long id = dynamicObject.getLong("id");
            // id为0时需要重新生成
            if(id != 0){
                continue;
            }
            id = ids[idIndex++];
            dynamicObject.set("id", id);
            // masterid mirrors the new id only for entities whose metadata has a masterid field;
            // rows that already had an id keep their masterid.
            setDyMasterId(dataEntityType, dynamicObject);
        }


        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setHisDyns(dataCol);
        hisVersionParamBo.setEntityNumber(dataEntityType);
        hisVersionParamBo.setNeedValidateDate(false);

        if(operateOption!=null){
            // 设置是否个性化数据
            if(operateOption.containsVariable("ispersonalizedata") && "1".equals(operateOption.getVariableValue("ispersonalizedata"))){
                hisVersionParamBo.setPersonalDataType(EnumHisPersonalDataType.PERSONAL_DATA_SAVE.getType());
            }
            // 构建附件参数
            String jsonString = operateOption.getVariableValue("opHisAttachments", null);
            Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos = HisAttachmentService.buildHisAttachmentBoList(jsonString);
            // The attachment map is set only when the builder returns non-null; otherwise the
            // parameter object keeps its own default.
            if(mapHisAttachmentBos != null){
                hisVersionParamBo.setMapHisAttachmentBos(mapHisAttachmentBos);
            }
        }

        return hisVersionParamBo;

    }



    /**
     * 处理生效异动导入参数
     * @param isImport
     * @param hisVersionParamBo
     */
    public static void handleImportEventBefore(boolean isImport, HisVersionParamBo hisVersionParamBo){

        if(!isImport){
            return;
        }

        String entityId = hisVersionParamBo.getEntityNumber();
        Long userId = RequestContext.get().getCurrUserId();
        IHRAppCache appCache = HRAppCache.get("hbp");
        String importLogIdCacheKey = String.format("HisImportLogId_%s_%s", entityId, HisModelImportUtil.getImportCacheKeySuffix());
        String lastHisImportLogKey = String.format("HismodelImportLogId_%s_%s", entityId, HisModelImportUtil.getImportCacheKeySuffix());
        String importLogId = appCache.get(importLogIdCacheKey, String.class);
        String lastHisImportLog = appCache.get(lastHisImportLogKey, String.class);
        // Import saves are run without an atomic transaction, including the first batch that
        // returns early below.
        hisVersionParamBo.setAtomicTrans(false);

        // The last-import-log key is written only while it is empty, so it keeps the first import
        // log id seen for this entity and key suffix. A later call whose import log id matches it
        // reuses the cached event id, and a mismatch leaves the event id unchanged.
        if(lastHisImportLog == null){
            appCache.put(lastHisImportLogKey, importLogId);
            return;
        }

        if(HRStringUtils.equals(importLogId, lastHisImportLog)) {
            String eventIdKey = String.format("HismodelEventId_%s_%s", entityId, HisModelImportUtil.getImportCacheKeySuffix());
            Long lastEventId = appCache.get(eventIdKey, Long.class);
            // 同一次导入沿用上次的异动id
            hisVersionParamBo.setEventId(lastEventId);
        }

    }

    /**
     * 导入时将当前异动id放入缓存
     * @param isImport
     * @param hisVersionParamBo
     */
    public static void handleImportEventAfter(boolean isImport, HisVersionParamBo hisVersionParamBo){

        if(!isImport){
            return;
        }
        IHRAppCache appCache = HRAppCache.get("hbp");
        String eventIdKey = String.format("HismodelEventId_%s_%s", hisVersionParamBo.getEntityNumber(), HisModelImportUtil.getImportCacheKeySuffix());
        // This key matches the one read by handleImportEventBefore and getEventIdForImport, so the
        // next batch of the same import can reuse this event id.
        appCache.put(eventIdKey,hisVersionParamBo.getEventId());
    }


    /**
     * 获取导入模式生成的生效异动id
     * @param entityKey
     * @return
     */
    public static Long getEventIdForImport(String entityKey){
        IHRAppCache appCache = HRAppCache.get("hbp");
        String eventIdKey = String.format("HismodelEventId_%s_%s", entityKey, HisModelImportUtil.getImportCacheKeySuffix());
        return appCache.get(eventIdKey, Long.class);
    }

    private static void setDyMasterId(String entityNumber,DynamicObject dy){
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        if(allFields.containsKey("masterid")){
            dy.set("masterid", dy.getLong("id"));
        }
    }


}
