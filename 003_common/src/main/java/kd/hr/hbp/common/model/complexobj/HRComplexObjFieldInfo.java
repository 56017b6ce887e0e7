/*
 * Holds the description of one field of a complex object: its full path, a type code, an alias, a
 * data type, reference-field aliases, pivot-index flags and an optional plugin field. Each
 * constructor fills a different subset of these. The three constructors without a fieldType
 * argument fix the code to "1" or "4", and the plugin constructor also copies the alias into the
 * full path. Reads of the data type go through getDataType, which falls back to STRING, but
 * isNumber checks the raw field. setDependField returns the instance so it can be chained, while
 * the other setters return nothing.
 */
package kd.hr.hbp.common.model.complexobj;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Set;

import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;

/**
 * 复杂对象的字段信息
 */
public class HRComplexObjFieldInfo implements Serializable {

    /**
     * Deserialization requires this value to match, so it must stay fixed while the serialized
     * form is meant to stay compatible.
     */
    private static final long serialVersionUID = 6914210159866677189L;

    /**
     * 字段全路径
     */
    private String fullPath;

    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * 字段别名
     */
    private String alias;

    /**
     * 引用实体字段的所有别名，包括引用字段和关联此引用字段的子字段
     */
    private Set<String> refFieldAliasSet;

    /**
     * 字段的数据类型
     */
    private DataTypeEnum dataType;

    /**
     * 引用实体字段中作为对象透视索引的字段别名
     */
    private Set<String> refFieldIsAnObjPivotIndexSet = Sets.newHashSetWithExpectedSize(16);

    /**
     * 是否为依赖字段
     */
    private boolean dependField;

    /**
     * 是否为对象透视索引
     */
    private boolean isAnObjPivotIndex = false;

    /**
     * 插件字段对象
     */
    private PluginFieldCommonBo pluginField;

    /**
     * Leaves every string, dataType and refFieldAliasSet null, while refFieldIsAnObjPivotIndexSet
     * is still the empty set from its initializer and both flags are false.
     */
    public HRComplexObjFieldInfo() {
    }

    public HRComplexObjFieldInfo(String fullPath, String fieldType, String alias) {
        this.fullPath = fullPath;
        this.fieldType = fieldType;
        this.alias = alias;
    }

    /**
     * The alias set is stored by reference, not copied, so later changes made by the caller are
     * visible through this object.
     */
    public HRComplexObjFieldInfo(String fullPath, String fieldType, String alias, DataTypeEnum dataType, Set<String> refFieldAliasSet) {
        this.fullPath = fullPath;
        this.fieldType = fieldType;
        this.alias = alias;
        this.dataType = dataType;
        this.refFieldAliasSet = refFieldAliasSet;
    }

    /**
     * fieldType is not a parameter here and is fixed to "1", the same as in the two-argument
     * constructor below.
     */
    public HRComplexObjFieldInfo(String fullPath, DataTypeEnum dataType, String alias) {
        this.fullPath = fullPath;
        this.dataType = dataType;
        this.alias = alias;
        this.fieldType = "1";
    }

    public HRComplexObjFieldInfo(String fullPath, String alias) {
        this.fullPath = fullPath;
        this.fieldType = "1";
        this.alias = alias;
    }

    /**
     * A plugin field has no separate path, so the alias serves as the full path, and fieldType is
     * fixed to "4".
     */
    public HRComplexObjFieldInfo(String alias, DataTypeEnum dataType, PluginFieldCommonBo pluginField) {
        this.alias = alias;
        this.fullPath = alias;
        this.fieldType = "4";
        this.dataType = dataType;
        this.pluginField = pluginField;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Returns null unless the five-argument constructor or the setter assigned a set.
     */
    public Set<String> getRefFieldAliasSet() {
        return refFieldAliasSet;
    }

    public void setRefFieldAliasSet(Set<String> refFieldAliasSet) {
        this.refFieldAliasSet = refFieldAliasSet;
    }

    public DataTypeEnum getDataType() {
        // A field whose dataType was never set reads as STRING. For example, new
        // HRComplexObjFieldInfo(path, alias) reports STRING here.
        return dataType == null ? DataTypeEnum.STRING : dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isNumber() {
        // Reads the field directly rather than getDataType, so a null dataType gives false. Only
        // LONG, INTEGER and BIGDECIMAL give true.
        return (this.dataType == DataTypeEnum.LONG || this.dataType == DataTypeEnum.INTEGER || this.dataType == DataTypeEnum.BIGDECIMAL);
    }

    public boolean isDependField() {
        return dependField;
    }

    /**
     * Returns this so the flag can be set right after construction, as in new
     * HRComplexObjFieldInfo(path, alias).setDependField(true).
     */
    public HRComplexObjFieldInfo setDependField(final boolean dependField) {
        this.dependField = dependField;
        return this;
    }

    public boolean isAnObjPivotIndex() {
        return isAnObjPivotIndex;
    }

    public void setAnObjPivotIndex(final boolean anObjPivotIndex) {
        isAnObjPivotIndex = anObjPivotIndex;
    }

    /**
     * Returns the live set, so aliases added through it change this object. It is null only if the
     * setter stored null.
     */
    public Set<String> getRefFieldIsAnObjPivotIndexSet() {
        return refFieldIsAnObjPivotIndexSet;
    }

    public void setRefFieldIsAnObjPivotIndexSet(final Set<String> refFieldIsAnObjPivotIndexSet) {
        this.refFieldIsAnObjPivotIndexSet = refFieldIsAnObjPivotIndexSet;
    }

    public PluginFieldCommonBo getPluginField() {
        return pluginField;
    }

    public void setPluginField(PluginFieldCommonBo pluginField) {
        this.pluginField = pluginField;
    }

    @Override
    public String toString() {
        // refFieldIsAnObjPivotIndexSet is not part of this text.
        return "HRComplexObjFieldInfo{" +
                "fullPath='" + fullPath + '\'' +
                ", fieldType='" + fieldType + '\'' +
                ", alias='" + alias + '\'' +
                ", dataType=" + dataType +
                ", refFieldAliasSet=" + refFieldAliasSet +
                ", dependField=" + dependField +
                ", isAnObjPivotIndex=" + isAnObjPivotIndex +
                ", pluginField=" + pluginField +
                '}';
    }
}
