/*
 * Builds an Elasticsearch query for a smart search over a query entity from a list of word
 * configs. Each word config becomes a bool query whose should clauses come from its boost groups.
 * Each boost group turns every entity field it lists into one leaf query, and wraps them in a
 * boosted bool query when there is more than one. Leaf queries switch to the language-specific
 * subfield for multilingual text, and are wrapped in a nested query when the entity is one-to-many
 * for the searched entity type.
 */
package kd.hr.hbp.business.service.smartsearch;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.MuliLangTextProp;
import kd.hr.hbp.common.enums.ESSearchTypeEnum;
import kd.hr.hbp.common.model.smartsearch.SmartSearchBoostGroup;
import kd.hr.hbp.common.model.smartsearch.SmartSearchEntity;
import kd.hr.hbp.common.model.smartsearch.SmartSearchWordConfig;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.search.join.ScoreMode;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class SmartSearchQueryBuilder {

    /**
     * Returns null when no word config is given. A single config yields its own query unchanged.
     * Several configs become should clauses of one bool query, so a hit on any config matches and
     * hits on more configs score higher.
     */
    public static QueryBuilder getQueryBuilder(QueryEntityType dataEntityType, ESSearchTypeEnum searchType, String searchKey, List<SmartSearchWordConfig> wordConfigs){

        if(wordConfigs == null || wordConfigs.isEmpty()){
            return null;
        }
        if(wordConfigs.size() == 1){
            SmartSearchWordConfig wordConfig = wordConfigs.get(0);
            return parseWordConfig(searchType,searchKey,dataEntityType,wordConfig.getBoostGroupList());
        }else{
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            for(SmartSearchWordConfig wordConfig : wordConfigs) {
                QueryBuilder boostQueryBuilder = parseWordConfig(searchType,searchKey,dataEntityType,wordConfig.getBoostGroupList());
                boolQueryBuilder.should(boostQueryBuilder);
            }
            return boolQueryBuilder;
        }
    }

    /**
     * Boost groups whose query comes back null are left out. If every group is skipped, or the
     * list is empty, the result is a bool query with no clauses.
     */
    public static QueryBuilder parseWordConfig(ESSearchTypeEnum searchType, String searchKey, QueryEntityType dataEntityType, List<SmartSearchBoostGroup> boostGroupList){
        BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
        for(SmartSearchBoostGroup smartSearchBoostGroup : boostGroupList){
            QueryBuilder singleQueryBuilder = parseBoostGroup(searchType,searchKey,dataEntityType,smartSearchBoostGroup);
            if(singleQueryBuilder == null) {
                continue;
            }
            boolQueryBuilder.should(singleQueryBuilder);
        }
        return boolQueryBuilder;
    }

    /**
     * The one-to-many entity set is looked up once per group, and one leaf query is built per
     * listed entity in list order. With exactly one leaf, the group's boost is put on that query
     * itself; otherwise it goes on a bool query that holds every leaf as a should clause.
     */
    private static QueryBuilder parseBoostGroup(ESSearchTypeEnum searchType, String searchKey, QueryEntityType dataEntityType, SmartSearchBoostGroup smartSearchBoostGroup) {
        float boostValue = smartSearchBoostGroup.getBoostValue();
        List<SmartSearchEntity> entityList = smartSearchBoostGroup.getEntityList();
        Set<String> oneToManyEntitys = SmartSearchConfigService.getOneToManyEntity(dataEntityType.getName());
        List<QueryBuilder> queryBuilderList = Lists.newArrayListWithCapacity(entityList.size());
        for(SmartSearchEntity smartSearchEntity : entityList){
            // A field of the main entity is addressed by its alias alone. A field of any other
            // entity gets the entity number as a prefix, so entity e1 with field name yields
            // e1.name.
            boolean isMainEntity = dataEntityType.getEntityName().equals(smartSearchEntity.getEntityNumber());
            String fieldStr = smartSearchEntity.getFieldAliasStr();
            if (!isMainEntity) {
                fieldStr = smartSearchEntity.getEntityNumber() + "." + fieldStr;
            }
            QueryBuilder queryBuilder = genSingleEntityQueryBuilder(smartSearchEntity.getEntityNumber(),fieldStr,searchType,searchKey,oneToManyEntitys);
            queryBuilderList.add(queryBuilder);
        }
        if(queryBuilderList.size() == 1){
            return queryBuilderList.get(0).boost(boostValue);
        }else {
            BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
            boolQueryBuilder.boost(boostValue);
            for(QueryBuilder queryBuilder : queryBuilderList){
                boolQueryBuilder.should(queryBuilder);
            }
            return boolQueryBuilder;
        }
    }

    /**
     * 构建单组检索的QueryBuilder
     */

    public static QueryBuilder genSingleEntityQueryBuilder(String entityNumber, String fullFieldStr,
                                                           ESSearchTypeEnum searchType, String searchKey, Set<String> oneToManyEntitys) {
        // 检查字段是否为多语言字段
        IDataEntityProperty fieldProperty = QueryEntityUtil.getFieldProperty(entityNumber, fullFieldStr);
        // A multilingual field is searched in the current request language. For example, name
        // becomes name_l.<lang>, where <lang> is the enum name of that language. Other field types
        // keep the path unchanged.
        if (fieldProperty instanceof MuliLangTextProp) {
            String langStr = RequestContext.get().getLang().name();
            fullFieldStr = fullFieldStr + "_l." + langStr;
        }
        // A non-null path makes buildQueryBuilderBase wrap the base query in a nested query on this
        // entity.
        String  path = oneToManyEntitys.contains(entityNumber) ? entityNumber : null;
        return buildQueryBuilderBase(path, fullFieldStr, searchType, searchKey);
    }

    /**
     * Maps the search type to a match, match-phrase, single-value term or wildcard query on the
     * field. Any other type yields null, and the nesting step is then skipped. A non-blank path
     * wraps the query in a nested query whose parent score is the best score among its nested
     * documents.
     */
    private static QueryBuilder buildQueryBuilderBase(String path, String fieldStr, ESSearchTypeEnum esSearchType, String searchKey){
        Object o = null;
        if (ESSearchTypeEnum.MATCH == esSearchType){
            o = QueryBuilders.matchQuery(fieldStr, searchKey);
        }else if(ESSearchTypeEnum.MATCH_PHRASE == esSearchType){
            o = QueryBuilders.matchPhraseQuery(fieldStr, searchKey);
        }else if(ESSearchTypeEnum.TERMS == esSearchType){
            o = QueryBuilders.termQuery(fieldStr, searchKey);
        }else if(ESSearchTypeEnum.WILDCARD == esSearchType){
            o = QueryBuilders.wildcardQuery(fieldStr, searchKey);
        }
        if (StringUtils.isNotBlank(path) && null != o) {
            o = QueryBuilders.nestedQuery(path, (QueryBuilder)o, ScoreMode.Max);
        }
        return (QueryBuilder)o;
    }
}
