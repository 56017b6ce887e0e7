/*
 * Describes one function parameter: its data type, name, description and, for base data or entity
 * parameters, the matching entity number. The string constructor converts a type code through
 * DataTypeEnum.getDataType and delegates to the enum constructor.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.io.Serializable;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description : 函数参数实体
 */
public class ParamItem implements Serializable {

	private static final long serialVersionUID = -3930201011816583131L;
	/**
	 * 参数类型,ex:string
	 */
	private DataTypeEnum paramDataType;
	/**
	 * 参数名称
	 */
	private String paramName;
	/**
	 * 参数描述
	 */
	private String paramDesc;

	/**
	 * 如果为基础数据和实体，对应的实体标识
	 */
	private String entityNumber;

	public ParamItem() {}

	public ParamItem(String paramDataType, String paramName, String paramDesc, String entityNumber) {
	    this(DataTypeEnum.getDataType(paramDataType),paramName,paramDesc,entityNumber);
	}
	public ParamItem(DataTypeEnum paramDataType, String paramName, String paramDesc, String entityNumber) {
		this.paramDataType = paramDataType;
		this.paramName = paramName;
		this.paramDesc = paramDesc;
		this.entityNumber = entityNumber;
	}

	public DataTypeEnum getParamDataType() {
		return paramDataType;
	}

	public void setParamDataType(DataTypeEnum paramDataType) {
		this.paramDataType = paramDataType;
	}

	public String getParamName() {
		// A null or empty name reads back as "", which keeps signatures built by
		// FunctionItem.appendParams free of the text "null".
		return HRStringUtils.isEmpty(paramName) ? "" : paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamDesc() {
		// Same empty-string fallback for the description.
		return HRStringUtils.isEmpty(paramDesc) ? "" : paramDesc;
	}

	public void setParamDesc(String paramDesc) {
		this.paramDesc = paramDesc;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}


}
