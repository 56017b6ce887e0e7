/*
 * Runs a complex-object KSQL query and turns the result rows into maps keyed by field alias, or
 * into a DataSet. A KSqlParser is built on first use from a cloned and adjusted copy of the
 * caller's context, and it produces the SQL. queryFromDb runs that SQL, binds the request language
 * to each localization placeholder and numbers the rows in rptdbsortidx. In detail query mode with
 * optimization on, the context may be split into several narrower queries whose rows are merged by
 * id. Rows then go, in a fixed order, through base data, multi-language and privacy loading, type
 * conversion, date splitting, formula filling and base data transfer, with temp tables from SQL
 * generation kept in a shared map and closed after each query.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.excel.Expr;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.complexobj.ComplexConstant;
import kd.hr.hbp.business.service.complexobj.RptLRUCache;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.util.BaseDataLoadUtil;
import kd.hr.hbp.business.service.complexobj.util.DataSetTransUtil;
import kd.hr.hbp.business.service.complexobj.util.DataTypeConvertUtil;
import kd.hr.hbp.business.service.complexobj.util.FilterTransJoinFunction;
import kd.hr.hbp.business.service.complexobj.util.JoinConditionTrans;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.business.service.complexobj.util.ReportFunctionExecuteByCache;
import kd.hr.hbp.business.service.complexobj.util.SplitDateQFilterUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.report.DateTransUtils;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Each instance keeps state across calls: the prepared context and parser are built once by
 * getParser, and every query run through the instance reuses the same formula cache and temp-table
 * map.
 */
public class KSqlQueryService {
    private static final Log LOGGER = LogFactory.getLog(KSqlQueryService.class);
    /**
     * 复杂对象查询上下文
     */
    private HRComplexObjContext complexObjCont;
    /**
     * The caller's context as passed in. initKsqlParser clones it so that its adjustments go into
     * complexObjCont and not into this object, unless cloning fails.
     */
    private final HRComplexObjContext sourceComplexObjCont;

    /**
     * Built on first use by getParser and then reused. query4DataSet, query4ListMap and
     * queryDataCount all read their SQL and field metadata from it.
     */
    private KSqlParser kSqlParser;

    /**
     * 查询过程中创建的临时表
     */
    private final Map<String, PKTempTable> tmpTableSQLOfSyncMap = new HashMap<>();
    /**
     * 构造缓存结构
     */
    protected RptLRUCache<String, Object> lruCache = new RptLRUCache<>(ComplexConstant.RPTCALCULATE_DEF_LRU_SIZE);

    /**
     * Read once at construction and used by splitDateField. fillFunctionField fetches its own time
     * zone instead.
     */
    private final TimeZone timeZone = KDDateUtils.getTimeZone();

    /**
     * Both fields start out as the same object. complexObjCont is replaced by a clone only when
     * the parser is first built.
     */
    public KSqlQueryService(HRComplexObjContext complexObjCont) {
        this.sourceComplexObjCont = complexObjCont;
        this.complexObjCont = complexObjCont;
    }

    /**
     * 执行查询，返回DataSet
     *
     * @return 查询结果DataSet
     */
    public DataSet query4DataSet() {
        // The -1, -1 pair makes queryFromDb build the full, unpaged SQL.
        return query4DataSet(-1, -1);
    }

    /**
     * 执行查询，返回DataSet
     *
     * @return 查询结果DataSet
     * @param start
     * @param limit
     */
    public DataSet query4DataSet(int start, int limit) {
        // Calling getParser first makes complexObjCont the prepared copy before its field list is
        // read below. query4ListMap gets this same parser.
        KSqlParser parser = getParser();
        List<Map<String, Object>> dataList = query4ListMap(start,limit);
        // 要计算的字段
        List<HRComplexObjFieldInfo> calFieldList = complexObjCont.getComplexObjFieldInfoList().stream()
                .filter(af -> !af.getFieldType().equals("1")).collect(Collectors.toList());

        // This is the same alias-to-order-field table that queryData used to copy order-by columns
        // into each row. The DataSet builder receives it together with the rows that hold those
        // columns.
        Table<String, String, String> orderFieldTable = parser.getAliasToOrderFieldTable();
        // Fields whose type is not "1" are the formula fields that fillFunctionField already
        // evaluated. They are passed apart from the parser's entity fields.
        return DataSetTransUtil.convertToDataSet(complexObjCont, dataList, parser.getEntityFieldInfoList(), calFieldList,
                orderFieldTable);
    }

