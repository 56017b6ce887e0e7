/*
 * Lists the groups a formula function can belong to, each with a localized display name, a fixed
 * code string and a sort number.
 */
package kd.hr.hbp.business.function;

import kd.hr.hbp.common.model.MultiLangEnumBridge;

public enum FunctionGroupEnum {

	/**
	 * seq runs from 10 to 60 in declaration order, so sorting by getSeq gives the same order as
	 * ordinal().
	 */
	COMMON(new MultiLangEnumBridge("通用函数", "FunctionGroupEnum_01", ""), "Common", 10),
	MATH(new MultiLangEnumBridge("数学函数", "FunctionGroupEnum_02", ""), "Math", 20),
	STRING(new MultiLangEnumBridge("字符串函数", "FunctionGroupEnum_03", ""), "String", 30),
	DATETIME(new MultiLangEnumBridge("时间函数", "FunctionGroupEnum_04", ""), "DateTime", 40),
	SET(new MultiLangEnumBridge("集合函数", "FunctionGroupEnum_05", ""), "Set", 50),
	NULL_JUDGE(new MultiLangEnumBridge("空值函数", "FunctionGroupEnum_06", ""), "NullJudge", 60);

	protected final MultiLangEnumBridge name;
	protected final String value;
	protected final int seq;

	private FunctionGroupEnum(MultiLangEnumBridge name, String value, int seq){
		this.name = name;
		this.value = value;
		this.seq = seq;
	}

	public String getName() {
		// Resolves the display text through the bridge on every call instead of storing it.
		return name.loadKDString();
	}

	public String getValue() {
		return value;
	}

	public int getSeq() {
		return seq;
	}
}
