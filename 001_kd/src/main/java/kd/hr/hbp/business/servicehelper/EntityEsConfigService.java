/*
 * Reads and updates the single release record that each query entity has in the
 * hrcs_entityesconfig entity. All reads and saves go through one shared helper bound to that
 * entity. Lookup by name turns the form number into a metadata id, reads the root QueryEntity and
 * queries release rows by its id. Each status updater accepts only three statuses, reloads the
 * row, stamps the modifier and modification time, clears the fixed import time and saves. The
 * batch-imported variant also writes the ES sync time, and the remaining methods pass straight
 * through to the helper.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

import org.apache.commons.lang3.StringUtils;

/**
 * 建议使用hrcs的IHRCSQueryService接口
 */
@Deprecated
public class EntityEsConfigService {
    private static String entityesconfigEntityName = "hrcs_entityesconfig";
    /**
     * Built once when the class loads and shared by every static method, so each query, load and
     * save here targets hrcs_entityesconfig.
     */
    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityesconfigEntityName);


    /**
     * 根据queryentity的实体标准编码来查询实体的发布核心信息
     *
     * @param queryEntityName
     * @return
     */
    public static DynamicObject getEntityReleaseInfoByName(String queryEntityName) {
        // 从queryservice中获取实体的id在实体发布核心这张表的数据
        QueryEntity queryEntity = getQueryEntity(queryEntityName);
        // A null here means the number has no form metadata, and this method throws where
        // getQueryEntity only returns null.
        if (queryEntity == null) {
            throw new KDBizException("QueryEntity[" + queryEntityName + "] not exists");
        }
        String queryEntityId = queryEntity.getId();

        return getEntityReleaseInfoById(queryEntityId);
    }

    /**
     * 根据queryentity的实体标准编码来查询实体的发布服务模型
     *
     * @param entityName
     * @return
     */
    public static QueryEntity getQueryEntity(String entityName) {
        // 查询列表标准实体id
        String queryFormId = MetadataDao.getIdByNumber(entityName, MetaCategory.Form);
        // An empty id means no form matches the number, so null is returned before readMeta is
        // tried.
        if (StringUtils.isEmpty(queryFormId)) {
            //实体未制作标准报表模型
            return null;
        }

        //查询列表服务模型
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(queryFormId, MetaCategory.Entity);
        // The cast requires the root entity of this metadata to be a QueryEntity; any other root
        // type raises ClassCastException.
        return (QueryEntity) entityMeta.getRootEntity();
    }

    /**
     * 根据查询实体id查询实体的发布核心信息
     *
     * @param queryEntityId
     * @return
     */
    public static DynamicObject getEntityReleaseInfoById(String queryEntityId) {
        QFilter filterQueryEntity = new QFilter("queryEntity", "=", queryEntityId);
        // The fields selected here are the ones the status updaters later set on the returned
        // object before saving it, so the row must carry modifier, status, essynctime and
        // fixedimportdatatime.
        DynamicObject[] dyReleaseInfoList = serviceHelper.query("queryentity,status,version,modifytime,onetomanyentity," +
                        "manytooneentity,relationtype,essynctime,modifier,modifytime,syncmode,fixedimportdatatime",
                new QFilter[]{filterQueryEntity});
        if (dyReleaseInfoList == null || dyReleaseInfoList.length == 0) {
            return null;
        }

        // Two or more rows for one query entity break the one-record rule; this raises an ES error
        // instead of choosing one of them.
        if (dyReleaseInfoList.length > 1) {
            throw new KDException(BosEsErrorCode.esException, "Query entity id: (" + queryEntityId + ")," +
                    "release infomation data has more than 1 row!");
        }

        return dyReleaseInfoList[0];
    }


    /**
     * 查询服务实体发布核心表中是否存在queryEntityId的数据
     *
     * @param queryEntityId
     * @return
     */
    public static boolean existEntityRelease(String queryEntityId) {
        QFilter filterQueryEntity = new QFilter("queryEntity", "=", queryEntityId);
        // Counts matching rows without loading them, so existence is simply a count above zero.
        int count = serviceHelper.count(entityesconfigEntityName, new QFilter[]{filterQueryEntity});

        if (count > 0) {
            return true;
        }

        return false;
    }

    public static DynamicObject loadSingle(Object pkValue) {
        return serviceHelper.loadSingle(pkValue);
    }

    /**
     * 根据id数组，加载数据包
     *
     * @param pkArray
     * @return
     */
    public static DynamicObject[] loadDynamicObjectArray(Object[] pkArray) {
        return serviceHelper.loadDynamicObjectArray(pkArray);
    }

    /**
     * 使用【实体发布核心】，更新status
     *
     * @param queryEntityId
     * @param status
     */
    public static void updateEsReleaseStatus(String queryEntityId, String status) {
        // Null or empty arguments end the call quietly and nothing is saved.
        if (StringUtils.isEmpty(queryEntityId) || StringUtils.isEmpty(status)) {
            return;
        }

        // Only NONE, BATCH_IMPORTED and BATCH_IMPORTING are written; any other status string is
        // ignored without an error.
        if (!status.equals(EnumQueryEntityReleaseStatus.NONE.getStatus())
                && !status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTED.getStatus())
                && !status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus())) {
            return;
        }

        Date modifyDate = new Date();
        // This lookup returns null when no row exists and throws when duplicate rows exist.
        DynamicObject dynamicObject = getEntityReleaseInfoById(queryEntityId);
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set("modifytime", modifyDate);
        // The current request's user id is converted to Long and stored as the modifier.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        dynamicObject.set("modifier", userId);

        dynamicObject.set("status", status);
        // Each accepted status change also clears fixedimportdatatime.
        dynamicObject.set("fixedimportdatatime", null);

        serviceHelper.saveOne(dynamicObject);

    }

    /**
     * 更新status，并记录es同步时间
     *
     * @param queryEntityId
     * @param status
     */
    public static void esBatchImported(String queryEntityId, String status) {
        if (StringUtils.isEmpty(queryEntityId) || StringUtils.isEmpty(status)) {
            return;
        }

        if (!status.equals(EnumQueryEntityReleaseStatus.NONE.getStatus())
                && !status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTED.getStatus())
                && !status.equals(EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus())) {
            return;
        }

        Date modifyDate = new Date();
        DynamicObject dynamicObject = getEntityReleaseInfoById(queryEntityId);
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set("modifytime", modifyDate);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        dynamicObject.set("modifier", userId);

        dynamicObject.set("status", status);
        dynamicObject.set("fixedimportdatatime", null);
        // One Date instance is written to both modifytime and essynctime, so the two fields hold
        // exactly the same instant.
        dynamicObject.set("essynctime", modifyDate);

        serviceHelper.saveOne(dynamicObject);
    }

    public static Object saveOne(DynamicObject dobj) {
        return serviceHelper.saveOne(dobj);
    }

    public static Object save(DynamicObject[] dynamicObjects) {
        return serviceHelper.save(dynamicObjects);
    }

    public static DynamicObject generateEmptyDynamicObject() {
        return serviceHelper.generateEmptyDynamicObject();
    }
}