    /**
     * 执行查询，返回List<Map>
     * @return 查询结果List<Map>
     */
    public List<Map<String, Object>> query4ListMap() {
        // Unpaged. See queryFromDb for how the -1 values are treated.
        return query4ListMap(-1, -1);
    }

    /**
     * Turns the split parser's alias groups into one context each, pulling groups until
     * getNextSplitEntityAlias returns null or empty. Only the first context, flagged by first,
     * keeps the root-level fields, ordering and filters, and query4ListMap depends on that
     * position in the list.
     */
    @ExcludeFromJacocoGeneratedReport
    private List<HRComplexObjContext> getSplitComplexObjCxtList(KsqlSplitParser splitParser) {
        List<HRComplexObjContext> splitCxtList = new ArrayList<>(10);
        boolean first = true;
        Set<String> entityAlias = splitParser.getNextSplitEntityAlias();
        while (!CollectionUtils.isEmpty(entityAlias)) {
            HRComplexObjContext context = getSplitComplexObjCxt(splitParser.getComplexObjCont(), entityAlias, first);
            splitCxtList.add(context);
            first = false;
            entityAlias = splitParser.getNextSplitEntityAlias();
        }
        return splitCxtList;
    }

    /**
     * Builds a narrowed copy of the context for one group of joined entity aliases. A field is
     * kept when the first segment of its full path is one of the group's aliases. The first
     * context also keeps fields whose root is no join alias at all. For example, with join aliases
     * b and c and the group {c}, c.name is kept, b.name is dropped, and name is kept only when
     * first is true. If cloning fails, the passed context is returned unchanged.
     */
    @ExcludeFromJacocoGeneratedReport
    private HRComplexObjContext getSplitComplexObjCxt(HRComplexObjContext complexObjCont, Set<String> entityAlias, boolean
            first) {
        try {
            HRComplexObjContext context = complexObjCont.clone();
            List<HRComplexObjJoinRelation> joinList = complexObjCont.getJoinRelationList().stream().filter(r -> entityAlias.contains(r.getRelEntityAlias())).collect(Collectors.toList());
            context.setJoinRelationList(joinList);
            List<String> allEntityNumbers = complexObjCont.getJoinRelationList().stream().map(HRComplexObjJoinRelation::getRelEntityAlias).collect(Collectors.toList());
            List<String> entityNumbers = joinList.stream().map(HRComplexObjJoinRelation::getRelEntityAlias).collect(Collectors.toList());
            List<HRComplexObjFieldInfo> fieldList = complexObjCont.getComplexObjFieldInfoList().stream().filter(field -> {
                String curEntity = field.getFullPath().split("\\.")[0];
                return entityNumbers.contains(curEntity) || (first && !allEntityNumbers.contains(curEntity));
            }).collect(Collectors.toList());

            // Every split query must return id, because later queries filter on it and
            // assembleResult merges rows by it.
            if (fieldList.stream().noneMatch(info -> info.getAlias().equals("id"))) {
                // The id type comes from the context when it is set. Otherwise it comes from the
                // entity's primary key: LONG for a LongProp key and STRING for any other. The
                // result is stored on the passed context, which query4ListMap later reads through
                // the split parser to convert ids.
                if (null != complexObjCont.getIdType()) {
                    HRComplexObjFieldInfo idInfo = new HRComplexObjFieldInfo("id", complexObjCont.getIdType(), "id");
                    fieldList.add(idInfo);
                } else {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(complexObjCont.getEntityNumber());
                    if (mainEntityType.getPrimaryKey() instanceof LongProp) {
                        HRComplexObjFieldInfo idInfo = new HRComplexObjFieldInfo("id", DataTypeEnum.LONG, "id");
                        fieldList.add(idInfo);
                        complexObjCont.setIdType(DataTypeEnum.LONG);
                    } else {
                        HRComplexObjFieldInfo idInfo = new HRComplexObjFieldInfo("id", DataTypeEnum.STRING, "id");
                        fieldList.add(idInfo);
                        complexObjCont.setIdType(DataTypeEnum.STRING);
                    }
                }
            }

            context.setComplexObjFieldInfoList(fieldList);
            // Later contexts drop sorting and the caller's filters. query4ListMap swaps those
            // filters for an id IN filter built from the first query's rows, so the first query
            // alone decides which rows appear and in what order.
            if (!first) {
                context.setOrder(false);
                context.setOrderBy("");
                context.setSortFieldInfoList(null);
                context.setQfilterList(null);
            }
            return context;
        } catch (CloneNotSupportedException e) {
            LOGGER.error(e);
            return complexObjCont;
        }
    }

