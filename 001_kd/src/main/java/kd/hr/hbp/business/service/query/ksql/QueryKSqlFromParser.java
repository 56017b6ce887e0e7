/*
 * Builds the FROM clause of a KSQL query as text in three passes, concatenated in a fixed order.
 * The first pass adds the main edit-entity table and every configured join relation, the second
 * adds multi-language tables, and the third adds split tables. A per-entity map of joined tables
 * is threaded through all passes, so later passes skip tables already added or ones the caller
 * chose to ignore. Constant filter conditions on tables that have no join yet are held in a field
 * and emitted only by the split-table pass, so that pass must run after the join-relation pass.
 * Table aliases come from the config, keyed by entity alias and then by table name.
 */
package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.service.query.model.QueryJoinConditionRowDetail;
import kd.hr.hbp.business.service.query.model.QueryJoinEntityRelation;
import kd.hr.hbp.business.service.query.model.QueryJoinFieldDetail;
import kd.hr.hbp.business.service.query.util.QueryJoinExprUtil;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.enums.query.KsqlJoinHint;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *@className QueryKSqlFromParser
 *@description 查询ksql from部分解析
 */
public class QueryKSqlFromParser {
    private final QueryEntityInfo queryEntityInfo;
    private final KsqlConfig ksqlConfig;
    /**
     * Maps a table name to pending " AND ..." filter text that could not be attached while the
     * join relations were built, because that table had no join yet. It is written by
     * genJoinFieldFilterSql and read by genTableGroupSql, which appends the text after that split
     * table's ON condition.
     */
    private final Map<String, String> splitTbJoinCondMap;

    public QueryKSqlFromParser(QueryEntityInfo queryEntityInfo, KsqlConfig ksqlConfig) {
        this.queryEntityInfo = queryEntityInfo;
        this.ksqlConfig = ksqlConfig;
        this.splitTbJoinCondMap = new HashMap<>(10);
    }

    /**
     * 生成From部分Sql
     *
     * @param ignoreSplitTb          忽略分表条件
     * @param ignoreMultiLanguageTb  忽略多语言表
     * @param mustLoadTb             必须加载的表名
     * @return String
     */
    public String getTableFromSql(boolean ignoreSplitTb, boolean ignoreMultiLanguageTb, Set<String> mustLoadTb) {
        // Keys are entity aliases (the edit entity number or a join entity alias) and values are
        // the tables already joined for that entity; all three steps below share this map.
        Map<String, Set<String>> loadRecordAliasMap = new HashMap<>();
        // Java evaluates this concatenation left to right, so the base joins run first and fill
        // splitTbJoinCondMap and the loaded-table map before the multi-language and split-table
        // passes read them.
        return getMustTableFromSql(loadRecordAliasMap)
                + genMuliLangTableSql(loadRecordAliasMap, ignoreMultiLanguageTb, mustLoadTb)
                + genTableGroupSql(loadRecordAliasMap, ignoreSplitTb, mustLoadTb);
    }

    /**
     * 基本表的jion(查询对象以及关联的配置组件)
     *
     * @return String
     */
    private String getMustTableFromSql(Map<String, Set<String>> loadRecordAliasMap) {
        // The main table alias is looked up as tableAliasMap[editEntityNum][editEntityTable]; the
        // table is passed with an empty join type and no condition, so its keyword is whatever
        // KsqlJoinHint.of returns for an empty string.
        StringBuilder fromSqlSb = new StringBuilder(" FROM ");
        String editEntityTable = queryEntityInfo.getEditEntityTable();
        String editEntityNum = queryEntityInfo.getEditEntityNum();
        Map<String, Map<String, String>> tableAliasMap = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        String editEntityTableAlias = tableAliasMap.get(editEntityNum).get(editEntityTable);
        fromSqlSb.append(composeSimpleFromSql(editEntityTable, "", editEntityTableAlias, ""));
        // Recording the main table as loaded for the edit entity keeps the later passes from
        // joining it a second time.
        Set<String> mainTbSet = new HashSet<>(5);
        mainTbSet.add(editEntityTable);
        loadRecordAliasMap.put(editEntityNum, mainTbSet);
        fromSqlSb.append(this.genJoinRelationSql(loadRecordAliasMap));
        return fromSqlSb.toString();
    }

