/*
 * Answers list-page, count and primary-key queries by building KSQL text from a query entity's
 * configuration and running it through the database layer. getData goes through queryCollection to
 * queryDynamicObjectCollection. In PKSQL mode that method first resolves primary keys with
 * queryAllPk and then queries again with an id "in" filter. getResult and buildSQL turn the
 * filters and order-by text into SQL, which can be a union of one subquery per fuzzy-match filter.
 * The instance keeps mutable state across calls: the current queryEntity, the fuzzy-filter map,
 * the isUnionSQL flag that buildSQL can switch off, and a map of temporary key tables that each
 * query closes in its finally block.
 */
package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.ksql.KSqlUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.service.query.util.ListProviderDynamicObjCollectionUtil;
import kd.hr.hbp.business.service.query.util.QFilterKSQLTransFunction;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityTypeUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Extends the platform list provider and overrides getData. Several public query methods reassign
 * queryEntity and change shared fields, so one instance should serve one query at a time.
 */
public class KsqlListDataProvider extends ListDataProvider {

    /**
     * Default value of querySQLType. Any type other than PKSQL (compared case-insensitively) runs
     * the caller's filters directly in one query.
     */
    public static final String FULL_SQL = "FULLSQL";

    /**
     * Query type that makes queryDynamicObjectCollection resolve primary keys first, unless every
     * filter tests only id.
     */
    public static final String PKSQL = "PKSQL";

    private final static Log LOGGER = LogFactory.getLog(KsqlListDataProvider.class);

    /**
     * Cache handle obtained from the app id in the first constructor, or from the form page id in
     * the other two.
     */
    IHRAppCache appCache;

    //缓存like后的信息id的filter
    Map<Integer, List<QFilter>> unionFiltersMap = new HashMap<>();

    /**
     * Holds the temporary key tables created while building where clauses in constructSqlQuery.
     * closePKTempTable closes and empties it in the finally blocks of queryAllPk and
     * queryDynamicObjectCollection.
     */
    Map<String, PKTempTable> tmpTableSQLOfSyncMap = new HashMap<>();
    /**
     * Reassigned by every query entry point. transforOrderBy, buildOrderByProperty, transQFilter
     * and qFilterToString read it for the entity name and database route, so it must be set before
     * any of them runs.
     */
    private QueryEntityType queryEntity;

    /**
     * Only the constructors that take a queryType change this value.
     */
    private String querySQLType = FULL_SQL;

    /**
     * rebuildUnionFilters sets this to false whenever it does not split the filters. No method in
     * this class sets it back to true, so later queries on the same instance also skip the union
     * form.
     */
    private Boolean isUnionSQL = true;

    /**
     * Passed through to rebuidFlikeQFilterEx when fuzzy filters are rebuilt. It stays false unless
     * the third constructor sets it.
     */
    private Boolean isFullUnion = false;

    /**
     * Filled by initTmpTableThresh. It is handed to every CriteriaBuilder, and qFilterOnlyID
     * rejects id collections with at least five times this many values (50000 at the default).
     */
    private int tmpTableThresh;

    /**
     * Used when the parameter is missing, zero, or cannot be loaded.
     */
    private final int tmpTableThreshDefVal = 10000;

    /**
     * Passed to rebuidFlikeQFilterEx. Loaded from the "searchtype" parameter, with "1" as the
     * fallback.
     */
    private String searchType = "1";

    private final String searchTypeDefVal = "1";

    private final IKsqlConfig ksqlConfig;

    private final String cacheKey;

    /**
     * needSeparate splits the query only when the entity has at least this many join entities, for
     * example 7 or more.
     */
    private final int separateThreshold = 7;

    /**
     * Splitting is allowed only while fewer than this many join entities appear in the sort order.
     */
    private final int separateNum = 5;

    /**
     * Upper bound that getJoinEntitySplitNumber uses when sizing the groups of join entities
     * queried together.
     */
    private final int maxJoinEntitySplitNum = 4;

    /**
     * Uses the app id for the cache and keeps the given cacheKey separately. isFullUnion keeps its
     * default of false.
     */
    public KsqlListDataProvider(KsqlConfig ksqlConfig, String appId,String cacheKey,String queryType,Boolean isUnionSQL){
        this.cacheKey = cacheKey;
        this.appCache = HRAppCache.get(appId);
        this.ksqlConfig = ksqlConfig;
        this.querySQLType = queryType;
        this.isUnionSQL = isUnionSQL;

        initTmpTableThresh();
    }

    /**
     * Uses the page id both as cacheKey and as the app cache key. The query type stays FULL_SQL
     * and union mode stays on.
     */
    public KsqlListDataProvider(IFormView formView, IKsqlConfig ksqlConfig) {
        this.cacheKey = formView.getPageId();
        this.appCache = HRAppCache.get(cacheKey);
        this.ksqlConfig = ksqlConfig;

        initTmpTableThresh();
    }

    /**
     * Same as the page-based constructor, but the caller also fixes the query type, union mode and
     * full-union mode.
     */
    public KsqlListDataProvider(IFormView formView, IKsqlConfig ksqlConfig,String queryType,Boolean isUnionSQL,Boolean isFullUnion){
        this.cacheKey = formView.getPageId();
        this.appCache = HRAppCache.get(cacheKey);
        this.querySQLType = queryType;
        this.isUnionSQL = isUnionSQL;
        this.isFullUnion = isFullUnion;
        this.ksqlConfig = ksqlConfig;

        initTmpTableThresh();
    }

    /**
     * KSQL模式入口
     *
     * @param start
     * @param limit
     * @return
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The builder supplies the entity type, filters, order-by text, limit and return type that
        // queryCollection reads.
        final QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);

        final long startTime = System.currentTimeMillis();
        //返回DynamicObjectCollection
        DynamicObjectCollection result = queryCollection(thisQueryBuilder, start);
        // The logged time covers building the SQL, both database round trips in PKSQL mode, and
        // building the collection.
        optEndLog("queryCollection", startTime);
        return result;
    }

    /**
     * 打印性能信息
     *
     * @param opt       优化对象名
     * @param startTime 开始时间
     */
    protected void optEndLog(String opt, long startTime) {
        // Elapsed wall-clock milliseconds since the caller's startTime.
        long ms = (System.currentTimeMillis() - startTime);
        String msg = "----optEndLog----" + opt + "------" + ms + "ms----\r\n";
        LOGGER.info(msg);
    }

    /**
     * 按"."拆分属性名，依次在实体中查找，返回第一个找到的属性
     * */
    private IDataEntityProperty findProperty(MainEntityType relationEntityType, String propertyName){
        IDataEntityProperty dataEntityProperty = null;
        // Each dot-separated segment is tried in turn, and the first segment that names a property
        // wins. For "org.name", "org" is tried first and then "name". If no segment matches, the
        // result is null.
        String[] nameKeys = propertyName.split("\\.");
        for (String nameKey : nameKeys) {
            dataEntityProperty = relationEntityType.findProperty(nameKey);
            if(null != dataEntityProperty){
                break;
            }
        }
        return dataEntityProperty;
    }

