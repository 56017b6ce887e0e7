/*
 * Describes one search range: a primary key, the target type, a display name and a list of range
 * fields, each pairing an entity code with a search mode. Equality, hash code and toString cover
 * all four fields. The list comparison calls SearchRangFieldBo.equals for each element, so two
 * ranges match only when their key, type and name agree and they hold equal field pairs in the
 * same order.
 */
package kd.hr.hbp.common.model.smartsearch.scene;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.hr.hbp.common.enums.smartsearch.SearchTargetTypeEnum;

/**
 * 搜索范围配置对象
 */
public class SearchRangeBo implements Serializable {

    private static final long serialVersionUID = -733473573668198380L;
    /**
     * 主键ID
     */
    private Long primaryKey;
    /**
     * 搜索范围实体类型
     */
    private SearchTargetTypeEnum searchTargetType;
    /**
     * 显示名称
     */
    private String displayName;
    /**
     * 搜索字段实体列表
     */
    private List<SearchRangFieldBo> searchRangFieldList;

    public SearchRangeBo() {
    }

    /**
     * Stores the given list reference without copying it, so later changes to that list change
     * this object's equality and hash code.
     */
    public SearchRangeBo(Long primaryKey, SearchTargetTypeEnum searchTargetType, String displayName, List<SearchRangFieldBo> searchRangFieldList) {
        this.primaryKey = primaryKey;
        this.searchTargetType = searchTargetType;
        this.displayName = displayName;
        this.searchRangFieldList = searchRangFieldList;
    }

    public SearchTargetTypeEnum getSearchTargetType() {
        return searchTargetType;
    }

    public void setSearchTargetType(SearchTargetTypeEnum searchTargetType) {
        this.searchTargetType = searchTargetType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<SearchRangFieldBo> getSearchRangFieldList() {
        return searchRangFieldList;
    }

    public void setSearchRangFieldList(List<SearchRangFieldBo> searchRangFieldList) {
        this.searchRangFieldList = searchRangFieldList;
    }

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        return "SearchRangeBo{" +
                "primaryKey=" + primaryKey +
                ", searchTargetType=" + searchTargetType +
                ", displayName='" + displayName + '\'' +
                ", searchRangFieldList=" + searchRangFieldList +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchRangeBo that = (SearchRangeBo) o;
        // Two null primary keys count as equal, but an empty field list and a null field list do
        // not.
        return Objects.equals(primaryKey, that.primaryKey) && searchTargetType == that.searchTargetType && Objects.equals(displayName, that.displayName) && Objects.equals(searchRangFieldList, that.searchRangFieldList);
    }

    @Override
    public int hashCode() {
        // The hash includes the mutable list and fields that have setters, so an instance must not
        // be modified while it sits in a HashSet or serves as a map key.
        return Objects.hash(primaryKey, searchTargetType, displayName, searchRangFieldList);
    }
}
