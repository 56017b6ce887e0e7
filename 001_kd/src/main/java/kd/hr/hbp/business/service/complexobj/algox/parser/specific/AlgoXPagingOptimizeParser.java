/*
 * Turns one data partition (a start/limit window over one entity's rows) into per-alias lists of
 * "in" filters that restrict every joined entity to the rows of that page. The constructor builds
 * relationMap and decides whether paging optimization applies, based on the first sort field, then
 * calls init. init queries the partition entity's ids and related field values, walks left through
 * getLeftPagingFilterData and down through addPagingQFilter, and stores each filter in
 * filterByPagingData via putEntityFilterAndMerge. getQFilterByAlias reads filterByPagingData while
 * it is still being filled, so every query is narrowed by the filters already built. Callers then
 * read getEntityPagingFilterList, isEmptyPaging, isCanPagingOptimize and
 * getAlgoXPagingOrderParser.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hbp.common.util.time.CostTimeHelper;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.flink.api.java.tuple.Tuple2;

/**
 * 算法引擎分页优化解析器
 */
public class AlgoXPagingOptimizeParser implements IAlgoXParser {

    private static final Log LOGGER = LogFactory.getLog(AlgoXPagingOptimizeParser.class);

    private static final long serialVersionUID = 2927305119078094621L;

    /**
     * 复杂对象上下文
     */
    private final HRComplexObjContext context;

    /**
     * 算法引擎语法解析结果
     */
    private final AlgoXParser algoXParser;

    /**
     * 数据分片信息
     */
    private final Partition partition;

    /**
     * 算法引擎排序分页解析器：存在排序字段时构建该解析器来获取分页数据
     */
    private AlgoXPagingOrderParser algoXPagingOrderParser;

    /**
     * 数据分片中的主实体元数据：<b>注意不一定与context贯穿的主实体元数据相同</b>
     */
    private MainEntityType realMainEntityType;

    /**
     * 解析筛选出的真实分页数据(按实体别名分组)
     */
    private final Map<String, List<QFilter>> filterByPagingData = Maps.newHashMapWithExpectedSize(16);

    /**
     * 实体别名分组关联关系
     */
    private final Map<String, HRComplexObjJoinRelation> relationMap;

    /**
     * true-分页过滤数据为空
     */
    private boolean isEmptyPaging;

    /**
     * Starts true and is cleared in the constructor in four cases: query scheme "2" with a
     * user-defined sort order, a sort field that needs sync, an exception while checking that, or
     * an order parser whose isAlgoX is true.
     */
    private boolean isCanPagingOptimize = true;

