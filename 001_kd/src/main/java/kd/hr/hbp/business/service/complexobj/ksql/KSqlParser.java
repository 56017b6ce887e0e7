/*
 * Converts an HRComplexObjContext into KSQL query strings by coordinating clause parsers that all
 * share this instance. The constructor first gathers the field aliases used by filters and join
 * conditions, then resolves field info, and only then creates the sub-parsers, which read that
 * state. Each query method assembles select list, from, base-data joins, custom sort joins, where
 * and order by from those parsers. Building the order by registers tables that must stay joined,
 * and a lazily built entity-to-table-to-alias map is shared by all the parsers.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.EntityFieldTransfer;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

import org.apache.commons.collections.CollectionUtils;

/**
 * HRComplexObjContext -> Sql
 */
public class KSqlParser {

    /**
     * 实体别名 -> 必须保留关联的表
     */
    private final Map<String, Set<String>> unIgnoreTable = new HashMap<>(16);
    private final HRComplexObjContext complexObjCont;
    private List<EntityFieldInfo> entityFieldInfoList;
    /**
     * 联表字段和过滤字段
     */
    private final Set<String> extraField4TbJoin = new HashSet<>(16);
    /**
     * Handed to EntityFieldTransfer in initFieldInfo; nothing else here adds to it, and
     * getOriginalPropMap excludes its aliases.
     */
    private final Set<String> extraFieldAliasSet = new HashSet<>(16);
    /**
     * 关联实体别名 -> 实体编码
     */
    private final Map<String, String> relEntityMap;
    /**
     * entity -> table -> alias
     */
    private Map<String, Map<String, String>> entityTableAliasMap;
    /**
     * Created empty in initFieldInfo, handed to EntityFieldTransfer there, and exposed through
     * getTablePk.
     */
    private Map<String, String> tablePk;

    /**
     * 是否将日期拆分处理放在数据库
     */
    private boolean processDateByDb = false;
    // sql
    private final KSqlFromParser fromParser;
    private final KSqlSelectListParser selectListParser;
    private final KSqlWhereParser whereParser;
    private final KSqlFieldParser fieldParser;
    private final KSqlOrderByParser orderByParser;
    private final BaseDataTableJoinParser bdTableJoinParser;
    private final KSqlCustomSortParser kSqlCustomSortParser;

    public KSqlSelectListParser getSelectListParser() {
        return selectListParser;
    }

    /**
     * Resolves the main entity type for getDBRoute and getMainEntityAppNumber.
     */
    public MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();

