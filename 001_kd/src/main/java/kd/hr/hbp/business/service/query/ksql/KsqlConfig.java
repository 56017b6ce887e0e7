/*
 * Builds SQL text for one entity by joining a select list from QueryKSqlSelectListParse with a
 * from clause from QueryKSqlFromParser, and it passes itself to both parsers. The entity info for
 * the last named entity is cached and reused. The table alias map is computed once and kept until
 * clearJoinConfig is called. Tables added through addUnIgnoreTable are passed to the from parser
 * as tables that must be loaded. The overloads without an entity name read the cached entity, so a
 * call that names the entity must come first.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 自定义查询配置
 */
public class KsqlConfig implements IKsqlConfig {

    /**
     * 不需要过滤有效表
     */
    private final Set<String> unIgnoreTable = new HashSet<>(16);

    /**
     * 表别名处理
     */
    private Map<String, Map<String, String>> entityTableAliasMap;

    /**
     * Both start as null, are filled only through their setters, and are reset by clearJoinConfig.
     */
    private Map<String, List<QFilter>> joinOnRelationMap = null;
    private String customSelectedFields = null;

    /**
     * Cached entity info, replaced whenever a different entity name is requested.
     */
    private QueryEntityInfo queryEntityInfo;

    /**
     * The info is rebuilt only when the name differs, so alternating between two entities
     * recreates it on every call. The name must not be null, because equals is called on it.
     */
    public QueryEntityInfo getQueryEntityInfo(String entityName){
        if (this.queryEntityInfo == null || !entityName.equals(this.queryEntityInfo.getQueryEntityNum())) {
            this.queryEntityInfo = new QueryEntityInfo(entityName);
        }
        return this.queryEntityInfo;
    }

    /**
     *  获取数据实体的DB数据分区
     * @param entityName 实体名称
     */
    public DBRoute getDBRoute(String entityName){
        // Each call looks up the metadata again and creates a new route from the entity's route
        // key.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        return new DBRoute(mainEntityType.getDBRouteKey());
    }

    @Override
    public Map<String, String> getWhiteSQLFilter(String entityNumber) {
        return null;
    }

    /**
     * 获取实体中全部主键字段
     * @param entityName 实体名称
     */
    public Map<String, Object> getPKPropMap(String entityName) {
        return QueryKSqlSelectFieldParse.getPkFields(this.getQueryEntityInfo(entityName));
    }

    public Map<String, Object> getPropMap(String entityName) {
        return QueryKSqlSelectFieldParse.getAllFields(this.getQueryEntityInfo(entityName));
    }

    @Override
    public Map<String, Map<String, String>> getTableAliasMap(String entityName) {
        // The map is built from the first entity requested and is kept until clearJoinConfig sets
        // it to null, even if a later call names a different entity.
        if (this.entityTableAliasMap == null) {
            this.entityTableAliasMap = QueryKSqlTableParse.getTableAlias(this.getQueryEntityInfo(entityName));
        }
        return this.entityTableAliasMap;
    }

    @Override
    public void clearJoinConfig() {
        // The cached entity info and the must-load table set are left unchanged.
        this.entityTableAliasMap = null;
        this.joinOnRelationMap = null;
        this.customSelectedFields = null;
    }

    /**
     *
     * 获取查询个别字段sql字符串
     * @param entityName 实体名称
     */
    public String getSqlStr(int limit, int start,String entityName){
        // The paging prefix is written as "top limit,start", so limit 20 and start 40 give "select
        // top 20,40 ". Full-field queries pass false for ignoreMlSplitTb, while primary-key and
        // count queries pass true.
        QueryKSqlSelectListParse selectListParse = new QueryKSqlSelectListParse(this);
        return "select top "+limit+","+start+" "+ selectListParse.getSelectListSql(this.getQueryEntityInfo(entityName))+this.getTableFromSql(entityName,false,parseUnIgnoreTable());
    }

    /**
     * 获取查询个别字段sql字符串
     * @param entityName 实体名称
     */
    public String getSqlStr(String entityName){
        QueryKSqlSelectListParse selectListParse = new QueryKSqlSelectListParse(this);
        return "select "+selectListParse.getSelectListSql(this.getQueryEntityInfo(entityName))+this.getTableFromSql(entityName,false,parseUnIgnoreTable());
    }

