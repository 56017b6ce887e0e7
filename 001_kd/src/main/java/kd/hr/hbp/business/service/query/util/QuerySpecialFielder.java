/*
 * Base for loaders that re-read special columns for rows a query already returned and write them
 * back. reloadSpecialField runs four steps in order: group the requested fields into one
 * QueryTableInfo per table and entity alias, collect each group's primary keys from the rows,
 * query the values per group, then write them back row by row. Each step reads what the previous
 * one stored on QueryTableInfo. Subclasses supply the extra SQL condition and the write rule, and
 * may replace the query itself.
 */
package kd.hr.hbp.business.service.query.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.PKTempTables;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 特殊字段查询加载器基类
 */
public abstract class QuerySpecialFielder {

    private static Log logger = LogFactory.getLog(QuerySpecialFielder.class);

    /**
     * When false, reloadSpecialField does nothing.
     */
    private boolean needLoad;

    public QuerySpecialFielder(boolean needLoad) {
        this.needLoad = needLoad;
    }

    public boolean isNeedLoad() {
        return needLoad;
    }

    public void reloadSpecialField(DynamicObjectCollection dynamicObjectCollection, List<QueryFieldInfo> queryFieldInfoList){
        if(!isNeedLoad()){
            return ;
        }
        List<QueryTableInfo> queryTableInfoList = parseQuerySpecialField(queryFieldInfoList);
        setSpecialTbPkField(dynamicObjectCollection, queryTableInfoList);
        querySpecialFiledData(queryTableInfoList);
        fillDyoCollSpecialFielData(dynamicObjectCollection, queryTableInfoList);
    }

