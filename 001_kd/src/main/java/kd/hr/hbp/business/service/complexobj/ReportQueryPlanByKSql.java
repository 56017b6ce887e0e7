/*
 * Report query plan that delegates to a KSQL query service, chosen once from the context: query
 * mode "2" uses the dimension service, and every other mode uses the plain one. Start and limit
 * are passed through unchecked. Order fields are built from the parser's alias-to-order-field
 * table combined with the context's sort settings.
 */
package kd.hr.hbp.business.service.complexobj;

import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.service.complexobj.ksql.DimKSqlQueryService;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlQueryService;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

public class ReportQueryPlanByKSql extends IReportQueryPlan {
    private KSqlQueryService kSqlQueryService;

    public ReportQueryPlanByKSql(HRComplexObjContext context) {
        super(context);
        // A DimKSqlQueryService is the only kind of service for which queryDimensionData returns
        // data.
        if ("2".equals(context.getQueryMode())) {
            this.kSqlQueryService = new DimKSqlQueryService(context);
        } else {
            this.kSqlQueryService = new KSqlQueryService(context);
        }
    }

    @Override
    public DataSet queryDataSet() {
        return this.kSqlQueryService.query4DataSet();
    }

    @Override
    public DataSet queryDataSet(int start, int limit) {
        return this.kSqlQueryService.query4DataSet(start, limit);
    }

    @Override
    public List<Map<String, Object>> queryMap() {
        return this.kSqlQueryService.query4ListMap();
    }

    @Override
    public List<Map<String, Object>> queryMap(int start, int limit) {
        return this.kSqlQueryService.query4ListMap(start, limit);
    }

    @Override
    public long queryDataCount(int start, int limit) {
        return this.kSqlQueryService.queryDataCount(start, limit);
    }

    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        if (this.kSqlQueryService instanceof DimKSqlQueryService) {
            return ((DimKSqlQueryService) this.kSqlQueryService).queryDim4ListMap();
        }
        return super.queryDimensionData();
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public List<OrderField> getOrderFields() {
        Table<String, String, String> orderFieldTable = this.kSqlQueryService.getParser().getAliasToOrderFieldTable();
        HRComplexObjContext complexObjCont = this.kSqlQueryService.getComplexObjCont();
        // Maps each sort field alias to its sort order, with user-defined order mapped to
        // descending. When an alias appears more than once, the first entry is kept.
        Map<String, String> sortTypeMap = complexObjCont.getSortFieldInfoList().stream().collect(Collectors.toMap(SortFieldInfo::getFieldAlias,
                sortFieldInfo -> {
                    if (SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord())) {
                        return SortFieldInfo.SORTORD_DESC;
                    } else {
                        return sortFieldInfo.getSortord();
                    }
                },
                (x, y) -> x));

        // Keeps only cells whose alias is still a sort field and has a value. Each order field
        // takes its alias from the row key and its field from the cell value, and is always of
        // INTEGER type.
        return orderFieldTable.cellSet().stream()
                // 过滤规则 如果排序不存在了，则不再显示
                .filter(cell -> cell.getRowKey() != null && cell.getValue() != null && sortTypeMap.get(cell.getRowKey()) != null)
                .map(cell -> new OrderField(cell.getRowKey(), cell.getValue(), DataTypeEnum.INTEGER, sortTypeMap.get(cell.getRowKey()), true))
                .collect(Collectors.toList());
    }
}
