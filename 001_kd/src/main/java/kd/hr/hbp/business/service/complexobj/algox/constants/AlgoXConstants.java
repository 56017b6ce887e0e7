package kd.hr.hbp.business.service.complexobj.algox.constants;

/**
 * @Description AlgoX常量
 */
public interface AlgoXConstants {
    /**
     * 关联实体别名左
     */
    String FIELD_ALIAS_PREFIX_LEFT = "left.";

    /**
     * 关联实体别名右
     */
    String FIELD_ALIAS_PREFIX_RIGHT = "right.";
}
