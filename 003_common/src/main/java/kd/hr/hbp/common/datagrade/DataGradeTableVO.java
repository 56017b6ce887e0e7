/*
 * Root of a data grading table: a head of condition and result columns, the rows, a default result
 * and a bill status string, with validateData checking the rows and then the default.
 */
package kd.hr.hbp.common.datagrade;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 数据分级表
 */
public class DataGradeTableVO {

	private ParamVO head;
	private List<ParamValue> value;
	private DefValue defValue;
	private String billStatus;

	/**
	 * Returns the first failing row's message, numbering rows from 1 (list index 0 is row 1), else
	 * the default's message, else ""; value and defValue must be non-null.
	 */
	public String validateData() {

		int length = value.size();
		String str = "";
		for (int itr = 0; itr < length; itr++) {
			int index = itr + 1;
			str = value.get(itr).validateData(index);
			if (!StringUtils.isEmpty(str)) {
				return str;
			}
		}
		str = defValue.validateDataStr();
		if (!StringUtils.isEmpty(str)) {
			return str;
		}
		return "";
	}

	public ParamVO getHead() {
		return head;
	}

	public void setHead(ParamVO head) {
		this.head = head;
	}

	public DefValue getDefValue() {
		return defValue;
	}

	public void setDefValue(DefValue defValue) {
		this.defValue = defValue;
	}

	public List<ParamValue> getValue() {
		return value;
	}

	public void setValue(List<ParamValue> value) {
		this.value = value;
	}

	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

}
