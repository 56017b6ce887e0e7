/*
 * Carries one page of search hits as source maps, together with the sort values of the last hit,
 * which the next search_after request starts from.
 */
package kd.hr.hbp.business.service.query.es.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * es查询结果：文档的source列表，以及最后一条的排序值（search_after翻页用，没有命中时为null）
 */
public class EsResultVo {
    /**
     * Starts as an empty list, and the setter turns null into one, so getResultData is never null.
     */
    private List<Map<String, Object>> resultData = new ArrayList<>(16);
    private Object[] objSortValues;

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public void setResultData(List<Map<String, Object>> resultData) {
        // Callers append later pages to this list, so it is kept mutable.
        this.resultData = resultData == null ? new ArrayList<>(16) : new ArrayList<>(resultData);
    }

    public Object[] getObjSortValues() {
        return objSortValues;
    }

    /**
     * The array is kept as given, not copied.
     */
    public void setObjSortValues(Object[] objSortValues) {
        this.objSortValues = objSortValues;
    }
}
