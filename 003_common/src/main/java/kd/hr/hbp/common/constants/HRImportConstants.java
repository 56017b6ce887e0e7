/*
 * Defines keys and values for import templates: the dropdown sheet prefix and sheet name, the
 * import-type parameter with its three modes, error-code and per-sheet unique-key names, and the
 * set-null switch with its marker value.
 */
package kd.hr.hbp.common.constants;

public interface HRImportConstants {
    // 导入下拉列表前缀
    public static final String DROP_DOWN_SHEET_PREX = "DDM_";

    public static final String DROPDOWN_ITEMS_SHEET = "dropdown_items_sheet";

    // 错误码参数名
    public static final String ERR_CODE = "errCode";

    /**
     * 导入模版自定义参数
     */
    public static final String IMPORT_TYPE = "importtype";
    /**
     * IMPORT_TYPE is meant to carry one of these three values: add only, overwrite only, or both.
     */
    public static final String IMPORT_NEW_TYPE = "new";// 只新增
    public static final String IMPORT_OVERRIDE_TYPE = "override";// 只覆盖
    public static final String IMPORT_OVERRIDENEW_TYPE = "overridenew";// 覆盖和新增
    public static final String VARIABLE_VALUE = "import";// 变量值

    /**
     * HRMP导入模版自定义参数
     */
    public static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";// HRMP导入改造FormPlugin
    public static final String HRMP_HBP_BUSINESS = "hrmp-hbp-business";// HRMP导入改造Business
    public static final String SET_NULL_Field = "enablesetnull";// HRMP导入改造配置参数，支持执行置空
    public static final String SET_NULL = "NULL";// HRMP导入改造配置参数值，如果Excel对应列是NULL，则置空该字段

    public static final String BOS_IMPORT_TEMPLATE = "bos_importtemplate";

    /**
     * 每个sheet数据的唯一key
     */
    public static final String DATA_UNIQUE_KEY = "sheetDataUniqueKey";
}
