/*
 * Key for grouping rows by the values of their check fields, so that rows with the same values
 * share a hash bucket and compare equal. The hash is computed once in the constructor and follows
 * the loose equality in equalsValue: decimals are compared by value, strings are trimmed, Integer
 * matches Long, and multilingual values go to a separate helper whose mode is set by the
 * checkMultilang flag. The primary key and the description values travel with the key but play no
 * part in equality.
 */
package kd.hr.hbp.opplugin.web.hismodel.uniquevolidator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * Description: 分组键值
 */
final class GroupKey {
	private Integer dataIndex;
	/**
	 * fldValues and fldValuesDesc are parallel arrays; the first drives hashing and equality, the
	 * second only toString.
	 */
	private Object pkValue, fldValues[], fldValuesDesc[];
	private int hashCodeValue;
	private boolean checkMultilang;
	private Map<String,String> multilangRepeatValueMap = new HashMap<>();
	
	public GroupKey(int dataIndex, Object pkValue, Object fldValues[], Object fldValuesDesc[]) {
		this.dataIndex = dataIndex;
		this.pkValue = pkValue;
		this.fldValues = fldValues;
		this.fldValuesDesc = fldValuesDesc;
		
		hashCodeValue = 1;
		// dataIndex is mixed in first, and equals requires it to match, so keys from different
		// data indexes never compare equal.
		hashCodeValue = 31 * hashCodeValue + this.dataIndex.hashCode();
		int fldHashCode;
		Object fldValue;
		for (int i = 0; i < fldValues.length; i++) {
			fldValue = fldValues[i];
			fldHashCode = fldValue == null ? 0 : fldValue.hashCode();
			
			// 注意BigDecimal的"1"与"1.0"的hashCode是不一样的
			if (fldValue instanceof BigDecimal) {
				// Uses the integer part so that 1 and 1.0, which compareTo treats as equal, hash
				// alike.
				fldHashCode = ((BigDecimal)fldValue).intValue();
			}
			// equals trims strings and matches Integer with Long, so the hash must do the same
			else if (fldValue instanceof String) {
				fldHashCode = ((String)fldValue).trim().hashCode();
			}
			else if (fldValue instanceof Integer) {
				// Integer 5 hashes like Long 5 because the int is widened before Long.hashCode.
				fldHashCode = Long.hashCode((Integer)fldValue);
			}
			// 注意OrmLocaleValue的hashCode规则不同
			else if (fldValue instanceof OrmLocaleValue) {
				// Every multilingual value gets the same constant hash, so only the helper called
				// from equalsValue decides whether two such values match.
				fldHashCode = OrmLocaleValue.class.hashCode();
			}
			// Folds with multiplier 31, so value order matters: (a, b) and (b, a) usually hash
			// differently and never compare equal.
			hashCodeValue = 31 * hashCodeValue + fldHashCode;
		}
	}

	@ExcludeFromJacocoGeneratedReport
	public Map<String, String> getMultilangRepeatValueMap() {
		return multilangRepeatValueMap;
	}

	@ExcludeFromJacocoGeneratedReport
	public void setMultilangRepeatValueMap(Map<String, String> multilangRepeatValueMap) {
		this.multilangRepeatValueMap = multilangRepeatValueMap;
	}

	@ExcludeFromJacocoGeneratedReport
	public boolean isCheckMultilang() {
		return checkMultilang;
	}

	public void setCheckMultilang(boolean checkMultilang) {
		this.checkMultilang = checkMultilang;
	}

	/**
	 * 数据索引
	 * @return 
	 */
	public Integer getDataIndex() {
		return dataIndex;
	}




	public Object getPkValue() {
		return pkValue;
	}

	/**
	 * 字段值列表
	 * @return
	 */
	public Object[] getFldValues() {
		return fldValues;
	}

	/**
	 * 字段描述值列表（主要用来返回分组字段的值）
	 * @return
	 */
	public Object[] getFldValuesDesc() {
		return fldValuesDesc;
	}
	
	@Override
	public int hashCode() {
		return hashCodeValue;
	}

	@Override
	public boolean equals(Object obj) {
		// Both keys must have the same data index and the same number of field values before the
		// values are compared position by position.
		if (!(obj instanceof GroupKey)) {
			return false;
		}

		GroupKey other = (GroupKey)obj;
		if (!equalsValue(dataIndex, other.getDataIndex(), false)) {
			return false;
		}

		if (fldValues.length != other.getFldValues().length) {
			return false;
		}
		for (int i = 0; i < fldValues.length; i++) {
			if (!equalsValue(fldValues[i], other.getFldValues()[i], false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same checks as equals, except that trimmed strings are compared without regard to case.
	 */
	public boolean equalsIgnoreCase(Object obj) {
		if (!(obj instanceof GroupKey)) {
			return false;
		}
		GroupKey other = (GroupKey)obj;
		if (!equalsValue(dataIndex, other.getDataIndex(), false)) {
			return false;
		}

		if (fldValues.length != other.getFldValues().length) {
			return false;
		}
		for (int i = 0; i < fldValues.length; i++) {
			if (!equalsValue(fldValues[i], other.getFldValues()[i], true)) {
				return false;
			}
		}
		return true;
	}

	@ExcludeFromJacocoGeneratedReport
	private boolean equalsValue(Object v1, Object v2, boolean stringIgnoreCase) {
		// A null matches only null; a non-null v1 against a null v2 falls through to
		// v1.equals(null).
		if (v1 == null) {
			return (v2 == null);
		}
		else if (v1 instanceof Integer && v2 instanceof Long) {
			return ((Integer)v1).longValue() == ((Long)v2).longValue();
		}
		else if (v1 instanceof Long && v2 instanceof Integer) {
			return ((Long)v1).longValue() == ((Integer)v2).longValue();
		}
		else if (v1 instanceof BigDecimal && v2 instanceof BigDecimal) {
			return ((BigDecimal)v1).compareTo(((BigDecimal)v2)) == 0;
		}
		else if (v1 instanceof String && v2 instanceof String && stringIgnoreCase) {
			return ((String)v1).trim().equalsIgnoreCase(((String)v2).trim());
		}
		else if (v1 instanceof String && v2 instanceof String) {
			return ((String)v1).trim().equals(((String)v2).trim());
		}
		else if (v1 instanceof OrmLocaleValue && v2 instanceof OrmLocaleValue) {
			// Passes checkMultilang and a fixed true to the validator's static helper, which
			// decides whether the two multilingual values share an equal item.
			return HisGrpFieldsUniqueValidator.checkMultilangHasEqualItem((OrmLocaleValue)v1, (OrmLocaleValue)v2, this.checkMultilang, true);
		}
		else {
			return v1.equals(v2);
		}
	}

	@ExcludeFromJacocoGeneratedReport
	@Override
	public String toString() {
		// Joins the description values with "+", e.g. "Sales+East".
		return StringUtils.join(this.fldValuesDesc, "+");
	}
}
