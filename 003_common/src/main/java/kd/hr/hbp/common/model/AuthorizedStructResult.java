/*
 * Carries the result of a struct authorization check: a flag for full access and a list of Long
 * struct IDs. The no-argument constructor, the one-argument constructor and all() start the list
 * empty rather than null. The two-argument constructor and the setter store whatever list is
 * passed, including null.
 */
package kd.hr.hbp.common.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.hr.hbp.common.util.PermLogStrUtil;

public class AuthorizedStructResult implements Serializable {

	private static final long serialVersionUID = 532763269066227642L;

	/**
	 * When true the result stands for every struct, whatever the list holds; all() sets it.
	 */
	private boolean hasAllStruct;

	private List<Long> authorizedStructs;

	public AuthorizedStructResult() {
		this.authorizedStructs = Lists.newArrayListWithCapacity(0);
	}

	public AuthorizedStructResult(boolean hasAllStruct) {
		this.hasAllStruct = hasAllStruct;
		this.authorizedStructs = Lists.newArrayListWithCapacity(0);
	}

	public AuthorizedStructResult(boolean hasAllStruct, List<Long> authorizedStructs) {
		this.hasAllStruct = hasAllStruct;
		this.authorizedStructs = authorizedStructs;
	}

	public static AuthorizedStructResult all() {
		return new AuthorizedStructResult(true);
	}

	public boolean isHasAllStruct() {
		return hasAllStruct;
	}

	public void setHasAllStruct(boolean hasAllStruct) {
		this.hasAllStruct = hasAllStruct;
	}

	public List<Long> getAuthorizedStructs() {
		return authorizedStructs;
	}

	public void setAuthorizedStructs(List<Long> authorizedStructs) {
		this.authorizedStructs = authorizedStructs;
	}

	@Override
	public String toString() {
		// The list is rendered through PermLogStrUtil.list2Str rather than the list's own
		// toString.
		return "AuthorizedStructResult{" + "hasAllStruct=" + hasAllStruct + ", authorizedStructs="
				+ PermLogStrUtil.list2Str(authorizedStructs) + '}';
	}
}
