/*
 * Reports a hit when an entity's recorded row count is below the context's optimized-data-count
 * threshold. At construction it picks the entities that have filters and join relations. It then
 * looks up their counts in the hrptmc_dimcount statistics entity and keeps an alias-to-count map.
 * execute hits when any counted entity is below the threshold; executeWithParam tests one alias.
 * An entity with no count row has a null count and never hits.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization.rules;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.algox.optimization.Rule;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据量参数优化规则
 */
public class DataCountRule implements Rule<String> {

    private static final Log LOGGER = LogFactory.getLog(DataCountRule.class);

    /**
     * Used for the threshold, which is read at each check rather than at construction.
     */
    private HRComplexObjContext context;

    /**
     * Shared helper over the statistics entity that holds counts per table and field.
     */
    private static final HRBaseServiceHelper DIM_COUNT_HELPER = new HRBaseServiceHelper("hrptmc_dimcount");

    /**
     * 实体别名-->实体数据量 map
     */
    private final Map<String, Integer> entityAliasToCount;

    public DataCountRule(HRComplexObjContext context, List<AlgoXFilterRuleParam> params) {
        this.context = context;
        // Counts are fetched once here, so a rule instance reflects the statistics at the time it
        // was built.
        this.entityAliasToCount = initCount(params);
        LOGGER.info("DataCountRule_entityAliasToCount_{}",String.valueOf(entityAliasToCount));
    }

    @Override
    public boolean execute() {
        Set<Map.Entry<String, Integer>> entrySet = entityAliasToCount.entrySet();
        // HashMap order is unspecified, so which entity is logged as the hit can vary, but the
        // result does not.
        for (Map.Entry<String, Integer> entityAliasToCountEntry : entrySet) {
            Integer count = entityAliasToCountEntry.getValue();
            // Strict comparison: with a threshold of 10000, a count of 3000 hits and a count of
            // 10000 does not.
            if (count != null && context.getAlgoXOptimizedDataCount() > count) {
                LOGGER.info("DataCountRule_Hit_entityAlias={},count={}",entityAliasToCountEntry.getKey(),count);
                return true;
            }
            LOGGER.info("DataCountRule_not_Hit_entityAlias={},count={}",entityAliasToCountEntry.getKey(),count);
        }
        return false;
    }

    @Override
    public boolean executeWithParam(String entityAlias) {
        // An alias that was not counted returns null and never hits.
        Integer count = entityAliasToCount.get(entityAlias);
        if (count != null && context.getAlgoXOptimizedDataCount() > count) {
            LOGGER.info("DataCountRule_Hit_entityAlias={},count={}",entityAlias,count);
            return true;
        }
        LOGGER.info("DataCountRule_not_Hit_entityAlias={},count={}",entityAlias,count);
        return false;
    }

    /**
     * 获取实体数据量
     * @param entityNumbers 实体numbers
     * @return 实体数据量map,key：entityNumber,value：数据量
     */
    private Map<String,Integer> getDataCount(Collection<String> entityNumbers) {
        // Keyed by the entity's table alias; two entity numbers on the same table keep only the
        // last one.
        Map<String, String> tableToIdMap = Maps.newHashMapWithExpectedSize(entityNumbers.size());
        Map<String, String> tableNameToNumberMap = Maps.newHashMapWithExpectedSize(entityNumbers.size());
        for (String entityNumber : entityNumbers) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            tableNameToNumberMap.put(dataEntityType.getAlias(), entityNumber);
            // Entities without a primary key alias are left out of the query, so they get no
            // count.
            if (HRStringUtils.isNotEmpty(primaryKey.getAlias())) {
                tableToIdMap.put(dataEntityType.getAlias(), primaryKey.getAlias());
            } else {
                LOGGER.warn("DataCountRule_table_{}_primary_key_is_empty", dataEntityType.getAlias());
            }

        }
        QFilter tableNameQFilter = new QFilter("tablename", "in", tableToIdMap.keySet());
        // The filter matches any listed table with any listed key field, so rows pairing one table
        // with another table's key field can come back.
        tableNameQFilter.and("fieldname", "in", Sets.newHashSet(tableToIdMap.values()));
        String selectFields = "tablename,fieldname,dimcount";
        DynamicObject[] countDys = DIM_COUNT_HELPER.queryOriginalArray(selectFields,new QFilter[]{tableNameQFilter});
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(countDys.length);
        for (DynamicObject countDy : countDys) {
            String tableName = countDy.getString("tablename");
            // E.g. table A keyed on fid and table B on fbillid: a row (A, fbillid) passes the
            // query but fails the check below and is dropped.
            String idAlias = tableToIdMap.get(tableName);
            String dbIdAlias = countDy.getString("fieldname");
            // 只取主键字段上统计的数据量
            if(idAlias.equals(dbIdAlias)){
                int count = countDy.getInt("dimcount");
                String entityNumber = tableNameToNumberMap.get(tableName);
                // If several rows match the same table and key field, the last one read wins.
                countMap.put(entityNumber,count);
            }
        }
        return countMap;
    }
    

    private boolean checkNeedQueryDb(AlgoXFilterRuleParam param){
        List<HRComplexObjJoinRelation> joinRelations = param.getJoinRelations();
        // Entities with empty filters or null join relations are not counted, so this rule never
        // hits for them.
        return !FilterUtils.checkQFilterIsEmpty(param.getqFilterList()) && joinRelations != null;
    }

    private Map<String, Integer> initCount(List<AlgoXFilterRuleParam> params) {
        // Keyed by alias, so two aliases of the same entity number each receive the same looked-up
        // count.
        Map<String, String> aliasToNumberMap = Maps.newHashMapWithExpectedSize(params.size());
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(params.size());
        for (AlgoXFilterRuleParam param : params) {
            if (this.checkNeedQueryDb(param)) {
                aliasToNumberMap.put(param.getEntityAlias(), param.getEntityNumber());
            }
        }

        // Skips the query when no entity qualifies, leaving an empty map, so the rule never hits.
        if(!aliasToNumberMap.isEmpty()) {
            Map<String, Integer> entityNumberToCount = getDataCount(aliasToNumberMap.values());
            for (Map.Entry<String, String> entry : aliasToNumberMap.entrySet()) {
                // get returns null for entities missing from the statistics; the null is stored
                // and treated as no hit.
                countMap.put(entry.getKey(), entityNumberToCount.get(entry.getValue()));
            }
        }
        return countMap;
    }


}