    /**
     * Emits one join block per configured relation in list order; each block also records tables
     * in the loaded map, so later relations see the tables earlier ones joined.
     */
    private String genJoinRelationSql(Map<String, Set<String>> loadRecordAliasMap) {
        List<QuerySourceJoinRelation> joinRelations = queryEntityInfo.getQueryJoinRelations();
        Map<String, Map<String, String>> entityTableAlias = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        // 跟主表关联的表
        StringBuilder joinSql = new StringBuilder(" ");
        for (QuerySourceJoinRelation joinRelation : joinRelations) {
            joinSql.append(genJoinSql(joinRelation, loadRecordAliasMap, entityTableAlias));
        }
        return joinSql.toString();
    }

    /**
     * 单个join关联信息解析
     * 1.需要区分左右join字段属于主表还是是关联表
     * 2.按照关联表进行分组
     */
    private String genJoinSql(QuerySourceJoinRelation joinRelation, Map<String, Set<String>> loadRecordAliasMap,
            Map<String, Map<String, String>> entityTableAlias) {
        // Maps each join entity alias to its entity name for conditionTrans; Collectors.toMap
        // throws IllegalStateException if two join entities share an alias.
        Map<String, String> relEntityMap = queryEntityInfo.getQueryJoinEntitys().stream().collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
        List<QueryField> queryFields = new ArrayList<>(0);
        // 关联实体信息
        for (EntitySelectField entitySelectField : queryEntityInfo.getJoinEntitySelectField()) {
            if (entitySelectField.getEntityAlias().equals(joinRelation.getRelEntityNumber())) {
                queryFields = entitySelectField.getQueryFields();
                for (QueryField queryField : queryFields) {
                    queryField.setFieldEntityAlias(entitySelectField.getEntityAlias());
                }
            }
        }
        // 主表信息
        List<QueryField> enitEntityFields = queryEntityInfo.getEditEntitySelectField().getQueryFields();
        for (QueryField enitEntityField : enitEntityFields) {
            enitEntityField.setFieldEntityAlias(queryEntityInfo.getEditEntityNum());
        }
        queryFields.addAll(enitEntityFields);
        QueryJoinEntityRelation joinEntityRelation = QueryJoinExprUtil.conditionTrans(queryEntityInfo.getQueryEntityType(), joinRelation, relEntityMap, queryFields);
        LinkedHashMap<String, String> joinSqlMap = new LinkedHashMap<>(16);
        // These are the tables already joined for the relation's own entity;
        // tryJoinMainTableSpliTb adds to this set, and it is written back into the map after both
        // passes.
        Set<String> mainEntityLoadCache = loadRecordAliasMap.get(joinRelation.getEntityNumber());
        StringBuilder rstSql = new StringBuilder(" ");
        List<QueryJoinConditionRowDetail> joinRowList = joinEntityRelation.getJoinRowList();
        // Rows are ordered by join number, ascending when the relation is joinable and descending
        // otherwise. This order decides which right-hand table becomes firstJoinTb and the
        // insertion order of joinSqlMap, which is the order the joins appear in the SQL.
        if (joinEntityRelation.isJoinAble()) {
            joinRowList.sort(Comparator.comparingInt(QueryJoinConditionRowDetail::getJoinNum));
        } else {
            joinRowList.sort(Comparator.comparingInt(QueryJoinConditionRowDetail::getJoinNum).reversed());
        }
        String firstJoinTb = null;
        // For each row, any split table on the main-entity side is joined straight into rstSql, so
        // it comes before every related-table join of this relation; field-to-field rows then add
        // one ON join per right-hand table into joinSqlMap.
        for (QueryJoinConditionRowDetail joinConditionRowDetail : joinRowList) {
            //尝试关联主表的分表
            String mainJoinSqlStr = tryJoinMainTableSpliTb(joinRelation, entityTableAlias, mainEntityLoadCache, joinConditionRowDetail);
            rstSql.append(mainJoinSqlStr);
            // 处理关联字段连接
            firstJoinTb = genJoinFieldItemSql(loadRecordAliasMap, entityTableAlias, joinEntityRelation, joinSqlMap, firstJoinTb, joinConditionRowDetail);
        }
        // 过滤器条件
        for (QueryJoinConditionRowDetail joinConditionRowDetail : joinRowList) {
            genJoinFieldFilterSql(loadRecordAliasMap, entityTableAlias, joinSqlMap, firstJoinTb, joinConditionRowDetail);
        }
        loadRecordAliasMap.put(joinRelation.getEntityNumber(), mainEntityLoadCache);
        // LinkedHashMap keeps the first insertion order, so joins come out in the row order chosen
        // above even when a filter later extended an entry's text.
        for (String value : joinSqlMap.values()) {
            rstSql.append(value);
        }
        return rstSql.toString();
    }

