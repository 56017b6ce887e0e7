/*
 * Turns an HRVirtualEntityQueryInfo into report and list data. getHrComplexObjContext copies the
 * query entity's selected fields, the requested field list, WHERE filters, sort spec and join
 * relations into an HRComplexObjContext, and folds ON filters into the matching join conditions.
 * getQueryDataSet hands that context to ReportQueryService for one page of rows, and
 * getQueryDyoColl wraps those rows as DynamicObjects. queryAllPkByKSql collects ids instead,
 * choosing KSQL or a native query from the entity's release info. The helper keeps no mutable
 * state and is shared as a single instance.
 */
package kd.hr.hbp.business.virtulentity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.util.FieldFullPathParseUtil;
import kd.hr.hbp.business.service.complexobj.util.MapCacheUtil;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.service.query.util.QueryJoinExprUtil;
import kd.hr.hbp.business.servicehelper.EntityReleaseInfoService;
import kd.hr.hbp.business.servicehelper.HREntityHelper;
import kd.hr.hbp.common.enums.query.EnumQueryEntityDatasourceType;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;
import kd.sdk.annotation.SdkInternal;

public class HRVirtualEntityHelper {

    private static final HRVirtualEntityHelper INSTANCE = new HRVirtualEntityHelper();

    private static final String FIELD_DATASOURCETYPE = "datasourcetype";
    private static final String FIELD_KSQLQUERYTYPE = "ksqlquerytype";
    private static final String FIELD_KSQLUSEUNION = "ksqluseunion";

    private HRVirtualEntityHelper() {
    }

    public static HRVirtualEntityHelper getInstance() {
        return INSTANCE;
    }

    @SdkInternal
    public DynamicObjectCollection getQueryDyoColl(HRVirtualEntityQueryInfo virtualEntityQueryInfo) {
        // try-with-resources closes the data set once its rows have been copied into the
        // collection, which is typed with the query entity's name.
        try (DataSet dataSet = getQueryDataSet(virtualEntityQueryInfo)) {
            return ORMUtil.toDynamicObjectCollection(dataSet.iterator(), dataSet.getRowMeta(),
                    virtualEntityQueryInfo.getQueryEntityType().getEntityName());
        }
    }

    /**
     * 分页获取视图实体数据
     *
     * @param virtualEntityQueryInfo 查询信息
     */
    @SdkInternal
    public DataSet getQueryDataSet(HRVirtualEntityQueryInfo virtualEntityQueryInfo) {
        // Returns null when the query entity or the requested field list is missing, so no report
        // query is run.
        HRComplexObjContext context = getHrComplexObjContext(virtualEntityQueryInfo);
        if (context == null) {
            return null;
        }
        return getQueryDataSet(
                context,
                virtualEntityQueryInfo.getStart(),
                virtualEntityQueryInfo.getLimit());
    }

    /**
     * 分页获取视图实体数据
     *
     * @param context 查询上下文
     * @param start 起始行
     * @param limit 行数
     */
    @SdkInternal
    public DataSet getQueryDataSet(HRComplexObjContext context, int start, int limit) {
        if (context == null) {
            return null;
        }
        ReportQueryService reportQueryService = new ReportQueryService(context);
        return reportQueryService.queryDataSet(start, limit);
    }

