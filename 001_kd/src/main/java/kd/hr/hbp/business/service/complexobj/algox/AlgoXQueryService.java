/*
 * Builds and runs a distributed query pipeline over a main entity and its related entities, then
 * returns the results as a DataSetX, a DataSet, a list of row maps or a count.
 * query4DataSetX(Function, boolean) fixes the order of steps. It reads the main entity, joins each
 * related entity the parser lists, fills transfer, calculated and plugin fields, and applies the
 * where filter. For non-count queries it also writes transfer data, runs a caller hook, removes
 * duplicates and sorts, and in both cases it then caps the rows with top. Each OrmInput combines
 * the parser's filters with paging filters from AlgoXPagingOptimizeParser, which shares this
 * instance's Partition, and every DataSetX is created on the session of the AlgoxOutputHelper.
 */
package kd.hr.hbp.business.service.complexobj.algox;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.constants.AlgoXConstants;
import kd.hr.hbp.business.service.complexobj.algox.func.AlgoXFieldTransferMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.CalculateMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.CustomOrderMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.JoinDataSetRowMetaFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.TransferFieldValueMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.algo.SelectFieldMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXInputParam;
import kd.hr.hbp.business.service.complexobj.algox.output.AlgoxOutputHelper;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXPagingOptimizeParser;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.plugin.QueryPluginFieldService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.flink.api.java.tuple.Tuple2;

/**
 * 复杂对象算法框架查询服务
 * 
 */
@ExcludeFromJacocoGeneratedReport
public class AlgoXQueryService implements IAlgoXQueryService, AlgoXConstants {
    private final static Log LOGGER = LogFactory.getLog(AlgoXQueryService.class);
    /**
     * Supplies the row metas, filters, join relations, field lists and paging values for every
     * step. The public constructor builds it from the context; the protected one takes it from a
     * subclass.
     */
    protected AlgoXParser algoxParser;
    protected HRComplexObjContext context;
    /**
     * Created with the context's job key. It owns the JobSession that getSession returns and every
     * fromInput call uses, and it turns DataSetX pipelines into DataSet results.
     */
    protected AlgoxOutputHelper algoxOutputHelper;

    /**
     * Keyed by the real main entity number and alias. The same instance is handed to the paging
     * optimize parser, and its per-entity start and limit are read each time an OrmInput is built
     * here.
     */
    protected Partition partition;
    protected AlgoXPagingOptimizeParser algoXPagingOptimizeParser;

    /**
     * 构造
     * 
     * @param context
     * @param algoxParser
     */
    protected AlgoXQueryService(HRComplexObjContext context, AlgoXParser algoxParser) {
        // Lets a subclass supply its own parser. The helper, partition and paging parser are then
        // derived from that parser in the same way as in the public constructor.
        this.context = context;
        this.algoxParser = algoxParser;
        this.algoxOutputHelper = new AlgoxOutputHelper(context.getAlgoxJobKey());

        // The partition reads the main entity number and alias from the parser, so it can only be
        // built after algoxParser is assigned, and the paging parser needs the finished partition.
        this.partition = new Partition(this.algoxParser.getRealMainEntityNumber(), this.algoxParser.getRealMainEntityAlias(), -1, -1);
        this.algoXPagingOptimizeParser = new AlgoXPagingOptimizeParser(this.context, this.algoxParser, this.partition);
    }

    /**
     * 构造
     * 
     * @param context
     */
    public AlgoXQueryService(HRComplexObjContext context) {
        this.context = context;
        // The parser is built from the same context, so the parser, partition and paging parser
        // all derive from one context.
        this.algoxParser = new AlgoXParser(context);
        this.algoxOutputHelper = new AlgoxOutputHelper(context.getAlgoxJobKey());

        this.partition = new Partition(this.algoxParser.getRealMainEntityNumber(), this.algoxParser.getRealMainEntityAlias(), -1, -1);
        this.algoXPagingOptimizeParser = new AlgoXPagingOptimizeParser(this.context, this.algoxParser, this.partition);
    }

    /**
     * 查询
     * 
     * @return
     */
    @Override
    public DataSetX query4DataSetX() {
        // The identity hook with isCount false runs the full pipeline, including transfer write,
        // distinct and order by, with nothing extra inserted.
        return this.query4DataSetX(dataSetX -> {
            return dataSetX;
        }, false);
    }

