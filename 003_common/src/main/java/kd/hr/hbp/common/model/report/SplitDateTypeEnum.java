/*
 * Lists thirteen date-splitting types, each with a string key, a numeric index, a localized type
 * name and a localized sample of the text format it yields. getEnum and getIndex resolve a key by
 * scanning values() in declaration order. Both fall back to SN_YEAR's data when the key is
 * unknown, so getEnum never returns null. getName and getValue load their text on every call.
 */
package kd.hr.hbp.common.model.report;

/**
 *
 * Description:日期计算类型
 *
 */
public enum SplitDateTypeEnum {

	/**
	 * Index runs 0 to 12 in declaration order and so equals each constant's ordinal; a constant
	 * inserted mid-list would shift the ordinals but not these indices.
	 */
	SN_YEAR("sn_year", new MultiLangEnumSplitDate("年简称", "SplitDateTypeEnum_0", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("YYYY", "SplitDateTypeEnum_1", "hrmp-hbp-common"), 0),
	FN_YEAR("fn_year", new MultiLangEnumSplitDate("年全称", "SplitDateTypeEnum_2", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("YYYY年", "SplitDateTypeEnum_3", "hrmp-hbp-common"), 1),
	SN_QUARTER("sn_quarter", new MultiLangEnumSplitDate("季简称", "SplitDateTypeEnum_4", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("Q1、…Q4", "SplitDateTypeEnum_5", "hrmp-hbp-common"), 2),
	FN_QUARTER("fn_quarter", new MultiLangEnumSplitDate("季全称", "SplitDateTypeEnum_6", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("第1季度、…第4季度", "SplitDateTypeEnum_7", "hrmp-hbp-common"), 3),
	SN_YEAR_QUARTER("sn_year_quarter", new MultiLangEnumSplitDate("年季简称", "SplitDateTypeEnum_8", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("YYYY-Q1、…YYYY-Q4", "SplitDateTypeEnum_9", "hrmp-hbp-common"), 4),
	FN_YEAR_QUARTER("fn_year_quarter",
			new MultiLangEnumSplitDate("年季全称", "SplitDateTypeEnum_10", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("YYYY年第1季度、…YYYY年第4季度", "SplitDateTypeEnum_11", "hrmp-hbp-common"), 5),
	SN_MONTH("sn_month", new MultiLangEnumSplitDate("月简称", "SplitDateTypeEnum_12", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("01、02…12", "SplitDateTypeEnum_13", "hrmp-hbp-common"), 6),
	FN_MONTH("fn_month", new MultiLangEnumSplitDate("月全称", "SplitDateTypeEnum_14", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("01月、02月…12月", "SplitDateTypeEnum_15", "hrmp-hbp-common"), 7),
	SN_YEAR_MONTH("sn_year_month", new MultiLangEnumSplitDate("年月简称", "SplitDateTypeEnum_16", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("YYYY-MM", "SplitDateTypeEnum_17", "hrmp-hbp-common"), 8),
	FN_YEAR_MONTH("fn_year_month",
			new MultiLangEnumSplitDate("年月全称", "SplitDateTypeEnum_18", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("YYYY年MM月", "SplitDateTypeEnum_19", "hrmp-hbp-common"), 9),
	SN_DAY("sn_day", new MultiLangEnumSplitDate("日简称", "SplitDateTypeEnum_22", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("01、02…31", "SplitDateTypeEnum_23", "hrmp-hbp-common"), 10),
	FN_DAY("fn_day", new MultiLangEnumSplitDate("日全称", "SplitDateTypeEnum_24", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("01日、02日…31日", "SplitDateTypeEnum_25", "hrmp-hbp-common"), 11),
	FN_YEAR_MONTH_DAY("fn_year_month_day",
			new MultiLangEnumSplitDate("年月日全称", "SplitDateTypeEnum_32", "hrmp-hbp-common"),
			new MultiLangEnumSplitDate("YYYY年MM月dd日", "SplitDateTypeEnum_33", "hrmp-hbp-common"), 12);

	private final String key;
	private final int index;
	private final MultiLangEnumSplitDate name;
	private final MultiLangEnumSplitDate value;

	/**
	 * Arguments come as key, name, value, index, which is a different order from the field
	 * declarations.
	 */
	SplitDateTypeEnum(String key, MultiLangEnumSplitDate name, MultiLangEnumSplitDate value, int index) {
		this.key = key;
		this.name = name;
		this.value = value;
		this.index = index;
	}

	/**
	 * Returns SN_YEAR rather than null for an unknown or null key, so "sn_week" or a mistyped key
	 * silently selects SN_YEAR.
	 */
	public static SplitDateTypeEnum getEnum(String key) {

		for (SplitDateTypeEnum splitDateTypeEnum : values()) {
			if (splitDateTypeEnum.getKey().equals(key)) {
				return splitDateTypeEnum;
			}
		}
		return SN_YEAR;
	}

	/**
	 * Falls back to 0, which is SN_YEAR's index, so getIndex(k) always equals
	 * getEnum(k).getIndex(); "fn_month" gives 7 and an unknown key gives 0.
	 */
	public static int getIndex(String key) {
		for (SplitDateTypeEnum splitDateTypeEnum : values()) {
			if (splitDateTypeEnum.getKey().equals(key)) {
				return splitDateTypeEnum.getIndex();
			}
		}
		return 0;
	}

	public String getName() {
		return this.name.loadKDString();
	}

	/**
	 * Returns the localized format sample, such as the text built from "YYYY-MM" for
	 * SN_YEAR_MONTH, not a short code like the value getters of the day, month and quarter enums.
	 */
	public String getValue() {
		return value.loadKDString();
	}

    public String getKey() {
	    return key;
    }

	public int getIndex(){
		return index;
	}
}
