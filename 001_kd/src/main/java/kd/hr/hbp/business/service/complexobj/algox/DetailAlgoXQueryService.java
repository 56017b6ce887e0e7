/*
 * Serves row-level paged queries by splitting the main entity into partitions. It fetches only the
 * partitions that cover the requested start and limit, then cuts the page out of their union. The
 * public query methods check the paging arguments and call pagingGetDataSet. That method picks hit
 * partitions from those already recorded in the context, merges small ones whose counts are known,
 * and has a partition-scoped instance of this class fetch each one. It stores the measured row
 * counts back on the partitions and recurses when the page runs past the fetched rows. The
 * context's partition lists, the shared parser and the cached rowMeta carry state from one call to
 * the next.
 */
package kd.hr.hbp.business.service.complexobj.algox;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.algox.func.algo.ReplaceFieldMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.func.algo.SelectFieldMapFunction;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXInputParam;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXPagingOptimizeParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.specific.AlgoXPagingOrderParser;
import kd.hr.hbp.business.service.complexobj.algox.utils.ComplexObjContextUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.complexobj.paging.AlgoXPagingConstants;
import kd.hr.hbp.common.model.complexobj.paging.Partition;

@ExcludeFromJacocoGeneratedReport
public class DetailAlgoXQueryService extends AlgoXQueryService implements AlgoXPagingConstants {
    private static final Log LOGGER = LogFactory.getLog(DetailAlgoXQueryService.class);

    /**
     * 分区查询的最大条数
     */
    private static final int MAX_PAGING_LIMIT = 100000;

    /**
     * 最大递归查询次数
     */
    private static final int MAX_QUERY_TIMES = 5;

    /**
     * 此数据集的任意一行所有字段-RowMeta
     */
    private RowMeta rowMeta;

    /**
     * 是否达到最大查询次数
     */
    private boolean isMoreThanMaxQuery;

    /**
     * 明细查询，入口
     *
     * @param context   上下文
     */
    public DetailAlgoXQueryService(HRComplexObjContext context) {
        super(context);
    }

    /**
     * 明细查询，按分区查询
     *
     * @param context   上下文
     * @param algoxParser   查询器
     * @param partition 分区
     */
    public DetailAlgoXQueryService(HRComplexObjContext context, AlgoXParser algoxParser, Partition partition) {
        super(context, algoxParser);
        // Instance bound to one partition, created by getHitPartitionsDataSet; it shares the
        // caller's context and parser, and its optimize parser is built around this partition,
        // which getAlgoXInput and setMainQueryEnd read.
        this.partition = partition;
        this.algoXPagingOptimizeParser = new AlgoXPagingOptimizeParser(context, algoxParser, partition);
    }

