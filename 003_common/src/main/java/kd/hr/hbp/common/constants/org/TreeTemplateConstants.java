/*
 * Shared keys and ids for the HR organisation tree pages. They cover form control keys, entity
 * property paths, cache keys, sentinel tree node ids, and the classify and structure project ids.
 * A dotted suffix such as ".id" or ".boid" on a path reads that field of the referenced object.
 * The interface holds only constants, so classes reach them by implementing it or by static
 * import. Several values repeat under other names and so compare equal.
 */
package kd.hr.hbp.common.constants.org;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 常量类
 *
 */
public interface TreeTemplateConstants {


    String BTN_TREE_FILTER = "btntreefilter";

    String CHK_SHOW_DISABLE = "chkshowdisable";


    /**
     * 确定
     */
    String BTN_OK = "btnok";

    String STRUCT_PROJECT = "structproject";

    /**
     * Dotted path to the id of the object referenced by STRUCT_PROJECT. RELY_ON_STRUCT_PROJECT_ID
     * and ROOT_ORG_ID below follow the same pattern for their own fields.
     */
    String STRUCT_PROJECT_ID = "structproject.id";

    String RELY_ON_STRUCT_PROJECT = "relyonstructproject";

    String RELY_ON_STRUCT_PROJECT_ID = "relyonstructproject.id";

    String ROOT_ORG = "rootorg";

    String ROOT_ORG_ID = "rootorg.id";

    String ADMIN_ORG_FLAG = "adminorg";

    String ORG_PARENT_FLAG = "parent";

    String INIT_STATUS = "initstatus";

    String ADMIN_ORG_ENABLE = "adminorg.enable";

    String STRUCT_LONG_NUMBER = "structlongnumber";

    String STRUCT_NUMBER = "structnumber";
    /**
     * 行政组织图标
     */
    String ADMIN_ORG_ICON = "kdfont kdfont-shitizuzhi";

    /**
     * 项目团队图标
     */
    String PROJECT_GROUP_ICON = "kdfont kdfont-xiangmutuandui4";

    /**
     * 行政组织层级分支查询排序
     */
    String ADMINORG_ORDER_BY = "index asc,number asc";

    /**
     * 任职组织页面标识
     */
    String PAGE_ORG_STRUCTURE = "haos_adminorgstruct";

    String IS_LEAF = "isleaf";

    /**
     * Equals ADMIN_ORG_FLAG plus ".id". ADMIN_ORG_BO_ID and ADMIN_ORG_ENABLE read other fields of
     * that same reference.
     */
    String  ADMIN_ORG_ID= "adminorg.id";

    String ADMIN_ORG_BO_ID = "adminorg.boid";

    String ADMIN_ORG_PARENT_ID = "parentorg.id";

    String ADMIN_ORG_PARENT = "parentorg";

    String ORG_TEAM_ID = "orgteam.id";

    String ORG_TEAM_BO_ID = "orgteam.boid";

    String ORG_TEAM_STRUCT_NUMBER = "orgteam.structnumber";

    String BO_ID = "boid";

    String ORG_TEAM_STRUCT_ENTITY = "haos_adminorgstructure";

    String SEARCH_DATE = "searchdate";

    String OLD_SEARCH_DATE = "old_searchdate";

    /**
     * id名称
     */
    String NODE_ID_PROPERTY_NAME = "nodeIdPropertyName";

    /**
     * 父id名称
     */
    String PARENT_ID_PROPERTY_NAME = "parentIdPropertyName";

    /**
     * Holds the same string as ORG_TEAM_ID, so filters built with either name match the same
     * field.
     */
    String TEAM_ORG_ID = "orgteam.id";

    String TEAM_ORG_PARENT_ID = "parentorgteam.id";

    String TEAM_ORG_PARENT = "parentorgteam";

    /**
     * 行政组织分类标识
     */
    long CLASSIFY_ID_ADMIN_ORG = 1010L;

    /**
     * 项目团队分类标识
     */
    long CLASSIFY_ID_PROJECT_GROUP = 1020L;

    /**
     * 行政组织
     */
    String ADMIN_ORG_CLASSIFY = "1010";

    /**
     * 项目团队
     */
    String PROJECT_GROUP_CLASSIFY = "1020";

    String ADMIN_ORG_TYPE = "adminOrg";

    String ORG_TEAM_TYPE = "orgTeam";

    int ORG_TREE_MAX_LEVEL = 20;

    /**
     * 组织长编码
     */
    String ORG_LONG_NUMBER = "longnumber";

    String OT_CLASSIFY="otclassify";

    String OT_CLASSIFY_ID="otclassify.id";

    String ORG_TEAM_OT_CLASSIFY="orgteam.otclassify";
    String ORG_TEAM_OT_CLASSIFY_ID="orgteam.otclassify.id";

    /**
     * 列表权限结构缓存key
     */
    String STRUCT_LONG_NUMBER_IN_PERM_CACHE = "all_struct_long_number_in_perm";

    String ROOT_NODE_CACHE = "org_root_node";

    String ALL_STRUCT_LONG_NUMBER_CACHE = "all_struct_long_number";

    String CACHE_PERM_ORG_RESULT_WITHSUB = "perm_org_result_withsub";

    String CACHE_PERM_ORG_RESULT = "perm_org_result";

    String CACHE_HIS_ALL_CONDITIONAL_ORG = "all_conditional_org";

