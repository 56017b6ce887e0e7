/*
 * Collects constants for the formula feature: entity numbers for functions, result items and the
 * preview page, page cache keys for item, function, data grade and result item trees and maps,
 * page status values, field names, and the scene markers FC and DG. All fields are implicitly
 * public, static and final, including HBP_FORMULA_CACHE_KEY, which is declared without modifiers.
 * Source types are coded as the strings "0", "1" and "2" for none, base data and enum, so they
 * compare as text, not as numbers. The nested FunctionType and Control interfaces are likewise
 * implicitly public and static.
 */
package kd.hr.hbp.business.service.formula.constants;

/**
 * 公式常量值定义
 */
public interface FormulaConstants {

    /**
     * 公式项基础包分布式锁通用前缀
     */
    public static final String DLOCK_FORMULA_KEY_PREFIX = "HRMP_HBP_FORMULA_";

    /**
     * 函数
     */
    public static final String HRCS_FUNCTION = "hrcs_function";

    /**
     * 公式结果项
     */
    public static final String HBP_CALRESULTITEM = "hbp_calresultitem";

    /**
     * 公共解析引擎
     */
    public static final String HBP_FORMULAPREVIEW = "hbp_formulapreview";

    /**
     * 页面缓存常量，用于缓存公式列表查询时的参数
     */
    static final String HBP_FORMULA_CACHE_KEY = "hbp_formula_cache_key";
    /**
     * 公式类的计算项分类缓存key
     */
    public static final String FORMULA_ITEM_CATEGORY_SET_CACHE_KEY = "formula_item_category_set_cache_key";
    /**
     * 缓存计算项父子树key值
     */
    public static final String FORMULA_CAL_ITEM_TREE_NODE_CACHE_KEY = "formula_cal_item_tree_node_cache_key";
    /**
     * 缓存参与公式的计算项ID key值
     */
    public static final String FORMULA_CAL_ITEM_NODE_ID_CACHE_KEY = "formula_cal_item_node_id_cache_key";
    /**
     * 缓存计算项MAP key值
     */
    public static final String FORMULA_CAL_ITEM_MAP_CACHE_KEY = "formula_cal_item_map_cache_key";
    /**
     * 缓存公式浮动项key值
     */
    public static final String FORMULA_CAL_ITEM_FLOAT_ITEM_MAP_CACHE_KEY = "formula_cal_item_float_item_map_cache_key";
    /**
     * 缓存函数树key值
     */
    public static final String FORMULA_FUC_TREE_NODE_CACHE_KEY = "formula_fuc_tree_node_cache_key";
    /**
     * 缓存公式项函数MAP key值
     */
    public static final String FORMULA_FUC_MAP_CACHE_KEY = "formula_fuc_map_cache_key";
    /**
     * 缓存数据定级树key值
     */
    public static final String FORMULA_DATA_GRADE_TREE_NODE_CACHE_KEY = "formula_data_grade_tree_node_cache_key";
    /**
     * 缓存数据定级MAP key值
     */
    public static final String FORMULA_DATA_GRADE_MAP_CACHE_KEY = "formula_data_grade_map_cache_key";
    /**
     * 缓存结果项列表key值
     */
    public static final String FORMULA_RESULT_ITEM_LIST_CACHE_KEY = "formula_result_item_list_cache_key";
    /**
     * 缓存结果项MAP key值
     */
    public static final String FORMULA_RESULT_ITEM_MAP_CACHE_KEY = "formula_result_item_map_cache_key";
    /**
     * 缓存基类+枚举 key
     */
    public static final String FORMULA_RESULT_ITEM_BASE_ENUM_MAP_CACHE_KEY = "formula_result_item_base_enum_map_cache_key";
    /**
     * 树根节点id
     */
    public static final String ROOT_TREE_NODE_ID = "rootNode";

    /** 页面状态参数 */
    public static final String PAGE_STATUS = "pageStatus";
    /**
     * The two values of the PAGE_STATUS parameter: view and edit.
     */
    public static final String PAGE_STATUS_VIEW = "view";
    public static final String PAGE_STATUS_EDIT = "edit";

    /**
     * These parameter and field names have no comments of their own. Their text is exactly as
     * written, mixing camel case and lower case, so a key must be used as is, not derived from the
     * constant's name.
     */
    public static final String OPERATORTYPE = "operatorType";
    public static final String OTHERTYPE = "otherType";
    public static final String ASSTYPE = "assType";
    public static final String SRCENTITY = "srcentity";
    public static final String SRCENUM = "srcenum";
    public static final String SRCFIELD = "srcfield";
    public static final String ENUMNAME = "enumname";

    /**
     * 无类型
     */
    public static final String SRCTYPE_NOTHING = "0";
    /**
     * 基础资料类型
     */
    public static final String SRCTYPE_ENTITY = "1";
    /**
     * 枚举类型
     */
    public static final String SRCTYPE_ENUM = "2";

    /**
     * 场景字段，标识公式类
     */
    public static final String FC = "FC";

    /**
     * 场景字段，标识数据定级
     */
    public static final String DG = "DG";

    /**
     * 工具类,字符串分隔为数组
     */
    public static final String SPLIT_STRING = "_@_";

    /** 校验项标记：保存 **/
    public static final String SAVE = "save";

    /** 计算参数 **/
    public static final String UNIQUECODE = "uniqueCode";

    /**
     * 分子薪酬项目id
     */
    public static final Long NUMERATOR_SALARYITEM_ID = 967912594285331456L;

    /**
     * 分母薪酬项目id
     */
    public static final Long DENOMINATOR_SALARYITEM_ID = 967913377538049024L;

    /**
     * <p>
     * 关于函数管理的一些静态变量
     * </p>
     *
     */
    static interface FunctionType {

        /**
         * 函数管理页面编码
         */
        public static final String PAGE_CODE = "hrcs_functiontype";

        /**
         * 基础布局中的控件标识
         */
        static interface Control {
            /**
             * 运算范围类型
             */
            public static final String RGF_SCOPE_TYPE = "rgfscopetype";
            /**
             * 应用范围
             */
            public static final String APP_SCOPE = "appscope";
            /**
             * 业务字段
             */
            public static final String BUSINESS_FIELD = "businessfield";
        }
    }

}
