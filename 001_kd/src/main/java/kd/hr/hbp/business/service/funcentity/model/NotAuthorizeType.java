package kd.hr.hbp.business.service.funcentity.model;

/**
 * 未授权类型
 *
 */
public interface NotAuthorizeType {
    /**
     * 实体未授权
     */
    String ENTITY = "1";
    /**
     * 应用未授权
     */
    String APP = "2";
    /**
     * 应用实体未授权
     */
    String APP_ENTITY = "3";
    /**
     * 实体权限子项未授权
     */
    String ENTITY_PERM_ITEM = "4";
    /**
     * 应用实体权限子项未授权
     */
    String APP_ENTITY_PERM_ITEM = "5";
}