    /**
     * 获取实体的输入数据集
     *
     * @param inputParam - 输入
     * @return 实体的输入数据集
     */
    @Override
    protected Input getAlgoXInput(AlgoXInputParam inputParam) {

        int limit = inputParam.getLimit();

        // A negative limit means no paging, so the parent builds the input unchanged; below this
        // point limit is zero or more.
        if (limit < 0) {
            // 没有分页参数
            return super.getAlgoXInput(inputParam);
        }

        long startTime = System.currentTimeMillis();

        // 查询单实体的数据集
        HRComplexObjContext singleQueryContext = ComplexObjContextUtils.createSingleQueryContext(
            inputParam.getEntityNumber(), inputParam.getFilters().toArray(new QFilter[0]), inputParam.getRowMeta(), null);

        // 关闭明细优化
        singleQueryContext.setAlgoXDetailOptimize(false);

        // 主实体按排序字段查询
        if (inputParam.getEntityAlias().equals(this.partition.getEntityAlias())) {
            // Only the partition's own entity gets the main-entity sort field, so the main
            // entity's rows are read in the parser's resolved sort order.
            SortFieldInfo sortField = algoXPagingOptimizeParser.getRealMainEntitySortField(inputParam.getEntityAlias());
            if (sortField != null) {
                singleQueryContext.setSortFieldInfoList(Lists.newArrayList(sortField));
            }
        }

        ReportQueryService queryService = new ReportQueryService(singleQueryContext);

        DataSet dataSet = queryService.queryDataSet();

        // 不是临时数据集 && 是主实体在分页
        if (!inputParam.isTemp() && inputParam.getEntityAlias().equals(this.partition.getEntityAlias())) {

            // An empty main-entity result marks the partition as the last one, subject to the id
            // check in setMainQueryEnd.
            if (dataSet.isEmpty()) {
                // 主实体查询不出数据，主实体也当做没有下一页了
                setMainQueryEnd();
            }

            // Counted on a copy so the rows stay readable for top below.
            int count = getDataSetCount(dataSet);
            LOGGER.info("main_entity_count={}", count);

            // A count above limit shows the main entity has more rows: with limit 2000, a count of
            // 2001 keeps the partition open and is trimmed to the first 2000 by top, while 2000 or
            // fewer mark the partition ended.
            if (inputParam.getLimit() != -1) {
                // 数量不超过limit时主实体已无下一页，否则只取前limit条
                if (count < inputParam.getLimit() + 1) {
                    setMainQueryEnd();
                } else {
                    dataSet = dataSet.top(inputParam.getLimit());
                }
            }

        }

        LOGGER.info("getAlgoXInput_entityAlias={},cost={}", inputParam.getEntityAlias(),
            System.currentTimeMillis() - startTime);

        // Field names are prefixed with the entity alias before the input is handed to the AlgoX
        // job.
        return new DataSetInput(addAlgoAliasToAlgoXAlias(inputParam.getEntityAlias(), dataSet));

    }

    /**
     * 查询分页数据
     *
     * @param start 分页- 起始行
     * @param limit 分页- 处理长度
     * @return 根据 start、limit分页查询数据集
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public DataSet query4DataSet(int start, int limit) {
        checkPagingParam(start, limit);
        return super.query4DataSet(start, limit);
    }

    /**
     * 查询分页数据
     *
     * @param start 分页- 起始行
     * @param limit 分页- 处理长度
     * @param mappingField 是否对应代替字段
     * @return 根据 start、limit分页查询数据集
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public DataSet query4DataSet(int start, int limit, boolean mappingField) {
        checkPagingParam(start, limit);

        // When the optimize parser reports an empty page, no partition is queried; an empty data
        // set with the full query's row meta is returned so callers still see the columns.
        if (algoXPagingOptimizeParser.isEmptyPaging()) {
            // rowMeta is cached on the instance once set, so this full query for it runs at most
            // once per instance.
            if (rowMeta == null) {
                // 再次查询出RowMeta
                rowMeta = super.query4DataSetX(dataSetX -> dataSetX, false).getRowMeta();
            }
            // 返回一个空数据集给调用者
            String algoKey = "kd.hr.hbp.business.service.complexobj.algox.paging_empty_data_set";
            return Algo.create(algoKey).createDataSetBuilder(rowMeta).build();
        }

        // Depth starts at 1 and pagingGetDataSet counts it up against MAX_QUERY_TIMES.
        DataSet dataSet = pagingGetDataSet(start, limit, 1);

        // isMoreThanMaxQuery is set only when the recursion cap is hit, and it is only ever
        // assigned true in this class; the partitioned result is then replaced by the parent's
        // plain paged query.
        if (isMoreThanMaxQuery) {
            dataSet = super.query4DataSet(start, limit, mappingField);
        }

        // 字段映射为查询字段别名
        if (mappingField) {
            // Columns are renamed to the parser's select aliases, so callers see those aliases
            // instead of the AlgoX field names.
            RowMeta rowMeta = dataSet.getRowMeta();
            List<String> fieldAliasSelectFieldList =
                    algoxParser.getSelectAliasFieldList(dataSet.getRowMeta().getFieldNames(), true);
            return dataSet.map(new SelectFieldMapFunction(rowMeta, fieldAliasSelectFieldList));
        }

        return dataSet;
    }

    /**
     * 查询分页数据,优先获取数据集
     *
     * @param start 分页- 起始行
     * @param limit 分页- 处理长度
     * @return 根据 start、limit分页查询数据集
     */
    @Override
    public DataSetX query4DataSetX(int start, int limit) {
        checkPagingParam(start, limit);

        // Same path as query4DataSet without alias mapping; the result is wrapped as a DataSetX of
        // the current session.
        DataSet dataSet = pagingGetDataSet(start, limit, 1);

        if (isMoreThanMaxQuery) {
            dataSet = super.query4DataSet(start, limit, false);
        }

        return getSession().fromInput(new DataSetInput(dataSet));
    }

