/*
 * Serializable, SDK-public holder that groups lists of DimValueParam under Long keys.
 */
package kd.hr.hbp.common.model.perm;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DimGroupParam implements Serializable {

	private static final long serialVersionUID = 5585221282206569310L;

	/**
	 * Presized for 16 expected entries so small groups avoid rehashing; the getter returns this
	 * map itself.
	 */
	private Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(16);

	public DimGroupParam() {
		super();
	}

	/**
	 * Keeps the caller's map by reference instead of copying it, so later changes made through
	 * either side are shared.
	 */
	public DimGroupParam(Map<Long, List<DimValueParam>> dimValuesMap) {
		this.dimValuesMap = dimValuesMap;
	}

	public Map<Long, List<DimValueParam>> getDimValuesMap() {
		return dimValuesMap;
	}

	public void setDimValuesMap(Map<Long, List<DimValueParam>> dimValuesMap) {
		this.dimValuesMap = dimValuesMap;
	}

	@Override
	public String toString() {
		return "DimGroupParam{" + "dimValuesMap=" + dimValuesMap + '}';
	}
}
