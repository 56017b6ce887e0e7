/*
 * Bundles a main record id and a list of HisVersionParamBo items with two flags: immediate effect
 * defaults to true and atomic transaction to false. Each item carries its own pair of these flags,
 * and nothing in this class keeps them in step with the item values.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/**
 * @Description 新增事务变动类
 */
public class HisVersionBatchParamBo {

    /**
     * 是否立即生效
     */
    private boolean effImmediately = true;

    /**
     * 是否原子事务
     */
    private boolean atomicTrans = false;

    /**
     * 主业务实体数据id
     */
    private Long mainBoId;

    /**
     * 事务基础对象表
     */
    private List<HisVersionParamBo> hisVersionParamBoList;

    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    public boolean isAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public Long getMainBoId() {
        return mainBoId;
    }

    public void setMainBoId(Long mainBoId) {
        this.mainBoId = mainBoId;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<HisVersionParamBo> getHisVersionParamBoList() {
        return hisVersionParamBoList;
    }

    public void setHisVersionParamBoList(List<HisVersionParamBo> hisVersionParamBoList) {
        this.hisVersionParamBoList = hisVersionParamBoList;
    }
}
