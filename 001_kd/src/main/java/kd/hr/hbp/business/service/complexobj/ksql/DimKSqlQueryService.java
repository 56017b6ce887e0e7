/*
 * Pages a complex-object detail query by distinct dimension combinations rather than by detail
 * rows. A page of distinct dimension tuples is loaded first and kept in dimListMap. It is turned
 * into IN / IS NULL filters that are appended to the source context's filter list. The detail SQL
 * then runs, split into batches through a QuerySegment kept on the context when the result is
 * large, and each returned row is checked in memory against the exact tuples. The class also
 * builds a fully translated dimension list (base data, split dates, formula fields, type
 * conversion) and counts distinct dimension tuples. Dimension and count queries run on a separate
 * context copied from the original, so their own filters stay out of it. genDimQFilter must run
 * before filterByDimTuple because it fills dimListMap.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.ComplexConstant;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.BaseDataLoadUtil;
import kd.hr.hbp.business.service.complexobj.util.DataTypeConvertUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.business.service.complexobj.util.SplitDateByDBTransFunction;
import kd.hr.hbp.business.service.complexobj.util.SplitDateTypeUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.QuerySegment;
import kd.hr.hbp.common.model.report.DateTransUtils;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 针对维度表查询逻辑进行重写
 */
public class DimKSqlQueryService extends KSqlQueryService {

    private static final Log LOGGER = LogFactory.getLog(DimKSqlQueryService.class);

    /**
     * 存放维度数据，用于过滤指标数据
     */
    private List<Map<String, Object>> dimListMap;
    /**
     * Time zone used to turn detail Date values into the same split-date database values that the
     * dimension query produced, so the tuple keys on both sides can match.
     */
    private final TimeZone timeZone = KDDateUtils.getTimeZone();

    public DimKSqlQueryService(HRComplexObjContext complexObjCont) {
        super(complexObjCont);
    }

    /**
     * Every paged detail query goes through the dimension-tuple path, so a page is a set of
     * dimension combinations plus all of their detail rows.
     */
    @Override
    protected List<Map<String, Object>> queryFromDb(int start, int limit) {
        return queryFromDbByTuple(start, limit);
    }

