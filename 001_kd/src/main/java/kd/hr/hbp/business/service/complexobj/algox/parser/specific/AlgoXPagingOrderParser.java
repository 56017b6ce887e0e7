/*
 * Builds and runs a separate paging query that sorts on the first sort field and returns one page
 * of ids of the real main entity, for complex-object queries where that entity is reached through
 * a join. The constructor derives a reduced order context from the parser and the original
 * context. It keeps only the joins needed for the real main entity, the chain leading to the sort
 * field's entity, and entities used in OR filters, and it prunes filters on the dropped joins.
 * init then decides whether the sort field already lies on the real main entity, in which case
 * getIds returns an empty list, and whether the order query takes the AlgoX route. getIds runs the
 * query once, caches the ids and merges the order partitions back into the original context.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 * 算子化复杂对象，真正主实体在关联实体上的查询排序分页
 */
@ExcludeFromJacocoGeneratedReport
public class AlgoXPagingOrderParser implements IAlgoXParser {

    private final static Log LOGGER = LogFactory.getLog(AlgoXPagingOrderParser.class);

    private static final long serialVersionUID = 1758607889259311464L;

    /**
     * 排序条件
     */
    private final SortFieldInfo firstSortField;

    /**
     * 算子化解析上下文
     */
    private final AlgoXParser algoXParser;

    /**
     * 算子化复杂对象查询上下文
     */
    private final HRComplexObjContext context;

    /**
     * 解析后的真实主实体查询排序后的id集合
     */
    private List<Object> ids;

    /**
     * 排序字段是否在真正的主实体本身
     */
    private boolean isOrderFieldInRealMainEntity = false;

    /**
     * 排序查询的context
     */
    private final HRComplexObjContext orderContext;

    /**
     * 是否需要使用算子化复杂对象查询
     */
    private boolean isAlgoX = false;

    public AlgoXPagingOrderParser(AlgoXParser algoXParser, HRComplexObjContext context) {
        this.algoXParser = algoXParser;
        this.firstSortField = algoXParser.getFirstSortFieldInfo();
        this.context = context;
        // orderContext stays null when there is no sort field, and init returns before reading it
        // in that case; init must run after this assignment because it reads the order context's
        // query scheme.
        this.orderContext = this.firstSortField == null ? null : createHRComplexObjContext();
        init();
    }

    @Override
    public final void init() {
        if (this.firstSortField == null) {
            return;
        }
        // Resolves, through the parser, the entity alias prefix of the sort field alias.
        String entityAlias = this.algoXParser.parseAliasReturnEntityAlias(this.firstSortField.getFieldAlias());
        // 排序字段，到底在哪个实体上面
        if (!this.algoXParser.containsRelEntity(entityAlias)
                && this.algoXParser.getRealMainEntityAlias().equals(context.getEntityNumber())) {
            // Case one: the sort field's alias is not a related entity known to the parser, and
            // the real main entity alias equals the queried entity number.
            this.isOrderFieldInRealMainEntity = true;
        } else if (this.algoXParser.getRealMainEntityAlias().equals(entityAlias)) {
            // Case two: the sort field's entity alias is the real main entity alias itself.
            this.isOrderFieldInRealMainEntity = true;
        }

        // 是否算子化
        this.isAlgoX = ComplexObjRouteUtil.useAlgoXQuery(this.orderContext.getQueryScheme(), this.orderContext);
    }

    public List<Object> getIds(int start, int limit) {
        // A fresh empty list is returned on each call, so no id restriction is produced for
        // paging.
        if (this.isOrderFieldInRealMainEntity) {
            // 如果排序字段在真实主实体上面，则不需要进行排序分页查询
            return Lists.newArrayListWithExpectedSize(0);
        }

        // Once filled, the cached ids are returned on every later call, whatever start and limit
        // are passed.
        if (this.ids != null) {
            return this.ids;
        }

        long startTime = System.currentTimeMillis();
        // The first field is taken as the id column because createHRComplexObjContext adds any id
        // fields before the sort field, which it always appends last.
        String idAlias = this.orderContext.getComplexObjFieldInfoList().get(0).getAlias();
        ReportQueryService queryService = new ReportQueryService(this.orderContext);
        List<Map<String, Object>> realMainEntityIds = queryService.queryMap(start, limit);
        this.ids = realMainEntityIds.stream().map(data -> data.get(idAlias)).collect(Collectors.toList());
        LOGGER.info("AlgoXPagingOrderParser_get_order_ids_cost_{}",
                System.currentTimeMillis() - startTime);
        // Partitions gathered by the order query are merged into the original context.
        this.context.addOrderPartitions(this.orderContext.getOrderPartitions());

        return this.ids;
    }

