/*
 * Builds the FROM clause of a KSQL query: it joins the main entity table first, then each related
 * entity table with its ON conditions, then multi-language tables, then any split tables still
 * missing. The passes share one map from entity alias to the set of tables already emitted, and
 * each pass consults and extends it, so the three passes must run in this order. Field references
 * in join conditions are resolved through entity metadata into table-alias columns. A field stored
 * in a split table queues that table, so it can be joined ahead of the related table that uses it.
 */
package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.enums.query.KsqlJoinHint;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * All methods are static and the class keeps no fields; the only state is the maps passed from one
 * method to the next during one call of getTableFromSql.
 */
public class QueryKSqlFromParse {

    /**
     * @param ignoreSplitTb      是否忽略分表遍历配置
     * @param ignoreMultiLangTb  是否忽略多语言表遍历配置
     * @param mustLoadTb         必加载的分表
     */
    public static String getTableFromSql(QueryEntityInfo queryEntityInfo, boolean ignoreSplitTb,
                                         boolean ignoreMultiLangTb, Set<String> mustLoadTb) {
        // Key is an entity alias (the main entity uses its entity number), value is the set of
        // table names already emitted or deliberately suppressed; a table in this set is never
        // joined again by a later pass.
        Map<String, Set<String>> loadRecordAliasMap = new HashMap<>();

        // For each entity alias, maps every table name to its SQL alias; the later passes only
        // consider tables listed here.
        Map<String, Map<String, String>> entityTableAlias = QueryKSqlTableParse.getTableAlias(queryEntityInfo);

        StringBuilder fromSqlSb = new StringBuilder();
        //1、拼接主实体和关联实体FROM关联表
        fromSqlSb.append(getMustTableFromSql(queryEntityInfo, entityTableAlias, loadRecordAliasMap));

        // Marking multi-language tables as loaded before their pass makes that pass skip them,
        // except those named in mustLoadTb.
        if (ignoreMultiLangTb) {
            genIgnoreTableRecord(QueryKSqlTableParse.getMLTables(queryEntityInfo), mustLoadTb, loadRecordAliasMap);
        }

        //2、拼接多语言表FROM关联表
        fromSqlSb.append(genMuliLangTableSql(queryEntityInfo, entityTableAlias, loadRecordAliasMap));

        // Done after the multi-language pass so that only split tables are suppressed here, with
        // mustLoadTb again exempt.
        if (ignoreSplitTb) {
            genIgnoreTableRecord(QueryKSqlTableParse.getSplitTables(queryEntityInfo), mustLoadTb, loadRecordAliasMap);
        }

        //3、拼接其他仍未加载的分表
        fromSqlSb.append(genTableGroupSql(queryEntityInfo, entityTableAlias, loadRecordAliasMap));

        return fromSqlSb.toString();
    }

    private static void genIgnoreTableRecord(Map<String, Set<String>> specialTableMap, Set<String> mustLoadTb,
                                             Map<String, Set<String>> loadRecordAliasMap) {
        // removeAll works directly on the sets held by specialTableMap, so the exempt tables are
        // taken out of the caller's map as well.
        specialTableMap.forEach((entityAlias, specialTables) -> {
            if (mustLoadTb != null) {
                specialTables.removeAll(mustLoadTb);
            }
            // Storing the set back under the alias keeps the map pointing at the updated set,
            // whatever the helper returned.
            Set<String> loadTables = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            loadTables.addAll(specialTables);
            loadRecordAliasMap.put(entityAlias, loadTables);
        });
    }

