package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

/**
 * 计算公式VO
 * A formula ready to run: its name and the generated Java code that the engine compiles into one
 * method of the calculation class.
 **/
public class FormulaVO implements Serializable {

	private static final long serialVersionUID = -1930364717580651470L;

	/**
	 * 公式id，用于生成的方法名
	 */
	private Long id;

	/**
	 * 公式名称
	 */
	private String name;

	/**
	 * 公式执行代码
	 */
	private String executeCode;

	public Long getId() {
		return id;
	}

	/**
	 * Set this before the code is generated, since the generated method name uses the id.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExecuteCode() {
		return executeCode;
	}

	/**
	 * Stored as given; the text is only compiled later, so errors in it show up then, not here.
	 */
	public void setExecuteCode(String executeCode) {
		this.executeCode = executeCode;
	}
}
