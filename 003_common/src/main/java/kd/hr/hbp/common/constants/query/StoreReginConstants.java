/*
 * Names the Elasticsearch region used for entities with several attached tables.
 */
package kd.hr.hbp.common.constants.query;

public interface StoreReginConstants {
    // 多附表实体对应elasticsearch region
    public static final String MULTI_ENTITY_ES_REGION = "hr";
}
