/*
 * Copies a reference field from a source DynamicObject to a target entity or form data model,
 * writing only the referenced object's id under the target field name. Both overloads leave the
 * target unchanged when the source field holds no object.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class HRSetDynObjValUtils {

    /**
     * 头对头基础字段赋值
     * 
     * @param source
     * @param fieldNameSource
     * @param targetDy
     * @param fieldNameTarget
     */
    public static void setDynamicObject(DynamicObject source, String fieldNameSource, DynamicObject targetDy, String fieldNameTarget) {
        DynamicObject dynamicObject = source.getDynamicObject(fieldNameSource);
        if (null != dynamicObject) {
            // The target receives the long id rather than the referenced DynamicObject.
            targetDy.set(fieldNameTarget, dynamicObject.getLong("id"));
        }
    }

    /**
     * 单条数据赋值
     * @param source
     * @param fieldNameSource
     * @param modelTarget IDataModel
     * @param fieldNameTarget
     */
    public static void setDynamicObject(DynamicObject source, String fieldNameSource, IDataModel modelTarget, String fieldNameTarget) {
        DynamicObject dynamicObject = source.getDynamicObject(fieldNameSource);
        if (null != dynamicObject) {
            // The value is written through the data model's setValue, unlike the direct set on an
            // entity in the overload above.
            modelTarget.setValue(fieldNameTarget, dynamicObject.getLong("id"));
        }

    }
}
