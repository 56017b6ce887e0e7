/*
 * Holds shared keys, codes and literals for HR base-data code: form operation keys, status codes,
 * entity field names, control and form ids, and numeric and separator values. Because this is an
 * interface, every field is implicitly public static final, and classes use them by implementing
 * the interface or by qualified reference. Fields set from a String or primitive literal are
 * compile-time constants that the compiler copies into each caller, so changing one means
 * recompiling its users. CR is the exception among the strings, since it comes from
 * System.lineSeparator() when the interface is initialised. Several constants share a value, so
 * code cannot tell them apart by comparing values.
 */
package kd.hr.hbp.common.constants;

/**
 * 基础资料常量类
 *
 */
public interface HRBaseConstants {

    /**
     * 默认小黑人头像路径。
     */
    String DEFAULT_IMAGE = "/images/pc/emotion/default_person_82_82.png";

    /**
     * 字段默认的最小日期(组织机构创建日期)。
     */
    String MIN_STARTDATE = "1900-01-01";

    /**
     * 字段默认的最小日期(生效日期)。
     */
    String MIN_EFFECTDATE = "1900-01-01";

    /**
     * 字段默认的最大日期(失效日期)。
     */
    String MAX_ENDDATE = "2999-12-31";

    /**
     * 字段默认的失效的最大日期(失效日期)。
     */
    String MAX_LOSEEFFECTDATE = "2999-12-31";

    /**
     * 最大失效日期对应的时间戳
     */
    Long MAX_LOSEEFFECTDATETIME = 32503564800000L;

    /**
     * 常用字符
     */
    String COMMA =",";
    /**
     * Each *_CHAR constant holds the same single character as its String partner, for calls that
     * take a char, such as indexOf(int) or StringBuilder.append(char).
     */
    char COMMA_CHAR = ',';
    String SEMICOLON =";";
    char SEMICOLON_CHAR = ';';
    String COLON = ":";
    char COLON_CHAR = ':';
    /* 点号 */
    String DOT =".";
    /**
     * String.split reads its argument as a regular expression, where "." matches any character, so
     * splitting on DOT needs Pattern.quote(DOT); indexOf(DOT_CHAR) needs no quoting.
     */
    char DOT_CHAR = '.';

    //换行
    String CR = System.lineSeparator();

    /**
     * UNDERLINE has the same "_" value as SPLIT_FULL_NAME.
     */
    String UNDERLINE="_";

    //星号
    String ASTERISK = "****";

    /**
     * 全名拼接符号
     */
    String SPLIT_FULL_NAME = "_";
    char SPLIT_FULL_NAME_CHAR= '_';

    /**
     * 长编码分隔符
     */
    String SPLIT_LONG_NUMBER= "!";
    /**
     * "!" has no special meaning in a regular expression, so String.split(SPLIT_LONG_NUMBER)
     * splits on it literally.
     */
    char SPLIT_LONG_NUMBER_CHAR= '!';

    /**
     * 行政组织编码层级的分隔符
     */
    String SPLIT_LEVEL = "-";

    /**
     * 字段名拼接符
     */
    String SPLIT_FIELD = "|";

    /**
     * 基础资料页面的页面操作标识位，暂时统一定义在这里
     */
    //新增
    String NEW = "new";
    //保存
    String SAVE = "save";
    //修改
    String MODIFY = "modify";
    //编辑
    String EDIT = "edit";
    //保存并新增
    String SAVEANDNEW = "saveandnew";
    //启用
    String ENABLE = "enable";
    //禁用
    String DISABLE = "disable";
    //删除
    String DELETE = "delete";
    //审核
    String AUDIT = "audit";
    //反审核
    String UNAUDIT = "unaudit";
    //提交
    String SUBMIT = "submit";
    //撤销
    String UNSUBMIT = "unsubmit";
    //指派
    String ASSIGN = "assign";
	//取消指派
    String UNASSIGN = "unassign";
    //忽略
    String DONOTHING = "donothing";
    //刷新
    String REFRESH = "refresh";
    //关闭
    String CLOSE = "close";

