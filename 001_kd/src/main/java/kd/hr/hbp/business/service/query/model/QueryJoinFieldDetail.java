/*
 * Mutable description of one field taking part in a join: the query field it comes from, whether
 * it is multilingual, the table that really stores it, and the names and primary keys of the main
 * table, entry table and sub-entry table it can sit under. It also carries a split table, the
 * owning entity alias and whether the field belongs to the main entity. Every member is a plain
 * getter or setter over its own field, so no value is derived or checked here.
 */
package kd.hr.hbp.business.service.query.model;

import kd.hr.hbp.business.service.query.ksql.QueryField;

/**
 * 关联字段描述
 */
public class QueryJoinFieldDetail {
	private QueryField fieldInfo;
	/**
	 * Its accessors are isMulangField and setMulangField, so the bean property is mulangField even
	 * though the field itself carries the is-prefix.
	 */
	private boolean isMulangField;
	private String fieldRealTable;
	private String mainTable;
	private String mainTablePk;
	// 子表
	private String entryTable;
	private String entryTablePk;
	// 子表的子表
	private String subEntryTable;
	private String subEntryTablePk;
	// 分录
	private String splitTable;
	// 是否为主实体字段
	private boolean mainEntityField;


	private String entityAlias;

	public String getEntityAlias() {
		return entityAlias;
	}

	public void setEntityAlias(String entityAlias) {
		this.entityAlias = entityAlias;
	}

	public boolean isMulangField() {
		return isMulangField;
	}

	public void setMulangField(boolean mulangField) {
		isMulangField = mulangField;
	}

	public String getFieldRealTable() {
		return fieldRealTable;
	}

	public void setFieldRealTable(String fieldRealTable) {
		this.fieldRealTable = fieldRealTable;
	}

	public String getMainTable() {
		return mainTable;
	}

	public void setMainTable(String mainTable) {
		this.mainTable = mainTable;
	}

	public String getMainTablePk() {
		return mainTablePk;
	}

	public void setMainTablePk(String mainTablePk) {
		this.mainTablePk = mainTablePk;
	}

	public String getEntryTable() {
		return entryTable;
	}

	public void setEntryTable(String entryTable) {
		this.entryTable = entryTable;
	}

	public String getEntryTablePk() {
		return entryTablePk;
	}

	public void setEntryTablePk(String entryTablePk) {
		this.entryTablePk = entryTablePk;
	}

	public String getSubEntryTable() {
		return subEntryTable;
	}

	public void setSubEntryTable(String subEntryTable) {
		this.subEntryTable = subEntryTable;
	}

	public String getSubEntryTablePk() {
		return subEntryTablePk;
	}

	public void setSubEntryTablePk(String subEntryTablePk) {
		this.subEntryTablePk = subEntryTablePk;
	}

	public String getSplitTable() {
		return splitTable;
	}

	public void setSplitTable(String splitTable) {
		this.splitTable = splitTable;
	}

	public boolean isMainEntityField() {
		return mainEntityField;
	}

	public void setMainEntityField(boolean mainEntityField) {
		this.mainEntityField = mainEntityField;
	}

	public QueryField getFieldInfo() {
		return fieldInfo;
	}

	public void setFieldInfo(QueryField fieldInfo) {
		this.fieldInfo = fieldInfo;
	}
}