    /**
     * Runs the query, then enriches the rows in place in a fixed order. Type conversion comes
     * before date splitting and formulas, and formulas come before the optional base data
     * transfer, so each step sees what the earlier steps produced.
     */
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> query4ListMap(int start, int limit) {

        // This must run before the split check, because it replaces complexObjCont with the
        // prepared clone that KsqlSplitParser then reads.
        KSqlParser parser = getParser();
        List<Map<String, Object>> dataList;
        long sqlRunStartTime = System.currentTimeMillis();
        // Splitting is tried only for query mode "1" with KSQL detail optimization on. In every
        // other case a single query is run.
        if ("1".equals(complexObjCont.getQueryMode()) && complexObjCont.isKSQLDetailOptimize()) {

            KsqlSplitParser splitParser = new KsqlSplitParser(complexObjCont);
            if (splitParser.isSplit()) {
                List<HRComplexObjContext> splitCxtList = getSplitComplexObjCxtList(splitParser);
                Set<Object> pks = new HashSet<>(16);
                List<List<Map<String, Object>>> resultList = new ArrayList<>();
                for (int i = 0; i < splitCxtList.size(); i++) {
                    HRComplexObjContext context = splitCxtList.get(i);
                    // Only the first split query gets the paging arguments. Its ids decide which
                    // rows the later, unpaged queries fetch.
                    if (i == 0) {
                        KSqlParser ksqlParser = new KSqlParser(context);
                        List<Map<String, Object>> splitList = queryFromDb(ksqlParser, start, limit);
                        // queryData reads every non-timestamp column as a string. Ids are
                        // therefore parsed back to Long when the id type is LONG, so the IN filter
                        // carries numeric keys.
                        pks = splitList.stream().map(m->{
                            if (splitParser.getComplexObjCont().getIdType() == DataTypeEnum.LONG) {
                                return Long.parseLong((String)m.get("id"));
                            }
                            return m.get("id");
                        }).collect(Collectors.toSet());
                        resultList.add(splitList);
                    } else {
                        // Replaces whatever filters this context had with a single id IN filter
                        // over the first query's keys.
                        context.setQfilterList(Collections.singletonList(new QFilter("id", "in", pks)));
                        KSqlParser ksqlParser = new KSqlParser(context);
                        List<Map<String, Object>> splitList = queryFromDb(ksqlParser, -1, -1);
                        resultList.add(splitList);
                    }
                }
                // 结果归并
                assembleResult(resultList);
                // assembleResult merged the later columns into the first list's maps in place, so
                // that list is the result.
                dataList = resultList.get(0);
                // putAll also copied each later query's own rptdbsortidx over the first, so the
                // merged rows are renumbered 1..n in first-query order.
                for (int i = 0; i < dataList.size(); i++) {
                    dataList.get(i).put("rptdbsortidx", i+1);
                }
            } else {
                // KsqlSplitParser found nothing to split, so this runs the same single query as
                // the unoptimized path.
                dataList = queryFromDb(start, limit);
            }
        } else {
            dataList = queryFromDb(start, limit);
        }

        long startTime = System.currentTimeMillis();
        LOGGER.info("complexobj sql execute elapsed time:{}", startTime - sqlRunStartTime);
        // Aliases listed by getExtraField4TbJoin are left out of the base data reload. The later
        // steps still receive the parser's full field list.
        List<EntityFieldInfo> entityFieldInfos = parser.getEntityFieldInfoList().stream()
                .filter(field -> !parser.getExtraField4TbJoin().contains(field.getAlias())).collect(Collectors.toList());

        BaseDataLoadUtil.reloadBdProp(dataList, entityFieldInfos);
        long loadPropTime = System.currentTimeMillis();
        LOGGER.info("complexobj load basedataprop elapsed time:{}", loadPropTime - startTime);
        // The multi-language and privacy loaders get the prepared context and the full entity
        // field list. Both run before type conversion, so they see values as read or as reloaded.
        ComplexSpecialFielder multiLangFielder = new ComplexMultiLangFielder(true);
        multiLangFielder.reloadSpecialField(dataList, complexObjCont, parser.getEntityFieldInfoList());
        long loadMulTime = System.currentTimeMillis();
        LOGGER.info("complexobj load multi-language elapsed time:{}", loadMulTime - loadPropTime);

        ComplexSpecialFielder privacyFiledLoader = new ComplexPrivacyFiledLoader(true);
        privacyFiledLoader.reloadSpecialField(dataList, complexObjCont, parser.getEntityFieldInfoList());
        long privacy = System.currentTimeMillis();
        LOGGER.info("complexobj load privacy field elapsed time:{}", privacy - loadMulTime);

        // 类型转换

        long dataConvert = System.currentTimeMillis();
        // The parser's field list drives the conversion. splitDateField accepts either a Date or a
        // date string, so it works whichever form the conversion leaves.
        dataTypeConvert(parser, dataList);
        // 对日期字段类型转换后的处理
        splitDateField(parser, dataList);
        long fillFormula = System.currentTimeMillis();
        // 公式填充
        fillFunctionField(dataList);
        LOGGER.info("complexobj load formula field elapsed time:{}", fillFormula - dataConvert);
        // Base data transfer runs last, and only when isTransferField is false.
        if (!complexObjCont.isTransferField()) {
            // 基础资料数据转换
            BaseDataLoadUtil.dataTransfer(dataList, parser.getEntityFieldInfoList());
        }
        LOGGER.info("complexobj data type trans elapsed time:{}", dataConvert - privacy);

        return dataList;
    }