    /**
     * 查询分页数据
     *
     * @param start 分页- 起始行
     * @param limit 分页- 处理长度
     * @return 根据 start、limit分页查询数据集
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> query4ListMap(int start, int limit) {
        checkPagingParam(start, limit);
        // 查询出 <别名,值>
        DataSet dataSet = query4DataSet(start, limit, true);

        // Each row becomes a map keyed by the aliased field names of the mapped data set, with
        // values read by column position.
        List<Map<String, Object>> resultList = Lists.newArrayListWithCapacity(10);

        String[] fieldNames = dataSet.getRowMeta().getFieldNames();

        while (dataSet.hasNext()) {
            Row rs = dataSet.next();

            Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);

            for (int index = 0; index < fieldNames.length; index++) {
                resultMap.put(fieldNames[index], rs.get(index));
            }

            resultList.add(resultMap);

        }

        return resultList;
    }

    /**
     * 查询符合数据行的总数
     *
     * @return 行总数
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public long queryDataCount(int start, int limit) {
        if (start < 0 || limit < 0) {
            // 必须有分页参数
            return super.queryDataCount(start, limit);
        }

        // 查询分页数据集
        DataSet dataSet = query4DataSet(start, limit, true);

        // Counts only the rows of the requested page, not all matching rows; the data set is
        // closed after counting.
        int count = 0;

        for (Row row : dataSet) {
            count++;
        }

        dataSet.close();

        return count;
    }

    /**
     * 递归优化查询
     *
     * @param start 分页- 起始行
     * @param limit 分页- 处理长度
     * @param deepCount 递归层数标识
     * @return 返回优化查询后的数据集
     */
    private DataSet pagingGetDataSet(int start, int limit, int deepCount) {

        // Both start and limit negative means an unpaged read, and a query the optimize parser
        // cannot partition is also read without partitions.
        if (start < 0 && limit < 0) {
            //不走分页，直接查询数据
            return super.query4DataSet(start, limit, false);
        }
        if (!algoXPagingOptimizeParser.isCanPagingOptimize()) {
            return super.query4DataSet(start, limit, false);
        }

        long startTime = System.currentTimeMillis();

        //记录需要查询的分区
        List<Partition> hitPartitions = Lists.newArrayListWithExpectedSize(10);
        // Partition windows use the caller's limit only when the parser optimizes every main
        // filter; otherwise they use 2000 rows, the same number mergeHitPartitions uses as its
        // group threshold.
        int queryLimit = (algoxParser.isAllOptimizeMainQFilter()) ? limit : 2000;

        LOGGER.info("pagingGetDataSet_start={},queryLimit={}", start, queryLimit);

        //计算命中的分区 && 计算起始命中前的数据总量(根据分区计算)
        int startDataCount = putHitPartitionAndGetStartDataCount(hitPartitions, start, queryLimit);

        //合并成大分区
        List<Partition> mergeHitPartitions = mergeHitPartitions(hitPartitions);

        LOGGER.info("pagingGetDataSet_mergeHitPartitions={}", mergeHitPartitions);

        //点查每个数据集
        DataSet resultDataSet = getHitPartitionsDataSet(mergeHitPartitions);

        // Null only when no partition was hit, as when start lies past all counted rows and the
        // last recorded partition has already ended the main entity; an empty data set with the
        // full query's row meta is returned instead.
        if (resultDataSet == null) {
            // 执行结果为空，取空集
            String algoKey = "kd.hr.hbp.business.service.complexobj.algox.DetailAlgoXQueryService_empty_data_set";
            return Algo.create(algoKey).createDataSetBuilder(super.query4DataSetX(dataSetX -> dataSetX, false).getRowMeta()).build();
        }

        //计算合并后命中分区总数据量
        int partitionDataCount = getPartitionDataCount(mergeHitPartitions);

        //命中分区加入上下文
        if (context.isOrderPartitionQuery()){
            context.addOrderPartitions(hitPartitions);
        }else{
            context.addPartitions(hitPartitions);
        }

        //起始命中前的数据总量(根据分区计算) + 命中分区总数据量
        int totalIndex = partitionDataCount + startDataCount;
        int end = start + limit;

        //起始点在命中分区之后，继续查询下一分区
        if (start > totalIndex) {
            if (needQueryNextPartition(totalIndex, end, hitPartitions)) {
                // The first call is depth 1, so at most MAX_QUERY_TIMES levels run before the flag
                // makes the public callers fall back.
                if (deepCount < MAX_QUERY_TIMES) {
                    //递归查询下一分区
                    DataSet continueDataSet = pagingGetDataSet(start, limit, deepCount + 1);
                    if (continueDataSet != null) {
                        //放弃当前的数据集
                        resultDataSet.close();
                        //重新赋值
                        resultDataSet = continueDataSet;
                    }
                } else {
                    // 大于最大查询次数，提前结束
                    isMoreThanMaxQuery = true;
                    return resultDataSet;
                }
            }

        } else {

            //起始点在本分区的命中数据集内
            int pageStart = partitionDataCount - (totalIndex - start);
            int dataLimit = Math.min(partitionDataCount - pageStart, limit);

            //根据start limit处理数据集
            if (!resultDataSet.isEmpty()) {
                // Without caller sort fields, ordering by rptdbsortidx when that column exists
                // makes range pick rows by that index instead of by the order the partition union
                // produced.
                if (context.getSortFieldInfoList() == null || context.getSortFieldInfoList().isEmpty()) {
                    // 无排序字段，并且rptdbsortidx 存在，按rptdbsortidx 进行排序
                    int orderIndex = resultDataSet.getRowMeta().getFieldIndex("rptdbsortidx", false);
                    if (orderIndex >= 0) {
                        resultDataSet = resultDataSet.orderBy(new String[] { "rptdbsortidx" });
                    }
                }

                resultDataSet = resultDataSet.range(pageStart, dataLimit);

            }

            //数据不全，继续拼接
            if (needQueryNextPartition(totalIndex, end, hitPartitions)) {

                // Cap reached: the partial page is returned, and the flag makes the public callers
                // rerun the plain paged query.
                if (deepCount >= MAX_QUERY_TIMES) {
                    isMoreThanMaxQuery = true;
                    return resultDataSet;
                }

                //递归查询下一分区
                DataSet continueDataSet = pagingGetDataSet(totalIndex, limit - (partitionDataCount - pageStart), deepCount + 1);

                if (continueDataSet != null) {
                    LOGGER.info("pagingGetDataSet_continueDataSet_totalIndex={}_limit={}_dataSetFields={}", totalIndex,
                        limit - (partitionDataCount - pageStart), Arrays.toString(continueDataSet.getRowMeta().getFieldNames()));
                    // Empty continuations are skipped instead of unioned.
                    if (!continueDataSet.isEmpty()) {
                        resultDataSet = resultDataSet.union(continueDataSet);
                    }
                }

            }
        }

        LOGGER.info("pagingGetDataSet_costTime_start={}_limit={}_hitPartitions={},cost={}", start, queryLimit,
            mergeHitPartitions, (System.currentTimeMillis() - startTime));

        return resultDataSet;
    }

