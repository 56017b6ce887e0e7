/*
 * Builds the FROM part of a KSQL statement for a complex object: the main entity table, the joins
 * declared between entities, entry and sub-entry tables, multi-language tables and split tables.
 * getTableFromSql runs these passes in a fixed order. All passes share loadRecordAliasMap, keyed
 * by entity alias, which records the tables already joined so that later passes skip them. Table
 * aliases, primary keys and field metadata come from KSqlParser and KSqlTableParser. Constant join
 * filters that target a split table with no join statement yet are parked in splitTbJoinCondMap
 * and appended when genTableGroupSql finally joins that table.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.JoinConditionRowDetail;
import kd.hr.hbp.business.service.complexobj.model.JoinEntityRelation;
import kd.hr.hbp.business.service.complexobj.model.JoinFieldDetail;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.JoinExprUtil;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.enums.query.KsqlJoinHint;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.QUnknownValue;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang.StringUtils;

public class KSqlFromParser {
    private final HRComplexObjContext complexObjCont;
    private final KSqlParser kSqlParser;

    private final KSqlTableParser tableParser;
    /**
     * Field metadata keyed by field alias, handed to JoinExprUtil.conditionTrans when join
     * relations are resolved.
     */
    private final Map<String, EntityFieldInfo> entityFieldInfoMap;
    /**
     * Filter conditions keyed by real table name, for tables that had no join statement of their
     * own when the relation was processed; genTableGroupSql appends them after that split table's
     * ON clause, so this map is filled before it is read.
     */
    private final Map<String, String> splitTbJoinCondMap;

    /**
     * 连接条件语句中on的语句
     */
    private static final String conditionOn = " ON ";

    /**
     * 连接条件语句
     */
    private static final String conditionAnd = " AND ";

    /**
     * 连接语言条件语句
     */
    private static final String conditionLocalId = "FLOCALEID = ";

    /**
     * For example, 999 values are inlined as "(v1,...,v999)", while 1000 or more go through a
     * temporary table.
     */
    private static final int tmpTableThresh = 1000;//in条件传入条件使用临时表的阀值

    public KSqlFromParser(HRComplexObjContext complexObjCont, KSqlParser kSqlParser) {
        this.complexObjCont = complexObjCont;
        this.kSqlParser = kSqlParser;
        this.tableParser = new KSqlTableParser(complexObjCont, kSqlParser);
        // If two fields share an alias, the merge function keeps the first one, so a duplicate
        // alias does not throw.
        this.entityFieldInfoMap = kSqlParser.getEntityFieldInfoList().stream().collect(Collectors.toMap(EntityFieldInfo::getAlias, Function.identity(), (x, y) -> x));
        this.splitTbJoinCondMap = new HashMap<>(10);
    }

    /**
     * tmpTableSQLOfSyncMap is handed down to QFilterUtilHR.createTmpTableAndSQL whenever an IN
     * filter in a join condition has 1000 or more values.
     */
    public String getTableFromSql(Map<String, PKTempTable> tmpTableSQLOfSyncMap) {
        // 加载record的缓存
        Map<String, Set<String>> loadRecordAliasMap = new HashMap<>();

        // Must run first: it fills loadRecordAliasMap and splitTbJoinCondMap, which the two later
        // passes read.
        String mainTbFromSql = getMustTableFromSql(loadRecordAliasMap, tmpTableSQLOfSyncMap);

        // Multi-language tables already joined by the relation, entry or sub-entry passes are
        // skipped here through loadRecordAliasMap.
        String muliLangTableSql = genMuliLangTableSql(loadRecordAliasMap);

        // Split tables go last, so that each one joins onto a main table alias already present and
        // carries the deferred filters collected during the relation pass.
        String splitTbSql = genTableGroupSql(loadRecordAliasMap);

        return mainTbFromSql + muliLangTableSql + splitTbSql;
    }



    /**
     * 生成实体主表SQL，实体分录表SQL，实体分录父实体主表SQL
     *
     * @param loadRecordAliasMap 已加载的表
     * @return
     */
    private String getMustTableFromSql(Map<String, Set<String>> loadRecordAliasMap, Map<String, PKTempTable> tmpTableSQLOfSyncMap) {
        // Every returned fragment starts with the FROM keyword; the other passes only append join
        // statements.
        StringBuilder fromSqlSb = new StringBuilder(" FROM ");

        String editEntityTable = complexObjCont.getEntityTable();
        String editEntityTableAlias = kSqlParser.getTableAlias(complexObjCont.getEntityNumber(), editEntityTable);
        // The editing entity's table opens the clause with an empty join type and no condition,
        // since it is the first table and has nothing to join on.
        fromSqlSb.append(composeSimpleFromSql(editEntityTable, "", editEntityTableAlias, ""));

        Set<String> mainTbSet = new HashSet<>(5);
        // Marks the main table as loaded under the main entity number, so the entry and
        // multi-language passes don't join it a second time.
        mainTbSet.add(complexObjCont.getEntityTable());
        loadRecordAliasMap.put(complexObjCont.getEntityNumber(), mainTbSet);

        // 多实体情况下的join连接
        fromSqlSb.append(genJoinRelationSql(loadRecordAliasMap, tmpTableSQLOfSyncMap));

        // 实体分录表关联
        fromSqlSb.append(genEntryTableSql(loadRecordAliasMap));

        // 静态子单据体的父表关联
        fromSqlSb.append(genSubEntryParentTableSql(loadRecordAliasMap));

        // 静态子单据体的表关联
        fromSqlSb.append(genSubEntryTableSql(loadRecordAliasMap));

        return fromSqlSb.toString();
    }


    /**
     * 根据实体关联关系生成对应的联表语句
     *
     * @return joinSql语句
     */
    private String genJoinRelationSql(Map<String, Set<String>> loadRecordAliasMap, Map<String, PKTempTable> tmpTableSQLOfSyncMap) {

        List<HRComplexObjJoinRelation> joinRelationList = complexObjCont.getJoinRelationList();
        Map<String, Map<String, String>> entityTableAlias = kSqlParser.getTableAliasMap();
        StringBuilder joinSql = new StringBuilder(" ");
        // Each relation adds its own block of joins, in list order, and updates loadRecordAliasMap
        // for the later relations and passes.
        for (HRComplexObjJoinRelation anObjJoinRelation : joinRelationList) {
            joinSql.append(genJoinSql(complexObjCont.getEntityNumber(), anObjJoinRelation, loadRecordAliasMap, entityTableAlias, tmpTableSQLOfSyncMap));
        }
        return joinSql.toString();
    }

    /**
     *
     * @param mainEntityNumber 主实体
     * @param anObjJoinRelation  实体关系
     * @param loadRecordAliasMap 已加载的表
     * @param entityTableAlias 实体关系表别名
     * @return
     */
    private String genJoinSql(String mainEntityNumber, HRComplexObjJoinRelation anObjJoinRelation, Map<String, Set<String>> loadRecordAliasMap, Map<String, Map<String, String>> entityTableAlias, Map<String, PKTempTable> tmpTableSQLOfSyncMap) {

        // Resolves each condition row of the relation into left and right field details, including
        // real table, split table and whether the field belongs to the main entity.
        JoinEntityRelation joinEntityRelation = JoinExprUtil.conditionTrans(mainEntityNumber, anObjJoinRelation, kSqlParser.getRelEntityMap(), entityFieldInfoMap);
        LinkedHashMap<String, String> joinSqlMap = new LinkedHashMap<>(16);
        // Cache of tables already joined for this relation's entity alias. tryJoinMainTableSpliTb
        // adds to it, and it is written back into loadRecordAliasMap after the loops.
        Set<String> mainEntityLoadCache = MapCacheUtil.getMapSetVal(loadRecordAliasMap, anObjJoinRelation.getEntityAlias());
        //主表的连接字段语句
        StringBuilder rstSql = new StringBuilder(" ");

        List<JoinConditionRowDetail> joinRowList = joinEntityRelation.getJoinRowList();
        // 按关联序号排序，不可联表时倒序
        if (joinEntityRelation.isJoinAble()) {
            // Ascending join number when the relation can be joined directly; otherwise the rows
            // run in reverse order.
            joinRowList.sort(Comparator.comparingInt(JoinConditionRowDetail::getJoinNum));
        } else {
            joinRowList.sort(Comparator.comparingInt(JoinConditionRowDetail::getJoinNum).reversed());
        }

        // 1、构造联表语句
        String firstJoinTb = null;
        for (JoinConditionRowDetail joinConditionRowDetail : joinRowList) {
            // Split or multi-language tables of the main entity side go straight into rstSql,
            // ahead of every joinSqlMap statement, so they are joined before any ON clause that
            // refers to them.
            String mainJoinSqlStr = tryJoinMainTableSpliTb(anObjJoinRelation, entityTableAlias, mainEntityLoadCache, joinConditionRowDetail);
            rstSql.append(mainJoinSqlStr);
            // firstJoinTb is set by the first field-to-field row and then passed through
            // unchanged; the filter rows use it as the home for conditions on main-entity fields.
            firstJoinTb = genJoinFieldItemSql(loadRecordAliasMap, entityTableAlias, joinEntityRelation, joinSqlMap, firstJoinTb, joinConditionRowDetail);
        }

        // 2、联表语句中增加联表条件
        for (JoinConditionRowDetail joinConditionRowDetail : joinRowList) {
            genJoinFieldFilterSql(entityTableAlias, joinSqlMap, firstJoinTb, joinConditionRowDetail, tmpTableSQLOfSyncMap);
        }

        // The cache may have gained split tables in the first loop, so it is stored again under
        // the relation's entity alias.
        loadRecordAliasMap.put(anObjJoinRelation.getEntityAlias(), mainEntityLoadCache);

        // joinSqlMap is a LinkedHashMap, so join statements come out in the order their tables
        // were first added; a main table joined for a split table therefore follows the split
        // table its ON clause refers to.
        for (String value : joinSqlMap.values()) {
            rstSql.append(value);
        }
        return rstSql.toString();
    }

    /**
     * 拼接联表筛选条件语句
     * @param entityTableAlias 关联表别名
     * @param joinSqlMap 保存的联表语句
     * @param firstJoinTb 第一个联表
     * @param joinConditionRowDetail 联表条件详细信息
     */
    private void genJoinFieldFilterSql(Map<String, Map<String, String>> entityTableAlias, LinkedHashMap<String, String> joinSqlMap, String firstJoinTb, JoinConditionRowDetail joinConditionRowDetail, Map<String, PKTempTable> tmpTableSQLOfSyncMap) {
        // 右边非字段，则可以增加过滤条件
        if (joinConditionRowDetail.getConditionRow().isRightFieldItem()) {
            // Field-to-field rows were already written as join conditions by genJoinFieldItemSql.
            return;
        }

        JoinFieldDetail leftField = joinConditionRowDetail.getLeftField();
        String rightItemStr = joinConditionRowDetail.getConditionRow().getRightItem();
        StringBuilder conditionAndSql = new StringBuilder(conditionAnd);
        if (QUnknownValue.value.toString().equals(rightItemStr)) {
            // An unknown right-hand value turns the condition into 1!=1, which never matches, and
            // no field reference is written.
            conditionAndSql.append("1!=1");
        } else {
            // The left field's column is qualified with the alias its real table has under the
            // field's own entity alias.
            Map<String, String> tableAliasMap = entityTableAlias.get(leftField.getFieldInfo().getFieldEntityAlias());
            String fieldTbAlias = tableAliasMap.get(leftField.getFieldRealTable());
            conditionAndSql.append(fieldTbAlias).append(".").append(leftField.getFieldInfo().getDbField()).append(" ");
            String compareOp = joinConditionRowDetail.getConditionRow().getCompareOp();
            //根据比较的串
            conditionAndSql.append(compareOp);
            conditionAndSql.append(" ");
            if ("like".equals(compareOp) || "not like".equals(compareOp)) {
                // 以单引号结尾的值，在末尾补%做模糊匹配
                if (rightItemStr.endsWith("'")) {
                    rightItemStr = rightItemStr.substring(0, rightItemStr.lastIndexOf("'"));
                    rightItemStr = rightItemStr + "%'";
                }
                conditionAndSql.append(rightItemStr);
            } else if ("in".equals(compareOp) || "not in".equals(compareOp)) {
                //in操作符填写方式特别
                String[] split = rightItemStr.split(",");
                // 值个数达到阈值时改用临时表
                if (split.length < tmpTableThresh) {
                    conditionAndSql.append("(").append(rightItemStr).append(")");
                } else {
                    tryDivideByDataType(tmpTableSQLOfSyncMap, conditionAndSql, split);
                }
            } else {
                conditionAndSql.append(rightItemStr);
            }
            conditionAndSql.append(" ");
        }

        // A filter on a non-main field goes onto the join statement of that field's real table.
        String joinTb = leftField.getFieldRealTable();

        // 如果这个字段是主表，则要防止主表与第一个表重复，只能在第一个表上面增加
        if (leftField.isMainEntityField()) {
            joinTb = firstJoinTb;
        }

        String condiTionStr = conditionAndSql.toString();
        String joinSql = joinSqlMap.get(joinTb);
        // No join statement exists yet for this table, so the condition is parked. Repeated
        // filters on the same table build up, for example " AND t.a = 1 AND t.b = 2".
        if (joinSql == null) {
            String joinCondSql = splitTbJoinCondMap.get(joinTb);
            joinCondSql = joinCondSql == null ? " " : joinCondSql;
            splitTbJoinCondMap.put(joinTb, joinCondSql + condiTionStr);
        } else {
            joinSqlMap.put(joinTb, joinSql + condiTionStr);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void tryDivideByDataType(Map<String, PKTempTable> tmpTableSQLOfSyncMap, StringBuilder conditionAndSql, String[] split) {
        Date firstSplitValue = null;
        // 首个值能解析为日期时，按日期类型建临时表
        try{
            // A failed date parse is ignored on purpose; firstSplitValue then stays null and only
            // affects the last branch.
            firstSplitValue = HRDateTimeUtils.parseDate(split[0]);
        }catch (Exception ignored) {

        }
        String tmpTableName;
        // Because only the first value is checked, each later value must also parse as a long, or
        // Long.parseLong throws NumberFormatException.
        if (StringUtils.isNumeric(split[0])) {
            Object[] params = Arrays.stream(split).map(Long::parseLong).toArray();
            tmpTableName = QFilterUtilHR.createTmpTableAndSQL(kSqlParser.getDBRoute(), params, tmpTableSQLOfSyncMap);
            conditionAndSql.append(tmpTableName);
        } else if (split[0].startsWith("'") && split[0].endsWith("'")) {
            //如果逗号里面有单引号则删除单引号
            Object[] params = Arrays.stream(split).map(str -> str.substring(1, str.length() - 1)).toArray();
            tmpTableName = QFilterUtilHR.createTmpTableAndSQL(kSqlParser.getDBRoute(), params, tmpTableSQLOfSyncMap);
            conditionAndSql.append(tmpTableName);
        } else {
            // Values that are neither numeric nor quoted are passed as raw strings, with a flag
            // that is true when the first value parsed as a date.
            tmpTableName = QFilterUtilHR.createTmpTableAndSQL(kSqlParser.getDBRoute(), split, tmpTableSQLOfSyncMap, firstSplitValue != null);
            conditionAndSql.append(tmpTableName);
        }
    }


    /**
     * 生成字段之间的联表条件语句, 例如A.a1 = B.b2
     * @param loadRecordAliasMap 已加载的表
     * @param entityTableAlias 表别名
     * @param joinEntityRelation 联表关系
     * @param joinSqlMap 已经生成的联表语句
     * @param firstJoinTb 联表条件中第一个表
     * @param joinConditionRowDetail 联表条件详细信息
     * @return 第一个表关联
     */
    @ExcludeFromJacocoGeneratedReport
    private String genJoinFieldItemSql(Map<String, Set<String>> loadRecordAliasMap, Map<String, Map<String, String>> entityTableAlias, JoinEntityRelation joinEntityRelation, LinkedHashMap<String, String> joinSqlMap, String firstJoinTb, JoinConditionRowDetail joinConditionRowDetail) {

        // 右边不为字段，则不需要生成该条件语句
        if (!joinConditionRowDetail.getConditionRow().isRightFieldItem()) {
            // Constant filters are handled by genJoinFieldItemSql's sibling,
            // genJoinFieldFilterSql, in the second loop of genJoinSql.
            return firstJoinTb;
        }

        JoinFieldDetail leftField = joinConditionRowDetail.getLeftField();
        JoinFieldDetail rightField = joinConditionRowDetail.getRightField();

        // When only the right field belongs to the main entity, the two sides are swapped. The
        // main-entity field then always sits on the left, and the other entity's table becomes the
        // one being joined.
        if (!leftField.isMainEntityField() && rightField.isMainEntityField()) {
            JoinFieldDetail temp = rightField;
            rightField = leftField;
            leftField = temp;
        }

        // 表示第一张表
        if (firstJoinTb == null) {
            // Set only for the first field-to-field row; later rows return the value they were
            // given.
            firstJoinTb = rightField.getFieldRealTable();
        }

        //生成条件语句的spanSQL
        StringBuilder conditionSql = new StringBuilder();

        // Builds "leftAlias.leftColumn op rightAlias.rightColumn" using each side's own entity
        // alias map.
        Map<String, String> tableAliasMap = entityTableAlias.get(leftField.getFieldInfo().getFieldEntityAlias());
        String fieldTbAlias = tableAliasMap.get(leftField.getFieldRealTable());
        conditionSql.append(fieldTbAlias).append(".").append(leftField.getFieldInfo().getDbField())
            .append(" ");
        //根据比较的串
        conditionSql.append(joinConditionRowDetail.getConditionRow().getCompareOp());
        conditionSql.append(" ");

        // From here on, tableAliasMap holds the right entity's aliases; the split-table block
        // below also reads the right main table's alias from it.
        tableAliasMap = entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias());
        String rightJoinTb = rightField.getFieldRealTable();
        fieldTbAlias = tableAliasMap.get(rightJoinTb);
        conditionSql.append(fieldTbAlias).append(".").append(rightField.getFieldInfo().getDbField())
            .append(" ");

        // 右边的字段是多语言字段，则还要增加
        if (rightField.isMulangField()) {
            // A multi-language right table holds one row per locale, so the join is narrowed to
            // the current locale through the #{flocalid} placeholder.
            conditionSql.append(conditionAnd).append(fieldTbAlias).append(".").
                append(conditionLocalId).append("#{flocalid}").append(
                ' ');
        }

        // Tables already joined for the right field's entity. A new set is created when the entity
        // has none yet, and it is stored back at the end.
        Set<String> rightFieldCache = loadRecordAliasMap.get(rightField.getFieldInfo().getFieldEntityAlias());
        if (rightFieldCache == null) {
            rightFieldCache = new HashSet<>(16);
        }

        String mainTbJoinSql = null;
        // 当前的字段是拆表过的
        if (HRStringUtils.isNotEmpty(rightField.getSplitTable())) {

            // 增加主表与拆表的联接条件
            // 当前的模型的主表是否已经被加载
            if (rightFieldCache.contains(rightField.getMainTable())) {
                // The right entity's main table is already in the FROM clause, so the split table
                // is tied to it by an extra primary-key equality on the same join.
                conditionSql.append(conditionAnd).append(fieldTbAlias).append(".")
                    .append(rightField.getFieldInfo().getPkDbField())
                    .append(" = ").append(tableAliasMap.get(rightField.getMainTable())).append(".")
                    .append(rightField.getFieldInfo().getPkDbField());
            } else {
                // The main table is not loaded yet, so a separate join for it is prepared, keyed
                // on the split table's primary key and using the relation's join type; it is added
                // to joinSqlMap after the split table's statement.
                String mainTbJoinCondition =
                    conditionOn + fieldTbAlias + "." + rightField.getFieldInfo().getPkDbField() + " = "
                        + tableAliasMap.get(rightField.getMainTable()) + "." + rightField.getFieldInfo()
                        .getPkDbField();
                mainTbJoinSql = composeSimpleFromSql(rightField.getMainTable(),
                    joinEntityRelation.getJoinRelation().getJoinType(),
                    entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias())
                        .get(rightField.getMainTable()),
                    mainTbJoinCondition);
            }
        }

        //该表已有联表语句则用AND追加条件,否则生成联表语句,这里表名vs生成的语句用一个表来维护
        String joinConditionSql = joinSqlMap.get(rightJoinTb);
        // The first condition for a table opens its join statement with ON. Further rows that
        // target the same table are appended with AND, so one table gets only one join.
        if (HRStringUtils.isEmpty(joinConditionSql)) {
            //使用on作为第一个条件
            conditionSql.insert(0, conditionOn);
            String composeSimpleFromSql = composeSimpleFromSql(rightJoinTb,
                joinEntityRelation.getJoinRelation().getJoinType(),
                entityTableAlias.get(rightField.getFieldInfo().getFieldEntityAlias()).get(rightJoinTb),
                conditionSql.toString());
            joinSqlMap.put(rightJoinTb, composeSimpleFromSql);
        } else {
            //使用AND作为第二个条件
            conditionSql.insert(0, conditionAnd);
            String composeSimpleFromSql = joinConditionSql + conditionSql;
            joinSqlMap.put(rightJoinTb, composeSimpleFromSql);
        }
        // Both the joined table and any main table joined for it are recorded, so the entry,
        // multi-language and split-table passes skip them.
        rightFieldCache.add(rightJoinTb);
        if (mainTbJoinSql != null) {
            joinSqlMap.put(rightField.getMainTable(), mainTbJoinSql);
            rightFieldCache.add(rightField.getMainTable());
        }
        loadRecordAliasMap.put(rightField.getFieldInfo().getFieldEntityAlias(), rightFieldCache);

        return firstJoinTb;
    }

    /**
     * 联表时候需要关联拆表的主表
     *
     * @param anObjJoinRelation
     * @param entityTableAlias
     * @param mainEntityLoadCache
     * @param joinConditionRowDetail
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private String tryJoinMainTableSpliTb(HRComplexObjJoinRelation anObjJoinRelation, Map<String, Map<String, String>> entityTableAlias, Set<String> mainEntityLoadCache, JoinConditionRowDetail joinConditionRowDetail) {
        // Returns an empty string unless a main-entity field of this row is stored in a split
        // table not yet joined for this relation's entity alias.
        JoinFieldDetail mainJoinDetail = null;
        String joinSqlStr = "";
        // 如果表单的库是拆表过的，则要把主表加上
        // 1、先判断左边是不是
        if (joinConditionRowDetail.getLeftField().isMainEntityField()) {
            mainJoinDetail = joinConditionRowDetail.getLeftField();
        } else {
            // 判断右边不是
            if (joinConditionRowDetail.getConditionRow().isRightFieldItem() && joinConditionRowDetail.getRightField().isMainEntityField()) {
                mainJoinDetail = joinConditionRowDetail.getRightField();
            }
        }
        //是拆表过的实体
        if (mainJoinDetail != null && HRStringUtils.isNotEmpty(mainJoinDetail.getSplitTable())) {
            String splitTable = mainJoinDetail.getSplitTable();
            //没有加载
            if (!mainEntityLoadCache.contains(splitTable)) {
                // A multi-language split table is joined with the locale filter; any other split
                // table is joined on the main table's primary key on both sides.
                if (mainJoinDetail.isMulangField()) {
                    joinSqlStr =
                        composeMuliLangFromSql(splitTable, mainJoinDetail.getMainTable(), mainJoinDetail.getMainTablePk(),
                            entityTableAlias.get(anObjJoinRelation.getEntityAlias()));
                } else {
                    joinSqlStr =
                        composeSplitTableFromSql(splitTable, mainJoinDetail.getMainTable(), mainJoinDetail.getMainTablePk(), mainJoinDetail.getMainTablePk(),
                            entityTableAlias.get(anObjJoinRelation.getEntityAlias()));
                }
                // Marking the table loaded stops later rows of the same relation from emitting the
                // same join again.
                mainEntityLoadCache.add(splitTable);
            }
        }
        return joinSqlStr;
    }

    /**
     * 从sql中生成静态子单据体表的连接语句
     *
     * @return 实体分录表连接语句
     */
    @ExcludeFromJacocoGeneratedReport
    private String genSubEntryTableSql(Map<String, Set<String>> loadRecordAliasMap) {

        // Only non-multi-language sub-entry fields are taken; multi-language tables are joined in
        // genMuliLangTableSql.
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList().stream()
            .filter(EntityFieldInfo::isSubEntryField).filter(fi -> !fi.isMultiLangField()).collect(Collectors.toList());
        StringBuilder entryFromSql = new StringBuilder();
        Map<String, String> relEntityMap = kSqlParser.getRelEntityMap();
        Map<String, Map<String, String>> entityTableAlias = kSqlParser.getTableAliasMap();
        for (EntityFieldInfo entityFieldInfo : entityFieldInfoList) {
            String fieldAlias = entityFieldInfo.getAlias();
            String fieldEntityAlias = FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap, fieldAlias);
            String entityAlias = fieldEntityAlias;
            // A field path with no entity alias belongs to the main entity, so the main entity
            // number serves as the alias key.
            if (!HRStringUtils.isNotEmpty(fieldEntityAlias)) {
                entityAlias = complexObjCont.getEntityNumber();
            }
            Set<String> tableRecordSet = loadRecordAliasMap.get(entityAlias);
            if (tableRecordSet == null) {
                tableRecordSet = new HashSet<>();
            }
            // The sub-entry table is joined to its parent entry table on the parent's primary key.
            // It relies on genSubEntryParentTableSql having run first, so that the parent alias is
            // already in the FROM clause.
            if (!tableRecordSet.contains(entityFieldInfo.getTable())) {
                entryFromSql.append(composeSplitTableFromSql(entityFieldInfo.getTable(),
                    entityFieldInfo.getSubEntryParentTb(), entityFieldInfo.getSubEntryParentTbPk(), entityFieldInfo.getSubEntryParentTbPk(),
                    entityTableAlias.get(entityAlias)));
                tableRecordSet.add(entityFieldInfo.getTable());
                loadRecordAliasMap.put(entityAlias, tableRecordSet);
            }
        }
        return entryFromSql.toString();
    }

    /**
     * 从sql中生成静态子单据体表的父表的连接语句
     *
     * @return 实体分录表连接语句
     */
    @ExcludeFromJacocoGeneratedReport
    private String genSubEntryParentTableSql(Map<String, Set<String>> loadRecordAliasMap) {

        // Same field selection as genSubEntryTableSql. This pass runs first and joins each
        // sub-entry's parent table once per entity alias.
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList().stream()
            .filter(EntityFieldInfo::isSubEntryField).filter(fi -> !fi.isMultiLangField()).collect(Collectors.toList());
        StringBuilder entryFromSql = new StringBuilder();
        Map<String, String> relEntityMap = kSqlParser.getRelEntityMap();
        Map<String, Map<String, String>> entityTableAlias = kSqlParser.getTableAliasMap();
        for (EntityFieldInfo entityFieldInfo : entityFieldInfoList) {
            String fieldAlias = entityFieldInfo.getAlias();
            String fieldEntityAlias = FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap, fieldAlias);
            String entityNumber = complexObjCont.getEntityNumber();
            String entityAlias = fieldEntityAlias;
            // For a related entity, the entity number comes from relEntityMap, so its metadata,
            // rather than the main entity's, supplies the table and primary key.
            if (HRStringUtils.isNotEmpty(fieldEntityAlias)) {
                entityNumber = relEntityMap.get(fieldEntityAlias);
            } else {
                entityAlias = complexObjCont.getEntityNumber();
            }
            Set<String> tableRecordSet = loadRecordAliasMap.get(entityAlias);
            if (tableRecordSet == null) {
                tableRecordSet = new HashSet<>();
            }
            if (!tableRecordSet.contains(entityFieldInfo.getSubEntryParentTb())) {
                // The parent table is joined to the entity's main table, named by the entity
                // type's alias, using the primary key alias on both sides.
                MainEntityType dataEntityType = kSqlParser.entityTypeUtil.getMainEntityType(entityNumber);
                String mainTbPk = dataEntityType.getPrimaryKey().getAlias();
                entryFromSql.append(composeSplitTableFromSql(entityFieldInfo.getSubEntryParentTb(),
                    dataEntityType.getAlias(), mainTbPk, mainTbPk, entityTableAlias.get(entityAlias)));
                tableRecordSet.add(entityFieldInfo.getSubEntryParentTb());
                loadRecordAliasMap.put(entityAlias, tableRecordSet);
            }
        }
        return entryFromSql.toString();
    }

    /**
     * 从sql中生成实体分录表连接语句
     *
     * @return 实体分录表连接语句
     */
    private String genEntryTableSql(Map<String, Set<String>> loadRecordAliasMap) {

        // Entry fields from every entity that appears in the query, excluding multi-language ones.
        List<EntityFieldInfo> entityFieldInfoList = kSqlParser.getEntityFieldInfoList().stream()
            .filter(EntityFieldInfo::isEntryField).filter(fi -> !fi.isMultiLangField()).collect(Collectors.toList());
        StringBuilder entryFromSql = new StringBuilder();
        Map<String, String> relEntityMap = kSqlParser.getRelEntityMap();
        Map<String, Map<String, String>> entityTableAlias = kSqlParser.getTableAliasMap();
        for (EntityFieldInfo entityFieldInfo : entityFieldInfoList) {
            String fieldAlias = entityFieldInfo.getAlias();
            String fieldEntityAlias = FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap, fieldAlias);
            String entityNumber = complexObjCont.getEntityNumber();
            String entityAlias = fieldEntityAlias;
            if (HRStringUtils.isNotEmpty(fieldEntityAlias)) {
                entityNumber = relEntityMap.get(fieldEntityAlias);
            } else {
                entityAlias = complexObjCont.getEntityNumber();
            }
            // Tables already joined by the relation pass for this entity alias are skipped, so an
            // entry table used in a join condition is not joined twice.
            Set<String> tableRecordSet = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            if (!tableRecordSet.contains(entityFieldInfo.getTable())) {
                // The entity number decides which metadata is read; for a field of a related
                // entity it is resolved through relEntityMap.
                MainEntityType dataEntityType = kSqlParser.entityTypeUtil.getMainEntityType(entityNumber);
                String mainTbPk = dataEntityType.getPrimaryKey().getAlias();
                entryFromSql.append(composeSplitTableFromSql(entityFieldInfo.getTable(),
                    dataEntityType.getAlias(), mainTbPk, mainTbPk, entityTableAlias.get(entityAlias)));
                tableRecordSet.add(entityFieldInfo.getTable());
                loadRecordAliasMap.put(entityAlias, tableRecordSet);
            }
        }
        return entryFromSql.toString();
    }

    /**
     * 生成多语言的表连接语句sql
     *
     * @return 多语言表连接语
     */
    private String genMuliLangTableSql(Map<String, Set<String>> loadRecordAliasMap) {

        StringBuilder mulTableSql = new StringBuilder();
        // The set returned by tableParser is pruned in place by the first loop, and the second
        // loop reads the pruned sets.
        Map<String, Set<String>> mlTableMap = tableParser.getMLTables();
        Map<String, Map<String, String>> entityTableAlias = kSqlParser.getTableAliasMap();
        Map<String, Set<String>> unIgnoreTable = kSqlParser.getUnIgnoreTable();
        for (Map.Entry<String, Set<String>> entry : mlTableMap.entrySet()) {
            String entityAlias = entry.getKey();
            //主实体且数据提取的时候，则跳过生成联表语句
            if (isSkipJoinMulTableForDataExtract(entityAlias)) {
                continue;
            }

            Set<String> multiLangTbSet = entry.getValue();
            Map<String, String> tableAlias = entityTableAlias.get(entityAlias);

            Set<String> unIgnoreTbSet = MapCacheUtil.getMapSetVal(unIgnoreTable, entityAlias);

            Iterator<String> iterator = multiLangTbSet.iterator();
            while (iterator.hasNext()) {
                String mulLangTable = iterator.next();
                // The main table name is the multi-language table name minus its last two
                // characters, for example T_ABC_L gives T_ABC.
                String mainTable = mulLangTable.substring(0, mulLangTable.length() - 2);
                // A multi-language table is dropped when its main table has no alias under this
                // entity, or when the parser did not list it as a table to keep.
                if (!tableAlias.containsKey(mainTable)) {
                    iterator.remove();
                } else if (!unIgnoreTbSet.contains(mulLangTable)) {
                    iterator.remove();
                }
            }
        }
        Map<String, String> tablePkMap = kSqlParser.getTablePk();
        for (Map.Entry<String, Set<String>> entry : mlTableMap.entrySet()) {
            String entityAlias = entry.getKey();
            //主实体且数据提取的时候，则跳过生成联表语句
            if (isSkipJoinMulTableForDataExtract(entityAlias)) {
                continue;
            }
            // Tables the relation or entry passes already joined for this entity are not joined
            // again.
            Set<String> loadRecordTable = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            Set<String> tableSet = entry.getValue();
            for (String s : tableSet) {
                if (loadRecordTable.contains(s)) {
                    continue;
                }
                String mainTable = s.substring(0, s.length() - 2);
                // The main table's primary key column is used on both sides of the locale join.
                String pkField = tablePkMap.get(mainTable);
                mulTableSql.append(
                    composeMuliLangFromSql(s, mainTable, pkField, entityTableAlias.get(entityAlias)));
                loadRecordTable.add(s);
            }
            loadRecordAliasMap.put(entityAlias, loadRecordTable);
        }
        return mulTableSql.toString();
    }

    /**
     * 跳过生成联表语句，只有主实体、数据提取且环境语言为中文时才生效
     * 都成立，则返回true
     *
     * @param entityAlias
     * @return
     */
    private boolean isSkipJoinMulTableForDataExtract(String entityAlias) {

        //不是数据提取，则直接不跳过
        if (!complexObjCont.isDataExtractQuery()) {
            return false;
        }

        //是主实体且环境语言是中文
        return entityAlias.equals(complexObjCont.getEntityNumber()) && HRStringUtils.equals(Lang.zh_CN.getLangTag(),
            RequestContext.get().getLang().getLangTag());

    }

    /**
     * 生成多语言表的表联接语句
     *
     * @param muliLangTable 多语言表名
     * @param mainTable 主表
     * @param pkField 主表的主键字段
     * @return 多语言联表语句
     */
    private String composeMuliLangFromSql(String muliLangTable, String mainTable, String pkField,
        Map<String, String> entityTableAlias) {
        //拼接处sql ex:
        // LEFT JOIN BD_Material_L BD_Material_Label ON (BD_Material.FID = BD_Material_Label.FID AND BD_Material_Label.FLOCALEID = #{flocalid})
        String muliLangTbAlias = entityTableAlias.get(muliLangTable);
        // Aliases for both tables are looked up in the map of the entity that owns them; a missing
        // entry is written as null in the SQL.
        String mainTbAlias = entityTableAlias.get(mainTable);
        return new StringBuilder().append(KsqlJoinHint.LEFTJOIN.getJoin()).append(" ").append(muliLangTable).append(" ")
            .append(muliLangTbAlias).append(conditionOn).append("(").append(mainTbAlias).append(".").append(pkField)
            .append(" = ").append(muliLangTbAlias).append(".").append(pkField).append(conditionAnd)
            .append(muliLangTbAlias).append(".").append(conditionLocalId).append("#{flocalid}").append(") ").toString();
    }

    /**
     * 在b表上生成a表联接的语句
     *
     * @return a表联接b的语句
     */
    @ExcludeFromJacocoGeneratedReport
    private String genTableGroupSql(Map<String, Set<String>> loadRecordAliasMap) {

        // Joins the split tables that are still needed onto their main tables. It runs last, so
        // that each split table can also receive the filters parked in splitTbJoinCondMap.
        StringBuilder splitTbSql = new StringBuilder();
        Map<String, Set<String>> splitTableMap = tableParser.getSplitTables();
        Map<String, Map<String, String>> entityTableAlias = kSqlParser.getTableAliasMap();
        Map<String, String> tablePkMap = kSqlParser.getTablePk();
        for (Map.Entry<String, Set<String>> entry : splitTableMap.entrySet()) {
            String entityAlias = entry.getKey();
            Set<String> loadRecordTable = MapCacheUtil.getMapSetVal(loadRecordAliasMap, entityAlias);
            Set<String> tableSet = entry.getValue();
            Map<String, String> tableAlias = entityTableAlias.get(entityAlias);
            for (String splitTb : tableSet) {
                // Split tables already joined by an earlier pass are skipped, along with the
                // filters parked for them.
                if (loadRecordTable.contains(splitTb)) {
                    continue;
                }
                // The main table name is everything before the last underscore, for example
                // T_ABC_A gives T_ABC.
                String mainTb = splitTb.substring(0, splitTb.lastIndexOf("_"));
                String pkField = tablePkMap.get(mainTb);
                // A split table whose main table has no alias under this entity is neither joined
                // nor marked loaded.
                if (tableAlias.containsKey(mainTb)) {
                    splitTbSql.append(composeSplitTableFromSql(splitTb, mainTb, pkField, pkField,
                        entityTableAlias.get(entityAlias)));
                    
                    // Appends the parked filter conditions, or a single space when none were
                    // parked, so the filters become part of this split table's ON clause.
                    String joinCondSql = splitTbJoinCondMap.get(splitTb);
                    joinCondSql = null == joinCondSql ? " " : joinCondSql;
                    splitTbSql.append(joinCondSql);
                    
                    loadRecordTable.add(splitTb);
                }
            }
            loadRecordAliasMap.put(entityAlias, loadRecordTable);
        }
        return splitTbSql.toString();
    }

    /**
     * 对单独的表生成sql语句
     *
     * @param splittable 拆分表的表名
     * @param mainTable 拆分表对应的主表的表名
     * @param pkField 拆分表对应主表的主键字段名称
     * @return 联接sql
     */
    private String composeSplitTableFromSql(String splittable, String mainTable, String pkField, String fkField,
        Map<String, String> entityTableAlias) {

        //LEFT JOIN GI_FN_ACCBAL_AP spl ON BD_CdNumber.FID = spl.FID
        String splitTbAlias = entityTableAlias.get(splittable);
        // pkField is the main table's column and fkField is the split table's column; every caller
        // in this class passes the same name for both.
        String mainTbAlias = entityTableAlias.get(mainTable);
        return KsqlJoinHint.LEFTJOIN.getJoin() + " " + splittable + " " + splitTbAlias + conditionOn + mainTbAlias
            + "." + pkField + " = " + splitTbAlias + "." + fkField + " ";
    }

    /**
     * 把其中的类型转化成对应的sql语句，并不接连主表的fid
     *
     * @return sql语句
     */
    private String composeSimpleFromSql(String tableName, String joinType, String tableAlias, String conditionSql) {
        // The join keyword comes from the join type through KsqlJoinHint. conditionSql must
        // already start with ON when it is not empty, because no keyword is added here.
        String join = KsqlJoinHint.of(joinType).getJoin();
        return join + " " + tableName + " " + tableAlias + " " + conditionSql + " ";

    }

}
