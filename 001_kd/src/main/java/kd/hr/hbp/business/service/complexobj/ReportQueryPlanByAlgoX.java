/*
 * Report query plan that delegates every query to an AlgoX query service. The constructor chooses
 * the service once from the context: query mode "2" selects the dimension service, otherwise the
 * detail optimize flag selects the detail service, and the rest use the general one. Paged calls
 * write start and limit into the service's parser before querying. Invalid paging silently falls
 * back to an unpaged query.
 */
package kd.hr.hbp.business.service.complexobj;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.complexobj.algox.AlgoXQueryService;
import kd.hr.hbp.business.service.complexobj.algox.DetailAlgoXQueryService;
import kd.hr.hbp.business.service.complexobj.algox.DimensionAlgoXQueryService;
import kd.hr.hbp.business.service.complexobj.algox.IAlgoXQueryService;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public class ReportQueryPlanByAlgoX extends IReportQueryPlan {
    private static final Log LOGGER = LogFactory.getLog(ReportQueryPlanByAlgoX.class);
    private final IAlgoXQueryService algoXQueryService;

    public ReportQueryPlanByAlgoX(HRComplexObjContext context) {
        super(context);
        LOGGER.info("ReportQueryPlanByAlgoX_create_context_{}", context);
        // 维度
        if ("2".equals(context.getQueryMode())) {
            this.algoXQueryService = new DimensionAlgoXQueryService(context);
        }else if (context.isAlgoXDetailOptimize()) {
            this.algoXQueryService = new DetailAlgoXQueryService(context);
        } else {
            this.algoXQueryService = new AlgoXQueryService(context);
        }
    }

    @Override
    public DataSet queryDataSet() {
        return this.algoXQueryService.query4DataSet();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public DataSet queryDataSet(int start, int limit) {
        // Paging applies only when start is at least 0 and limit is positive; e.g. (0, 0) or (-1,
        // 10) returns the full result.
        if (start >= 0 && limit > 0) {
            this.algoXQueryService.getAlgoXParser().setStart(start);
            this.algoXQueryService.getAlgoXParser().setLimit(limit);
            return this.algoXQueryService.query4DataSet(start, limit);
        }
        return this.algoXQueryService.query4DataSet();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> queryMap() {
        return this.algoXQueryService.query4ListMap();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public List<Map<String, Object>> queryMap(int start, int limit) {
        if (start >= 0 && limit > 0) {
            this.algoXQueryService.getAlgoXParser().setStart(start);
            this.algoXQueryService.getAlgoXParser().setLimit(limit);
            return this.algoXQueryService.query4ListMap(start, limit);
        }
        return this.algoXQueryService.query4ListMap();
    }

    @Override
    public long queryDataCount(int start, int limit) {
        // Start and limit are passed on without the checks used by the paged query methods.
        return this.algoXQueryService.queryDataCount(start, limit);
    }

    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        DataSet dataSet;
        // The dimension service has its own dimension query; other services fall back to the
        // general query with the same flag.
        if (this.algoXQueryService instanceof DimensionAlgoXQueryService) {
            dataSet = ((DimensionAlgoXQueryService) this.algoXQueryService).query4DimDataSet(true);
        } else {
            dataSet = this.algoXQueryService.query4DataSet(true);
        }
        // The rows are converted to dimension maps using the context's sort field list.
        return DimensionData.convertToDimensionDataMap(dataSet, this.getContext().getSortFieldInfoList());
    }

    @Override
    public List<OrderField> getOrderFields() {
        return this.algoXQueryService.getOrderFields();
    }

    /**
     * mappingField is passed straight to the service; the parameterless queryDataSet leaves the
     * choice to the service.
     */
    public DataSet queryDataSet(boolean mappingField) {
        return this.algoXQueryService.query4DataSet(mappingField);
    }

    public DataSet queryDataSet(int start, int limit, boolean mappingField) {
        if (start >= 0 && limit > 0) {
            this.algoXQueryService.getAlgoXParser().setStart(start);
            this.algoXQueryService.getAlgoXParser().setLimit(limit);
            return this.algoXQueryService.query4DataSet(start, limit, mappingField);
        }
        return this.algoXQueryService.query4DataSet(mappingField);
    }

    public DataSetX query4DataSetX() {
        return this.algoXQueryService.query4DataSetX();
    }

    /**
     * Follows the same paging rule as queryDataSet, but returns an AlgoX dataset.
     */
    public DataSetX query4DataSetX(int start, int limit) {
        if (start >= 0 && limit > 0) {
            this.algoXQueryService.getAlgoXParser().setStart(start);
            this.algoXQueryService.getAlgoXParser().setLimit(limit);
            return this.algoXQueryService.query4DataSetX(start, limit);
        }
        return this.algoXQueryService.query4DataSetX();
    }

    public IAlgoXQueryService getAlgoXQueryService() {
        return algoXQueryService;
    }

}