    public HRComplexObjContext getHrComplexObjContext(HRVirtualEntityQueryInfo virtualEntityQueryInfo) {
        QueryEntityType queryEntityType = virtualEntityQueryInfo.getQueryEntityType();
        String queryFields = virtualEntityQueryInfo.getQueryFields();
        if (queryEntityType == null || HRStringUtils.isEmpty(queryFields)) {
            return null;
        }
        List<QFilter> qFilters = virtualEntityQueryInfo.getWhereQFilters();
        String orderBys = virtualEntityQueryInfo.getOrderBys();
        long reportId = virtualEntityQueryInfo.getReportId();

        HRComplexObjContext context = new HRComplexObjContext();

        // Builds one field descriptor per selected field that resolves to a property. Alias and
        // full path are both the alias, and field type is "1". Aliases that do not resolve are
        // dropped.
        List<HRComplexObjFieldInfo> allComplexObjFieldInfoList = queryEntityType.getSelectFields()
                .stream().map(field -> {
                    IDataEntityProperty fieldProperty = QueryEntityUtil.getFieldProperty(
                            queryEntityType, field.getAlias());
                    if (fieldProperty == null) {
                        return null;
                    }
                    HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo();
                    fieldInfo.setDataType(QueryEntityUtil.tranPropType(fieldProperty));
                    fieldInfo.setFieldType("1");
                    fieldInfo.setAlias(field.getAlias());
                    fieldInfo.setFullPath(field.getAlias());
                    return fieldInfo;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        List<HRComplexObjFieldInfo> complexObjFieldInfoList = new ArrayList<>(allComplexObjFieldInfoList.size());

        // Collectors.toMap throws IllegalStateException if two resolved selected fields share an
        // alias.
        Map<String, HRComplexObjFieldInfo> fieldInfoMap = allComplexObjFieldInfoList
                .stream().collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias, Function.identity()));

        if (HRStringUtils.isNotEmpty(queryFields)) {
            // 选择查询字段
            String[] fields = queryFields.split(",");
            // The result follows the order of the requested list, not the select list, and unknown
            // aliases are skipped. For example, with "name,company.id", if only name is selected
            // but company.id resolves on the entity, both are kept in that order.
            for (String fieldAlias : fields) {
                HRComplexObjFieldInfo fieldInfo = fieldInfoMap.get(fieldAlias);
                // 选字段是单纯需要ID,queryEntity需要有对应字段，一般来说有链接就能带出来配原生查询里校验不过，这里需要特殊处理，否则图表的分组会报错
                if (fieldInfo == null && fieldAlias.endsWith(".id")) {
                    IDataEntityProperty fieldProperty = QueryEntityUtil.getFieldProperty(
                            queryEntityType, fieldAlias);
                    if (fieldProperty != null) {
                        fieldInfo = new HRComplexObjFieldInfo();
                        fieldInfo.setDataType(QueryEntityUtil.tranPropType(fieldProperty));
                        fieldInfo.setFieldType("1");
                        fieldInfo.setAlias(fieldAlias);
                        fieldInfo.setFullPath(fieldAlias);
                    }
                }

                if (fieldInfo != null) {
                    complexObjFieldInfoList.add(fieldInfo);
                }
            }
            complexObjFieldInfoList.remove(null);
        }
        context.setComplexObjFieldInfoList(complexObjFieldInfoList);

        context.setQfilterList(qFilters);

        // Sort descriptors are typed from all selected fields, not only the requested ones, so a
        // sort field need not appear in the output.
        if (HRStringUtils.isNotEmpty(orderBys)) {
            // 设置排序字段 orderBys形如 company.id asc,id desc
            List<SortFieldInfo> sortFieldInfoList = getSortFieldInfos(orderBys, reportId, allComplexObjFieldInfoList);
            context.setSortFieldInfoList(sortFieldInfoList);
        }

        // Uses the edit entity's number and table as the main table that the joins hang off.
        context.setEntityNumber(queryEntityType.getEditEntityName());
        context.setEntityTable(HREntityHelper.getTableName(queryEntityType.getEditEntityName()));
        List<HRComplexObjJoinRelation> joinRelationList = genJoinRelationList(queryEntityType);
        context.setJoinRelationList(joinRelationList);

        // ON filters are grouped by joined-entity alias and then appended as extra rows to the
        // join conditions already in the context, so those relations are changed in place.
        Map<String, List<QFilter>> relationMap = genRelationMap(virtualEntityQueryInfo.getOnQFilters(), joinRelationList);
        appendQFilterToJoinCondition(relationMap, context.getJoinRelationList());
        return context;
    }