    /**
     * 点查每个数据集
     *
     * @param mergeHitPartitions 合并命中的分区
     * @return 返回所有数据集集合
     */
    private DataSet getHitPartitionsDataSet(List<Partition> mergeHitPartitions) {

        // Stays null when the list is empty, which pagingGetDataSet treats as no data.
        DataSet resultDataSet = null;
        LOGGER.info("pagingGetDataSet_mergeHitPartitions={}", mergeHitPartitions);
        for (Partition partition : mergeHitPartitions) {

            // Each partition is read by its own instance; start and limit of -1 send that
            // instance's pagingGetDataSet straight to the unpaged parent query.
            DetailAlgoXQueryService queryService =
                new DetailAlgoXQueryService(context, algoxParser, partition);

            // 分区数据集
            algoxParser.setStart(0);
            // The shared parser is set to start 0 and a limit of MAX_PAGING_LIMIT before each
            // partition read.
            algoxParser.setLimit(MAX_PAGING_LIMIT);
            DataSet dataSet = queryService.query4DataSet(-1, -1, false);

            // The first partition's row meta is cached for later empty results.
            if (rowMeta == null) {
                rowMeta = dataSet.getRowMeta();
            }
            // A partition seen for the first time has its rows counted on a copy and the count
            // stored, so later pages can place rows without reading it again.
            if (partition.getDataCount() == null) {
                //分区需要赋值总数量
                int count = 0;
                DataSet copy = dataSet.copy();
                for (Row row : copy) {
                    count++;
                }
                copy.close();

                LOGGER.info("pagingGetDataSet_partition={},count={}", partition.getUniqueKey(), count);

                partition.setDataCount(count);

            }

            // Later non-empty partition results are unioned onto the first one.
            if (resultDataSet == null) {
                resultDataSet = dataSet;
            } else {
                if (!dataSet.isEmpty()) {
                    resultDataSet = resultDataSet.union(dataSet);
                }
            }
        }
        return resultDataSet;
    }

