/*
 * Groups smart-search entities under one boost weight. The constructor sets only the weight;
 * entityList stays null until setEntityList is called, so readers must handle null.
 */
package kd.hr.hbp.common.model.smartsearch;

import java.util.List;

/**
 * 智能搜索权重组
 */
public class SmartSearchBoostGroup {
    /**
     * 权重
     */
    private float boostValue;

    /**
     * 权重实体集合
     */
    private List<SmartSearchEntity> entityList;

    public SmartSearchBoostGroup(float boostValue) {
        this.boostValue = boostValue;
    }

    public float getBoostValue() {
        return boostValue;
    }

    public void setBoostValue(float boostValue) {
        this.boostValue = boostValue;
    }

    public List<SmartSearchEntity> getEntityList() {
        return entityList;
    }

    public void setEntityList(List<SmartSearchEntity> entityList) {
        this.entityList = entityList;
    }
}
