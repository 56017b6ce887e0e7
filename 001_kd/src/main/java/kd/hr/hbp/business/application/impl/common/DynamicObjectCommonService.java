/*
 * Stamps audit and identity fields on DynamicObject records: creator, create time, modifier and
 * modify time, the operate user and date, and id with masterid. Each method returns at once on a
 * null object, and the audit setters write a field only when the object's type declares that
 * property. User ids come from RequestContext's current user, and one Date is taken per call so
 * create and modify times match. A lazily built singleton is reachable through getInstance.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.application.common.IDynamicObjectCommonService;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DynamicObjectCommonService implements IDynamicObjectCommonService{

    /**
     * Holds the lazily created singleton; volatile so the double-checked lock in getInstance
     * publishes a fully built instance to other threads.
     */
    private static volatile DynamicObjectCommonService dynamicObjectCommonService = null;

    public static DynamicObjectCommonService getInstance() {
        if (dynamicObjectCommonService == null) {
            synchronized (DynamicObjectCommonService.class) {
                // Checked again inside the lock so two threads that both saw null do not each
                // build an instance.
                if (dynamicObjectCommonService == null) {
                    dynamicObjectCommonService = new DynamicObjectCommonService();
                }
            }
        }
        return dynamicObjectCommonService;
    }

    /**
     * 简单的设置修改时间和修改者
     * @param dynamicObject
     */
    @Override
    public void setSimpleModifyInfo(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        Date now = new Date();
        // Creator and create time are filled only when still null, so calling this on an existing
        // record keeps its original creator and creation date while modifier and modify time are
        // always overwritten.
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("creator")) {
            Object creator = dynamicObject.get("creator");
            if(creator == null) {
                dynamicObject.set("creator", RequestContext.get().getCurrUserId());
                // The reference property and its _id companion are both set to the same current
                // user id.
                dynamicObject.set("creator" + "_id", RequestContext.get().getCurrUserId());
            }
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("createtime")) {
            Object createTime = dynamicObject.get("createtime");
            if(createTime == null) {
                dynamicObject.set("createtime", now);
            }
        }

        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("modifytime")) {
            dynamicObject.set("modifytime", now);
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("modifier")) {
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifier" + "_id", RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void setSimpleNewInfo(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        // One timestamp serves all fields; unlike setSimpleModifyInfo, creator and create time are
        // overwritten even when already set.
        Date now = new Date();
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("createtime")) {
            dynamicObject.set("createtime", now);
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("creator")) {
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("creator" + "_id", RequestContext.get().getCurrUserId());
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("modifytime")) {
            dynamicObject.set("modifytime", now);
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("modifier")) {
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifier"+ "_id", RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void setSimpleNewInfoByTime(DynamicObject dynamicObject, Date date) {
        if (dynamicObject == null) {
            return;
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("createtime")) {
            // The caller's date goes into both create and modify time, in place of the current
            // time.
            dynamicObject.set("createtime", date);
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("creator")) {
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("creator" + "_id", RequestContext.get().getCurrUserId());
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("modifytime")) {
            dynamicObject.set("modifytime", date);
        }
        if(dynamicObject.getDynamicObjectType().getProperties().containsKey("modifier")) {
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifier"+ "_id", RequestContext.get().getCurrUserId());
        }
    }
    @Override
    public void setMastId(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        // A record flagged as the current version is left untouched: neither id nor masterid is
        // assigned.
        boolean isCurrentVerison = dynamicObject.getBoolean("iscurrentversion");
        if(isCurrentVerison){
            return; 
        }

        Long id = dynamicObject.getLong("id");
        // A missing or zero id is replaced by one generated by the ORM under the entity's name, so
        // masterid then points to the record's own id.
        if(id==null || id==0){
            ORM orm = ORM.create();
            id = orm.genLongId(dynamicObject.getDataEntityType().getName());
            dynamicObject.set("id", id);
        }
        if(dynamicObject.getDataEntityType().getProperties().containsKey("masterid")) {
            dynamicObject.set("masterid", id);
        }
    }


    @Override
    public void setMastId(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // All ids are generated under the first element's entity name, so the array is expected to
        // hold one entity type.
        String entityName = dynamicObjects[0].getDynamicObjectType().getName();
        // One id is reserved per element in a single call; element i takes ids[i] only when its
        // own id is null or zero.
        long[] ids = ORM.create().genLongIds(entityName, dynamicObjects.length);
        for (int i=0; i<dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            boolean isCurrentVerison = dynamicObject.getBoolean("iscurrentversion");
            if(!isCurrentVerison){
                // Unlike the single-object version, an id is assigned here only when the type has
                // a masterid property.
                if(dynamicObject.getDataEntityType().getProperties().containsKey("masterid")) {

                    Long id = dynamicObject.getLong("id");
                    if (id == null || id == 0) {
                        id=ids[i];
                        dynamicObject.set("id", id);
                    }
                    dynamicObject.set("masterid", id);
                }
            }
        }
    }

    /**
     * 设置操作者信息
     * @param dynamicObject
     */
    @Override
    public void setSimpleOperateInfo(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set("operatedate", new Date());
        dynamicObject.set("operateuser", RequestContext.get().getCurrUserId());
    }

    @Override
    public void setSimpleOperateInfoByTime(DynamicObject dynamicObject, Date date) {
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set("operatedate", date);
        dynamicObject.set("operateuser", RequestContext.get().getCurrUserId());
    }
}
