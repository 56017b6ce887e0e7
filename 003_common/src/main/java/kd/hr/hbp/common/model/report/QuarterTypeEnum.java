/*
 * Maps the four quarters between codes "Q1" to "Q4" and localized names loaded from each
 * constant's MultiLangEnumSplitDate. Lookups scan in declaration order and return null when no
 * constant matches. getAllEnumData returns all four codes or all four names.
 */
package kd.hr.hbp.common.model.report;

import com.google.common.collect.Lists;

import java.util.List;

/**
 *
 * Description:季度类型定义
 *
 */
public enum QuarterTypeEnum {

	Q1(new MultiLangEnumSplitDate("第1季度", "QuarterTypeEnum_0", "hrmp-hbp-common"), "Q1"),
	Q2(new MultiLangEnumSplitDate("第2季度", "QuarterTypeEnum_1", "hrmp-hbp-common"), "Q2"),
	Q3(new MultiLangEnumSplitDate("第3季度", "QuarterTypeEnum_2", "hrmp-hbp-common"), "Q3"),
	Q4(new MultiLangEnumSplitDate("第4季度", "QuarterTypeEnum_3", "hrmp-hbp-common"), "Q4");

	private final MultiLangEnumSplitDate name;
	private final String value;

	QuarterTypeEnum(MultiLangEnumSplitDate name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Codes are case-sensitive, so "q1" or null yields null rather than a name.
	 */
	public static String getEnum(String value) {

		for (QuarterTypeEnum quarterTypeEnum : QuarterTypeEnum.values()) {
			if (quarterTypeEnum.getValue().equals(value)) {
				return quarterTypeEnum.getName();
			}
		}
		return null;
	}

	/**
	 * Matches against freshly loaded names, so the result follows the text getName returns at call
	 * time.
	 */
	public static String getValue(String name) {

		for (QuarterTypeEnum quarterTypeEnum : QuarterTypeEnum.values()) {
			if (quarterTypeEnum.getName().equals(name)) {
				return quarterTypeEnum.getValue();
			}
		}
		return null;
	}

	public String getName() {
		return this.name.loadKDString();
	}

	public String getValue() {
		return value;
	}

	public static List<String> getAllEnumData(boolean isValue) {
		QuarterTypeEnum[] arr = QuarterTypeEnum.values();
		int len = arr.length;
		List<String> data = Lists.newArrayListWithExpectedSize(len);
		for (QuarterTypeEnum quarterTypeEnum : arr) {
			if (isValue) {
				data.add(quarterTypeEnum.getValue());
			} else {
				data.add(quarterTypeEnum.getName());
			}
		}
		return data;
	}
}