    /**
     * These operation keys are separate strings from AUDIT, UNAUDIT and the workflow key
     * WFAUDITPASS, so an equals check on one never matches the others.
     */
    String AUDITPASS = "auditpass";
    String UNAUDITPASS = "unauditpass";

    //添加分录
    String NEWENTRY = "newentry";
    //删除分录
    String DELETEENTRY = "deleteentry";
    //指定负责人
    String AUDITOR = "auditor";
    //废弃
    String DISCARD = "discard";
    //结束实施
    String SUBMITEFFECT = "submiteffect";
    /**
     * 工作流操作-
     * 对应配置：基础资料表单ID.工作流操作标识.operate;
     * 示例：hrbs_poscategory.discard.operate
     */
    //工作流提交后表单状态
    String WFAUDITING = "wfauditing";
    //工作流驳回表单状态至提交
    String WFREJECTTOSUBMIT = "wfrejecttosubmit";
    //工作流审核通过运行后表单状态
    String WFAUDITPASS = "wfauditpass";
    //工作流审核不通过运行后表单状态
    String WFAUDITNOTPASS = "wfauditnotpass";


    /**
     * 基础资料状态
     * A-暂存、B-提交、C-生效（仅在基础资料页面中需要使用生效的状态）
     * D-提交后，基础资料表单做了上述操作后，基础资料表单状态进入D提交中；
     * E-审核不通过；F-已废弃；G-驳回至提交
     */
    //A-暂存
    String STATUS_SAVE = "A";
    //B-提交、
    String STATUS_SUBMIT = "B";
    //C-生效（仅在基础资料页面中需要使用生效的状态）
    String STATUS_AUDIT = "C";
    //LD-逻辑删除
    @Deprecated
    String STATUS_LOGICDELETE = "LD";


    /**
     * 审核状态
     */
    //A-暂存
    String AUDITSTATUS_SAVE = "A";
    //B-提交、
    String AUDITSTATUS_SUBMIT = "B";
    //C-审核通过
    String AUDITSTATUS_AUDITPASS = "C";
    //D-提交中
    String AUDITSTATUS_AUDITING = "D";
    //E-审核不通过
    String AUDITSTATUS_AUDITNOTPASS = "E";
    //F-已废弃
    String AUDITSTATUS_DISCARD = "F";
    //G-驳回至提交
    String AUDITSTATUS_REJECTTOSUBMIT = "G";
    //LD-逻辑删除
    @Deprecated
    String AUDITSTATUS_LOGICDELETE = "LD";

    //ID
    String ID = "id";
    String VID = "vid";
    //编码
    String NUMBER = "number";
    String NAME = "name";
    String PARENT = "parent";
    String STATUS = "status";
    String LEVEL = "level";
    /**
     * The key is "isleaf" with no underscore, even though the constant name has one.
     */
    String IS_LEAF = "isleaf";
    String LONGNUMBER = "longnumber";
    //全名
    String FULLNAME = "fullname";
    String CREATOR = "creator";
    /**
     * "createtime" is also the value of KEY_IMG_CREATE_TIME.
     */
    String CREATETIME = "createtime";
    String MODIFYTIME = "modifytime";
    String MODIFIER = "modifier";
    String DISABLER = "disabler";
    String DISABLEDATE = "disabledate";
    String GROUP = "group";
    String ISSYSPRESET="issyspreset";
    String AUDITSTATUS="auditstatus";
    /**
     * "billstatus" differs from BILL_STATUS further down, which is "bill@#$status", so the two
     * keys are not interchangeable.
     */
    String BILLSTATUS="billstatus";
    String SIMPLE_NAME = "simplename";
    // 变动起始日期
    String EVENTEFFECTDATE = "eventeffectdate";