    private HRComplexObjContext createHRComplexObjContext() {
        HRComplexObjContext orderContext = new HRComplexObjContext();
        orderContext.setEntityNumber(this.context.getEntityNumber());
        orderContext.setEntityTable(this.context.getEntityTable());
        String realMainEntityNumber = algoXParser.getRealMainEntityNumber();
        String realMainEntityAlias = algoXParser.getRealMainEntityAlias();

        List<HRComplexObjFieldInfo> queryField = Lists.newArrayListWithExpectedSize(1);

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(realMainEntityNumber);
        ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        // The id type defaults to LONG and becomes STRING when the primary key is a VarcharProp,
        // so id fields match the key's type.
        DataTypeEnum idDataType = DataTypeEnum.LONG;
        if (primaryKey instanceof VarcharProp) {
            idDataType = DataTypeEnum.STRING;
        }

        // 真实主实体就是主实体时，添加主表的id字段
        if (this.context.getEntityNumber().equals(realMainEntityAlias)) {
            queryField.add(new HRComplexObjFieldInfo(primaryKey.getName(), idDataType, primaryKey.getName()));
        }

        String orderFieldEntityAlias = this.algoXParser.parseAliasReturnEntityAlias(this.firstSortField.getFieldAlias());
        List<HRComplexObjJoinRelation> joinRelationList = this.context.getJoinRelationList();

        List<HRComplexObjJoinRelation> newJoinRelList = Lists.newArrayListWithExpectedSize(joinRelationList.size());
        Set<String> allSortEntityAlias = getAllSortEntityAlias(joinRelationList, orderFieldEntityAlias);
        Set<String> orFilterEntityAliases = getOrFilterRelEntityAliases();
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            if (realMainEntityAlias.equals(joinRelation.getRelEntityAlias())) {
                // For example, real main alias "b" and primary key "id" give the field alias
                // "b.id".
                String idAlias = joinRelation.getRelEntityAlias() + "." + primaryKey.getName();
                newJoinRelList.add(createNewJoinRelation(joinRelation));
                queryField.add(new HRComplexObjFieldInfo(idAlias, idDataType, idAlias));
                continue;
            }

            // Joins on the path from the main entity to the sort field's entity are kept so that
            // the sort field can be reached.
            if (allSortEntityAlias.contains(joinRelation.getRelEntityAlias())) {
                newJoinRelList.add(createNewJoinRelation(joinRelation));
                continue;
            }

            // 如果排序字段所在实体跟别名一致，不需要查询字段，只需要添加自定义实体连接关系
            // 不需要走下面的if判断
            if (orderFieldEntityAlias.equals(joinRelation.getRelEntityAlias())) {
                newJoinRelList.add(createNewJoinRelation(joinRelation));
                continue;
            }

            // Keeping these joins lets OR branches on those entities survive pruning in
            // analyzeNewQFilter; otherwise those branches would be removed and the OR condition
            // would lose alternatives.
            if (orFilterEntityAliases.contains(joinRelation.getRelEntityAlias())) {
                newJoinRelList.add(createNewJoinRelation(joinRelation));
            }
        }
        // The sort field is appended last, after any id fields.
        queryField.add(new HRComplexObjFieldInfo(this.firstSortField.getFieldAlias(),
                this.firstSortField.getDataType(), this.firstSortField.getFieldAlias()));
        orderContext.setOrderPartitionQuery(true);
        orderContext.setComplexObjFieldInfoList(queryField);
        // The join list must be set before analyzeNewQFilter, which reads it from orderContext to
        // work out which aliases were dropped.
        orderContext.setJoinRelationList(newJoinRelList);
        // Only the first sort field is used for ordering in this query.
        orderContext.setSortFieldInfoList(Lists.newArrayList(this.firstSortField));
        orderContext.setQfilterList(analyzeNewQFilter(orderContext));

        // 把参数中的分区添加进考虑
        orderContext.addOrderPartitions(context.getOrderPartitions());