    @ExcludeFromJacocoGeneratedReport
    public int getBillDataCount() {
        long startTime = System.currentTimeMillis();
        // The page values only feed the builder. The count itself ignores them.
        final QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 10, false);
        queryEntity = (QueryEntityType) thisQueryBuilder.getEntityType();
        // 过滤条件
        QFilter[] filters = thisQueryBuilder.getFilters();
        // Passes empty order text, start 0 and limit -1. The TOP rewrite in queryAllPk needs limit
        // > 0, so every matching key is read, and the count is the number of distinct keys
        // collected.
        List<Object> pkIds = queryAllPk(queryEntity, filters, "", 0, -1, ksqlConfig.getJoinOnRelationMap());
        long ms = (System.currentTimeMillis() - startTime);
        // queryAllPk gives null when the query fails; that counts as no rows, as in getRealCount
        int count = pkIds == null ? 0 : pkIds.size();
        LOGGER.info("----optEndLog----getBillDataCount:{}------{} ms----", count, ms);
        return count;
    }

    @ExcludeFromJacocoGeneratedReport
    public int getRealCount() {
        long startTime = System.currentTimeMillis();
        // Unlike getBillDataCount, this runs a single aggregate statement instead of reading every
        // key.
        int realDataCount = queryDataCount();
        long ms = (System.currentTimeMillis() - startTime);
        LOGGER.info("----optEndLog----getRealCount:{}------{} ms----", realDataCount, ms);
        return realDataCount;
    }

    @ExcludeFromJacocoGeneratedReport
    private int queryDataCount() {
        final QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 10, false);
        queryEntity = (QueryEntityType) thisQueryBuilder.getEntityType();
        // 过滤条件
        QFilter[] filters = thisQueryBuilder.getFilters();
        // Works on copies, because rebuidFlikeQFilterEx may split or change the filters it
        // receives and the builder's own filters must stay intact.
        QFilter[] qFiltersCopy = copyQFilters(filters);
        QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy, isFullUnion, queryEntity, searchType);
        // Null slots are removed here, because copyQFilters keeps nulls at their original
        // positions.
        QFilter[] newOriginFilters = Arrays.stream(ArrayUtils.addAll(flikeQFilters, qFiltersCopy))
             .filter(Objects::nonNull).toArray(QFilter[]::new);
        try {
            QFilter[] transQFilters = transQFilter(newOriginFilters);
            // The join relations for the count, including any extra on-conditions from
            // getJoinOnRelationMap, are set on a configuration copy.
            String countSql = genCountSql(queryEntity, ksqlConfig.getJoinOnRelationMap());
            // Built without temp tables. countByKsql turns them on and supplies a fresh map before
            // the where text is produced.
            CriteriaBuilder criteriaBuilder = new CriteriaBuilder(transQFilters, ksqlConfig.getDBRoute(queryEntity.getName()));
            criteriaBuilder.setTmpTableThresh(tmpTableThresh);
            return countByKsql(criteriaBuilder, countSql);
        } catch (Exception e) {
            LOGGER.error("queryDataCount error ", e);
            // Any failure while translating filters or building the count SQL is logged and
            // reported as zero rows.
            return 0;
        }
    }

    private String genCountSql(QueryEntityType queryEntityType, Map<String, List<QFilter>> relationMap) throws IllegalAccessException, InvocationTargetException {
        // 复制一份ksqlConfig，在副本上设置关联关系
        IKsqlConfig ksqlConfigCopy = new KsqlConfig();
        // BeanUtils takes the destination first. The readable properties of ksqlConfig are copied
        // onto a new KsqlConfig, and the count SQL is then produced from that copy.
        BeanUtils.copyProperties(ksqlConfigCopy, ksqlConfig);
        QueryEntityInfo queryEntityInfo = ksqlConfigCopy.getQueryEntityInfo(queryEntityType.getName());
        // Each join entity adds the relations whose related entity number equals its alias, with
        // relationMap conditions added where the map has that alias.
        List<JoinEntity> joinEntities = new ArrayList<>(queryEntityInfo.getQueryEntityType().getJoinEntitys());
        List<QuerySourceJoinRelation> joinRelations = new ArrayList<>(10);
        for (JoinEntity joinEntity : joinEntities) {
            handleJoinRelations(queryEntityInfo, joinEntity, joinRelations, relationMap);
        }
        queryEntityInfo.setJoinRelations(joinRelations);

        // 生成countSql
        return ksqlConfigCopy.getSqlCount(queryEntity.getName());
    }

    /**
     * Runs the count statement and returns the first column of the first row. Any exception gives
     * 0, and temporary key tables created for the where clause are closed in every case.
     */
    private int countByKsql(CriteriaBuilder criteriaBuilder, String countSql){
        DataSet dataSet = null;
        Map<String, PKTempTable> tmpTableMap = null;
        try {
            // Enables temporary tables so that large value lists in filters can be staged. A new
            // map per call means the finally block closes exactly the tables this call created.
            criteriaBuilder.setbTmpTable(true);
            //for close
            criteriaBuilder.setTmpTableMap(new HashMap<>(16));
            String whereSql = criteriaBuilder.qFilterToString();
            tmpTableMap = criteriaBuilder.getTmpTableMap();
            // The fixed true condition keeps the statement valid when whereSql is empty.
            String orignSql = countSql + " where 1 = 1 " + whereSql;
            // 处理多语言的占位符
            Object[] params = KsqlMultiLangUtil.getSQLParams(orignSql);
            orignSql = KsqlMultiLangUtil.localTransPlaceholder(orignSql);
            DBRoute dbRoute = ksqlConfig.getDBRoute(queryEntity.getName());
            dataSet = DB.queryDataSet(this.getClass().getName(), dbRoute, orignSql, params);
            // An empty result set counts as zero rather than failing on iterator().next().
            if (dataSet.isEmpty()){
                return 0;
            }
            // The count is read from column index 0 as an integer.
            return dataSet.iterator().next().getInteger(0);
        } catch (Exception e) {
            LOGGER.error("countByKsql Exception: ", e);
            return 0;
        } finally {
            // The data set is closed before the temp tables, on success, on an early return and on
            // failure.
            if (null != dataSet) {
                dataSet.close();
            }
            if (tmpTableMap != null) {
                // Each table created for this count is closed by name, and the map is then emptied
                // so no entry is closed twice.
                for (Map.Entry<String, PKTempTable> entry : tmpTableMap.entrySet()) {
                    LOGGER.info("HR queryentity countByKsql close tmptable:{}", entry.getKey());
                    entry.getValue().close();
                }
                tmpTableMap.clear();
            }
        }
    }

    /**
     * Overload for callers that do not need the list of join entities used in sorting.
     */
    private void transforOrderBy(String orderByQuery, StringBuilder orderBys, Boolean bUnion){
        transforOrderBy(orderByQuery, orderBys, bUnion, null);
    }

    /**
     * Turns text like "org.name desc,number asc" into SQL order items. It splits on commas, then
     * splits each item on spaces to separate the key from the direction, and appends the results
     * to orderBys. Keys that contain a join alias followed by a dot are resolved on that join
     * entity; other keys are resolved on the main entity. Keys that resolve to no property are
     * dropped.
     */
    private void transforOrderBy(String orderByQuery, StringBuilder orderBys, Boolean bUnion, List<JoinEntity> sortJoinEntities){
        if(StringUtils.isBlank(orderByQuery)){
            return;
        }

        String[] orderByArr = orderByQuery.split(",");
        String entityNumber = queryEntity.getName();

        for (int i=0;i < orderByArr.length; i++) {
            String[] orderByArrSub = orderByArr[i].split(" ");
            String orderByKey = orderByArrSub[0];
            boolean nestProperty = Boolean.FALSE;
            // Prefers the join entities held in the query configuration and falls back to the
            // entity type's own list. The list is fetched again for every order item.
            List<JoinEntity> joinEntities = null != ksqlConfig.getQueryEntityInfo(entityNumber) ?
                    ksqlConfig.getQueryEntityInfo(entityNumber).getQueryJoinEntitys() : new ArrayList<>(queryEntity.getJoinEntitys());
            for (JoinEntity joinEntity : joinEntities) {
                // Plain substring test. With a join alias "org", the key "org.name" matches, and
                // so does any key that merely contains "org.".
                if(!orderByKey.contains(joinEntity.getAlias()+".")){
                    continue;
                }
                // Records each sorting join entity once. getSplitResult and needSeparate read this
                // list.
                if (null != sortJoinEntities && !sortJoinEntities.contains(joinEntity)) {
                    sortJoinEntities.add(joinEntity);
                }
                MainEntityType relationEntityType = EntityMetadataCache.getDataEntityType(joinEntity.getEntityName());
                IDataEntityProperty relationDataEntityProperty = findProperty(relationEntityType, orderByKey);
                // The key names this join but no property was found. Marking it nested keeps the
                // main entity from being tried, and the search moves on to the next join entity.
                if(null == relationDataEntityProperty){
                    nestProperty = Boolean.TRUE;
                    continue;
                }
                // A comma goes at the old end only when earlier text existed and this call
                // appended something. "a asc" followed by "b desc" becomes "a asc,b desc", and a
                // skipped item adds no stray comma.
                int mark = orderBys.length();
                buildOrderByProperty(relationEntityType, relationDataEntityProperty, orderByArrSub, orderBys, bUnion, joinEntity.getAlias());
                if (mark > 0 && orderBys.length() > mark) {
                    orderBys.insert(mark, ",");
                }
                // Stops at the first join entity that produced a property, so one key never yields
                // two order items.
                nestProperty = Boolean.TRUE;
                break;
            }

            // Only keys that matched no join alias fall through to the main entity, looked up
            // under its edit-entity alias.
            if(!nestProperty){
               MainEntityType mainEntityType= EntityMetadataCache.getDataEntityType(queryEntity.getEntityName());
               IDataEntityProperty mainDataEntityProperty = findProperty(mainEntityType, orderByKey);
               if(null == mainDataEntityProperty){
                   continue;
               }
               int mark = orderBys.length();
               buildOrderByProperty(mainEntityType,
                               mainDataEntityProperty,
                               orderByArrSub,
                               orderBys,
                               bUnion, queryEntity.getEditEntityAliasName());
               if (mark > 0 && orderBys.length() > mark) {
                   orderBys.insert(mark, ",");
               }
           }
        }
    }

    /**
     * 单表实体下排序字段设置,父实体下和子实体下单属性和复杂属性排序
     *      父实体单属性，如：number
     *      父实体复杂属性，如地址：address(address.province/address.address)
     *      子实体的单属性，如：rlationship.targetorg.name
     *      子实体的复杂属性，如地址：address.description
     *      集合属性不参与排序
     * @param mainEntityType 实体类型
     * @param dataEntityProperty 实体下某个字段
     * @param orderByArrSub orderBy字段
     * @param orderBys order by语句拼接
     * @param isUnion 是union Sql 还是单Sql
     * @param entityAlias 实体别名
     * */
    private boolean buildOrderByProperty(MainEntityType mainEntityType,
                                         IDataEntityProperty dataEntityProperty,
                                         String[] orderByArrSub,
                                         StringBuilder orderBys,
                                         Boolean isUnion, String entityAlias){
        // The entity is skipped with no order text appended when its main table has no alias for
        // this join alias. The caller adds a comma only before text that was appended.
        if(StringUtils.isBlank(ksqlConfig.getTableAliasMap(queryEntity.getName()).get(entityAlias).get(mainEntityType.getAlias()))){
            return Boolean.FALSE;
        }
        boolean mutileLang = false;
        // Locale properties are stored in the language table, whose name is the entity alias plus
        // "_L".
        if(dataEntityProperty instanceof ILocaleProperty){
            mutileLang = true;
        }
        String tableName = mainEntityType.getAlias();
        if(mutileLang){
            tableName += "_L";
        } else {
            // Other properties use the table group suffix when one is set. Alias "t_a" with group
            // "b" gives table "t_a_b".
            String tableGroup = dataEntityProperty.getTableGroup();
            if(HRStringUtils.isNotEmpty(tableGroup)){
                tableName += "_" + tableGroup;
            }
        }
        // Looks up the SQL alias of that derived table inside this join alias's table map. It is
        // used only in the non-union form.
        String aliasName = ksqlConfig.getTableAliasMap(queryEntity.getName()).get(entityAlias).get(tableName);
        // Registers the table name with the configuration while the order text is being built.
        ksqlConfig.addUnIgnoreTable(tableName);
        if (dataEntityProperty instanceof IComplexProperty) {
            // In union mode the outer query sees only column aliases, so paths are rewritten with
            // "$". For a complex property the last segment is replaced by id: "org.dept.name desc"
            // becomes "org$dept$id$ desc".
            if (isUnion) {
                String fullPropertyName = orderByArrSub[0];
                //对于复杂属性取一层
                String firstProp = fullPropertyName.substring(0, fullPropertyName.lastIndexOf('.'));
                StringBuilder b1 = new StringBuilder();
                b1.append(firstProp).append(".id");
                orderBys.append(b1.toString().replace(".", "$")).append("$");
            } else {
                // Single-statement form: table alias plus column alias, for example "t1.fname".
                orderBys.append(aliasName).append(".").append(dataEntityProperty.getAlias());
            }
            // Only items written as exactly "key direction" carry their direction over. A bare key
            // uses the database default.
            if (orderByArrSub.length == 2) {
                orderBys.append(" ").append(orderByArrSub[1]);
            }
        } else if (!(dataEntityProperty instanceof ICollectionProperty)) {
            if (isUnion) {
                String fullPropertyName = orderByArrSub[0];
                // Simple property in union form: "number asc" becomes "number$ asc".
                orderBys.append(fullPropertyName.replace(".", "$")).append("$");
            } else {
                orderBys.append(aliasName).append(".").append(dataEntityProperty.getAlias());
            }
            if (orderByArrSub.length == 2) {
                orderBys.append(" ").append(orderByArrSub[1]);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 判定fliter条件是否命中白名单规则
     *
     * @param flikeQFilters 进行模糊匹配
     * @param qFiltersCopy  原始查询条件
     * @return isWhiteSQL 是否为白名单SQL
     */
    Boolean isWhiteSQLFilter(QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
        // 返回空的白名单使用规则
        boolean isHitWhite = false; // 白名单命中规则
        // The white-list rule is checked only when no fuzzy filters were built. Otherwise the
        // result is false.
        if (flikeQFilters.length == 0) {
            // Duplicates collapse. Two filters on "name" count as one property, which matters for
            // the size comparison below.
            Set<String> filterPropertyes = new HashSet<>(); // 过滤条件属性名，考虑form的filter，不能用withnesting的
            for (QFilter qFilter : qFiltersCopy) { // Filter比较少，直接转集合处理
                if(qFilter != null){
                    filterPropertyes.add(qFilter.getProperty()); //属性名
                }
            }
            // 白名单属性
            Set whiteFilterKeySet = null;
            if (ksqlConfig.getWhiteSQLFilter(queryEntity.getName()) != null){
                whiteFilterKeySet = ksqlConfig.getWhiteSQLFilter(queryEntity.getName()).keySet();}
            // Without a white-list configuration for this entity the result stays false.
            if (whiteFilterKeySet != null && whiteFilterKeySet.size() > 0) { // 有白名单配置
                Set<String> whiteFilterSet = Sets.newHashSetWithExpectedSize(16); // 白名单属性集合
                for (Object o : whiteFilterKeySet) {
                    String whiteFilter = (String)o;
                    whiteFilterSet.add(whiteFilter);
                }
                isHitWhite = true; // 至此，当前查询符合白名单规则
                // Properties must match the white-list set exactly. With {a, b}, filters on a and
                // b hit; filters on a alone, or on a and c, do not.
                if (whiteFilterSet.size() == filterPropertyes.size()) { // 首先过滤条件内的属性个数 必须等于 白名单属性个数
                    for (String filterPropertye : filterPropertyes) {
                        if (whiteFilterSet.contains(filterPropertye)) { // 个数相等，筛选属性全部命中白名单
                            continue;
                        } else{ // 找到一个没有命中白名单的属性，不符合白名单
                            isHitWhite = false;
                            break;
                        }
                    }
                } else { // 筛选属性个数与配置白名单属性个数不等，这是最常见的不符合白名单情况
                    isHitWhite = false;
                }
            }
        }
        return isHitWhite;
    }

    /**
     * 整理出完成的ksql查询
     *
     * @param selectSQL     基础sql
     * @param flikeQFilters 进行模糊匹配
     * @param qFiltersCopy  原始查询条件
     * @param orderByStr    排序参数
     * @return
     */
    private StringBuilder buildSQL(String selectSQL, QFilter[] flikeQFilters, QFilter[] qFiltersCopy, String orderByStr) {
        // Computed before the SQL is built but applied only at the end, where a hit replaces the
        // whole statement.
        Boolean isHitWhite = isWhiteSQLFilter(flikeQFilters, qFiltersCopy); // 判定白名单

        QFilter[] newFilters = ArrayUtils.addAll(flikeQFilters, qFiltersCopy);
        // 用于关联查询
        List<QFilter[]> unionFiltersArray = new ArrayList<>();
        // Fills one filter array per subquery, and may switch isUnionSQL off, which the flag
        // checks below then see.
        rebuildUnionFilters(unionFiltersArray, flikeQFilters, qFiltersCopy);

        StringBuilder orderBy = new StringBuilder();
        // Union mode needs the "$"-alias form of order items, because ordering happens on the
        // outer query.
        transforOrderBy(orderByStr, orderBy,(unionFiltersArray.size() > 1 && isUnionSQL));

        // 找到第三个分隔符后的基本SQL
        int characterPos = QFilterUtilHR.getCharacterPosition(selectSQL, 3);
        // The select text is cut at the position getCharacterPosition gives for 3. The part before
        // it is reused as the outer query's head, and the rest becomes the body of each subquery.
        String basicSQL = selectSQL.substring(characterPos);
        StringBuilder sql = new StringBuilder();
        if (unionFiltersArray.size() > 1 && isUnionSQL) {
            StringBuilder subSqlBuilder = new StringBuilder();

            // 去掉top部分，并且是select部分
            String sqlWithOutTop =  "select " + basicSQL;

            // Each filter array becomes one parenthesised subquery, and the subqueries are joined
            // by "union", which also removes rows repeated across them.
            for (int i = 0; i < unionFiltersArray.size(); i++) {
                QFilter[] filterArray = unionFiltersArray.get(i);

                // Subqueries get no order clause. Sorting is applied once on the outer query.
                subSqlBuilder.append("( ").append(constructSqlQuery(filterArray, sqlWithOutTop, null)).append(") ");

                if (i < unionFiltersArray.size() - 1) {
                    // 如果不是最后一个子查询，添加 UNION
                    subSqlBuilder.append(" union ");
                }
            }


            // The outer select list names only the subquery column aliases, so "t.fid as id$"
            // becomes "id$".
            String selectAliasesSql = buildSelectAliasesSql(basicSQL);

            LOGGER.info("buildSelectAliasesSql:{}", selectAliasesSql);

            String selectTopSql = selectSQL.substring(0, characterPos);
            // Result shape: head, alias list, "from (" subqueries ") as uniTbAlias", with the
            // order clause after the derived table when one exists.
            sql.append(selectTopSql).append(' ')
                    .append(selectAliasesSql).append(" from (")
                    .append(subSqlBuilder)
                    .append(") as uniTbAlias ");
            if (orderBy.toString().length() > 0) {
                sql.append(" order by ").append(orderBy);
            }
        } else {
            // On this path rebuildUnionFilters produced a single array, or union mode is off, so
            // only the last array is used.
            QFilter[] filterArray = unionFiltersArray.get(unionFiltersArray.size() - 1);
            sql.append(constructSqlQuery(filterArray, selectSQL, orderBy));
        }
        // A white-list hit returns the select text with an always-false condition, which yields no
        // rows whatever the filters are.
        if (isHitWhite) { // 如果命中白名单，返回的sql一定是无结果的sql, 前面select部分不变
            StringBuilder sql2 = new StringBuilder();
            sql2.append(selectSQL).append(" where 1 != 1 ");
            return sql2;
        } else{
            return sql;
        }
    }

    /**
     * Lower-cases the body, keeps the text before the first " from ", and splits it on commas.
     * Each item keeps only what follows " as " when present. "a.fid as id$, b.fname as name$ from
     * t" gives "id$,name$".
     */
    private String buildSelectAliasesSql(String basicSQL) {
        String lowerCase = basicSQL.toLowerCase(Locale.ROOT);
        String[] selectListFrom = lowerCase.split(" from ");

        String[] allField = selectListFrom[0].split(",");
        StringBuilder aliasSqlBuilder = new StringBuilder();
        for (int i = 0; i < allField.length; i++) {
            String field = allField[i];
            String[] split = field.split(" as ");
            if (split.length == 2) {
                aliasSqlBuilder.append(split[1]);
            } else {
                aliasSqlBuilder.append(field);
            }
            if (i < allField.length - 1) {
                aliasSqlBuilder.append(",");
            }
        }
        return aliasSqlBuilder.toString();
    }

    /**
     * Builds one full statement. The filters are copied, turned into where text with temporary
     * tables allowed and recorded in tmpTableSQLOfSyncMap, and the order clause is appended only
     * when non-empty.
     */
    private String constructSqlQuery(QFilter[] filterArray, String selectSQL, StringBuilder orderBy) {
        StringBuilder sql = new StringBuilder();
        QFilter[] filterArrayCopy = copyQFilters(filterArray);

        String whereSql = transferQFilter(filterArrayCopy, true, tmpTableSQLOfSyncMap);
        sql.append(selectSQL).append(" where 1 = 1 ").append(whereSql);
        if (orderBy != null && orderBy.toString().length() > 0) {
            sql.append(" order by ").append(orderBy);
        }
        return sql.toString();
    }

    /**
     * Copies each filter with QFilter.copy and keeps null slots at the same index, so the result
     * has the input's length.
     */
    private QFilter[] copyQFilters(QFilter[] filterArray) {
        QFilter[] filterArrayCopy = new QFilter[filterArray.length];
        for (int j = 0; j < filterArray.length; j++) {
            if (filterArray[j] != null) {
                filterArrayCopy[j] = filterArray[j].copy();
            }
        }
        return filterArrayCopy;
    }

    /**
     * Decides the union split. Only when unionFiltersMap has exactly one entry, no value of 3
     * characters or fewer, and union mode is on, does each filter in that entry become its own
     * array together with the original filters. Values "abcd" and "efgh" give two arrays. Every
     * other case yields one combined array and switches union mode off.
     */
    private void rebuildUnionFilters(List<QFilter[]> unionFiltersArray, QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
        if (unionFiltersMap.size() == 1) {
            boolean bMatchLenShort = false; /*匹配长度较短，改变查询策略，采用TMP TABLE*/
            for (List<QFilter> listValue1 : unionFiltersMap.values()) {
                for(QFilter qfilter : listValue1){
                    Object value = qfilter.getValue();
                    // A short string such as "abc" (length 3) makes the whole query use the
                    // single-statement form.
                    if (value instanceof String && value.toString().length() <= 3){
                        bMatchLenShort = true;
                        break;
                    }
                }
                if (bMatchLenShort)
                    break;
            }
            if (bMatchLenShort || !isUnionSQL) {
                unionFiltersArray.add(ArrayUtils.addAll(flikeQFilters, qFiltersCopy));
                // Also turns off union order text for this and later queries on the instance.
                this.isUnionSQL = false;
            } else {
                for(List<QFilter> listValue2 : unionFiltersMap.values()){
                    for(QFilter qfilter : listValue2){
                        QFilter[] temp = new QFilter[1];
                        temp[0] = qfilter;
                        unionFiltersArray.add(ArrayUtils.addAll(temp, qFiltersCopy));
                    }
                }
            }
        } else {
            // Zero or several map entries: one statement with all fuzzy and original filters.
            unionFiltersArray.add(ArrayUtils.addAll(flikeQFilters, qFiltersCopy));
            this.isUnionSQL = false;
        }
    }

    /**
     * Adds to joinRelations every relation of the entity type whose related entity number equals
     * this join's alias. When relationMap holds that alias, a copy with the extra conditions is
     * added instead, so the stored relation's condition list is not extended.
     */
    private void handleJoinRelations(QueryEntityInfo queryEntityInfo, JoinEntity joinEntity, List<QuerySourceJoinRelation> joinRelations, Map<String, List<QFilter>> relationMap) {
        queryEntityInfo.getQueryEntityType().getJoinRelations().forEach(joinRelation -> {
            if (joinEntity.getAlias().equals(joinRelation.getRelEntityNumber())) {
                if (null != relationMap
                        && relationMap.containsKey(joinEntity.getAlias())) {
                    QuerySourceJoinRelation relation = copyJoinRelation(joinRelation);
                    List<QFilter> qFilterList = relationMap.get(joinEntity.getAlias());
                    qFilter2QSConditionRow(qFilterList).forEach(relation::addCondition);
                    joinRelations.add(relation);
                } else {
                    joinRelations.add(joinRelation);
                }
            }
        });
    }

    /**
     * 获取全部主键ID
     *
     * @param queryEntityType
     * @param qFilters
     * @param orderBys
     * @param start
     * @param limit
     * @return List<Object>主键列表
     */
    public List<Object> queryAllPk(QueryEntityType queryEntityType,
                                   QFilter[] qFilters,
                                   String orderBys,
                                   int start,
                                   int limit,
                                   Map<String, List<QFilter>> relationMap) {
        // Stored for the helpers that read queryEntity, such as transforOrderBy and transQFilter.
        this.queryEntity = queryEntityType;
        try {
            QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityType.getName());
            List<JoinEntity> joinEntities = new ArrayList<>(queryEntityInfo.getQueryEntityType().getJoinEntitys());
            List<QuerySourceJoinRelation> joinRelations = new ArrayList<>(10);
            for (JoinEntity joinEntity : joinEntities) {
                handleJoinRelations(queryEntityInfo, joinEntity, joinRelations, relationMap);
            }
            // Replaces the join relations on the configuration's QueryEntityInfo, so the select
            // text produced below includes the relationMap conditions.
            queryEntityInfo.setJoinRelations(joinRelations);

            // 拷贝查询条件，构建模糊查询参数时会拆分修改条件
            QFilter[] qFiltersCopy = new QFilter[qFilters.length];
            // Copies each filter because building fuzzy filters can split and change them, and the
            // caller's array must stay intact.
            for (int i = 0; i < qFilters.length; ++i) {
                if (qFilters[i] != null) {
                    qFiltersCopy[i] = qFilters[i].copy();
                }
            }

            // Also refills unionFiltersMap, which rebuildUnionFilters reads inside buildSQL.
            QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy, isFullUnion, queryEntityType, searchType);
            QFilter[] newOriginFilters = ArrayUtils.addAll(flikeQFilters, qFiltersCopy);
            newOriginFilters = Arrays.stream(newOriginFilters).filter(Objects::nonNull).toArray(QFilter[]::new);

            StringBuilder orderBy = new StringBuilder();
            // buildOrderByProperty registers each order table with addUnIgnoreTable during this
            // call, before the select text is requested. buildSQL later derives the order text
            // again from orderBys.
            transforOrderBy(orderBys, orderBy,isUnionSQL);

            String queryEntityName = queryEntityType.getName();
            // 拷贝后遍历，然后获取查询条件涉及的表
            QFilter[] ignoreTableFilter = copyQFilters(newOriginFilters);
            // Runs on yet another copy, and its where text is discarded. It runs before
            // getOnlyMainPKSqlStr is called.
            transferQFilter(ignoreTableFilter, false, null);
            String selectSQL = ksqlConfig.getOnlyMainPKSqlStr(queryEntityName);
            StringBuilder sql = buildSQL(selectSQL, flikeQFilters, qFiltersCopy, orderBys);
            String orignSql = sql.toString();
            // The LinkedHashSet keeps keys in first-seen order and drops repeats caused by joins
            // or union subqueries.
            Set<Object> allPkSet = Sets.newLinkedHashSetWithExpectedSize(16);

            // 优化SQL前临时替换多语言占位符#{flocalid}
            orignSql = orignSql.replaceAll("#\\{flocalid}", "'_XXXflocalidXXX_'");

            LOGGER.info("KSQL queryAllPk, orignSql:{}", orignSql);
            // The language placeholder is swapped for a quoted marker before optimize and restored
            // afterwards, so the placeholder text does not pass through the optimizer.
            String optimizeSql = KSqlUtil.optimize(orignSql);
            /*#{flocalid}：多语言占位符号，存在后续转换操作*/
            if(start >= 0 && limit > 0){
                // 使用正则表达式匹配第一个 "select" 不区分大小写
                String regex = "(?i)select";
                // Paging applies only when start >= 0 and limit > 0. The first "select", matched
                // case-insensitively, becomes "SELECT TOP limit,start": start 20 and limit 10 give
                // "SELECT TOP 10,20 ".
                Pattern pattern = Pattern.compile(regex);

                // 创建 Matcher 对象
                Matcher matcher = pattern.matcher(sql);

                // 替换第一次出现的 "select"
                optimizeSql = matcher.replaceFirst("SELECT TOP "+limit+',' + start + " ");
            }
            // 恢复多语言占位符
            optimizeSql = optimizeSql.replaceAll("'_XXXflocalidXXX_'", "#\\{flocalid}");

            LOGGER.info("KSQL queryAllPk, optimizeSql:{}", optimizeSql);
            // Parameters are read before the placeholders are rewritten, the same order as in
            // countByKsql and getResult.
            Object[] params = KsqlMultiLangUtil.getSQLParams(optimizeSql);
            optimizeSql = KsqlMultiLangUtil.localTransPlaceholder(optimizeSql);
            LOGGER.info("KSQL queryAllPk exec sql:{}, param:{}", optimizeSql, params);
            // The key's property type decides whether column "id$" is read as a string or as a
            // long.
            boolean isVarchar = queryEntityType.getPrimaryKey().getPropertyType() == String.class;

            HRDBUtil.query(ksqlConfig.getDBRoute(queryEntityName), optimizeSql, params, (ResultSetHandler<Void>) rs -> {
                while (rs.next()) {
                    if (isVarchar){
                        allPkSet.add(rs.getString("id$"));
                    } else{
                        allPkSet.add(rs.getLong("id$"));
                    }
                }
                return null;
            });
            // Returns a new list in result order.
            return new ArrayList<>(allPkSet);
        } catch (Exception exception) {
            LOGGER.error("KSQL queryAllPk error ", exception);
        } finally {
            // Temp tables from buildSQL are closed whether the query succeeded or threw.
            closePKTempTable(tmpTableSQLOfSyncMap);
        }
        // Reached only after an exception. Callers treat this null as no keys.
        return null;
    }
    /**
     * Same query without extra join-on conditions.
     */
    public List<Object> queryAllPk(QueryEntityType queryEntityType,
                                   QFilter[] qFilters,
                                   String orderBys,
                                   int start,
                                   int limit) {
        return queryAllPk(queryEntityType, qFilters, orderBys,start, limit, null);
    }
    /**
     * @param queryEntityType
     * @param returnEntityType
     * @param queryFields
     * @param qFilters
     * @param orderBys         排序字段，支持多个，中间用逗号分割，每个字段后的排序方式可选asc desc（升序、降序）。eg：字段1 asc，字段2 desc
     * @param isLimitCount
     * @param start
     * @param limit
     */
    public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryEntityType,
                                                                DynamicObjectType returnEntityType, String queryFields,
                                                                QFilter[] qFilters, String orderBys,
                                                                boolean isLimitCount, int start, int limit) {
        // Uses the configuration's join-on relation map for the extra join conditions.
        return queryDynamicObjectCollection(queryEntityType, returnEntityType, queryFields,
                qFilters, orderBys, isLimitCount, start, limit, ksqlConfig.getJoinOnRelationMap());
    }

    /**
     * Moves the sorting join entities to the front in their recorded order. [a, b, c, d] with sort
     * entities [c] becomes [c, a, b, d], so they land in the first group.
     */
    private void sortJoinEntity(List<JoinEntity> temp, List<JoinEntity> sortJoinEntities) {
        // 用于保证排序在一个关联实体种包含升序和降序时，这两个字段同时出现在第一个子查询中
        temp.removeAll(sortJoinEntities);
        temp.addAll(0, sortJoinEntities);
    }

    // 当关联实体过多时执行拆分，然后以id作为匹配条件，将其余子查询的结果合并到第一个子查询的结果中
    private List<List<Map<String, Object>>> getSplitResult(QueryEntityType queryEntityType, QueryEntityInfo queryEntityInfo,
                                                           List<JoinEntity> sortJoinEntities, Map<String, List<QFilter>> relationMap,
                                                           String orderBys, boolean isLimitCount, boolean limitRst, int start, int tmpLimit,
                                                           String queryEntityName, QFilter[] newOriginFilters, QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
        // Group size comes from the number of join entities: 9 joins give groups of 3, and 10 give
        // groups of 4.
        int joinEntitySplitNumber = getJoinEntitySplitNumber(queryEntityType.getJoinEntitys().size());
        int startIdx = -1;
        // Main-entity select fields are limited to those whose alias is among the edit entity's
        // query fields. They are attached only to the first group.
        List<String> editEntitySelectField = queryEntityInfo.getEditEntitySelectField().getQueryFields().stream()
                .map(QueryField::getAlias).collect(Collectors.toList());
        List<QuerySelectField> mainEntitySelectField = queryEntityInfo.getQueryEntityType().getSelectFields().stream()
                .filter(selectField -> editEntitySelectField.contains(selectField.getAlias())).collect(Collectors.toList());
        List<List<Map<String, Object>>> resultList = new ArrayList<>(8);
        List<JoinEntity> temp = new ArrayList<>(queryEntityInfo.getQueryEntityType().getJoinEntitys());
        // 用于保证排序在一个关联实体种包含升序和降序时，这两个字段同时出现在第一个子查询中
        sortJoinEntity(temp, sortJoinEntities);
        // 处理需要排序的关联实体
        if (CollectionUtils.isNotEmpty(sortJoinEntities) && joinEntitySplitNumber < sortJoinEntities.size()) {
            joinEntitySplitNumber = sortJoinEntities.size();
        }

        int joinEntitySize = temp.size();
        for (int i = 0; i < joinEntitySize; i++) {
            // A group ends when i+1 is a multiple of the size or at the last entity. With 10 joins
            // and size 4, the groups are 0-3, 4-7 and 8-9.
            if ((i + 1) % joinEntitySplitNumber == 0 || i == joinEntitySize - 1) {
                List<JoinEntity> joinEntitys = new ArrayList<>(temp.subList(startIdx + 1, i + 1));
                List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
                List<QuerySelectField> selectFields = new ArrayList<>();
                // True only for the first group, which keeps the main fields and the order text.
                // Later groups run with empty order text.
                if (i + 1 == joinEntitySplitNumber) {
                    selectFields.addAll(mainEntitySelectField);
                } else {
                    // 单据排序字段只能在第一个子查询中，为了保证排序查询的联动原则，不在其它子查询中生成排序语句，只按正常PK出现的次数排序即可
                    orderBys = "";
                }
                // Collects the group's relations, and each select field whose alias starts with
                // the join alias and a dot.
                for (JoinEntity joinEntity : joinEntitys) {
                    handleJoinRelations(queryEntityInfo, joinEntity, joinRelations, relationMap);

                    boolean hasSelectFields = false;
                    for (QuerySelectField selectField : queryEntityInfo.getQueryEntityType().getSelectFields()) {
                        if (selectField.getAlias().startsWith(joinEntity.getAlias() + ".")) {
                            selectFields.add(selectField);
                            hasSelectFields = true;
                        }
                    }
                    // A join entity with no selected field still gets its id selected, so it keeps
                    // a column in the statement.
                    if (!hasSelectFields) {
                        QuerySelectField selectField = new QuerySelectField();
                        selectField.setAlias(joinEntity.getAlias() + ".id");
                        selectField.setDisplayName(joinEntity.getDisplayName());
                        selectFields.add(selectField);
                    }
                }
                // The shared QueryEntityInfo is switched to this group's joins, relations and
                // fields before getResult builds the SQL.
                queryEntityInfo.setJoinEntitys(joinEntitys);
                queryEntityInfo.setJoinRelations(joinRelations);
                queryEntityInfo.setSelectFields(selectFields);
                // Each group is queried with the same filters and paging. limitRst is false after
                // a PKSQL key lookup, so no group is paged again.
                resultList.add(getResult(
                        orderBys, isLimitCount, limitRst, start, tmpLimit, queryEntityName, newOriginFilters, flikeQFilters, qFiltersCopy)
                );
                // Everything set for the group is cleared, including the configuration's join
                // settings, so the next group starts empty.
                queryEntityInfo.getJoinEntitys().clear();
                queryEntityInfo.getJoinRelations().clear();
                queryEntityInfo.getSelectFields().clear();
                queryEntityInfo.setJoinEntitySelectField(null);
                queryEntityInfo.setEditEntitySelectField(null);
                ksqlConfig.clearJoinConfig();

                startIdx = i;
            }
        }
        // Merges into the first group's rows. Each row takes the columns of the row with the same
        // "id" string from every later group. The first group's order and row set are kept, and
        // ids found only in later groups are dropped.
        int resultSize = resultList.get(0).size();
        Map<Integer, Map<String, Map<String, Object>>> allMap = new HashMap<>();
        for (int j = 0; j < resultSize; j++) {
            Map<String, Object> tempMap = resultList.get(0).get(j);
            for (int i = 1; i < resultList.size(); i++) {
                Map<String, Map<String, Object>> resultMap;
                if (allMap.containsKey(i)) {
                    resultMap = allMap.get(i);
                } else {
                    // Each later group is indexed by id once and cached in allMap. For duplicate
                    // ids the first row wins.
                    resultMap = resultList.get(i).stream()
                            .collect(Collectors.toMap(map -> String.valueOf(map.get("id")), map -> map, (x, y) -> x));
                    allMap.put(i, resultMap);
                }
                if (resultMap.containsKey(String.valueOf(tempMap.get("id")))) {
                    tempMap.putAll(resultMap.get(String.valueOf(tempMap.get("id"))));
                }
            }
        }
        // The rows of element 0 have been extended in place, and the caller reads only that
        // element.
        return resultList;
    }

    /**
     * A null array becomes an empty one, and null entries are dropped, so later length and
     * allMatch checks see real filters only.
     */
    private QFilter[] adaptiveQFilter(QFilter[] qFilters){
        if (qFilters == null) {
            return new QFilter[0];
        }
        List<QFilter> qFilterList = new ArrayList<>(qFilters.length);
        for (QFilter qFilter : qFilters) {
            if(qFilter != null){
              qFilterList.add(qFilter);
            }
        }
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * 直接查询QueryEntityType获取DynamicObjectCollection
     * 提供给子类调用使用；
     *
     * @param queryEntityType
     * @param returnEntityType
     * @param queryFields
     * @param qFilters
     * @param orderBys         排序字段，支持多个，中间用逗号分割，每个字段后的排序方式可选asc desc（升序、降序）。eg：字段1 asc，字段2 desc
     * @param isLimitCount
     * @param start
     * @param limit
     */
    public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryEntityType,
                                                                DynamicObjectType returnEntityType, String queryFields,
                                                                QFilter[] qFilters, String orderBys,
                                                                boolean isLimitCount, int start, int limit,
                                                                Map<String, List<QFilter>> relationMap) {
        this.queryEntity = queryEntityType;
        // From here on the array holds no null entries.
        qFilters = adaptiveQFilter(qFilters);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(returnEntityType, null);
        try {
            // PKSQL模式下如果查询条件不全是id，先查出主键，再按主键查询
            boolean limitRst = true; //限制查询结果，如果经过第一次Id数量筛选，则不再进行第二次截取
            // PKSQL mode with no filters, or with any filter that is not id-only, runs in two
            // phases. A filter on "name" first yields the keys, and the keys then drive the main
            // query.
            if(querySQLType.equalsIgnoreCase(PKSQL) && (qFilters.length == 0 || !Arrays.stream(qFilters).allMatch(this::qFilterOnlyID))) {
                final List<Object> pkIds = queryAllPk(queryEntityType, qFilters, orderBys, start, limit, relationMap);
                if (CollectionUtils.isEmpty(pkIds)) {
                    // No keys, including the null that a failed key query returns, gives an
                    // always-false filter, so the main query returns nothing.
                    qFilters = new QFilter[] {QFilter.of("1!=1")};
                } else {
                    // The key page becomes a single "in" filter on the primary key's name.
                    qFilters = new QFilter[] {new QFilter(queryEntityType.getPrimaryKey().getName(), "in", pkIds)};
                }
                // Paging was already applied when the keys were read, so getResult later uses the
                // unpaged select text.
                limitRst = false;
            }
            QFilter[] qFiltersCopy = copyQFilters(qFilters);
            // Refills unionFiltersMap for the filters now in use, which may be just the key
            // filter.
            QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy, isFullUnion, queryEntityType, searchType);
            QFilter[] newOriginFilters = Arrays.stream(ArrayUtils.addAll(flikeQFilters, qFiltersCopy))
                 .filter(Objects::nonNull).toArray(QFilter[]::new);

            List<JoinEntity> sortJoinEntities = new ArrayList<>(5);
            StringBuilder orderBy = new StringBuilder();
            // Collects the sorting join entities that needSeparate and getSplitResult use. The
            // order text built here is not passed on, because getResult rebuilds it from orderBys.
            transforOrderBy(orderBys, orderBy, isUnionSQL, sortJoinEntities);
            // 关联实体较多且过滤条件只包含id时，拆分关联实体分批查询后合并结果
            String queryEntityName = queryEntityType.getName();
            QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityName);
            List<Map<String, Object>> result;
            // Splitting applies only with many join entities, id-only filters and few sorting
            // joins.
            if (needSeparate(queryEntityType, qFiltersCopy, sortJoinEntities)) {
                List<List<Map<String, Object>>> resultList = getSplitResult(
                        queryEntityType,
                        queryEntityInfo,
                        sortJoinEntities,
                        relationMap,
                        orderBys,
                        isLimitCount,
                        limitRst,
                        start,
                        limit,
                        queryEntityName,
                        newOriginFilters,
                        flikeQFilters,
                        qFiltersCopy
                );
                result = resultList.get(0);
            } else {
                // Single-statement path: relations for all join entities, with relationMap
                // conditions added, are set before the query.
                List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
                List<JoinEntity> joinEntityList = queryEntityInfo.getQueryEntityType().getJoinEntitys();
                for (JoinEntity joinEntity : joinEntityList) {
                    handleJoinRelations(queryEntityInfo, joinEntity, joinRelations, relationMap);
                }
                queryEntityInfo.setJoinRelations(joinRelations);
                result = getResult(orderBys, isLimitCount, limitRst, start, limit, queryEntityName, newOriginFilters, flikeQFilters,qFiltersCopy);
            }
            // 结果转成DynamicObjectCollection
            ListProviderDynamicObjCollectionUtil collectionUtil = new ListProviderDynamicObjCollectionUtil(queryFields, queryEntityType);
            collectionUtil.setReloadMultiLangField(true);
            // Rows are turned into objects of returnEntityType, with multi-language fields
            // reloaded, and added to the prepared collection.
            return collectionUtil.createDynamicObjectCollection(result, start, dynamicObjectCollection, returnEntityType);
        } catch (Exception exception) {
            // Any failure is logged, and the empty collection created at the start is returned.
            LOGGER.error("KSQL queryDynamicObjectCollection error ", exception);
        } finally {
            closePKTempTable(tmpTableSQLOfSyncMap);
        }
        return dynamicObjectCollection;
    }

    /**
     * Builds a new relation with the same id, join type, entity numbers and existing condition
     * rows. Later addCondition calls then change only the copy's list.
     */
    private QuerySourceJoinRelation copyJoinRelation(QuerySourceJoinRelation joinRelation) {
        QuerySourceJoinRelation relation = new QuerySourceJoinRelation();
        relation.setId(joinRelation.getId());
        relation.setJoinType(joinRelation.getJoinType());
        relation.setEntityNumber(joinRelation.getEntityNumber());
        relation.setRelEntityNumber(joinRelation.getRelEntityNumber());
        joinRelation.getCondition().forEach(relation::addCondition);
        return relation;
    }

    /**
     * Each filter becomes a row "property operator value" linked by AND, and nested filters are
     * flattened into further rows in depth order. Every row carries "AND".
     */
    private List<QSConditionRow> qFilter2QSConditionRow(List<QFilter> qFilterList) {
        List<QSConditionRow> rowList = new ArrayList<>(qFilterList.size());
        for (QFilter qFilter : qFilterList) {
            QSConditionRow row = new QSConditionRow();
            QSIdentifierExpr left = new QSIdentifierExpr();
            left.setExpr(qFilter.getProperty());
            row.setLeftItem(left);
            row.setCompareOp(qFilter.getCP());
            QSIdentifierExpr right = new QSIdentifierExpr();
            right.setExpr(QFilterUtilHR.parametertoString(qFilter.getValue()));
            row.setRightItem(right);
            row.setLogicOp("AND");
            rowList.add(row);

            List<QFilter.QFilterNest> nests = qFilter.getNests(false);
            if (CollectionUtils.isNotEmpty(nests)) {
                for (QFilter.QFilterNest QFilterNest : nests) {
                    rowList.addAll(qFilter2QSConditionRow(Collections.singletonList(QFilterNest.getFilter())));
                }
            }
        }
        return rowList;
    }

    /**
     * Up to 4 joins form one group. Up to 8 are halved, so 7 gives 4. Above that the size is 3
     * when dividing by 3 and by 4 gives the same group count, otherwise 4: 9 gives 3, and 10 gives
     * 4.
     */
    private int getJoinEntitySplitNumber(int size) {
        if (size <= maxJoinEntitySplitNum) {
            return size;
        }
        if (size <= 2 * maxJoinEntitySplitNum) {
            return ceil(size, 2);
        }
        return ceil(size, maxJoinEntitySplitNum) == ceil(size, maxJoinEntitySplitNum - 1) ?
                maxJoinEntitySplitNum - 1 : maxJoinEntitySplitNum;
    }

    /**
     * Integer ceiling: ceil(7, 2) is 4 and ceil(8, 2) is 4.
     */
    private int ceil(int a, int b) {
        return (int) Math.ceil(a * 1.0 / b);
    }

    /**
     * Overload that always allows paging.
     */
    private List<Map<String, Object>> getResult(String orderBys, boolean isLimitCount, int start, int tmpLimit, String queryEntityName, QFilter[] newOriginFilters,
                                                QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
        return getResult(orderBys, isLimitCount, true, start, tmpLimit, queryEntityName, newOriginFilters, flikeQFilters, qFiltersCopy);
    }

    /**
     * @param orderBys        排序字段，支持多个，中间用逗号分割，每个字段后的排序方式可选asc desc（升序、降序）。eg：字段1 asc，字段2 desc
     * @param isLimitCount    true - 表示需要根据分页参数取指定范围的结果；false - 表示获取所有匹配的记录
     * @param start           分页起始位置，一般情况下从0开始
     * @param tmpLimit        每页行数
     * @param queryEntityName 查询实体名
     * @param newOriginFilters 查询过滤条件
     * @param flikeQFilters
     * @param qFiltersCopy
     * */
    private List<Map<String, Object>> getResult(String orderBys, boolean isLimitCount, boolean limitRst, int start, int tmpLimit, String queryEntityName,
                                                QFilter[] newOriginFilters, QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
        // Runs the filter transformation before the select text is requested, in the same order as
        // queryAllPk. Its where text is not used here, because buildSQL builds the real one.
        transferQFilter(newOriginFilters, false, null);
        // Paged select text only when both flags are set. After a PKSQL key lookup, limitRst is
        // false and every matching row is read.
        String selectSQL = limitRst && isLimitCount ? ksqlConfig.getSqlStr(tmpLimit, start) : ksqlConfig.getSqlStr();
        StringBuilder sql = buildSQL(selectSQL, flikeQFilters, qFiltersCopy, orderBys);
        // Parameters are collected before placeholders are rewritten, and the rewritten text is
        // what queryDB runs.
        Object[] params = KsqlMultiLangUtil.getSQLParams(sql.toString());
        sql = new StringBuilder(KsqlMultiLangUtil.localTransPlaceholder(sql.toString()));
        return queryDB(queryEntityName, sql, params);
    }

    /**
     * @Description KSQL模式下查询单据列表（包括全量查询，分页查询过滤）
     * @param queryBuilder
     * @param start
     */
    private DynamicObjectCollection queryCollection(QueryBuilder queryBuilder, int start) {
        // Stores the builder's entity as the current queryEntity, which later helpers rely on.
        queryEntity = (QueryEntityType) queryBuilder.getEntityType();
        QFilter[] qFilters = queryBuilder.getFilters();
        String listSelectFields = getListSelectFields();
        DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
        // 处理自定义查询字段和查询基础字段的差集
        String customSelectedFields = getSubCustomFieldsString(listSelectFields, ksqlConfig.getCustomSelectedFields());
        listSelectFields = appendCustomSelectedFields(listSelectFields, customSelectedFields);
        QueryEntityTypeUtil queryEntityUtil = new QueryEntityTypeUtil(queryEntity, listSelectFields);
        queryEntityUtil.tryRegisterJoinPk(returnEntityType);  //注册关联实体的主键
        // The added custom fields must also exist on the return type before rows are converted
        // into it.
        registerCustomSelectedProperty(returnEntityType, queryEntityUtil, customSelectedFields);
        DynamicObjectCollection collection = queryDynamicObjectCollection(queryEntity, returnEntityType,
                listSelectFields, qFilters, queryBuilder.getOrderBys(), true, start, queryBuilder.getLimit());
        // The collection is also stored on the provider's query result.
        getQueryResult().setCollection(collection);

        return collection;
    }

    //获取列表查询字段
    private String getListSelectFields() {
        // The list's field names in display order, joined by commas.
        List<ListField> listFields = getListFields();
        return listFields.stream().map(ListField::getFieldName).collect(Collectors.joining(","));
    }

    /**
     * Closes every temporary table in the map and then empties it, so the shared map can be
     * reused. A null map is ignored.
     */
    private void closePKTempTable(Map<String, PKTempTable> tmpTableMap) {
        if (tmpTableMap != null) {
            for (Map.Entry<String, PKTempTable> entry : tmpTableMap.entrySet()) {
                LOGGER.info("HR queryentity query close tmptable:{}", entry.getKey());
                entry.getValue().close();
            }
            tmpTableMap.clear();
        }
    }

    /**
     * @Description 根据ksql执行结果设置行值。
     * @param entityName
     * @param sql
     * @param params
     * @return
     */
    private List<Map<String, Object>> queryDB(String entityName, StringBuilder sql, Object[] params) {
        List<Map<String, Object>> listDB = Lists.newArrayListWithCapacity(16);
        // Reads every row into a map. Keys come from the configuration's property map, and values
        // are taken from the matching "$"-style columns.
        HRDBUtil.query(ksqlConfig.getDBRoute(entityName), sql.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                // Column types are indexed by lower-cased label, because row lookups below use
                // lower-cased names.
                Map<String, Integer> columnDataTypeMap = new HashMap<>(16);
                int columnCount = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= columnCount; i++) {
                    int columnType = rs.getMetaData().getColumnType(i);
                    String columnName = rs.getMetaData().getColumnLabel(i);
                    if (!HRStringUtils.equals(rs.getMetaData().getColumnLabel(i), rs.getMetaData().getColumnName(i))){
                        // 列标签与列名不一致时不做处理
                    }
                    columnDataTypeMap.put(columnName.toLowerCase(), columnType);
                }
                StringBuilder stringBuilder = new StringBuilder(System.lineSeparator());
                for (Map.Entry<String,Integer> entry : columnDataTypeMap.entrySet()) {
                    stringBuilder.append("key = ").append(entry.getKey() == null ? "'null'" : entry.getKey()).append(", value = ").append(entry.getValue() == null ? "'null'" : entry.getValue().toString()).append(System.lineSeparator());
                }
                Map<String, String> columnNameMappingMap = new HashMap<>(16);
                // Each property map entry k to v becomes v to k with dots replaced by "$" and a
                // trailing "$". For k "org.name" the column read is "org$name$", and the row key
                // is v.
                for (Map.Entry<String, Object> baseMap : ksqlConfig.getPropMap(entityName).entrySet()) {
                    columnNameMappingMap.put((String) baseMap.getValue(), baseMap.getKey().replace('.', '$') + "$");
                }
                stringBuilder = new StringBuilder(System.lineSeparator());
                for (Map.Entry<String,String> entry : columnNameMappingMap.entrySet()) {
                    stringBuilder.append("key = ").append(entry.getKey() == null ? "'null'" : entry.getKey()).append(", value = ").append(entry.getValue() == null ? "'null'" : entry.getValue()).append(System.lineSeparator());
                }
                while (rs.next()) {
                    Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(16);
                    for (Map.Entry<String, String> baseMap : columnNameMappingMap.entrySet()) {
                        //sql server转小写转的彻底，(联表查询pk$ ->> PK$)
                        String columnName = baseMap.getValue().toLowerCase();
                        if (columnDataTypeMap.get(columnName) != null) {
                            // Timestamp columns keep their type. Any other column, or one missing
                            // from the metadata, is read as a string by name.
                            if (columnDataTypeMap.get(columnName) == Types.TIMESTAMP) {
                                tempMap.put(baseMap.getKey(), rs.getTimestamp(columnName));
                            } else {
                                tempMap.put(baseMap.getKey(), rs.getString(columnName));
                            }
                        } else {
                            tempMap.put(baseMap.getKey(), rs.getString(columnName));
                        }
                    }
                    // One map per row, in result-set order.
                    listDB.add(tempMap);
                }
                return null;
            }
        });
        return listDB;
    }

    /**
     * @Description 根据filter获取sql的where部分。
     * @param oriFilters
     * @param bTmpTable
     * @return java.lang.String
     */
    protected String transferQFilter(QFilter[] oriFilters, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap) {
        // Translates the filters into KSQL form and then into where text, creating temporary
        // tables only when bTmpTable is true.
        QFilter[] filters = transQFilter(oriFilters);
        return qFilterToString(filters, bTmpTable, tmpTableMap);
    }

    private String qFilterToString(QFilter[] filters, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap) {
        // When temp tables are enabled, the tables the builder creates are recorded in tmpTableMap
        // so the caller can close them.
        final CriteriaBuilder criteriaBuilder = new CriteriaBuilder(filters, ksqlConfig.getDBRoute(queryEntity.getName()), bTmpTable, tmpTableMap);
        criteriaBuilder.setTmpTableThresh(tmpTableThresh);
        return criteriaBuilder.qFilterToString();
    }
    /**
     * Works on a copy and translates each non-null filter with QFilterKSQLTransFunction for the
     * current entity. Null slots stay null.
     */
    private QFilter[] transQFilter(QFilter[] oriFilters) {
        QFilter[] filters = copyQFilters(oriFilters);
        QFilterKSQLTransFunction sqltf = new QFilterKSQLTransFunction(queryEntity, ksqlConfig);
        int n = filters.length;
        for (int i = 0; i < n; i++) {
            if (filters[i] != null)
                filters[i] = filters[i].trans(sqltf);
        }
        return filters;
    }

    /**
     * 判断过滤条件（含嵌套条件）是否只包含id字段，id集合过大时视为不满足
     *
     * @param qFilter
     * @return
     */
    private boolean  qFilterOnlyID(QFilter qFilter) {
        // A null filter, or one with empty text, is never id-only.
        if (null == qFilter || HRStringUtils.isEmpty(qFilter.toString()) ) {
            LOGGER.info("query exists null");
            return false;
        }
        // A "1 = 1" filter only carries nested conditions. It counts as id-only only if it has
        // nests and each of them is id-only.
        if (qFilter.toString().equals("1 = 1")) {
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if (CollectionUtils.isEmpty(nests)) {
                LOGGER.info("query separate qFilterOnlyID false only 1 = 1");
                return false;
            }
            return nests.stream().allMatch(nest -> qFilterOnlyID(nest.getFilter()));
        }
        // The property name "id" is matched case-insensitively.
        if (!qFilter.getProperty().equalsIgnoreCase("id")) {
            LOGGER.info("query separate qFilterOnlyID false");
            return false;
        }
        Object qFilterValue = qFilter.getValue();
        if (qFilterValue instanceof Collection) {
            Collection qFilterColl = (Collection) qFilterValue;
            // Large id lists disqualify the filter. At the default threshold of 10000, 50000 or
            // more values fail.
            if (qFilterColl.size() >= tmpTableThresh * 5) {
                LOGGER.info("query separate qFilterOnlyID false id too big");
                return false;
            }
        }
        // Any nested condition must also be id-only, checked recursively.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (CollectionUtils.isEmpty(nests)) {
            return true;
        }
        return nests.stream().allMatch(nest -> qFilterOnlyID(nest.getFilter()));
    }

    /**
     * 关联实体数量达到阈值、条件只包含id且排序涉及的关联实体较少时，需要拆分关联实体分批查询
     */
    private boolean needSeparate(QueryEntityType queryEntityType, QFilter[] qFiltersCopy, List<JoinEntity> sortJoinEntities) {
        // With 8 join entities, only "id in" filters and one sorting join, this returns true. An
        // empty filter array always returns false.
        boolean separate = queryEntityType.getJoinEntitys().size() >= separateThreshold;
        return separate && qFiltersCopy.length > 0 && Arrays.stream(qFiltersCopy).allMatch(this::qFilterOnlyID) && sortJoinEntities.size() < separateNum;
    }


    // 追加自定义字段
    private String appendCustomSelectedFields(String listSelectFields, String customSelectedFields){
        // Custom fields are appended after the list fields, separated by one comma.
        if(!HRStringUtils.isEmpty(customSelectedFields)){
            listSelectFields += "," + customSelectedFields;
        }
        return listSelectFields;
    }

    /**
     * 自定义字段差集处理
     * @param listSelectFields
     * @param customSelectedFields
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private String getSubCustomFieldsString(String listSelectFields, String customSelectedFields) {
        // Returning null makes both appendCustomSelectedFields and registerCustomSelectedProperty
        // skip their work.
        if (HRStringUtils.isEmpty(customSelectedFields)) {
            return null;
        }
        // 使用哈希表保存列表字段，加快后面的遍历比对
        Set<String> fieldSet = new HashSet<>(16);
        // Fields are compared as exact strings, so spacing around commas must match for a
        // duplicate to be removed.
        List<String> queryFieldList = Arrays.asList(listSelectFields.split(","));
        fieldSet.addAll(queryFieldList);
        // 处理自定义字段
        List<String> customFieldList = Arrays.stream(customSelectedFields.split(","))
                .filter(field -> !fieldSet.contains(field))
                .collect(Collectors.toList());
        return String.join(",", customFieldList);
    }

    /**
     * 注册自定义查询字段到returnEntityType
     * @param dynamicOjbType
     * @param queryEntityUtil
     * @param customSelectedFields
     */
    @ExcludeFromJacocoGeneratedReport
    private void registerCustomSelectedProperty(DynamicObjectType dynamicOjbType, QueryEntityTypeUtil queryEntityUtil, String customSelectedFields) {
        // Registers each comma-separated custom field on the return type. Null or blank input
        // registers nothing.
        if (customSelectedFields != null && customSelectedFields.trim().length() > 0) {
            String[] fields = customSelectedFields.split(",");
            for (String field : fields) {
                queryEntityUtil.registerProperty(dynamicOjbType, field);
            }
        }
    }

    /**
     * Loads the temp-table threshold and search type from application parameters. Any failure
     * falls back to 10000 and "1", so construction never fails because of this.
     */
    private void initTmpTableThresh() {
        try {
            long orgId = RequestContext.get().getOrgId();
            Map<String, Object> sysConfigMap = null;
            // Parameters are read for the request's org only when it has a positive id.
            if (orgId > 0) {
                LOGGER.info("loadAppParameterFromCache from org:{}", orgId);
                AppParam appParam = new AppParam("15NPDX/GJFOO", orgId);
                sysConfigMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            }

            // When the org has no parameters and is not the HR root org, the root org's parameters
            // are read instead.
            if ((null == sysConfigMap || sysConfigMap.isEmpty()) && orgId != OrgServiceUtil.getHRRootOrgId()) {
                LOGGER.info("loadAppParameterFromCache from root org");
                AppParam appParam = new AppParam("15NPDX/GJFOO", OrgServiceUtil.getHRRootOrgId());
                sysConfigMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            }
            if (null == sysConfigMap || sysConfigMap.isEmpty()) {
                // Thrown into the catch below, which applies both default values.
                throw new KDBizException("sysConfig is Empty");
            }
            Object tmpTbThreshObj = sysConfigMap.get("tmptablethresh");
            if (Objects.isNull(tmpTbThreshObj)) {
                tmpTableThresh = tmpTableThreshDefVal;
            } else {
                // The stored value is cast straight to Integer.
                tmpTableThresh =  (Integer) tmpTbThreshObj;
            }
            Object searchTypeObj = sysConfigMap.get("searchtype");
            if (Objects.isNull(searchTypeObj)) {
                searchType = searchTypeDefVal;
            } else {
                searchType =  (String) searchTypeObj;
            }
            LOGGER.info("initTmpTableThresh: tmpTableThresh:{}, searchType:{}", tmpTableThresh, searchType);
            // A stored zero would disable the threshold, so it is replaced by the default, as is
            // an empty search type.
            if (tmpTableThresh == 0) {
                tmpTableThresh = tmpTableThreshDefVal;
            }
            if (HRStringUtils.isEmpty(searchType)) {
                searchType = searchTypeDefVal;
            }
        } catch (Exception exception) {
            // Both fields are reset to their defaults even if one of them was already read.
            tmpTableThresh = tmpTableThreshDefVal;
            searchType = searchTypeDefVal;
            LOGGER.info("initTmpTableThresh: tmpTableThresh:{}, searchType:{}", tmpTableThresh, searchType);
            LOGGER.warn("loadAppParameterFromCache exception:", exception);
        }
    }

}
