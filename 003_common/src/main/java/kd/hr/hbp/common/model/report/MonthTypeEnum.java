/*
 * Maps the twelve months between a two-digit code, "01" to "12", and a localized display name
 * produced by loadKDString on each constant's MultiLangEnumSplitDate. getEnum and getValue scan
 * values() in declaration order for the first match and return null when nothing matches.
 * getAllEnumData lists all codes or all names in that order.
 */
package kd.hr.hbp.common.model.report;

import com.google.common.collect.Lists;

import java.util.List;

/**
 *
 * Description:月类型定义
 *
 */
public enum MonthTypeEnum {
	M01(new MultiLangEnumSplitDate("01月", "MonthTypeEnum_0", "hrmp-hbp-common"), "01"),
	M02(new MultiLangEnumSplitDate("02月", "MonthTypeEnum_1", "hrmp-hbp-common"), "02"),
	M03(new MultiLangEnumSplitDate("03月", "MonthTypeEnum_2", "hrmp-hbp-common"), "03"),
	M04(new MultiLangEnumSplitDate("04月", "MonthTypeEnum_3", "hrmp-hbp-common"), "04"),
	M05(new MultiLangEnumSplitDate("05月", "MonthTypeEnum_4", "hrmp-hbp-common"), "05"),
	M06(new MultiLangEnumSplitDate("06月", "MonthTypeEnum_5", "hrmp-hbp-common"), "06"),
	M07(new MultiLangEnumSplitDate("07月", "MonthTypeEnum_6", "hrmp-hbp-common"), "07"),
	M08(new MultiLangEnumSplitDate("08月", "MonthTypeEnum_7", "hrmp-hbp-common"), "08"),
	M09(new MultiLangEnumSplitDate("09月", "MonthTypeEnum_8", "hrmp-hbp-common"), "09"),
	M10(new MultiLangEnumSplitDate("10月", "MonthTypeEnum_9", "hrmp-hbp-common"), "10"),
	M11(new MultiLangEnumSplitDate("11月", "MonthTypeEnum_10", "hrmp-hbp-common"), "11"),
	M12(new MultiLangEnumSplitDate("12月", "MonthTypeEnum_11", "hrmp-hbp-common"), "12");
	private final MultiLangEnumSplitDate name;
	private final String value;

	MonthTypeEnum(MultiLangEnumSplitDate name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * For example "11" returns the name of M11; null or an unpadded code like "3" gives null,
	 * since equals is called on the stored code.
	 */
	public static String getEnum(String value) {
		MonthTypeEnum[] values = MonthTypeEnum.values();
		for (MonthTypeEnum monthTypeEnum : values) {
			if (monthTypeEnum.getValue().equals(value)) {
				return monthTypeEnum.getName();
			}
		}
		return null;
	}

	/**
	 * Each constant's name is loaded again during the scan, so the argument must equal the current
	 * localized text exactly.
	 */
	public static String getValue(String name) {
		MonthTypeEnum[] values = MonthTypeEnum.values();
		for (MonthTypeEnum monthTypeEnum : values) {
			if (monthTypeEnum.getName().equals(name)) {
				return monthTypeEnum.getValue();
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

	/**
	 * With isValue true the result is "01" through "12"; otherwise it holds the twelve names in
	 * the same order.
	 */
	public static List<String> getAllEnumData(boolean isValue) {
		MonthTypeEnum[] arr = MonthTypeEnum.values();
		int len = arr.length;
		List<String> data = Lists.newArrayListWithExpectedSize(len);
		for (MonthTypeEnum monthTypeEnum : arr) {
			if (isValue) {
				data.add(monthTypeEnum.getValue());
			} else {
				data.add(monthTypeEnum.getName());
			}
		}
		return data;
	}
}
