/*
 * Mutable bean linking a natural person to an employee record and two more employee-level ids,
 * together with a role id, a source string and an effective date. All five ids are primitive
 * longs, so an unset id reads as 0 rather than null; only source and effectDate can be null. The
 * class is not Serializable, unlike its neighbours in this package.
 */
package kd.hr.hbp.common.model;

import java.util.Date;

/**
 * 人员与员工关系model
 */

public class PersonRelaitionModel {

	private long cmpEmp;
	private long depEmp;
	private long employee;
	private long person;
	private long roleId;
	private String source;
	private Date effectDate;
	public long getCmpEmp() {
		return cmpEmp;
	}
	public void setCmpEmp(long cmpEmp) {
		this.cmpEmp = cmpEmp;
	}
	public long getDepEmp() {
		return depEmp;
	}
	public void setDepEmp(long depEmp) {
		this.depEmp = depEmp;
	}
	public long getEmployee() {
		return employee;
	}
	public void setEmployee(long employee) {
		this.employee = employee;
	}
	public long getPerson() {
		return person;
	}
	public void setPerson(long person) {
		this.person = person;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * Leaves every id at 0 and both source and effectDate null.
	 */
	public PersonRelaitionModel() {
		super();
	}

	public long getRoleId() {
		return roleId;
	}

	public void setRoleId(long roleId) {
		this.roleId = roleId;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public void setEffectDate(Date effectDate) {
		this.effectDate = effectDate;
	}
	/**
	 * Arguments run cmpEmp, depEmp, employee, person, source, roleId, effectDate, which differs
	 * from field order; the first four share the type long, so swapping them compiles without
	 * complaint.
	 */
	public PersonRelaitionModel(long cmpEmp, long depEmp, long employee, long person, String source, long roleId, Date effectDate) {
		this.cmpEmp = cmpEmp;
		this.depEmp = depEmp;
		this.employee = employee;
		this.person = person;
		this.source = source;
		this.roleId = roleId;
		this.effectDate = effectDate;
	}

	@Override
	public String toString() {
		return "PersonRelaitionModel [cmpEmp=" + cmpEmp + ", depEmp=" + depEmp + ", employee=" + employee + ", person="
				+ person + ", source=" + source + ", roleId=" + roleId + ", effectDate=" + effectDate + "]";
	}

}