    /**
     * 常用实体标准引用字段标识。
     */
    //行政组织引用字段名称
    String ADMINORG = "adminorg";
    //组织团队
    String ORG_TEAM = "orgteam";
    //组织引用字段名称
    String ORG_ID = "orgId";
    /**
     * ORG is lower-case "org", while ORG_ID is camel-case "orgId", and String.equals is
     * case-sensitive.
     */
    String ORG = "org";
    //组织范围标识
    String CREATE_ORG = "createorg";
    //组织范围标识
    String USE_ORG = "useorg";
    String CTRL_STRATEGY = "ctrlstrategy";
    //岗位引用字段名称
    String POSITION = "position";
    String JOB = "job";
    //人力业务单元
    String HRBU = "hrbu";
    String CMPEMP = "cmpemp";
    String DEPEMP = "depemp";
    //人员
    String EMPLOYEE = "employee";
    //人员id
    String PERSON = "person";
    /**
     * The key is a dotted path that equals PERSON + DOT + ID, that is "person" + "." + "id".
     */
    String PERSON_ID = "person.id";
    //来源
    String SOURCE = "source";
    //erfile值: 来源
    String SOURCE_ERFILE = "erfile";
    /**
     * 隶属行政组织id
     */
    String AFFILIATEADMINORG = "affiliateadminorg";
    //员工属组
    String EMPGROUP = "empgroup";
    //核算归属人力责任中心
    String DEPENDENCY = "dependency";
    //核算归属人力责任中心表存类型
    String DEPENDENCYTYPE = "dependencytype";
    //员工岗位属性
    String EMPPOSREL = "empposrel";
    //上传照片的截图
    String HEADSCULPTURE="headsculpture";
    //树控件
    String TREEVIEW="treeview";

    /**
     *公共基础及操作列表
     */
    String BILL_LIST = "billlistap";
    /**
     * TOOLBAR is "toolbarap" and TOOL_BAR is "toolbar", two different control keys despite the
     * similar names.
     */
    String TOOLBAR = "toolbarap";
    String TOOL_BAR = "toolbar";
    String TAB_AP = "tabap";
    String TYPE = "type";
    String LIST = "list";

    /**
     * Most TBL_* keys are "tbl" plus an operation key, for example "tbl" + SAVE gives "tblsave".
     * TBL_DEL is "tbldel", not "tbl" + DELETE.
     */
    String TBL_NEW = "tblnew";
    String TBL_EDIT = "tbledit";
    String TBL_DEL = "tbldel";
    String TBL_SAVE = "tblsave";
    String TBL_DISABLE = "tbldisable";
    String TBL_ENABLE = "tblenable";
    String TBL_REFRESH = "tblrefresh";
    String TBL_SUBMIT = "tblsubmit";
    String TBL_UNSUBMIT = "tblunsubmit";
    String TBL_AUDIT = "tblaudit";
    String TBL_UNAUDIT = "tblunaudit";

    //bar菜单
    String BAR_SAVE = "bar_save";
    /**
     * BAR_* keys are "bar_" plus an operation key, for example "bar_" + SUBMIT gives BAR_SUBMIT.
     * BAR_VIEWFLOWCHART has no matching operation constant here.
     */
    String BAR_EDIT = "bar_edit";
    String BAR_SUBMIT = "bar_submit";
    String BAR_UNSUBMIT = "bar_unsubmit";
    String BAR_SUBMITEFFECT = "bar_submiteffect";
    String BAR_DISCARD = "bar_discard";
    String BAR_VIEWFLOWCHART = "bar_viewflowchart";
    /**
     * This has the same value as HRDataBaseEditConst.ENTRYENTITY.
     */
    String ENTRYENTITY = "entryentity";

    /**
     * 数字字符常量
     */
    String STR_ZERO = "0";
    /**
     * The digit strings overlap status codes: STR_ZERO equals DISABLED, STR_ONE equals ENABLED,
     * and STR_TWO equals UNUSING.
     */
    String STR_ONE = "1";
    String STR_TWO = "2";
    String STR_THREE = "3";
    String STR_FOUR = "4";
    String STR_FIVE = "5";
    String STR_SIX = "6";
    /**
     * CHAR_ZERO and CHAR_ONE hold the same characters as DISABLED_CHAR and ENABLED_CHAR.
     */
    char CHAR_ZERO = '0';
    char CHAR_ONE = '1';

    //启用状态
    String ENABLED = "1";
    char ENABLED_CHAR = '1';