    /**
     * 根据查询条件，获取结果集总记录数
     * @return long count值
     */
    @ExcludeFromJacocoGeneratedReport
    public Long queryDataCount(int start, int limit) {
        // The count SQL comes from the same parser and temp-table map as the data query. A
        // NO_QUERY error means there is nothing to count and gives 0. Other business errors are
        // rethrown, and any other exception is wrapped in a KDBizException carrying its message.
        KSqlParser parser = getParser();
        String countSqlStr;
        try {
            countSqlStr = parser.getCountSqlStr(tmpTableSQLOfSyncMap, start, limit);
        } catch (KDBizException kdBizException) {
            if (kdBizException.getErrorCode().getCode().equals(ComplexConstant.NO_QUERY.getCode())) {
                LOGGER.error(kdBizException.getMessage());
                return 0L;
            } else {
                LOGGER.error(kdBizException);
                throw kdBizException;
            }

        } catch (Exception exception) {
            LOGGER.error(exception);
            throw new KDBizException(exception.getMessage());
        }
        // Parameters are counted from the placeholders before the placeholders are replaced. In
        // the reverse order none would be found and nothing would be bound.
        Object[] params = getSQLParames(countSqlStr);
        countSqlStr = localTransPlaceholder(countSqlStr);
        Long count = 0L;
        DataSet dataSet = null;
        try {
            // 存在临时表时使用写连接
            if (MapUtils.isNotEmpty(tmpTableSQLOfSyncMap)) {
                DB.beginThreadWrite();
            }
            dataSet = DB.queryDataSet("kd.hr.hbp.business.service.complexobj.ksql.KSqlQueryService", parser.getDBRoute(), countSqlStr, params);

            // Reads the single count column. When paging is requested, the count is capped at
            // limit: 250 matching rows with start 0 and limit 100 give 100.
            if (!dataSet.isEmpty()) {
                count = dataSet.iterator().next().getLong(0);
                if (start >= 0 && limit >= 0 && count > limit) {
                    count = (long) limit;
                }
            }
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
            if (MapUtils.isNotEmpty(tmpTableSQLOfSyncMap)) {
                // 结束写连接
                DB.endThreadReadWrite();
            }
            // Temp tables created while building the count SQL are closed once the count has been
            // read.
            for (Map.Entry<String, PKTempTable> entry : tmpTableSQLOfSyncMap.entrySet()) {
                entry.getValue().close();
            }
        }
        return count;
    }

