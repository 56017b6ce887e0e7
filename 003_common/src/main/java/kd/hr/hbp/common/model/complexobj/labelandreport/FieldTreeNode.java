/*
 * Models one node in a selectable tree of entities and fields, where a node is either an entity or
 * a single field. The two argument constructors set the kind. The field form sets isField true,
 * keys the node by field alias and titles it "name | number". The entity form sets isField false,
 * keys the node by number and titles it with the name plus a caller-given suffix. Child nodes go
 * in a mutable list that callers reach through getChildren, and most other state is set through
 * plain accessors.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Description: 字段树节点
 */
public class FieldTreeNode implements Serializable {

    /**
     * Fixed serial version, so serialized trees stay readable while the field layout is
     * compatible.
     */
    private static final long serialVersionUID = -5175136957371870617L;

    // title显示字段
    private String title;
    // 字段名
    private LocaleString name;
    /**
     * Localized name text captured when a constructor runs. setName does not touch it, so after a
     * rename it still holds the earlier text unless setOriginalName is called.
     */
    private String originalName;
    // 字段标识或者实体标识
    private String number;
    // 节点key 用于选中节点
    private String key;
    // 清单实体标识
    private String entityNumber;
    // 清单实体名称
    private String entityName;
    // 字段别名
    private String fieldAlias;
    // 字段路径
    private String fieldPath;
    // 字段值类型
    private String valueType;
    // 字段复杂类型
    private String complexType;
    // 基础资料标识
    private String baseDataNum;
    // 基础资料主键类型
    private String baseDataIdType;
    // 枚举实体标识
    private String enumEntityNum;
    // 控件类型
    private String controlType;
    // 控件属性
    private String controlProp;
    // 是否选中
    private Boolean isSelected = false;
    // 是否禁用
    private Boolean disabled = false;
    // 是否是字段
    private Boolean isField = true;
    // 是否是单据体实体
    private Boolean isEntry = false;
    // 是否是单据体字段
    private Boolean isEntryField = false;
    // 是否是子相关单据体实体
    private Boolean isSubEntry = false;
    // 是否是子相关单据体字段
    private Boolean isSubEntryField = false;
    // 单据体标识
    private String entryNumber;
    // 是否是子节点
    private Boolean isChild = false;
    // 包含的子节点
    private List<FieldTreeNode> children = Lists.newArrayListWithCapacity(10);
    // 是否忽略标签
    private Boolean isLabelIgnore = false;

    /**
     * Leaves every field at its initializer: isField true, the other flags false, children an
     * empty list, and name, number, title and key null. A later setName on such a node builds the
     * title with "null" after the bar unless setNumber ran first.
     */
    public FieldTreeNode(){}

    /**
     * 构造一个字段的树节点
     *
     * @param isEntryField    是否是单据体字段
     * @param isSubEntryField 是否是子相关单据体字段
     */
    public FieldTreeNode(String entityName,String entityNumber,LocaleString name, String number, String fieldAlias,
                         String fieldPath, String valueType, Boolean isEntryField,
                         Boolean isSubEntryField, String entryNumber) {
        // name must be non-null because getLocaleValue is called on it twice. The Boolean flags
        // are stored as given, so a null argument becomes a null flag rather than the false
        // default.
        this.entityName = entityName;
        this.entityNumber = entityNumber;
        this.name = name;
        this.originalName = name.getLocaleValue();
        this.number = number;
        // Set explicitly, even though it matches the initializer, so the field form is always
        // marked as a field.
        this.isField = true;
        this.fieldAlias = fieldAlias;
        this.fieldPath = fieldPath;
        this.valueType = valueType;
        this.isEntryField = isEntryField;
        this.isSubEntryField = isSubEntryField;
        this.entryNumber = entryNumber;
        // For a name whose locale value is "Age" and number "age", the title becomes "Age | age".
        this.title = name.getLocaleValue() + " | " + number;
        // The key is the field alias rather than the number, so selection tracks the alias; the
        // two can differ.
        this.key = fieldAlias;
    }

    /**
     * 构造一个实体的树节点
     *
     * @param isEntry    是否是单据体实体
     * @param isSubEntry 是否是相关单据体实体
     */
    public FieldTreeNode(LocaleString name, String nameSuffix, String number, boolean isEntry, boolean isSubEntry) {
        // The primitive booleans autobox into the Boolean fields, so entity nodes never carry null
        // entry flags. name must be non-null.
        this.name = name;
        this.originalName = name.getLocaleValue();
        this.number = number;
        this.isField = false;
        this.isEntry = isEntry;
        this.isSubEntry = isSubEntry;
        // The suffix is appended with no separator: name "Employee" with suffix " (entry)" gives
        // "Employee (entry)". A null suffix appends the text "null".
        this.title = name.getLocaleValue() + nameSuffix;
        // Entity nodes are keyed by their number, whereas field nodes use their alias.
        this.key = number;
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LocaleString getName() {
        return name;
    }

    /**
     * Always rebuilds the title in the field format "name | number", even on entity nodes, so it
     * replaces any suffix title set by the entity constructor. A null name throws
     * NullPointerException after the field has already been assigned.
     */
    public void setName(LocaleString name) {
        this.name = name;
        this.title = this.name.getLocaleValue() + " | " + number;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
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
    public String getEnumEntityNum() {
        return enumEntityNum;
    }

    public void setEnumEntityNum(String enumEntityNum) {
        this.enumEntityNum = enumEntityNum;
    }

    public String getBaseDataNum() {
        return baseDataNum;
    }

    public void setBaseDataNum(String baseDataNum) {
        this.baseDataNum = baseDataNum;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }


    /**
     * Defaults to false, but setSelected accepts null, and a caller that unboxes the result then
     * throws NullPointerException.
     */
    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }

    public Boolean getField() {
        return isField;
    }

    public void setField(Boolean field) {
        isField = field;
    }

    public Boolean getEntry() {
        return isEntry;
    }

    public void setEntry(Boolean entry) {
        isEntry = entry;
    }

    public Boolean getSubEntry() {
        return isSubEntry;
    }

    public void setSubEntry(Boolean subEntry) {
        isSubEntry = subEntry;
    }

    public Boolean getEntryField() {
        return isEntryField;
    }

    public void setEntryField(Boolean entryField) {
        isEntryField = entryField;
    }

    public Boolean getSubEntryField() {
        return isSubEntryField;
    }

    public void setSubEntryField(Boolean subEntryField) {
        isSubEntryField = subEntryField;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public void setEntryNumber(String entryNumber) {
        this.entryNumber = entryNumber;
    }

    public Boolean getChild() {
        return isChild;
    }

    public void setChild(Boolean child) {
        isChild = child;
    }

    /**
     * Returns the live list, so adding children through it changes this node directly.
     */
    public List<FieldTreeNode> getChildren() {
        return children;
    }

    /**
     * Replaces the list reference as given; null is accepted and then returned by getChildren.
     */
    public void setChildren(List<FieldTreeNode> children) {
        this.children = children;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public Boolean getLabelIgnore() {
        return isLabelIgnore;
    }

    public void setLabelIgnore(Boolean labelIgnore) {
        isLabelIgnore = labelIgnore;
    }

    public String getControlProp() {
        return controlProp;
    }

    public void setControlProp(String controlProp) {
        this.controlProp = controlProp;
    }
}
