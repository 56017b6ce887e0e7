/*
 * Functional contract whose single abstract method supplies a parameter object, plus default
 * helpers that copy lists of field-name-to-value maps onto platform dynamic objects.
 * buildEntryCollection creates one new object of the given type for each map and appends it to the
 * collection. setMainEntityVal instead writes every map onto one existing object.
 */
package kd.hr.hbp.common.function;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hbp.common.util.HRAssert;

@FunctionalInterface
public interface DynCollHandler<T> {

    /**
     * Key under which callers can keep main-entity values apart from entry values; nothing in this
     * interface reads it.
     */
    String MAIN_ENTITY_PARAMS_KEY = "MAIN_ENTITY_PARAMS";

    /**
     * 获取参数集合
     *
     * @return 参数集合
     */
    T getParams();

    /**
     * 构建动态对象集合
     *
     * @param dynObjColl 动态对象集合
     * @param dt         动态对象类型
     * @param paramList  参数集合
     */
    default void buildEntryCollection(DynamicObjectCollection dynObjColl, DynamicObjectType dt, List<Map<String, Object>> paramList) {
        HRAssert.notNull(dynObjColl, "param{dynObjColl} can not be null");
        HRAssert.notNull(dt, "param{dt} can not be null");
        HRAssert.notEmpty(paramList, "param{paramList} can not be null");
        // Each map becomes one appended row, in list order, so rows already in the collection are
        // kept.
        paramList.forEach(paramObj -> {
            DynamicObject dynamicObject = new DynamicObject(dt);
            paramObj.forEach(dynamicObject::set);
            dynObjColl.add(dynamicObject);
        });
    }

    /**
     * 构建删除分录集合
     *
     * @param dynObjColl 动态对象集合
     * @param dt         动态对象类型
     */
    default void buildDelEntryCollection(DynamicObjectCollection dynObjColl, DynamicObjectType dt) {
        HRAssert.notNull(dynObjColl, "param{dynObjColl} can not be null");
        HRAssert.notNull(dt, "param{dt} can not be null");
    }

    /**
     * 设置主实体字段值
     *
     * @param dynamicObject    动态对象
     * @param mainEntityParams 主实体字段值
     */
    default void setMainEntityVal(DynamicObject dynamicObject, List<Map<String, Object>> mainEntityParams) {
        // Maps are applied in list order, so when two maps set the same field the later value
        // wins.
        mainEntityParams.forEach(paramObj -> paramObj.forEach(dynamicObject::set));
    }

}
