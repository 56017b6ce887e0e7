/*
 * A single query entry point that picks a query plan once, in the constructor, and sends each
 * public query method straight to it. Virtual-entity contexts get a ReportQueryPlanByService used
 * directly. Other contexts are routed by ComplexObjRouteUtil.useAlgoXQuery to an AlgoX or KSQL
 * plan, which is wrapped in the CGLIB proxy. The context is fixed for the service's lifetime, so
 * choosing a different route needs a new instance.
 */
package kd.hr.hbp.business.service.complexobj;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * 统一查询服务类
 */
public class ReportQueryService {
    private static final Log LOGGER = LogFactory.getLog(ReportQueryService.class);
    private IReportQueryPlan reportQueryPlan;
    private final HRComplexObjContext context;

    public ReportQueryService(HRComplexObjContext context) {
        this.context = context;
        LOGGER.info("ReportQueryService query param:{}",context);
        initQueryPlan();
    }

    private void initQueryPlan() {
        // The virtual-entity plan is not proxied, so it runs without the interceptor's transaction
        // and routing wrapper, and its exceptions reach callers unwrapped.
        if (context.getVirtualEntity()) {
            LOGGER.info("complexobj query by VirtualEntityQueryService");
            reportQueryPlan = new ReportQueryPlanByService(context);
            return;
        }
        String queryScheme = context.getQueryScheme();
        boolean useAlgoX = ComplexObjRouteUtil.useAlgoXQuery(queryScheme,context);
        // The time measured covers only the routing decision and the construction and proxying of
        // the chosen plan.
        long startTime = System.currentTimeMillis();
        if (useAlgoX) {
            LOGGER.info("[complexobj-route]:route to ALGOX");
            reportQueryPlan = ReportQueryPlanProxyFactory.getProxyInstance(new ReportQueryPlanByAlgoX(context));
        } else {
            LOGGER.info("[complexobj-route]:route to KSQL");
            reportQueryPlan = ReportQueryPlanProxyFactory.getProxyInstance(new ReportQueryPlanByKSql(context));
        }
        long endTime = System.currentTimeMillis();
        LOGGER.info("complexobj query scheme route elapsed time:{}",(endTime - startTime));
    }

    /**
     *  根据设置的上下文参数，返回查询结果集
     * @return 查询结果集
     */
    public DataSet queryDataSet() {
        return reportQueryPlan.queryDataSet();
    }

    /**
     * Start and limit are passed unchanged; any clamping is left to the plan.
     */
    public DataSet queryDataSet(int start, int limit) {
        return reportQueryPlan.queryDataSet(start,limit);
    }

    public List<Map<String,Object>> queryMap() {
        return reportQueryPlan.queryMap();
    }

    public List<Map<String,Object>> queryMap(int start, int limit) {
        return reportQueryPlan.queryMap(start,limit);
    }

    public long queryDataCount(int start, int limit) {
        return reportQueryPlan.queryDataCount(start,limit);
    }

    public List<Map<String, DimensionData>> queryDimensionData() {
        return reportQueryPlan.queryDimensionData();
    }

}
