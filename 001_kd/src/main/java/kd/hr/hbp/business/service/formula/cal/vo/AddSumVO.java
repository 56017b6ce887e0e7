/*
 * Serializable holder for one accumulated-sum item: the calculation items it covers, whether each
 * one counts and in what proportion, the precision and rounding for its result, and its original,
 * current and total values. Beyond storage it has no logic, except getters that substitute
 * defaults for unset fields.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;

/**
 * 累加和项参数对象
 */
public class AddSumVO implements Serializable {
	/**
	 * Keeps the serialized form stable; changing this value makes data serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -7880473116664187641L;

	/**
	 * 累加和项id
	 */
	private String addSumId;

	/**
	 * 累加和的计算项唯一标识
	 */
	private String uniqueCode;

	/**
	 * 累加和项包含的计算项唯一标识集合
	 */
	private Set<String> addSumItemUniqueCodeSet;

	/**
	 * 累加和类型
	 */
	private AddSumTypeEnum addSumType;

	/**
	 * 累加和项包含计算项是否可以加算MAP
	 */
	private Map<String, Boolean> itemIsAddMap;

	/**
	 * 累加和项包含计算项在累加和中占比
	 */
	private Map<String, BigDecimal> itemProportionMap;

	/**
	 * 累加和项精度
	 */
	private Integer scale;

	/**
	 * 累加和项精度模式
	 */
	private RoundingMode roundingMode;

	/**
	 * 累加和项中原始的值
	 */
	private Object originalValue;

	/**
	 * 累加和项当前计算值
	 */
	private Object currentCalValue;

	/**
	 * 累加和在当前占比下的总值(就是所包含计算项的值按占比扩大后的总和)
	 */
	private BigDecimal totalValue;

	public String getAddSumId() {
		return addSumId;
	}

	public void setAddSumId(String addSumId) {
		this.addSumId = addSumId;
	}

	public String getUniqueCode() {
		return uniqueCode;
	}

	public void setUniqueCode(String uniqueCode) {
		this.uniqueCode = uniqueCode;
	}

	public Set<String> getAddSumItemUniqueCodeSet() {
		// When the set is unset, each call returns a new empty set that is not stored, so items
		// added to it are lost. setAddSumItemUniqueCodeSet must be called first for additions to
		// stick.
		return Objects.nonNull(addSumItemUniqueCodeSet) ? addSumItemUniqueCodeSet : Sets.newHashSetWithExpectedSize(16);
	}

	public void setAddSumItemUniqueCodeSet(Set<String> addSumItemUniqueCodeSet) {
		this.addSumItemUniqueCodeSet = addSumItemUniqueCodeSet;
	}

	public AddSumTypeEnum getAddSumType() {
		return addSumType;
	}

	public void setAddSumType(AddSumTypeEnum addSumType) {
		this.addSumType = addSumType;
	}

	public Object getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(Object originalValue) {
		this.originalValue = originalValue;
	}

	public Object getCurrentCalValue() {
		return currentCalValue;
	}

	public void setCurrentCalValue(Object currentCalValue) {
		this.currentCalValue = currentCalValue;
	}

	public BigDecimal getTotalValue() {
		return totalValue;
	}

	public void setTotalValue(BigDecimal totalValue) {
		this.totalValue = totalValue;
	}

	public final Map<String, Boolean> getItemIsAddMap() {
		// This follows the same rule as the set getter: an unset map yields a throwaway empty map,
		// so get(code) returns null for every code and puts into it are lost.
		return Objects.nonNull(itemIsAddMap) ? itemIsAddMap : Maps.newHashMapWithExpectedSize(16);
	}

	public void setItemIsAddMap(Map<String, Boolean> itemIsAddMap) {
		this.itemIsAddMap = itemIsAddMap;
	}

	public final Map<String, BigDecimal> getItemProportionMap() {
		return Objects.nonNull(itemProportionMap) ? itemProportionMap : Maps.newHashMapWithExpectedSize(16);
	}

	public void setItemProportionMap(Map<String, BigDecimal> itemProportionMap) {
		this.itemProportionMap = itemProportionMap;
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

	public final RoundingMode getRoundingMode() {
		// Defaults to HALF_UP when unset, so at scale 2 the value 2.345 rounds to 2.35 and 2.344
		// to 2.34. scale itself has no default and may be null.
		return Objects.nonNull(roundingMode) ? roundingMode : RoundingMode.HALF_UP;
	}

	public void setRoundingMode(RoundingMode roundingMode) {
		this.roundingMode = roundingMode;
	}

	@Override
	public String toString() {
		// Prints the raw fields, so unset collections and the rounding mode show as null even
		// though their getters return defaults.
		return "AddSumVO{" +
				"addSumId='" + addSumId + '\'' +
				", uniqueCode='" + uniqueCode + '\'' +
				", addSumItemUniqueCodeSet=" + addSumItemUniqueCodeSet +
				", addSumType=" + addSumType +
				", itemIsAddMap=" + itemIsAddMap +
				", itemProportionMap=" + itemProportionMap +
				", scale=" + scale +
				", roundingMode=" + roundingMode +
				", originalValue=" + originalValue +
				", currentCalValue=" + currentCalValue +
				", totalValue=" + totalValue +
				'}';
	}
}
