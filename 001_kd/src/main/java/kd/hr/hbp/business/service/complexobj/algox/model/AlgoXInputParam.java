/*
 * Carries what is needed to load one entity into the algorithm engine as a table: its key, entity
 * number and alias, row structure, filters, first sort field and a start/limit window. Every
 * constructor ends in the seven-argument one, which sets the default key and clears isTemp. The
 * temp variant then overwrites the key and the flag. Every field stays mutable through its setter.
 */
package kd.hr.hbp.business.service.complexobj.algox.model;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

public class AlgoXInputParam {

    /**
     * 算法引擎内表的标识
     */
    private String algoXKey;
    /**
     * 算法引擎内表的实体名称
     */
    private String entityNumber;

    /**
     * 算法引擎内表的实体别名
     */
    private String entityAlias;

    /**
     * 算法引擎内表的结构
     */
    private RowMeta rowMeta;

    /**
     * 过滤条件
     */
    private List<QFilter> filters;

    /**
     * 第一排序字段
     */
    private SortFieldInfo firstSortField;

    /**
     * 起始行
     */
    private int start;

    /**
     * 限制条数
     */
    private int limit;

    /**
     * 是否临时
     */
    private boolean isTemp;

    /**
     * Same as the full constructor with no first sort field.
     */
    public AlgoXInputParam(String entityNumber, String entityAlias, RowMeta rowMeta,
                           List<QFilter> filters, int start, int limit) {
        this(entityNumber, entityAlias, rowMeta, filters, null, start, limit);
    }

    public AlgoXInputParam(String entityNumber, String entityAlias, RowMeta rowMeta,
                           List<QFilter> filters, int start, int limit, boolean isTemp) {
        // Delegation runs first and sets the "HR_REPORT" key, which the next line replaces.
        this(entityNumber, entityAlias, rowMeta, filters, null, start, limit);
        // The temp key is entityNumber plus "_temp", e.g. "abc" becomes "abc_temp"; it is set even
        // when isTemp is passed as false.
        this.algoXKey = entityNumber + "_temp";
        this.isTemp = isTemp;
    }

    public AlgoXInputParam(String entityNumber, String entityAlias, RowMeta rowMeta,
                           List<QFilter> filters, SortFieldInfo firstSortField, int start, int limit) {
        // Default key is the prefix joined without a separator, e.g. entity "abc" gives
        // "HR_REPORTabc".
        this.algoXKey = "HR_REPORT" + entityNumber;
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.rowMeta = rowMeta;
        // The list is stored by reference, so later changes by the caller are visible here.
        this.filters = filters;
        this.firstSortField = firstSortField;
        this.start = start;
        this.limit = limit;
        this.isTemp = false;
    }


    public String getAlgoXKey() {
        return algoXKey;
    }

    public void setAlgoXKey(String algoXKey) {
        this.algoXKey = algoXKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public SortFieldInfo getFirstSortField() {
        return firstSortField;
    }

    public void setFirstSortField(SortFieldInfo firstSortField) {
        this.firstSortField = firstSortField;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isTemp() {
        return isTemp;
    }

    public void setTemp(boolean temp) {
        isTemp = temp;
    }
}
