package kd.hr.hbp.common.constants;

public interface HRMsgBaseConstants {
    String PAGE_MESSAGECENTER = "hrcs_msgcenter";
    /**
     * NUMBER and FIELD_NUMBER both hold "number". Several other pairs in this interface also
     * repeat a value under different names, for example FIELD_PARAMS, PARAMS and API_FIELD_PARAMS,
     * or FIELD_MSG_SUB_NO and FIELD_MSGSUB_NO. Changing one copy leaves the others unchanged.
     */
    String NUMBER = "number";// number
    String PAGE_MSGADMINSETTING = "hrcs_msgadminsetting";// 消息订阅后台设置

    /**
     * Message status is a single letter, and these two are the only values given here.
     */
    String MSG_STATUS_A = "A";// 业务消息-发布的消息：已开启
    String MSG_STATUS_B = "B";// 业务消息-发布的消息：已暂停

    /**
     * The queue names are full strings that must match queues configured elsewhere exactly. The
     * spelling of "hrdefalult_queue" is part of that value, so do not correct it here alone.
     */
    String DEAFULTQUEUE = "kd.hr.service.message.hrdefalult_queue";// HR默认并发队列
    String SEQUENTIALQUEUE = "kd.hr.service.message.sequential_queue";// HR按顺序消费队列
    String SEQUENTIALQUEUE_M = "kd.hr.service.message.sequentialm_queue";// HR按顺序消费队列,免重试机制

    /**
     * GROUP_NUMBER, GROUP_SEQ and GROUP_COUNT travel together for ordered messages. A sequence
     * within a group is meaningful only alongside its group number.
     */
    String GROUP_NUMBER = "groupNumber";// 有序消息组号
    String GROUP_SEQ = "groupSeq";// 有序消息组内序号
    String GROUP_COUNT = "groupCount";// 有序消息组数
    String MSG_NUMBER = "msgNumber";// 事件编码
    String MSG_TITLE = "msgTitle";// 消息标题
    String MSG_DESC = "msgDesc";// 消息描述
    String ACTION_ID = "actionId";// 操作id
    String MSG_TAG = "msgTag";// 消息标签
    String SENDER_ID = "senderId";// 发送人(生产者)
    String SEND_TIME = "sendTime";// 发送时间
    String PARAMS = "params";// 参数
    String MSG_PUB_NO = "msgPubNo";// 发布编码
    String MSG_PRO_BO = "msgProBo";// 业务对象
    String MSG_CLOUD = "msgCloud";// 订阅方所属云
    String MSG_APP = "msgApp";// 订阅方所属应用
    String MSG_BUSINESS_TYPE = "msgBusinessType";// 业务类型
    String MSG_PUB_ER = "pubEr";// 发布人
    String SUB_INFO_LIST = "subInfoList";// 订阅信息

    String FIELD_NUMBER = "number";// 编号
    String FIELD_NAME = "name";// 名称
    String FIELD_INDEX = "index";// 序号
    String FIELD_STATUS = "status";// 状态
    String FIELD_ENABLE = "enable";// 是否开启
    String FIELD_IS_SYS_PRE_SET = "issyspreset";// 是否系统预置
    String FIELD_MSG_CLOUD = "msgcloud";// 消息云
    String FIELD_MSG_APP = "msgapp";// 消息应用
    String FIELD_MSG_BUSINESS_TYPE = "msgbusinesstype";// 业务类型
    String FIELD_MSG_ACTION = "msgaction";// 操作类型
    String FIELD_SENDER = "sender";// 发送人
    String FIELD_SEND_TIME = "sendtime";// 发送时间
    String FIELD_MSG_CONTENT = "msgcontent";// 消息内容
    String FIELD_RETRY_TIMES = "retrytimes";// 重试次数
    String FIELD_MSG_CENTER_BO = "msgcenterbo";// 业务对象标识（消费方业务对象）
    String FIELD_MSG_BO = "msgbo";// 业务对象标识（发布方业务对象）
    String FIELD_MSG_SUB_NO = "msgsubno";// 订阅对象标识
    String FIELD_ENTRYENTITY = "entryentity";// 分录
    String FIELD_MSG_PUBLISHER = "msgpublisher";// 发布端
    String FIELD_CONSUMER = "consumer";// 消费方
    String FIELD_SUBSCRIBE = "subscribe";// 订阅表
    String FIELD_REC_STATUS = "recstatus";// 处理结果
    String FIELD_REC_MESSAGE = "recmessage";// 处理失败信息
    /**
     * Text stored in recmessage should be cut to at most 500 characters before saving.
     */
    int FIELD_REC_MESSAGE_MAX_LENGTH = 500;// 处理失败信息最大长度

