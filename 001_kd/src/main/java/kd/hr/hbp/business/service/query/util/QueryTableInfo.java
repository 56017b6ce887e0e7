/*
 * Holds one table group of special fields while QuerySpecialFielder reloads them. The constructor
 * sets the entity, table, key fields and main-entity flag; parseQuerySpecialField then sets the
 * alias set, multi-language set, alias map and entity alias. setSpecialTbPkField then sets the key
 * set, and querySpecialFiledData sets the fetched values that the fill step reads. Getters return
 * the held collections themselves, so callers that add to them change this object.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.Map;
import java.util.Set;

/**
 * @description 查询的表字段信息
 */
public class QueryTableInfo {
    /**
     * 实体标识
     */
    private String entityName;
    /**
     * 实体别名
     */
    private String entityAlias;

    /**
     * 查询字段所属的表
     */
    private String table;
    /**
     * 查询字段所属的实体表的主键
     */
    private String pkField;

    /**
     * 查询字段所属实体表的主键别名
     */
    private String pkFieldAlias;

    /**
     * 实体表主键Id集合
     */
    private Set<Object> pkList;

    /**
     * 表字段别名集合
     */
    private Set<String> dbDecFieldAliasSet;

    /**
     * 是多语言字段集合
     */
    private Set<String> mulFields;
    /**
     * 数据字段别名map（key为别名，value为字段）
     */
    private Map<String, String> dbDecFieldAliasMap;

    /**
     * 解密之后的字段值,key为字段别名, value为解密之后的值 key1为实体表数据Id,value1为key1下的对应的解密值
     */
    private Map<String, Map<Object, Object>> dbDecFieldVal;

    /**
     * 是否主实体的字段
     */
    private boolean mainEntityField;

    /**
     * The alias collections, key set and fetched values stay null here; getSpecialFileData and the
     * fill step call methods on them, so they must be set first.
     */
    public QueryTableInfo(String entityName, String table, String pkField, String pkFieldAlias
            , boolean mainEntityField) {
        this.entityName = entityName;
        this.table = table;
        this.pkField = pkField;
        this.pkFieldAlias = pkFieldAlias;
        this.mainEntityField = mainEntityField;
    }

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

    public Set<Object> getPkList() {
        return pkList;
    }

    /**
     * Keys read from the result rows; both the inline SQL list and the 5000-key temporary-table
     * choice are based on this set.
     */
    public void setPkList(Set<Object> pkList) {
        this.pkList = pkList;
    }

    public Set<String> getDbDecFieldAliasSet() {
        return dbDecFieldAliasSet;
    }

    public void setDbDecFieldAliasSet(Set<String> dbDecFieldAliasSet) {
        this.dbDecFieldAliasSet = dbDecFieldAliasSet;
    }

    /**
     * Maps field alias to (primary key → value); null until querySpecialFiledData runs.
     */
    public Map<String, Map<Object, Object>> getDbDecFieldVal() {
        return dbDecFieldVal;
    }

    public void setDbDecFieldVal(Map<String, Map<Object, Object>> dbDecFieldVal) {
        this.dbDecFieldVal = dbDecFieldVal;
    }

    public Map<String, String> getDbDecFieldAliasMap() {
        return dbDecFieldAliasMap;
    }

    public void setDbDecFieldAliasMap(Map<String, String> dbDecFieldAliasMap) {
        this.dbDecFieldAliasMap = dbDecFieldAliasMap;
    }

    public boolean isMainEntityField() {
        return mainEntityField;
    }

    public void setMainEntityField(boolean mainEntityField) {
        this.mainEntityField = mainEntityField;
    }

    /**
     * Aliases flagged as multi-language; a subset of the alias set, which the privacy loader
     * removes from its copied alias set before querying.
     */
    public Set<String> getMulFields() {
        return mulFields;
    }

    public void setMulFields(Set<String> mulFields) {
        this.mulFields = mulFields;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }
}
