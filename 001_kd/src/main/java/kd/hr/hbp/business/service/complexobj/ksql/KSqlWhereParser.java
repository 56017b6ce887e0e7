/*
 * Turns the context's QFilter list into a where fragment made of " and "-prefixed conditions.
 * Filters are copied and their fields are converted through QFilterTransFunction. Conditions are
 * then merged by QFilterOptimizeUtil, and any filter that can match nothing stops the query with
 * an exception. Each remaining filter is rendered by QFilterUtil, which receives the temp-table
 * flag, the caller's temp-table map and a threshold. The threshold is read once per instance from
 * an app parameter at construction, so the parser needs a request context when it is created.
 */
package kd.hr.hbp.business.service.complexobj.ksql;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.service.OrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.service.complexobj.ComplexConstant;
import kd.hr.hbp.business.service.complexobj.util.QFilterOptimizeUtil;
import kd.hr.hbp.business.service.complexobj.util.QFilterUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * 说明：查询条件解析器
 */
public class KSqlWhereParser {
    private static final Log LOGGER = LogFactory.getLog(KSqlWhereParser.class);
    private HRComplexObjContext complexObjCont;
    private KSqlParser kSqlParser;
    /**
     * Threshold from app parameter "tmptablethresh", passed to QFilterUtil when rendering; 10000
     * when the parameter is unset or 0.
     */
    private int tmpTableThresh;

    public KSqlWhereParser(HRComplexObjContext complexObjCont, KSqlParser kSqlParser) {
        this.complexObjCont = complexObjCont;
        this.kSqlParser = kSqlParser;
        initTmpTableThresh();
    }

    public String genWhereSql(Map<String, PKTempTable> tmpTableSQLOfSyncMap) {
        // 将过滤条件转化为子查询SQL
        List<QFilter> qFilterList = complexObjCont.getQfilterList();
        QFilter[] qFilters = qFilterList.toArray(new QFilter[0]);
        // 复制过滤条件，避免修改原对象
        QFilter[] qFiltersCopy = new QFilter[qFilters.length];
        for (int i = 0; i < qFilters.length; i++) {
            if (qFilters[i] != null) {
                qFiltersCopy[i] = qFilters[i].copy();
            }
        }
        long time0 = System.currentTimeMillis();
        // Temp tables are always allowed on this path; elapsed milliseconds are logged.
        StringBuilder whereSql = transferQFilter(qFiltersCopy, true, tmpTableSQLOfSyncMap);
        long time1 = System.currentTimeMillis();
        LOGGER.info("genWhereSql_time:{}", time1 - time0);
        return whereSql.toString();
    }

    // 转换过滤条件并拼接where子句，超过阈值的条件可使用临时表
    public StringBuilder transferQFilter(QFilter[] filterArr, boolean bTmpTable, Map<String, PKTempTable> tmpTableSQLOfSyncMap) {
        long time0 = System.currentTimeMillis();
        // One transform function per call, bound to the same context and parser as this instance.
        QFilterTransFunction sqltf = new QFilterTransFunction(complexObjCont, kSqlParser);
        StringBuilder whereSqlBuilder = new StringBuilder();
        if (filterArr == null) {
            return whereSqlBuilder;
        }
        // A null array gives an empty builder; otherwise the input is copied again, and null
        // entries are skipped throughout.
        QFilter[] qFiltersCopy = QFilterUtil.copyQFilters(filterArr);
        int n = qFiltersCopy.length;
        // 先将字段转换
        for (int i = 0; i < n; i++) {
            if (qFiltersCopy[i] != null) {
                qFiltersCopy[i] = qFiltersCopy[i].trans(sqltf);
            }
        }
        long time1 = System.currentTimeMillis();
        LOGGER.info("transferQFilter_trans_time:{}", time1 - time0);
        // 再将转换后相同字段的过滤条件合并
        qFiltersCopy = QFilterOptimizeUtil.optimize(qFiltersCopy);
        long time2 = System.currentTimeMillis();
        LOGGER.info("transferQFilter_optimize_time:{}", time2 - time1);
        for (QFilter filter : qFiltersCopy) {
            // A filter on property "1" that renders as "1 != 1" can match no row, so the query is
            // refused with NO_QUERY before any SQL is built.
            if (filter.getProperty().equals("1") && filter.toString().equals("1 != 1")) {
                throw new KDBizException(ComplexConstant.NO_QUERY, new Object[0]);
            }
        }
        int n1 = qFiltersCopy.length;
        for (int i = 0; i < n1; i++) {
            if (qFiltersCopy[i] != null) {
                // Every condition is prefixed with " and ", so the result is either empty or
                // starts with " and ".
                String sqlStr = QFilterUtil.toQFilterString(qFiltersCopy[i], true, bTmpTable, tmpTableSQLOfSyncMap, kSqlParser, tmpTableThresh);
                whereSqlBuilder.append(" and ").append(sqlStr);
            }
        }
        long time3 = System.currentTimeMillis();
        LOGGER.info("transferQFilter_toQFilterString_time:{}", time3 - time2);
        return whereSqlBuilder;
    }

    private void initTmpTableThresh() {
        OrgService orgService = new OrgService();
        // An org id of 0 in the request context falls back to the root org for the parameter
        // lookup.
        long orgId = RequestContext.get().getOrgId() == 0 ? orgService.getRootOrgId() : RequestContext.get().getOrgId();
        AppParam appParam = new AppParam("2VKJ94YEM7AU", orgId);
        Map<String, Object> sysConfigMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        Object tmpTableThresh = sysConfigMap.get("tmptablethresh");
        // The stored value is cast to int; a missing value or 0 selects the 10000 default.
        if (tmpTableThresh == null || (int) tmpTableThresh == 0) {
            this.tmpTableThresh = 10000;
        } else {
            this.tmpTableThresh = (int) tmpTableThresh;
        }
    }
}