    /**
     * 右项不是字段时，把过滤条件以AND追加到对应表的ON条件后
     * 主表字段的条件追加到第一个关联表上
     */
    private void genJoinFieldFilterSql(Map<String, Set<String>> loadRecordAliasMap, Map<String,
            Map<String, String>> entityTableAlias, LinkedHashMap<String, String> joinSqlMap, String firstJoinTb,
            QueryJoinConditionRowDetail joinConditionRowDetail) {
        // Only rows whose right item is a constant reach the body; rows with a field on the right
        // are handled by genJoinFieldItemSql.
        if (!QueryJoinExprUtil.itemIsField(queryEntityInfo.getQueryEntityType(), joinConditionRowDetail.getConditionRow().getRightItem().toString())) {
            QueryJoinFieldDetail leftField = joinConditionRowDetail.getLeftField();
            StringBuilder conditionAndSql = new StringBuilder(" AND ");
            // The left column is qualified with the alias of its real table under its own entity.
            // For example, with alias a1 this yields " AND a1.FNAME like 'abc%' ".
            Map<String, String> tableAliasMap = entityTableAlias.get(leftField.getFieldInfo().getFieldEntityAlias());
            Set<String> leftFieldCache = MapCacheUtil.getMapSetVal(loadRecordAliasMap, leftField.getFieldInfo().getFieldEntityAlias());
            String fieldTbAlias = tableAliasMap.get(leftField.getFieldRealTable());
            conditionAndSql.append(fieldTbAlias).append(".").append(leftField.getFieldInfo().getDbField()).append(" ");
            String compareOp = joinConditionRowDetail.getConditionRow().getCompareOp();
            conditionAndSql.append(compareOp);
            conditionAndSql.append(" ");
            String rightItemStr = joinConditionRowDetail.getConditionRow().getRightItem().toString();
            // For like and not like, a right item that ends in a quote gets % inserted before that
            // closing quote, turning 'abc' into 'abc%', a prefix match. The operator match is
            // exact, so other spellings such as upper case fall through to the plain branch.
            if ("like".equals(compareOp) || "not like".equals(compareOp)) {
                if (rightItemStr.endsWith("'")) {
                    rightItemStr = rightItemStr.substring(0, rightItemStr.lastIndexOf("'"));
                    rightItemStr += "%'";
                }
                conditionAndSql.append(rightItemStr);
            } else if ("in".equals(compareOp) || "not in".equals(compareOp)) {
                conditionAndSql.append("(");
                conditionAndSql.append(rightItemStr);
                conditionAndSql.append(")");
            } else {
                conditionAndSql.append(rightItemStr);
            }
            conditionAndSql.append(" ");
            String joinTb = leftField.getFieldRealTable();
            // A main-entity column has no join of its own in this relation, so its condition rides
            // on the ON clause of the first right-hand table joined.
            if (leftField.isMainEntityField()) {
                //主表字段跟第一个从表字段一起处理
                joinTb = firstJoinTb;
            }
            String condiTionStr = conditionAndSql.toString();
            String joinSql = joinSqlMap.get(joinTb);
            // With no join text for this table, the condition is accumulated with a leading space
            // under the table name; genTableGroupSql later appends whatever is stored under a
            // split table's name after that table's join.
            if (joinSql == null) {
                //joinTb之前没有连接字段，等第一个连接字段过来一起处理
                String joinCondSql = splitTbJoinCondMap.get(joinTb);
                joinCondSql = joinCondSql == null ? " " : joinCondSql;
                splitTbJoinCondMap.put(joinTb, joinCondSql + condiTionStr);
            } else {
                //joinTb之前有连接字段，追加在后面
                joinSqlMap.put(joinTb, joinSql + condiTionStr);
                // Only in this branch is the left field's real table marked loaded for its entity.
                leftFieldCache.add(leftField.getFieldRealTable());
                loadRecordAliasMap.put(leftField.getFieldInfo().getFieldEntityAlias(), leftFieldCache);
            }
        }
    }

