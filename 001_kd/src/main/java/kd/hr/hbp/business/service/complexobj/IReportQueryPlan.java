/*
 * Abstract report query plan that holds the query context and declares data, paging, count and
 * ordering queries for concrete engines. Dimension data defaults to an empty list for plans that
 * do not provide it.
 */
package kd.hr.hbp.business.service.complexobj;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public abstract class IReportQueryPlan {
    /**
     * 上下文
     */
    private HRComplexObjContext context;

    public IReportQueryPlan(HRComplexObjContext context) {
        this.context = context;
    }

    public abstract DataSet queryDataSet();

    public abstract DataSet queryDataSet(int start, int limit);

    public abstract List<Map<String, Object>> queryMap();

    public abstract List<Map<String, Object>> queryMap(int start, int limit);

    public abstract long queryDataCount(int start, int limit);

    /**
     * 指标构建
     *
     * @return 各个维度的维度指标对应关系；例如 [{Dim: 男, 枚举值: DimensionData}]
     */
    public List<Map<String, DimensionData>> queryDimensionData() {
        // ReportQueryPlanByKSql returns this default when its service is not a dimension service.
        return Collections.emptyList();
    }

    public abstract List<OrderField> getOrderFields();

    public HRComplexObjContext getContext() {
        return this.context;
    }

    public void setContext(HRComplexObjContext context) {
        this.context = context;
    }
}
