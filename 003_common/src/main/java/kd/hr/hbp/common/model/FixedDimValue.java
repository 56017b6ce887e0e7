package kd.hr.hbp.common.model;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 维度固定值设置
 *
 */
@SdkPublic
public class FixedDimValue implements Serializable {

	private static final long serialVersionUID = 5415427266898082810L;

	private String value;

	private boolean containsSub;

	/**
	 * A boxed Long, so null means no structure project is set. The getter doc says struct-number
	 * dimensions cannot be resolved without it.
	 */
	private Long structProjectId;

	private boolean dependStructContainsSub;

	/**
	 * Leaves value and structProjectId null and both flags false.
	 */
	public FixedDimValue() {
		super();
	}

	/**
	 * Sets only the value. containsSub and dependStructContainsSub stay false.
	 */
	public FixedDimValue(String value) {
		this.value = value;
	}

	/**
	 * 维度值
	 *
	 * @return 维度值
	 */
	public String getValue() {
		return value;
	}

	/**
	 * 维度值
	 *
	 * @param value 维度值
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 是否包含上/下级
	 *
	 * @return 是否包含上/下级
	 */
	public boolean isContainsSub() {
		return containsSub;
	}

	/**
	 * 是否包含上/下级
	 *
	 * @param containsSub 是否包含上/下级
	 */
	public void setContainsSub(boolean containsSub) {
		this.containsSub = containsSub;
	}

	/**
	 * 维度对应的组织结构方案。结构号等维度，会需要依赖组织结构方案，否则解析不出来
	 *
	 * @return 组织结构方案ID
	 */
	public Long getStructProjectId() {
		return structProjectId;
	}

	/**
	 * 维度对应的组织结构方案。结构号等维度，会需要依赖组织结构方案，否则解析不出来
	 *
	 * @param structProjectId 组织结构方案ID
	 */
	public void setStructProjectId(Long structProjectId) {
		this.structProjectId = structProjectId;
	}

	/**
	 * 依赖的组织结构方案，是否暴露下级。组织部门结构号维度需要专用
	 *
	 * @return 是否
	 */
	public boolean isDependStructContainsSub() {
		return dependStructContainsSub;
	}

	/**
	 * 依赖的组织结构方案，是否暴露下级。组织部门结构号维度需要专用
	 *
	 * @param dependStructContainsSub 是否
	 */
	public void setDependStructContainsSub(boolean dependStructContainsSub) {
		this.dependStructContainsSub = dependStructContainsSub;
	}
}
