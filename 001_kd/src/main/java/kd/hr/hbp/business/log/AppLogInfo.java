/*
 * Serializable bean that records one application operation log entry: the acting user, the
 * business app and object, the operation name and time, and the modified bill's id, number and
 * content. Every field has a plain getter and setter and no checks.
 */
package kd.hr.hbp.business.log;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

public class AppLogInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed Long, so a missing user stays null and does not become zero.
	 */
	private Long userID;
	private String bizAppID;
	private String bizObjID;
	private Date opTime;
	private String opName;
	private String modifyBillID;
	private String modifyBillNo;
	private String modifyContent;

	public Long getUserID() {
		return userID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public String getBizAppID() {
		return bizAppID;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public String getBizObjID() {
		return bizObjID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public Date getOpTime() {
		return opTime;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public String getModifyBillID() {
		return modifyBillID;
	}

	public void setModifyBillID(String modifyBillID) {
		this.modifyBillID = modifyBillID;
	}

	public String getModifyBillNo() {
		return modifyBillNo;
	}

	public void setModifyBillNo(String modifyBillNo) {
		this.modifyBillNo = modifyBillNo;
	}

	/**
	 * The alias maps this property to the FMODIFYCONTENT name for the platform's simple-property
	 * handling.
	 */
	@SimplePropertyAttribute(alias = "FMODIFYCONTENT")
	public String getModifyContent() {
		return modifyContent;
	}

	public void setModifyContent(String modifyContent) {
		this.modifyContent = modifyContent;
	}
}