    //禁用状态
    String DISABLED = "0";
    //启用中状态
    String ENABLING = "10";
    /**
     * ENABLING is "10", two characters long, so it has no char form. Testing only the first
     * character of "10" gives '1', which equals ENABLED_CHAR, so whole-string comparison is needed
     * to tell it from ENABLED.
     */
    char DISABLED_CHAR ='0';

    //未启用状态
    String UNUSING = "2";
    char UNUSING_CHAR ='2';


    /**
     * 基础数字常量
     */
    int INT_LOWERONE = -1;
    /**
     * -1 is also the not-found result of String.indexOf.
     */
    int INT_ZERO = 0;
    long LONG_ZERO = 0L;
    /**
     * This is the long form of the "100000" held by ID_ADMINORG_ROOT and ID_HRBU_ROOT:
     * Long.parseLong(ID_ADMINORG_ROOT) == LONG_ROOTID.
     */
    long LONG_ROOTID = 100000L;

    int INT_ONE = 1;
    int INT_TWO = 2;
    int INT_THREE = 3;
    int INT_FOUR = 4;
    int INT_FIVE = 5;
    int INT_SIX = 6;
    int INT_EIGHT = 8;
    int INT_TWENTY = 20;
    int INT_THIRTY = 30;
    int INT_ONEHUNDRED = 100;
    /**
     * INT_CAPACITY has the same value as INITCAPACITY_HASHMAP.
     */
    int INT_CAPACITY = 16;

    /**
     * 基础业务常量
     */
    //根节点ID
    String ID_ROOTID = "1010";
    /**
     * The admin-org and HR business unit roots share "100000", while ID_ROOTID and
     * ID_SYSPRESET_FIRST are "1010".
     */
    String ID_ADMINORG_ROOT = "100000";
    String ID_HRBU_ROOT = "100000";

    //系统预制资料的起始ID
    String ID_SYSPRESET_FIRST="1010";

    //树最大层级
    int TREE_MAX_LEVEL = 15;

    //字符替换字符
    String STRING_REPLACE_CODE="#";
    /**
     * 常用的Key值。
     */
    String EMPTY_ROOT = "emptyRoot";
    String TXT_KEY = "key";
    String TXT_VALUE = "value";
    String PAGE_DEPEMPTREELISTF7 = "hbss_depemptreelistf7";
    /**
     * 实施变动策略事件常量
     * 1、入职；
     * 2、调动；
     * 3、离职；
     * 4、独立组织设置；
     * 5、常规。
     */
    //入职
    String EVENTSTRATEGY_ONBOARDING = "onboarding";
    /**
     * EVENTSTRATEGY_ONBOARDING and OP_ONBOARDING share the value "onboarding".
     */
    String EVENTSTRATEGY_HWDATAMIGRATION = "hwdatamigration";
    //人员基本信息和任职经历离职
    String EVENTSTRATEGY_ERFILECHANGE = "erfilechange";
    /**
     *  operatetype的取值
     *  适用于人员资料表
     */
    String OP_ADDNEWERFILE = "addNewERFile";
    /**
     * These two values are camel-case, unlike most keys here, and equals compares them with case.
     */
    String OP_UPDATEERFILE = "updateERFile";
    //入职
    String OP_ONBOARDING = "onboarding";
    //调动
    String OP_TRANSFER = "transfer";
    //离职
    String OP_QUIT = "quit";
    //常规变动
    String OP_REGULAR = "regular";
    /**
     * 基础资料常量
     */
    //根节点固定id
    String NUMBER_1010 = "1010";
    /**
     * The NUMBER_* codes step by 10 from "1010" to "1190". All have four digits, so
     * String.compareTo orders them like numbers, for example "1100" sorts after "1040". That holds
     * only while the lengths match.
     */
    String NUMBER_1020 = "1020";
    String NUMBER_1030 = "1030";
    //系统预置起始ID
    String NUMBER_1040 = "1040";
    String NUMBER_1050 = "1050";
    String NUMBER_1060 = "1060";
    String NUMBER_1070 = "1070";
    String NUMBER_1080 = "1080";
    String NUMBER_1090 = "1090";
    String NUMBER_1100 = "1100";
    String NUMBER_1110 = "1110";
    String NUMBER_1120 = "1120";
    String NUMBER_1130 = "1130";
    //系统预置结束ID
    String NUMBER_1140 = "1140";
    //自定义起始ID
    String NUMBER_1150 = "1150";
    /**
     * Going by the comments above, "1150" through "1190" form the custom range.
     */
    String NUMBER_1160 = "1160";
    String NUMBER_1170 = "1170";
    String NUMBER_1180 = "1180";
    String NUMBER_1190 = "1190";

