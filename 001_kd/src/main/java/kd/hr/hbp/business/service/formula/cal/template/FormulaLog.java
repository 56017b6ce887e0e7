package kd.hr.hbp.business.service.formula.cal.template;

import java.io.Serializable;

/**
 * 公式执行日志
 * One run of a formula as logged by the generated code: the formula, its input parameters as JSON,
 * and either the results as JSON or the error message.
 */
public class FormulaLog implements Serializable {

	/**
	 * Kept fixed so instances serialized earlier still read back after compatible changes.
	 */
	private static final long serialVersionUID = -6502183604728162207L;

	/**
	 * 公式id
	 */
	private final String id;

	/**
	 * 公式名称
	 */
	private final String name;

	private final String params;

	private final String result;

	private final String errorMsg;

	/**
	 * Nothing is checked; any argument may be null and is stored as given. The object cannot
	 * change after construction.
	 */
	public FormulaLog(String id, String name, String params, String result, String errorMsg) {
		this.id = id;
		this.name = name;
		this.params = params;
		this.result = result;
		this.errorMsg = errorMsg;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getParams() {
		return params;
	}

	public String getResult() {
		return result;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
