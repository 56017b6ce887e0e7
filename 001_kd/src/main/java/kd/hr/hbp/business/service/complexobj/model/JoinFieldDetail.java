/*
 * Plain holder for where one join field physically lives: its field metadata, whether it is
 * multilingual, the table that stores it, and the table and primary-key names of the main, entry
 * and sub-entry tables. It also keeps the entity's split table, the entity alias and whether the
 * field belongs to the main entity. It has no logic; every value comes from a setter, so strings
 * start null and both flags start false.
 */
package kd.hr.hbp.business.service.complexobj.model;

public class JoinFieldDetail {
    /**
     * Field metadata this detail describes; null until setFieldInfo is called.
     */
    private EntityFieldInfo fieldInfo;
    /**
     * 是否为多语言字段
     */
    private boolean isMulangField;
    /**
     * 字段实际所在的表
     */
    private String fieldRealTable;

    /**
     * 主表表名
     */
    private String mainTable;

    /**
     * 主表主键
     */
    private String mainTablePk;

    /**
     * 分录表表名
     */
    private String entryTable;

    /**
     * 分录主键
     */
    private String entryTablePk;

    /**
     * 子分录表
     */
    private String subEntryTable;

    /**
     * 子分录主键
     */
    private String subEntryTablePk;

    /**
     * 实体的SplitTable
     */
    private String splitTable;
    /**
     * 是否为主实体字段
     */
    private boolean mainEntityField;

    /**
     * 实体别名
     */
    private String entityAlias;

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    /**
     * Accessor for the isMulangField field; the accessor names drop the "is" prefix, so the setter
     * is setMulangField.
     */
    public boolean isMulangField() {
        return isMulangField;
    }

    public void setMulangField(boolean mulangField) {
        isMulangField = mulangField;
    }

    /**
     * Filled independently of mainTable, entryTable and subEntryTable; nothing here derives one
     * from another.
     */
    public String getFieldRealTable() {
        return fieldRealTable;
    }

    public void setFieldRealTable(String fieldRealTable) {
        this.fieldRealTable = fieldRealTable;
    }

    public String getMainTable() {
        return mainTable;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    public String getMainTablePk() {
        return mainTablePk;
    }

    public void setMainTablePk(String mainTablePk) {
        this.mainTablePk = mainTablePk;
    }

    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public String getEntryTablePk() {
        return entryTablePk;
    }

    public void setEntryTablePk(String entryTablePk) {
        this.entryTablePk = entryTablePk;
    }

    public String getSubEntryTable() {
        return subEntryTable;
    }

    public void setSubEntryTable(String subEntryTable) {
        this.subEntryTable = subEntryTable;
    }

    public String getSubEntryTablePk() {
        return subEntryTablePk;
    }

    public void setSubEntryTablePk(String subEntryTablePk) {
        this.subEntryTablePk = subEntryTablePk;
    }

    public String getSplitTable() {
        return splitTable;
    }

    public void setSplitTable(String splitTable) {
        this.splitTable = splitTable;
    }

    public EntityFieldInfo getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(EntityFieldInfo fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    /**
     * False by default, so a detail built without setMainEntityField reports a non-main-entity
     * field.
     */
    public boolean isMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(boolean mainEntityField) {
        this.mainEntityField = mainEntityField;
    }
}
