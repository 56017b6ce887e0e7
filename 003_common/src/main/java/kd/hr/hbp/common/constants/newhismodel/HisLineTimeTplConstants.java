/*
 * Collects the string keys that the history-data pages share: page form ids, button and operation
 * keys, action and close-callback ids, and keys for page cache values and custom parameters. Each
 * value is matched by exact, case-sensitive string comparison, so editing a value changes
 * behaviour wherever the same literal or constant is compared.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * Fields declared in an interface are implicitly public static final, so every value here is a
 * compile-time constant that callers inline when they compile; after changing a value, classes
 * that read it must be recompiled to see the new text.
 */
public interface HisLineTimeTplConstants {

    String PAGE_CHANGE_STYLE = "hbp_hischangestyle";
    String PAGE_CONFIRM_OP_TIPS = "hbp_hisoptips";
    String PAGE_HIS_LISTF7_BS_EXAMPLE = "hbp_hislistf7bsexample";
    String PAGE_TREE_CONFIRM_OP_TIPS = "hbp_histreeoptips";



    /**
     * The toolbar key and its operation key differ ("bar_save" here, "save" in OP_SAVE_HIS), so
     * click handlers and operation handlers must each compare against the matching constant.
     */
    String BTN_SAVE_HIS = "bar_save";
    String BTN_DEL_HIS = "deletehisbtn";

    String OP_SAVE_HIS = "save";
    String OP_HIS_IMPORT = "his_import_save";
    String OP_DISABLE_HIS = "his_disable";
    String OP_DELETE_HIS = "his_delete";
    /**
     * 机构人员异动生失效后续操作，触发表单插件操作
     */
    String OP_SAVE_EFFECT = "his_save_effect";

    String OP_INSERT_DATA = "insertdata_his";
    String OP_NEW_HIS_VERSION = "newhisversion";
    /**
     * 新版操作跳转新增历史数据action
     */
    String ACTION_OPEN_DATA_PAGE = "open_data_page";

    /**
     * 新版操作修改版本
     */
    String ACTION_MODIFY_DATA_PAGE = "modify_data_page";

    /**
     * 新版操作插入历史数据action
     */
    String ACTION_OPEN_INSERT_DATA_PAGE = "open_insert_data_page";

    /**
     * 新版全量历史，新增历史数据action
     */
    String ACTION_OPEN_INSERT_NEW_DATA_PAGE = "open_insert_new_data_page";

    /**
     * 新版复制历史数据
     */
    String ACTION_OPEN_COPY_HIS_DATA_PAGE = "open_copy_his_data_page";

    String ACTION_OPEN_REVISE_PAGE = "open_revise_page";

    /**
     * 历史版本列表按钮
     */
    String OP_SHOW_HIS_VERSION = "showhisversion";
    String BTN_HIS_VERSION = "hisversionbtn";
    String BTN_INSERT_DATA = "insertdatabtn";
    /**
     * Holds the same text, "confirmchange", as OP_CONFIRM_CHANGE and as CONFIRMCHANGE,
     * STR_CONFIRMCHANGE and OPE_CONFIRM_CHANGE in HisSysConstants; a comparison cannot tell which
     * of these a value came from, and changing one value alone splits them.
     */
    String BTN_CONFIRM_CHANGE = "confirmchange";
    String BTN_VERSION_CHANGE_COMPARE = "versionchangecomparebtn";

    /**
     * 历史列表操作列标识
     */
    String COL_OP = "listoperatecol";
    String OP_MODIFY = "his_modify";
    String OP_COPY = "his_copy";
    String OP_CHANGE_BED = "changebed";
    String OP_CANCEL_CHANGE = "cancelchange";
    String OP_REVISE= "revise";

    String PAGE_CUSTOM_PARAM = "page_custom_param";
    String OP_REVISE_RECORD = "reviserecord";

    //业务确认按钮
    String OP_CONFIRM_CHANGE = "confirmchange";
    /**
     * Same text as HisSysConstants.CONFIRMCHANGENOAUDIT.
     */
    String OP_CONFIRM_CHANGE_NO_AUDIT = "confirmchangenoaudit";
    String OP_VERSION_CHANGE_COMPARE = "versionchangecompare";
    String OP_SHOW_ALL_VERSION = "showallversion";

    /**
     * param
     */
    String PARAM_KEY_FROM_PAGE = "fromPage";


