/*
 * Serializable holder for one identity document: holder name, document number, expiry date, a
 * long-term flag, issuing country or region code and a spare free-form string. It only stores and
 * returns values through plain getters and setters with no checks. Every field can be null except
 * the long-term flag, which defaults to false.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 证件信息
 *
 */
public class CredentialsInfo implements Serializable {

	private static final long serialVersionUID = -1490757963455452280L;
	/**
	 * 证件姓名
	 */
	private String personName;
	/**
	 * 证件号码
	 */
	private String credentialsNo;
	/**
	 * 证件有效期截止
	 */
	private Date expirationDate;
	/**
	 * 是否长期
	 */
	private boolean isnofixedterm;
	/**
	 * 签发国家地区
	 */
	private String countryCode;

	/**
	 * 预留字段，可扩展
	 */
	private String otherInfo;


	public String getPersonName() {
		return personName;
	}

	public void setPersonName(String personName) {
		this.personName = personName;
	}

	public String getCredentialsNo() {
		return credentialsNo;
	}

	public void setCredentialsNo(String credentialsNo) {
		this.credentialsNo = credentialsNo;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * The doubled "Is" comes from the field name isnofixedterm; renaming this getter or its setter
	 * changes the bean property name that introspection-based tools derive from them.
	 */
	public boolean isIsnofixedterm() {
		return isnofixedterm;
	}

	public void setIsnofixedterm(boolean isnofixedterm) {
		this.isnofixedterm = isnofixedterm;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getOtherInfo() {
		return otherInfo;
	}

	public void setOtherInfo(String otherInfo) {
		this.otherInfo = otherInfo;
	}
}