    /**
     * 合并命中分区
     *
     * @param hitPartitions 初始未合并分区
     * @return 合并后的分区list
     */
    @ExcludeFromJacocoGeneratedReport
    private List<Partition> mergeHitPartitions(List<Partition> hitPartitions) {

        List<Partition> runHitPartitions = Lists.newArrayListWithExpectedSize(hitPartitions.size());
        // Consecutive partitions with known counts are grouped until their running total passes
        // 2000, then each group is merged into one partition; a partition with an unknown count
        // closes the open group and stays alone. Example: counts 800, 900, 700, unknown, 500 give
        // a merged 2400, the unknown partition, then a merged 500.
        if (hitPartitions.size() > 1) {
            List<Partition> temp = Lists.newArrayListWithExpectedSize(hitPartitions.size());

            Partition tempAllPartition;

            int tempDataCount = 0;

            for (Partition hitPartition : hitPartitions) {
                Integer dataCount = hitPartition.getDataCount();
                if (dataCount != null) {
                    tempDataCount += dataCount;
                    if (tempDataCount > 2000) {

                        temp.add(hitPartition);
                        tempAllPartition = mergeTempPartitions(temp);
                        runHitPartitions.add(tempAllPartition);

                        tempDataCount = 0;
                        temp = Lists.newArrayListWithExpectedSize(hitPartitions.size());
                    } else {
                        temp.add(hitPartition);
                    }
                } else {
                    if (!temp.isEmpty()) {

                        tempAllPartition = mergeTempPartitions(temp);
                        runHitPartitions.add(tempAllPartition);

                        tempDataCount = 0;
                        temp = Lists.newArrayListWithExpectedSize(hitPartitions.size());
                    }

                    runHitPartitions.add(hitPartition);
                }
            }

            if (!temp.isEmpty()) {
                tempAllPartition = mergeTempPartitions(temp);
                runHitPartitions.add(tempAllPartition);
            }

        } else {
            // A list of zero or one partition is returned as it is.
            runHitPartitions.addAll(hitPartitions);
        }
        return runHitPartitions;
    }