    /**
     * 右项是字段时，生成关联表的join及ON条件片段，返回第一个关联表
     */
    private String genJoinFieldItemSql(Map<String, Set<String>> loadRecordAliasMap, Map<String, Map<String, String>> entityTableAlias, QueryJoinEntityRelation joinEntityRelation, LinkedHashMap<String, String> joinSqlMap, String firstJoinTb, QueryJoinConditionRowDetail joinConditionRowDetail) {
        // The right item is tested as a field of the query entity type; rows with a constant right
        // item produce nothing here and return firstJoinTb unchanged.
        if (QueryJoinExprUtil.itemIsField(queryEntityInfo.getQueryEntityType(), joinConditionRowDetail.getConditionRow().getRightItem().toString())) {
            QueryJoinFieldDetail leftField = joinConditionRowDetail.getLeftField();
            QueryJoinFieldDetail rightField = joinConditionRowDetail.getRightField();
            //考虑关联字段跟主表字段顺序可能颠倒
            if (!leftField.isMainEntityField() && rightField.isMainEntityField()) {
                QueryJoinFieldDetail tmp = rightField;
                rightField = leftField;
                leftField = tmp;
            }
            // Only the first field row sets firstJoinTb; later rows pass it through, and
            // genJoinSql threads it back in on each call.
            if (firstJoinTb == null) {
                firstJoinTb = rightField.getFieldRealTable();
            }
            // Builds " ON la.lcol op ra.rcol ", looking up each alias under that field's own
            // entity alias and real table.
            StringBuilder conditionSql = new StringBuilder(" ON ");
            Map<String, String> tableAliasMap = entityTableAlias.get(leftField.getFieldInfo().getFieldEntityAlias());
            String fieldTbAlias = tableAliasMap.get(leftField.getFieldRealTable());
            conditionSql.append(fieldTbAlias).append(".").append(leftField.getFieldInfo().getDbField()).append(" ");
            conditionSql.append(joinConditionRowDetail.getConditionRow().getCompareOp());
            conditionSql.append(" ");
            tableAliasMap = entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias());
            String rightJoinTb = rightField.getFieldRealTable();
            fieldTbAlias = tableAliasMap.get(rightJoinTb);
            conditionSql.append(fieldTbAlias).append(".").append(rightField.getFieldInfo().getDbField()).append(" ");
            // 对于多语言表字段，realtable为多语言表
            if (rightField.isMulangField()) {
                // The locale check goes into the ON clause of the joined multi-language table,
                // with #{flocalid} left as a literal placeholder in the text.
                conditionSql.append(" AND ").append(fieldTbAlias).append(".").append("FLOCALEID = ").append("#{flocalid}").append(' ');
            }
            Set<String> rightFieldCache = MapCacheUtil.getMapSetVal(loadRecordAliasMap, rightField.getFieldInfo().getFieldEntityAlias());
            String mainTbJoinSql = null;
            // 连接分表从表需要卡主表ID
            if (HRStringUtils.isNotEmpty(rightField.getSplitTable())) {
                // If the right entity's main table is already loaded, the split table is tied to
                // it by the primary key column in the same ON clause. Otherwise a separate join of
                // the main table is built, using ON splitAlias.pk = mainAlias.pk and the
                // relation's join type.
                if (rightFieldCache.contains(rightField.getMainTable())) {
                    conditionSql.append(" AND ").append(fieldTbAlias).append(".").append(rightField.getFieldInfo().getPkDbField()).append(" = ").append(tableAliasMap.get(rightField.getMainTable())).append(".").append(rightField.getFieldInfo().getPkDbField());
                } else {
                    String mainTbJoinCondition = " ON " + fieldTbAlias + "." + rightField.getFieldInfo().getPkDbField() + " = " + tableAliasMap.get(rightField.getMainTable()) + "." + rightField.getFieldInfo().getPkDbField();
                    mainTbJoinSql = composeSimpleFromSql(rightField.getMainTable(), joinEntityRelation.getJoinRelation().getJoinType(), entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias()).get(rightField.getMainTable()), mainTbJoinCondition);
                }
            }
            // The right table's join is stored under its table name, replacing any earlier entry
            // for that name. A main-table join, if one was built, is stored after it, so it
            // follows in the output and its ON clause can refer to the right table already joined.
            String composeSimpleFromSql = composeSimpleFromSql(rightJoinTb, joinEntityRelation.getJoinRelation().getJoinType(), entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias()).get(rightJoinTb), conditionSql.toString());
            joinSqlMap.put(rightJoinTb, composeSimpleFromSql);
            rightFieldCache.add(rightJoinTb);
            if (mainTbJoinSql != null) {
                joinSqlMap.put(rightField.getMainTable(), mainTbJoinSql);
                rightFieldCache.add(rightField.getMainTable());
            }
            // Both tables are recorded as loaded so the later split and multi-language passes skip
            // them.
            loadRecordAliasMap.put(rightField.getFieldInfo().getFieldEntityAlias(), rightFieldCache);
        }
        return firstJoinTb;
    }

    /**
     * 尝试加入主实体的分表
     */
    private String tryJoinMainTableSpliTb(QuerySourceJoinRelation joinRelation,
                                          Map<String, Map<String, String>> entityTableAlias,
                                          Set<String> mainEntityLoadCache, QueryJoinConditionRowDetail joinConditionRowDetail) {
        // Finds the main-entity side of the row, checking the right side only when the right item
        // is a field.
        QueryJoinFieldDetail mainJoinDetail = null;
        String joinSqlStr = "";
        if (joinConditionRowDetail.getLeftField().isMainEntityField()) {
            mainJoinDetail = joinConditionRowDetail.getLeftField();
        } else if (QueryJoinExprUtil.itemIsField(queryEntityInfo.getQueryEntityType(), joinConditionRowDetail.getConditionRow().getRightItem().toString())
                && joinConditionRowDetail.getRightField().isMainEntityField()) {
            mainJoinDetail = joinConditionRowDetail.getRightField();
        }
        // A main-entity split table is joined once per relation entity; after it is added to
        // mainEntityLoadCache, later rows skip it. A multi-language field uses the locale-aware
        // join and other fields join split.pk = main.pk, with aliases from the relation's entity
        // number. An empty string is returned when nothing is added.
        if (mainJoinDetail != null && HRStringUtils.isNotEmpty(mainJoinDetail.getSplitTable())) {
            String splitTable = mainJoinDetail.getSplitTable();
            if (!mainEntityLoadCache.contains(splitTable)) {
                if (mainJoinDetail.isMulangField()) {
                    joinSqlStr = composeMuliLangFromSql(splitTable, mainJoinDetail.getMainTable(),
                            mainJoinDetail.getMainTablePk(), entityTableAlias.get(joinRelation.getEntityNumber()));
                } else {
                    joinSqlStr = composeSplitTableFromSql(splitTable, mainJoinDetail.getMainTable(),
                            mainJoinDetail.getMainTablePk(), mainJoinDetail.getMainTablePk(),
                            entityTableAlias.get(joinRelation.getEntityNumber()));
                }
                mainEntityLoadCache.add(splitTable);
            }
        }
        return joinSqlStr;
    }

    /**
     * 多语言表
     *
     * 1. 查询对象(主表、子表)/ 配置组件 字段含多语言表
     * 2. 编辑界面 用户选中了schema
     */
    private String genMuliLangTableSql(Map<String, Set<String>> loadRecordAliasMap, boolean ignore, Set<String> mustLoadTb) {
        StringBuilder mulTableSql = new StringBuilder();
        Map<String, Set<String>> mlTableMap = QueryKSqlTableParse.getMLTables(queryEntityInfo);
        // Aliases are read by the query entity number, as in the other steps.
        Map<String, Map<String, String>> entityTableAlias = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        Set<String> unIgnoreTable = ksqlConfig.getUnIgnoreTable();
        // 过滤掉主表没有别名或不在不可忽略表中的多语言表
        for (Map.Entry<String, Set<String>> entry : mlTableMap.entrySet()) {
            String entityAlias = entry.getKey();
            Set<String> multiLangTbSet = entry.getValue();
            Map<String, String> tableAlias = entityTableAlias.get(entityAlias);
            for (Iterator<String> iterator = multiLangTbSet.iterator(); iterator.hasNext();) {
                String mulLangTable = iterator.next();
                String mainTable = mulLangTable.substring(0, mulLangTable.length() - 2);
                if (!tableAlias.containsKey(mainTable)) {
                    iterator.remove();
                } else if (!unIgnoreTable.contains(mulLangTable)) {
                    iterator.remove();
                }
            }
        }
        // With ignore set, the remaining tables other than those in mustLoadTb are marked loaded,
        // so the loop below can only emit must-load tables that are not yet joined.
        if (ignore) {
            genIgnoreTableRecord(mlTableMap, mustLoadTb, loadRecordAliasMap);
        }
        //生成sql
        Map<String, String> tablePkMap = getTablePk(queryEntityInfo);
        for (Map.Entry<String, Set<String>> entry : mlTableMap.entrySet()) {
            String entityAlias = entry.getKey();
            Set<String> loadRecordTable = MapCacheUtil.getMapSetVal(loadRecordAliasMap,entityAlias);
            Set<String> tableSet = entry.getValue();
            for (String mulTb : tableSet) {
                // Tables already joined, for example by tryJoinMainTableSpliTb, are skipped, and
                // each new one is recorded so that a table is not joined twice for the same
                // entity.
                if (!loadRecordTable.contains(mulTb)) {
                    String mainTable = (mulTb.substring(0, mulTb.length() - 2));
                    String pkField = tablePkMap.get(mainTable);
                    mulTableSql.append(composeMuliLangFromSql(mulTb, mainTable, pkField, entityTableAlias.get(entityAlias)));
                    loadRecordTable.add(mulTb);
                }
            }
            loadRecordAliasMap.put(entityAlias, loadRecordTable);
        }
        return mulTableSql.toString();
    }

    /**
     * 多语言表sql拼装
     */
    private String composeMuliLangFromSql(String muliLangTable, String mainTable, String pkField, Map<String, String> entityTableAlias) {
        // Produces "<left join> ml mla ON (ma.pk = mla.pk AND mla.FLOCALEID = #{flocalid}) ",
        // matching the multi-language row to its main row by key and to a single locale.
        String muliLangTbAlias = entityTableAlias.get(muliLangTable);
        String mainTbAlias = entityTableAlias.get(mainTable);
        return KsqlJoinHint.LEFTJOIN.getJoin() +
                " " +
                muliLangTable +
                " " +
                muliLangTbAlias +
                " ON (" +
                mainTbAlias +
                "." +
                pkField +
                " = " +
                muliLangTbAlias +
                "." +
                pkField +
                " AND " +
                muliLangTbAlias +
                "." + "FLOCALEID = " + "#{flocalid}" +
                ") ";
    }

    /**
     * 把特殊表(除去必须加载的表)记为已加载，之后不再为其生成join
     */
    private static void genIgnoreTableRecord(Map<String, Set<String>> specialTableMap, Set<String> mustLoadTb, Map<String, Set<String>> loadRecordAliasMap) {
        // Works on a copy of each set so the caller's table map stays unchanged, and removes
        // mustLoadTb entries when given (null forces nothing). It then merges the rest into the
        // loaded set of the same entity alias; marks are only ever added here.
        specialTableMap.forEach((entityAlias, specialTables) -> {
            Set<String> ignoreTables = new HashSet<>(specialTables);
            if (mustLoadTb != null) {
                ignoreTables.removeAll(mustLoadTb);
            }
            Set<String> loadTables = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            loadTables.addAll(ignoreTables);
            loadRecordAliasMap.put(entityAlias, loadTables);
        });
    }

    /**
     * 分表分组
     */
    private String genTableGroupSql(Map<String, Set<String>> loadRecordAliasMap, boolean ignore, Set<String> mustLoadTb) {
        // Mirrors the multi-language pass for split tables: ignored ones are marked loaded first,
        // then each remaining unloaded split table is left-joined to its main table by primary
        // key.
        StringBuilder splitTbSql = new StringBuilder();
        Map<String, Set<String>> splitTableMap = QueryKSqlTableParse.getSplitTables(queryEntityInfo);
        if (ignore) {
            genIgnoreTableRecord(splitTableMap, mustLoadTb, loadRecordAliasMap);
        }
        Map<String, Map<String, String>> entityTableAlias = ksqlConfig.getTableAliasMap(queryEntityInfo.getQueryEntityNum());
        Map<String, String> tablePkMap = getTablePk(queryEntityInfo);
        for (Map.Entry<String, Set<String>> entry : splitTableMap.entrySet()) {
            String entityAlias = entry.getKey();
            Set<String> loadRecordTable = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            Set<String> tableSet = entry.getValue();
            Map<String, String> tableAlias = entityTableAlias.get(entityAlias);
            for (String splitTb : tableSet) {
                if (!loadRecordTable.contains(splitTb)) {
                    // The main table is the name up to the last underscore, so t_abc_a gives
                    // t_abc; a split table whose main table has no alias for this entity is
                    // skipped and stays unloaded.
                    String mainTb = (splitTb.substring(0, splitTb.lastIndexOf("_")));
                    String pkField = tablePkMap.get(mainTb);
                    if (tableAlias.containsKey(mainTb)) {
                        splitTbSql.append(composeSplitTableFromSql(splitTb, mainTb, pkField, pkField, entityTableAlias.get(entityAlias)));
                        // Filter text stashed by genJoinFieldFilterSql under this split table name
                        // is appended right after its ON condition as extra AND terms; otherwise a
                        // single space is added.
                        String joinCondSql = splitTbJoinCondMap.get(splitTb);
                        joinCondSql = joinCondSql == null ? " ": joinCondSql;
                        splitTbSql.append(joinCondSql);
                        loadRecordTable.add(splitTb);
                    }
                }
            }
            loadRecordAliasMap.put(entityAlias, loadRecordTable);
        }
        return splitTbSql.toString();
    }

    /**
     * 组装主实体及关联实体的表主键
     */
    private static Map<String, String> getTablePk(QueryEntityInfo queryEntityInfo) {
        // Keys are physical table names and values are the primary key alias from entity metadata,
        // which callers use as the key column. The edit entity is put first, so a join entity on
        // the same table overwrites its entry.
        Map<String, String> tablePkMap = Maps.newHashMapWithExpectedSize(16);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(queryEntityInfo.getEditEntityNum());
        tablePkMap.put(HREntityHelper.getTableName(queryEntityInfo.getEditEntityNum()), entityType.getPrimaryKey().getAlias());
        List<JoinEntity> joinEntitys = queryEntityInfo.getQueryJoinEntitys();
        for (JoinEntity joinEntity : joinEntitys) {
            MainEntityType joinEntityType = EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
            tablePkMap.put(HREntityHelper.getTableName(joinEntity.getEntityName()), joinEntityType.getPrimaryKey().getAlias());
        }
        return tablePkMap;
    }

    /**
     *   分表join sql片段
     * @param splittable   分表名字
     * @param mainTable    主表名字
     * @param pkField      主表pk字段名字
     * @param fkField      分表关联字段名字
     * @param entityTableAlias 表别名
     * @return             拼接的sql片段
     */
    private String composeSplitTableFromSql(String splittable, String mainTable, String pkField, String fkField, Map<String, String> entityTableAlias) {
        // Produces "<left join> st sa ON ma.pk = sa.fk "; callers in this class pass the same name
        // for pk and fk.
        String splitTbAlias = entityTableAlias.get(splittable);
        String mainTbAlias = entityTableAlias.get(mainTable);
        return KsqlJoinHint.LEFTJOIN.getJoin() +
                " " +
                splittable +
                " " +
                splitTbAlias +
                " ON " +
                mainTbAlias +
                "." +
                pkField +
                " = " +
                splitTbAlias +
                "." +
                fkField +
                " ";
    }

    /**
     * Joins keyword, table, alias and condition with single spaces, and the doubled spaces this
     * leaves between fragments do not change the SQL. The keyword comes from
     * KsqlJoinHint.of(joinType), so the relation's join type string selects it.
     */
    private String composeSimpleFromSql(String tableName, String joinType, String tableAlias, String conditionSql) {
        KsqlJoinHint ksqlJoinHint = KsqlJoinHint.of(joinType);
        String join = ksqlJoinHint.getJoin();
        return join + " " + tableName + " " + tableAlias + " " + conditionSql + " ";
    }
}
