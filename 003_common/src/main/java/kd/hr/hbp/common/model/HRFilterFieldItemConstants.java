package kd.hr.hbp.common.model;

/**
 * HR 列表组织过滤条件信息
 */
public interface HRFilterFieldItemConstants {

	/**
	 * 行政组织
	 */
	String TYPE_ADMINORG = "adminorg";

	/**
	 * HR 业务单元
	 */
	String TYPE_HRBU = "hrbu";

	/**
	 * 员工分组
	 */
	String TYPE_EMPGRP = "empgrp";

	/**
	 * 用户自定义
	 */
	String TYPE_CUSTOM = "custom";

	/**
	 * 角色授权
	 */
	String TYPE_ROLEORG = "roleOrg";
}
