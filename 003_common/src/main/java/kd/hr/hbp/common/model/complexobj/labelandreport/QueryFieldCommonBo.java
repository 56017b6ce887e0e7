/*
 * Describes one queryable field of an entity: its entity, localized name, alias, path, value,
 * complex and control types, base data details, a virtual-entity flag and a selection flag. Beyond
 * accessors, three methods derive values. getHRFilterParam builds a dotted filter path from the
 * alias, path and entity number. isBaseDataId reports whether the field points at an id property.
 * _getFieldEntityNumber prefers the base data number over the entity number. Equality covers the
 * entity number, name, alias, path, types and selection flag, but not id, entityName, data, the
 * base data fields or the virtual flag.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;

/**
 * Description: 查询字段公共业务对象：包含查询字段的定义
 */
public class QueryFieldCommonBo implements Serializable {

    /**
     * Fixed serial version, so serialized instances stay readable while the field layout is
     * compatible.
     */
    private static final long serialVersionUID = -3936589092202166866L;
    protected String id;               // UUID
    protected String entityNumber;     // 实体标识
    protected String entityName;       // 实体名
    protected LocaleString fieldName;  // 包含国际化的字段名
    protected String fieldAlias;       // 字段别名
    protected String fieldPath;        // 字段路径
    protected String valueType;        // 字段取值类型
    protected String complexType;      // 数据类型
    protected String controlType;      // 控件类型
    protected String data;             // 扩展参数
    private String baseDataNum;        // 对应基础资料标识
    private String baseDataIdType;     // 基础资料id字段长度类型
    /**
     * Chooses the branch that getHRFilterParam and isBaseDataId follow; defaults to false.
     */
    protected boolean isVirtualEntityField = false; //是否为虚拟实体的字段标志
    /**
     * Boxed so it can stay null until set; it takes part in equals and hashCode, so a null value
     * and false are not equal.
     */
    protected Boolean selectedField;   // 是否选中字段


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public boolean isVirtualEntityField() {
        return isVirtualEntityField;
    }

    public void setVirtualEntityField(boolean virtualEntityField) {
        isVirtualEntityField = virtualEntityField;
    }

    /**
     * Builds a dotted path in one of three ways, depending on the virtual flag and on whether
     * fieldPath begins with entityNumber. Outside the virtual branch, fieldPath and entityNumber
     * must be non-null, or startsWith throws NullPointerException.
     */
    public String getHRFilterParam() {
        if (isVirtualEntityField) {
            // A virtual field with an empty path (as StringUtils.isEmpty judges it) falls back to
            // its alias alone.
            if (StringUtils.isEmpty(this.fieldPath)) {
                return this.fieldAlias;
            }
            // Repeats the first path segment in front of the path: "entry.name" gives
            // "entry.entry.name".
            String entryPrefix = this.fieldPath.split("\\.")[0];
            return entryPrefix + "." + this.fieldPath;
        }
        // This is a plain string prefix test. With entityNumber "emp" and fieldPath "emp.name",
        // this branch is taken.
        if (this.fieldPath.startsWith(entityNumber)) {
            // The prefix comes from the alias, not the path: alias "t1.name" with path "emp.name"
            // gives "t1.emp.name". An alias without a dot contributes itself whole.
            String entryPrefix = this.fieldAlias.split("\\.")[0];
            return entryPrefix + "." + this.fieldPath;
        }
        // In every other case the entity number is written twice in front: entity "emp" with path
        // "name" gives "emp.emp.name".
        return this.entityNumber + "." + this.entityNumber + "." + this.fieldPath;
    }

    /**
     * Virtual fields test the path and require it to be non-empty; others test the alias, which
     * must then be non-null. "dept.id" gives true and "dept.name" gives false.
     */
    public boolean isBaseDataId() {
        return isVirtualEntityField ?
            (StringUtils.isNotEmpty(this.fieldPath) && this.fieldPath.endsWith(".id")) : this.fieldAlias.endsWith(".id");
    }

    /**
     * Returns the base data number when it is non-empty, otherwise the owning entity number:
     * baseDataNum "dept" with entityNumber "emp" gives "dept", and an empty baseDataNum gives
     * "emp".
     */
    public String _getFieldEntityNumber() {
        return StringUtils.isNotEmpty(baseDataNum) ? baseDataNum : entityNumber;
    }

    public Boolean getSelectedField() {
        return selectedField;
    }

    public void setSelectedField(Boolean selectedField) {
        this.selectedField = selectedField;
    }

    /**
     * Null-safe comparison of entityNumber, fieldName, fieldAlias, fieldPath, valueType,
     * complexType, controlType and selectedField. fieldName is compared through LocaleString's own
     * equals, and the getClass check keeps subclass instances unequal to base instances.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        QueryFieldCommonBo that = (QueryFieldCommonBo) o;
        return Objects.equals(entityNumber, that.entityNumber) && Objects.equals(fieldName, that.fieldName)
            && Objects.equals(fieldAlias, that.fieldAlias) && Objects.equals(fieldPath, that.fieldPath)
            && Objects.equals(valueType, that.valueType)
            && Objects.equals(complexType, that.complexType) && Objects.equals(controlType, that.controlType)
            && Objects.equals(selectedField, that.selectedField);
    }

    /**
     * Hashes the same eight fields that equals compares. Changing any of them, including
     * selectedField, while the object sits in a hash-based collection strands the entry under its
     * old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, fieldName, fieldAlias, fieldPath, valueType, complexType, controlType,
            selectedField);
    }

    /**
     * Lists every field, including those left out of equals. Null strings print as 'null', and
     * fieldName prints through LocaleString's own toString.
     */
    @Override
    public String toString() {
        return "QueryFieldCommonBo{" +
            "id='" + id + '\'' +
            ", entityNumber='" + entityNumber + '\'' +
            ", entityName='" + entityName + '\'' +
            ", fieldName=" + fieldName +
            ", fieldAlias='" + fieldAlias + '\'' +
            ", fieldPath='" + fieldPath + '\'' +
            ", valueType='" + valueType + '\'' +
            ", complexType='" + complexType + '\'' +
            ", controlType='" + controlType + '\'' +
            ", data='" + data + '\'' +
            ", baseDataNum='" + baseDataNum + '\'' +
            ", baseDataIdType='" + baseDataIdType + '\'' +
            ", isVirtualEntityField=" + isVirtualEntityField +
            ", selectedField=" + selectedField +
            '}';
    }
}
