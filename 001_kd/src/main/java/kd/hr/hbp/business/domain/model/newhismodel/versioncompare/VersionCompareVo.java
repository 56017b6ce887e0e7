/*
 * Serializable top-level version-comparison result made of a title, a header-level VCFieldVo list
 * and a list of VCEntryVo entries. VCRowVo uses the same two types for its row-level data.
 */
package kd.hr.hbp.business.domain.model.newhismodel.versioncompare;

import java.io.Serializable;
import java.util.List;

/**
 * description: 基于历史服务的数据版本比较业务对象
 */
public class VersionCompareVo implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 5846988965832930603L;
	/**
	 * 标题
	 */
	private String title;
	/**
	 * 字段数据列表
	 */
	private List<VCFieldVo> fields;
	/**
	 * 分录版本比较数据列表
	 */
	private List<VCEntryVo> entries;

	/**
	 * Returns the stored list, which is null until set.
	 */
	public List<VCFieldVo> getFields() {
		return fields;
	}

	public void setFields(List<VCFieldVo> fields) {
		this.fields = fields;
	}

	public List<VCEntryVo> getEntries() {
		return entries;
	}

	public void setEntries(List<VCEntryVo> entries) {
		this.entries = entries;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
