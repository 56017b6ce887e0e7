/*
 * Names the parameters passed with an operation: the bill and event entity numbers, the entity
 * type, and a fromservice flag whose value is the string "yes" or "no".
 */
package kd.hr.hbp.common.constants;

public interface HROperateServiceConstants {

    public static final String PARAM_BILL_ENTITY_NUMBER = "billentitynumber";
    public static final String PARAM_EVENT_ENTITY_NUMBER = "eventEntityNumber";
    
    // 操作时传入的参数
    public static final String PARAM_ENTITY_TYPE = "entitytype";
    // 是否为service调用
    public static final String PARAM_FROMSERVICE = "fromservice";
    //是
    public static final String FROMSERVICE_YES = "yes";
    //否
    public static final String FROMSERVICE_NO = "no";
    
}
