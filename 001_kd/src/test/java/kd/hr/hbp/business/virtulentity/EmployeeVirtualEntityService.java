/*
 * Virtual-entity service over the hbp_kstest_emp test table. The detail query selects the report's
 * selected fields, applies its filter list and sort map, and pages the result by start and limit.
 * getTotalCount runs the same filters without paging, so a report can show one page and the full
 * count together.
 */
package kd.hr.hbp.business.virtulentity;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;

/** Test data: a virtual-entity service that reads the test employees with the report's filters, sort and page. */
public class EmployeeVirtualEntityService implements IVirtualEntityService {

    @Override
    public VirtualConfigInfo getVirtualConfig() {
        return null;
    }

    @Override
    public DataSet getDetailReportData(VirtualEntityQueryParamInfo paramInfo) {
        // Selected field numbers joined with commas form the select list.
        String fields = paramInfo.getSelectedFieldInfoList().stream().map(VirtualFieldInfo::getNumber).collect(Collectors.joining(","));
        // Each sort entry becomes "key value", for example "number desc", and entries are joined
        // with commas.
        String orderBy = paramInfo.getSortFieldsMap().entrySet().stream().map(e -> e.getKey() + " " + e.getValue())
            .collect(Collectors.joining(","));
        // Sorting happens before range, so each page is a slice of the ordered result.
        return QueryServiceHelper.queryDataSet("vetest", "hbp_kstest_emp", fields, paramInfo.getReportFilterList().toArray(new QFilter[0]),
            orderBy).range(paramInfo.getStart(), paramInfo.getLimit());
    }

    @Override
    public SummaryQueryResultInfo getSummaryReportData(VirtualEntityQueryParamInfo paramInfo) {
        return null;
    }

    @Override
    public List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(VirtualEntityQueryParamInfo paramInfo) {
        return null;
    }

    @Override
    public TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo paramInfo) {
        return null;
    }

    @Override
    public Long getTotalCount(VirtualEntityQueryParamInfo paramInfo) {
        // Only ids are queried, and the row count is the total for the same filters.
        return (long) QueryServiceHelper.query("hbp_kstest_emp", "id", paramInfo.getReportFilterList().toArray(new QFilter[0])).size();
    }

    @Override
    public List<OrderField> getOrderFields() {
        return null;
    }
}
