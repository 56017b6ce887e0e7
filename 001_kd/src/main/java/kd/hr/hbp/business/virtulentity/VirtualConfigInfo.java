/*
 * Serializable set of five feature switches a virtual entity returns from getVirtualConfig: total
 * row, org tree, custom sort, historical date query and field sort. Every flag starts false, so a
 * freshly constructed instance enables none of them until its setters are called.
 */
package kd.hr.hbp.business.virtulentity;

import java.io.Serializable;

/**
 * 虚拟实体配置：是否支持合计行/组织树/自定义排序/时间点查询/字段排序
 *
 */
public class VirtualConfigInfo implements Serializable {

    private static final long serialVersionUID = 2358489449384271310L;
    /**
     * Each flag defaults to false, so an unset switch reads as disabled.
     */
    private boolean totalRow = false;
    private boolean orgTree = false;
    private boolean customSort = false;
    private boolean hisDateQuery = false;
    private boolean fieldSort = false;

    public boolean getTotalRow() {
        return totalRow;
    }

    public void setTotalRow(boolean totalRow) {
        this.totalRow = totalRow;
    }

    public boolean getOrgTree() {
        return orgTree;
    }

    public void setOrgTree(boolean orgTree) {
        this.orgTree = orgTree;
    }

    public boolean getCustomSort() {
        return customSort;
    }

    public void setCustomSort(boolean customSort) {
        this.customSort = customSort;
    }

    public boolean getHisDateQuery() {
        return hisDateQuery;
    }

    public void setHisDateQuery(boolean hisDateQuery) {
        this.hisDateQuery = hisDateQuery;
    }

    /**
     * Reads the same field as getTotalRow; the same holds for the other is-accessors, so both
     * forms always agree.
     */
    public boolean isTotalRow() {
        return totalRow;
    }

    public boolean isOrgTree() {
        return orgTree;
    }

    public boolean isCustomSort() {
        return customSort;
    }

    public boolean isHisDateQuery() {
        return hisDateQuery;
    }

    /**
     * fieldSort has only this get-style accessor, with no is-form alongside it.
     */
    public boolean getFieldSort() {
        return fieldSort;
    }

    public void setFieldSort(boolean fieldSort) {
        this.fieldSort = fieldSort;
    }
}
