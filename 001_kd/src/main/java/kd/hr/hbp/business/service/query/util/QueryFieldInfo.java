/*
 * Describes where one query field is stored and how it is named in the query's temporary table.
 * The constructor sets seven of the values; entityAlias, mainEntityField and isMulField keep their
 * defaults until their setters are called.
 */
package kd.hr.hbp.business.service.query.util;

/**
 * @descripion 查询字段信息
 */
public class QueryFieldInfo {

    private String entityName;
    /**
     * Alias of the field's entity inside the query; it is not set by the constructor.
     */
    private String entityAlias;
    // 字段所在表
    private String table;
    // 动态多实体支持，字段如果有分表（table group）则表名需要拼接上
    private String tableGroup;
    // 主键字段
    private String pkField;
    // 主键字段--查询出来的临时表的值
    private String pkFieldAlias;
    // 字段--查询出来的临时表字段
    private String fieldAlias;
    /**
     * Column name of the field in its own table.
     */
    private String field;
    /**
     * True when the field belongs to the query's main entity; false until setMainEntityField is
     * called.
     */
    private boolean mainEntityField;
    /**
     * Flag set only through setMulField; false by default.
     */
    private boolean isMulField;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    public String getPkField() {
        return pkField;
    }

    public void setPkField(String pkField) {
        this.pkField = pkField;
    }

    public String getPkFieldAlias() {
        return pkFieldAlias;
    }

    public void setPkFieldAlias(String pkFieldAlias) {
        this.pkFieldAlias = pkFieldAlias;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public boolean isMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(boolean mainEntityField) {
        this.mainEntityField = mainEntityField;
    }

    public boolean isMulField() {
        return isMulField;
    }

    public void setMulField(boolean mulField) {
        isMulField = mulField;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    /**
     * Takes the table and table group separately, so a caller that needs the physical table must
     * join them itself.
     */
    public QueryFieldInfo(String entityName, String table, String tableGroup, String pkField, String pkFieldAlias, String fieldAlias,
        String field) {
        this.entityName = entityName;
        this.table = table;
        this.tableGroup = tableGroup;
        this.pkField = pkField;
        this.pkFieldAlias = pkFieldAlias;
        this.fieldAlias = fieldAlias;
        this.field = field;
    }
}
