/*
 * Result of filtering one dimension: either a flag meaning every value is allowed, or the set of
 * allowed value IDs as strings. The one-argument and no-argument constructors start with an empty
 * set. The two-argument constructor and the setter keep the set passed in, so getDimValueIds
 * returns null only when null was supplied.
 */
package kd.hr.hbp.common.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Set;

/**
 * 维度的过滤结果
 * 
 * 
 */
public class DimValueResult implements Serializable {

	private static final long serialVersionUID = 8916915083496307123L;

	/*
	 * 是否代表全选了
	 */
	private boolean all;

	/*
	 * 该维度可选的值
	 */
	private Set<String> dimValueIds;

	public DimValueResult(boolean all, Set<String> dimValueIds) {
		this.all = all;
		this.dimValueIds = dimValueIds;
	}

	public DimValueResult(boolean all) {
		this.all = all;
		this.dimValueIds = Sets.newHashSetWithExpectedSize(0);
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public Set<String> getDimValueIds() {
		return dimValueIds;
	}

	public void setDimValueIds(Set<String> dimValueIds) {
		this.dimValueIds = dimValueIds;
	}

	/**
	 * Leaves all false with an empty set, the same state as new DimValueResult(false).
	 */
	public DimValueResult() {
		this.dimValueIds = Sets.newHashSetWithExpectedSize(0);
	}

	@Override
	public String toString() {
		return "DimValueResult{" +
				"all=" + all +
				", dimValueIds=" + dimValueIds +
				'}';
	}
}