    /**
     * 合并分区子数据，并生成一个分区信息
     *
     * @param temp 分区子数据
     * @return 所有子数据整合成一个分区信息
     */
    @ExcludeFromJacocoGeneratedReport
    private Partition mergeTempPartitions(List<Partition> temp) {

        // The result sums data counts and main limits, starts at the first non-null main-entity
        // start (0 if there is none), takes its entity number and alias from the last member, and
        // is main-ended if any member is; members need known counts because the sum unboxes them.
        Integer tempStart = null;

        Partition tempAllPartition = new Partition();
        tempAllPartition.setDataCount(0);
        tempAllPartition.setMainLimit(0);

        for (Partition tempPartition : temp) {
            if (tempStart == null) {
                tempStart = tempPartition.getMainEntityStart();
            }
            tempAllPartition.setDataCount(tempAllPartition.getDataCount() + tempPartition.getDataCount());
            tempAllPartition.setMainLimit(tempAllPartition.getMainLimit() + tempPartition.getMainLimit());
            tempAllPartition.setEntityNumber(tempPartition.getEntityNumber());
            tempAllPartition.setEntityAlias(tempPartition.getEntityAlias());

            if (tempPartition.isMainEnd()) {
                tempAllPartition.setMainEnd(true);
            }
        }

        if (tempStart != null) {
            tempAllPartition.setMainEntityStart(tempStart);
        } else {
            tempAllPartition.setMainEntityStart(0);
        }
        return tempAllPartition;
    }

    /**
     * 寻找起始点所在分区
     *
     * @param hitPartitions 所有命中分区
     * @param start 分页- 起始行
     * @param limit 分页- 处理长度
     * @return 起始命中前的数据总量
     */
    private int putHitPartitionAndGetStartDataCount(List<Partition> hitPartitions, int start,
                                                    int limit) {
        // Recorded partitions are walked in stored order while start is matched against running
        // row totals.
        List<Partition> partitions = context.isOrderPartitionQuery() ? context.getOrderPartitions() : context.getPartitions();
        if (partitions.isEmpty()) {
            // With no recorded partitions, a single partition for the real main entity is created
            // starting at 0 with the given window size, and no rows lie before start.
            hitPartitions.add(new Partition(algoxParser.getRealMainEntityNumber(), algoxParser.getRealMainEntityAlias(), 0, limit));
            return 0;
        }

        int startCount = 0;
        int dataTotalCount = 0;
        // end uses the window size passed in, not the caller's page limit.
        int end = start + limit;

        //在已有分区加入 查询分区列表
        for (Partition partition : partitions) {

            Integer count = partition.getDataCount();

            // A partition with an unknown count is hit and ends the scan, because rows after it
            // cannot be placed.
            if (count == null) {
                //分区数量未知，需要查询
                hitPartitions.add(partition);
                break;
            } else if (count == 0) {
                // Empty partitions neither hold start nor add to the rows before it.
                continue;
            } else {
                dataTotalCount += count;
            }

            // Partitions whose rows reach past start are hit, and those fully before start add to
            // the returned count. Example: counts 1000, 1000, 1000, start 1500 and window 2000:
            // the first adds 1000, the second and third are hit, and end 3500 passes the 3000
            // known rows, so a next partition follows unless the third has ended the main entity;
            // the result is 1000.
            if (start < dataTotalCount) {
                hitPartitions.add(partition);
            } else {
                startCount += count;
            }

            // The scan stops once end falls inside the known rows.
            if (end < dataTotalCount) {
                break;
            }

        }

        //已知分区不足一页数据，添加一个分区信息，满足分页获取数据的传参
        if (end > dataTotalCount) {

            // When the known rows cannot fill the window, the last hit partition, or else the last
            // recorded one, decides whether a new partition of the window size follows it.
            Partition lastPartition;
            if (!hitPartitions.isEmpty()) {
                lastPartition = hitPartitions.get(hitPartitions.size() - 1);
            } else {
                lastPartition = partitions.get(partitions.size() - 1);
            }

            //最后分区数量已知，且主实体查询未结束，补充分区
            if (lastPartition.getDataCount() != null && !lastPartition.isMainEnd()) {
                hitPartitions.add(lastPartition.createNextPartition(limit));
            }
        }

        return startCount;
    }

