/*
 * Holds one custom filter rule as a serializable value: its type, key, display name and rule
 * script, with no checks or defaults on any field. SPLIT_ESCAPE is the regex form of SPLIT,
 * because String.split treats a bare dollar sign as an end-of-input anchor and would not split on
 * it.
 */
package kd.hr.hbp.common.model.smartsearch.scene;

import java.io.Serializable;

import kd.hr.hbp.common.enums.smartsearch.CustomFilterTypeEnum;

/**
 * 自定义过滤器实体信息
 */
public class SearchCustomFilterBo implements Serializable {

    /**
     * 字段拼接符号,转义字符串
     */
    public static final String SPLIT_ESCAPE = "\\$";
    /**
     * 字段拼接符号
     */
    public static final String SPLIT = "$";

    /**
     * Changing this value makes instances serialized earlier fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -1022306413147950443L;
    /**
     * 定制过滤器类型
     */
    private CustomFilterTypeEnum customFilterType;
    /**
     * 过滤规则KEY
     */
    private String key;
    /**
     * 过滤规则名称
     */
    private String name;
    /**
     * 过滤规则脚本
     */
    private String filterRule;

    public SearchCustomFilterBo() {
    }

    /**
     * Fills all four fields at once, while the no-argument constructor leaves every field null
     * until the setters run.
     */
    public SearchCustomFilterBo(CustomFilterTypeEnum customFilterType, String key, String name, String filterRule) {
        this.customFilterType = customFilterType;
        this.key = key;
        this.name = name;
        this.filterRule = filterRule;
    }

    public CustomFilterTypeEnum getCustomFilterType() {
        return customFilterType;
    }

    public void setCustomFilterType(CustomFilterTypeEnum customFilterType) {
        this.customFilterType = customFilterType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilterRule() {
        return filterRule;
    }

    public void setFilterRule(String filterRule) {
        this.filterRule = filterRule;
    }
}
