/*
 * Holds the per-item settings that a calculation reads alongside a formula: the item's identity
 * (id, unique code, name), its data type, how subsection results are combined, and the length,
 * scale and rounding applied to results. It is a plain mutable bean whose fields are read and
 * written only through the accessors, with no checks between them.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.RoundingMode;

import kd.hr.hbp.business.service.formula.cal.enums.SubsectionSummaryType;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 计算项VO
 * What the calculation needs to know of an item: its type, how segment results are summed and
 * how results are checked and rounded.
 */
public class CalItemVO implements Serializable {

	private static final long serialVersionUID = 2178404536123367180L;

	private String id;

	/**
	 * 计算项唯一标识
	 */
	private String uniqueCode;

	private String name;

	private DataTypeEnum dataType;

	/**
	 * 分段汇总方式，默认累计汇总
	 */
	private SubsectionSummaryType summaryType = SubsectionSummaryType.SUM;

	/**
	 * 数据长度；为空时不校验
	 */
	private Integer dataLength;

	/**
	 * 小数位数
	 */
	private int scale;

	/**
	 * 舍入方式，默认四舍五入
	 */
	private RoundingMode roundingMode = RoundingMode.HALF_UP;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUniqueCode() {
		return uniqueCode;
	}

	public void setUniqueCode(String uniqueCode) {
		this.uniqueCode = uniqueCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataTypeEnum getDataType() {
		return dataType;
	}

	public void setDataType(DataTypeEnum dataType) {
		this.dataType = dataType;
	}

	public SubsectionSummaryType getSummaryType() {
		return summaryType;
	}

	/**
	 * A null argument replaces the SUM default, and no setter here restores a default.
	 */
	public void setSummaryType(SubsectionSummaryType summaryType) {
		this.summaryType = summaryType;
	}

	public Integer getDataLength() {
		return dataLength;
	}

	public void setDataLength(Integer dataLength) {
		this.dataLength = dataLength;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * Scale is a primitive, so an item that is never given one has scale 0.
	 */
	public void setScale(int scale) {
		this.scale = scale;
	}

	public RoundingMode getRoundingMode() {
		return roundingMode;
	}

	/**
	 * Passing null replaces the HALF_UP default as well.
	 */
	public void setRoundingMode(RoundingMode roundingMode) {
		this.roundingMode = roundingMode;
	}
}
