/*
 * A mutable description of one field in a complex-object query. It records the entity the field
 * belongs to, its data type, aliases, the database column and table, primary key details, flags
 * for multilingual, split, entry, sub-entry and privacy fields, plus storage and custom sort
 * details. Two derived predicates combine the entry and sub-entry flags with the split and
 * multilingual flags. Every other member is a plain accessor.
 */
package kd.hr.hbp.business.service.complexobj.model;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;

/**
 * 实体字段详细信息类
 */
public class EntityFieldInfo {
    /**
     * Only the implicit no-argument constructor exists, so every reference field starts null and
     * every flag false until its setter runs.
     */
    private String fieldEntityAlias;
    /**
     * 字段所在实体编码
     */
    private String fieldEntityNumber;
    /**
     * 字段类型
     */
    private DataTypeEnum dataType;
    /**
     * 日期拆分类型
     */
    private SplitDateTypeEnum splitDateType;
    /**
     * 当前字段的别名
     */
    private String alias;
    /**
     * 原始字段
     */
    private String originField;
    /**
     * 转换后的字段
     */
    private String convertField;
    /**
     * 数据库字段
     */
    private String dbField;
    private String table;
    /**
     * 主键对应的数据库字段
     */
    private String pkDbField;
    /**
     * 主键对应字段
     */
    private String pkField;
    /**
     * Held as free text with no check against dataType or pkDbField.
     */
    private String pkType;

    /**
     * 是否为多语言字段
     */
    private boolean multiLangField;
    /**
     * 是否为装饰字段
     */
    private boolean splitField;
    /**
     * 是否为分录字段
     */
    private boolean entryField;

    /**
     * 是否为子分录字段
     */
    private boolean subEntryField;
    /**
     * Stays false unless setPrivacyField(true) is called; no other member reads it.
     */
    private boolean privacyField;
    private String subEntryParentTbPk;
    private String subEntryParentTb;

    /**
     * Not consulted by isEntrySelfField or isSubEntrySelfField, which look only at the
     * multiLangField flag.
     */
    private String multiLanguageTb;

    /**
     * 字段存储信息
     */
    private FieldStoreInfo fieldStoreInfo;

    /**
     * 自定义排序信息
     */
    private CustomSortInfo customSortInfo;

    /**
     * True only for an entry field that is neither split nor multilingual. For example,
     * entryField=true with multiLangField=true gives false.
     */
    public boolean isEntrySelfField() {
        return this.entryField && !this.splitField && !this.multiLangField;
    }

    public String getPkType() {
        return pkType;
    }

    public void setPkType(String pkType) {
        this.pkType = pkType;
    }

    /**
     * Mirrors isEntrySelfField for the sub-entry flag. A field marked both entry and sub-entry can
     * satisfy both predicates at once.
     */
    public boolean isSubEntrySelfField() {
        return this.subEntryField && !this.splitField && !this.multiLangField;
    }

    public String getFieldEntityAlias() {
        return fieldEntityAlias;
    }

    public void setFieldEntityAlias(String fieldEntityAlias) {
        this.fieldEntityAlias = fieldEntityAlias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getOriginField() {
        return originField;
    }

    public void setOriginField(String originField) {
        this.originField = originField;
    }

    public String getConvertField() {
        return convertField;
    }

    public void setConvertField(String convertField) {
        this.convertField = convertField;
    }

    public String getDbField() {
        return dbField;
    }

    public void setDbField(String dbField) {
        this.dbField = dbField;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getPkDbField() {
        return pkDbField;
    }

    public void setPkDbField(String pkDbField) {
        this.pkDbField = pkDbField;
    }

    public boolean isMultiLangField() {
        return multiLangField;
    }

    public void setMultiLangField(boolean multiLangField) {
        this.multiLangField = multiLangField;
    }

    public boolean isSplitField() {
        return splitField;
    }

    public void setSplitField(boolean splitField) {
        this.splitField = splitField;
    }

    public boolean isEntryField() {
        return entryField;
    }

    public void setEntryField(boolean entryField) {
        this.entryField = entryField;
    }

    public boolean isSubEntryField() {
        return subEntryField;
    }

    public void setSubEntryField(boolean subEntryField) {
        this.subEntryField = subEntryField;
    }

    public String getFieldEntityNumber() {
        return fieldEntityNumber;
    }

    public void setFieldEntityNumber(String fieldEntityNumber) {
        this.fieldEntityNumber = fieldEntityNumber;
    }

    public String getSubEntryParentTbPk() {
        return subEntryParentTbPk;
    }

    public void setSubEntryParentTbPk(String subEntryParentTbPk) {
        this.subEntryParentTbPk = subEntryParentTbPk;
    }

    public String getSubEntryParentTb() {
        return subEntryParentTb;
    }

    public void setSubEntryParentTb(String subEntryParentTb) {
        this.subEntryParentTb = subEntryParentTb;
    }

    public String getMultiLanguageTb() {
        return multiLanguageTb;
    }

    public void setMultiLanguageTb(String multiLanguageTb) {
        this.multiLanguageTb = multiLanguageTb;
    }

    public String getPkField() {
        return pkField;
    }

    public void setPkField(String pkField) {
        this.pkField = pkField;
    }

    public boolean isPrivacyField() {
        return privacyField;
    }

    public void setPrivacyField(boolean privacyField) {
        this.privacyField = privacyField;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    /**
     * Null until set, and this class never derives it from table, dbField or pkDbField.
     */
    public FieldStoreInfo getFieldStoreInfo() {
        return fieldStoreInfo;
    }

    public void setFieldStoreInfo(FieldStoreInfo fieldStoreInfo) {
        this.fieldStoreInfo = fieldStoreInfo;
    }

    /**
     * Null until set; nothing here ties it to the sort flags in DimensionData.
     */
    public CustomSortInfo getCustomSortInfo() {
        return customSortInfo;
    }

    public void setCustomSortInfo(CustomSortInfo customSortInfo) {
        this.customSortInfo = customSortInfo;
    }

    /**
     * Null until set, including for fields whose dataType is a date type.
     */
    public SplitDateTypeEnum getSplitDateType() {
        return splitDateType;
    }

    public void setSplitDateType(SplitDateTypeEnum splitDateType) {
        this.splitDateType = splitDateType;
    }
}