    /**
     * image类型key值。
     */
    String KEY_IMG_CREATOR_ID = "creatorid";
    /**
     * KEY_IMG_* are map keys. KEY_IMG_URL and KEY_IMG_URLS_KEY are both "url", so they address the
     * same entry.
     */
    String KEY_IMG_CREATE_TIME = "createtime";
    String KEY_IMG_URL = "url";
    String KEY_IMG_ENTITIY_ID = "entityid";
    String KEY_IMG_BILL_NO = "billno";
    String KEY_IMG_ATTM_KEY = "attmkey";
    //多图类型时，各张图片的图片链接
    String  KEY_IMG_URLS_KEY   = "url";

    /**
     * 常用的按钮key值。
     */
    String KEY_BTN_SAVE = "btnsave";
    /**
     * The same button keys, with the same values, appear in HRDataBaseEditConst.
     */
    String KEY_BTN_CANCEL = "btncancel";
    String KEY_BTN_CLOSE = "btnclose";

    //全角括号
    String LEFT_BRACKET="（";
    /**
     * These are the full-width brackets, not ASCII "(" and ")", so a search for one does not match
     * the other.
     */
    String RIGHT_BRACKET="）";
    
    /**
     * 用户使用设备类型
     */
    String INPUTDEVICETYPE_PC = "PC";  
    String INPUTDEVICETYPE_MOBILE = "MOBILE";
    String INPUTDEVICETYPE_OTHERS = "OTHERS";

    /**
     * 工作制规则、人员默认映像、人员身份
     */
    String WORKLIFE_RULE_LAST="1";//1-最后工作制规则
    String WORKLIFE_RULE_FIRST="2";//2-最早工作制规则
    String WORKLIFE_RULE_TOTAL="3";//3-总和工作制规则

    /**
     * DEFAULT_PROTRAIT has the same path as DEFAULT_IMAGE.
     */
    String DEFAULT_PROTRAIT = "/images/pc/emotion/default_person_82_82.png";//默认中性人员头像

    //生效版本标识字段
    String MASTERID = "masterid";

    //人员身份事件状态
    String EVENT_STATUS_EFFECTED = "0";//0-已生效
    /**
     * Here "0" means effected and "1" pending. HRBaseEventConstants maps "0" to waiting and "1" to
     * effective, so a value must be read with the interface that wrote it. The codes "-1", "-2"
     * and "2" mean the same in both.
     */
    String EVENT_STATUS_EFFECTING = "1";//1-待生效
    String EVENT_STATUS_INVALID = "2";//2-已失效
    String EVENT_STATUS_DISCARD = "-1";//-1-已废弃
    String EVENT_STATUS_DELETE = "-2";//-2-已删除


    
 /**
     * appId
     */
    String APPID_HAOS = "W11R1282DJK";//单页里全息图标 组织展示和组织编辑
    /**
     * The app ids are opaque strings, compared exactly as written.
     */
    String APPID_HBOM = "14GH=AK7SK2N";//组织架构
    String APPID_HBSS = "XYRL3+A8Z+Z";//人员信息
    String APPID_HRPTMC = "2VKJ94YEM7AU";//中心管理
    String APPID_HEO = "198LGT61FE1D";//入职服务
    String APPID_HERS = "1830FD9OF/PY";//人员基本信息提及核心
    String APPID_HJMS = "YJ77I0+4B7J";//调动服务
    String APPID_HCLS = "/UHHATA9CLWU";//离职服务
    String APPID_HPBS = "0MKMDD=Z19GD";//人员信息主档
    String APPID_HRCS = "15NPDX/GJFOO";//智能推荐中心