    private void fillDyoCollSpecialFielData(DynamicObjectCollection dynamicObjectCollection, List<QueryTableInfo> queryTableInfoList) {
        for (QueryTableInfo queryTableInfo : queryTableInfoList) {
            // Row values are read by the bare primary key field for the main entity and by an
            // alias-prefixed path otherwise, e.g. alias a and key id give a.id; this must match
            // the path used in setSpecialTbPkField.
            String pkField = queryTableInfo.isMainEntityField() ? queryTableInfo.getPkField() : queryTableInfo.getEntityAlias() + "." + queryTableInfo.getPkField();
            Map<String, Map<Object, Object>> dbDecFieldVal = queryTableInfo.getDbDecFieldVal();
            dbDecFieldVal.forEach((fieldAlias, idData) -> {
                String field = queryTableInfo.getDbDecFieldAliasMap().get(fieldAlias);
                String realField = queryTableInfo.isMainEntityField() ? field : queryTableInfo.getEntityAlias() + "." + field;
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Object pkObj = dynamicObject.get(pkField);
                    // Lookup is by equals, so the key type stored by the query must match the
                    // row's key type; a missing key yields null and setValue decides what to do
                    // with it.
                    Object fieldVal = idData.get(pkObj);
                    setValue(dynamicObject, queryTableInfo, realField, fieldVal);
                }
            });
        }
    }

    /**
     * Writes one fetched value to the row at fieldName, which is alias-prefixed for non-main
     * entities; fieldVal is null when nothing was fetched for the row's key.
     */
    public abstract void setValue(DynamicObject dynamicObject, QueryTableInfo queryTableInfo, String fieldName, Object fieldVal);

    private List<QueryTableInfo> parseQuerySpecialField(List<QueryFieldInfo> queryFieldInfoList) {
        Map<String, QueryTableInfo> tableFieldMap = new HashMap<>(queryFieldInfoList.size());
        for (QueryFieldInfo queryDecryptFieldInfo : queryFieldInfoList) {
            String tableGroup = queryDecryptFieldInfo.getTableGroup();
            String tableSuffix = HRStringUtils.isEmpty(tableGroup) ? "" : "_" + tableGroup;
            String tableName = queryDecryptFieldInfo.getTable() + tableSuffix;
            String entityAlias = queryDecryptFieldInfo.getEntityAlias();
            // Fields share a group when table, optional "_" + tableGroup suffix and entity alias
            // agree, e.g. table t, group 2, alias a give key t_2a; entity name, key fields and
            // main-entity flag come from the group's first field.
            String key = tableName + entityAlias;
            QueryTableInfo queryTableInfo = tableFieldMap.get(key);
            if(Objects.isNull(queryTableInfo)){
                queryTableInfo = new QueryTableInfo(queryDecryptFieldInfo.getEntityName(),
                        tableName,
                        queryDecryptFieldInfo.getPkField(),
                        queryDecryptFieldInfo.getPkFieldAlias(),
                        queryDecryptFieldInfo.isMainEntityField());
                queryTableInfo.setDbDecFieldAliasSet(new HashSet<>(16));
                queryTableInfo.setMulFields(new HashSet<>(16));
                queryTableInfo.setDbDecFieldAliasMap(new HashMap<>(16));
                queryTableInfo.setEntityAlias(entityAlias);
            }
            // A repeated alias is stored once; the alias map keeps the field of the last one.
            queryTableInfo.getDbDecFieldAliasSet().add(queryDecryptFieldInfo.getFieldAlias());
            queryTableInfo.getDbDecFieldAliasMap().put(queryDecryptFieldInfo.getFieldAlias(), queryDecryptFieldInfo.getField());
            if(queryDecryptFieldInfo.isMulField()){
                queryTableInfo.getMulFields().add(queryDecryptFieldInfo.getFieldAlias());
            }
            tableFieldMap.put(key, queryTableInfo);
        }
        return new ArrayList<>(tableFieldMap.values());
    }

    private void setSpecialTbPkField(DynamicObjectCollection dynamicObjectCollection, List<QueryTableInfo> queryTableInfoList) {
        for (QueryTableInfo queryTableInfo : queryTableInfoList) {
            // A set, so rows sharing a key are queried once.
            Set<Object> pkList = new HashSet<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String field = queryTableInfo.isMainEntityField() ? queryTableInfo.getPkField() : queryTableInfo.getEntityAlias() + "." +queryTableInfo.getPkField();
                pkList.add(dynamicObject.get(field));
            }
            queryTableInfo.setPkList(pkList);
        }
    }

    private void querySpecialFiledData(List<QueryTableInfo> queryTableInfoList) {
        for (QueryTableInfo queryTableInfo : queryTableInfoList) {
            // Each group is queried separately, and its result replaces any earlier dbDecFieldVal.
            Map<String, Map<Object, Object>> dbDecFieldValMap = getSpecialFileData(queryTableInfo);
            queryTableInfo.setDbDecFieldVal(dbDecFieldValMap);
        }
    }

    protected Map<String, Map<Object, Object>> getSpecialFileData(QueryTableInfo queryTableInfo) {
        Map<String, Map<Object,Object>> dbDecFieldValMap = new HashMap<>(16);
        // Nothing to query: an empty map is returned, so the fill step writes nothing for this
        // group.
        if(queryTableInfo.getDbDecFieldAliasSet().isEmpty() || HRStringUtils.isEmpty(queryTableInfo.getTable())){
            return dbDecFieldValMap;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryTableInfo.getEntityName());
        String idString = stringJoin(queryTableInfo.getPkList(), ",");
        // Aliases are used directly as the selected column names and, below, as result column
        // labels and map keys.
        String selectField = String.join(",", queryTableInfo.getDbDecFieldAliasSet());
        StringBuilder selectSql = new StringBuilder();
        selectSql.append(" select ").append(queryTableInfo.getPkFieldAlias()).append(", ").append(selectField);
        selectSql.append(" from ").append(queryTableInfo.getTable());
        PKTempTable tempTable = null;
        try {
            String inSQL = "";
            // 主键数量较多时改用临时表关联
            if(queryTableInfo.getPkList().size()>=5000){
                tempTable = PKTempTables.createPKLong(DBRoute.of(entityType.getDBRouteKey()));
                tempTable.insert(queryTableInfo.getPkList());
                inSQL = " in (SELECT FID FROM " + tempTable.getName() + ") ";
            }else{
                inSQL = " in ( " + idString + " ) ";
            }
            selectSql.append(" where ").append(queryTableInfo.getPkFieldAlias()).append(inSQL);
            // Appended after the key filter, so a subclass's condition must begin with its own
            // connector such as and, as the multi-language loader's does.
            selectSql.append(specialCondition());
            HRDBUtil.query(DBRoute.of(entityType.getDBRouteKey()), selectSql.toString(), null,
                    resultSet -> {
                        while (resultSet.next()) {
                            // For each row, every alias gets the row's value under the row's key;
                            // a key returned in several rows keeps the last row's value.
                            Object idVal = resultSet.getObject(queryTableInfo.getPkFieldAlias());
                            for (String decField : queryTableInfo.getDbDecFieldAliasSet()) {
                                Map<Object, Object> idDataMap = dbDecFieldValMap.get(decField);
                                if(idDataMap == null){
                                    idDataMap = new HashMap<>();
                                }
                                idDataMap.put(idVal, resultSet.getObject(decField));
                                dbDecFieldValMap.put(decField, idDataMap);
                            }
                        }
                        return null;
                    }
            );
        }catch (Exception e){
            // Failures are only logged, and the map is returned with whatever rows were read.
            logger.error("queryDecFiledData error:{}", e.getMessage());
        }finally {
            // The temporary table is released whether or not the query succeeded.
            if(tempTable != null){
                tempTable.close();
            }
        }
        return dbDecFieldValMap;
    }

    /**
     * Returns SQL text appended to the base query's where clause.
     */
    public abstract String specialCondition();

    /**
     * Quoting starts at the first String element: from it on, every element is quoted with
     * single quotes doubled, e.g. O'Neil becomes 'O''Neil'; otherwise values are appended as they
     * are. An empty set gives "".
     */
    private String stringJoin(Set<Object> set, String spliter){
        int index = 0;
        StringBuilder sb = new StringBuilder();
        boolean isString = false;
        for (Object object : set) {
            if (index == 0) {
                if(object instanceof String){
                    isString = true;
                }
                if(isString){
                    sb.append("'").append(String.valueOf(object).replace("'", "''")).append("'");
                }else{
                    sb.append(object);
                }

            } else {
                if(object instanceof String){
                    isString = true;
                }
                if(isString)
                {
                    sb.append(',').append("'").append(String.valueOf(object).replace("'", "''")).append("'");
                }else{
                    sb.append(',').append(object);
                }
            }
            index++;
        }
        return sb.toString();
    }
}
