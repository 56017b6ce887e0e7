/*
 * Serializable row in a version-comparison view. It holds a sequence number, its VCFieldVo values,
 * a status string, and a list of VCEntryVo sub-entries for nested detail. All members are plain
 * references or values with no checks, and list fields stay null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.versioncompare;

import java.io.Serializable;
import java.util.List;

/**
 * 基于历史服务的数据版本比较的行业务对象
 *
 */
public class VCRowVo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized rows readable across builds while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 7563662263893194338L;
	/**
	 * 序号
	 */
	private int seq;
	/**
	 * 字段数据列表
	 */
	private List<VCFieldVo> fields;
	/**
	 * 标识状态，是否新增,修改,无效
	 */
	private String status;
	/**
	 * 子分录版本比较数据
	 */
	private List<VCEntryVo> subEntries;

	/**
	 * seq is a primitive int, so an unset row reports 0, not null.
	 */
	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public List<VCFieldVo> getFields() {
		return fields;
	}

	public void setFields(List<VCFieldVo> fields) {
		this.fields = fields;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<VCEntryVo> getSubEntries() {
		return subEntries;
	}

	public void setSubEntries(List<VCEntryVo> subEntries) {
		this.subEntries = subEntries;
	}
}
