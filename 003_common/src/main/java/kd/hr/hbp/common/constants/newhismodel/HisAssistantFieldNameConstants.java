package kd.hr.hbp.common.constants.newhismodel;

/**
 * 历史数据模型辅助字段常量
 *
 */
public interface HisAssistantFieldNameConstants {
    /**
     * 比特位索引
     */
    String BIT_INDEX = "bitindex";

    /**
     * 源比特位索引
     */
    String SOURCE_BIT_INDEX = "srcindex";

    /**
     * 源数据
     */
    String SOURCE_DATA = "sourcedata";


}
