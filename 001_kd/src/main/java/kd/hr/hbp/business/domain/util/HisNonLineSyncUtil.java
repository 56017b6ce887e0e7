/*
 * Copies field differences from an original object onto other current versions that share its
 * master. getSubCustomData loads those versions. syncSubCustomDatas then checks each one only on
 * fields whose mapUpdate flag is present and not true, and copies the fields that differ from
 * originalDy.
 */
package kd.hr.hbp.business.domain.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.personal.HisPersonalCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 非事件差异处理工具类
 */
public class HisNonLineSyncUtil {


    /**
     * Objects are changed in place; only those with at least one copied field are returned.
     */
    public static DynamicObjectCollection syncSubCustomDatas(DynamicObject[] subCustomDatas, DynamicObject originalDy,
                                                             Map<String,Boolean> mapUpdate){
        DynamicObjectCollection subCustomDataCollection = new DynamicObjectCollection();
        for (DynamicObject subCustomData : subCustomDatas) {
            Set<String> changedProperties = new HashSet<>(16);
            DataEntityPropertyCollection properties = originalDy.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                String tempName = name;
                // A trailing "_id" is stripped so a reference's id column is looked up under the
                // field's own key; org_id checks mapUpdate's "org".
                if (name.endsWith("_id")){
                    tempName = name.substring(0,name.lastIndexOf("_id"));
                }
                // Only fields flagged false are compared; a true or absent flag skips the field.
                if (mapUpdate.get(tempName) != null && !Boolean.TRUE.equals(mapUpdate.get(tempName))){
                    Map<String, Boolean> curFieldMaps = new HashMap<>(16);
                    curFieldMaps.put(tempName,mapUpdate.get(tempName));
                    // A one-entry map makes isDiff test just this field.
                    if(HisPersonalCommonService.getInstance().isDiff(subCustomData, originalDy, curFieldMaps)){
                        changedProperties.add(name);
                    }
                }
            }
            if (changedProperties.size() > 0){
                HRDynamicObjectUtils.copy(originalDy,subCustomData, HisPersonalCommonService.getInstance().getDiffSet(subCustomData,changedProperties),true);
                subCustomDataCollection.add(subCustomData);
            }
        }
        return subCustomDataCollection;
    }

    public static DynamicObject[] getSubCustomData(String entityNUmber,Long masterId){
        // Current versions of the master whose boid differs from the master id, which excludes the
        // master's own row.
        QFilter[] qFilters = new QFilter[] {
                new QFilter("masterid", QCP.equals, masterId),
                new QFilter("boid", QCP.not_equals, masterId),
                new QFilter("iscurrentversion", QCP.equals, '1')};
        return new HRBaseServiceHelper(entityNUmber).loadDynamicObjectArray(qFilters);
    }

}
