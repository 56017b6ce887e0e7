/*
 * Serializable, SDK-public description of one organization entry: its ID, whether subordinates are
 * included, short and long structure numbers, and a structure project ID. Each constructor fills a
 * longer prefix of the first four fields. No constructor sets structProjectId, which only comes in
 * through its setter. Values are stored as given, with no checks.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Locale;

import kd.sdk.annotation.SdkPublic;

/**
 * 组织以及是否包含下级
 * 
 */
@SdkPublic
public class OrgSubInfo implements Serializable {

	private static final long serialVersionUID = -2417280224518174692L;

	private Long orgId;
	
	private boolean containsSub;
	
	private String structNumber;
	
	private String longStructNumber;

	/**
	 * A wrapper Long, so null means no structure project has been given.
	 */
	private Long structProjectId;

	public OrgSubInfo() {
		super();
	}

	public OrgSubInfo(Long orgId, boolean containsSub) {
		this.orgId = orgId;
		this.containsSub = containsSub;
	}
	
	public OrgSubInfo(Long orgId, boolean containsSub,String structNumber) {
		this.orgId = orgId;
		this.containsSub = containsSub;
		this.structNumber = structNumber;
	}
	
	public OrgSubInfo(Long orgId, boolean containsSub,String structNumber,String longStructNumber) {
		this.orgId = orgId;
		this.containsSub = containsSub;
		this.structNumber = structNumber;
		this.longStructNumber = longStructNumber;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public boolean isContainsSub() {
		return containsSub;
	}

	public void setContainsSub(boolean containsSub) {
		this.containsSub = containsSub;
	}

	public String getStructNumber() {
		return structNumber;
	}

	public void setStructNumber(String structNumber) {
		this.structNumber = structNumber;
	}

	public String getLongStructNumber() {
		return longStructNumber;
	}

	public void setLongStructNumber(String longStructNumber) {
		this.longStructNumber = longStructNumber;
	}

	public Long getStructProjectId() {
		return structProjectId;
	}

	public void setStructProjectId(Long structProjectId) {
		this.structProjectId = structProjectId;
	}

	@Override
	public String toString() {
		// Locale.ENGLISH keeps the output independent of the default locale. A null Long formatted
		// with %d prints "null" instead of throwing, so unset IDs are safe to log.
		return String.format(Locale.ENGLISH,
				"OrgSubInfo{orgId=%d, containsSub=%b,structNumber=%s,longStructNumber=%s,structProjectId=%d}", orgId,
				containsSub, structNumber, longStructNumber,structProjectId);
	}
}