    /**
     * 查询并返回结果
     * @return List,列表存储Map<String, Object>,key为字段别名, value为字段值
     */
    @ExcludeFromJacocoGeneratedReport
    protected List<Map<String, Object>> queryFromDb(int start, int limit) {
        // Paged SQL is built only when start >= 0 and limit > 0. Any other pair, such as the -1,
        // -1 used by the no-argument callers, gives the full SQL. getSqlStr may register temp
        // tables in the shared map, and that map decides below whether a write connection is
        // opened.
        KSqlParser parser = getParser();
        String sqlStr;
        try {
            if (start >= 0 && limit > 0) {
                sqlStr = parser.getSqlStr(tmpTableSQLOfSyncMap, start, limit);
            } else {
                sqlStr = parser.getSqlStr(tmpTableSQLOfSyncMap);
            }
            LOGGER.info("complexobj execute sql:{}", sqlStr);
            // Same order as in queryDataCount: the parameters are counted while the placeholders
            // are still in the SQL.
            Object[] params = getSQLParames(sqlStr);
            sqlStr = localTransPlaceholder(sqlStr);
            if (MapUtils.isNotEmpty(tmpTableSQLOfSyncMap)) {
                // 存在临时表时使用写连接
                DB.beginThreadWrite();
            }
            return queryData(parser, sqlStr, params);
        } catch (KDBizException kdBizException) {
            // NO_QUERY yields an empty, immutable list instead of an error. The post-processing in
            // query4ListMap then simply iterates over no rows.
            if (kdBizException.getErrorCode().getCode().equals(ComplexConstant.NO_QUERY.getCode())) {
                LOGGER.error(kdBizException.getMessage());
                return Collections.emptyList();
            } else {
                LOGGER.error(kdBizException);
                throw kdBizException;
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            // A failure caused by JDBC is reported with a localized generic message. Other
            // failures keep their own message.
            if ((exception.getCause() instanceof SQLException)) {
                throw new KDBizException(ResManager
                        .loadKDString("KSql执行失败。", "KSqlQueryService_0", "hrmp-hbp-business", new Object[0]));
            }
            throw new KDBizException(exception.getMessage());
        } finally {
            // This check runs before closePKTempTable empties the map, so the same condition that
            // opened the write scope also ends it.
            if (MapUtils.isNotEmpty(tmpTableSQLOfSyncMap)) {
                // 结束写连接
                DB.endThreadReadWrite();
            }
            // 关闭查询临时表
            closePKTempTable(tmpTableSQLOfSyncMap);
        }
    }


    /**
     * 查询并返回响应结果
     * @return List,列表存储Map<String, Object>,key为字段别名, value为字段值
     */
    @ExcludeFromJacocoGeneratedReport
    protected List<Map<String, Object>> queryFromDb(KSqlParser parser, int start, int limit) {
        // Works like the other queryFromDb but with a parser supplied by the caller. The split
        // queries each pass their own KSqlParser yet share this instance's temp-table map, which
        // is closed and cleared after every call.
        String sqlStr;
        try {
            if (start >= 0 && limit > 0) {
                sqlStr = parser.getSqlStr(tmpTableSQLOfSyncMap, start, limit);
            } else {
                sqlStr = parser.getSqlStr(tmpTableSQLOfSyncMap);
            }
            LOGGER.info("complexobj execute sql:{}", sqlStr);
            Object[] params = getSQLParames(sqlStr);
            sqlStr = localTransPlaceholder(sqlStr);
            if (MapUtils.isNotEmpty(tmpTableSQLOfSyncMap)) {
                // 存在临时表时使用写连接
                DB.beginThreadWrite();
            }
            return queryData(parser, sqlStr, params);
        } catch (KDBizException kdBizException) {
            if (kdBizException.getErrorCode().getCode().equals(ComplexConstant.NO_QUERY.getCode())) {
                LOGGER.error(kdBizException.getMessage());
                return Collections.emptyList();
            } else {
                LOGGER.error(kdBizException);
                throw kdBizException;
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            if ((exception.getCause() instanceof SQLException)) {
                throw new KDBizException(ResManager
                        .loadKDString("KSql执行失败。", "KSqlQueryService_0", "hrmp-hbp-business", new Object[0]));
            }
            throw new KDBizException(exception.getMessage());
        } finally {
            if (MapUtils.isNotEmpty(tmpTableSQLOfSyncMap)) {
                // 结束写连接
                DB.endThreadReadWrite();
            }
            // 关闭查询临时表
            closePKTempTable(tmpTableSQLOfSyncMap);
        }
    }

    protected List<Map<String, Object>> queryData(KSqlParser kSqlParser, String sqlStr, Object[] params) {
        // Rows are numbered from 1.
        return queryData(kSqlParser, sqlStr, params, 1);
    }

    /**
     * For each row, every alias in the parser's prop map gets the value of its column, looked up
     * in lower case. Timestamp columns are read as Timestamp and all others as strings, which
     * dataTypeConvert later turns into declared types. Order-by columns are added under their own
     * names, and rptdbsortidx counts up from startRowNum.
     */
    protected List<Map<String, Object>> queryData(KSqlParser kSqlParser, String sqlStr, Object[] params, int startRowNum) {
        return HRDBUtil.query(kSqlParser.getDBRoute(), sqlStr, params, rs -> {
            List<Map<String, Object>> listDB = Lists.newArrayListWithCapacity(16);
            Map<String, Integer> columnDataTypeMap = getDBColumnDataType(rs);
            Map<String, String> propMap = kSqlParser.getPropMap();
            Table<String, String, String> orderFieldTable = kSqlParser.getAliasToOrderFieldTable();
            int rowNum = startRowNum;
            while (rs.next()) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(propMap.size());
                for (Map.Entry<String, String> entry : propMap.entrySet()) {
                    String columnName = entry.getValue().toLowerCase();

                    // The lookup key is lowercased because getDBColumnDataType stores the column
                    // labels in lower case.
                    if (columnDataTypeMap.get(columnName) == Types.TIMESTAMP) {
                        tempMap.put(entry.getKey(), rs.getTimestamp(columnName));
                    } else {
                        tempMap.put(entry.getKey(), rs.getString(columnName));
                    }
                }
                for (Table.Cell<String, String, String> orderFieldNameCell : orderFieldTable.cellSet()) {
                    String orderFieldName = orderFieldNameCell.getValue();
                    tempMap.put(orderFieldName, rs.getString(orderFieldName));
                }

                // 增加序号字段
                tempMap.put("rptdbsortidx", rowNum ++);
                listDB.add(tempMap);
            }
            return listDB;
        });
    }


    /**
     * 获取数据库字段类型
     * @param rs
     * @throws SQLException
     */
    protected Map<String, Integer> getDBColumnDataType(ResultSet rs) throws SQLException {
        // Maps each lowercased column label to its java.sql.Types code. JDBC columns are numbered
        // from 1, so the loop covers 1..columnCount inclusive. If two labels repeat, the last
        // column's type is kept.
        Map<String, Integer> columnDataTypeMap = new HashMap<>(16);
        int columnCount = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            int columnType = rs.getMetaData().getColumnType(i);
            String columnName = rs.getMetaData().getColumnLabel(i);
            columnDataTypeMap.put(columnName.toLowerCase(), columnType);
        }
        return columnDataTypeMap;
    }

