/*
 * Holds the inputs for a history operation on one entity: the entity number, the business ids
 * involved and the current DynamicObject data. It has no logic. The setters store the given list
 * and array references as they are, so later changes by the caller show through the getters.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisBaseBo {

    //实体编码
    private String entityNumber;
    //业务id
    private List<Long> boIdList;
    //当前数据
    private DynamicObject[] dyCurrents;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList;
    }

    public DynamicObject[] getDyCurrents() {
        return dyCurrents;
    }

    public void setDyCurrents(DynamicObject[] dyCurrents) {
        this.dyCurrents = dyCurrents;
    }
}