    //开关字符常量
    String STR_TRUE = "true";
    /**
     * These match Boolean.toString output, so Boolean.parseBoolean(STR_TRUE) returns true.
     */
    String STR_FALSE = "false";

    /**
     * 行政组织页面编码
     */
    String PAGE_ADMINORG = "haos_adminorghr";
    String PAGE_ADMINORG_STRUCT = "haos_adminorgstruct";
    String FIELD_PARENTADMINORG = "parentorg";
    /**
     * 组织团队页面
     */
    String PAGE_ORGTEAM = "haos_adminorgteam";
    String PAGE_ORGTEAM_STRUCT = "haos_adminorgstructure";
    String PAGE_CUSTOM_ORGTEAM_STRUCT = "haos_customotstruct";
    //组织团队对应结构节点的id
    String FIELD_PARENTORGTEAM = "parentorgteam";
    //组织团队结构树相关字段
    String FIELD_STRUCTNUMBER = "structnumber";
    String FIELD_STRUCTLONGNUMBER= "structlongnumber";
    String FIELD_ISCURRENTVERSION= "iscurrentversion";
    String FIELD_ORG_TYPE= "orgtype";
    String BIZAPPID="bizappid";

     /**
     *审批状态
     */
    //明细字段状态
    String BILL_STATUS="bill@#$status";
    /**
     * This key is distinct from BILLSTATUS ("billstatus").
     */
    String BAR_AUDIT="bar_audit";
    String BAR_UNAUDIT="bar_unaudit";

    /** 模块 -- begin --*/
    String MODULE_ID_HBP_BUSINESS = "hrmp-hbp-business";
    String MODULE_ID_HBP_COMMON = "hrmp-hbp-common";
    /** 模块 -- end --*/

    /**
     * 常用集合类型设置初始化容量
     */
    int INITCAPACITY_ARRAYLIST = 10;
    /**
     * These match the JDK default capacities. A HashMap created with 16 resizes after 12 entries
     * at the default 0.75 load factor, since 16 × 0.75 = 12.
     */
    int INITCAPACITY_HASHMAP = 16;
    int INITCAPACITY_HSAHSET = 16;
    int INITCAPACITY_HASHTABLE = 11;
    /**
     * 事务队列执行结果状态
    */
    String HANDLE_STATUS_SUCCESS = "1";
    /**
     * Result codes: "1" for success, "2" for partial failure, "3" for failure.
     */
    String HANDLE_STATUS_PART_FAILURE = "2";
    String HANDLE_STATUS_FAILURE = "3";

    /**获取多选基础资料表多语言字段名*/
	public final static String MUL_BASEDATA_ID = "fbasedataid_id";

    /**
     * 智能识别描述信息
     */
    String DESCRIPTION = "description";

    /**
     * 镜像版本软件厂商标识
     */
    String ISV_KD = "kingdee";


    /**
     * 模型选择上一步，下一步，无切换逻辑
     */
    String UE_PARAM = "ue_param";
    /**
     * 模型选择上一步，下一步，告知用户，不兼容的模型
     */
    String DISABLE_CONTROL_TITLE = "disable_control_title";

    /**
     * 基础资料模版id数组
     */
    String[] templateDlg =  { "hbp_bd_orgtpl_dlg", "hbp_bd_tpl_dlg",
        "hbp_bd_grouporgtpl_dlg", "hbp_bd_grouptpl_dlg",
        "hbp_bd_treeorgtpl_dlg", "hbp_bd_treetpl_dlg","hbp_bd_originaldlgtpl"};

    /**
     * Both template arrays have seven entries but do not line up by index. templateDlg[0] is
     * "hbp_bd_orgtpl_dlg", while "hbp_bd_orgtpl_all" is templateTpl[1] because templateTpl starts
     * with "hbp_bd_orgrp_tpl".
     */
    String[] templateTpl =  { "hbp_bd_orgrp_tpl","hbp_bd_orgtpl_all", "hbp_bd_tpl_all",
        "hbp_bd_grouporgtpl_all","hbp_bd_grouptpl_all",
        "hbp_bd_treeorgtpl_all", "hbp_bd_treetpl_all"};


}
