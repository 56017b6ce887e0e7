/*
 * Composite key over an ordered array of field values, for grouping records in hash-based
 * collections. The hash is computed once in the constructor. Equality compares elements pairwise
 * through HisInitCommonService.equalsValue.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class BoInitGroupKey {

	private Object[] fieldValues;

	private int hashCodeValue;

	public Object[] getFieldValues() {
		return this.fieldValues;
	}
	
	/**
	 * The cached hash stays the one computed in the constructor.
	 */
	public void setFieldValues(Object[] fieldValues) {
		this.fieldValues = fieldValues;
	}
	
	/**
	 * fieldValues must be non-null because its length is read. For example, a single null value
	 * hashes to 31*31+0 = 961.
	 */
	public BoInitGroupKey(Object[] fieldValues) {
		this.fieldValues = fieldValues;
		hashCodeValue = 1;
		hashCodeValue = 31 * hashCodeValue;
		for (int i = 0; i < fieldValues.length; i++) {
			Object fldValue = fieldValues[i];
			int fldHashCode = (fldValue == null ? 0 : fldValue.hashCode());
			// 保持所有数字的 hashcode 值一致
			if (fldValue instanceof BigDecimal) {
				// Numerically equal BigDecimals of different scale, such as 1.0 and 1.00, get the
				// same hash here, unlike BigDecimal.hashCode.
				fldHashCode = ((BigDecimal)fldValue).intValue();
			} else if (fldValue instanceof OrmLocaleValue) {
				// Every OrmLocaleValue contributes the same hash, so only equals tells them apart.
				fldHashCode = OrmLocaleValue.class.hashCode();
			}
			
			hashCodeValue = 31 * hashCodeValue + fldHashCode;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BoInitGroupKey)) {
			return false;
		}
		BoInitGroupKey other = (BoInitGroupKey) obj;
		// Keys of different lengths are never equal.
		if (this.fieldValues.length != other.getFieldValues().length) {
			return false;
		}
		// 字段值需要逐个比对，并且不能使用eauals进行比较
		// 数值型的采用 compareTo 进行判断 0 值
		for (int i = 0; i < this.fieldValues.length; i++) {
			if (!HisInitCommonService.getInstance().equalsValue(this.fieldValues[i],other.getFieldValues()[i])) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		return hashCodeValue;
	}
}