    String CACHE_DO_NOT_HAVE_PARENT_ORG_STRUCTLONGNUMBER = "do_not_have_parent_org_structlongnumber";

    String CACHE_COMMON_PREFIX_STRUCT_LONG_NUMBER = "common_prefix_struct_long_number";

    /**
     * Unlike most cache keys here, this value repeats the constant's own name in upper case.
     * CACHE_PERM_ORG_TEAM_LONG_NUMBER and CACHE_PERM_RESET_HIS_TREE_MARK take the same form.
     */
    String CACHE_PERM_ORG_TEAM_RESULT = "CACHE_PERM_ORG_TEAM_RESULT";

    String HR_ORG_PERM_CACHE_KEY = "hr_org_perm_result";

    String CACHE_PERM_ORG_TEAM_LONG_NUMBER = "CACHE_PERM_ORG_TEAM_LONG_NUMBER";

    String CACHE_PERM_RESET_HIS_TREE_MARK = "CACHE_PERM_RESET_HIS_TREE_MARK";

    /**
     * 新版组织长编码和长度为13的分割符的长度和
     */
    Integer LONG_NUMBER_AND_SPLIT_LENGTH = 13;


    String LAYER_COUNT="layerCount";

    String ORG_TEAM_TYPE_FILED="orgteam.orgtype";

    /**
     * Same number as CLASSIFY_ID_ADMIN_ORG and OT_CLASS_ADMIN, but boxed. Compare it with equals
     * or by unboxing, since == between two Long objects compares references.
     */
    Long ORG_TEAM_TYPE_VAL=1010L;

    /**
     * These match the classify ids above: 1010 pairs with CLASSIFY_ID_ADMIN_ORG and
     * ADMIN_ORG_CLASSIFY, and 1020 pairs with CLASSIFY_ID_PROJECT_GROUP and
     * PROJECT_GROUP_CLASSIFY.
     */
    Long OT_CLASS_ADMIN = 1010L;
    Long OT_CLASS_PRO = 1020L;
    Long OT_CLASS_WORK_GROUP = 1030L;

    /**
     * 默认虚拟父节点id
     */
    String NO_DATA_INITIAL_NODE_ID = "0";

    /**
     * 当有范围权限时,默认把该节点id作为虚拟父节点id
     */
    String DEFAULT_VIRTUAL_NODE_ID = "999999999";

    /**
     * 无数据的情况(页面查询出来的所有数据都没有权限),设置该节点id给前端控制,后退加载任职组织树
     */
    String NO_DATA_VIRTUAL_NODE_ID = "-1";

    /**
     * 无权限-界面清空
     */
    String NO_PERM_DATA_NODE_ID = "-3";

    String NO_COMMON_PARENT_STRUCT_LONG_NUMBER = "no_common_parent";

    /**
     * 新版组织长编码长度为25时,把root除去
     */
    Integer TWO_LONG_NUMBER_LENGTH = 25;

    /**
     * 为树节点设置一个代表自定义父F7属性字段的常量
     */
    String CUSTOM_PARENT_F7_PROP = "custom_parent_f7_prop";

    /**
     * SQL LIKE wildcard. Wrapping a value v as "%" + v + "%" matches any text that contains v.
     */
    String LIKE_SYMBOL = "%";

    /**
     * 保存业务参数filter
     */
    String BIZ_QFILTER_KEY = "bizQFilterKey";

    String HIS_BIZ_QFILTER_KEY = "hisBizQFilterKey";

    /**
     * 任职组织树判断是否是生效中,已生效的数据标识
     */
    String TOBE_DISABLE_FLAG = "tobedisableflag";

    String PAGE_HAOS_STRUCTPROJECT = "haos_structproject";

    String PAGE_HAOS_STRUCTPROCONFIG = "haos_structproconfig";

    /**
     * Numerically equal to OT_CLASS_ADMIN, OT_CLASS_PRO and OT_CLASS_WORK_GROUP respectively, but
     * declared as primitive long.
     */
    long ORG_STRUCT_PROJECT_ID = 1010;

    long PRO_STRUCT_PROJECT_ID = 1020;

    long WORK_STRUCT_PROJECT_ID = 1030;

    /**
     * Set of the three structure project ids above. Its elements are boxed Long, so a lookup must
     * pass a long or a Long. An int literal such as contains(1010) autoboxes to Integer and never
     * matches.
     */
    Set<Long> SYSTEM_STRUCT_PROJECT = new HashSet<>(Arrays.asList(ORG_STRUCT_PROJECT_ID, PRO_STRUCT_PROJECT_ID, WORK_STRUCT_PROJECT_ID));

    String IS_VIRTUAL_ORG = "isvirtualorg";

    /**
     * 是否查询虚拟组织
     */
    String IS_VIEW_VIRTUAL_ORG = "is_view_virtual_org";


    /**
     * 查询组织树指定授权范围
     */
    String IS_TO_ALL_AREAS = "istoallareas";

    /**
     * 当前组织方案类型
     */
    String CURRENT_ORGSCHEME_TYPE = "current_orgscheme_type";

    String IS_ROOT = "isroot";

    String IS_SHOW_FUTURE_DATE = "is_show_future_date";

    String CUSTOM_LIST_DATA_STATUS_BSED_FILTER = "custom_list_data_status_bsed_filter";
}
