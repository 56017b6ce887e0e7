package kd.hr.hbp.business.function;

import kd.bos.formula.excel.UDFunction;

/**
 * HR业务函数接口
 */
public interface HRUDFunction extends UDFunction,HRFunctionDefine {

}