    String FIELD_CONSUMER_STATUS = "consumerstatus";// 消费端状态
    String FIELD_HANDLE_STATUS = "handlestatus";// 终端处理状态
    /**
     * The ".id" suffix addresses the id property of the msgpublisher reference, as with
     * CONSUMERCLOUD_ID, CONSUMERAPP_ID and API_SOURCE_ID.
     */
    String FIELD_MSG_PUBLISHER_ID = "msgpublisher.id";// 发布端ID
    String FIELD_ENTRYFIELD_1 = "entryfield1";// 发布端ID分录字段（临时字段）

    String FIELD_MSG_DESCRIPTION = "msgdescription";// 消息体

    String FIELD_ISNONORIGINAL = "isnonoriginal";// 是否非原始策略

    /**
     * The constant name splits "NUMBER" oddly, but the key string itself is consumerCloudNumber.
     */
    String CONSUMER_CLOUDNU_MBER = "consumerCloudNumber";// 业务消息消费端表单云的number
    String CONSUMER_APP_NUMBER = "consumerAppNumber";// 业务消息消费端表单应用的number
    String MSG_CENTER_ID = "msgCenterId";// 业务消息订阅中心标识
    String BUSINESS_TYPE_ID = "businessTypeId";// 业务消息业务项请求参数
    String CONSUME_MSG = "consumeMsg";// TCC锁业务消息消费端获取的消息
    String CONSUMERCLOUD_ID = "consumercloud.id";// 消费端云的ID
    String CONSUMERAPP_ID = "consumerapp.id";// 消费端应用的ID

    // 订阅设置
    String FIELD_ID = "id";// id
    String FIELD_ACTION_CLOUD = "actioncloud";// 操作应用所属云
    String FIELD_ACTION_APP = "actionapp";// 操作应用所属应用
    String FIELD_PUBLISH_BD = "publishbd";// 发布单据号
    String FIELD_ACTION_TYPE = "actiontype";// 操作类型
    String FIELD_ACTION = "action";// 操作
    String FIELD_MSG_TAG = "msgtag";// 消息分组
    String FIELD_MSG_PRO_BO = "msgprobo";// 消息业务对象
    String FIELD_PUB_ER = "puber";// 发布人
    String FIELD_PUB_STATUS = "pubstatus";// 发布状态
    String FIELD_PUBLISH_DATE = "publishdate";// 发布时间
    String FIELD_SUB_BUS_FIELD = "subbusfield";// 订阅单据字段
    String FIELD_IS_SUBSCRIBE = "issubscribe";// 是否需要订阅
    String FIELD_MSG_PUB_NO = "msgpubno";// 消息编号
    String FIELD_API_ENTRY_ENTITY = "apientryentity";// 消息Api分录
    String FIELD_API_TYPE = "apitype";// Api类型
    String FIELD_API_SOURCE = "apisource";// Api来源
    String FIELD_API_NUMBER = "apinumber";// ApiNumber
    String FIELD_API_NAME = "apiname";// Api名称
    String FIELD_API_SERVICE = "apiservice";// ApiServiceId
    String FIELD_API_METHOD = "apimethod";// ApiMethodName
    String FIELD_API_DESCRIPTION = "apidescription";// Api描述
    String FIELD_PARAMS = "params";// Api参数
    String FIELD_API_ENABLE = "apienable";// 是否启用api订阅
    String FIELD_API_PUB_STATUS = "apipubstatus";// Api提供方状态
    String FIELD_API_API_PUB_CLOUD = "apipubcloud";// Api提供方云
    String FIELD_API_API_PUB_APP = "apipubapp";// Api提供方应用
    String FIELD_API_IS_SYS_SET = "issysset";// 是否是系统预置api
    String FIELD_API_SUB_STATUS = "apisubstatus";// api订阅状态

