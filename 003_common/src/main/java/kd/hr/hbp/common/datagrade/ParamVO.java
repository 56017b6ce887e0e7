/*
 * Head of a data grading table, holding the condition column entries and the result column entries
 * as two EntryVO lists.
 */
package kd.hr.hbp.common.datagrade;

import java.util.List;

/**
 * @Description: 数据分级表
 */
public class ParamVO {

	private List<EntryVO> condition;
	private List<EntryVO> result;

	public List<EntryVO> getCondition() {
		return condition;
	}

	public void setCondition(List<EntryVO> condition) {
		this.condition = condition;
	}

	public List<EntryVO> getResult() {
		return result;
	}

	public void setResult(List<EntryVO> result) {
		this.result = result;
	}

}
