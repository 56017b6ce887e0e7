/*
 * Adapts HRDefineFunction to the formula engine's UDFunction: call forwards its arguments to exec,
 * which subclasses override, and both exec and getName return null here.
 */
package kd.hr.hbp.business.function;

import kd.bos.formula.excel.UDFunction;

public class HRBaseFunction extends HRDefineFunction implements UDFunction {
	@Override
	public String getName() {
		return null;
	}

	public Object call(Object... objects) {
		return exec(objects);
	}

	/**
	 * 函数计算逻辑，由子类重写
	 */
	public Object exec(Object[] objects) {
		return null;
	}
}
