/*
 * Carries the result of a variable check as an overall boolean plus the names that failed and
 * passed; both lists stay null until set.
 */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.List;

public class CheckVariableResp implements Serializable {
	private static final long serialVersionUID = -8058408052894236873L;
	// 验证结果
	private boolean checkResult;
	// 校验失败的变量名 
	private List<String> errorWords;
	
	/**
	 * Names of variables that passed the check, the counterpart of errorWords.
	 */
	private List<String> successWords;
	
	public boolean getCheckResult() {
		return checkResult;
	}
	public void setCheckResult(boolean checkResult) {
		this.checkResult = checkResult;
	}
	public List<String> getErrorWords() {
		return errorWords;
	}
	public void setErrorWords(List<String> errorWords) {
		this.errorWords = errorWords;
	}
	public List<String> getSuccessWords() {
		return successWords;
	}
	public void setSuccessWords(List<String> successWords) {
		this.successWords = successWords;
	}
	
	
}