    public String getSqlStr(int limit, int start){
        QueryKSqlSelectListParse selectListParse = new QueryKSqlSelectListParse(this);
        // Uses the cached entity info directly, so a call that names an entity must already have
        // run.
        return "select top "+limit+","+start+" "+ selectListParse.getSelectListSql(this.queryEntityInfo)+this.getTableFromSql(this.queryEntityInfo,parseUnIgnoreTable());
    }

    public String getSqlStr(){
        QueryKSqlSelectListParse selectListParse = new QueryKSqlSelectListParse(this);
        return "select "+ selectListParse.getSelectListSql(this.queryEntityInfo)+this.getTableFromSql(this.queryEntityInfo,parseUnIgnoreTable());
    }

    /**
     * 获取查询主键sql字符串
     * @param entityName 实体名称
     */
    public String getPKSqlStr(int limit, int start,String entityName){
        QueryKSqlSelectListParse selectListParse = new QueryKSqlSelectListParse(this);
        return "select top "+limit+","+start+" "+ selectListParse.getPkSelectList(this.getQueryEntityInfo(entityName))+this.getTableFromSql(entityName,true,parseUnIgnoreTable());
    }

    /**
     * 获取查询主键sql字符串
     * @param entityName 实体名称
     */
    public String getPKSqlStr(String entityName){
        QueryKSqlSelectListParse selectListParse = new QueryKSqlSelectListParse(this);
        return "select "+selectListParse.getPkSelectList(this.getQueryEntityInfo(entityName))+this.getTableFromSql(entityName,true,parseUnIgnoreTable());
    }

    /**
     * 获取主实体主键字段字符串
     */
    public String getOnlyMainPKSqlStr(String entityName){
        QueryKSqlSelectListParse selectListParse = new QueryKSqlSelectListParse(this);
        // Passes an empty order-by string, unlike the paged overload, which passes the caller's
        // order-by text through.
        return "select "+selectListParse.getMainEntityPkSelectList("",this.getQueryEntityInfo(entityName),this.getTableAliasMap(entityName))+this.getTableFromSql(entityName,true,parseUnIgnoreTable());
    }

    /**
     * 获取主实体主键字段字符串 包含 order by
     */
    public String getOnlyMainPKSqlStr(String entityName,int limit,int start,String orderBySqlStr){
        QueryKSqlSelectListParse selectListParse = new QueryKSqlSelectListParse(this);
        return "select top "+limit+","+start+" "+ selectListParse.getMainEntityPkSelectList(orderBySqlStr,this.getQueryEntityInfo(entityName),this.getTableAliasMap(entityName))+this.getTableFromSql(entityName,true,parseUnIgnoreTable());
    }

    /**
     * 获取查询数量sql字符串
     * @param entityName 实体名称
     */
    public String getSqlCount(String entityName){
        // Uses the same from clause as the primary-key queries, with count(1) in place of a select
        // list.
        return "select count(1) "+this.getTableFromSql(entityName,true,parseUnIgnoreTable());
    }

    public void addUnIgnoreTable(String tableName){
        this.unIgnoreTable.add(tableName);
    }
    /**
     * Returns the live set, so tables the caller adds to it also apply to SQL built later.
     */
    public Set<String> getUnIgnoreTable(){
        return this.unIgnoreTable;
    }
    private Set<String> parseUnIgnoreTable() {
        return this.unIgnoreTable;
    }

    private String getTableFromSql(String entityName,boolean ignoreMlSplitTb,Set<String> mustLoadTb) {
        // Creates a new parser on each call and always passes true as the second flag.
        QueryKSqlFromParser fromParser = new QueryKSqlFromParser(this.getQueryEntityInfo(entityName),this);
        return fromParser.getTableFromSql(ignoreMlSplitTb,true,mustLoadTb);
    }

    private String getTableFromSql(QueryEntityInfo queryEntityInfo,Set<String> mustLoadTb) {
        QueryKSqlFromParser fromParser = new QueryKSqlFromParser(queryEntityInfo,this);
        return fromParser.getTableFromSql(false,true,mustLoadTb);
    }

    @Override
    public Map<String, List<QFilter>> getJoinOnRelationMap() {
        return this.joinOnRelationMap;
    }

    public void setJoinOnRelationMap(Map<String, List<QFilter>> joinOnRelationMap) {
        this.joinOnRelationMap = joinOnRelationMap;
    }

    @Override
    public String getCustomSelectedFields() {
        return this.customSelectedFields;
    }

    public void setCustomSelectedFields(String customSelectedFields) {
        this.customSelectedFields = customSelectedFields;
    }
}