    /**
     * 首次生成主实体和关联实体FROM关联表
     */
    private static String getMustTableFromSql(QueryEntityInfo queryEntityInfo,
        Map<String, Map<String, String>> entityTableAlias, Map<String, Set<String>> loadRecordAliasMap) {
        StringBuilder fromSqlSb = new StringBuilder(" FROM ");
        //获取主实体表名
        String editEntityTable = queryEntityInfo.getEditEntityTable();
        //获取主实体表名别名
        String editEntityTableAlias =
            entityTableAlias.get(queryEntityInfo.getEditEntityNum()).get(editEntityTable);
        //生成主实体FROM语句
        fromSqlSb.append(composeSimpleFromSql(editEntityTable, "", editEntityTableAlias, ""));
        // 记录已加载表
        Set<String> mainTbSet = new HashSet<>(5);
        // Seeding the record with only the main table lets relations that start from the main
        // entity pass the loaded-source check in genJoinRelationSql.
        mainTbSet.add(editEntityTable);
        loadRecordAliasMap.put(queryEntityInfo.getEditEntityNum(), mainTbSet);

        //解析关联表sql
        fromSqlSb.append(genJoinRelationSql(queryEntityInfo, entityTableAlias, loadRecordAliasMap));

        return fromSqlSb.toString();
    }

    /**
     * 解析关联表sql
     *
     * @param queryEntityInfo    主实体、关联对象信息
     * @param entityTableAlias   表/别名
     * @param loadRecordAliasMap 已加载表
     */
    private static String genJoinRelationSql(QueryEntityInfo queryEntityInfo,
        Map<String, Map<String, String>> entityTableAlias, Map<String, Set<String>> loadRecordAliasMap) {
        //获取关联设置
        List<QuerySourceJoinRelation> joinRelations = queryEntityInfo.getQueryJoinRelations();
        // table-pk map
        Map<String, String> tablePkMap = getTablePk(queryEntityInfo);
        //获取关联实体
        List<JoinEntity> joinEntityList = queryEntityInfo.getQueryJoinEntitys();
        StringBuilder joinRelSql = new StringBuilder();
        // Relations are handled in list order, and a relation is joined only if its source
        // entity's table was already joined by an earlier step.
        for (QuerySourceJoinRelation joinRelation : joinRelations) {
            //关联表别名
            String relEntityAlias = joinRelation.getRelEntityNumber();
            //已记录实体表，用于判断是否已生成，检测到生成则跳过
            Set<String> joinEntityTables = MapCacheUtil.getMapSetVal(loadRecordAliasMap, relEntityAlias);
            // 通过别名获取原表名
            String relEntityNumber = getEntityNameByAlias(relEntityAlias, joinEntityList);
            String relEntityTable = HREntityHelper.getTableName(relEntityNumber);
            // A relation alias whose table is already recorded is skipped, so a duplicate relation
            // for the same alias adds no second JOIN.
            if (joinEntityTables.contains(relEntityTable)) {
                //已join表跳过
                continue;
            }
            //关联表实体名
            String entityNumber = joinRelation.getEntityNumber();
            String entityTable = HREntityHelper.getTableName(entityNumber);

            //跳过无效关联表
            if (!MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityNumber).contains(entityTable)) {
                continue;
            }

            //获取关联表JOIN方式
            String joinType = joinRelation.getJoinType();
            //获取关联表关联条件
            StringBuilder conditionSql = new StringBuilder(" ON ");
            List<QSConditionRow> condition = joinRelation.getCondition();

            // 保存join条件待加载表，后续放在合适位置FROM
            Map<String, Set<String>> preLoadTableMap = Maps.newHashMapWithExpectedSize(16);
            for (int i = 0; i < condition.size(); i++) {
                QSConditionRow qsConditionRow = condition.get(i);
                String joinCondition = parseJoinCondition(queryEntityInfo, qsConditionRow, entityTableAlias, preLoadTableMap, relEntityAlias);
                // Rows with an empty side come back null and add neither a condition nor an
                // operator.
                if (joinCondition != null) {
                    // An operator is added only after a condition has already been appended. The
                    // logic operator is taken from the current row, not the previous one.
                    if (conditionSql.length() > " ON ".length()) {
                        // 条件大于1个加逻辑运算符
                        conditionSql.append(qsConditionRow.getLogicOp());
                    }
                    conditionSql.append(joinCondition);
                }

            }

            // Split tables referenced by this relation's conditions are joined here, before the
            // related table's own JOIN, so its ON clause can refer to their aliases.
            if (!preLoadTableMap.isEmpty()) {
                for (Map.Entry<String, Set<String>> entry : preLoadTableMap.entrySet()) {
                    // 主表已加载的待加载分表拼接JOIN
                    Iterator<String> preLoadTableItr = entry.getValue().iterator();
                    while (preLoadTableItr.hasNext()) {
                        String table = preLoadTableItr.next();
                        // The main table is the name up to the last underscore, e.g. "t_main_grp"
                        // gives "t_main".
                        String mainTb = table.substring(0, table.lastIndexOf("_"));
                        Set<String> mapSetVal = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entry.getKey());
                        // A split table is joined only when its main table is already recorded for
                        // that entity; otherwise it is still removed from the pending set and left
                        // for the later passes.
                        if (mapSetVal.contains(mainTb)) {
                            String pkField = tablePkMap.get(mainTb);
                            joinRelSql.append(composeSplitTableFromSql(table, mainTb, pkField, entityTableAlias.get(entry.getKey())));
                            mapSetVal.add(table);
                        }
                        loadRecordAliasMap.put(entry.getKey(), mapSetVal);
                        preLoadTableItr.remove();
                    }

                }

            }

