/*
 * Contract for a virtual entity data source in HR reports. It reports its feature switches through
 * VirtualConfigInfo, returns detail rows as a DataSet, summary rows, column-dimension value
 * combinations and a total row, gives a row count for paging, and names its custom sort fields.
 * Every query method takes the same VirtualEntityQueryParamInfo.
 */
package kd.hr.hbp.business.virtulentity;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;

/**
 * hr虚拟实体查询接口
 *
 */
public interface IVirtualEntityService {

    /**
     * 获取虚拟实体配置信息
     */
    VirtualConfigInfo getVirtualConfig();

    /**
     * 获取明细查询数据
     */
    DataSet getDetailReportData(VirtualEntityQueryParamInfo paramInfo);

    /**
     * 获取汇总查询数据
     */
    SummaryQueryResultInfo getSummaryReportData(VirtualEntityQueryParamInfo paramInfo);

    /**
     * 获取汇总查询列维度的维度值
     */
    List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(VirtualEntityQueryParamInfo paramInfo);

    /**
     * 获取合计行
     */
    TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo paramInfo);

    /**
     * 构建虚拟字段
     */
    default DynamicObjectCollection getAllVirtualFieldCollection() {
        // Default yields null rather than an empty collection, so implementations that do not
        // override this supply no virtual field collection.
        return null;
    }

    /**
     * 获取结果集总数  用于分页
     */
    Long getTotalCount(VirtualEntityQueryParamInfo paramInfo);

    /**
     * 获取自定义排序字段
     *
     * 在虚拟实体的配置中自定义的排序
     */
    List<OrderField> getOrderFields();
}
