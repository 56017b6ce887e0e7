/*
 * Pairs a range entity code with a search mode as a small serializable value object. Equality and
 * hash code use both fields, so two instances with the same code and mode can stand in for each
 * other in sets and as map keys, as long as neither field changes after insertion.
 */
package kd.hr.hbp.common.model.smartsearch.scene;

import java.io.Serializable;
import java.util.Objects;

import kd.hr.hbp.common.enums.smartsearch.SearchModeEnum;

/**
 * 搜索范围字段配置类
 * 作为范围对象的搜索方式映射类
 */
public class SearchRangFieldBo implements Serializable {

    private static final long serialVersionUID = -6979389765118197735L;
    /**
     * 范围实体编码
     */
    private String rangeNumber;
    /**
     * 搜索方式
     */
    private SearchModeEnum searchMode;

    public SearchRangFieldBo() {
    }

    public SearchRangFieldBo(String rangeNumber, SearchModeEnum searchMode) {
        this.rangeNumber = rangeNumber;
        this.searchMode = searchMode;
    }

    public String getRangeNumber() {
        return rangeNumber;
    }

    public void setRangeNumber(String rangeNumber) {
        this.rangeNumber = rangeNumber;
    }

    public SearchModeEnum getSearchMode() {
        return searchMode;
    }

    public void setSearchMode(SearchModeEnum searchMode) {
        this.searchMode = searchMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a plain
        // SearchRangFieldBo, even when the fields are identical.
        if (o == null || getClass() != o.getClass()) return false;
        SearchRangFieldBo that = (SearchRangFieldBo) o;
        // searchMode is an enum, so == matches equals here, and two null rangeNumber values count
        // as equal.
        return Objects.equals(rangeNumber, that.rangeNumber) && searchMode == that.searchMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rangeNumber, searchMode);
    }

    @Override
    public String toString() {
        return "SearchRangFieldBo{" +
                "rangeNumber='" + rangeNumber + '\'' +
                ", searchMode=" + searchMode +
                '}';
    }
}