    /**
     * 执行公式字段填充
     *
     * @param listDB
     */
    protected void fillFunctionField(List<Map<String, Object>> listDB) {
        // Formula fields are those whose field type is not "1", and their full path holds the
        // formula text. Each formula is parsed once and then evaluated for every row through
        // ReportFunctionExecuteByCache, using this instance's lruCache, which lasts across calls.
        // Fields are processed in list order, so a formula that refers to an earlier formula
        // field's alias sees the value already stored.
        List<HRComplexObjFieldInfo> calFieldList = complexObjCont.getComplexObjFieldInfoList().stream()
                .filter(af -> !af.getFieldType().equals("1"))
                .collect(Collectors.toList());
        TimeZone timeZone = KDDateUtils.getTimeZone();

        for (HRComplexObjFieldInfo complexObjFieldInfo : calFieldList) {
            String formula = complexObjFieldInfo.getFullPath();
            String alias = complexObjFieldInfo.getAlias();

            Expr expr = ReportFunctionExecuteService.getInstance().parseExpr(formula);
            LOGGER.info("complexobj load formula fieldalias:{}, formula:{}", alias, formula);
            Set<String> refFieldAliasSet = complexObjFieldInfo.getRefFieldAliasSet();

            for (Map<String, Object> dataMap : listDB) {
                Map<String, Object> paramMap = new HashMap<>();
                for (String key : refFieldAliasSet) {
                    // The set holds each referenced alias once. An alias that is absent from the
                    // row is passed with a null value.
                    paramMap.putIfAbsent(key, dataMap.get(key));
                }
                Object val = ReportFunctionExecuteByCache.getFormulaVal(lruCache, formula, expr, paramMap);
                // The result is converted to the field's declared data type in the request time
                // zone. It is then stored under the field alias, replacing any value already
                // there.
                val = QueryEntityUtil.convertDataValueType(complexObjFieldInfo.getDataType(), val, timeZone);
                dataMap.put(alias, val);
            }
        }
    }

    /**
     * 查询字段中日期拆分字段，重置字段类型为字符串类型
     *
     * @param parser
     */
    protected void resetSplitDateFieldType(KSqlParser parser) {
        // Marks every field that has a split date type as STRING directly in the parser's own
        // field list, so anything that later reads that list sees the change.
        List<EntityFieldInfo> entityFieldInfoList = parser.getEntityFieldInfoList();
        for (EntityFieldInfo entityFieldInfo : entityFieldInfoList) {
            SplitDateTypeEnum splitDateType = entityFieldInfo.getSplitDateType();
            if (splitDateType == null) {
                continue;
            }
            // 若字段需拆分,则该字段设为字符串类型
            entityFieldInfo.setDataType(DataTypeEnum.STRING);
        }
    }

