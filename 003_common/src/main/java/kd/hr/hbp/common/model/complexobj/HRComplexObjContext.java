/*
 * Holds the full description of one complex-object query: the returned fields, the root entity and
 * table, the join relations, filters, sort and group fields, flags that choose between the algoX
 * and kSql paths, batch limits, and partition data. Callers fill it through setters and then pass
 * it on to be optimized and run. Some list getters create an empty list on first read and store
 * it, so callers can iterate and add without null checks; the field, join-relation and group lists
 * have no such default. Partitions sit in insertion-ordered maps keyed by each partition's unique
 * key. clone gives the copy its own lists, maps and query segment, but the elements inside them
 * are shared.
 */
package kd.hr.hbp.common.model.complexobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;

/*
 *  HR 复杂对象查询服务异构数据源框架
 *  简化复杂对象查询条件描述
 */
public class HRComplexObjContext implements Cloneable, Serializable {

    /**
     * Fixed so the serialized form stays compatible across recompiles as long as the fields keep
     * their types.
     */
    private static final long serialVersionUID = 4674331292389545770L;

    /**
     * 字段信息
     */
    private List<HRComplexObjFieldInfo> complexObjFieldInfoList;

    /**
     * 预置的结果集索引字段
     */
    private List<HRComplexObjFieldInfo> presetIndexFieldInfoList = new ArrayList<>(10);

    /**
     * 实体entity编码
     */
    private String entityNumber;

    /**
     * 根主表名
     */
    private String entityTable;

    /**
     * 关联关系
     */
    private List<HRComplexObjJoinRelation> joinRelationList;

    /**
     * 过滤
     */
    private List<QFilter> qfilterList;

    /**
     * 排序
     */
    @Deprecated
    private String orderBy;

    /**
     * 是否排序
     */
    private boolean order = true;

    /**
     * 排序字段
     */
    private List<SortFieldInfo> sortFieldInfoList;

    /**
     * 列表额外排序字段，在算法x列表中，因底层数据乱序的情况下，根据列表头的排序参数来处理排序
     */
    private List<SortFieldInfo> columnSortFieldInfoList;

    /**
     * 名称字段的过滤字段属性集合
     **/
    private List<String> glangFilterProps;

    /**
     * 查询是否去重
     */
    private boolean distinct;

    /**
     * 返回码值原始值
     */
    private boolean isReturnEnumOriginalValue = false;

    /**
     * 是否根据前端的orderby goon排序
     */
    private boolean isReturnDependOrderValue = false;

    /**
     * 查询方案（算法X：1， kSql：0）
     */
    private String queryScheme = "0";

    /**
     * 算法X复杂对象查询服务的标识，用于客户端选择具体的实例服务
     */
    private String algoxJobKey;

    /**
     * KSql复杂对象查询使用的排序方式
     * 1.传统方式返回
     * 2.可变数量的分批方式返回，如果返回的数据的数量有限
     * 3.按Partition的分批方式返回，适用于子查询
     */
    private String queryMode = "1";


    /**
     * 分组字段集合，值为HRComplexObjFieldInfo对象
     */
    private List<HRComplexObjFieldInfo> groupFieldList = new ArrayList<>(16);

    /**
     * 查询段
     */
    private QuerySegment querySegment;

    /**
     * kSql复杂对象的统计操作按指定批次量查询，再分批执行统计查询
     */
    private int kSqlCountBatch = 20000;

    /**
     * kSql复杂对象的汇总求和操作按指定批次量查询，再分批执行汇总求和查询
     */
    private int kSqlSumBatch = 50000;

    /**
     * kSql复杂对象的汇总求和操作的最大批量
     */
    private int kSqlSumThreshold = 20000;
    /**
     * 算法X复杂对象的最大主表实体维度
     */
    private int algoXOptimizedDimCount = 50;

    /**
     * 算法X复杂对象的最大主表数据总数
     */
    private int algoXOptimizedDataCount = 10000;