    public KSqlParser(HRComplexObjContext complexObjCont) {
        this.complexObjCont = complexObjCont;
        // toMap has no merge function, so two join relations with the same related entity alias
        // throw IllegalStateException.
        relEntityMap = this.complexObjCont.getJoinRelationList()
            .stream().collect(Collectors
                        .toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                            HRComplexObjJoinRelation::getRelEntityNumber));
        // Filter and join-condition aliases must be in extraField4TbJoin before initFieldInfo
        // passes that set to EntityFieldTransfer. The sub-parsers come last because
        // KSqlOrderByParser indexes the field list in its constructor.
        initQfilterFieldList();
        initJoinOnField();
        initFieldInfo();
        this.fromParser = new KSqlFromParser(complexObjCont, this);
        this.selectListParser = new KSqlSelectListParser(complexObjCont, this);
        this.whereParser = new KSqlWhereParser(complexObjCont, this);
        this.fieldParser = new KSqlFieldParser(this);
        this.orderByParser = new KSqlOrderByParser(complexObjCont, this);
        this.bdTableJoinParser = new BaseDataTableJoinParser(this);
        this.kSqlCustomSortParser = new KSqlCustomSortParser(this);
    }

    private void initJoinOnField() {
        List<HRComplexObjJoinRelation> joinRelationList = complexObjCont.getJoinRelationList();
        joinRelationList.forEach(joinRelation ->
            joinRelation.getCondition().forEach(row -> {
                // The left item is always recorded; the right item is recorded only when the row
                // marks it as a field rather than a value.
                extraField4TbJoin.add(row.getLeftItem());
                if (row.isRightFieldItem()) {
                    extraField4TbJoin.add(row.getRightItem());
                }
            })
        );
    }

    /**
     * 收集过滤器（含嵌套过滤器）中的字段，加入联表字段集合
     */
    private void initQfilterFieldList() {
        List<QFilter> qFilterList = complexObjCont.getQfilterList();
        // A null filter list adds nothing.
        if (qFilterList == null) {
            return;
        }
        for (QFilter qFilter : qFilterList) {
            findQfilterProp(qFilter);
        }
    }

    private void findQfilterProp(QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        // A filter whose property is the literal "1" is not recorded as a field.
        if (!qFilter.getProperty().equals("1")) {
            this.extraField4TbJoin.add(qFilter.getProperty());
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);
        if (CollectionUtils.isEmpty(nests)) {
            return;
        }
        // Nested filters are walked recursively, so fields at any depth of nesting are collected.
        for (QFilter.QFilterNest nest : nests) {
            findQfilterProp(nest.getFilter());
        }
    }

    private void initFieldInfo() {
        this.tablePk = new HashMap<>(16);
        EntityFieldTransfer fieldTransfer = new EntityFieldTransfer(this, complexObjCont);
        // The list is set once here, and the getter returns it directly to the other parsers.
        this.entityFieldInfoList = fieldTransfer.transfer(tablePk, extraFieldAliasSet, extraField4TbJoin);
    }


    public DBRoute getDBRoute() {
        MainEntityType dataEntityType = entityTypeUtil
                .getMainEntityType(complexObjCont.getEntityNumber());
        // The route key comes from the main entity's metadata.
        return new DBRoute(dataEntityType.getDBRouteKey());
    }

    public String getMainEntityAppNumber() {
        MainEntityType dataEntityType = entityTypeUtil
                .getMainEntityType(complexObjCont.getEntityNumber());
        return dataEntityType.getBizAppNumber();
    }

    public Map<String, String> getPropMap() {
        return fieldParser.getAllFields();
    }

    /**
     * 获取原始属性集合，不包含扩展属性、查询辅助属性
     *
     */
    public Map<String, String> getOriginalPropMap() {
        return fieldParser.getExcludeExtraFields();
    }

    public Map<String, Map<String, String>> getTableAliasMap() {
        // Built once on the first request; later calls reuse the same map.
        if (entityTableAliasMap == null) {
            KSqlTableParser tableParser = new KSqlTableParser(complexObjCont, this);
            entityTableAliasMap = tableParser.getTableAlias();
        }
        return entityTableAliasMap;
    }

    public String getTableAlias(String entityAlias, String table) {
        // Precondition: the entity alias must be a key of the alias map, otherwise the chained get
        // throws a NullPointerException.
        return getTableAliasMap().get(entityAlias).get(table);
    }

    public String getSqlStr(Map<String, PKTempTable> tmpTableSQLOfSyncMap, int start, int limit) {
        // The where clause and the order by are generated before the FROM clause. Ordering by
        // normal fields registers their tables through addUnIgnoreTable, so those entries exist by
        // the time getTableFromSql runs.
        String whereSql = whereParser.genWhereSql(tmpTableSQLOfSyncMap);
        Table<String, String, String> aliasToOrderByField = HashBasedTable.create();
        String orderBy = orderByParser.transforOrderBy(aliasToOrderByField);
        StringBuilder selectListSql = new StringBuilder(selectListParser.getSelectListSql());
        // Each ordering column is also selected under its flat alias, for example ",
        // custom_sort2.findex as custom_sort2_findex ".
        for (Table.Cell<String, String, String> orderCell: aliasToOrderByField.cellSet()) {
            String orderByFieldStr = orderCell.getColumnKey();
            String orderByAsFieldStr = orderCell.getValue();
            if (orderByFieldStr == null || orderByAsFieldStr == null) {
                continue;
            }
            selectListSql.append(", ")
                    .append(orderByFieldStr)
                    .append(" as ")
                    .append(orderByAsFieldStr).append(' ');
        }
        StringBuilder sql = new StringBuilder("select ");
        // Paging applies only when start is zero or more and limit is positive; start 20 with
        // limit 10 gives " top 10,20 ". The one-argument overload passes -1 for both, so it gets
        // no paging.
        if (start >= 0 && limit > 0) {
            sql.append(" top ").append(limit).append(',').append(start).append(' ');
        }
        // Custom sort joins come after the base-data joins and before the where, so the
        // custom_sort aliases used by the order by are defined.
        sql.append(selectListSql)
                .append(fromParser.getTableFromSql(tmpTableSQLOfSyncMap))
                .append(bdTableJoinParser.getBaseDataJoinSql())
                .append(kSqlCustomSortParser.getCustomSortSql())
                .append(" where 1 = 1 ").append(whereSql);
        if (orderBy.length() > 0) {
            sql.append(" order by ").append(orderBy);
        }
        return sql.toString();
    }

    public String getCountSqlStr(Map<String, PKTempTable> tmpTableSQLOfSyncMap, int start, int limit) {
        // Counts the rows of a subquery that selects a constant, using the same from and where as
        // the main query but no base-data or custom sort joins and no ordering.
        StringBuilder sql = new StringBuilder("select count(1) from ( select ");
        if (start >= 0 && limit > 0) {
            sql.append(" top ").append(limit).append(',').append(start).append(' ');
        }
        sql.append(" 1 ");
        String whereSql = whereParser.genWhereSql(tmpTableSQLOfSyncMap);
        sql.append(fromParser.getTableFromSql(tmpTableSQLOfSyncMap))
                .append(" where 1 = 1 ").append(whereSql).append(") AS COUNTTBALIAS ");
        return sql.toString();
    }

    public String getSqlStr(Map<String, PKTempTable> pkTempTableMap) {
        return getSqlStr(pkTempTableMap, -1, -1);
    }

    public String getDistinctSqlStr(Map<String, PKTempTable> tmpTableSQLOfSyncMap) {
        String whereSql = whereParser.genWhereSql(tmpTableSQLOfSyncMap);
        Table<String, String, String> aliasToOrderByField = HashBasedTable.create();
        String orderBy = orderByParser.transforOrderBy(aliasToOrderByField);
        StringBuilder selectListSql = new StringBuilder(selectListParser.getSelectListSql(true));
        // Ordering columns are added to the distinct select list the same way as in getSqlStr.
        for (Table.Cell<String, String, String> orderCell: aliasToOrderByField.cellSet()) {
            String orderByFieldStr = orderCell.getColumnKey();
            String orderByAsFieldStr = orderCell.getValue();
            if (orderByFieldStr == null || orderByAsFieldStr == null) {
                continue;
            }
            selectListSql.append(", ").append(orderByFieldStr).append(" as ").append(orderByAsFieldStr).append(' ');
        }
        // No paging is applied to the distinct query.
        StringBuilder sql = new StringBuilder("select distinct ");
        sql.append(selectListSql)
            .append(fromParser.getTableFromSql(tmpTableSQLOfSyncMap))
            .append(bdTableJoinParser.getBaseDataJoinSql())
            .append(kSqlCustomSortParser.getCustomSortSql())
            .append(" where 1 = 1 ").append(whereSql);
        if (orderBy.length() > 0) {
            sql.append(" order by ").append(orderBy);
        }
        return sql.toString();
    }

    public String getDistinctCountSqlStr(Map<String, PKTempTable> tmpTableSQLOfSyncMap, int start, int limit) {
        StringBuilder sql = new StringBuilder("select");
        sql.append(" count(1) from (select distinct ");
        if (start >= 0 && limit > 0) {
            // Paging goes inside the distinct subquery, so the result counts only the rows of that
            // page.
            sql.append(" top ").append(limit).append(',').append(start).append(' ');
        }
        String whereSql = whereParser.genWhereSql(tmpTableSQLOfSyncMap);
        sql.append(selectListParser.getSelectListSql(true, false, true, false))
            .append(fromParser.getTableFromSql(tmpTableSQLOfSyncMap))
            .append(" where 1 = 1 ").append(whereSql).append(") AS COUNTTBALIAS ");
        return sql.toString();
    }
    public void addUnIgnoreTable(String entityAlias, String tableName) {
        // The set is stored back under the alias whatever the helper does, so repeated calls for
        // one alias accumulate distinct table names.
        Set<String> tableSet = MapCacheUtil.getMapSetVal(unIgnoreTable, entityAlias);
        tableSet.add(tableName);
        this.unIgnoreTable.put(entityAlias, tableSet);
    }

    public List<EntityFieldInfo> getEntityFieldInfoList() {
        // Returned directly, not copied; the order-by, field and custom sort parsers iterate it.
        return entityFieldInfoList;
    }

    public Map<String, String> getRelEntityMap() {
        return relEntityMap;
    }

    public Map<String, String> getTablePk() {
        return tablePk;
    }

    public Map<String, Set<String>> getUnIgnoreTable() {
        return unIgnoreTable;
    }

    public Set<String> getExtraFieldAliasSet() {
        return extraFieldAliasSet;
    }

    public Set<String> getExtraField4TbJoin() {
        return extraField4TbJoin;
    }

    public HRComplexObjContext getComplexObjCont() {
        return complexObjCont;
    }

    public boolean isProcessDateByDb() {
        return processDateByDb;
    }

    /**
     * Must be set before getPropMap or getOriginalPropMap for date splitting to appear in the keys
     * and aliases.
     */
    public void setProcessDateByDb(boolean processDateByDb) {
        this.processDateByDb = processDateByDb;
    }

    public Table<String, String, String> getAliasToOrderFieldTable() {
        Table<String, String, String> aliasToOrderByField = HashBasedTable.create();
        // Runs the order-by parser again into a fresh table, which repeats its addUnIgnoreTable
        // registrations; those go into sets, so the repeats add nothing new.
        orderByParser.transforOrderBy(aliasToOrderByField);
        return aliasToOrderByField;
    }
}