        return orderContext;
    }

    /**
     * Copies the original filters, leaving out every condition whose related-entity prefix belongs
     * to a join that was not kept; a null or empty filter list is returned as is, including null.
     */
    private List<QFilter> analyzeNewQFilter(HRComplexObjContext orderContext) {
        // 非主实体上的筛选条件，需要根据算子情况进行剪枝
        List<QFilter> qFilters = context.getQfilterList();
        if (qFilters == null || qFilters.isEmpty()) {
            return qFilters;
        }

        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(qFilters.size());
        // 自定义实体的关联的实体别名
        Set<String> entityAliasSet = Sets.newHashSetWithExpectedSize(orderContext.getJoinRelationList().size() + 1);
        for (HRComplexObjJoinRelation joinRelation : orderContext.getJoinRelationList()) {
            entityAliasSet.add(joinRelation.getRelEntityAlias());
        }
        // Only aliases of original joins that were dropped end up here, so a prefix that names no
        // join at all is kept.
        Set<String> notNeedAliases = context.getJoinRelationList().stream().map(HRComplexObjJoinRelation::getRelEntityAlias)
                .filter(alias -> !entityAliasSet.contains(alias)).collect(Collectors.toSet());

        for (QFilter qFilter : qFilters) {
            String prefixAlias = this.algoXParser.parseAliasReturnRelEntityAlias(qFilter.getProperty());
            // The "1=1" placeholder is never added to the list; when the top-level condition is
            // dropped, its nests are attached to the placeholder and are discarded with it.
            QFilter parentQFilter = QFilter.of("1=1");
            if (!notNeedAliases.contains(prefixAlias)) {
                // Only property, compare operator and value are copied; nests are rebuilt
                // separately below so that dropped ones can be left out.
                parentQFilter = new QFilter(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
                qFilterList.add(parentQFilter);
            }
            List<QFilterNest> nests = qFilter.getNests(false);
            for (QFilterNest nest : nests) {
                parseNestFilter(nest, parentQFilter, notNeedAliases);
            }
        }

        // Main-entity filters supplied by the parser are merged in after pruning, through
        // FilterUtils.addFilterAndMerge.
        List<QFilter> mainEntityFilterListWithQueryEmpty = this.algoXParser.getMainEntityFilterListWithQueryEmpty();
        for (QFilter filter : mainEntityFilterListWithQueryEmpty) {
            FilterUtils.addFilterAndMerge(qFilterList, filter);
        }
        return qFilterList;
    }

    /**
     * A nest on a dropped alias is skipped together with its whole subtree. A kept nest has its
     * children attached first and is then joined to the parent with AND or OR, as in the original
     * nest.
     */
    private void parseNestFilter(QFilterNest nest, QFilter parentQFilter, Set<String> notNeedAliases) {
        QFilter filter = nest.getFilter();
        String nestPrefixAlias = this.algoXParser.parseAliasReturnRelEntityAlias(filter.getProperty());
        if (!notNeedAliases.contains(nestPrefixAlias)) {
            QFilter newFilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
            List<QFilterNest> nests = filter.getNests(false);
            for (QFilterNest childNest : nests) {
                parseNestFilter(childNest, newFilter, notNeedAliases);
            }

            if (nest.isAnd()) {
                parentQFilter.and(newFilter);
            } else {
                parentQFilter.or(newFilter);
            }
        }
    }

    /**
     * 解析逻辑里面，带有或逻辑的实体别名集合
     */
    private Set<String> getOrFilterRelEntityAliases() {
        List<QFilter> qFilters = this.context.getQfilterList();
        if (qFilters == null || qFilters.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }

        Set<String> orEntityAliases = Sets.newHashSetWithExpectedSize(context.getJoinRelationList().size());
        Set<String> relEntityAliases = context.getJoinRelationList()
                .stream().map(HRComplexObjJoinRelation::getRelEntityAlias)
                .collect(Collectors.toSet());

        for (QFilter qFilter : qFilters) {
            // Only nests joined by OR count, and only when their own property prefix names one of
            // the original joins; AND nests add nothing.
            List<QFilterNest> nests = qFilter.getNests(true);
            for (QFilterNest nest : nests) {
                if (!nest.isAnd()) {
                    QFilter filter = nest.getFilter();
                    String nestPrefixAlias = this.algoXParser.parseAliasReturnRelEntityAlias(filter.getProperty());
                    if (relEntityAliases.contains(nestPrefixAlias)) {
                        orEntityAliases.add(nestPrefixAlias);
                    }
                }
            }
        }

        return orEntityAliases;
    }

    /**
     * Builds a new relation with the same entities, aliases, join type and condition, so the order
     * context does not share relation instances with the original context.
     */
    private HRComplexObjJoinRelation createNewJoinRelation(HRComplexObjJoinRelation oldJoinRelation) {
        HRComplexObjJoinRelation newJoinRelation = new HRComplexObjJoinRelation(
                oldJoinRelation.getEntityNumber(),
                oldJoinRelation.getEntityAlias(),
                oldJoinRelation.getRelEntityNumber(),
                oldJoinRelation.getRelEntityAlias(),
                oldJoinRelation.getJoinType());
        newJoinRelation.setCondition(oldJoinRelation.getCondition());

        return newJoinRelation;
    }

    public boolean isAlgoX() {
        return this.isAlgoX;
    }

    /**
     * 获取排序字段所在的实体的别名关联的实体的别名集合
     * 递归调用，找到联动的别名集合
     *
     * @param relationList   关联关系集合
     * @param relEntityAlias 目标实体的别名
     * @return 排序字段所在的实体的别名关联的实体的别名集合
     */
    private Set<String> getAllSortEntityAlias(List<HRComplexObjJoinRelation> relationList, String relEntityAlias) {
        // Example: main entity "m" with joins m->a and a->b and the sort field on b. b is added;
        // its parent a is not "m", so recursion adds a, whose parent is "m", and the walk stops
        // with {a, b}. An alias that no relation targets gives an empty set.
        Set<String> aliasSet = Sets.newHashSetWithExpectedSize(relationList.size());
        for (HRComplexObjJoinRelation joinRelation : relationList) {
            if (joinRelation.getRelEntityAlias().equals(relEntityAlias)) {
                aliasSet.add(relEntityAlias);

                // Recursion stops at relations whose parent alias is the main entity number.
                if (!joinRelation.getEntityAlias().equals(context.getEntityNumber())) {
                    aliasSet.addAll(getAllSortEntityAlias(relationList, joinRelation.getEntityAlias()));
                }
            }
        }

        return aliasSet;
    }
}
