/*
 * Configures one filter of a search scene: the field it targets, how it is shown, the real entity
 * and field behind it, its value and control typing, and optional custom filter items held as
 * SearchCustomFilterBo entries. partFilterValMap holds values for some filter types, with untyped
 * keys and values. It defines no equals or hashCode, so two instances are equal only when they are
 * the same object.
 */
package kd.hr.hbp.common.model.smartsearch.scene;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.enums.smartsearch.FilterFieldTypeEnum;

/**
 * 搜索过滤器配置对象
 */
public class SearchFilterBo implements Serializable {
    /**
     * Must stay unchanged for instances serialized earlier to deserialize again.
     */
    private static final long serialVersionUID = 7717555022937418679L;
    /**
     * 过滤器字段类型
     */
    private FilterFieldTypeEnum filterFieldType;
    /**
     * 字段标识key
     */
    private String fieldAlias;
    /**
     * 显示名称
     */
    private String displayName;
    /**
     * 部分过滤类型下的值
     */
    private Map<Object, Object> partFilterValMap;
    /**
     * 真实实体
     */
    private String realEntityNumber;
    /**
     * 真实字段
     */
    private String realEntityField;
    /**
     * 值类型
     */
    private String valueType;
    /**
     * 复杂类型
     */
    private String complexType;

    /**
     * 控件类型
     */
    private String controlType;

    /**
     * 是否是个性化过滤
     */
    private boolean commonFilter;
    /**
     * 自定义过滤项
     */
    private List<SearchCustomFilterBo> searchCustomFilterList;

    public SearchFilterBo() {
    }

    /**
     * Sets the type, alias, name and commonFilter flag, while the real entity data, typing
     * strings, value map and custom filter list start as null, so readers get null rather than an
     * empty collection until setters fill them.
     */
    public SearchFilterBo(FilterFieldTypeEnum filterFieldType, String fieldAlias, String displayName, boolean commonFilter) {
        this.filterFieldType = filterFieldType;
        this.fieldAlias = fieldAlias;
        this.displayName = displayName;
        this.commonFilter = commonFilter;
    }

    public String getRealEntityNumber() {
        return realEntityNumber;
    }

    public void setRealEntityNumber(String realEntityNumber) {
        this.realEntityNumber = realEntityNumber;
    }

    public String getRealEntityField() {
        return realEntityField;
    }

    public void setRealEntityField(String realEntityField) {
        this.realEntityField = realEntityField;
    }

    public FilterFieldTypeEnum getFilterFieldType() {
        return filterFieldType;
    }

    public void setFilterFieldType(FilterFieldTypeEnum filterFieldType) {
        this.filterFieldType = filterFieldType;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isCommonFilter() {
        return commonFilter;
    }

    public void setCommonFilter(boolean commonFilter) {
        this.commonFilter = commonFilter;
    }

    /**
     * Returns the stored list reference itself, so changes made through it alter this object's
     * state directly.
     */
    public List<SearchCustomFilterBo> getSearchCustomFilterList() {
        return searchCustomFilterList;
    }

    /**
     * Stores the caller's list reference rather than a copy, and a null argument is accepted and
     * kept.
     */
    public void setSearchCustomFilterList(List<SearchCustomFilterBo> searchCustomFilterList) {
        this.searchCustomFilterList = searchCustomFilterList;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    /**
     * Keys and values are typed as Object, so callers have to cast whatever they read from this
     * map.
     */
    public Map<Object, Object> getPartFilterValMap() {
        return partFilterValMap;
    }

    public void setPartFilterValMap(Map<Object, Object> partFilterValMap) {
        this.partFilterValMap = partFilterValMap;
    }
}