    /**
     * 计算已知分区总数据量
     *
     * @param partitions 已知分区
     * @return 已知分区总数据量
     */
    public int getPartitionDataCount(List<Partition> partitions) {
        // Sums counts up to the first partition with an unknown count and ignores everything after
        // it.
        int count = 0;
        for (Partition partition : partitions) {
            Integer dataCount = partition.getDataCount();
            if (dataCount == null) {
                return count;
            } else {
                count += dataCount;
            }
        }
        return count;
    }

    /**
     * 添加实体别名到字段名上
     *
     * @param entityAlias   实体别名
     * @param dataSet   原数据集
     * @return 修改字段名后的数据集
     */
    protected DataSet addAlgoAliasToAlgoXAlias(String entityAlias, DataSet dataSet) {
        // Fields of the context's own entity keep their bare names, and other entities' fields get
        // an alias prefix; for alias a and field name this gives a.name before replaceAlgoxAlias
        // rewrites it.
        String fieldNamePrefix = "";
        if (!this.context.getEntityNumber().equals(entityAlias)) {
            fieldNamePrefix = entityAlias + '.';
        }

        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        Map<String, String> inverse = Maps.newHashMapWithExpectedSize(16);
        for (Field field : fields) {
            inverse.put(field.getAlias(), AlgoXFieldInfo.replaceAlgoxAlias(fieldNamePrefix + field.getAlias()));
        }

        // The map is keyed by the current field aliases, so ReplaceFieldMapFunction renames each
        // column to its rewritten name.
        return dataSet.map(new ReplaceFieldMapFunction(inverse, rowMeta));
    }

    /**
     * 判断是否需要查询下一分区
     *
     * @param totalIndex 已查询的总量
     * @param end 分页- 终点
     * @param hitPartitions 已知分区
     * @return true-需要继续查询 false- 不需要继续查询
     */
    protected boolean needQueryNextPartition(int totalIndex, int end, List<Partition> hitPartitions) {
        // More rows are needed when the page end lies beyond the fetched rows and the last hit
        // partition has not ended the main entity. hitPartitions must be non-empty, and
        // pagingGetDataSet calls this only after a non-null fetch, which needs at least one hit
        // partition.
        return totalIndex < end && !hitPartitions.get(hitPartitions.size() - 1).isMainEnd();
    }

    /**
     * 设置主实体查询结束标识
     */
    private void setMainQueryEnd() {
        AlgoXPagingOrderParser algoXPagingOrderParser = algoXPagingOptimizeParser.getAlgoXPagingOrderParser();
        // With an order parser, an empty or short page is not enough on its own: the partition
        // ends only when the ordered ids for its main window number fewer than its main limit, for
        // example 1500 ids for a limit of 2000. Without an order parser the partition ends at
        // once.
        if (algoXPagingOrderParser != null){
            List<Object> ids = algoXPagingOrderParser.getIds(partition.getMainEntityStart(), partition.getMainLimit());
            if (ids == null || ids.isEmpty() || ids.size() < partition.getMainLimit()){
                partition.setMainEnd(true);
            }
        }else {
            partition.setMainEnd(true);
        }

    }

    /**
     * 计算数据总数量
     *
     * @param dataSet 待计算数量的数据集
     * @return 数据集中的数据数量
     */
    private int getDataSetCount(DataSet dataSet) {

        // Counts on a copy that is closed afterwards, so the caller's data set keeps its rows for
        // later use.
        DataSet copy = dataSet.copy();

        int count = 0;
        for (Row row : copy) {
            count++;
        }
        copy.close();

        return count;
    }

}