    /**
     * 算法引擎分页优化解析器
     *
     * @param context     复杂对象上下文
     * @param algoXParser 算法引擎语法解析结果
     * @param partition   数据分片数据
     */
    public AlgoXPagingOptimizeParser(HRComplexObjContext context, AlgoXParser algoXParser,
                                     Partition partition) {

        this.context = context;
        this.algoXParser = algoXParser;
        this.partition = partition;

        // 实体别名分组关联数据
        relationMap = context.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        joinRelation -> joinRelation));

        // relationMap, built just above, is keyed by each relation's rel entity alias;
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each rel alias must
        // occur once. Without a first sort field, neither the optimization flag nor the order
        // parser is touched.
        SortFieldInfo firstSortFieldInfo = algoXParser.getFirstSortFieldInfo();
        if (firstSortFieldInfo != null) {
            // Only query scheme "2" looks at the sort order and sync need; other schemes skip
            // straight to building the order parser.
            if ("2".equals(this.context.getQueryScheme())) {
                if (firstSortFieldInfo.getSortord().equals(SortFieldInfo.SORTORD_USER_DEFINED)) {
                    this.isCanPagingOptimize = false;
                } else {
                    String sortFieldAlias = firstSortFieldInfo.getFieldAlias();
                    // If the sort field's entity alias is not a related entity, its metadata is
                    // taken from the context main entity instead.
                    String entityAlias = this.algoXParser.parseAliasReturnEntityAlias(sortFieldAlias);
                    if (!algoXParser.containsRelEntity(entityAlias)) {
                        entityAlias = this.context.getEntityNumber();
                    }
                    MainEntityType entityType = this.algoXParser.getEntityTypeByAlias(entityAlias);
                    try {
                        // Optimization is allowed only when the sort field needs no sync; any
                        // exception from the check disables it rather than failing construction.
                        this.isCanPagingOptimize = !ComplexObjRouteUtil.sortFieldNeedSync(entityType,
                                this.algoXParser.getRealFileNameByAlias(sortFieldAlias));
                    } catch (Exception exception) {
                        this.isCanPagingOptimize = false;
                    }
                }
            }

            // Built for every first sort field, whatever the scheme; a non-null order parser
            // changes both analyzePartitionToQFilter and getQFilterByAlias.
            this.algoXPagingOrderParser = new AlgoXPagingOrderParser(this.algoXParser, this.context);
            if (this.isCanPagingOptimize) {
                // Evaluated only while the flag is still true, so an earlier false is never turned
                // back to true.
                this.isCanPagingOptimize = !this.algoXPagingOrderParser.isAlgoX();
            }
        }

        // Runs last, so context, algoXParser, partition, relationMap and the order parser are
        // already set when the filters are built.
        init();
    }

    @Override
    public final void init() {
        analyzePartitionToQFilter();
    }

    /**
     * 解析该分组对应的数据分片信息，将其转换为对比中的过滤条件
     */
    private void analyzePartitionToQFilter() {
        // A main entity start of -1 means there is no partition window; no filters are built and
        // isEmptyPaging stays false.
        if (partition.getMainEntityStart() == -1) {
            return;
        }
        CostTimeHelper costTimeHelper = CostTimeHelper.create(AlgoXPagingOptimizeParser.class);
        costTimeHelper.nestedStart(false);
        // 数据分片中的主实体 注意不一定与context贯穿的主实体相同
        realMainEntityType = EntityMetadataCache.getDataEntityType(partition.getEntityNumber());
        // 获取数据分片中主实体的排序字段
        SortFieldInfo sortFieldInfo = getRealMainEntitySortField(partition.getEntityAlias());
        // 获取数据分片中主实体需要查询的算法字段信息
        List<AlgoXFieldInfo> selectFieldInfo = getRealMainEntitySelectAlgoXFields();
        // Without any fields to select, no query is made and the result is not marked as empty
        // paging.
        if (selectFieldInfo.isEmpty()) {
            return;
        }
        // The limit asks for one extra row to detect more data, e.g. a limit of 20 queries 21 rows
        // from mainStart.
        int mainStart = partition.getMainEntityStart();

        // 查询出来比偏移多查1条，标注是否还有行数
        int mainLimit = partition.getMainLimit() + 1;

        // 分页排序字段为算法字段、但是数据分片主实体非驱动实体则可以过滤数据为空，需要查出符合条件的真实数据
        if (algoXPagingOrderParser != null &&
                getRealMainEntitySortField(partition.getEntityAlias()) == null) {
            // When sorting is on a field not owned by this entity, offset and limit are dropped
            // (-1, -1), because getQFilterByAlias already restricts the query to the order
            // parser's id window.
            mainStart = -1;
            mainLimit = -1;
        }
        // 根据数据分片信息和过滤条件，获取符合条件的id集合（这里不用考虑不是数据分片归属实体的筛选字段，本类外部会处理）
        // 例如：分页是基于关联B数据的，则特殊处理
        Map<String, Set<Object>> filterData = FilterUtils.getFilterData(
                selectFieldInfo,
                partition.getEntityNumber(),
                getQFilterByAlias(partition.getEntityAlias()),
                mainStart,
                mainLimit, false, sortFieldInfo);

        costTimeHelper.logCost("getPagingFilterData", true, "getPagingFilterData");
        // 分页过滤数据为空时标记为空分页
        if (!filterData.isEmpty()) {
            // Collects aliases that already have paging filters, so addPagingQFilter does not add
            // a second filter to an entity reached twice.
            Set<String> hasQueryEntityAliases = Sets.newHashSetWithExpectedSize(context.getJoinRelationList().size());
            // 处理当前主实体筛选字段及排序字段的过滤条件
            // 真正主实体的id集合过滤条件
            Set<Object> realMainDataIds = filterData.get(realMainEntityType
                    .getPrimaryKey().getName());
            // The ids come from filterData under the primary key name, which
            // getRealMainEntitySelectAlgoXFields ensures is selected.
            putEntityFilterAndMerge(partition.getEntityAlias(), new QFilter(realMainEntityType
                    .getPrimaryKey().getName(), "in", realMainDataIds));
            hasQueryEntityAliases.add(partition.getEntityAlias());

            // When the partition entity is not the context main entity, filters are first carried
            // left toward it, and the data returned from that walk feeds the downward pass.
            if (!partition.getEntityAlias().equals(context.getEntityNumber())) {
                // 获取左实体筛选字段过滤条件
                filterData = getLeftPagingFilterData(partition.getEntityAlias(), filterData, hasQueryEntityAliases);
                costTimeHelper.logCost("getBuMainEntityFilterData", true, "getBuMainEntityFilterData");
            }
            // 根据过滤条件获取并处理其他子实体的筛选字段及排序字段的过滤条件
            addPagingQFilter(context.getEntityNumber(), filterData, hasQueryEntityAliases);
        } else {
            // Empty query results mark the page as empty, and no entity receives a filter.
            isEmptyPaging = true;
            LOGGER.info("getPagingFilterData_is_empty");
        }
        costTimeHelper.logCost("endBuildPagingFilterData", "endBuildPagingFilterData");
    }

    /**
     * 获取主实体筛选字段分页数据
     *
     * @param filterData 过滤条件
     * @return 数据
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Set<Object>> getBuMainEntityFilterData(Map<String, Set<Object>> filterData) {
        Set<Tuple2<String, String>> tuple2Set = algoXParser.relEntityAliasOnRealFileNameSet(partition.getEntityAlias());
        for (Tuple2<String, String> tuple2 : tuple2Set) {
            Set<Object> filterValues = filterData.get(tuple2.f1);
            filterValues.remove(null);
            QFilter qFilter = new QFilter(tuple2.f0, "in", filterValues);
            putEntityFilterAndMerge(context.getEntityNumber(), qFilter);
        }
        List<AlgoXFieldInfo> tempSelectFieldInfo = Lists
                .newArrayListWithExpectedSize(10);
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            if (joinRelation.getRelEntityAlias().equals(partition.getEntityAlias())) {
                continue;
            }
            algoXParser.addTempSelectFieldInfo(joinRelation.getRelEntityAlias(), tempSelectFieldInfo, true);
        }
        if (!tempSelectFieldInfo.isEmpty()) {
            filterData = FilterUtils
                    .getFilterData(tempSelectFieldInfo, context.getEntityNumber(), getQFilterByAlias(context.getEntityNumber()),
                            -1, -1, false, null);
        }
        return filterData;
    }

    /**
     * 获取左实体筛选字段分页数据
     *
     * @param entityAlias 实体标识
     * @param filterData  过滤条件
     * @return 数据
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, Set<Object>> getLeftPagingFilterData(String entityAlias, Map<String, Set<Object>> filterData,
                                                             Set<String> hasQueryEntityAliases) {
        // Finds the relation whose right side is entityAlias; with none, this entity has no left
        // parent and the data is returned unchanged.
        HRComplexObjJoinRelation relation = relationMap.get(entityAlias);
        if (relation == null) {
            return filterData;
        }
        // Each pair is read here as left field f0 and right field f1: values found under f1 in the
        // current data become an "in" filter on f0 of the left entity.
        Set<Tuple2<String, String>> tuple2Set = algoXParser.relEntityAliasOnRealFileNameSet(entityAlias);
        for (Tuple2<String, String> tuple2 : tuple2Set) {
            Set<Object> filterValues = filterData.get(tuple2.f1);
            // Null values are removed from the set in filterData itself, so the "in" filter lists
            // only real values.
            filterValues.remove(null);
            QFilter qFilter = new QFilter(tuple2.f0, "in", filterValues);
            hasQueryEntityAliases.add(relation.getEntityAlias());
            putEntityFilterAndMerge(relation.getEntityAlias(), qFilter);
        }
        List<AlgoXFieldInfo> tempSelectFieldInfo = Lists
                .newArrayListWithExpectedSize(10);
        // The parent's fields are chosen by the relation's right alias when the parent is the
        // context main entity, otherwise by the parent alias.
        if (context.getEntityNumber().equals(relation.getEntityAlias())) {
            algoXParser.addTempSelectFieldInfo(relation.getRelEntityAlias(), tempSelectFieldInfo, true);
        } else {
            algoXParser.addTempSelectFieldInfo(relation.getEntityAlias(), tempSelectFieldInfo, true);
        }
        if (!tempSelectFieldInfo.isEmpty()) {
            // Queries the parent rows with getQFilterByAlias, which now includes the "in" filter
            // just merged for that alias.
            filterData = FilterUtils.getFilterData(tempSelectFieldInfo,
                    relation.getEntityNumber(), getQFilterByAlias(relation.getEntityAlias()));
            // Looks up the parent's own relation; the recursion passes its right alias, which is
            // the parent alias, so the walk climbs one level per call until no relation or no
            // fields remain.
            relation = relationMap.get(relation.getEntityAlias());
            if (relation != null) {
                filterData = getLeftPagingFilterData(relation.getRelEntityAlias(), filterData, hasQueryEntityAliases);
            }
        }
        return filterData;
    }

    /**
     * 获取数据分片中主实体需要查询的算法字段信息
     *
     * @return 算法字段信息
     */
    private List<AlgoXFieldInfo> getRealMainEntitySelectAlgoXFields() {
        // Capacity follows the property count of the partition entity.
        List<AlgoXFieldInfo> selectFieldInfo = Lists.newArrayListWithExpectedSize(realMainEntityType.getProperties().size());
        // 如果数据分片中的实体是计算归属实体，则需要将其起子级关联实体主键字段加入其中，避免多余查询
        if (partition.getEntityAlias().equals(context.getEntityNumber())) {
            // For the context main entity, the fields of every child relation it owns are
            // selected, so join keys come back in the same query.
            for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
                if (joinRelation.getEntityAlias().equals(partition.getEntityAlias())) {
                    algoXParser.addTempSelectFieldInfo(joinRelation.getRelEntityAlias(), selectFieldInfo, true);
                }
            }
        } else {
            algoXParser.addTempSelectFieldInfo(partition.getEntityAlias(), selectFieldInfo, false);
        }
        // Adds the partition entity's primary key field unless a field with the same real name is
        // already selected, so the id set read in analyzePartitionToQFilter is present.
        AlgoXFieldInfo primaryAlgoXFieldInfo = algoXParser.getAlgoXFieldInfoByAlgoXAlias(algoXParser.getPrimaryAlias(partition.getEntityNumber()));
        if (primaryAlgoXFieldInfo != null &&
                selectFieldInfo.stream().noneMatch(selectField ->
                        selectField.getRealFieldName().equals(primaryAlgoXFieldInfo.getRealFieldName()))) {
            selectFieldInfo.add(primaryAlgoXFieldInfo);
        }
        return selectFieldInfo;
    }

    /**
     * 添加并合并同实体的过滤条件(合并相同类型的条件值)
     *
     * @param relEntityAlias 关联实体标识
     * @param filter         过滤条件
     */
    public void putEntityFilterAndMerge(String relEntityAlias, QFilter filter) {
        // The existing list, or null, is merged with the new filter by FilterUtils, and the merged
        // list is stored back under the alias.
        List<QFilter> qFilterList = filterByPagingData.get(relEntityAlias);
        filterByPagingData.put(relEntityAlias, FilterUtils.addFilterAndMerge(qFilterList, filter));
    }

    /**
     * 获取实体对应的真实分页条件,上游无需再处理过滤((算法字段替换为真实字段))
     *
     * @param entityAlias 实体标识
     * @return 分页过滤条件
     */
    public List<QFilter> getEntityPagingFilterList(String entityAlias) {
        // Stored filters use algorithm aliases; they are converted to real field names here, and
        // an alias without filters yields an empty list.
        List<QFilter> relByMainDataQFilters = filterByPagingData.get(entityAlias);
        if (relByMainDataQFilters != null) {
            return algoXParser.replaceQFilterAliasToRealFileName(relByMainDataQFilters);
        }
        return Lists.newArrayListWithExpectedSize(0);
    }


    /**
     * 获取该实体别名对应的数据过滤条件
     *
     * @param entityAlias 实体别名
     * @return 过滤条件
     */
    @ExcludeFromJacocoGeneratedReport
    private List<QFilter> getQFilterByAlias(String entityAlias) {
        // Base filters come from the main entity filter list or the alias's where-filters.
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        if (context.getEntityNumber().equals(entityAlias)) {
            qFilterList.addAll(algoXParser.getMainEntityFilterListWithQueryEmpty());
        } else {
            qFilterList.addAll(algoXParser.getRelWhereQFilterListWithQueryEmpty(entityAlias));
        }

        // 分页排序字段为算法字段，并且数据分片主实体非驱动实体，则需要将数据加入过滤才可以继续过滤真实数据
        if (algoXPagingOrderParser != null &&
                getRealMainEntitySortField(entityAlias) == null &&
                partition.getEntityAlias().equals(entityAlias)) {
            // The id window uses limit + 1, matching the extra row asked for in
            // analyzePartitionToQFilter.
            ISimpleProperty primaryKey = realMainEntityType.getPrimaryKey();
            FilterUtils.addFilterAndMerge(qFilterList, new QFilter(primaryKey.getName(),
                    "in", algoXPagingOrderParser.getIds(partition.getMainEntityStart(), partition.getMainLimit() + 1)));
        }

        // Paging filters already built for this alias are merged in, so each later query is
        // narrowed by earlier results.
        for (QFilter qFilter : getEntityPagingFilterList(entityAlias)) {
            FilterUtils.addFilterAndMerge(qFilterList, qFilter);
        }
        return qFilterList;
    }

    /**
     * 获取数据分片中主实体的排序字段
     *
     * @param entityAlias 实体别名
     * @return 分页排序参数：null-不进行排序
     */
    public SortFieldInfo getRealMainEntitySortField(String entityAlias) {
        // Returns non-null only for the real main entity alias. In that case the unchanged sort
        // field is returned when its entity is not a related entity and the alias is the context
        // main entity. A clone with the real field name is returned when the sort field belongs to
        // this alias.
        SortFieldInfo firstSortField = algoXParser.getFirstSortFieldInfo();
        if (firstSortField != null) {
            String fieldEntityAlias = algoXParser.parseAliasReturnEntityAlias(firstSortField.getFieldAlias());
            if (algoXParser.getRealMainEntityAlias().equals(entityAlias)) {
                // 特殊处理场景：
                // 分页优化是基于核算归属实体的，如果排序字段非算法字段，且不是数据分片中的实体也需进行排序，需要将排序字段加入
                if (!algoXParser.containsRelEntity(fieldEntityAlias) && context.getEntityNumber().equals(entityAlias)) {
                    return firstSortField;
                }
                if (fieldEntityAlias.equals(entityAlias)) {
                    // Cloning keeps the parser's shared sort info from being altered by the field
                    // name replacement.
                    SortFieldInfo clone = SerializationUtils.clone(firstSortField);
                    clone.setFieldAlias(algoXParser.getRealFileNameByAlias(clone.getFieldAlias()));
                    return clone;
                }
            }
        }
        return null;
    }

    public boolean isEmptyPaging() {
        return isEmptyPaging;
    }

    public AlgoXPagingOrderParser getAlgoXPagingOrderParser() {
        return algoXPagingOrderParser;
    }

    /**
     * 基于过滤条件添加子实体的真实过滤数据条件
     *
     * @param entityAlias        当前所处实体别名
     * @param filterData         过滤条件
     * @param hasQueryEntityAlias  是否已查询实体，主要过滤左实体关联两个右实体，避免重复添加右实体数据到过滤集合
     */
    @ExcludeFromJacocoGeneratedReport
    private void addPagingQFilter(String entityAlias, Map<String, Set<Object>> filterData, Set<String> hasQueryEntityAlias) {
        // Relations whose left side is entityAlias get filters from filterData. Any other
        // unvisited relation triggers a query of its left entity and a recursive pass from that
        // entity, which then handles it as a direct child.
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            String relEntityAlias = joinRelation.getRelEntityAlias();
            if (hasQueryEntityAlias.contains(relEntityAlias)) {
                continue;
            }
            if (joinRelation.getEntityAlias().equals(entityAlias)) {
                Set<Tuple2<String, String>> tuple2Set = algoXParser.relEntityAliasOnRealFileNameSet(relEntityAlias);
                for (Tuple2<String, String> tuple2 : tuple2Set) {
                    // In this direction, values are read under f0 and filtered on f1; pairs with
                    // no values in filterData are skipped.
                    Set<Object> filterValues = filterData.get(tuple2.f0);
                    if (filterValues != null) {
                        filterValues.remove(null);
                        QFilter qFilter = new QFilter(tuple2.f1, "in", filterValues);
                        putEntityFilterAndMerge(relEntityAlias, qFilter);
                    }
                }
                // The alias is marked even when no pair produced a filter, so it is not visited
                // again.
                hasQueryEntityAlias.add(relEntityAlias);
            } else {
                // 该关联实体如果纯在负责与下级关联的字段，也需设置为待查询字段
                List<AlgoXFieldInfo> selectFieldInfo = Lists.newArrayListWithExpectedSize(10);
                if (context.getEntityNumber().equals(joinRelation.getEntityAlias())) {
                    algoXParser.addTempSelectFieldInfo(joinRelation.getRelEntityAlias(), selectFieldInfo, true);
                } else {
                    algoXParser.addTempSelectFieldInfo(joinRelation.getEntityAlias(), selectFieldInfo, false);
                }
                // Each such relation costs one query, filtered by whatever paging filters its left
                // entity already has.
                Map<String, Set<Object>> nextFilterData = FilterUtils.getFilterData(selectFieldInfo,
                        joinRelation.getEntityNumber(), getQFilterByAlias(joinRelation.getEntityAlias()));
                addPagingQFilter(joinRelation.getEntityAlias(), nextFilterData, hasQueryEntityAlias);
            }
        }
    }

    public boolean isCanPagingOptimize() {
        return isCanPagingOptimize;
    }
}
