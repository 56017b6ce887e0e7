/*
 * One item of an HR list organization filter. It holds a type code, such as the values in the
 * HRFilterFieldItemConstants it implements, and then either a property name with an operator or a
 * ready-made QFilter. Which of these is filled depends on the constructor used.
 */
package kd.hr.hbp.common.model;

import kd.bos.orm.query.QFilter;

/**
 * HR 列表组织过滤条件信息
 */
public class HRFilterFieldItemInfo implements HRFilterFieldItemConstants {

	/**
	 * 行政组织/HR 业务单元/员工分组 等
	 */
	private String filterType;

	/**
	 * 过滤的字段
	 */
	private String filterPropName;

	/**
	 * 操作符
	 */
	private String operationType;

	/**
	 * 过滤语句
	 */
	private QFilter qFilter;

	/**
	 * The operator defaults to "in" when none is given.
	 */
	public HRFilterFieldItemInfo(String filterType, String filterPropName) {
		this.filterPropName = filterPropName;
		this.filterType = filterType;
		this.operationType = "in";
	}

	public HRFilterFieldItemInfo(String filterType, String filterPropName, String operationType) {
		this.filterPropName = filterPropName;
		this.filterType = filterType;
		this.operationType = operationType;
	}

	/**
	 * Sets neither property name nor operator, so both stay null and the QFilter alone describes
	 * the condition.
	 */
	public HRFilterFieldItemInfo(String filterType, QFilter qFilter) {
		this.filterType = filterType;
		this.qFilter = qFilter;
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	public void setQFilter(QFilter qFilter) {
		this.qFilter = qFilter;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public String getFilterPropName() {
		return filterPropName;
	}

	public void setFilterPropName(String filterPropName) {
		this.filterPropName = filterPropName;
	}

	public String getOperationType() {
		return operationType;
	}

	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
}