    /**
     * 查询 带分页
     * 
     * @param start
     * @param limit
     * @return
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public DataSetX query4DataSetX(int start, int limit) {
        // Paging is done on the materialised DataSet with mappingField false, so the rows keep
        // their AlgoX aliases. The slice is then wrapped back into a DataSetX on the same session
        // so that more operators can follow.
        checkPagingParam(start, limit);
        DataSet dataSet = this.query4DataSet(start, limit, false);
        return this.getSession().fromInput(new DataSetInput(dataSet));
    }

    /**
     * 查询
     *
     * @param dataSetX
     * @param start    开始位置
     * @param limit
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public DataSetX query4DataSetX(DataSetX dataSetX, int start, int limit) {
        // Takes an already built pipeline and does not call checkPagingParam. A negative start or
        // a limit of 0 or less therefore returns every row.
        DataSet dataSet = this.query4DataSet(dataSetX, start, limit, false);
        return this.getSession().fromInput(new DataSetInput(dataSet));
    }

    /**
     * 查询
     * 
     * @param func
     * @param isCount
     * @return
     */
    protected DataSetX query4DataSetX(Function<DataSetX, DataSetX> func, boolean isCount) {
        // Joins come first, and the where filter runs only after transfer, calculated and plugin
        // fields are present on the rows, so it works on the fully widened row meta.
        DataSetX mainDataSetX = this.createRelationDataSetX();
        //joinDataSetX + 转移字段取值
        mainDataSetX = this.addFieldTransferDataSetX(mainDataSetX);
        //human DataSetX + joinDataSetX + 计算字段(selectField)
        mainDataSetX = this.addCalculateField(mainDataSetX);
        //human DataSetX + joinDataSetX + 插件字段(selectField)
        mainDataSetX = this.addPluginField(mainDataSetX);
        //human DataSetX + joinDataSetX + 条件字段(where) => filterDataSetX 
        mainDataSetX = this.addWhereFilter(mainDataSetX);
        // A count query skips transfer writes, the caller's hook, distinct and order by, while top
        // below still applies.
        if (!isCount) {
            //filterDataSetX + 数据转移
            mainDataSetX = this.addTransferDataSetX(mainDataSetX);
            //filterDataSetX + 自定义处理
            mainDataSetX = func.apply(mainDataSetX);
            //filterDataSetX + 去重
            mainDataSetX = this.addDistinct(mainDataSetX);
            //filterDataSetX + 排序
            mainDataSetX = this.addOrderBy(mainDataSetX);
        }
        //filterDataSetX + 分页
        mainDataSetX = this.addTopDataSetX(mainDataSetX);
        return mainDataSetX;
    }

    /**
     * 生成主子关系DataSetX
     *
     * @return
     */
    protected DataSetX createRelationDataSetX() {
        // Relations are joined in the order the parser lists them, and each join takes the
        // previous result as its main side. With an empty or null list, only the main entity input
        // is returned.
        DataSetX mainDataSetX = this.createMainDataSetX();
        List<HRComplexObjJoinRelation> hasFieldRelEntityAliasList = this.algoxParser.getHasFieldRelEntityAliasList();
        if (!CollectionUtils.isEmpty(hasFieldRelEntityAliasList)) {
            for (HRComplexObjJoinRelation joinRelation : hasFieldRelEntityAliasList) {
                mainDataSetX = createJoinDataSetX(mainDataSetX, joinRelation);
            }
        }
        return mainDataSetX;
    }

    /**
     * 查询
     *
     * @return
     */
    @Override
    public DataSet query4DataSet() {
        // Defaults to mappingField true, so the result columns pass through convertSelectField.
        return this.query4DataSet(true);
    }

    /**
     * 查询
     *
     * @param mappingField
     * @return
     */
    @Override
    public DataSet query4DataSet(boolean mappingField) {
        DataSetX mainDataSetX = this.query4DataSetX();
        return this.query4DataSet(mainDataSetX, mappingField);
    }

    /**
     * 查询 带分页
     *
     * @param start
     * @param limit
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public DataSet query4DataSet(int start, int limit) {
        // The three-argument overload runs checkPagingParam again before querying.
        checkPagingParam(start, limit);
        return this.query4DataSet(start, limit, true);
    }

    /**
     * 查询 带分页
     *
     * @param start        开始位置
     * @param limit        大小
     * @param mappingField 是否需要映射domain对象
     * @return
     */
    @Override
    public DataSet query4DataSet(int start, int limit, boolean mappingField) {
        checkPagingParam(start, limit);
        DataSetX mainDataSetX = this.query4DataSetX();
        return this.query4DataSet(mainDataSetX, start, limit, mappingField);
    }

    /**
     * 查询
     *
     * @param dataSetX
     * @param mappingField
     * @return
     */
    protected DataSet query4DataSet(DataSetX dataSetX, boolean mappingField) {
        // Passing -1 for start and limit fails the range check in the overload, so every output
        // row is returned.
        return this.query4DataSet(dataSetX, -1, -1, mappingField);
    }

    /**
     * 查询
     *
     * @param dataSetX     算子
     * @param start        开始位置，负数不分页
     * @param limit        返回数量
     * @param mappingField 是否需要映射domain对象
     * @return
     */
    protected DataSet query4DataSet(DataSetX dataSetX, int start, int limit, boolean mappingField) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("[repCalculate-AlgoX] query4DataSet algoXJobKey:{}, param[start:{}, limit:{}]", this.context.getAlgoxJobKey(), start, limit);
        // Materialises the whole pipeline through the output helper. The paging below works on
        // this result, not inside the AlgoX job.
        DataSet dataSetAll = this.algoxOutputHelper.dataSetOutput(dataSetX);

