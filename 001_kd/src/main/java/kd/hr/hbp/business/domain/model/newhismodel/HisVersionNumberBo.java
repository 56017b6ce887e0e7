/*
 * Pairs an entity identifier with an array of data packages whose status is to be changed, plus a
 * flag that marks them as not cancellable. There is no no-argument constructor, so each instance
 * is built through one of the two constructors and can be adjusted afterwards with setters.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionNumberBo {

    /**
     * 需要更改状态的实体标识
     */
    private String entityNumber;

    /**
     * 需要更改状态的数据包
     */
    private DynamicObject[] hisDyns;

    private boolean cancel_notSupported = false;

    public HisVersionNumberBo(String entityNumber, DynamicObject[] hisDyns, boolean cancel_notSupported){
        this.entityNumber = entityNumber;
        this.hisDyns = hisDyns;
        this.cancel_notSupported = cancel_notSupported;
    }

    /**
     * Leaves the flag at its initializer value of false, so this behaves like calling the
     * three-argument form with false.
     */
    public HisVersionNumberBo(String entityNumber, DynamicObject[] hisDyns) {
        this.entityNumber = entityNumber;
        this.hisDyns = hisDyns;
    }


    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    public boolean isCancel_notSupported() {
        return cancel_notSupported;
    }

    public void setCancel_notSupported(boolean cancel_notSupported) {
        this.cancel_notSupported = cancel_notSupported;
    }
}
