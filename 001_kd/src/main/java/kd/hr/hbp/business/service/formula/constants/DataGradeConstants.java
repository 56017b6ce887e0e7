/*
 * Names the data grade parameter and simulation entities and the map keys for a parameter's name
 * and description.
 */
package kd.hr.hbp.business.service.formula.constants;

public interface DataGradeConstants {
    /** 数据定级参数配置表 **/
    String HBP_DATAGRADEPARAM = "hbp_datagradeparam";

    /** 数据定级模拟计算表 **/
    String HBP_DGSIMULATECAL = "hbp_dgsimulatecal";

    /** MAP KEY:参数配置：参数名称 **/
    String MAP_KEY_PARAM_NAME = "paramName";

    /** MAP KEY:参数配置：参数描述 **/
    String MAP_KEY_PARAM_DESC = "paramDesc";

}
