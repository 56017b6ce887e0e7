/*
 * Holds the keys and codes used to build and show flow charts of bills: the form and control
 * identifiers, the custom parameter names passed to the chart page, node status and node type
 * codes, and the element names of the graph XML. The NODE_TYPE_ strings are the codes that
 * FlowChartTypeEnum wraps, so changing one also changes the code that enum returns. Two pairs
 * share a value: CUSTOM_BILL_ID and CLIENT_PARAM are both "billId", and NODE_VERTEX and NODE_ERTEX
 * are both 1, so a check on the value alone cannot tell either pair apart.
 */
package kd.hr.hbp.common.constants.flow;

/**
 * 流程图常量
 *
 */
public interface FlowChartConstants {

    /**
     * 单据流程图基础资料:hbp_flow_chart
     */
    String META_NUMBER_HBP_FLOW_CHART = "hbp_flow_chart";

    /**
     * 流程图控件的标识:flowdesigner
     */
    String CONTROL_FLOW_DESIGNER="flowdesigner";

    /**
     * 工作流实体标识:WorkflowModel
     */
    String WORK_FLOW_MODEL="WorkflowModel";

    /**
     * A method name kept as plain text, so it must match that method's spelling exactly, and the
     * compiler does not check it.
     */
    String CHART_SERVICE_METHOD_NAME="getFlowChartVo";

    /**
     * 客户端传递的单据id
     */
    String CUSTOM_BILL_ID="billId";

    /**
     * 是否采用获取FlowChartVo方法构建的FlowChartVo
     */
    String CUSTOM_IS_SERVICE_GET_VO="customIsServiceGetVo";

    /**
     * 作业FlowChartVo的Key
     */
    String CUSTOM_FLOW_CHART_VO_KEY="customFlowChartVoKey";

    /**
     * 流程服务所在路径
     */
    String CUSTOM_FLOW_SERVICE_PATH="customFlowServicePath";

    /**
     * 流程图DyId
     */
    String CUSTOM_FLOW_CHART_DY_ID="customFlowChartDyId";

    /**
     * 流程图元模型编码
     */
    String CUSTOM_FLOW_CHART_DY_META_NUMBER="customFlowChartDyMetaNumber";


    /**
     * 节点状态-未激活
     */
    String VALUE_NODE_STATUS_USE="USE";

    /**
     * 节点状态-执行中
     */
    String VALUE_NODE_STATUS_PROCESSING="PROCESSING";

    /**
     * 节点状态-执行完成
     */
    String VALUE_NODE_STATUS_TRAVERSED="TRAVERSED";

    /**
     * 节点状态-挂起
     */
    String VALUE_NODE_STATUS_HANGUP="HANGUP";

    /**
     * 图形的xml数据
     */
    String GRAPH_XML="graph_xml";

    /**
     * 开始事件
     */
    String NODE_TYPE_StartSignalEvent="StartSignalEvent";

    /**
     * 结束事件
     */
    String NODE_TYPE_EndNoneEvent="EndNoneEvent";

    //开始到结束的通用任务

    /**
     * 通用任务
     */
    String NODE_TYPE_UserTask="UserTask";

    /**
     * 审批任务
     */
    String NODE_TYPE_AuditTask="AuditTask";

    /**
     * 云之家任务
     */
    String NODE_TYPE_YunzhijiaTask="YunzhijiaTask";

    /**
     * 自动任务
     */
    String NODE_TYPE_AutoTask="AutoTask";

    /**
     * 通知任务
     */
    String NODE_TYPE_NotifyTask="NotifyTask";

    /**
     * 等待任务
     */
    String NODE_TYPE_WaitTask="WaitTask";

    /**
     *网关任务
     */
    String NODE_TYPE_InclusiveGateway="InclusiveGateway";

    /**
     * 调用子流程
     */
    String NODE_TYPE_CallActivity="CallActivity";


    /**
     * 图形的xml数据中父标签
     */
    String NODE_PARENT="node_1";

    /**
     * graph_xml的顶点类型
     */
    int NODE_VERTEX=1;

    /**
     * graph_xml的边类型
     */
    int NODE_ERTEX=1;

    /**
     * 线的类型
     */
    String TYPE_LINE="SequenceFlow";

    /**
     * 节点的类型
     */
    String TYPE_NODE="Diagram";

    /**
     * 流程图的业务主键id
     */
    String CLIENT_PARAM="billId";

}
