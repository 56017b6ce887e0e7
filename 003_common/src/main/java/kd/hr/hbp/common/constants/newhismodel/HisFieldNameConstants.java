package kd.hr.hbp.common.constants.newhismodel;

/**
 * 任职经历数据模型实体基本属性名称
 *
 */
public interface HisFieldNameConstants {
    /**
     * 业务对象ID
     */
    String BOID = "boid";

    /**
     * 有效开始日期
     */
    String EFF_START_DATE = "bsed";

    /**
     * 有效结束日期
     */
    String EFF_END_DATE = "bsled";

    /**
     * 实际有效开始日期
     */
    String REAL_EFF_START_DATE = "bred";

    /**
     * 实际有效结束日期
     */
    String REAL_EFF_END_DATE = "brled";

    /**
     * 实际生效归档日期
     */
    String REAL_EFF_ARCHIVE_DATE = "brfd";

    /**
     * 最初有效开始日期,记录人员首条任职数据的起始日期
     */
    String EFF_FIRST_BSED = "firstbsed";

    /**
     * 数据版本
     */
    String DATA_VERSION_STATUS = "datastatus";

    /**
     * 来源版本ID
     */
    String SOURCE_ID = "sourcevid";

    /**
     * 是否变更
     */
    String IS_MODIFY = "ismodify";

    /**
     * 变动起始日期,子流程变动生效日期
     */
    String PARAM_CHANGE_BSED = "changebsed";


    /**
     * 是否当前版本
     */
    String IS_CURRENT_VERSION = "iscurrentversion";

    /**
     * 有效标识-真
     */
    char STR_TRUE = '1';

    /**
     * 有效标识-假
     */
    char STR_FALSE = '0';

    /**
     * 最初有效开始日期
     */
    String FIRST_EFF_START_DATE = "firstbsed";

    /**
     * 业务事件分录
     */
    String EVENT_TABLE = "evententity";

    /**
     * 业务事件
     */
    String BUS_EVENT_ENTITY = "busevententity";
    /**
     * 历史事件
     */
    String HIS_EVENT_ENTITY = "hisevententity";

    /**
     * 事件类型
     */
    String EVENT_TYPE = "eventtype";

    /**
     * 事件执行方式
     */
    String EVENT_EXECUTE_WAY = "executeway";

    /**
     * 事件状态
     */
    String EVENT_STATUS = "status";


    /**
     * 事件批次类型
     */
    String EVENT_BATCH_TYPE = "eventbatchtype";

    /**
     * 取消事件字段
     */
    String CANCELED_EVENT_ID = "canceledeventid";

    /**
     * 事件操作人
     */
    String OPERATE_USER = "operateuser";

    /**
     * 事件操作日期
     */
    String OPERATE_DATE = "operatedate";

    /**
     * 来源实体
     */
    String SOURCE_ENTITY = "sourceentity";

    /**
     * 是否为业务事件前的数据
     */
    String IS_BUSI_EVENT_BO = "isbusinesseventbo";

    /**
     * 历史事件单据体实体
     */
    String EVENT = "event";

    /**
     * 事件批下的业务事件实体
     */
    String BUSI_EVENT = "busievent";

    /**
     * 事件变更前原始数据状态
     */
    String PRE_STATUS = "prestatus";

    /**
     * 事件变更前原始数据开始日期
     */
    String PRE_BSED = "prebsed";

    /**
     * 事件变更前原始数据结束日期
     */
    String PRE_BSLED = "prebsled";

    /**
     * 实体基本属性
     */
    String ENTITY = "entity.id";

    /**
     * 业务事件实体基本属性
     */
    String EVENT_ENTITY = "evententity.id";

    /**
     * 操作应用ID
     */
    String ACTION_APP = "actionapp.id";

    /**
     * 业务事件分录表
     */
    String FIELD_EVENT_ENTITY = "evententity";

    /**
     * 业务应用ID
     */
    String FIELD_BIZAPPID = "bizappid.id";

    /**
     * 变更描述
     */
    String CHANGEDESCRIPTION = "changedescription";

    /**
     * 分录标识
     */
    String ENTRY_BOID = "entryboid";

    /**
     * 历史版本字段
     */
    String HISVERSION = "hisversion";

    /**
     * 控制策略
     */
    String CTRLSTRATEGY = "ctrlstrategy";

    /**
     * 是否不打开默认超链接
     */
    String NOT_OPEN_DEFAULT_HYPERLINK = "notOpenDefaultHyperLink";

    /**
     * 页面状态字段
     */
    String PAGE_STATUS = "pageStatus";

    /**
     * 撤销按钮
     */
    String BTN_UN_AUDIT = "bar_unaudit";

    /**
     * 操作列表撤销按钮
     */
    String BTN_LIST_UN_AUDIT = "tblunaudit";

    /**
     * 数据版本来源
     */
    String VERSION_SOURCE = "versionsource";

    /**
     * 版本号字段
     */
    String BD_VERSION = "bdversion";

    /**
     * 版本编号字段
     */
    String BD_VERSION_NUMBER = "bdversionnum";

    /**
     * bd字段
     */
    String BD = "bd";

}
