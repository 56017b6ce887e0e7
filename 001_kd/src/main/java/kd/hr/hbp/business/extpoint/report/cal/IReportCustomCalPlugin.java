package kd.hr.hbp.business.extpoint.report.cal;

import kd.bos.algo.DataSet;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * 报表计算类扩展点
 *
 */
public interface IReportCustomCalPlugin {

    /**
     * 取完数进行的操作
     *@param dataSet    取到的所有数据
     *@param complexObjCtx    参数
     *@param formId     报表的formid
     */
    DataSet doAfterCalDataSet(DataSet dataSet, HRComplexObjContext complexObjCtx, Object formId);
}
