/*
 * Wraps a query plan in a ReportQueryPlanCglibProxy so its query methods run under that
 * interceptor's transaction and routing setup.
 */
package kd.hr.hbp.business.service.complexobj;

public class ReportQueryPlanProxyFactory {
    public ReportQueryPlanProxyFactory() {
    }

    public static IReportQueryPlan getProxyInstance(IReportQueryPlan queryPlan) {
        ReportQueryPlanCglibProxy<IReportQueryPlan> proxy = new ReportQueryPlanCglibProxy(queryPlan);
        return proxy.getProxy();
    }
}
