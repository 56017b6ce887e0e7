/*
 * Holds one row of a data grading table with its conditions and results, and checks that the row
 * has at least one filled condition and no empty result.
 */
package kd.hr.hbp.common.datagrade;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: 数据分级表
 */
public class ParamValue {

	private int row;
	private List<ConditionValueVO> condition;
	private List<ResultValue> result;

	public void setRow(int row) {
		this.row = row;
	}

	public int getRow() {
		return row;
	}

	public void setCondition(List<ConditionValueVO> condition) {
		this.condition = condition;
	}

	public List<ConditionValueVO> getCondition() {
		return condition;
	}

	public List<ResultValue> getResult() {
		return result;
	}

	public void setResult(List<ResultValue> result) {
		this.result = result;
	}

	/**
	 * Counts unfilled conditions (null or empty value list, or id 0); if all are unfilled, an
	 * empty list included, returns a message without a row number. Otherwise the first result with
	 * id 0 or an empty value yields a message with itr in place of %s; the row field is not used.
	 */
	public String validateData(int itr) {
		int num = 0;
		for (ConditionValueVO conditionValueVO : condition) {
			if (conditionValueVO.getValue() == null || conditionValueVO.getValue().isEmpty() || conditionValueVO.getId() == 0) {
				num += 1;
			}
		}
		if(num == condition.size()) {
			return ResManager.loadKDString("数据分级表每行需至少维护一个条件", "ParamValue_0", "hrmp-hbp-common");
		}
		for (ResultValue resultValue  : result) {
			if (resultValue.getId() == 0 || HRStringUtils.isEmpty(resultValue.getValue())) {
				return String.format(ResManager.loadKDString("数据分级表第%s行结果为空，无法保存", "ParamValue_1", "hrmp-hbp-common"), itr);
			}
		}
		return "";
	}
}
