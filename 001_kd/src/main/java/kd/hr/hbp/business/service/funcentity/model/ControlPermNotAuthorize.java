/*
 * Holds five kinds of unauthorized data-permission results, one per scope: entity numbers, app
 * ids, entities per app, permission items per entity, and permission items per entity within an
 * app. The constructor keeps the given collections and the getters hand back those same
 * references, so a caller that changes a returned set or map changes this model.
 */
package kd.hr.hbp.business.service.funcentity.model;

import java.util.Map;
import java.util.Set;

/**
 * 管控数据权限未授权模型
 *
 */
public class ControlPermNotAuthorize {
    /**
     * 全局实体未授权
     */
    private final Set<String> notAuthEntityNumbers;
    /**
     * 全局应用未授权
     */
    private final Set<String> notAuthAppIds;
    /**
     * 应用实体未授权
     */
    private final Map<String, Set<String>> notAuthAppEntities;
    /**
     * 全局实体权限未授权
     */
    private final Map<String ,Set<String>> notAuthEntityPerms;
    /**
     * 应用实体权限未授权
     */
    private final Map<String, Map<String, Set<String>>> notAuthAppEntityPerms;

    /**
     * No null checks or copies are made; a null argument is stored and later returned as null by
     * its getter.
     */
    public ControlPermNotAuthorize(Set<String> notAuthEntityNumbers, Set<String> notAuthAppIds,
                                   Map<String, Set<String>> notAuthAppEntities, Map<String,
            Set<String>> notAuthEntityPerms, Map<String, Map<String, Set<String>>> notAuthAppEntityPerms) {
        this.notAuthEntityNumbers = notAuthEntityNumbers;
        this.notAuthAppIds = notAuthAppIds;
        this.notAuthAppEntities = notAuthAppEntities;
        this.notAuthEntityPerms = notAuthEntityPerms;
        this.notAuthAppEntityPerms = notAuthAppEntityPerms;
    }

    public Set<String> getNotAuthEntityNumbers() {
        return notAuthEntityNumbers;
    }

    public Set<String> getNotAuthAppIds() {
        return notAuthAppIds;
    }

    public Map<String, Set<String>> getNotAuthAppEntities() {
        return notAuthAppEntities;
    }

    public Map<String, Set<String>> getNotAuthEntityPerms() {
        return notAuthEntityPerms;
    }

    public Map<String, Map<String, Set<String>>> getNotAuthAppEntityPerms() {
        return notAuthAppEntityPerms;
    }
}