            //纪录实体表
            joinEntityTables.add(relEntityTable);
            loadRecordAliasMap.put(relEntityAlias, joinEntityTables);

            //生成简要关联表FROM语句
            joinRelSql.append(composeSimpleFromSql(relEntityTable, joinType,
                    entityTableAlias.get(relEntityAlias).get(relEntityTable), conditionSql.toString()));
        }
        return joinRelSql.toString();
    }

    /**
     * 生成多语言表sql
     */
    private static String genMuliLangTableSql(QueryEntityInfo queryEntityInfo,
        Map<String, Map<String, String>> entityTableAlias, Map<String, Set<String>> loadRecordAliasMap) {
        StringBuilder mulTableSql = new StringBuilder();
        Map<String, String> tablePkMap = getTablePk(queryEntityInfo);
        // Each entity alias is handled separately, using that entity's own table-to-alias map and
        // loaded set.
        entityTableAlias.forEach((entityAlias, entityTableAlias1) -> {
            Set<String> muliLangTableSet = entityTableAlias1.keySet().stream()
                .filter(tb -> tb.endsWith("_L") || tb.endsWith("_L".toLowerCase(Locale.ROOT))).collect(
                    Collectors.toSet());
            // 去除非法多语种表
            Iterator<String> iterator = muliLangTableSet.iterator();
            while (iterator.hasNext()) {
                String mulLangTable = iterator.next();
                // Dropping the two-character suffix gives the base table, e.g. "t_main_l" gives
                // "t_main"; a candidate whose base table is not in the same alias map is
                // discarded.
                String mainTable = mulLangTable.substring(0, mulLangTable.length() - 2);
                if (!entityTableAlias1.containsKey(mainTable)) {
                    iterator.remove();
                }
            }

            //获取已加载表
            Set<String> loadTableSet = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            for (String muliLangTable : muliLangTableSet) {
                if (loadTableSet.contains(muliLangTable)) {
                    // 已加载表跳过
                    continue;
                }
                String mainTable = muliLangTable.substring(0, muliLangTable.length() - 2);
                // The primary key comes from tablePkMap, which only holds the main entity table
                // and the join entity tables; any other base table gets null here.
                String pkField = tablePkMap.get(mainTable);
                mulTableSql.append(composeMuliLangFromSql(muliLangTable, mainTable, pkField, entityTableAlias1));
                loadTableSet.add(muliLangTable);
            }
            loadRecordAliasMap.put(entityAlias, loadTableSet);
        });
        return mulTableSql.toString();
    }

    private static String composeMuliLangFromSql(String muliLangTable, String mainTable, String pkField, Map<String, String> entityTableAlias) {
        String muliLangTbAlias = entityTableAlias.get(muliLangTable);
        String mainTbAlias = entityTableAlias.get(mainTable);
        // Each multi-language JOIN adds one "?" placeholder for FLOCALEID, so the number of bound
        // locale parameters must match the number of these joins, in the order they appear.
        return KsqlJoinHint.LEFTJOIN.getJoin() + " " + muliLangTable + " " +
                muliLangTbAlias +
                " ON (" + mainTbAlias + "." + pkField + " = " + muliLangTbAlias + "." + pkField + " AND " +
                muliLangTbAlias + "." + "FLOCALEID = ?) ";
    }

    /**
     * 生成其他仍未加载的分表
     */
    private static String genTableGroupSql(QueryEntityInfo queryEntityInfo,
        Map<String, Map<String, String>> entityTableAlias, Map<String, Set<String>> loadRecordAliasMap) {
        // table-pk map
        Map<String, String> tablePkMap = getTablePk(queryEntityInfo);

        StringBuilder sql = new StringBuilder();
        entityTableAlias.forEach((entityAlias, entityTableAlias1) -> {
            Set<String> loadRecordTable = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            // Tables are filtered against the loaded set first, giving a snapshot, so adding to
            // loadRecordTable inside the loop does not disturb the iteration.
            Set<String> unLoadTable = entityTableAlias1.keySet().stream().filter(s -> !loadRecordTable.contains(s)).collect(
                    Collectors.toSet());
            for (String table : unLoadTable) {
                if (loadRecordTable.contains(table)) {
                    continue;
                }
                // Every remaining table name needs an underscore; with none, lastIndexOf returns
                // -1 and substring throws.
                String mainTb = table.substring(0, table.lastIndexOf("_"));
                // A split table is joined only if its main table is loaded; tables whose main
                // table is absent stay unjoined and produce no SQL.
                if (loadRecordTable.contains(mainTb)){
                    String pkField = tablePkMap.get(mainTb);
                    sql.append(composeSplitTableFromSql(table, mainTb, pkField, entityTableAlias1));
                    loadRecordTable.add(table);
                }
            }
            loadRecordAliasMap.put(entityAlias, loadRecordTable);
        });
        
        return sql.toString();
    }

    private static Map<String, String> getTablePk(QueryEntityInfo queryEntityInfo) {
        // Maps each table name to the alias of its entity's primary key property, which is the
        // column used to link split and multi-language tables to their main table.
        Map<String, String> tablePkMap = Maps.newHashMapWithExpectedSize(16);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());
        tablePkMap.put(HREntityHelper.getTableName(queryEntityInfo.getEditEntityNum()) ,
                entityType.getPrimaryKey().getAlias());

        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        // If two join entities share a table, the later one overwrites the entry.
        for (JoinEntity joinEntity : joinEntitys) {
            MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
            tablePkMap.put(HREntityHelper.getTableName(joinEntity.getEntityName()), joinEntityType.getPrimaryKey().getAlias());
        }
        return tablePkMap;
    }

    private static String composeSplitTableFromSql(String splittable, String mainTable, String pkField, Map<String, String> entityTableAlias) {
        String splitTbAlias = entityTableAlias.get(splittable);
        String mainTbAlias = entityTableAlias.get(mainTable);
        // A split table always joins with LEFT JOIN on equal primary key columns, so main rows
        // with no split row are still returned.
        return KsqlJoinHint.LEFTJOIN.getJoin() + " " + splittable + " " +
                splitTbAlias +
                " ON " + mainTbAlias + "." + pkField + " = " + splitTbAlias + "." + pkField + " ";
    }

    /**
     * 根据别名获取实体名
     *
     * @param entityAlias    实体别名
     * @param joinEntityList 关联实体集合
     */
    public static String getEntityNameByAlias(String entityAlias, List<JoinEntity> joinEntityList) {
        String entityName = null;
        // Returns the entity name of the first join entity with this alias, or null when none
        // matches.
        for (JoinEntity joinEntity : joinEntityList) {
            if (entityAlias.equals(joinEntity.getAlias())) {
                entityName = joinEntity.getEntityName();
                break;
            }
        }
        return entityName;
    }

    /**
     * Turns one condition row into " left op right " text, with both sides resolved to
     * alias.column. Any split tables the sides need are added to preLoadTableMap: left-side tables
     * under the main entity number, right-side tables under relEntityAlias.
     */
    private static String parseJoinCondition(QueryEntityInfo queryEntityInfo, QSConditionRow row, Map<String, Map<String, String>> entityTableAlias, Map<String, Set<String>> preLoadTableMap, String relEntityAlias){
        StringBuilder conditionSql = new StringBuilder();
        String leftItem = row.getLeftItem().toString();
        String rightItem = row.getRightItem().toString();
        // A row with either side empty is treated as not configured and returns null.
        if (HRStringUtils.isEmpty(rightItem) || HRStringUtils.isEmpty(leftItem)){
            //未维护关联条件跳过
            return null;
        }else{
            conditionSql.append(" ");
            Set<String> mainPreLoad = MapCacheUtil.getMapSetVal(preLoadTableMap, queryEntityInfo.getEditEntityNum());
            // The left side resolves against the main entity's aliases unless its first segment
            // names a join entity.
            Map<String, String> tableAliasMap = entityTableAlias.get(queryEntityInfo.getEditEntityNum());
            //  将左项与表对应
            String fieldEntityAlias = getFieldEntityAlias(queryEntityInfo, leftItem);
            if (HRStringUtils.isNotEmpty(fieldEntityAlias)){
                tableAliasMap = entityTableAlias.get(fieldEntityAlias);
            }
            conditionSql.append(parseQSExpr(queryEntityInfo, leftItem, tableAliasMap, mainPreLoad));
            preLoadTableMap.put(queryEntityInfo.getEditEntityNum(), mainPreLoad);
            conditionSql.append(" ");
            conditionSql.append(row.getCompareOp());
            conditionSql.append(" ");
            // 处理右侧
            Set<String> rightPreLoad = MapCacheUtil.getMapSetVal(preLoadTableMap, relEntityAlias);
            // 判断右项
            fieldEntityAlias = getFieldEntityAlias(queryEntityInfo, rightItem);
            // The right side defaults to the related entity's aliases, again switched when its
            // first segment names a join entity.
            tableAliasMap = entityTableAlias.get(relEntityAlias);
            if (HRStringUtils.isNotEmpty(fieldEntityAlias)){
                tableAliasMap = entityTableAlias.get(fieldEntityAlias);
            }
            String expr = parseQSExpr(queryEntityInfo, rightItem, tableAliasMap, rightPreLoad);
            preLoadTableMap.put(relEntityAlias, rightPreLoad);
            if ("like".equals(row.getCompareOp()) || "not like".equals(row.getCompareOp())){
                // 构造模糊查询表达式
                if (expr.endsWith("'")){
                    expr = expr.substring(0, expr.lastIndexOf("'"));
                    expr = expr + "%'";
                }
                conditionSql.append(expr);
            }else if ("in".equals(row.getCompareOp()) || "not in".equals(row.getCompareOp())){
                // For in and not in, the parsed right side is wrapped in parentheses.
                conditionSql.append("(");
                conditionSql.append(expr);
                conditionSql.append(")");
            }else {
                conditionSql.append(expr);
            }
        }
        conditionSql.append(" ");
        return conditionSql.toString();
    }

    private static String getFieldEntityAlias(QueryEntityInfo queryEntityInfo, String fieldAlias){
        // Returns the part before the first dot if it is a join entity alias, e.g. "dept.name"
        // gives "dept" when "dept" is a join alias, and otherwise null.
        Set<String> relEntityAlias = queryEntityInfo.getQueryEntityType().getJoinEntitys().stream().map(JoinEntity::getAlias).collect(Collectors.toSet());
        String[] fieldAliasArr = fieldAlias.split("\\.");
        String firstField = fieldAliasArr[0];
        if (relEntityAlias.contains(firstField)){
            return firstField;
        }
        return null;
    }


    /**
     * Resolves a field reference to "tableAlias.column". A name not found in metadata is returned
     * as written, and a reference with more than two dot segments yields an empty string.
     */
    private static String parseQSExpr(QueryEntityInfo queryEntityInfo, String exprStr,
        Map<String, String> entityTableAlias, Set<String> preLoadTable) {
        String exprSql = "";
        MainEntityType entityType =
            EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());
        String entityTable = HREntityHelper.getTableName(queryEntityInfo.getEditEntityNum());
        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        // Collectors.toMap throws IllegalStateException if two join entities share an alias.
        Map<String, JoinEntity> joinEntityMap = joinEntitys.stream()
            .collect(Collectors.toMap(JoinEntity::getAlias, Function.identity()));
        String[] exprArr = exprStr.split("\\.");
        // A single segment is looked up as a main entity property.
        if (exprArr.length == 1) {
            DynamicProperty prop = entityType.getProperty(exprStr);
            if (prop == null) {
                // 不在元数据里的字段原样输出
                exprSql = exprStr;
            } else {
                //表名别名
                String tableAlias = entityTableAlias.get(entityTable);
                //判断表组
                String tableGroup = prop.getTableGroup();
                // A property in a table group lives in the split table "<entityTable>_<group>",
                // whose alias replaces the main table alias and which is queued for joining.
                if (HRStringUtils.isNotEmpty(tableGroup)) {
                    String splitTable = entityTable + "_" + tableGroup;
                    tableAlias = entityTableAlias.get(splitTable);
                    preLoadTable.add(splitTable);
                }
                exprSql = tableAlias + "." + prop.getAlias();
            }
        } else if (exprArr.length == 2) {
            //获取关联实体
            JoinEntity joinEntity = joinEntityMap.get(exprArr[0]);
            if (joinEntity != null) {
                MainEntityType joinEntityType =
                        EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
                DynamicProperty firstProp = joinEntityType.getProperty(exprArr[1]);
                if (firstProp == null) {
                    // 不在元数据里的字段原样输出
                    exprSql = exprStr;
                } else {
                    //表名别名
                    String bdTableName = HREntityHelper.getTableName(joinEntity.getEntityName());
                    String tableAlias = entityTableAlias.get(bdTableName);
                    //判断表组
                    String tableGroup = firstProp.getTableGroup();
                    if (HRStringUtils.isNotEmpty(tableGroup)) {
                        String splitTable = bdTableName + "_" + tableGroup;
                        tableAlias = entityTableAlias.get(splitTable);
                        preLoadTable.add(splitTable);
                    }
                    exprSql = tableAlias + "." + firstProp.getAlias();
                }
            } else {
                // Otherwise the main entity is used: if the first segment is the query entity
                // alias the property is the second segment, else the first segment is taken as the
                // property and the second is ignored.
                DynamicProperty prop;
                //主实体属性
                if (queryEntityInfo.getQueryEntityType().getEntityAlias().equals(exprArr[0])){
                    prop = entityType.getProperty(exprArr[1]);
                }else {
                    prop = entityType.getProperty(exprArr[0]);
                }
                if (prop == null){
                    exprSql = exprStr;
                }else {
                    //表名别名
                    String tableAlias = entityTableAlias.get(entityTable);
                    //判断表组
                    String tableGroup = prop.getTableGroup();
                    if (HRStringUtils.isNotEmpty(tableGroup)) {
                        String splitTable = entityTable + "_" + tableGroup;
                        tableAlias = entityTableAlias.get(splitTable);
                        preLoadTable.add(splitTable);
                    }
                    exprSql = tableAlias + "." + prop.getAlias();
                }

            }
        }
        return exprSql;
    }

    /**
     * 生成主实体表或关联实体表简易FROM SQL
     */
    private static String composeSimpleFromSql(String tableName, String joinType, String tableAlias, String conditionSql) {
        // The join keyword comes from KsqlJoinHint.of for the given type; the main table passes an
        // empty type and an empty condition.
        String join = KsqlJoinHint.of(joinType).getJoin();
        //生成from sql语句
        return join + " " + tableName + " " + tableAlias + " " + conditionSql+ " ";
    }


}
