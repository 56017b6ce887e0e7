package kd.hr.hbp.common.constants.flow;

/**
 * <p>人力调度中心常量 </p>
 *
 */
public interface HRFlowConstants {

    /**
     * 流程锁key
     */
    String FLOW_LOCK_KEY = "hrmp_hbp_flow_lock_key_";

    /**
     * 流程实例化模板元数据
     */
    String META_NUMBER_HBP_HR_FLOW_INS_TPL = "hbp_hrflowins_tpl";

    /**
     * 作业实例化模板元数据
     */
    String META_NUMBER_HBP_HR_JOB_INS_TPL = "hbp_hrjobins_tpl";

    /**
     * 动态调用执行方法名称：执行
     */
    String JOB_MSERVICE_EXECUTE_SERVICE = "executeService";
    /**
     * 动态调用执行方法名称：查询
     */
    String JOB_MSERVICE_EXECUTE_QUERY = "query";
    /**
     * 解析参数
     */
    String PARAMS = "params";

    /**
     * 流程开始节点id
     */
    long FLOW_START = 0L;
    /**
     * 流程结束节点id
     */
    long FLOW_END = -1L;
    /**
     * 分录标识
     */
    String ENTRY_BOID = "entryboid";
    /**
     * 操作标识：流程图
     */
    String OP_SHOW_FLOW_CHART = "showflowchart";

    /**
     * 标准字段：id
     */
    String FIELD_ID = "id";
    /**
     * 标准字段：名称
     */
    String FIELD_NAME = "name";
    /**
     * 序号
     */
    String FIELD_SEQ = "seq";
    /**
     * 能力类型
     */
    String FIELD_CAPABILITY_TYPE = "capabilitytype";
    /**
     * 能力类型：服务
     */
    String VALUE_CAPABILITY_TYPE_SERVICE = "0";
    /**
     * 能力类型：插件
     */
    String VALUE_CAPABILITY_TYPE_PLUGIN = "1";
    /**
     * 服务/插件名称
     */
    String FIELD_SERVICE_OR_PLUGIN_NAME = "serviceorpluginname";
    /**
     * 操作标识：作业动作关联属性
     */
    String CONTROL_JOB_ACTION_AP = "jobactionap";
    /**
     * 操作标识：入参关联属性
     */
    String CONTROL_IN_PARAM_AP = "inparamap";
    /**
     * 能力应用编码：元数据
     */
    String FIELD_BIZ_APP = "bizapp";
    /**
     * 能力应用编码：应用中心
     */
    String FIELD_BIZ_CLOUD = "bizcloud";
    /**
     * 作业动作
     */
    String FIELD_JOB_ACTION = "jobaction";
    /**
     * 系统管理-能力
     */
    String FIELD_SYS_CAPABILITY = "syscapability";
    /**
     * 作业动作类型
     */
    String FIELD_ACTION_TYPE = "actiontype";
    /**
     * 作业动作类型：执行
     */
    String VALUE_ACTION_TYPE_EXECUTE = "execute";
    /**
     * 作业动作类型：重置
     */
    String VALUE_ACTION_TYPE_RESET = "reset";
    /**
     * 入参
     */
    String FIELD_IN_PARAM = "inparam";
    /**
     * 入参名称
     */
    String FIELD_IN_PARAM_NAME = "inparamname";
    /**
     * 入参描述
     */
    String FIELD_IN_PARAM_DESC = "inparamdesc";
    /**
     * 入参类型
     */
    String FIELD_IN_PARAM_TYPE = "inparamtype";
    /**
     * 入参型-业务对象
     */
    String FIELD_IN_PARAM_BIZ_OBJECT = "inparambizobject";
    /**
     * 入参型-业务对象：属性
     */
    String FIELD_IN_OBJECT_PROPERTY = "inobjectproperty";
    /**
     * 入参型-业务对象：属性名称
     */
    String FIELD_IN_OBJECT_PROPERTY_NAME = "inobjectpropertyname";
    /**
     * 是否必录
     */
    String FIELD_IN_IS_MUST = "inismust";
    /**
     * 是否必录：是
     */
    String VALUE_IN_IS_MUST_YES = "1";
    /**
     * 系统管理-入参
     */
    String FIELD_SYS_IN_PARAM_ENTRY_ID = "sysinparamentryid";
    /**
     * 默认值-我方参数名
     */
    String FIELD_DEFAULT_NAME = "defaultname";
    /**
     * 默认值
     */
    String FIELD_DEFAULT_VALUE = "defaultvalue";

