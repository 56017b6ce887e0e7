/*
 * Declares setters that stamp creator, modifier, operate info and ids onto DynamicObject records;
 * some come in pairs where the ByTime form takes the date to write instead of the current time.
 */
package kd.hr.hbp.business.application.common;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象公共类
 */
public interface IDynamicObjectCommonService {
    /**
     * 简单的设置修改时间和修改者
     * @param dynamicObject
     */
    void setSimpleModifyInfo(DynamicObject dynamicObject);

    /**
     * 简单的设置基础的新增信息
     * @param dynamicObject
     */
    void setSimpleNewInfo(DynamicObject dynamicObject);

    /**
     * 简单的设置基础的新增信息（指定时间）
     * @param dynamicObject
     */
    void setSimpleNewInfoByTime(DynamicObject dynamicObject,Date date);

    /**
     * Fills id and masterid on one record.
     */
    void setMastId(DynamicObject dynamicObject);

    void setMastId(DynamicObject[] dynamicObjects);

    /**
     * 设置操作者信息
     * @param dynamicObject
     */
    void setSimpleOperateInfo(DynamicObject dynamicObject);
    void setSimpleOperateInfoByTime(DynamicObject dynamicObject,Date date);
}