    // 消息订阅表单
    String FIELD_MSGSUB_NO = "msgsubno";// 订阅编码
    String FIELD_CONSUMER_CLOUD = "consumercloud";// 消费端所属云
    String FIELD_CONSUMER_APP = "consumerapp";// 消费端所属应用
    String FIELD_SUBSCRIBEBD = "subscribebd";// 订阅单据号
    String FIELD_CONSUMER_SERVICE = "consumerservice";// 消费端实现类
    String FIELD_CONSUMER_METHOD = "consumermethod";// 消费端方法
    String FIELD_SUBER = "suber";// 订阅人
    String FIELD_MSGPUBLISHER = "msgpublisher";// 消息发布方订阅记录ID
    String FIELD_DESCRIPTION = "description";// 描述
    String FIELD_SUB_STATUS = "substatus";// 订阅状态
    String FIELD_IS_NONORIGINAL = "isnonoriginal";// 是否非原始策略
    String FIELD_SUB_TIME = "subtime";// 订阅时间
    String FIELD_MSG_ACTION_TYPE = "msgactiontype";// 业务消息操作业务类型

    String MSG_PUBLISHER = "msgpublisher";// 业务消息发布方（原始消息）
    String API_ENTRY_ENTITY = "apientryentity";// 业务消息发布Api
    String PUB_API = "pubapi";// 业务消息订阅的Api
    String IS_SYS_SET = "issysset";// 是否是系统预置
    String PUBLISH_DATE = "publishdate";// 发布时间
    String API_PUBER_DATE = "apipuberdate";// 发布时间
    String API_ENABLE = "apienable";// 是否启用
    String API_PUB_STATUS = "apipubstatus";// 状态
    String API_NUMBER = "apinumber";// 编码
    String API_NAME = "apiname";// 名称
    String API_DESCRIPTION = "apidescription";// 描述
    String API_SERVICE = "apiservice";// 实现类
    String API_METHOD = "apimethod";// 方法
    String API_PUB_CLOUD = "apipubcloud";// 所属云
    String API_PUB_APP = "apipubapp";// 所属应用
    String INPUT_PARAM = "inputparam";// 获取入参分录
    String OUT_PUT_TYPE = "outputtype";// 返回参数类型
    String OUT_PUT_PARAM = "outputparam";// 返回值结构
    String API_TYPE = "apitype";// api类型
    String API_SOURCE = "apisource";// api来源
    /**
     * This key uses a dotted path, unlike API_SOURCE, which names the reference field itself.
     */
    String API_SOURCE_ID = "apisource.id";// api来源ID
    String API_SUB_STATUS = "apisubstatus";// api订阅状态
    String TYPE = "type";// Api参数入参类型
    /**
     * TYPE_COMMON is a value of the field named by TYPE. API_TYPE_DEFINE is a value of API_TYPE.
     * They are separate fields, so do not compare them against each other.
     */
    String TYPE_COMMON = "1";// Api参数入参类型：普通
    String API_TYPE_DEFINE = "2";// Api类型：自定义api
    String PARAM = "param";// 入参参数名称
    String INPUT_API_FIELD_KEY = "inputfieldkey";// 入参字段key
    String INPUT_API_FIELD_NAME = "inputfieldname";// 入参字段名称
    String INPUT_API_FIELD_TYPE = "inputfieldtype";// 入参字段类型
    String INPUT_API_FIELD_DESC = "inputfielddesc";// 入参字段描述
    String INPUT_API_FIELD_DEFAULT = "inputfielddefault";// 入参字段默认值
    String OUTPUT_API_FIELD_KEY = "outputfieldkey";// 返回值字段
    String OUTPUT_API_FIELD_NAME = "outputfieldname";// 返回值字段名称
    String OUTPUT_API_FIELD_TYPE = "outputfieldtype";// 返回值字段类型
    String OUTPUT_API_FIELD_DESC = "outputfielddesc";// 返回值字段描述