    /**
     * 出参
     */
    String FIELD_OUT_PARAM = "outparam";
    /**
     * 出参名称
     */
    String FIELD_OUT_PARAM_NAME = "outparamname";
    /**
     * 出参描述
     */
    String FIELD_OUT_PARAM_DESC = "outparamdesc";
    /**
     * 出参类型
     */
    String FIELD_OUT_PARAM_TYPE = "outparamtype";
    /**
     * 出参类型-业务对象
     */
    String FIELD_OUT_PARAM_BIZ_OBJECT = "outparambizobject";
    /**
     * 系统管理-出参
     */
    String FIELD_SYS_OUT_PARAM_ENTRY_ID = "sysoutparamentryid";
    /**
     * 入参类型：实体
     */
    String VALUE_PARAM_TYPE_BIZ_OBJECT = "bizObject";
    /**
     * 入参类型：字符串
     */
    String VALUE_PARAM_TYPE_STRING = "string";
    /**
     * 入参类型：日期
     */
    String VALUE_PARAM_TYPE_DATE = "date";
    /**
     * 入参类型：枚举
     */
    String VALUE_PARAM_TYPE_ENUM = "enum";
    /**
     * 入参类型：数字
     */
    String VALUE_PARAM_TYPE_NUMBER = "number";
    /**
     * 入参类型：布尔
     */
    String VALUE_PARAM_TYPE_BOOLEAN = "boolean";

    /**
     * 作业状态
     */
    String FIELD_JOB_STATUS = "jobstatus";
    /**
     * 执行值
     */
    String FIELD_RUN_VALUE = "runvalue";
    /**
     * 展示值
     */
    String FIELD_DISPLAY_VALUE = "displayvalue";
    /**
     * 流程配置的id
     */
    String FIELD_SETTING_ID = "settingid";
    /**
     * 根流程实例的id
     */
    String FIELD_ROOT_JOB_FLOW_INS_ID = "rootjobflowinsid";
    /**
     * 当前流程实例的id
     */
    String FIELD_CUR_JOB_FLOW_INS_ID = "curjobflowinsid";
    /**
     * 开始时间
     */
    String FIELD_START_TIME = "starttime";
    /**
     * 结束时间
     */
    String FIELD_END_TIME = "endtime";
    /**
     * 错误信息
     */
    String FIELD_ERROR_MSG = "errormsg";
    /**
     * 错误信息多语
     */
    String FIELD_ERROR_MSG_TAG = "errormsg_tag";

    /**
     * 流程分录
     */
    String CONTROL_HR_FLOW_ENTRY_AP = "hrflowentryap";
    /**
     * 关联流程/作业分录
     */
    String FIELD_HR_FLOW_ENTRY = "hrflowentry";
    /**
     * 关联子流程
     */
    String FIELD_JOB_FLOW = "jobflow";
    /**
     * 关联作业
     */
    String FIELD_JOB = "job";
    /**
     * 类型
     */
    String FIELD_TYPE = "type";
    /**
     * 前序节点ID
     */
    String FIELD_FRONT_NODE_ENTRY_IDS = "frontnodeentryids";
    /**
     * 前序节点名称
     */
    String FIELD_FRONT_NODE_NAME = "frontnodename";
    /**
     * 值：开始节点
     */
    String VALUE_TYPE_START = "start";
    /**
     * 值：结束节点
     */
    String VALUE_TYPE_END = "end";
    /**
     * 值：作业
     */
    String VALUE_TYPE_JOB = "job";
    /**
     * 值：子流程
     */
    String VALUE_TYPE_JOB_FLOW = "jobflow";

    /**
     * 流程配置图服务入口
     */
    String FLOW_SETTING_CHART_SERVICE_PATH = "kd.hr.hbp.business.flow.chart.FlowSettingChartServiceImpl";
    /**
     * 流程实例-流程状态
     */
    String FIELD_FLOW_STATUS = "flowstatus";
    /**
     * 流程实例-作业流程
     */
    String FIELD_JOB_FLOW_INS = "jobflowins";
    /**
     * 流程实例-作业
     */
    String FIELD_JOB_INS = "jobins";

    /**
     * 流程实例流程图服务入口
     */
    String FLOW_INS_CHART_SERVICE_PATH = "kd.hr.hbp.business.flow.chart.FlowInsChartServiceImpl";


}