    /**
     * 填充拆分字段
     *
     * @param listDB 原始数据list
     */
    @ExcludeFromJacocoGeneratedReport
    protected void splitDateField(KSqlParser parser, List<Map<String, Object>> listDB) {

        // 若按db方式进行日期转换，不需要拆分
        if (parser.isProcessDateByDb()) {
            return;
        }

        // Split date aliases have the form source!suffix, and the part before "!" names the row
        // key holding the source date. Collectors.toMap throws if an alias repeats.
        Map<String, SplitDateTypeEnum> dataTypeMap = parser.getEntityFieldInfoList().stream()
                .filter(field -> field.getSplitDateType() != null)
                .collect(Collectors.toMap(EntityFieldInfo::getAlias,
                        EntityFieldInfo::getSplitDateType));
        if (dataTypeMap.isEmpty()) {
            return;
        }
        for (Map<String, Object> mapData : listDB) {

            dataTypeMap.forEach((fieldAlias, splitDateType) -> {
                // For example, alias a!x reads the row's a value and writes the transformed date
                // under a!x. A value that is neither a Date nor a String, including null, writes
                // null.
                String[] fieldSplit = fieldAlias.split("!");
                Object propVal = null;
                Object dateObj = mapData.get(fieldSplit[0]);
                if (dateObj instanceof Date) {
                    Date date = (Date) dateObj;
                    propVal = DateTransUtils.transferDate(date, splitDateType.getKey(), timeZone);
                } else if (dateObj instanceof String) {
                    try {
                        Date date = HRDateTimeUtils.parseDate((String) dateObj);
                        propVal = DateTransUtils.transferDate(date, splitDateType.getKey(), timeZone);
                    } catch (ParseException e) {
                        // A date string that cannot be parsed aborts the whole query with an
                        // unchecked exception.
                        throw new RuntimeException(e);
                    }
                }
                mapData.put(fieldAlias, propVal);
            });
        }
    }

    /**
     * 数据类型转换
     *
     * @param parser
     * @param listDB
     */
    protected void dataTypeConvert(KSqlParser parser, List<Map<String, Object>> listDB) {
        // Builds a map from alias to data type from the parser's fields. A repeated alias or a
        // null data type makes Collectors.toMap throw. Row keys with no matching field are passed
        // to the converter with a null type.
        Map<String, DataTypeEnum> dataTypeMap = parser.getEntityFieldInfoList().stream()
                .collect(Collectors.toMap(EntityFieldInfo::getAlias, EntityFieldInfo::getDataType));
        if (dataTypeMap.isEmpty()) {
            return;
        }
        for (Map<String, Object> mapData : listDB) {
            for (Map.Entry<String, Object> entry : mapData.entrySet()) {
                String key = entry.getKey();
                // Writing back to an existing key does not change the map's structure, so the
                // iteration over the entries stays valid.
                Object val = DataTypeConvertUtil.toConvert(dataTypeMap.get(key), entry.getValue());
                // 修改value
                mapData.put(key, val);
            }
        }
    }

    /**
     * Counts localization placeholders by how much the SQL shrinks when each 11-character
     * #{flocalid} becomes a one-character ?, which is 10 per placeholder. For example, a
     * 200-character SQL with two placeholders shrinks to 180, and (200 - 180) / 10 gives 2. Each
     * parameter is the current request language name, and null is returned when there are no
     * placeholders.
     */
    protected Object[] getSQLParames(String sqlStr) {
        Object[] params = null;
        String langStr = RequestContext.get().getLang().name();
        int len1 = sqlStr.length();
        sqlStr = localTransPlaceholder(sqlStr);
        int len2 = sqlStr.length();
        int len3 = "#{flocalid}".length() - 1;
        int paramesCount = (len1 - len2) / len3;
        if (paramesCount > 0) {
            params = new Object[paramesCount];
            for (int j = 0; j < paramesCount; j++) {
                params[j] = langStr;
            }
        }
        return params;
    }

    /**
     * 本地化参数的占位符转换
     *
     * @param sqlStr
     */
    protected String localTransPlaceholder(String sqlStr) {
        // The pattern escapes { so that it matches the literal text. Every occurrence is replaced,
        // giving as many ? marks as getSQLParames counted.
        return sqlStr.replaceAll("#\\{flocalid}", "?");
    }

    /**
     * 关闭查询临时表
     *
     * @param tmpTableMap
     */
    protected void closePKTempTable(Map<String, PKTempTable> tmpTableMap) {
        // Clearing after closing keeps a later query on this instance from closing the same tables
        // again. It also makes the write-connection checks see an empty map.
        if (tmpTableMap != null) {
            for (Map.Entry<String, PKTempTable> entry : tmpTableMap.entrySet()) {
                entry.getValue().close();
            }
            tmpTableMap.clear();
        }
    }

