/*
 * Groups the per-field filter items of an HR list's organization filter together with a masking
 * filter string. The constructor stores the given list without copying it and starts the mask
 * string empty rather than null, so getFilterMaskString returns "" until it is set.
 */
package kd.hr.hbp.common.model;

import java.util.List;

/**
 * HR 列表组织过滤条件信息
 */
public class HRFilterFieldInfo {
	/**
	 * List<HRFilterFieldItemInfo>
	 */
	private List<HRFilterFieldItemInfo> filterFieldItemInfoList;
	/**
	 * 过滤脱敏SQL
	 */
	private String filterMaskString;

	public HRFilterFieldInfo(List<HRFilterFieldItemInfo> filterFieldItemInfoList) {
		this.filterFieldItemInfoList = filterFieldItemInfoList;
		this.filterMaskString = "";
	}

	public List<HRFilterFieldItemInfo> getFilterFieldItemInfoList() {
		return filterFieldItemInfoList;
	}

	public void setFilterFieldItemInfoList(List<HRFilterFieldItemInfo> filterFieldItemInfoList) {
		this.filterFieldItemInfoList = filterFieldItemInfoList;
	}

	public String getFilterMaskString() {
		return filterMaskString;
	}

	public void setFilterMaskString(String filterMaskString) {
		this.filterMaskString = filterMaskString;
	}

}