        DataSet dataSet = null;
        // Paging needs both start >= 0 and limit > 0. For example, start 20 with limit 10 gives at
        // most 10 rows from position 20, while limit 0 or start -1 returns the full output.
        if (start >= 0 && limit > 0) {
            // range reads from the full output, so the full output stays open.
            dataSet = dataSetAll.range(start, limit);
        } else {
            dataSet = dataSetAll;
        }
        // Field mapping is applied to the DataSet after paging, wrapping it in
        // SelectFieldMapFunction.
        if (mappingField) {
            dataSet = this.convertSelectField(dataSet);
        }
        long calculateTime = System.currentTimeMillis();
        LOGGER.info("[repCalculate-AlgoX] query4DataSet algoXJobKey:{}, elapsed time:{}", this.context.getAlgoxJobKey(), calculateTime - startTime);
        return dataSet;
    }

    /**
     * 查询返回Map对象列表
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public List<Map<String, Object>> query4ListMap() {
        // No paging here: the one-argument overload passes -1 and -1 down, and field mapping is
        // switched on.
        DataSetX mainDataSetX = this.query4DataSetX();
        return query4ListMap(mainDataSetX);
    }

    /**
     * 查询返回Map对象列表
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public List<Map<String, Object>> query4ListMap(int start, int limit) {
        // The paging arguments are validated first and applied only after the whole pipeline has
        // been output.
        checkPagingParam(start, limit);
        DataSetX mainDataSetX = this.query4DataSetX();
        return query4ListMap(mainDataSetX, start, limit);
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<Map<String, Object>> query4ListMap(DataSetX dataSetX) {
        return this.query4ListMap(dataSetX, -1, -1);
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<Map<String, Object>> query4ListMap(DataSetX dataSetX, int start, int limit) {
        // Always maps fields, so the map keys are the column names produced by convertSelectField.
        DataSet dataSet = this.query4DataSet(dataSetX, start, limit, true);
        return this.getDataSetMaps(dataSet);
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<Map<String, Object>> getDataSetMaps(DataSet dataSet) {
        // Reads the DataSet to its end, so the DataSet is consumed. Each row becomes its own
        // HashMap holding every column, and an empty DataSet gives an empty list.
        List<Map<String, Object>> resultList = Lists.newArrayListWithCapacity(16);
        // Column names are read once from the row meta and reused as the keys for every row.
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        //遍历结果集，封装成Map形式返回（key：属性名，value：属性名对应的值）
        while (dataSet.hasNext()) {
            Row rs = dataSet.next();
            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
            for (String fieldName : fieldNames) {
                resultMap.put(fieldName, rs.get(fieldName));
            }
            resultList.add(resultMap);
        }
        return resultList;
    }

    /**
     * 生成主对象数据集
     * 
     * @return
     */
    protected DataSetX createMainDataSetX() {
        // 生成主算子
        String mainEntityNumber = this.context.getEntityNumber();
        // 添加主过滤要过滤的条件
        List<QFilter> mainQFilterList = this.getMainEntityFilterList();
        // 右连接,需要添加on条件
        this.checkIfAddOnFilter(mainQFilterList, 0, JoinType.RIGHT);
        // checkIfAddOnFilter above looks only at the relation at index 0 and appends its main-side
        // on filters when that relation is a right join. The main input then selects the parser's
        // main row meta, using the main and paging filters and the partition's start and limit for
        // the main entity number.
        RowMeta mainRowMeta = this.algoxParser.getMainRowMeta();
        Input algoXInput = this.getAlgoXInput(
                new AlgoXInputParam(mainEntityNumber, mainEntityNumber, mainRowMeta, mainQFilterList, this.partition.getEntityStart(mainEntityNumber), this.partition.getEntityLimit(mainEntityNumber)));
        DataSetX mainDataSetX = this.getSession().fromInput(algoXInput);
        LOGGER.info("createMainDataSetX_entityNumber_{},qFilter_{}", mainEntityNumber, mainQFilterList);
        // 增加算子字段名称映射转换
        return this.addFieldAliasChangeDataSetX(mainDataSetX);
    }

    /**
     * 生成关联对象数据集
     *
     * @param mainDataSetX
     * @param joinRelation 关联关系对象
     * @return
     */
    protected DataSetX createJoinDataSetX(DataSetX mainDataSetX, HRComplexObjJoinRelation joinRelation) {
        // Uses the parser's row meta for the alias. The three-argument overload lets a caller pass
        // a different field set.
        String relEntityAlias = joinRelation.getRelEntityAlias();
        RowMeta relRowMeta = this.algoxParser.getRelRowMeta(relEntityAlias);
        return this.createJoinDataSetX(mainDataSetX, joinRelation, relRowMeta);
    }
    
    /**
     * 生成关联对象数据集
     *
     * @param mainDataSetX
     * @param joinRelation 关联关系对象
     * @param relRowMeta 字段集合
     * @return
     */
    protected DataSetX createJoinDataSetX(DataSetX mainDataSetX, HRComplexObjJoinRelation joinRelation, RowMeta relRowMeta) {
        // 生成关联算子
        String relEntityNumber = joinRelation.getRelEntityNumber();
        String relEntityAlias = joinRelation.getRelEntityAlias();
        String joinType = joinRelation.getJoinType();
        // 添加关联过滤要过滤的条件
        List<QFilter> relQFilterList;
        // 左连接、内连接，过滤条件可以放在on中
        if ((JoinType.LEFT.getName().equals(joinType) || JoinType.INNER.getName().equals(joinType))) {
            // where+on条件
            relQFilterList = this.getRelJoinAndWhereQFilterList(relEntityAlias);
        } else {
            // where条件
            relQFilterList = this.getRelWhereQFilterList(relEntityAlias);
        }
        // The partition's start and limit are looked up by the relation alias, whereas the main
        // input looks them up by entity number.
        Input algoXInput = this.getAlgoXInput(
                new AlgoXInputParam(relEntityNumber, relEntityAlias, relRowMeta, relQFilterList, this.partition.getEntityStart(relEntityAlias), this.partition.getEntityLimit(relEntityAlias)));
        DataSetX relDataSetX = this.getSession().fromInput(algoXInput);
        LOGGER.info("createJoinDataSetX_entityNumber_{},qFilter_{}", relEntityNumber, relQFilterList);
        // 增加算子字段名称映射转换
        relDataSetX = this.addFieldAliasChangeDataSetX(relDataSetX);
        // Relations that the parser marks as combine joins go through a temporary joined DataSetX;
        // all other relations are joined directly to the main DataSetX.
        if (this.algoxParser.containsCombineJoinEntity(relEntityAlias)) {
            // 父子级算子层级关联 eg: A join(on B.p=A.c) B join(on C.p=B.c) C
            return this.createCombineJoinDataSetX(mainDataSetX, relDataSetX, joinRelation);
        } else {
            return this.createSimpleJoinDataSetX(mainDataSetX, joinType, relDataSetX, relEntityAlias);
        }
    }

    /**
     * Builds the inner part of a combine join. For a left join, the left side is a temporary copy
     * of the main entity or of the parent relation, and the main copy also takes its on filters.
     * Any other type right-joins the current main DataSetX to a temporary copy of relEntityAlias.
     * The select keeps the temporary side's fields with a left. or right. prefix and adds only the
     * other side's fields whose alias is not already taken. The parser's on pairs for
     * relEntityAlias complete the join.
     */
    protected DataSetX createTempDataSetX(DataSetX mainDataSetX, DataSetX relDataSetX, HRComplexObjJoinRelation joinRelation) {
        String joinType = joinRelation.getJoinType();
        String entityAlias = joinRelation.getEntityAlias();
        String relEntityAlias = joinRelation.getRelEntityAlias();
        JoinDataSetX joinDataSetX;
        if (JoinType.LEFT.getName().equals(joinType)) {
            DataSetX tempMainDataSetX;
            if (this.context.getEntityNumber().equals(entityAlias)) {
                tempMainDataSetX = this.createTempMainDataSetX(this.algoxParser.getMainOnRelQFilterList(relEntityAlias));
            } else {
                tempMainDataSetX = this.createTempRelDataSetX(entityAlias);
            }
            joinDataSetX = tempMainDataSetX.leftJoin(relDataSetX);
            joinDataSetX = joinDataSetX.select(this.mergeFieldNameArray(tempMainDataSetX.getRowMeta().getFields(), true, relDataSetX.getRowMeta().getFields()));
        } else {
            DataSetX tempRelDataSetX = this.createTempRelDataSetX(relEntityAlias);
            joinDataSetX = mainDataSetX.rightJoin(tempRelDataSetX);
            joinDataSetX = joinDataSetX.select(this.mergeFieldNameArray(tempRelDataSetX.getRowMeta().getFields(), false, mainDataSetX.getRowMeta().getFields()));
        }
        return this.relEntityAliasOnAlgoXAliasRelate(relEntityAlias, joinDataSetX);
    }

    /**
     * Joins the temporary result back. A left join attaches it to the main DataSetX on the primary
     * alias of entityAlias. A right join right-joins it to the relation DataSetX on the primary
     * alias of relEntityAlias. Any other type, inner included, throws KDBizException.
     */
    protected DataSetX createCombineJoinDataSetX(DataSetX mainDataSetX, DataSetX relDataSetX, HRComplexObjJoinRelation joinRelation) {
        String joinType = joinRelation.getJoinType();
        String entityAlias = joinRelation.getEntityAlias();
        String relEntityAlias = joinRelation.getRelEntityAlias();
        DataSetX tempDataSetX = this.createTempDataSetX(mainDataSetX, relDataSetX, joinRelation);
        JoinDataSetX joinDataSetX;
        String primaryAlias;
        if (JoinType.LEFT.getName().equals(joinType)) {
            joinDataSetX = mainDataSetX.leftJoin(tempDataSetX);
            primaryAlias = this.algoxParser.getPrimaryAlias(entityAlias);
            joinDataSetX = joinDataSetX.select(this.mergeFieldNameArray(mainDataSetX.getRowMeta().getFields(), true, tempDataSetX.getRowMeta().getFields()));
        } else if (JoinType.RIGHT.getName().equals(joinType)) {
            joinDataSetX = tempDataSetX.rightJoin(relDataSetX);
            primaryAlias = this.algoxParser.getPrimaryAlias(relEntityAlias);
            joinDataSetX = joinDataSetX.select(this.mergeFieldNameArray(relDataSetX.getRowMeta().getFields(), false, tempDataSetX.getRowMeta().getFields()));
        } else {
            throw new KDBizException("not support join type!");
        }
        // The same column name is used on both sides of the single on condition.
        joinDataSetX = joinDataSetX.on(primaryAlias, primaryAlias);
        return joinDataSetX;
    }

    /**
     * Maps the relation's type name to leftJoin, rightJoin or join. An unknown or null type throws
     * before any on condition is added.
     */
    protected DataSetX createSimpleJoinDataSetX(DataSetX mainDataSetX, String joinType, DataSetX relDataSetX, String relEntityAlias) {
        JoinDataSetX joinDataSetX;
        if (JoinType.LEFT.getName().equals(joinType)) {
            // 左外连接
            joinDataSetX = mainDataSetX.leftJoin(relDataSetX);
        } else if (JoinType.RIGHT.getName().equals(joinType)) {
            // 右外连接
            joinDataSetX = mainDataSetX.rightJoin(relDataSetX);
        } else if (JoinType.INNER.getName().equals(joinType)) {
            // 内连接
            joinDataSetX = mainDataSetX.join(relDataSetX);
        } else {
            throw new KDBizException("not support join type!");
        }
        return this.relEntityAliasOnAlgoXAliasRelate(relEntityAlias, joinDataSetX);
    }

    /**
     * Each Tuple2 from the parser adds one on condition, passing f0 and then f1. Several pairs
     * give a multi-column join, and an empty set adds none.
     */
    protected JoinDataSetX relEntityAliasOnAlgoXAliasRelate(String relEntityAlias, JoinDataSetX joinDataSetX) {
        // join才有
        Set<Tuple2<String, String>> relEntityAliasOnAlgoxAliasSet = this.algoxParser.relEntityAliasOnAlgoXAliasSet(relEntityAlias);
        for (Tuple2<String, String> relEntityAliasOnAlgoxAlias : relEntityAliasOnAlgoxAliasSet) {
            joinDataSetX = joinDataSetX.on(relEntityAliasOnAlgoxAlias.f0, relEntityAliasOnAlgoxAlias.f1);
        }
        return joinDataSetX;
    }

    protected DataSetX addWhereFilter(DataSetX mainDataSetX) {
        // The parser returns the where clause as an expression string (f0) and its parameter map
        // (f1). An empty string skips filtering and returns the DataSetX unchanged.
        Tuple2<String, Map<String, Object>> joinEntityWhereFilterStrParam = this.algoxParser.getRelEntityWhereFilterStrParam();
        if (HRStringUtils.isNotEmpty(joinEntityWhereFilterStrParam.f0)) {
            LOGGER.info("addWhereFilter_filter_left_{},right_{}", joinEntityWhereFilterStrParam.f0, joinEntityWhereFilterStrParam.f1);
            mainDataSetX = mainDataSetX.filter(joinEntityWhereFilterStrParam.f0, joinEntityWhereFilterStrParam.f1);
        }
        return mainDataSetX;
    }

    protected DataSetX addCalculateField(DataSetX mainDataSetX) {
        // Calculated columns are first added with null values, since the new Object array holds
        // only nulls, and CalculateMapFunction then fills them. It is given the row meta read
        // after addFields, so that meta includes the new columns.
        if (this.algoxParser.hasCalculateField()) {
            // 计算字段
            List<Field> calculateFieldList = this.algoxParser.getCalculateFieldList();
            mainDataSetX = mainDataSetX.addFields(calculateFieldList.toArray(new Field[0]), new Object[calculateFieldList.size()]);
            mainDataSetX = mainDataSetX.map(new CalculateMapFunction(mainDataSetX.getRowMeta(), this.algoxParser, this.context));
        }
        return mainDataSetX;
    }

    protected DataSetX addPluginField(DataSetX mainDataSetX) {
        // One map is added per plugin field. Each function is built from the row meta of the
        // DataSetX as the previous map left it.
        if (this.algoxParser.hasPluginField()) {
            Map<String, AlgoXFieldInfo> pluginFieldInfoMap = this.algoxParser.getPluginFieldInfoMap();
            for (AlgoXFieldInfo pluginFieldInfo : pluginFieldInfoMap.values()) {
                mainDataSetX = mainDataSetX.map(QueryPluginFieldService.getPluginFieldAlgoXFunction(this.context, mainDataSetX.getRowMeta(), pluginFieldInfo.getFieldInfo()));
            }
        }
        return mainDataSetX;
    }

    protected DataSetX addOrderBy(DataSetX mainDataSetX) {
        // Sorting runs only when the context asks for order and the parser returns a non-empty
        // alias array. Custom order columns are added before orderBy, so they already exist when
        // it runs.
        String[] orderByArr = this.algoxParser.getOrderByAlgoXAliasArr();
        if (this.context.isOrder() && orderByArr != null && orderByArr.length > 0) {
            // 字段值映射
            mainDataSetX = this.addCustomOrderBy(mainDataSetX);
            LOGGER.info("order_by_{}", Arrays.toString(orderByArr));
            mainDataSetX = mainDataSetX.orderBy(orderByArr);
        }
        return mainDataSetX;
    }

    /**
     * 添加自定义排序字段
     */
    protected DataSetX addCustomOrderBy(DataSetX mainDataSetX) {
        // For each field with a custom order, CustomOrderMapFunction adds a column named
        // CUSTOM_ORDER_ plus the field's converted alias, built from the entry's String-to-Integer
        // map. A column already present is not added twice, and the row meta is read again for
        // each entry, so it includes columns added for earlier entries.
        Map<String, Map<String, Integer>> customOrderMap = this.algoxParser.getCustomOrderMap();
        for (Map.Entry<String, Map<String, Integer>> orderEntry : customOrderMap.entrySet()) {
            Map<String, Integer> value = orderEntry.getValue();
            String newOrderFieldAlias = "CUSTOM_ORDER_" + AlgoXFieldInfo.replaceAlgoxAlias(orderEntry.getKey());
            RowMeta rowMeta = mainDataSetX.getRowMeta();
            int fieldIndex = rowMeta.getFieldIndex(newOrderFieldAlias, false);
            if (fieldIndex == -1) {
                mainDataSetX = mainDataSetX.map(new CustomOrderMapFunction(rowMeta, orderEntry.getKey(), newOrderFieldAlias, value));
            }
        }
        return mainDataSetX;
    }

    protected DataSetX addTopDataSetX(DataSetX mainDataSetX) {
        // Uses the parser's start and limit, not any method argument, and keeps the first start +
        // limit rows. For example, start 20 and limit 10 give top(30). If either value is
        // negative, no cap is applied.
        int start = this.algoxParser.getStart();
        int limit = this.algoxParser.getLimit();
        if (start >= 0 && limit >= 0) {
            mainDataSetX = mainDataSetX.top(start + limit);
        }
        return mainDataSetX;
    }

    /**
     * 去重
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    protected DataSetX addDistinct(DataSetX mainDataSetX) {
        // Runs only when the parser lists distinct aliases. The final select keeps just those
        // columns, so all other columns are dropped before distinct.
        List<String> distinctList = this.algoxParser.getDistinctAlgoXAliasList();
        if (distinctList != null && !distinctList.isEmpty()) {
            // When original enum values are returned, a column ORIGINAL_ENUM_VALUE_x is appended
            // to the distinct list whenever x is already in it. For example, [status] with a
            // column ORIGINAL_ENUM_VALUE_status becomes [status, ORIGINAL_ENUM_VALUE_status]. The
            // appends go into the same list object the parser returned.
            if (this.context.isReturnEnumOriginalValue()) {
                //枚举下拉列表,返回原始值,存在join算子增加字段的情况
                RowMeta rowMeta = mainDataSetX.getRowMeta();
                String[] fieldNames = rowMeta.getFieldNames();
                for (String fieldName : fieldNames) {
                    if (fieldName.startsWith("ORIGINAL_ENUM_VALUE_")) {
                        // 原始值字段加入distinct，效果相同
                        if (distinctList.contains(fieldName.replaceFirst("ORIGINAL_ENUM_VALUE_", ""))) {
                            distinctList.add(fieldName);
                        }
                    }
                }
                // The row meta used here is the one read before the loop. The map runs before
                // select names the distinct columns.
                if (mainDataSetX instanceof JoinDataSetX) {
                    // join去除不用的字段,防止字段名冲突
                    JoinDataSetRowMetaFunction joinDataSetRowMetaFunction = new JoinDataSetRowMetaFunction(rowMeta);
                    mainDataSetX = mainDataSetX.map(joinDataSetRowMetaFunction);
                }
            }
            LOGGER.info("addDistinct_distinctList_{}", distinctList);
            String[] distinctArray = distinctList.toArray(new String[0]);
            // 算子 字段名
            mainDataSetX = mainDataSetX.select(distinctArray).distinct(distinctArray);
        }
        return mainDataSetX;
    }

    protected DataSetX addTransferDataSetX(DataSetX mainDataSetX) {
        // 2、写数据
        if (!this.context.isTransferField()) {
            mainDataSetX = mainDataSetX.map(new AlgoXFieldTransferMapFunction(mainDataSetX.getRowMeta(), this.context, this.algoxParser));
        }
        return mainDataSetX;
    }

    protected DataSetX addFieldAliasChangeDataSetX(DataSetX mainDataSetX) {
        // 字段名由字段id变为字段别名
        RowMeta rowMeta = mainDataSetX.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            field.setName(field.getAlias());
        }
        return mainDataSetX;
    }

    protected DataSetX addFieldTransferDataSetX(DataSetX mainDataSetX) {
        // 1、读数据
        Map<String, Set<String>> algoXAliasTransferFieldAliasMap = this.algoxParser.getAlgoXAliasTransferFieldAliasMap();
        if (!algoXAliasTransferFieldAliasMap.isEmpty()) {
            // 数据转移
            mainDataSetX = mainDataSetX.map(new TransferFieldValueMapFunction(mainDataSetX.getRowMeta(), this.algoxParser));
        }
        return mainDataSetX;
    }

    @Override
    public AlgoXParser getAlgoXParser() {
        return this.algoxParser;
    }

    @Override
    public AlgoxOutputHelper getAlgoXOutputHelper() {
        return this.algoxOutputHelper;
    }

    @Override
    public JobSession getSession() {
        // Every fromInput in this class uses this session, the one held by the helper created with
        // the context's job key.
        return this.algoxOutputHelper.getSession();
    }

    @Override
    public String getAlgoXJobKey() {
        return this.context.getAlgoxJobKey();
    }

    @Override
    public List<OrderField> getOrderFields() {
        return this.algoxParser.getOrderFields();
    }

    @Override
    public long queryDataCount(int start, int limit) {
        // Builds the pipeline with isCount true, so transfer writes, the hook, distinct and order
        // by are left out before counting.
        DataSetX mainDataSetX = this.query4DataSetX(dataSetX -> {
            return dataSetX;
        }, true);
        return this.getCount(mainDataSetX, start, limit);
    }

    protected long getCount(DataSetX mainDataSetX, int start, int limit) {
        // Counts by the primary alias of the real main entity and reads the result back from the
        // column with that name.
        String primaryAlias = this.algoxParser.getPrimaryAlias(this.algoxParser.getRealMainEntityAlias());
        DataSetX countDataSetX = mainDataSetX.count(primaryAlias);
        DataSet dataSet = this.algoxOutputHelper.dataSetOutput(countDataSetX);
        if (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                return 0L;
            }
            Object countResult = row.get(primaryAlias);
            // A null value counts as 0; otherwise the value's text is parsed as a long.
            long count = countResult == null ? 0 : Long.parseLong(countResult.toString());
            // The count is capped at limit only when both start and limit are non-negative, and
            // start is not subtracted. For example, 57 rows with start 40 and limit 50 give 50,
            // and with start -1 all 57 are returned.
            if (start >= 0 && limit >= 0 && count > limit) {
                return limit;
            }
            return count;
        }
        // An empty output gives 0.
        return 0L;
    }

    protected void checkIfAddOnFilter(List<QFilter> allFilters, int index, JoinType joinType) {
        // Checks one relation by index. An empty list, an index past the end, a null entry or a
        // different join type leaves allFilters unchanged. On a match, the parser's main-side on
        // filters for that relation's alias are appended.
        List<HRComplexObjJoinRelation> joinRelationList = this.context.getJoinRelationList();
        if (!CollectionUtils.isEmpty(joinRelationList) && index < joinRelationList.size()) {
            HRComplexObjJoinRelation joinRelation = joinRelationList.get(index);
            if (joinRelation != null) {
                String joinTypeName = joinRelation.getJoinType();
                if (joinType.getName().equals(joinTypeName)) {
                    allFilters.addAll(this.algoxParser.getMainOnRelQFilterList(joinRelation.getRelEntityAlias()));
                }
            }
        }
    }

    protected DataSetX createTempMainDataSetX(List<QFilter> onFilters) {
        // Builds a new list from the main filters, paging filters included, and adds the on
        // filters, so the caller's onFilters list is left as it was. It selects the main temp row
        // meta and passes true as the last AlgoXInputParam argument, as createTempRelDataSetX
        // does.
        String mainEntityNumber = this.context.getEntityNumber();
        List<QFilter> mainQFilterList = Lists.newArrayListWithExpectedSize(10);
        mainQFilterList.addAll(this.getMainEntityFilterList());
        if (onFilters != null && !onFilters.isEmpty()) {
            mainQFilterList.addAll(onFilters);
        }
        RowMeta mainRowMeta = this.algoxParser.getMainTempRowMeta();
        DataSetX tempMainDataSetX = this.getSession().fromInput(
                this.getAlgoXInput(
                        new AlgoXInputParam(mainEntityNumber, mainEntityNumber, mainRowMeta, mainQFilterList, this.partition.getEntityStart(mainEntityNumber), this.partition.getEntityLimit(mainEntityNumber), true)));
        return this.addFieldAliasChangeDataSetX(tempMainDataSetX);
    }

    protected DataSetX createTempRelDataSetX(String relEntityAlias) {
        // Temporary relation inputs take both join and where filters whatever the join type, and
        // they read the relation's temp row meta.
        String relEntityNumber = this.algoxParser.getRelEntityNumber(relEntityAlias);
        List<QFilter> relQFilters = this.getRelJoinAndWhereQFilterList(relEntityAlias);
        RowMeta relTempRowMeta = this.algoxParser.getRelTempRowMeta(relEntityAlias);
        DataSetX tempRelDataSetX = this.getSession()
                .fromInput(this.getAlgoXInput(new AlgoXInputParam(relEntityNumber, relEntityAlias, relTempRowMeta, relQFilters, this.partition.getEntityStart(relEntityAlias), this.partition.getEntityLimit(relEntityAlias), true)));
        return this.addFieldAliasChangeDataSetX(tempRelDataSetX);
    }

    protected String[] mergeFieldNameArray(Field[] mainSelectFields, Boolean isLeft, Field[]... fieldArrays) {
        // Each main field alias gets a left. or right. prefix, or none when isLeft is null, and is
        // marked as taken. Fields from the other arrays are added without a prefix only if their
        // alias is not taken. For example, main [id, name] with isLeft true and other [id, dept]
        // gives left.id, left.name and dept. The names are collected in a HashSet, so duplicates
        // collapse and the returned order does not follow the input.
        Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(16);
        Set<String> duplicateField = Sets.newHashSetWithExpectedSize(16);
        if (mainSelectFields != null && mainSelectFields.length > 0) {
            for (Field mainField : mainSelectFields) {
                String alias = mainField.getAlias();
                if (isLeft == null) {
                    fieldNameSet.add(alias);
                } else if (isLeft.booleanValue()) {
                    fieldNameSet.add("left." + alias);
                } else {
                    fieldNameSet.add("right." + alias);
                }
                duplicateField.add(alias);
            }
        }

        if (fieldArrays != null && fieldArrays.length > 0) {
            for (Field[] fields : fieldArrays) {
                for (Field field : fields) {
                    if (!duplicateField.contains(field.getAlias())) {
                        fieldNameSet.add(field.getAlias());
                    }
                }
            }
        }
        return fieldNameSet.toArray(new String[0]);
    }

    protected Input getAlgoXInput(AlgoXInputParam inputParam) {
        RowMeta rowMeta = inputParam.getRowMeta();
        // The parser builds the select string from the same row meta passed to OrmInput. The
        // filters are copied into an array, and the AlgoX key becomes the input's key.
        String selectFields = this.algoxParser.getSelectFieldStr(rowMeta);
        return new OrmInput(inputParam.getAlgoXKey(), inputParam.getEntityNumber(), selectFields, inputParam.getFilters().toArray(new QFilter[0]), rowMeta);
    }

    protected List<QFilter> getMainEntityFilterList() {
        // The main entity's paging filters are merged one at a time into the list the parser
        // returns, using FilterUtils.addFilterAndMerge, and that same list is returned.
        List<QFilter> mainEntityFilterList = this.algoxParser.getMainEntityFilterList();
        List<QFilter> entityPagingFilterList = this.algoXPagingOptimizeParser.getEntityPagingFilterList(this.context.getEntityNumber());
        for (QFilter qFilter : entityPagingFilterList) {
            FilterUtils.addFilterAndMerge(mainEntityFilterList, qFilter);
        }
        return mainEntityFilterList;
    }

    @ExcludeFromJacocoGeneratedReport
    protected List<QFilter> getRelWhereQFilterList(String relEntityAlias) {
        // Uses the same merge as the main entity, but keyed by the relation alias and starting
        // from the relation's where filters only.
        List<QFilter> relQFilterList = this.algoxParser.getRelWhereQFilterList(relEntityAlias);
        List<QFilter> relEntityPagingFilterList = this.algoXPagingOptimizeParser.getEntityPagingFilterList(relEntityAlias);
        for (QFilter qFilter : relEntityPagingFilterList) {
            FilterUtils.addFilterAndMerge(relQFilterList, qFilter);
        }
        return relQFilterList;
    }

    public List<QFilter> getRelJoinAndWhereQFilterList(String relEntityAlias) {
        // Starts from the relation's join and where filters. Used for left and inner joins and for
        // temporary relation inputs.
        List<QFilter> relQFilterList = this.algoxParser.getRelJoinAndWhereQFilterList(relEntityAlias);
        List<QFilter> relEntityPagingFilterList = this.algoXPagingOptimizeParser.getEntityPagingFilterList(relEntityAlias);
        for (QFilter qFilter : relEntityPagingFilterList) {
            FilterUtils.addFilterAndMerge(relQFilterList, qFilter);
        }
        return relQFilterList;
    }

    protected DataSet convertSelectField(DataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        // The alias list is computed from the DataSet's current column names with the flag set to
        // true. SelectFieldMapFunction then maps each row using that list and the original row
        // meta.
        List<String> fieldAliasSelectFieldList = this.algoxParser.getSelectAliasFieldList(dataSet.getRowMeta().getFieldNames(), true);
        return dataSet.map(new SelectFieldMapFunction(rowMeta, fieldAliasSelectFieldList));
    }

    protected DataSetX printDataSetX(DataSetX dataSetX, String tag) {
        // Outputs the pipeline at this point and logs a copy row by row. It then wraps the
        // uncopied output back into a DataSetX on the session so the caller can keep adding
        // operators.
        DataSet dataSetAll = this.algoxOutputHelper.dataSetOutput(dataSetX);
        DataSet copy = dataSetAll.copy();
        printDataSet(copy, tag);
        return algoxOutputHelper.getSession().fromInput(new DataSetInput(dataSetAll));
    }

    private void printDataSet(DataSet dataSet, String tag) {
        // Logs the header, then each row, then the number of rows read, consuming the DataSet it
        // is given.
        int index = 0;
        LOGGER.info("print_out_{},head:{}", tag, Arrays.toString(dataSet.getRowMeta().getFieldNames()));
        while (dataSet.hasNext()) {
            LOGGER.info("print_out_{},detail:{}", tag, dataSet.next().toString());
            index++;
        }
        LOGGER.info("print_out_{},count:{}", tag, index);
    }

}
