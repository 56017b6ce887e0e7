package kd.hr.hbp.business.service.complexobj.algox.constants;

/**
 * @Description 缓存维度多表关联中主表维度去重数量最大值
 */
public interface DimCountConstants {
    /**
     * 使用ROWNUMBER优化去重的最小维度字段数量
     */
    int OPTIMIZE_DIM_COUNT = 50;

    /**
     * 维度去重数量
     */
    String META_NUMBER_DIM_COUNT = "hrptmc_dimcount";

    /**
     * 自定义配置表字段名称
     */
    interface MetaFieldName {
        /**
         * 实体编码
         */
        String TABLE_NAME = "tablename";

        /**
         * 字段编码
         */
        String FIELD_NAME = "fieldname";

        /**
         * 维度去重数量
         */
        String DIM_COUNT = "dimcount";
    }
}
