package kd.hr.hbp.business.service.formula.cal.service;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

/**
 * HR公式计算服务接口
 */
public interface IHRMPCalcService {

    /**
     * 计算公式
     *
     * @param formulaParse         公式解析类
     * @param calProportionClass   比例计算公式解析类
     * @param calAllParamVO        计算所需参数
     * @param handleCalItemIdLists 需要计算的计算项对象id
     * @return 以计算对象id为键的计算结果
     */
    Map<String, CalResultDetailVO> calc(FormulaParse formulaParse, FormulaParse calProportionClass, CalAllParamVO calAllParamVO, List<String> handleCalItemIdLists) throws Exception;

    /**
     * 构建公式执行实例
     *
     * @param className        解析后的abbr实例名称
     * @param formulaVOList    计算公式
     * @param formulaFcDetails 函数明细
     */
    FormulaParse createClassImpl(String className, List<FormulaVO> formulaVOList, List<FunctionVO> formulaFcDetails) throws Exception;

    /**
     * 构建业务公式执行实例
     */
    FormulaParse createBizClassImpl(String className, CalAllParamVO calAllParamVO) throws Exception;

    /**
     * 构建业务比例公式执行实例
     */
    FormulaParse createBizProportionClassImpl(String className, CalAllParamVO calAllParamVO) throws Exception;


    /**
     * 处理计算项对象比例数据
     *
     * @param calAllParamVO 计算上下文
     */
    void handleCalProportion(CalAllParamVO calAllParamVO) throws Exception;

    /**
     * 获取计算对象构造数据
     */
    void getCalItemData(CalAllParamVO calAllParamVO) throws Exception;

    /**
     * 处理计算对象
     *
     * @param formulaParse             公式解析
     * @param calProportionParseClass  比例计算公式解析
     * @param calAllParamVO            计算上下文
     * @param handleCalculateItemLists 需要处理的计算项对象id
     */
    Map<String, CalResultDetailVO> handleCal(FormulaParse formulaParse, FormulaParse calProportionParseClass,
                                             CalAllParamVO calAllParamVO, List<String> handleCalculateItemLists) throws Exception;

    /**
     * 清除缓存
     *
     * @param formulaCode 公式编码
     */
    void clear(String formulaCode) throws Exception;

}