    String FROM_HIS_ACTION = "fromHisAction";
    String FROM_HIS_VIEW_WINDOW = "fromHisViewWindow";
    /**
     * 返回值
     */
    String CLOSE_FOR_MODIFY = "closeForModify";
    /**
     * Unlike the other close ids, this value has no closeFor prefix, so compare against the
     * constant itself rather than a shared prefix.
     */
    String CLOSE_FOR_SET_DISABLE_DATE = "setDisableDate";
    String CLOSE_FOR_INSERT_DATA = "closeForInsertData";
    String CLOSE_FOR_HIS_IMPORT = "closeForHisImport";
    String CLOSE_FOR_COPY_HIS = "closeForCopyHisData";
    String CLOSE_FOR_REVISE = "closeForRevise";

    /**
     * key
     */
    String KEY_HIS_ACTION = "his_action";
    String KEY_HIS_IS_DISABLE = "his_is_disable";
    /**
     * The value keeps an upper-case L in "Link"; lookups by literal must use that exact case.
     */
    String KEY_HIS_MODIFY_FROM_LINK = "his_modify_from_Link";
    /**
     * 变更日期界面
     */
    String PAGE_CHANGE_BED = "hbp_hischangedate";
    /**
     * 变更日期生效日期控件
     */
    String F7_CONTROL_EFF_DATE = "effectdate";
    /**
     * 数据版本，生效日期范围
     */
    String F7_CONTROL_DATE_RANGE = "effectdaterange";
    String F7_DATE_RANGE_START = "effdatestart";
    String F7_DATE_RANGE_END = "effdateend";

    String PAGE_STATUS = "pageStatus";
    /**
     * 表单编辑缓存变量
     */
    String VAR_OP_FROM_FORM = "opFromFormEdit";
    /**
     * 标志是否可以新增历史数据，历史新增是否出现失效日期过早问题
     */
    String FLAG_NEW_HIS_DATA = "saveNewHisFlag";
    /**
     * 历史附件缓存变量
     */
    String VAR_OP_HIS_ATTACHMENTS = "opHisAttachments";
    /**
     * A key distinct from VAR_OP_HIS_ATTACHMENTS, so values stored under the two do not overwrite
     * each other.
     */
    String VAR_OP_HIS_TEMP_ATTACHMENTS = "opHisTempAttachments";
    // 附件删除标记 显示附件个数标记
    String CHANGE_ATTACH_DELETE_FLAG = "attachDeleteFlag";
    String VAR_OP_HIS_DISABLE_DATE = "hisDisableDate";
    /**
     * 业务确认根据人员id和生效日期查出的小页面是否也启用历史组织异动管理启用状态
     */
    String KEY_HIS_PAGE_ENABLE = "hisPageEnable";

    String KEY_HIS_LIST_PAGE_ID = "hisListPageId";
    String KEY_CURRENT_EFF_DATE = "currentDataEffDate";
    String KEY_CURRENT_DATA_ID = "currentDataId";
    String KEY_FROM_COPY_HIS = "fromCopyHis";
    String FLAG_CONFIRM_SHOW = "confirmShow";
    String FLAG_FROM_TREE_OP_TIPS = "fromTreeOpTips";
    String FLAG_BUSINESS_SKIP_SAVE = "businessSkipSaveCall";
    /**
     * 标记保存时跳过数据版本校验
     */
    String KEY_SKIP_VALIDATE_VERSION_CHANGE = "skipValidateVersionChange";

    /**
     * 业务确认参数
     */
    String PARAM_ATTACHMENTS = "attachments";
    String LOAD_ATTACHMENT_FROM_DB = "load_attachment_from_db";
    String PRE_ATTACHMENTS = "preAttachments";
    String OPEN_VERSION = "openVersionPage";
    String EXIST_REVISE_RECORD = "existReviseRecord";
    String IS_VERISON_DATA_PAGE = "isVersionDataPage";

    String PAGE_HIS_VERSION_COMPARE = "hbp_hisversioncompare";
    String VERSION_COMPARE_COL = "showListColumnForVersionCompare";
    String VERSION_COMPARE_HIS_COL = "showListHisColumnForVersionCompare";

    String SAVE_CONFIRM = "saveConfirm";
    String FLAG_REVISE_CONFIRM = "hisReviseConfirm";
}
