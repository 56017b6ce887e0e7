/*
 * Builds a fresh CalResultVO that carries only the identifying properties of an existing one.
 */
package kd.hr.hbp.business.service.formula.cal.utils;

import java.math.BigDecimal;

import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;

/**
 * 计算结果工具类
 */
public class CalUtils {

	private CalUtils(){}


	/**
	 * 生成统计明细的 计算结果值对象中带入的属性值
	 * @param calResult 计算项
	 * @return CalResultVO 计算结果值对象
	 */
	public static CalResultVO cloneCalResultProp(CalResultVO calResult){
		// Only data type, item id and unique code are copied, and proportion is set to zero; a
		// null calResult throws NullPointerException.
		CalResultVO calResultVO = new CalResultVO();
		calResultVO.setDataType(calResult.getDataType());
		calResultVO.setItemId(calResult.getItemId());
		calResultVO.setUniqueCode(calResult.getUniqueCode());
		calResultVO.setProportion(BigDecimal.ZERO);
		return calResultVO;
	}


}
