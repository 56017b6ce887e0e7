/*
 * Holds the outcome of one smart search. It carries the hit total, the hits both as deprecated
 * plain maps and as structured rows, the paging sort values and the scene id. All fields start
 * unset (null, or 0 for totalHits) and are filled through setters.
 */
package kd.hr.hbp.common.model.smartsearch.search;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @Description 搜索返回结果
 */
public class SmartSearchResp implements Serializable {

    private static final long serialVersionUID = 1634502364449110316L;
    /**
     * 命中总数
     */
    private long totalHits;
    /**
     * 命中的数据行
     */
    @Deprecated
    private List<Map<String, Object>> sourceList;

    /**
     * Structured form of the hits; each row can carry nested child rows, as SmartSearchRowData
     * shows.
     */
    private List<SmartSearchRowData> rowDataList;
    /**
     * 返回数组最后一个文档的排序值,用于分页处理
     */
    private Object[] objSortValues;

    /**
     * 搜索场景
     **/
    private Long scene;

    public long getTotalHits() {
        return totalHits;
    }

    public void setTotalHits(long totalHits) {
        this.totalHits = totalHits;
    }

    public List<Map<String, Object>> getSourceList() {
        return sourceList;
    }

    public void setSourceList(List<Map<String, Object>> sourceList) {
        this.sourceList = sourceList;
    }

    public Long getScene() {
        return scene;
    }

    public void setScene(Long scene) {
        this.scene = scene;
    }

    public List<SmartSearchRowData> getRowDataList() {
        return rowDataList;
    }

    public void setRowDataList(List<SmartSearchRowData> rowDataList) {
        this.rowDataList = rowDataList;
    }

    /**
     * Returns the array itself, not a copy, so writes into it change what this response holds.
     */
    public Object[] getObjSortValues() {
        return objSortValues;
    }

    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }
}