    /**
     * 是否按照隐私需要路由至算法X
     */
    private boolean routeByPrivacy = true;

    /**
     * 分区信息
     */
    private HashMap<String, Partition> partitionMap = Maps.newLinkedHashMapWithExpectedSize(16);

    /**
     * 分区排序信息
     */
    private HashMap<String, Partition> orderPartitionMap = Maps.newLinkedHashMapWithExpectedSize(16);

    /**
     * 本次查询是否是排序分区
     */
    private boolean isOrderPartitionQuery = false;

    /**
     * 算法X是否启用动态宽表
     */
    private boolean isAlgoXDetailOptimize = true;

    /**
     * KSQL是否启用动态宽表
     */
    private boolean isKSQLDetailOptimize = false;

    /**
     * 主表的id类型
     */
    private DataTypeEnum idType;
    /**
     * 数据抽取标识
     */
    private boolean isDataExtractQuery = false;

    /**
     * A boxed flag that starts as FALSE. HRComplexObjContextOptimizer.optimize unboxes it and
     * returns at once when it is true, so the join relations of a virtual entity are never pruned.
     */
    private Boolean isVirtualEntity = Boolean.FALSE;

    /**
     * 虚实体来源系统
     */
    private String virtualEntityQueryService;

    /**
     * 虚实体查询参数信息
     */
    private VirtualEntityQueryParamInfo virtualEntityQueryParamInfo;

    public Boolean getVirtualEntity() {
        return isVirtualEntity;
    }

    public void setVirtualEntity(Boolean virtualEntity) {
        isVirtualEntity = virtualEntity;
    }

    /**
     * Defaults to true. It is copied by value in clone and printed by toString.
     */
    private boolean isTransferField = true;

    /**
     * 是否需要处理字段转义
     */
    public boolean isTransferField() {
        return isTransferField;
    }

    public void setTransferField(boolean transferField) {
        isTransferField = transferField;
    }

    /**
     * Defaults to 1000 and, unlike the int limits above, is a long. It has only a plain getter and
     * setter and is left out of toString.
     */
    private long dimensionMaxDataCount = 1000;

    /**
     * Object.clone first copies every field by reference, so primitives, Strings, idType and the
     * virtual-entity parameter object are shared. Each list is then replaced by a new ArrayList
     * holding the same elements, so adding to or removing from a list in the copy leaves the
     * source unchanged. Changing an element, such as an HRComplexObjFieldInfo, is still seen by
     * both. Lists that are null stay null.
     */
    @Override
    public HRComplexObjContext clone() throws CloneNotSupportedException {
        HRComplexObjContext context = (HRComplexObjContext) super.clone();
        context.complexObjFieldInfoList = context.complexObjFieldInfoList == null ? null : new ArrayList<>(context.complexObjFieldInfoList);
        context.presetIndexFieldInfoList = context.presetIndexFieldInfoList == null ? null : new ArrayList<>(context.presetIndexFieldInfoList);
        context.joinRelationList = context.joinRelationList == null ? null : new ArrayList<>(context.joinRelationList);
        context.qfilterList = context.qfilterList == null ? null : new ArrayList<>(context.qfilterList);
        context.sortFieldInfoList = context.sortFieldInfoList == null ? null : new ArrayList<>(context.sortFieldInfoList);
        context.columnSortFieldInfoList = context.columnSortFieldInfoList == null ? null : new ArrayList<>(context.columnSortFieldInfoList);
        context.glangFilterProps = context.glangFilterProps == null ? null : new ArrayList<>(context.glangFilterProps);
        context.groupFieldList = context.groupFieldList == null ? null : new ArrayList<>(context.groupFieldList);
        // The segment gets its own clone, so clearing or changing it on the copy does not touch
        // the source's segment.
        if (null != context.querySegment) {
            context.querySegment = context.querySegment.clone();
        }

        // The clone gets partition maps of its own, holding the source's partitions.
        context.partitionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        context.orderPartitionMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // getPartitions here runs on the source, whose map is still intact, because only the
        // copy's maps were just replaced. It returns a new list, and the same Partition instances
        // go into the copy's map in the source's order.
        if (null != getPartitions()) {
            context.addPartitions(getPartitions());
        }

        if (null != getOrderPartitions()) {
            context.addOrderPartitions(getOrderPartitions());
        }
        return context;
    }

