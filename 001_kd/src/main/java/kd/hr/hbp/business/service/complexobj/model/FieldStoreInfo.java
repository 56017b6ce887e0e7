/*
 * Describes where a field is actually stored: its logical table, that table's primary key and
 * store column, plus an optional real database column, a sham main table, a multilingual flag and
 * a link to another FieldStoreInfo. The constructor sets only table, tablePk and storeField;
 * everything else waits for its setter. References can be chained through getReference.
 */
package kd.hr.hbp.business.service.complexobj.model;

/**
 * 字段中真实的存储信息
 */
public class FieldStoreInfo {
    private String fieldAlias;
    /**
     * 当前逻辑表的表编码
     */
    private String table;
    /**
     * 虚拟主表
     */
    private String shamMainTable;
    /**
     * 当前表主键
     */
    private String tablePk;
    /**
     * 真实数据库字段
     */
    private String realDbField;
    /**
     * 存储字段
     */
    private String storeField;
    /**
     * 是否为多语言字段
     */
    private boolean multilingual;

    /**
     * 引用的字段存储信息
     */
    private FieldStoreInfo reference;

    /**
     * fieldAlias starts null, so getAliasAndTable shows "null" for the alias until setFieldAlias
     * runs.
     */
    public FieldStoreInfo(String table, String tablePk, String storeField) {
        this.table = table;
        this.tablePk = tablePk;
        this.storeField = storeField;
    }

    /**
     * Null unless setReference was called; callers following the chain must stop at null.
     */
    public FieldStoreInfo getReference() {
        return reference;
    }

    public void setReference(FieldStoreInfo reference) {
        this.reference = reference;
    }

    public String getTable() {
        return table;
    }

    public String getShamMainTable() {
        return shamMainTable;
    }

    public void setShamMainTable(String shamMainTable) {
        this.shamMainTable = shamMainTable;
    }

    /**
     * Joins the table and alias with "#". For example, table t_org with alias name gives
     * "t_org#name", and a null part appears as "null".
     */
    public String getAliasAndTable() {
        return table + "#" + fieldAlias;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTablePk() {
        return tablePk;
    }

    public void setTablePk(String tablePk) {
        this.tablePk = tablePk;
    }

    public String getStoreField() {
        return storeField;
    }

    public void setStoreField(String storeField) {
        this.storeField = storeField;
    }

    public boolean isMultilingual() {
        return multilingual;
    }

    public void setMultilingual(boolean multilingual) {
        this.multilingual = multilingual;
    }

    public String getRealDbField() {
        return realDbField;
    }

    public void setRealDbField(String realDbField) {
        this.realDbField = realDbField;
    }

}
