/*
 * Result of a diff comparison for one entity number, holding the DynamicObject supplied as input
 * next to the one read from the database.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.comparediff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 对比diff的数据出参参数对象（封装仅查询到的数据以及入参数据）
 */
@SdkPublic
public class CompareDiffApiOutPutParam {

    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 原数据bo
     */
    private DynamicObject dyOriginal;

    /**
     * 仅查询数据库中存在
     */
    private DynamicObject dyFromDatabase;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject getDyOriginal() {
        return dyOriginal;
    }

    public void setDyOriginal(DynamicObject dyOriginal) {
        this.dyOriginal = dyOriginal;
    }

    /**
     * The two DynamicObject fields are set independently, so a caller may find either one null and
     * should check before comparing them.
     */
    public DynamicObject getDyFromDatabase() {
        return dyFromDatabase;
    }

    public void setDyFromDatabase(DynamicObject dyFromDatabase) {
        this.dyFromDatabase = dyFromDatabase;
    }
}