    /**
     * 清除上下文的可被alter的字段
     */
    public void clearAlterAbleField() {
        // Resets only querySegment and leaves every other field as it was. On a clone this leaves
        // the source's segment in place, because clone copied the segment.
        querySegment = null;
    }

    public String getVirtualEntityQueryService() {
        return virtualEntityQueryService;
    }

    public void setVirtualEntityQueryService(String virtualEntityQueryService) {
        this.virtualEntityQueryService = virtualEntityQueryService;
    }

    public VirtualEntityQueryParamInfo getVirtualEntityQueryParamInfo() {
        return virtualEntityQueryParamInfo;
    }

    public void setVirtualEntityQueryParamInfo(VirtualEntityQueryParamInfo virtualEntityQueryParamInfo) {
        this.virtualEntityQueryParamInfo = virtualEntityQueryParamInfo;
    }

    /**
     * There is no lazy default here, so this returns null until a list is set. optimize streams
     * this list directly, so it must be set before optimization.
     */
    public List<HRComplexObjFieldInfo> getComplexObjFieldInfoList() {
        return complexObjFieldInfoList;
    }

    public void setComplexObjFieldInfoList(List<HRComplexObjFieldInfo> complexObjFieldInfoList) {
        this.complexObjFieldInfoList = complexObjFieldInfoList;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityTable() {
        return entityTable;
    }

    public void setEntityTable(String entityTable) {
        this.entityTable = entityTable;
    }

    /**
     * This may be null. optimize calls size() on it unless the context is virtual, so a
     * non-virtual context needs a list set first.
     */
    public List<HRComplexObjJoinRelation> getJoinRelationList() {
        return joinRelationList;
    }

    public void setJoinRelationList(List<HRComplexObjJoinRelation> joinRelationList) {
        this.joinRelationList = joinRelationList;
    }

    /**
     * Creates and stores an empty list on first read, so filters added to the returned list stay
     * in the context. optimize iterates it without a null check. After setQfilterList(null), the
     * next call creates a fresh empty list again.
     */
    public List<QFilter> getQfilterList() {
        if (qfilterList == null) {
            qfilterList = new ArrayList<>(10);
        }
        return qfilterList;
    }

    public void setQfilterList(List<QFilter> qfilterList) {
        this.qfilterList = qfilterList;
    }

    public String getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(String queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * Starts as an empty list but is not lazily restored, so after setGroupFieldList(null) this
     * returns null.
     */
    public List<HRComplexObjFieldInfo> getGroupFieldList() {
        return groupFieldList;
    }

    public void setGroupFieldList(List<HRComplexObjFieldInfo> groupFieldList) {
        this.groupFieldList = groupFieldList;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isOrder() {
        return order;
    }

    public void setOrder(boolean order) {
        this.order = order;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isReturnEnumOriginalValue() {
        return isReturnEnumOriginalValue;
    }

    public void setReturnEnumOriginalValue(boolean returnEnumOriginalValue) {
        isReturnEnumOriginalValue = returnEnumOriginalValue;
    }

    public boolean isReturnDependOrderValue() {
        return isReturnDependOrderValue;
    }

    public void setReturnDependOrderValue(boolean returnDependOrderValue) {
        isReturnDependOrderValue = returnDependOrderValue;
    }

    public List<HRComplexObjFieldInfo> getPresetIndexFieldInfoList() {
        return presetIndexFieldInfoList;
    }

    public void setPresetIndexFieldInfoList(List<HRComplexObjFieldInfo> presetIndexFieldInfoList) {
        this.presetIndexFieldInfoList = presetIndexFieldInfoList;
    }

    public String getAlgoxJobKey() {
        return algoxJobKey;
    }

    public QuerySegment getQuerySegment() {
        return querySegment;
    }

    public void setQuerySegment(QuerySegment querySegment) {
        this.querySegment = querySegment;
    }

    /**
     * Returns this so calls can be chained; the other setters here return void.
     */
    public HRComplexObjContext setAlgoxJobKey(String algoxJobKey) {
        this.algoxJobKey = algoxJobKey;
        return this;
    }

    public String getQueryScheme() {
        return queryScheme;
    }

    public void setQueryScheme(String queryScheme) {
        this.queryScheme = queryScheme;
    }

    /**
     * Stored lazily like the filter list, so optimize can stream it even when no sort fields were
     * set.
     */
    public List<SortFieldInfo> getSortFieldInfoList() {
        if (sortFieldInfoList == null) {
            sortFieldInfoList = new ArrayList<>();
        }
        return sortFieldInfoList;
    }

    public void setSortFieldInfoList(List<SortFieldInfo> sortFieldInfoList) {
        this.sortFieldInfoList = sortFieldInfoList;
    }

    /**
     * Created and stored on first read, so callers can add column sort fields to the returned list
     * directly.
     */
    public List<SortFieldInfo> getColumnSortFieldInfoList() {
        if (columnSortFieldInfoList == null) {
            columnSortFieldInfoList = new ArrayList<>();
        }
        return columnSortFieldInfoList;
    }

    public void setColumnSortFieldInfoList(List<SortFieldInfo> columnSortFieldInfoList) {
        this.columnSortFieldInfoList = columnSortFieldInfoList;
    }

    public int getkSqlCountBatch() {
        return kSqlCountBatch;
    }

    public void setkSqlCountBatch(int kSqlCountBatch) {
        this.kSqlCountBatch = kSqlCountBatch;
    }

    public int getkSqlSumBatch() {
        return kSqlSumBatch;
    }

    public void setkSqlSumBatch(int kSqlSumBatch) {
        this.kSqlSumBatch = kSqlSumBatch;
    }

    public int getkSqlSumThreshold() {
        return kSqlSumThreshold;
    }

    public void setkSqlSumThreshold(int kSqlSumThreshold) {
        this.kSqlSumThreshold = kSqlSumThreshold;
    }

    public int getAlgoXOptimizedDimCount() {
        return algoXOptimizedDimCount;
    }

    public void setAlgoXOptimizedDimCount(int algoXOptimizedDimCount) {
        this.algoXOptimizedDimCount = algoXOptimizedDimCount;
    }

    public int getAlgoXOptimizedDataCount() {
        return algoXOptimizedDataCount;
    }

    public void setAlgoXOptimizeDataCount(int algoXOptimizedDataCount) {
        this.algoXOptimizedDataCount = algoXOptimizedDataCount;
    }

    /**
     * Copies the map values into a new list in first-insertion order. Changing the list does not
     * change the map, but the Partition objects are the same instances.
     */
    public List<Partition> getPartitions() {
        return Lists.newArrayList(partitionMap.values());
    }

    /**
     * A null list is ignored. Each element must be non-null, because getUniqueKey is called on it.
     * A later partition with an existing key replaces the value but keeps the key's first
     * position. For example, adding [A(k1), B(k2)] and then [C(k1)] makes getPartitions return [C,
     * B].
     */
    public void addPartitions(List<Partition> partitions) {
        if (partitions == null) {
            return;
        }
        for (Partition partition : partitions) {
            partitionMap.put(partition.getUniqueKey(), partition);
        }

    }

    /**
     * A new list of the order-partition map's values, in first-insertion order, holding the same
     * Partition instances.
     */
    public List<Partition> getOrderPartitions() {
        return Lists.newArrayList(orderPartitionMap.values());
    }

    /**
     * Keys and replacement follow the same rules as addPartitions: a null list is skipped, and a
     * repeated unique key overwrites the value at its original position.
     */
    public void addOrderPartitions(List<Partition> orderPartitions) {
        if (orderPartitions == null) {
            return;
        }
        for (Partition orderPartition : orderPartitions) {
            orderPartitionMap.put(orderPartition.getUniqueKey(), orderPartition);
        }
    }

    public boolean isOrderPartitionQuery() {
        return isOrderPartitionQuery;
    }

    public void setOrderPartitionQuery(boolean orderPartitionQuery) {
        isOrderPartitionQuery = orderPartitionQuery;
    }

    public boolean isAlgoXDetailOptimize() {
        return isAlgoXDetailOptimize;
    }

    public void setAlgoXDetailOptimize(boolean algoXDetailOptimize) {
        isAlgoXDetailOptimize = algoXDetailOptimize;
    }

    public boolean isKSQLDetailOptimize() {
        return isKSQLDetailOptimize;
    }

    public void setKSQLDetailOptimize(boolean KSQLDetailOptimize) {
        isKSQLDetailOptimize = KSQLDetailOptimize;
    }

    public DataTypeEnum getIdType() {
        return idType;
    }

    public void setIdType(DataTypeEnum idType) {
        this.idType = idType;
    }

    public void setGlangFilterProps(List<String> glangFilterProps) {
        this.glangFilterProps = glangFilterProps;
    }

    /**
     * Created and stored on first read, so property names added to the returned list are kept.
     */
    public List<String> getGlangFilterProps() {
        if (glangFilterProps == null) {
            glangFilterProps = new ArrayList<>();
        }
        return glangFilterProps;
    }

    public boolean isRouteByPrivacy() {
        return routeByPrivacy;
    }

    public void setRouteByPrivacy(boolean routeByPrivacy) {
        this.routeByPrivacy = routeByPrivacy;
    }

    public long getDimensionMaxDataCount() {
        return dimensionMaxDataCount;
    }

    public void setDimensionMaxDataCount(long dimensionMaxDataCount) {
        this.dimensionMaxDataCount = dimensionMaxDataCount;
    }

    public boolean isDataExtractQuery() {
        return isDataExtractQuery;
    }

    public void setDataExtractQuery(boolean dataExtractQuery) {
        isDataExtractQuery = dataExtractQuery;
    }

    /**
     * Reads the fields directly rather than through the lazy getters, so an unset list prints as
     * null and no list is created. The batch limits, partitions, column sort fields, glang filter
     * props, idType and several routing flags are not printed.
     */
    @Override
    public String toString() {
        return "HRComplexObjContext{" +
                "complexObjFieldInfoList=" + complexObjFieldInfoList +
                ", presetIndexFieldInfoList=" + presetIndexFieldInfoList +
                ", entityNumber='" + entityNumber + '\'' +
                ", entityTable='" + entityTable + '\'' +
                ", joinRelationList=" + joinRelationList +
                ", orderBy='" + orderBy + '\'' +
                ", order=" + order +
                ", sortFieldInfoList=" + sortFieldInfoList +
                ", distinct=" + distinct +
                ", isReturnEnumOriginalValue=" + isReturnEnumOriginalValue +
                ", isReturnDependOrderValue=" + isReturnDependOrderValue +
                ", queryScheme='" + queryScheme + '\'' +
                ", algoxJobKey='" + algoxJobKey + '\'' +
                ", queryMode='" + queryMode + '\'' +
                ", groupFieldList=" + groupFieldList +
                ", querySegment=" + querySegment +
                ", isVirtualEntity=" + isVirtualEntity +
                ", virtualEntityQueryService='" + virtualEntityQueryService + '\'' +
                ", virtualEntityQueryParamInfo=" + virtualEntityQueryParamInfo +
                ", isTransferField=" + isTransferField +
                ", qfilterList=" + qfilterList  +
                ", isAlgoXDetailOptimize=" + isAlgoXDetailOptimize +
                ", isKSQLDetailOptimize=" + isKSQLDetailOptimize +
                '}';
    }
}
