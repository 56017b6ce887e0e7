/*
 * Gathers keys for HR data-permission handling: F7 and list filter settings, permission entity and
 * item parameters, authorization scheme codes, and custom F7 and tree overrides. It also holds the
 * user-parameter keys for full access, organization structure project and validity times. One key
 * is built from another by concatenation, so it stays in step when the base key changes.
 */
package kd.hr.hbp.common.constants;

public interface HRPermConstants {
    public static final String KEY_F7_PARENT_BILLFORMID = "f7ParentBillEntityId";

    public static final String KEY_IS_AUTH_CONFIG = "isauthconfig";

    public static final String KEY_ADMINORG_FILTER_FIELD = "adminorgfilterfield";

    public static final String KEY_EMPGRP_FILTER_FIELD = "empgrpfilterfield";

    public static final String KEY_BU_FILTER_FIELD = "bufilterfield";

    public static final String KEY_QUERY_ENTITY_NUMBER = "queryentitynumber";

    public static final String KEY_IS_ADMINORG_FILTER_ENABLED = "isadminorgfilterenabled";

    public static final String KEY_FILTER_SCOPE = "filterscope";
    /**
     * The filter scope codes are "1" for list, "2" for F7 and "3" for all scopes. The all-scopes
     * code has the largest value, not the first.
     */
    public static final String FILTER_SCOPE_ALL = "3";// 所有
    public static final String FILTER_SCOPE_LIST = "1";// 列表
    public static final String FILTER_SCOPE_F7 = "2";// f7

    public static final String F7_NO_VIEW_PERM_PRE = "F7_NO_VIEW_PERM_PRE_";

    public static final String PARAM_PERM_ENTITY_ID = "permentityid";//权限单据实体ID
    public static final String PARAM_PERM_ITEM_ID = "permitemid";//权限项ID
    
 // -- 授权方案相关常量 --
    public static final String AUTH_SCHEME_ONE = "1";
    public static final String AUTH_SCHEME_TWO = "2";
	public static final String IGNORE_F7_PERM_FILTER = "ignoreF7PermFilter";// 忽略f7已过滤指定ID数据
	public static final String CUSTOM_F7_PERM_ORGIDS = "customF7PermOrgIds";// 指定的f7权限数据ID
	public static final String CUSTOM_PERM_ITEM_ID = "customHRPermItemId";// 自定义权限项ID
	public static final String CUSTOM_ENTITY_NUMBER = "customHREntityNumber";// 自定义权限实体number
	public static final String CUSTOM_TREE_PERM_FILED = "customTreePermFiled";//自定义参数，添加树上方的筛选列表的字段名
    public static final String CUSTOM_PARAM_HASALL_KEY = "hr_dataperm_hasall";// 该Key表示user parameter中，是否拥有所有权限。
    public static final String CUSTOM_PARAM_STRUCTPROJECTID_KEY = "hr_dataperm_structprojectid";// 该Key对应user parameter中，组织发布历史id。
    // 该prefix拼接具体id后作为user parameter的Key。
    public static final String CUSTOM_PARAM_STRUCTPROJECTID_KEY_PREFIX = CUSTOM_PARAM_STRUCTPROJECTID_KEY + "_prop_";
    public static final String CUSTOM_PARAM_BSEDTIME_KEY = "hr_dataperm_bsedtime";// 该Key对应user parameter中，开始时间
    public static final String CUSTOM_PARAM_BSLEDTIME_KEY = "hr_dataperm_bsledtime";// 该Key对应user parameter中，结束时间
}