    /**
     * Returns the prepared clone once getParser has run, and the caller's context before that.
     */
    public HRComplexObjContext getComplexObjCont() {
        return complexObjCont;
    }

    public HRComplexObjContext getSourceComplexObjCont() {
        return sourceComplexObjCont;
    }

    public Map<String, PKTempTable> getTmpTableSQLOfSyncMap() {
        return tmpTableSQLOfSyncMap;
    }

    /**
     * Built once per instance. Every later call, including the split path and the count query,
     * gets the same parser and the context it was built from.
     */
    public KSqlParser getParser() {
        if (kSqlParser == null) {
            initKsqlParser();
        }
        return kSqlParser;
    }

    private void initKsqlParser() {
        try {
            // If cloning fails, complexObjCont stays the caller's object, so the adjustments below
            // change it directly.
            complexObjCont = sourceComplexObjCont.clone();
        } catch (Exception e) {
            // 克隆失败时沿用原上下文
        }
        // 对复杂对象的joinCondition进行修正
        JoinConditionTrans joinConditionTrans = new JoinConditionTrans(complexObjCont);
        // Join conditions are corrected first, then the split-date filters are rewritten, then
        // base data filters are turned into joins. KSqlParser is built last, from the context as
        // these three steps leave it.
        joinConditionTrans.resetJoinCondition();

        // 修改日期拆分条件
        complexObjCont.setQfilterList(SplitDateQFilterUtil.resetQFilterList(complexObjCont.getQfilterList()));
        LOGGER.info("after SplitDateQFilterUtil: {}", complexObjCont.getQfilterList());
        // 若有基础资料条件,对复杂对象的joinCondition进行修正
        bdFilterTransJoin();
        kSqlParser = new KSqlParser(complexObjCont);

    }

    private void bdFilterTransJoin() {
        // Each filter is translated on a copy, and the translation function collects any join
        // relations it needs. Only when at least one join was added are the translated filters and
        // new joins written into the context. Otherwise the original filter list stays and the
        // translated copies are discarded.
        FilterTransJoinFunction filterTransJoinFunction = new FilterTransJoinFunction(complexObjCont);
        List<QFilter> oldQFilterList = QFilterUtil.copyQFilters(complexObjCont.getQfilterList());
        List<QFilter> qfilterList = oldQFilterList.stream().map(filter -> filter.trans(filterTransJoinFunction)).collect(Collectors.toList());
        List<HRComplexObjJoinRelation> addJoinRelationList = filterTransJoinFunction.getAddJoinRelationList();
        if (addJoinRelationList.size() > 0) {
            LOGGER.info("bdFilterTransJoin_add joinCondition: {}", addJoinRelationList);
            LOGGER.info("bdFilterTransJoin_qfilterTransTo: {}", qfilterList);
            complexObjCont.setQfilterList(qfilterList);
            complexObjCont.getJoinRelationList().addAll(addJoinRelationList);
        }
    }

    /**
     * Merges the later split results into the rows of the first list in place, matching ids
     * compared as String.valueOf(id). Each later list is indexed by id once, on first use, and the
     * first row is kept when an id repeats. putAll means a key present in both rows takes the
     * later value. For example, {id=7, name=a} and {id=7, dept=d} become {id=7, name=a, dept=d},
     * while rows with no match keep only their own columns.
     */
    @ExcludeFromJacocoGeneratedReport
    private void assembleResult(List<List<Map<String, Object>>> resultList) {

        int resultSize = resultList.get(0).size();
        Map<Integer, Map<String, Map<String, Object>>> allMap = new HashMap<>(16);
        for (int j = 0; j < resultSize; j++) {
            Map<String, Object> tempMap = resultList.get(0).get(j);
            for (int i = 1; i < resultList.size(); i++) {
                Map<String, Map<String, Object>> resultMap;
                if (allMap.containsKey(i)) {
                    resultMap = allMap.get(i);
                } else {
                    resultMap = resultList.get(i).stream()
                            .collect(Collectors.toMap(map ->
                                            String.valueOf(map.get("id")), map -> map,
                                    (x, y) -> x));
                    allMap.put(i, resultMap);
                }
                if (resultMap.containsKey(String.valueOf(tempMap.get("id")))) {
                    tempMap.putAll(resultMap.get(String.valueOf(tempMap.get("id"))));
                }
            }
        }
    }

}
