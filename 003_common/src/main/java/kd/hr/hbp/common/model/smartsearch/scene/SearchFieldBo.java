/*
 * Describes one field of a search scene: its alias, display name, value, complex and control
 * types, and two flags for page display and label use. It defines no equals or hashCode, so two
 * instances are equal only when they are the same object, and this also decides list equality in
 * the scene object that holds them.
 */
package kd.hr.hbp.common.model.smartsearch.scene;

import java.io.Serializable;

/**
 * 搜索场景字段配置类
 */
public class SearchFieldBo implements Serializable {
    /**
     * Must stay unchanged for instances serialized earlier to deserialize again.
     */
    private static final long serialVersionUID = -3980341160923846396L;
    /**
     * 字段标识key
     */
    private String fieldAlias;
    /**
     * 字段显示名称
     */
    private String displayName;
    /**
     * 字段是否页面展示
     */
    private boolean displayView;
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
     * 是否标签字段
     */
    private boolean labelField;

    public SearchFieldBo() {
    }

    /**
     * Sets only the alias, name and display flag, so valueType, complexType and controlType stay
     * null and labelField stays false until their setters are called.
     */
    public SearchFieldBo(String fieldAlias, String displayName, boolean displayView) {
        this.fieldAlias = fieldAlias;
        this.displayName = displayName;
        this.displayView = displayView;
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

    public boolean isDisplayView() {
        return displayView;
    }

    public void setDisplayView(boolean displayView) {
        this.displayView = displayView;
    }

    public boolean isLabelField() {
        return labelField;
    }

    public void setLabelField(boolean labelField) {
        this.labelField = labelField;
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
}