    /**
     * The API_FIELD_* keys use camelCase, while the FIELD_* keys for the same concepts are lower
     * case. The two sets are not interchangeable.
     */
    String API_FIELD_ID = "id";// id
    String API_FIELD_NAME = "name";// 名称
    String API_FIELD_ACTION_CLOUD = "actionCloud";// 业务操作云
    String API_FIELD_ACTION_APP = "actionApp";// 业务操作应用
    String API_FIELD_PUBLISH_BD = "publishBd";// 发布单据号
    String API_FIELD_ACTION_TYPE = "actionType";// 业务消息操作业务类型
    String API_FIELD_ACTION = "action";// 业务操作
    String API_FIELD_MSG_TAG = "msgTag";// 业务消息标签
    String API_FIELD_MSG_PRO_BO = "msgProBo";// 业务消息业务对象
    String API_FIELD_PUB_ER = "pubEr";// 发布人
    String API_FIELD_PUB_STATUS = "pubStatus";// 发送状态
    String API_FIELD_PUBLISH_DATE = "publishDate";// 发布时间
    String API_FIELD_SUB_BUS_FIELD = "subBusField";// 订阅单据号
    String API_FIELD_IS_SUBSCRIBE = "isSubscribe";// 是否可订阅

    String API_FIELD_DESCRIPTION = "description";// 描述
    String API_FIELD_API_ENTRY_ENTITY = "apiEntryEntity";// Api分录
    String API_FIELD_API_TYPE = "apiType";// Api类型
    String API_FIELD_API_SOURCE = "apiSource";// Api来源
    String API_FIELD_API_NUMBER = "apiNumber";// Api编号
    String API_FIELD_API_NAME = "apiName";// api名称
    String API_FIELD_API_SERVICE = "apiService";// api服务
    String API_FIELD_API_METHOD = "apiMethod";// api方法
    String API_FIELD_API_DESCRIPTION = "apiDescription";// api描述
    String API_FIELD_PARAMS = "params";// api参数
    String API_FIELD_API_ENABLE = "apiEnable";// api是否启用
    String API_FIELD_API_PUB_STATUS = "apiPubStatus";// api状态
    String API_FIELD_API_API_PUB_CLOUD = "apiPubCloud";// api提供方云
    String API_FIELD_API_API_PUB_APP = "apiPubApp";// api提供方应用
    String API_FIELD_API_SUB_STATUS = "apiSubStatus";// api订阅状态

    // 消息订阅API取数
    String MSG_SUB_NO = "msgSubNo";// 订阅编码
    String CONSUMER_CLOUD_ID = "consumerCloudId";// 消费端所属云id
    String CONSUMER_APP_ID = "consumerAppId";// 消费端所属应用id
    String CONSUMER_SERVICE = "consumerService";// 消费端实现类
    String CONSUMER_METHOD = "consumerMethod";// 消费端方法
    /**
     * The key string reads "subscribeDdId" and does not match the constant's name, so code that
     * builds this key must use the value.
     */
    String SUBSCRIBE_BD = "subscribeDdId";// 订阅单据号ID
    String SUBER = "suberId";// 订阅人ID
    String SUB_STATUS = "subStatus";// 订阅状态
    String MSG_PUBLISHER_ID = "msgPublisherId";// 消息发布方
    String MSG_PUBLISHER_NO = "msgPublisherNo";// 消息发布方编码
    String IS_NONORIGINAL = "isNonoriginal";// 是否非原始策略
}
