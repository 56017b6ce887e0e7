/*
 * Decides whether the AlgoX optimization applies. For the columns each entity's filters touch, it
 * adds up the stored per-column dimension counts and compares that sum with the context's
 * threshold. The constructor does all the data work once: initDimCount drops parameters without
 * filters, getFilterFieldNames maps each filter property to a table column and marks entities
 * whose filters are empty-valued or negated, and getQFilterDimCount reads the hrptmc_dimcount rows
 * in one query and sums them per entity alias. execute and executeWithParam only read the
 * resulting map and the unable-hit set, so both are fixed after construction.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization.rules;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.algox.optimization.Rule;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;

public class DimCountRule implements Rule<String> {
    private static final Log LOGGER = LogFactory.getLog(DimCountRule.class);
    /**
     * Comparison operators that mark an entity as unable to hit; a filter or nested filter using
     * any of these stops column collection for that entity.
     */
    private static final Set<String> NOT_HIT_FILTER_CP_SET = Sets.newHashSet(
            "not in", "!=", "<>", "not exists", "not ilike", "not like", "is not null");
    private final HRComplexObjContext context;
    /**
     * Shared reader for the hrptmc_dimcount entity, whose rows carry tablename, fieldname and
     * dimcount.
     */
    private static final HRBaseServiceHelper DIM_COUNT_HELPER = new HRBaseServiceHelper("hrptmc_dimcount");
    /**
     * Entity alias to the summed dimension count of its filtered columns; entities with no filters
     * or no matching rows have no entry.
     */
    private final Map<String, Integer> entityAliasToDimCount;
    /**
     * Holds the entity aliases of entities marked unable to hit; executeWithParam checks it with
     * the entity alias.
     */
    private final Set<String> unableHitEntityNumber = Sets.newHashSetWithExpectedSize(16);

    public DimCountRule(HRComplexObjContext context, List<AlgoXFilterRuleParam> params) {
        this.context = context;
        // Field initializers run before this body, so unableHitEntityNumber already exists when
        // initDimCount fills it through getFilterFieldNames.
        this.entityAliasToDimCount = initDimCount(params);
        LOGGER.info("DimCountRule_entityAliasToDimCount_{}",entityAliasToDimCount);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public boolean execute() {
        // 依次判断各实体的维度值,任一超过优化阈值即命中
        Set<Map.Entry<String, Integer>> entrySet = entityAliasToDimCount.entrySet();
        for (Map.Entry<String, Integer> entityAliasToDimCountEntry : entrySet) {
            Integer dimCount = entityAliasToDimCountEntry.getValue();
            // The comparison is strict: with a threshold of 100, a count of 100 does not hit and
            // 101 does. Unlike executeWithParam, this loop does not read the unable-hit set.
            if (dimCount != null && dimCount > context.getAlgoXOptimizedDimCount()) {
                LOGGER.info("DimCountRule_Hit_entityAlias={},dimCount={}",entityAliasToDimCountEntry.getKey(),dimCount);
                return true;
            }
            LOGGER.info("DimCountRule_not_Hit_entityAlias={},dimCount={}",entityAliasToDimCountEntry.getKey(),dimCount);
        }
        return false;
    }

    @Override
    public boolean executeWithParam(String entityAlias) {
        // 被标记为不可命中或无维度值的实体不命中
        if (unableHitEntityNumber.contains(entityAlias)) {
            LOGGER.info("DimCountRule_not_Hit_cause_qFilter_query_EMPTY_entityAlias_{}",entityAlias);
            return false;
        }
        // A null count means the entity had no filters or no dimcount row matched its columns, so
        // it falls through to false.
        Integer dimCount = entityAliasToDimCount.get(entityAlias);
        if (dimCount != null && dimCount > context.getAlgoXOptimizedDimCount()) {
            LOGGER.info("DimCountRule_Hit_entityAlias={},count={}",entityAlias,dimCount);
            return true;
        }
        LOGGER.info("DimCountRule_not_Hit_entityAlias={},dimCount={}",entityAlias,dimCount);
        return false;
    }

    private Map<String, Integer> getQFilterDimCount(List<AlgoXFilterRuleParam> params) {
        // Keys are the MainEntityType alias, used as the table name; if two parameters share a
        // table, the later entity alias overwrites the earlier one and receives the whole sum.
        Map<String, String> tableNameToAliasMap = Maps.newHashMapWithExpectedSize(params.size());
        Map<String, Set<String>> tableNameToFieldNameMap = Maps.newHashMapWithExpectedSize(params.size());
        // Union of column names across all tables, used as the single query's fieldname condition.
        Set<String> dbFieldNames = Sets.newHashSetWithExpectedSize(params.size());
        for (AlgoXFilterRuleParam param : params) {
            // 一次查询各表的实体对象，生成表名与实体别名的对应关系
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(param.getEntityNumber());
            String tableName = dataEntityType.getAlias();
            tableNameToAliasMap.put(tableName, param.getEntityAlias());
            List<QFilter> qFilters = param.getqFilterList();
            Set<String> tableFieldNames = getFilterFieldNames(dataEntityType, param.getEntityAlias(), qFilters);
            dbFieldNames.addAll(tableFieldNames);
            // 实体表名与字段间关系
            tableNameToFieldNameMap.putIfAbsent(tableName, tableFieldNames);
            // On a table's first occurrence, putIfAbsent stores this very set and computeIfPresent
            // adds it to itself, which changes nothing; on later occurrences the new columns are
            // merged into the stored set.
            tableNameToFieldNameMap.computeIfPresent(tableName, (key, value) -> {
                value.addAll(tableFieldNames);
                return value;
            });
        }
        // 构造QFilter(tablename,字段名称)
        QFilter tableNameQFilter = new QFilter("tablename", "in", tableNameToAliasMap.keySet());
        tableNameQFilter.and("fieldname", "in", dbFieldNames);
        String selectFields = "tablename,fieldname,dimcount";
        // 一次查询各实体字段的维度信息
        DynamicObject[] dimCounts = DIM_COUNT_HELPER.queryOriginalArray(selectFields, new QFilter[]{tableNameQFilter});
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(dimCounts.length);
        // 依次处理字段维度,1.字段是否在实体表中;2.实体维度值为其各字段维度值之和
        for (DynamicObject dimCount : dimCounts) {
            String tableName = dimCount.getString("tablename");
            String fieldName = dimCount.getString("fieldname");
            Set<String> fieldNames = tableNameToFieldNameMap.get(tableName);
            // 判断字段是否在某张实体表中,在则取实体别名
            if (fieldNames.contains(fieldName)) {
                String entityAlias = tableNameToAliasMap.get(tableName);
                // Seeding with 0 lets computeIfPresent always find the key, so the first row's
                // count is added to zero.
                countMap.putIfAbsent(entityAlias, 0);
                countMap.computeIfPresent(entityAlias, (key, value) -> {
                    // 维度值追加
                    value = value + dimCount.getInt("dimcount");
                    return value;
                });
            }
        }
        return countMap;
    }

    /**
     * Collects the column aliases referenced by an entity's filters and their nested filters. At
     * the first empty-valued or negated filter, top-level or nested, it records the entity alias
     * in the unable-hit set and stops. Columns gathered before that point are still returned, so
     * the entity still takes part in the count query.
     */
    @ExcludeFromJacocoGeneratedReport
    private Set<String> getFilterFieldNames(MainEntityType dataEntityType, String entityAlias, List<QFilter> qFilters) {
        Set<String> tableFieldNames = Sets.newHashSetWithExpectedSize(16);
        boolean notHit = false;
        for (QFilter qFilter : qFilters) {
            // Set by a negated or empty nested filter, so the outer loop stops before reading the
            // next top-level filter.
            if (notHit) {
                break;
            }
            // 过滤值为空或比较符为否定形式时,该实体标记为不可命中
            if (qFilter.getValue() instanceof QEmptyValue || NOT_HIT_FILTER_CP_SET.contains(qFilter.getCP())) {
                unableHitEntityNumber.add(entityAlias);
                break;
            }
            String propertyAlias = getAliasName(dataEntityType, qFilter.getProperty());
            // Properties that resolve to no column make getAliasName return null and are skipped.
            if (HRStringUtils.isNotEmpty(propertyAlias)) {
                tableFieldNames.add(propertyAlias);
            }
            // 复合过滤器
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter childFilter = nest.getFilter();
                // 子过滤器过滤值为空或比较符为否定形式时,该实体标记为不可命中
                if (childFilter.getValue() instanceof QEmptyValue || NOT_HIT_FILTER_CP_SET.contains(childFilter.getCP())) {
                    unableHitEntityNumber.add(entityAlias);
                    notHit = true;
                    break;
                }
                String nestPropertyAlias = getAliasName(dataEntityType, nest.getFilter().getProperty());
                if (HRStringUtils.isNotEmpty(nestPropertyAlias)) {
                    tableFieldNames.add(nestPropertyAlias);
                }
            }
        }
        return tableFieldNames;
    }

    /**
     * Parameters whose filter list FilterUtils reports as empty are left out, so such entities
     * never get a count. When none remain, the database query is skipped and an empty map is
     * returned.
     */
    private Map<String, Integer> initDimCount(List<AlgoXFilterRuleParam> params) {
        // 维度计算对象集合
        List<AlgoXFilterRuleParam> queryParams = Lists.newArrayListWithExpectedSize(params.size());
        // 存储实体别名与维度值
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(params.size());
        // 无QFilter的实体不参与维度统计
        for (AlgoXFilterRuleParam param : params) {
            if (!FilterUtils.checkQFilterIsEmpty(param.getqFilterList())) {
                queryParams.add(param);
            }
        }
        // 根据QFilter分析保留受影响的维度
        if (!queryParams.isEmpty()) {
            countMap.putAll(getQFilterDimCount(queryParams));
        }
        return countMap;
    }

    /**
     * Maps a filter property path to a column alias. A direct property is tried first, and
     * otherwise the first dot segment. Example: "org.name" returns the alias of the basedata
     * property "org", so it is counted against the referencing column. "entry.field" on an entry
     * property looks up "field" in the entry entity. Only two segments are read, and anything
     * unresolved returns null.
     */
    private String getAliasName(MainEntityType dataEntityType, String propertyName) {
        if (HRStringUtils.isEmpty(propertyName)) {
            return null;
        }
        DynamicProperty property = dataEntityType.getProperty(propertyName);
        if (property != null) {
            return property.getAlias();
        }
        String[] splitArray = propertyName.split("\\.");
        property = dataEntityType.getProperty(splitArray[0]);
        if (property instanceof BasedataProp) {
            return property.getAlias();
        }
        // 分录字段处理
        if (property instanceof EntryProp && splitArray.length > 1) {
            EntityType entityType = dataEntityType.getAllEntities().get(splitArray[0]);
            property = entityType.getProperty(splitArray[1]);
            if (property != null) {
                return property.getAlias();
            }
        }
        return null;
    }
}
