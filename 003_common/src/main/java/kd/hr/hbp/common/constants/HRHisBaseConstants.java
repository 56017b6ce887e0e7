/*
 * Holds string keys and coded string values for versioned records: data-status and effect-status
 * codes, a last-version flag and other field keys, entity model types and entity type codes. All
 * codes here are Java Strings, not integers, so they must be compared with equals rather than ==.
 */
package kd.hr.hbp.common.constants;

public interface HRHisBaseConstants {
    String PAGE_HBSS_HISTORYREGISTER = "hbss_historyregister";
    String PAGE_HBSS_ORGBILLCHGEVENT = "haos_orgbillchgevent";
	/** 数据状态 */
	String FIELD_DATASTATUS = "datastatus";
	/**
	 * The first five data-status codes have the same values as the five EFFECTSTATUS codes below.
	 * SAVE "3" and DISCARDED "-3" exist only in the data-status set.
	 */
	String DATA_STATUS_SCHEDULEEFFECT = "0";
	String DATA_STATUS_EFFECTING = "1";
	String DATA_STATUS_INVALID = "2";
	String DATA_STATUS_DISCARD = "-1";
	String DATA_STATUS_DELETE = "-2";
	String DATA_STATUS_SAVE = "3";
	String DATA_STATUS_DISCARDED = "-3";
	
	String FIELD_BO = "bo";
	String FIELD_CE = "ce";
	String FIELD_DE = "de";

    String FIELD_LEE = "lee";
    String FIELD_LEEDT = "leedt";
    String FIELD_LME = "lme";
    String FIELD_LMEDT = "lmedt";

    /** 是否是最后版本 */
    String FIELD_ISLASTVERSION = "islastversion";
    
    String FIELD_BSED = "bsed";
    String FIELD_BSLED = "bsled";
    
    String FIELD_ISNEWBO = "isnewbo";
    
    String FIELD_EE = "ee";
	String FIELD_EEDT = "eedt";
	String FIELD_EFFECTSTATUS = "effectstatus";
	/** EFFECTSTATUS:schedule effect，状态：待生效 */
	String EFFECTSTATUS_SCHEDULEEFFECT = "0";
	/** EFFECTSTATUS_EFFECTING:effect，状态：已生效 */
	String EFFECTSTATUS_EFFECTING = "1";
	/** EFFECTSTATUS_INVALID:invalid，状态：已失效 */
	String EFFECTSTATUS_INVALID = "2";
	/** EFFECTSTATUS_DISCARD:discard */
	String EFFECTSTATUS_DISCARD = "-1";
	/** EFFECTSTATUS_DELETE:delete，状态：删除 */
	String EFFECTSTATUS_DELETE = "-2";
	
	/** 前端模型 */
	String ENTITYMODELTYPE_FRONT = "1";
	/** 后端模型 */
	String ENTITYMODELTYPE_BACK = "2";
	
	//haos 行政组织
	String ENTITY_TYPE_ADMINORG = "1010";
	
	//haos 职位
	String ENTITY_TYPE_POSITION = "1060";
	
}