    /**
     * 排序 "sortBys": "company.id asc,postorgrelid desc"
     *
     * @param orderBys 排序字段，逗号分隔
     */
    private List<SortFieldInfo> getSortFieldInfos(
            String orderBys, long reportId, List<HRComplexObjFieldInfo> allComplexObjFieldInfoList) {
        // A sort alias not among the selected fields gets a null data type here.
        Map<String, DataTypeEnum> fieldTypeMap = allComplexObjFieldInfoList.stream()
                .collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias, HRComplexObjFieldInfo::getDataType));

        String[] orderBy = orderBys.split(",");
        int i;
        List<SortFieldInfo> sortFieldInfoList = new ArrayList<>(orderBy.length);
        i = 0;
        SortFieldInfo sortFieldInfo;
        // Each comma part is split on a single space. "company.id asc,id desc" gives seq 0 asc and
        // seq 1 desc. A part with any other token count, such as a bare "id", sorts ascending.
        for (String o : orderBy) {
            String[] str = o.split(" ");
            sortFieldInfo = new SortFieldInfo();
            // seq is incremented before a custom sort may be dropped, so with reportId 0, "a
            // custom,b desc" leaves only b with seq 1.
            sortFieldInfo.setSeq(i++);
            sortFieldInfo.setFieldAlias(str[0]);
            sortFieldInfo.setDataType(fieldTypeMap.get(str[0]));
            //如果为自定义排序
            if (str.length == 2) {
                if (SortFieldInfo.SORTORD_USER_DEFINED.equals(str[1])) {
                    sortFieldInfo = getCustomSort(reportId, sortFieldInfo);
                    if (null != sortFieldInfo) {
                        sortFieldInfoList.add(sortFieldInfo);
                    }
                } else {
                    sortFieldInfo.setSortord(str[1]);
                    sortFieldInfoList.add(sortFieldInfo);
                }
            } else {
                sortFieldInfo.setSortord(SortFieldInfo.SORTORD_ASC);
                sortFieldInfoList.add(sortFieldInfo);
            }
        }
        return sortFieldInfoList;
    }

    /**
     * 获取表关系定义
     *
     * @param queryEntityType 查询实体
     */
    private List<HRComplexObjJoinRelation> genJoinRelationList(QueryEntityType queryEntityType) {
        List<HRComplexObjJoinRelation> joinRelationList = new ArrayList<>(queryEntityType.getJoinRelations().size());

        for (QuerySourceJoinRelation querySourceJoinRelation : queryEntityType.getJoinRelations()) {
            HRComplexObjJoinRelation complexObjJoinRelation = new HRComplexObjJoinRelation();
            complexObjJoinRelation.setEntityNumber(querySourceJoinRelation.getEntityNumber());
            // The main entity's alias is its own number, and the related side is resolved from its
            // alias to a real entity number while keeping the alias separately.
            complexObjJoinRelation.setEntityAlias(querySourceJoinRelation.getEntityNumber());
            complexObjJoinRelation.setRelEntityNumber(
                    QueryEntityUtil.getEntityNameByAlias(querySourceJoinRelation.getRelEntityNumber(), queryEntityType));
            complexObjJoinRelation.setRelEntityAlias(querySourceJoinRelation.getRelEntityNumber());
            complexObjJoinRelation.setJoinType(querySourceJoinRelation.getJoinType());
            // 添加ON条件
            complexObjJoinRelation.setCondition(querySourceJoinRelation.getCondition()
                    .stream().map(row -> new HRComplexObjConditionRow(row.getLeftItem().toString(),
                            row.getRightItem().toString(), row.getCompareOp(),
                            QueryJoinExprUtil.itemIsField(queryEntityType, row.getRightItem().toString())))
                    .collect(Collectors.toList()));

            joinRelationList.add(complexObjJoinRelation);
        }
        return joinRelationList;
    }

    /**
     * 将on 条件里的关联条件转换到map中
     *
     * @param onQFilterList on 条件
     * @param joinRelationList 表关系定义
     */
    private Map<String, List<QFilter>> genRelationMap(
            List<QFilter> onQFilterList, List<HRComplexObjJoinRelation> joinRelationList) {
        Map<String, List<QFilter>> relationMap = new HashMap<>(16);

        // 关联表的实体编码和别名的映射
        Map<String, String> relEntityMap = joinRelationList.stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber));

        for (QFilter qFilter : onQFilterList) {
            String property = qFilter.getProperty();
            // Filters whose property belongs to no joined entity stay out of the map and are never
            // applied as join conditions.
            String fieldEntityAlias = FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap, property);
            if (fieldEntityAlias == null) {
                continue;
            }

            // The list is put back under the alias, so several filters on the same joined entity
            // accumulate in one list.
            List<QFilter> qFilterList = MapCacheUtil.getMapListQFilterVal(relationMap, fieldEntityAlias);
            qFilterList.add(qFilter);
            relationMap.put(fieldEntityAlias, qFilterList);
        }

        return relationMap;
    }

    /**
     * 获取所有符合条件的id列表
     * 可选择原生查询/KSQL查询
     *
     * @param virtualEntityQueryInfo 查询信息
     */
    @SdkInternal
    public List<Object> queryAllPkByKSql(HRVirtualEntityQueryInfo virtualEntityQueryInfo) {
        QueryEntityType queryEntityType = virtualEntityQueryInfo.getQueryEntityType();
        if (queryEntityType == null) {
            return null;
        }

        List<QFilter> qFilters = virtualEntityQueryInfo.getWhereQFilters();
        String orderBys = virtualEntityQueryInfo.getOrderBys();
        int start = virtualEntityQueryInfo.getStart();
        int limit = virtualEntityQueryInfo.getLimit();
        // The ON-filter map is rebuilt from a fresh join list here because no context is created
        // on this path.
        Map<String, List<QFilter>> relationMap = genRelationMap(
                virtualEntityQueryInfo.getOnQFilters(), genJoinRelationList(queryEntityType));
        Map<String, Object> confMap = queryEntityReleaseInfo(queryEntityType.getName());
        // 默认算法查询
        String dataSourceTypeStr = "ALGO";
        // With no release info the map is empty, the type stays ALGO, and the native path runs.
        String datasourcetype = (String) confMap.get(FIELD_DATASOURCETYPE);
        if (HRStringUtils.isNotEmpty(datasourcetype)) {
            dataSourceTypeStr = datasourcetype;
        }

        // 目前多语句查询仅KSQL模式支持，其他都算法
        List<Object> pkIds = null;
        // The KSQL branch is reachable only when release info exists, so all three keys are
        // present and the boolean cast reads a stored value.
        if (HRStringUtils.equals(EnumQueryEntityDatasourceType.KSQL.getType(), dataSourceTypeStr)) {
            String ksqlQueryType = (String) confMap.get(FIELD_KSQLQUERYTYPE);
            boolean ksqlUseUnion = (boolean) confMap.get(FIELD_KSQLUSEUNION);
            // substring(1, 26) keeps 25 characters of a random UUID, so each call gets its own
            // cache key prefixed by the entity name.
            String cacheKey = queryEntityType.getName() + UUID.randomUUID().toString().substring(1, 26);

            String queryType = "FULLSQL";
            // Only IDQUERY selects PKSQL. Any other value, including null, runs FULLSQL.
            if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
                queryType = "PKSQL";
            }

            KsqlListDataProvider ksqlListDataProvider = new KsqlListDataProvider(
                    new KsqlConfig(), "hbp", cacheKey, queryType, ksqlUseUnion);
            pkIds = ksqlListDataProvider.queryAllPk(queryEntityType, qFilters.toArray(new QFilter[0]),
                    orderBys, start, limit, relationMap);
        } else {
            // 原生查询
            DataSet dataSet = null;
            try {
                // This path uses only the WHERE filters, orderBys, start and limit; the ON-filter
                // map applies only on the KSQL path. Without a positive limit every matching id is
                // returned.
                dataSet = queryEntityType.getQueryDataSet("id", qFilters.toArray(new QFilter[0]), orderBys, limit > 0, start, limit);
                if (dataSet != null) {
                    // Ids are read as long values. A null data set leaves pkIds null rather than
                    // an empty list.
                    pkIds = Lists.newArrayListWithExpectedSize(16);
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        pkIds.add(next.getLong("id"));
                    }
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }

        return pkIds;
    }

    /**
     * 查询实体的发布信息
     *
     * @param queryEntityName 查询实体编码
     */
    @SdkInternal
    public Map<String, Object> queryEntityReleaseInfo(String queryEntityName) {
        // Returns an empty map when the entity has no release record. Otherwise it holds the data
        // source type, the KSQL query type and the union flag.
        Map<String, Object> confMap = Maps.newHashMapWithExpectedSize(3);
        DynamicObject entityReleaseInfo =
                EntityReleaseInfoService.getEntityReleaseInfoByName(queryEntityName);
        if (Objects.isNull(entityReleaseInfo)) {
            return confMap;
        }

        confMap.put(FIELD_DATASOURCETYPE, entityReleaseInfo.getString(FIELD_DATASOURCETYPE));
        confMap.put(FIELD_KSQLQUERYTYPE, entityReleaseInfo.getString(FIELD_KSQLQUERYTYPE));
        confMap.put(FIELD_KSQLUSEUNION, entityReleaseInfo.getBoolean(FIELD_KSQLUSEUNION));
        return confMap;
    }

    private SortFieldInfo getCustomSort(long reportId, SortFieldInfo sortFieldInfo) {
        // Without a report id there is no custom sort configuration to look up, so the caller
        // drops this sort field.
        if (reportId == 0) {
            return null;
        }
        //如果为自定义排序，设置对于自定义配置
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("hrptmc_customsort",
                "rptfieldid,valuetype,entryentity.string,entryentity.long",
                new QFilter[]{
                        new QFilter("rptmanage", "=", reportId),
                        new QFilter("entityfield", "=", sortFieldInfo.getFieldAlias())});
        String valueType = dy.getString("valuetype");
        sortFieldInfo.setFieldId(dy.getLong("rptfieldid"));
        sortFieldInfo.setReportId(reportId);
        sortFieldInfo.setValueType(valueType);
        sortFieldInfo.setDataType(DataTypeEnum.of(valueType));
        // The entry column is chosen by value type: "string" reads the string column, anything
        // else reads the long column. Both are collected as strings in entry order.
        if ("string".equals(valueType)) {
            DynamicObjectCollection coll = dy.getDynamicObjectCollection("entryentity");
            sortFieldInfo.setValue(coll.stream().map(entryDy -> entryDy.getString("string"))
                    .collect(Collectors.toList()));
        } else {
            DynamicObjectCollection coll = dy.getDynamicObjectCollection("entryentity");
            sortFieldInfo.setValue(coll.stream().map(entryDy -> entryDy.getString("long"))
                    .collect(Collectors.toList()));
        }
        // The descriptor is marked "custom" here, whatever order token the caller parsed.
        sortFieldInfo.setSortord("custom");
        return sortFieldInfo;


    }

    private void appendQFilterToJoinCondition(Map<String, List<QFilter>> joinConditionMap,
                                              List<HRComplexObjJoinRelation> joinRelationList) {
        // A relation whose related alias has no matched ON filters keeps its original conditions.
        for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
            String relEntityAlias = joinRelation.getRelEntityAlias();
            List<QFilter> qFilterList = joinConditionMap.get(relEntityAlias);
            if (CollectionUtils.isEmpty(qFilterList)) {
                continue;
            }
            List<HRComplexObjConditionRow> appendCondList = new ArrayList<>(10);
            for (QFilter qFilter : qFilterList) {
                // Each filter becomes a condition row from its property, its value rendered as
                // text by QFilterUtilHR, and its compare operator. The row is built with a false
                // flag, unlike the rows built from field comparisons.
                String itemVal = QFilterUtilHR.parametertoString(qFilter.getValue());
                HRComplexObjConditionRow row = new HRComplexObjConditionRow(qFilter.getProperty(), itemVal, false);
                row.setCompareOp(qFilter.getCP());
                appendCondList.add(row);
            }
            // The rows are appended after the relation's existing ON conditions, so the original
            // join keys keep their order.
            joinRelation.getCondition().addAll(appendCondList);
        }
    }
}
