/*
 * Shared string constants for the function entity service: a name prefix, entity identifiers,
 * default row column aliases and entity property paths. The alias and property values repeat the
 * literals that FunctionEntityRowMeta uses as its field defaults and as its EntityFieldProperty
 * values.
 */
package kd.hr.hbp.business.service.funcentity.constants;

/**
 * 功能实体常量
 *
 */
public interface FunctionEntityConstants {
    String ALGO_PREFIX = "FunctionEntityService_";
    String ENTITY_BOS_ENTITY_OBJ = "bos_entityobject";
    String ENTITY_PERM_BIZ_OBJ_APP = "perm_bizobjapp";
    String ENTITY_HRCS_ENTITY_FORBID = "hrcs_entityforbid";
    String ENTITY_BOS_DEV_INDUSTRY = "bos_devp_industry";

    // 默认字段别名
    String DEFAULT_CLOUD_ID_ALIAS = "cloud_id";
    String DEFAULT_CLOUD_NAME_ALIAS = "cloud_name";
    String DEFAULT_CLOUD_INDEX_ALIAS = "cloud_index";
    String DEFAULT_APP_ID_ALIAS = "app_id";
    String DEFAULT_APP_NAME_ALIAS = "app_name";
    String DEFAULT_APP_INDUSTRY_NAME_ALIAS = "app_industry_name";
    String DEFAULT_ENTITY_ID_ALIAS = "entity_id";
    String DEFAULT_ENTITY_NUMBER_ALIAS = "entity_number";
    String DEFAULT_ENTITY_NAME_ALIAS = "entity_name";

    /**
     * Property paths on the entity; dotted forms such as bizappid.industry.name follow nested
     * references.
     */
    String FIELD_ID = "id";
    String FIELD_NUMBER = "number";
    String FIELD_NAME = "name";

    String FIELD_BIZ_APP_ID = "bizappid";
    String FIELD_BIZ_APP_ID_NAME = "bizappid.name";
    String FIELD_BIZ_APP_ID_INDUSTRY_NAME = "bizappid.industry.name";

    String PLUGIN_DY_ENTITY_ID_AND_APP_ID_SPLIT = "$$";
}