    /**
     * Works in two modes, driven by the QuerySegment stored on the source context. On a first call
     * (no segment), dimension filters are added and the detail rows are counted; a large result
     * starts a segment. On later calls, the existing segment is continued batch by batch. The
     * extra filters stay in the context's filter list until the last batch has been queried, and
     * only then are they removed.
     */
    private List<Map<String, Object>> queryFromDbByTuple(int start, int limit) {
        LOGGER.info("DimKSqlQuery queryFromDbByTuple:start:{},limit:{}", start, limit);
        List<QFilter> extQFilterList = null;
        List<Map<String, Object>> listDB = Lists.newArrayListWithCapacity(0);
        try {
            QuerySegment querySegment = this.getSourceComplexObjCont().getQuerySegment();
            int segmentStart = -1;
            if (querySegment == null) {
                // Dimension filtering happens only for a real page request: start 0 or more and
                // limit above 0. With start -1 or limit 0, the detail query runs with the original
                // filters only.
                if (start >= 0 && limit > 0) {
                    extQFilterList = genDimQFilter(start, limit);
                    List<String> glangFilterProps = extQFilterList.stream().map(QFilter::getProperty).collect(Collectors.toList());
                    HRComplexObjContext dimCompObj = getSourceComplexObjCont();
                    // The filters go into the context's own list so the parser built from that
                    // context includes them in the SQL. They must be removed again after the
                    // query, or later queries on the same context would keep them.
                    dimCompObj.getQfilterList().addAll(extQFilterList);
                    dimCompObj.setGlangFilterProps(glangFilterProps);
                }
                // Calls the parent count, which counts detail rows under the new filters. The
                // override in this class counts distinct dimension tuples instead.
                Long detailCount = super.queryDataCount(-1, -1);
                LOGGER.info("DimKSqlQuery detailCount:{}", detailCount);
                // For example, with limit 100, segmenting needs more than 300 detail rows and also
                // more than the context's sum threshold. With limit -1, the product is -3, so only
                // the threshold matters.
                if (detailCount > limit * 3 && detailCount > getSourceComplexObjCont().getkSqlSumThreshold()) {
                    querySegment = new QuerySegment(detailCount, getSourceComplexObjCont().getkSqlSumBatch());
                    // The filters move into the segment and the local reference is cleared. This
                    // keeps them in the context after this call, because the later batches still
                    // need them.
                    querySegment.setExtQFilterList(extQFilterList);
                    extQFilterList = null;
                    segmentStart = 0;
                }
            } else {
                // When a segment has no more batches, its stored filters and the glang filter
                // properties are cleared from the context, and an empty list ends the paging.
                if (!querySegment.hasNext()) {
                    extQFilterList = querySegment.getExtQFilterList();
                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(extQFilterList)) {
                        this.getSourceComplexObjCont().getQfilterList().removeAll(extQFilterList);
                        this.getSourceComplexObjCont().getGlangFilterProps().clear();
                    }
                    LOGGER.error("DimKSqlQuery QuerySegment no next page data");
                    return listDB;
                }
                // Moves to the next batch offset. If this is the last batch, the filters are
                // fetched here so that the removal after the query drops them from the context.
                segmentStart = querySegment.nextStart();
                if (!querySegment.hasNext()) {
                    extQFilterList = querySegment.getExtQFilterList();
                }
            }
            // Stores the segment (null when not segmenting) so the next call either continues it
            // or starts fresh.
            this.getSourceComplexObjCont().setQuerySegment(querySegment);

            String sqlStr;
            if (segmentStart >= 0) {
                // A segmented query reads one batch of kSqlSumBatch rows from the current offset.
                sqlStr = getParser().getSqlStr(this.getTmpTableSQLOfSyncMap(), segmentStart, this.getSourceComplexObjCont().getkSqlSumBatch());
            } else {
                sqlStr = getParser().getSqlStr(this.getTmpTableSQLOfSyncMap());
            }

            LOGGER.info("complexobj execute sql:{}", sqlStr);
            // Parameters are pulled from the SQL before its placeholders are rewritten by
            // localTransPlaceholder, so these two steps must stay in this order.
            Object[] params = this.getSQLParames(sqlStr);
            sqlStr = localTransPlaceholder(sqlStr);

            // Temp tables need the thread write mode. It is paired with endThreadReadWrite in the
            // finally block.
            if (MapUtils.isNotEmpty(this.getTmpTableSQLOfSyncMap())) {
                DB.beginThreadWrite();
            }
            listDB = queryData(getParser(), sqlStr, params, segmentStart);
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(extQFilterList)) {
                getSourceComplexObjCont().getQfilterList().removeAll(extQFilterList);
            }

        } catch (KDBizException kdBizException) {
            // NO_QUERY means there is no queryable field. The list gathered so far is returned as
            // is, without tuple filtering.
            if (kdBizException.getErrorCode().getCode().equals(ComplexConstant.NO_QUERY.getCode())) {
                LOGGER.error(kdBizException.getMessage());
                // 无可查询的字段, 不再进行过滤
                return listDB;
            } else {
                LOGGER.error(kdBizException);
                throw kdBizException;
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            // Failures caused by SQLException are reported with a localized message. Any other
            // failure is rethrown as KDBizException with its own message.
            if (exception.getCause() instanceof SQLException) {
                throw new KDBizException(ResManager.loadKDString("KSql执行失败。", "KSqlQueryService_0",
                        "hrmp-hbp-business", new Object[0]));
            } else {
                throw new KDBizException(exception.getMessage());
            }
        } finally {
            if (MapUtils.isNotEmpty(this.getTmpTableSQLOfSyncMap())) {
                DB.endThreadReadWrite();
            }
            // Temp tables are closed after every attempt, whether it succeeded or failed.
            closePKTempTable(this.getTmpTableSQLOfSyncMap());
        }

        // The SQL IN filters are built per field, so they also let through rows that mix values
        // from different tuples. This step keeps only exact combinations.
        return filterByDimTuple(listDB);
    }

    /**
     * Builds a key for each dimension tuple by concatenating each alias with its value, in the
     * key-set order of the first tuple. It then builds the same kind of key for each detail row
     * and removes, in place, any row whose key is not in the set. For example, tuples
     * {jobid=10008, dept=5} and {jobid=10009, dept=6} keep a row with jobid 10008 and dept 5, but
     * drop a row with jobid 10008 and dept 6. A null value becomes the text "null" on both sides.
     * With no tuples, the list is returned unchanged.
     */
    private List<Map<String, Object>> filterByDimTuple(List<Map<String, Object>> listDB) {
        if (CollectionUtils.isEmpty(dimListMap)) {
            return listDB;
        }
        // Every tuple map is filled from the same property map in queryDimFromDb, so all tuples
        // share the key set of the first one.
        Set<String> dimFieldAliasSet = dimListMap.get(0).keySet();
        Set<String> allDimStbCache = new HashSet<>(16);
        for (Map<String, Object> dimData : this.dimListMap) {
            StringBuilder allDimStb = new StringBuilder();
            for (String dimFieldName : dimFieldAliasSet) {
                Object dimVal = dimData.get(dimFieldName);
                allDimStb.append(dimFieldName).append(dimVal);
            }
            allDimStbCache.add(allDimStb.toString());
        }
        // 内存过滤，按维度组合比对
        Iterator<Map<String, Object>> iterator = listDB.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            StringBuilder allDimStb = new StringBuilder();
            for (String dimFieldName : dimFieldAliasSet) {
                String splitDateTypeKey = null;
                String originField = dimFieldName;
                // A split-date alias has the form field!type. The detail row holds the raw field,
                // so the value is read from the part before "!", while the key keeps the full
                // alias to match the tuple side.
                if (dimFieldName.contains("!")) {
                    String[] propAliaSplit = dimFieldName.split("!");
                    originField = propAliaSplit[0];
                    splitDateTypeKey = propAliaSplit[1];
                }
                Object dimVal = next.get(originField);
                // Dimension values for split-date fields are computed in the database. The detail
                // row's Date must be converted the same way before it can match.
                if (HRStringUtils.isNotEmpty(splitDateTypeKey) && dimVal instanceof Date) {
                    Date date = (Date) dimVal;
                    dimVal = DateTransUtils.transferDateToDbVal(date, splitDateTypeKey, timeZone);
                }
                allDimStb.append(dimFieldName).append(dimVal);
            }
            if (!allDimStbCache.contains(allDimStb.toString())) {
                iterator.remove();
            }
        }
        return listDB;
    }

    /**
     * Loads a page of distinct dimension tuples through its own parser and context, then converts
     * them into one filter per field: field IN (values), plus OR IS NULL when any tuple had null
     * there. Each filter is then passed through the split-date translation. An empty page gives a
     * filter that is always false, so the detail query returns no rows.
     */
    private List<QFilter> genDimQFilter(int start, int limit) {
        HRComplexObjContext dimCompObj = genDimComplexObjCont(this.getComplexObjCont());
        KSqlParser dimParser = new KSqlParser(dimCompObj);
        this.dimListMap = queryDimFromDb(dimParser, start, limit);
        List<QFilter> qFilterList = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(dimListMap)) {
            qFilterList.add(QFilter.of("1 != 1"));
            return qFilterList;
        }

        // 构建维度字段在sql查询字段
        List<HRComplexObjFieldInfo> queryFieldList = genDimQueryFieldList(this.getComplexObjCont());

        // 字段别名-查询字段数据类型 维度字段的数据类型
        Map<String, DataTypeEnum> fieldAliasMap =
            queryFieldList.stream().collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias, HRComplexObjFieldInfo::getDataType, (x, y) -> x));
        // 字段别名-基础资料类型
        Map<String, String> idTypeMap = BaseDataLoadUtil.getIdTypeMap(dimParser.getEntityFieldInfoList());
        // Maps alias to convert (id) field for base-data fields whose convert field has a known id
        // type. Their values are collected and filtered under that id field.
        Map<String, String> baseDataFieldIdMap = dimParser.getEntityFieldInfoList().stream()
            .filter(fi -> idTypeMap.containsKey(fi.getConvertField()))
            .collect(Collectors.toMap(EntityFieldInfo::getAlias, EntityFieldInfo::getConvertField, (x, y) -> x));
        Map<String, Set<Object>> dimDataMap = new HashMap<>(16);
        /**
         * in filter query 不支持null过滤
         * 使用或过滤兼容null
         * {jobid, 10008} 10009 null
         */
        Set<String> nvlValFieldSet = new HashSet<>(16);

        // 根据数据类型进行转换参数
        for (Map<String, Object> dimData : this.dimListMap) {
            for (String fieldAlias : fieldAliasMap.keySet()) {
                // 获取参数，并转换
                String baseDataFieldId = baseDataFieldIdMap.get(fieldAlias);
                if (HRStringUtils.isNotEmpty(baseDataFieldId)) {
                    // Once the key is switched, the id field name is used both to read the tuple
                    // value and to key dimDataMap. So fieldAliasMap has no type for it later, and
                    // the type comes from idTypeMap.
                    fieldAlias = baseDataFieldId;
                }
                Object dataVal = dimData.get(fieldAlias);
                if (dataVal == null) {
                    // For example, jobid values 10008, 10009 and null give jobid IN (10008, 10009)
                    // OR jobid IS NULL. A field that is null in every tuple never gets an entry in
                    // dimDataMap, so no SQL filter is built for it. The in-memory tuple check
                    // still compares it.
                    nvlValFieldSet.add(fieldAlias);
                    continue;
                }
                Set<Object> dataList = dimDataMap.get(fieldAlias);
                if (dataList == null) {
                    dataList = new HashSet<>(16);
                }
                dataList.add(dataVal);

                // An empty string also adds a single space, so the IN list matches rows stored
                // either way.
                if (dataVal instanceof String && "".equals(dataVal)) {
                    // 空字符串 -> " "
                    dataList.add(" ");
                }
                dimDataMap.put(fieldAlias, dataList);
            }
        }

        for (Map.Entry<String, Set<Object>> dimDataEntry : dimDataMap.entrySet()) {
            String fieldAlias = dimDataEntry.getKey();
            Set<Object> value = dimDataEntry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                qFilterList.add(QFilter.isNull(fieldAlias));
                nvlValFieldSet.remove(fieldAlias);
                continue;
            }
            DataTypeEnum valueType = fieldAliasMap.get(fieldAlias);
            // Base-data id fields have no entry in fieldAliasMap. A bigint id type is converted as
            // LONG; any other id type is converted as STRING.
            if (valueType == null) {
                // 基础资料 bigint类型用long, 其余用string
                String idType = idTypeMap.get(fieldAlias);
                if ("bigint".equals(idType)) {
                    valueType = DataTypeEnum.LONG;
                } else {
                    valueType = DataTypeEnum.STRING;
                }
            }
            Set<Object> dbVals = new HashSet<>(value.size());
            for (Object obj : value) {
                // Date values are kept as they are, because the split-date translation below works
                // on them. Other values are converted to their stored database form for the field
                // type.
                if (obj instanceof Date) {
                    dbVals.add(obj);
                    continue;
                }
                dbVals.add(DataTypeConvertUtil.toConvertDbStore(valueType, obj));
            }
            QFilter qFilter = new QFilter(fieldAlias, "in", dbVals);
            if (nvlValFieldSet.contains(fieldAlias)) {
                qFilter.or(QFilter.isNull(fieldAlias));
            }
            qFilterList.add(qFilter);
        }
        LOGGER.info("before SplitDateFilterTrans: {}", qFilterList);
        SplitDateByDBTransFunction transUtil = new SplitDateByDBTransFunction();
        // The transform may return a new filter, so each entry is replaced by index in the same
        // list.
        for (int i = 0; i < qFilterList.size(); i++) {
            QFilter qFilter = qFilterList.get(i);
            qFilter = qFilter.trans(transUtil);
            qFilterList.set(i, qFilter);
        }
        LOGGER.info("after SplitDateFilterTrans: {}", qFilterList);
        return qFilterList;
    }

    /**
     * Loads all distinct dimension tuples, without paging, for display. The steps run in order:
     * base data is reloaded for fields other than the join-only extra fields, rows become
     * DimensionData maps, split-date values are formatted, formula fields are evaluated on the
     * translated values, and the values are converted to their field types. Base data is
     * transferred only when the context's transfer flag is off.
     */
    public List<Map<String, DimensionData>> queryDim4ListMap() {
        HRComplexObjContext dimCompObj = genDimComplexObjCont(this.getComplexObjCont());
        KSqlParser dimParser = new KSqlParser(dimCompObj);

        List<Map<String, Object>> dataList = queryDimFromDb(dimParser, -1, -1);
        // 基础资料翻译
        List<EntityFieldInfo> entityFieldInfos = dimParser.getEntityFieldInfoList()
            .stream()
            .filter(field -> !dimParser.getExtraField4TbJoin().contains(field.getAlias()))
            .collect(Collectors.toList());
        BaseDataLoadUtil.reloadBdProp(dataList, entityFieldInfos);
        // 转换为维度数据
        List<Map<String, DimensionData>> dimensionList = DimensionData.convertToDimensionDataMap(dataList,
            dimCompObj.getComplexObjFieldInfoList().stream().map(HRComplexObjFieldInfo::getAlias).toArray(String[]::new),
            this.getComplexObjCont().getSortFieldInfoList());

        resetSplitDateFieldType(dimParser);

        // 处理切割日期规则：type截取规则值 int转换
        this.formatSplitDateFieldVal(dimParser, dimensionList);

        // 计算函数字段, 所有基础数据字段翻译完毕后 再翻译计算字段
        fillDimensionFunctionField(dimensionList);

        // 数据类型转换
        this.dimensionDataTypeConvert(dimParser, dimensionList);

        if (!getComplexObjCont().isTransferField()) {
            BaseDataLoadUtil.dimensionDataTransfer(dimensionList, dimParser.getEntityFieldInfoList());
        }
        return dimensionList;
    }

    /**
     * Counts distinct dimension tuples, not detail rows, so the page count is measured in
     * dimension combinations. Dates are processed in the database, as in the dimension query. When
     * paging, the count is capped at the limit: a count of 250 with limit 100 returns 100. An
     * empty result, or a NO_QUERY error, leaves the count at 0.
     */
    @Override
    public Long queryDataCount(final int start, final int limit) {
        HRComplexObjContext dimCompObj = this.genDimComplexObjCont(this.getComplexObjCont());
        KSqlParser dimParser = new KSqlParser(dimCompObj);
        dimParser.setProcessDateByDb(true);
        Long count = 0L;
        DataSet dataSet = null;
        try {
            String countSqlStr = dimParser.getDistinctCountSqlStr(this.getTmpTableSQLOfSyncMap(), start, limit);
            Object[] params = this.getSQLParames(countSqlStr);
            countSqlStr = localTransPlaceholder(countSqlStr);

            if (MapUtils.isNotEmpty(this.getTmpTableSQLOfSyncMap())) {
                DB.beginThreadWrite();
            }
            dataSet = DB.queryDataSet(kd.hr.hbp.business.service.complexobj.ksql.DimKSqlQueryService.class
                .getName(), dimParser.getDBRoute(), countSqlStr, params);
            if (!dataSet.isEmpty()) {
                count = dataSet.iterator().next().getLong(0);
                if (start >= 0 && limit >= 0 && count > limit) {
                    count = (long) limit;
                }
            }

        } catch (KDBizException kdBizException) {
            if (kdBizException.getErrorCode().getCode().equals(ComplexConstant.NO_QUERY.getCode())) {
                LOGGER.warn(kdBizException.getMessage());
            } else {
                LOGGER.error(kdBizException);
                throw kdBizException;
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            if (exception.getCause() instanceof SQLException) {
                throw new KDBizException(ResManager.loadKDString("KSql执行失败。", "KSqlQueryService_0",
                        "hrmp-hbp-business", new Object[0]));
            } else {
                throw new KDBizException(exception.getMessage());
            }
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
            if (MapUtils.isNotEmpty(this.getTmpTableSQLOfSyncMap())) {
                DB.endThreadReadWrite();
            }
            // Each temp table in the map is closed directly here, after the dataset and the thread
            // mode are released.
            for (Map.Entry<String, PKTempTable> entry : this.getTmpTableSQLOfSyncMap().entrySet()) {
                entry.getValue().close();
            }
        }
        return count;
    }

    /**
     * @param start 分页查询开始
     * @param limit 查询分页数
     * @return List<Map < String, Object>>
     **/
    protected List<Map<String, Object>> queryDimFromDb(KSqlParser dimParser, int start, int limit) {
        // Runs the distinct dimension SQL, then removes duplicate rows in memory while keeping the
        // order in which rows first came from the database. Each row gets a running number, rows
        // are grouped by every select column with the smallest number kept, and the groups are
        // sorted by that number. Column names have "$" replaced by "_S_" and "!" by "_F_" so they
        // are valid data-set column names. The rows are then mapped back to the original property
        // names.
        List<Map<String, Object>> listDB = Lists.newArrayListWithCapacity(16);
        // Split-date values are computed by the database, so the dimension values come out already
        // cut to their date type.
        dimParser.setProcessDateByDb(true);
        try {
            String sqlStr = dimParser.getDistinctSqlStr(this.getTmpTableSQLOfSyncMap());

            LOGGER.info("complexobj query dimension execute sql:{}", sqlStr);
            Object[] params = this.getSQLParames(sqlStr);
            sqlStr = localTransPlaceholder(sqlStr);

            if (MapUtils.isNotEmpty(this.getTmpTableSQLOfSyncMap())) {
                DB.beginThreadWrite();
            }
            /*
             * <pre>
             * 场景: 自定义的维度字段重复 select 改为 group by order by min()
             * 如：select id, id as id, id as baseid group by id order by min(ddum)
             * 替换 !和$符号
             *</pre>
             */
            sqlStr = sqlStr.replaceAll("\\$", "_S_");
            // 时间分割处理
            sqlStr = transDateSplitSelectList(sqlStr);
            // The Algo context is closed when this block ends, so all rows must be read into
            // listDB inside it.
            try (AlgoContext context = Algo.newContext()) {
                DataSet dataSet = queryDataSet(sqlStr, dimParser.getDBRoute(), params);
                // The select list gets the same substitutions as the SQL, and is uppercased, so
                // the group-by names match the data-set columns. For example, alias f!k becomes
                // F_F_K.
                String selectListSql = dimParser.getSelectListParser().getSelectListSql(true, true, true, true);
                selectListSql = selectListSql.replaceAll("\\$", "_S_");
                selectListSql = selectListSql.replace("!", "_F_");
                dataSet = dataSet.map(new AddRowNumMapFunction(dataSet.getRowMeta(), "dimsortnum"));
                dataSet = dataSet.groupBy(selectListSql.toUpperCase(Locale.ROOT).split(",")).
                    min("dimsortnum").finish();
                dataSet = dataSet.orderBy(new String[]{"dimsortnum asc"});

                // 分页
                if (start >= 0 && limit > 0) {
                    // Paging runs after the ordering, so a given start and limit always pick the
                    // same tuples in first-appearance order.
                    dataSet = dataSet.range(start, limit);
                }

                Map<String, String> propMap = dimParser.getOriginalPropMap();
                for (Row row : dataSet) {
                    Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(16);
                    for (Map.Entry<String, String> entry : propMap.entrySet()) {
                        //别名转换 提高算子兼容性
                        String fieldAlias = entry.getValue().toUpperCase().replaceAll("\\$", "_S_");
                        //时间切割字段
                        if (fieldAlias.contains("!")) {
                            String[] split = fieldAlias.split("!");
                            fieldAlias = fieldAlias.replace("!", "_F_");
                            // Split-date types that SplitDateTypeUtil reports as int are read as
                            // Integer. Other values keep the type the data set holds.
                            if ("int".equals(SplitDateTypeUtil.getDataType(split[1]))) {
                                tempMap.put(entry.getKey(), row.getInteger(fieldAlias));
                            } else {
                                tempMap.put(entry.getKey(), row.get(fieldAlias));
                            }
                        } else {
                            tempMap.put(entry.getKey(), row.get(fieldAlias));
                        }
                    }
                    listDB.add(tempMap);
                }
            }
        } catch (KDBizException kdBizException) {
            if (kdBizException.getErrorCode().getCode().equals(ComplexConstant.NO_QUERY.getCode())) {
                LOGGER.warn(kdBizException.getMessage());
            } else {
                LOGGER.error(kdBizException);
                throw kdBizException;
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            if (exception.getCause() instanceof SQLException) {
                throw new KDBizException(ResManager.loadKDString("KSql执行失败。", "KSqlQueryService_0",
                        "hrmp-hbp-business", new Object[0]));
            } else {
                throw new KDBizException(exception.getMessage());
            }
        } finally {
            if (MapUtils.isNotEmpty(this.getTmpTableSQLOfSyncMap())) {
                DB.endThreadReadWrite();
            }
            closePKTempTable(this.getTmpTableSQLOfSyncMap());
        }
        return listDB;
    }

    /**
     * Replaces "!" only in the select list, meaning the text before the first " FROM ". The rest
     * of the SQL, including conditions, is left unchanged. The SQL must contain " FROM " in upper
     * case with a space on each side.
     */
    private String transDateSplitSelectList(String sqlStr) {
        // 时间转换专区
        String selectList = sqlStr.substring(0, sqlStr.indexOf(" FROM "));
        String fromStr = sqlStr.substring(sqlStr.indexOf(" FROM "));
        selectList = selectList.replace("!", "_F_");
        return selectList + fromStr;
    }

    /**
     * Reads the result set into an Algo data set. Field metadata comes from the column types, and
     * timestamp columns are read as Timestamp. Column order follows the iteration order of one
     * map, used for both the metadata and each row's values, so the two line up. All rows are
     * collected first and then appended to the builder.
     */
    private DataSet queryDataSet(String sql, DBRoute dbRoute, Object[] params) {
        String algoKey = "DimKSqlQueryService.queryDimFromDb";
        return HRDBUtil.query(dbRoute, sql, params, resultSet -> {
            Map<String, Integer> columnDataTypeMap = getDBColumnDataType(resultSet);
            Field[] fields = new Field[columnDataTypeMap.size()];
            int idx = 0;
            for (Map.Entry<String, Integer> entry : columnDataTypeMap.entrySet()) {
                fields[idx++] = new Field(entry.getKey(), DataType.fromSqlType(entry.getValue()), true);
            }
            RowMeta nowDsRm = new RowMeta(fields);
            DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(nowDsRm);

            List<Object[]> rowList = new ArrayList<>(10);
            while (resultSet.next()) {
                Object[] objects = new Object[columnDataTypeMap.size()];
                idx = 0;
                for (Map.Entry<String, Integer> entry : columnDataTypeMap.entrySet()) {
                    String columnKey = entry.getKey();
                    if (entry.getValue() == java.sql.Types.TIMESTAMP) {
                        Timestamp timestamp = resultSet.getTimestamp(columnKey);
                        objects[idx++] = timestamp;
                    } else {
                        objects[idx++] = resultSet.getObject(columnKey);
                    }
                }
                rowList.add(objects);
            }
            for (Object[] objects : rowList) {
                dataSetBuilder.append(objects);
            }
            return dataSetBuilder.build();
        });
    }

    /**
     * 构造维度对应sql查询的上下文
     *
     * @param originalCompObj
     * @return
     */
    private HRComplexObjContext genDimComplexObjCont(HRComplexObjContext originalCompObj) {
        // The dimension context carries only the dimension query fields, together with copies of
        // the original filters, joins and sort fields.
        List<HRComplexObjFieldInfo> queryFieldList = genDimQueryFieldList(originalCompObj);
        HRComplexObjContext dimCompObj = new HRComplexObjContext();
        // 加载主要field信息
        dimCompObj.setQfilterList(new ArrayList<>(originalCompObj.getQfilterList()));
        // The lists are copied so that anything added to the dimension context's lists does not
        // show up in the original context.
        dimCompObj.setJoinRelationList(new ArrayList<>(originalCompObj.getJoinRelationList()));
        dimCompObj.setComplexObjFieldInfoList(queryFieldList);
        dimCompObj.setEntityTable(originalCompObj.getEntityTable());
        dimCompObj.setEntityNumber(originalCompObj.getEntityNumber());
        dimCompObj.setDataExtractQuery(originalCompObj.isDataExtractQuery());
        dimCompObj.setSortFieldInfoList(new ArrayList<>(originalCompObj.getSortFieldInfoList()));
        return dimCompObj;
    }

    private List<HRComplexObjFieldInfo> genDimQueryFieldList(HRComplexObjContext originalCompObj) {
        // 取源字段
        List<HRComplexObjFieldInfo> groupFieldList = originalCompObj.getGroupFieldList();
        // Keeps plain fields (field type "1") and collects the aliases that calculated fields
        // refer to. Referenced aliases that are neither loaded nor calculated are added as plain
        // STRING fields, using the alias as the path. For example, group fields dept (plain) and f
        // (a formula on dept and job) give the query fields dept and job.
        List<HRComplexObjFieldInfo> queryFieldList = new ArrayList<>(originalCompObj.getGroupFieldList().size());

        // 所有需要依赖的字段
        Set<String> allDependFieldAliasSet = new HashSet<>(16);
        Set<String> calFieldAliasSet = new HashSet<>(16);
        for (HRComplexObjFieldInfo fieldInfo : groupFieldList) {
            if ("1".equals(fieldInfo.getFieldType())) {
                queryFieldList.add(fieldInfo);
                continue;
            }
            calFieldAliasSet.add(fieldInfo.getAlias());
            Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
            allDependFieldAliasSet.addAll(refFieldAliasSet);
        }

        // 补充计算字段依赖但尚未加载的字段
        Set<String> loadField = queryFieldList.stream().map(HRComplexObjFieldInfo::getAlias).collect(Collectors.toSet());
        for (String fieldAlias : allDependFieldAliasSet) {
            if (!loadField.contains(fieldAlias) && !calFieldAliasSet.contains(fieldAlias)) {
                // 补加字段的数据类型
                HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo(fieldAlias,
                        "1", fieldAlias);
                fieldInfo.setDataType(DataTypeEnum.STRING);
                queryFieldList.add(fieldInfo);
            }
        }
        return queryFieldList;
    }

    /**
     * 维度字段类型转换
     *
     * @param parser
     * @param listDB 维度数据
     */
    protected void dimensionDataTypeConvert(KSqlParser parser, List<Map<String, DimensionData>> listDB) {
        // Collectors.toMap has no merge function and does not accept null values, so each entity
        // field alias must be unique and must have a data type.
        Map<String, DataTypeEnum> dataTypeMap =
                parser.getEntityFieldInfoList().stream().collect(Collectors.toMap(EntityFieldInfo::getAlias,
                        EntityFieldInfo::getDataType));
        for (Map<String, DimensionData> mapData : listDB) {
            for (Map.Entry<String, DimensionData> entry : mapData.entrySet()) {
                String key = entry.getKey();
                DimensionData dimensionData = entry.getValue();
                // A key with no entity field, such as a formula alias, is passed with a null type
                // to the conversion.
                Object val = DataTypeConvertUtil.toConvert(dataTypeMap.get(key), dimensionData.getValue());
                dimensionData.setValue(val);
            }
        }
    }

    /**
     * 切割日期规则：type截取规则值 int类型转换
     *
     * @param parser
     * @param listDB
     */
    private void formatSplitDateFieldVal(KSqlParser parser, List<Map<String, DimensionData>> listDB) {
        // Maps each split-date field alias to its split type. When aliases repeat, the first one
        // wins.
        Map<String, SplitDateTypeEnum> splitDateFieldMap = parser.getEntityFieldInfoList().stream().filter(field ->
                field.getSplitDateType() != null).collect(Collectors.toMap(EntityFieldInfo::getAlias,
                EntityFieldInfo::getSplitDateType, (x, y) -> x));
        for (Map<String, DimensionData> mapData : listDB) {
            for (Map.Entry<String, DimensionData> entry : mapData.entrySet()) {
                String key = entry.getKey();
                if (splitDateFieldMap.containsKey(key)) {
                    DimensionData dimensionData = entry.getValue();
                    // The database value is reformatted using the split type key, for example
                    // turning it into an int value.
                    Object val = DateTransUtils.dateDbValFormat(dimensionData.getValue(),
                            splitDateFieldMap.get(key).getKey());
                    dimensionData.setValue(val);
                }
            }
        }

    }

    /**
     * 翻译公式字段
     *
     * @param listDB
     */
    @ExcludeFromJacocoGeneratedReport
    protected void fillDimensionFunctionField(List<Map<String, DimensionData>> listDB) {
        // Evaluates each calculated field of the original context once per dimension row. The
        // formula is taken from the full path, and its parameters are the values of the referenced
        // aliases, with null for any missing one. Results go through an LRU cache keyed by formula
        // and parameters. Each result is stored in the row under the field's alias. A later
        // formula can therefore use an earlier formula's result, but not the other way round.
        List<HRComplexObjFieldInfo> calFieldList = this.getComplexObjCont().getComplexObjFieldInfoList().stream()
            .filter(af -> !af.getFieldType().equals("1")).collect(Collectors.toList());

        for (HRComplexObjFieldInfo complexObjFieldInfo : calFieldList) {
            String formula = complexObjFieldInfo.getFullPath();
            String alias = complexObjFieldInfo.getAlias();
            Expr expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
            LOGGER.info("complexobj load formula fieldalias:{}, formula:{}", alias, formula);
            Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();
            for (Map<String, DimensionData> dataMap : listDB) {
                Map<String, Object> paramMap = new HashMap<>();
                for (String key : refFieldAliasSet) {
                    DimensionData dimensionData = dataMap.get(key);
                    if (dimensionData != null) {
                        paramMap.putIfAbsent(key, dimensionData.getValue());
                    } else {
                        paramMap.putIfAbsent(key, null);
                    }
                }
                // 按表达式缓存计算结果
                Object val = ReportFunctionExecuteByCache.getFormulaVal(this.lruCache, formula, expr, paramMap);
                dataMap.put(alias, new DimensionData(val, false, null));
            }
        }
    }

    private String[] getFieldNames(List<EntityFieldInfo> entityFieldInfoList) {
        Set<String> fieldNameSet = Sets.newHashSetWithExpectedSize(entityFieldInfoList.size());
        for (EntityFieldInfo entityFieldInfo : entityFieldInfoList) {
            if (entityFieldInfo.getAlias() != null) {
                fieldNameSet.add(entityFieldInfo.getAlias());
            }
            if (entityFieldInfo.getConvertField() != null) {
                fieldNameSet.add(entityFieldInfo.getConvertField());
            }
        }
        return fieldNameSet.toArray(new String[0]);
    }


}
