/*
 * Same shape as the plain dimension result, but each allowed value is a DimValueSubInfo rather
 * than a bare string ID. Constructors without a set create an empty one; the others store the
 * given set as is.
 */
package kd.hr.hbp.common.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Set;

/**
 * 维度过滤结果
 * 
 * 
 */
public class DimValueResultWithSub implements Serializable {

	private static final long serialVersionUID = 5548760728011060737L;

	/**
	 * 代表该维度全选了
	 */
	private boolean all;

	/**
	 * 该维度可选结果, （非全选时有效）
	 */
	private Set<DimValueSubInfo> dimValues;

	public DimValueResultWithSub(boolean all, Set<DimValueSubInfo> dimValues) {
		this.all = all;
		this.dimValues = dimValues;
	}

	public DimValueResultWithSub(boolean all) {
		this.all = all;
		this.dimValues = Sets.newHashSetWithExpectedSize(0);
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public Set<DimValueSubInfo> getDimValues() {
		return dimValues;
	}

	public void setDimValues(Set<DimValueSubInfo> dimValues) {
		this.dimValues = dimValues;
	}

	/**
	 * Each element is printed through DimValueSubInfo's own toString.
	 */
	@Override
	public String toString() {
		return "DimValueResultWithSub{" +
				"all=" + all +
				", dimValues=" + dimValues +
				'}';
	}

	/**
	 * Leaves all false with an empty set, the same state as new DimValueResultWithSub(false).
	 */
	public DimValueResultWithSub() {
		this.dimValues = Sets.newHashSetWithExpectedSize(0);
	}
}
