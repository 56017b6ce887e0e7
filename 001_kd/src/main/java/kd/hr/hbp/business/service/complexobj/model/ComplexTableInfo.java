/*
 * The four constructor values are final and fix which table an instance stands for. Every other
 * member starts null and is set afterwards, so readers must not assume that a collection exists
 * yet. A value is looked up in two steps through dbDecFieldVal, first by database field name and
 * then by primary key, for example dbDecFieldVal.get(field).get(pk). All collections are stored
 * and handed out as held, so every holder shares the same instances.
 */
package kd.hr.hbp.business.service.complexobj.model;

import java.util.Map;
import java.util.Set;

/**
 * One table whose special fields (encrypted, privacy or multi-language) are loaded by a separate
 * query: the fields to read, the primary keys of the current page and the values read back.
 */
public class ComplexTableInfo {

    private final String entityName;

    private final String table;

    private final String pkField;

    private final String pkDbField;

    /**
     * 主键在查询结果中的别名
     */
    private String pkAlias;

    /**
     * 字段别名前缀；主实体为空串，其余为 "alias."
     */
    private String fieldAliasPrex;

    /**
     * Because this is a Set, a primary key that appears on several rows of the page is held only
     * once.
     */
    private Set<Object> pkList;

    /**
     * 需要单独查询的字段（数据库字段名）
     */
    private Set<String> dbDecFieldAliasSet;

    /**
     * 数据库字段名 -> 查询别名
     */
    private Map<String, String> dbDecFieldAliasMap;

    /**
     * 其中的多语言字段
     */
    private Set<String> mulFields;

    /**
     * 数据库字段名 -> (主键 -> 值)
     */
    private Map<String, Map<Object, Object>> dbDecFieldVal;

    /**
     * No argument is checked; null values are stored as given.
     */
    public ComplexTableInfo(String entityName, String table, String pkField, String pkDbField) {
        this.entityName = entityName;
        this.table = table;
        this.pkField = pkField;
        this.pkDbField = pkDbField;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getTable() {
        return table;
    }

    public String getPkField() {
        return pkField;
    }

    public String getPkDbField() {
        return pkDbField;
    }

    public String getPkAlias() {
        return pkAlias;
    }

    public void setPkAlias(String pkAlias) {
        this.pkAlias = pkAlias;
    }

    public String getFieldAliasPrex() {
        return fieldAliasPrex;
    }

    public void setFieldAliasPrex(String fieldAliasPrex) {
        this.fieldAliasPrex = fieldAliasPrex;
    }

    public Set<Object> getPkList() {
        return pkList;
    }

    public void setPkList(Set<Object> pkList) {
        this.pkList = pkList;
    }

    public Set<String> getDbDecFieldAliasSet() {
        return dbDecFieldAliasSet;
    }

    public void setDbDecFieldAliasSet(Set<String> dbDecFieldAliasSet) {
        this.dbDecFieldAliasSet = dbDecFieldAliasSet;
    }

    public Map<String, String> getDbDecFieldAliasMap() {
        return dbDecFieldAliasMap;
    }

    public void setDbDecFieldAliasMap(Map<String, String> dbDecFieldAliasMap) {
        this.dbDecFieldAliasMap = dbDecFieldAliasMap;
    }

    public Set<String> getMulFields() {
        return mulFields;
    }

    public void setMulFields(Set<String> mulFields) {
        this.mulFields = mulFields;
    }

    /**
     * Returns the map as held, so a caller filling it in place changes this instance. It is null
     * until setDbDecFieldVal is called.
     */
    public Map<String, Map<Object, Object>> getDbDecFieldVal() {
        return dbDecFieldVal;
    }

    public void setDbDecFieldVal(Map<String, Map<Object, Object>> dbDecFieldVal) {
        this.dbDecFieldVal = dbDecFieldVal;
    }
}
