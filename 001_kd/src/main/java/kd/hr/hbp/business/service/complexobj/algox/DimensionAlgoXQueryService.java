/*
 * Builds grouped dimension results on the AlgoX dataset engine, extending the general AlgoX query
 * service. query4DimDataSetX runs the pipeline in order: it loads the main entity through an ORM
 * input, joins each related entity that has dimension fields, and adds field transfer, calculated
 * and plugin fields. It then applies the where filter and transfer, groups on the dimension
 * aliases so each combination appears once, and finally adds a count key or a sort before cutting
 * to start + limit rows. Paging values are read from the shared algoxParser, while the start and
 * limit arguments of the public methods are only checked against MAX_LIMIT. When the query has one
 * date-split dimension, query4DimDataSet skips the engine and builds the list of all date values
 * in memory.
 */
package kd.hr.hbp.business.service.complexobj.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.func.DimCalculateMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.DimDistinctReduceFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.DimPagingFilterMap;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.plugin.QueryPluginFieldService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.report.DateTransUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class DimensionAlgoXQueryService extends AlgoXQueryService {

    private static final Log LOGGER = LogFactory.getLog(DimensionAlgoXQueryService.class);

    public DimensionAlgoXQueryService(HRComplexObjContext context) {
        super(context);
    }

    @Override
    public DataSetX query4DataSetX(int start, int limit) {
        checkPagingParam(start, limit);
        return super.query4DataSetX(dataSetX -> dataSetX, false);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public DataSet query4DataSet(int start, int limit) {
        checkPagingParam(start, limit);
        // The dataset is built by the paged overload above and converted with -1, -1; mappingField
        // is fixed to true.
        DataSetX dataSetX = query4DataSetX(start, limit);
        return query4DataSet(dataSetX, -1, -1, true);
    }

    @Override
    public DataSet query4DataSet(int start, int limit, boolean mappingField) {
        checkPagingParam(start, limit);
        DataSetX dataSetX = query4DataSetX(start, limit);
        return query4DataSet(dataSetX, -1, -1, mappingField);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> query4ListMap(int start, int limit) {
        checkPagingParam(start, limit);
        // Rows are turned into maps by getDataSetMaps after the same paged DataSet path with
        // mapped field names.
        return getDataSetMaps(query4DataSet(start, limit));
    }


    /**
     * 查询维度的结果集
     * @param mappingField 是否将别名映射到字段名
     * @return 结果集
     */
    public DataSet query4DimDataSet(boolean mappingField){
        // Example: a single group field with an alias of the form A!T, no sort list or one sort on
        // that same alias, and T in QUICK_SHOW_ALL_VALUE_SPLIT_TYPE; such a query returns the full
        // list of T values without reading any entity data.
        if(isOnlyDataSplitDimQuery()){
            LOGGER.info("query4DimDataSet_OnlyDataSplitDimQuery");
            return getDateSpiltDimQuery(mappingField);
        }
        LOGGER.info("query4DimDataSet_notOnlyDataSplitDimQuery");
        // False selects the sorting branch of the pipeline instead of adding a count key column.
        DataSetX dimDataSetX = query4DimDataSetX(false);
        return query4DataSet(dimDataSetX, -1, -1, mappingField);
    }


    @Override
    protected DataSetX addTopDataSetX(DataSetX mainDataSetX) {
        int start = algoxParser.getStart();
        int limit = algoxParser.getLimit();
        // Paging is applied only when both start and limit are non-negative. A value of -1, the
        // parser's default, turns it off.
        if(start >=0 && limit >= 0){
            // Single-parallel mode is switched on only around the paging filter, which gets start,
            // limit, the distinct aliases and the current row meta, and it is switched off again
            // so later operators are unaffected.
            mainDataSetX.setSingleParallel(true);
            List<String> dimDistinctAlgoXAliasArr = algoxParser.getDimDistinctAlgoXAliasArr();
            mainDataSetX = mainDataSetX.filter(new DimPagingFilterMap(start,limit,dimDistinctAlgoXAliasArr,mainDataSetX.getRowMeta()));
            mainDataSetX.setSingleParallel(false);
        }
        return mainDataSetX;
    }

    /**
     * Groups rows on every dimension alias and reduces each group with DimDistinctReduceFunction,
     * given the row meta and getOrderFields(), so each distinct combination of dimension values
     * yields its own output.
     */
    protected DataSetX addDimDistinct(DataSetX mainDataSetX) {
        List<String> distinctFieldList = algoxParser.getDimDistinctAlgoXAliasArr();
        LOGGER.info("addDimDistinct_field_count_{}", distinctFieldList.size());
        LOGGER.info("addDimDistinct_field_{}", String.valueOf(distinctFieldList));
        mainDataSetX = mainDataSetX.groupBy(distinctFieldList.toArray(new String[0])).reduceGroup(new DimDistinctReduceFunction(mainDataSetX.getRowMeta(), getOrderFields()));
        return mainDataSetX;
    }

    /**
     * 创建维度的关联对象的算法数据集
     *
     * @return 关联后的算法数据集
     */
    private DataSetX createDimRelationDataSetX() {
        // Relations are joined in list order, each onto the result of the previous join; a null or
        // empty list leaves the main dataset as loaded.
        DataSetX dimMainDataSetX = createDimMainDataSetX();
        List<HRComplexObjJoinRelation> hasDimFieldRelEntityAliasList = algoxParser.getHasDimFieldRelEntityAliasList();
        //构造所有关联实体的算法数据集
        if (!CollectionUtils.isEmpty(hasDimFieldRelEntityAliasList)) {
            for (HRComplexObjJoinRelation joinRelation : hasDimFieldRelEntityAliasList) {
                dimMainDataSetX = createJoinDimDataSetX(dimMainDataSetX, joinRelation);
            }
        }
        return dimMainDataSetX;
    }

    /**
     * 构造维度字段的主实体的算法数据集
     *
     * @return 主实体的算法数据集
     */
    private DataSetX createDimMainDataSetX() {
        String mainEntityNumber = context.getEntityNumber();
        RowMeta mainDimRowMeta = algoxParser.getMainDimRowMeta();
        String mainSelectFieldStr = algoxParser.getSelectFieldStr(mainDimRowMeta);
        List<QFilter> mainQFilterList = algoxParser.getMainEntityFilterList();
        // The list is handed to checkIfAddOnFilter before it is copied into an array, so any
        // change that check makes to it reaches the ORM input.
        checkIfAddOnFilter(mainQFilterList, 0, JoinType.RIGHT);
        // The input key is ALGO_KEY followed by the entity number, and the same row meta both
        // drives the select string and describes the input.
        DataSetX dimMainDataSetX = getSession().fromInput(new OrmInput(ALGO_KEY + mainEntityNumber, mainEntityNumber, mainSelectFieldStr, mainQFilterList.toArray(new QFilter[0]), mainDimRowMeta));
        LOGGER.info("createDimMainDataSetX_entityNumber_{},qFilter_{}", mainEntityNumber, mainQFilterList);
        // Names are set to aliases right after loading, so the joins and later steps address
        // columns by alias.
        return addDimFieldAliasChangeDataSetX(dimMainDataSetX);
    }

    /**
     * 创建维度关联实体的算法数据集
     *
     * @param mainDataSetX 主实体算法数据集
     * @param joinRelation 关联关系
     * @return 当前关联实体的算法数据集
     */
    private DataSetX createJoinDimDataSetX(DataSetX mainDataSetX, HRComplexObjJoinRelation joinRelation) {
        String relEntityAlias = joinRelation.getRelEntityAlias();
        // The row meta for the related entity is looked up by its alias, and the join itself is
        // built by the parent's createJoinDataSetX.
        RowMeta relDimRowMeta = algoxParser.getRelDimRowMeta(relEntityAlias);
        return createJoinDataSetX(mainDataSetX, joinRelation, relDimRowMeta);
    }

    /**
     * 添加维度计算字段
     *
     * @param mainDataSetX 算法数据集
     * @return 增加维度计算字段后的算法数据集
     */
    private DataSetX addDimCalculateField(DataSetX mainDataSetX) {
        List<Field> calculateFieldList = algoxParser.getDimCalculateFieldList();
        if (!calculateFieldList.isEmpty()) {
            // The new columns start as null, since the value array is freshly allocated. The map
            // is created after addFields so that DimCalculateMapFunction gets a row meta that
            // already contains the columns it fills.
            mainDataSetX = mainDataSetX.addFields(calculateFieldList.toArray(new Field[0]), new Object[calculateFieldList.size()]);
            mainDataSetX = mainDataSetX.map(new DimCalculateMapFunction(mainDataSetX.getRowMeta(), algoxParser, context));
        }
        return mainDataSetX;
    }

    /**
     * 添加插件字段
     *
     * @param mainDataSetX 算法数据集
     * @return 增加插件字段后的算法数据集
     */
    private DataSetX addDimPluginField(DataSetX mainDataSetX) {
        List<AlgoXFieldInfo> dimPluginFieldInfoList = algoxParser.getDimPluginFieldInfoList();
        for (AlgoXFieldInfo pluginFieldInfo : dimPluginFieldInfoList) {
            // Each plugin field adds one map, built from the row meta of the dataset as it stands
            // after the previous map.
            mainDataSetX = mainDataSetX.map(QueryPluginFieldService.getPluginFieldAlgoXFunction(context, mainDataSetX.getRowMeta(), pluginFieldInfo.getFieldInfo()));
        }
        return mainDataSetX;
    }


    /**
     * 改变维度的字段别名为字段名
     *
     * @param mainDataSetX 算法数据集
     * @return 字段名改为别名后的算法数据集
     */
    protected DataSetX addDimFieldAliasChangeDataSetX(DataSetX mainDataSetX) {
        // Each Field object from the row meta gets its alias as its name, in place; the same
        // dataset object is returned.
        RowMeta rowMeta = mainDataSetX.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            field.setName(field.getAlias());
        }

        return mainDataSetX;
    }

    /**
     * 添加分页逻辑，仅仅是top取至分页结果的最后一项
     *
     * @param mainDataSetX 维度分组数据集
     * @return top后的算法数据集
     */
    protected DataSetX addDimTopDataSetX(DataSetX mainDataSetX) {
        int start = algoxParser.getStart();
        int limit = algoxParser.getLimit();
        // Example: start 20 and limit 10 give top(30), which keeps the first 30 groups, including
        // the 20 before the requested page; if either value is negative, nothing is cut.
        if (start >= 0 && limit >= 0) {
            // 在维度上加限制 根据前端每页的数据截取数据集前多少行数据
            mainDataSetX = mainDataSetX.top(start + limit);
        }
        return mainDataSetX;
    }

    /**
     * 添加排序逻辑
     *
     * @param mainDataSetX 算法数据集
     * @return 排序后的算法数据集
     */
    @ExcludeFromJacocoGeneratedReport
    private DataSetX addDimOrderBy(DataSetX mainDataSetX) {
        String[] orderByArr = algoxParser.getDimOrderByStrArr();
        // Sorting happens only when the context asks for order and the parser gives at least one
        // order string; addCustomOrderBy runs before orderBy.
        if (context.isOrder() && orderByArr != null && orderByArr.length > 0) {
            mainDataSetX = addCustomOrderBy(mainDataSetX);
            LOGGER.info("order_by_{}", Arrays.toString(orderByArr));
            mainDataSetX = mainDataSetX.orderBy(orderByArr);
        }
        return mainDataSetX;
    }


    /**
     * 查询当前条件筛选后的数据集记录数
     * @param start 分页起始页
     * @param limit 分页条数
     * @return 数据集总条数
     */
    @Override
    public long queryDataCount(int start, int limit) {
        // True makes the pipeline add a key column instead of sorting. The parent's getCount then
        // counts the grouped rows with the given start and limit.
        DataSetX mainDataSetX = query4DimDataSetX(true);
        return getCount(mainDataSetX, start, limit);
    }

    /**
     * 获取维度分组数据
     *
     * @return 维度分组后的算法数据集
     */
    protected DataSetX query4DimDataSetX(boolean isCount) {
        // Where filtering follows the calculated and plugin fields, so those columns exist when it
        // runs, and grouping comes after filtering so only matching rows form groups.
        DataSetX dimMainDataSetX = createDimRelationDataSetX();
        dimMainDataSetX = addFieldTransferDataSetX(dimMainDataSetX);
        dimMainDataSetX = addDimCalculateField(dimMainDataSetX);
        dimMainDataSetX = addDimPluginField(dimMainDataSetX);
        dimMainDataSetX = addWhereFilter(dimMainDataSetX);
        dimMainDataSetX = addTransferDataSetX(dimMainDataSetX);
        dimMainDataSetX = addDimDistinct(dimMainDataSetX);
        if (isCount) {
            String primaryAlias = algoxParser.getPrimaryAlias(context.getEntityNumber());
            // A result of -1 means the grouped rows lack the primary alias; a BigDecimal column
            // set to 1 is then added under that alias to serve as the count key.
            int index = dimMainDataSetX.getRowMeta().getFieldIndex(primaryAlias, false);
            if (index == -1) {
                //增加主键字段用于count
                dimMainDataSetX = dimMainDataSetX.addFields(new Field[]{new Field(primaryAlias, DataType.BigDecimalType)}, new Object[]{BigDecimal.ONE});
            }
        } else {
            dimMainDataSetX = addDimOrderBy(dimMainDataSetX);
        }
        // This runs in both the count and non-count paths, so the dimension groups are cut to
        // start + limit either way when paging is set.
        dimMainDataSetX = addDimTopDataSetX(dimMainDataSetX);
        return dimMainDataSetX;
    }

    /**
     *
     * 当且仅当按一级维度只按照时间拆分的维度排序&维度字段为一个时间拆分维度字段
     * eg:按拆分年(入职日期) 或 按年(入职日期)
     * @return 是否只查询时间拆分维度
     */
    protected boolean isOnlyDataSplitDimQuery(){
        // A null or empty type gives false; otherwise only types listed in
        // QUICK_SHOW_ALL_VALUE_SPLIT_TYPE qualify.
        String type = getOnlyDateSplitDimType();
        if(HRStringUtils.isEmpty(type)){
            return false;
        }
        return DateTransUtils.QUICK_SHOW_ALL_VALUE_SPLIT_TYPE.contains(type);
    }


    /**
     *
     * 当且仅当按一级维度只按照时间拆分的维度排序&维度字段为一个时间拆分维度字段
     * eg:按拆分年(入职日期) 或 按年(入职日期) 或 按年拆分(入职日期)
     * @return 返回时间拆分维度对应的维度类型
     *
     */
    protected String getOnlyDateSplitDimType() {
        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        // Requires exactly one group field and either no sort list or exactly one sort; an empty
        // sort list fails this test, so the method returns null.
        if (groupFieldList != null && groupFieldList.size() == 1 && (sortFieldInfoList == null || sortFieldInfoList.size() == 1)) {
            HRComplexObjFieldInfo fieldInfo = groupFieldList.get(0);
            String alias = fieldInfo.getAlias();

            if (sortFieldInfoList != null) {
                SortFieldInfo sortFieldInfo = sortFieldInfoList.get(0);
                // Example: a group alias d!t sorted on d!t passes, while a sort on any other alias
                // returns null.
                if(!sortFieldInfo.getFieldAlias().equals(alias)){
                    return null;
                }
            }

            // 该维度字段是按时间拆分维度
            if (alias.contains("!")) {
                String[] split = alias.split("!");
                return split[1];
            }
        }
        return null;
    }


    /**
     * 按拆分时间排序&维度字段为一个拆分时间类型时，直接构造所有时间值的结果集
     */
    protected DataSet getDateSpiltDimQuery(boolean mappingField) {
        // The type is computed again here, so this method relies on the same group and sort setup
        // that isOnlyDataSplitDimQuery checked.
        String splitDimType = getOnlyDateSplitDimType();
        List<String> allDate = DateTransUtils.getAllDate(splitDimType);
        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
        HRComplexObjFieldInfo fieldInfo = groupFieldList.get(0);
        String alias = fieldInfo.getAlias();
        // With mappingField true, the alias is kept as it is; otherwise replaceAlgoxAlias converts
        // it into the form used by the engine.
        if(!mappingField){
            //不映射别名
            alias = AlgoXFieldInfo.replaceAlgoxAlias(alias);
        }
        // The result has one string column, and each value from DateTransUtils.getAllDate becomes
        // one row, in list order.
        RowMeta rowMeta = new RowMeta(new Field[]{new Field(alias, DateType.StringType)});
        DataSetBuilder dataSetBuilder = Algo.create("DateSpiltDimQuery").createDataSetBuilder(rowMeta);
        for (String date : allDate) {
            dataSetBuilder.append(new Object[]{date});
        }
        return dataSetBuilder.build();
    }






}
