/*
 * Names the map keys read from a rule-engine response, plus a few related values. The keys sit at
 * four levels: top-level (code, description, cost time, policy list), per-policy (id, number,
 * mode, rule, default and roster results), per-rule (design id, number, match results), and
 * per-field (field, entity type, field type, value). RuleEngineResponseUtils imports these
 * statically and looks entries up by them, so editing a string here changes which response entry
 * is read. Every field of an interface is implicitly public, static and final.
 */
package kd.hr.hbp.common.model.ruleengine;

/**
 * 规则引擎响应体常量值
 */
public interface RuleEngineRespConstants {

    /**
     * 执行流水
     */
    String PROPERTY_SERIAL_NUMBER = "serialNumber";

    /**
     * 响应码
     */
    String PROPERTY_RESP_CODE = "responseCode";

    /**
     * 响应消息
     */
    String PROPERTY_RESP_DESC = "responseDesc";

    /**
     * 执行起始时间
     */
    String PROPERTY_EXECUTE_START_TIME = "executeStartTime";

    /**
     * 执行耗时（毫秒）
     */
    String PROPERTY_EXECUTE_COST_TIME = "executeCostTime";

    /**
     * 错误提示信息
     */
    String PROPERTY_ERROR_MSG = "errorMsg";

    /**
     * 方案执行结果
     */
    String PROPERTY_POLICY_RESULTS = "policyResults";

    /**
     * 规则执行结果
     */
    String PROPERTY_RULE_RESULTS = "ruleResults";

    /**
     * 名册执行结果
     */
    String PROPERTY_ROSTER_RESULTS = "rosterResults";

    /**
     * 方案编码
     */
    String PROPERTY_POLICY_NUMBER = "policyNumber";

    /**
     * 方案id
     */
    String PROPERTY_POLICY_ID = "policyId";

    /**
     * 默认结果
     */
    String PROPERTY_DEFAULT_RESULTS = "defaultResults";

    /**
     * 匹配结果
     */
    String PROPERTY_MATCH_RESULTS = "matchResults";

    /**
     * 执行策略
     */
    String PROPERTY_POLICY_MODE = "policyMode";

    /**
     * 规则设计器ID
     */
    String PROPERTY_RULE_DESIGN_ID = "ruleDesignId";

    /**
     * 规则编码
     */
    String PROPERTY_RULE_NUMBER = "ruleNumber";

    /**
     * 规则结果字段
     */
    String PROPERTY_RESULT_FIELD = "field";

    /**
     * 规则结果实体类型
     */
    String PROPERTY_RESULT_ENTITY_TYPE = "entityType";

    /**
     * 规则结果字段类型
     */
    String PROPERTY_RESULT_FIELD_TYPE = "fieldType";

    /**
     * 规则结果值
     */
    String PROPERTY_RESULT_VALUE = "value";

    /**
     * 时间类型
     */
    String RETURN_TYPE_DATE = "date";

    /**
     * 动态实体
     */
    String RETURN_TYPE_DYNAMIC_OBJECT = "dynamicObject";

    /**
     * 批量调用接口方法上限
     */
    int MAX_BATCH_CALL_REQUEST_MAP_SIZE = 500;

    /**
     * 规则引擎应用：bree
     */
    String BIZ_APP_BREE = "bree";

    /**
     * 规则引擎应用：brm
     */
    String BIZ_APP_BRM = "brm";


    /**
     * Service name constants, declared beside the bree and brm app names; like every field here
     * they are implicitly public static final.
     */
    String SERVICE_BREE_RULE = "IBREERuleService";

    String SERVICE_BRM_POLICY = "IBRMPolicyService";
}
