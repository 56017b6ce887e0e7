/*
 * Answers permission questions for a user, an app and an entity by delegating to
 * PermissionServiceHelper. Every getAllPermOrgs and hasSpecificPerm call passes the same fixed
 * "11" argument. Several overloads take the current user from RequestContext. The hasPerm and
 * hasPermByPermItemNum variants first resolve names to ids and then end in the four-argument
 * hasPerm. The app id comes from bos_formmeta, falling back to bos_devportal_unitrelform, and the
 * permission item id comes from perm_permitem; an unknown form or item throws KDBizException.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: 权限服务类
 */
@Deprecated
public class HRPermissionServiceHelper {

    /**
     * Resource project name used for the localized error texts.
     */
    private static final String HRMP_HBP_BUSINESS = "hrmp-hbp-business";

    /**
     * 判断指定用户是否有指定组织范围的指定实体数据的指定权限
     * @param userId
     * @param orgId
     * @param appId
     * @param entityNum
     * @param permItemId
     * @return
     */
    public static boolean hasPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        // An all-organization grant answers true for any orgId, so the list below is never
        // consulted in that case.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "11", appId, entityNum, permItemId);
        if (result.hasAllOrgPerm()) {
            return true;
        }

        List<Long> orgIds = result.getHasPermOrgs();
        // Otherwise the answer is whether orgId appears in the granted organization list.
        return orgIds.contains(orgId);
    }

    /**
     * 获取当前用户在某个应用内指定实体的查看权限组织范围
     * @param appId
     * @param entityNum
     * @return
     */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNum) {
        // The request context holds the user id as a string; a non-numeric value makes parseLong
        // throw NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // The permission item id is fixed here and not taken from the caller; the other view-range
        // methods use the same id.
        return PermissionServiceHelper.getAllPermOrgs(userId, "11", appId, entityNum, "47150e89000000ac");
    }

    /**
     * 获取当前实体在某个应用内下的查看权限数据范围
     * @param userId
     * @param appId
     * @param entityNum
     * @return
     */
    public static List<Long> getPermHROrgs(Long userId, String appId, String entityNum) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "11", appId, entityNum, "47150e89000000ac");
        if (result.hasAllOrgPerm()) {
            // An all-organization grant is expanded into the full organization list, so callers
            // receive explicit ids either way.
            return OrgUnitServiceHelper.getAllOrg("11");
        }

        return result.getHasPermOrgs();
    }

    /**
     * 获取当前实体在某个应用内下的查看权限数据范围  不需要传userId
     * @param appId
     * @param entityNum
     * @return
     */
    public static List<Long> getPermHROrgs(String appId, String entityNum) {
        // Same as the overload above, with the user taken from the request context.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, "11", appId, entityNum, "47150e89000000ac");
        if (result.hasAllOrgPerm()) {
            return OrgUnitServiceHelper.getAllOrg("11");
        }
        return result.getHasPermOrgs();
    }

    /**
     * 获取权限组织范围
     * @param userId
     * @param appId
     * @param entityId
     * @return
     */
    public static HasPermOrgResult getPermOrgs(Long userId, String appId, String entityId) {
        // Same call as getPermOrgs(appId, entityNum) but for a given user; entityId goes into the
        // position where the others pass an entity number.
        return PermissionServiceHelper.getAllPermOrgs(userId, "11", appId, entityId, "47150e89000000ac");
    }

    /**
     * 获取用户拥有权限的组织范围
     *
     * @param userId
     * @return
     */
    public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
        return PermissionServiceHelper.getUserHasPermOrgs(userId);
    }

    /**
     * 判断指定用户是否有对某一实体的特定组织范围特定功能的权限
     *
     * @param userId
     * @param entityNameStr
     * @param permItemNum
     * @return
     */
    public static boolean hasPermByPermItemNum(long userId, String entityNameStr, String permItemNum) {

        String bizAppId = "";
        // Resolves the entity number to its form record through the cache; an unknown number
        // throws with that number in the message.
        QFilter[] filters = {new QFilter("number", "=", entityNameStr)};
        DynamicObject formDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,bizappid",
                filters);
        if (formDyn == null) {
            throw new KDBizException(ResManager.loadKDString("%s页面不存在！",
                    "HRPermissionServiceHelper_0", HRMP_HBP_BUSINESS, new Object[]{entityNameStr}));
        }
        String formId = formDyn.getString("id");
        bizAppId = formDyn.getString("bizappid");
        // A form with no bizappid takes its app from the unit relation table instead.
        if (HRStringUtils.isEmpty(bizAppId)) {
            bizAppId = getAppIdByFormId(formId);
        }
        String permItemId = "";
        // The item number is translated to its id through perm_permitem; an unknown number throws
        // with that number in the message.
        QFilter[] permItemFilterArray = {new QFilter("number", "=", permItemNum)};
        DynamicObject permItemDyn = BusinessDataServiceHelper.loadSingleFromCache("perm_permitem", "id",
                permItemFilterArray);
        if (permItemDyn == null) {
            throw new KDBizException(ResManager.loadKDString("%s权限项不存在！",
                    "HRPermissionServiceHelper_1", HRMP_HBP_BUSINESS, new Object[]{permItemNum}));
        }
        permItemId = permItemDyn.getString("id");
        // The final check is made by the four-argument hasPerm.
        return hasPerm(userId, bizAppId, entityNameStr, permItemId);
    }

    /**
     * 判断指定用户是否有对某一实体的特定组织范围特定功能的权限
     *
     * @param userId
     * @param entityName
     * @param permItemId
     * @return
     */
    public static boolean hasPerm(long userId, String entityName, String permItemId) {

        String bizAppIdStr = "";
        // Same app resolution as hasPermByPermItemNum, but the caller already holds the permission
        // item id, so perm_permitem is not read.
        QFilter[] filterArray = {new QFilter("number", "=", entityName)};
        DynamicObject formDynamic = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "id,bizappid",
                filterArray);
        if (formDynamic == null) {
            throw new KDBizException(ResManager.loadKDString("%s页面不存在！",
                    "HRPermissionServiceHelper_0", HRMP_HBP_BUSINESS, new Object[]{entityName}));
        }
        String formId = formDynamic.getString("id");
        bizAppIdStr = formDynamic.getString("bizappid");
        if (HRStringUtils.isEmpty(bizAppIdStr)) {
            bizAppIdStr = getAppIdByFormId(formId);
        }

        return hasPerm(userId, bizAppIdStr, entityName, permItemId);
    }

    /**
     * 获取应用id
     *
     * @param formId
     * @return
     */
    private static String getAppIdByFormId(String formId) {
        // Reads the bizapp column of the unit relation row for the form; such a row must exist for
        // the form.
        QFilter[] filters = {new QFilter("form", "=", formId)};
        DynamicObject unitRelForm = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizapp",
                filters);
        return unitRelForm.getString("bizapp");
    }

    /**
     * 判断指定用户是否有对某一实体的特定组织范围指定应用内特定功能的权限
     * @param userId
     * @param appId
     * @param entityName
     * @param permItemNumber
     * @return
     */
    public static boolean hasPermByPermItemNum(long userId, String appId, String entityName, String permItemNumber) {
        String permItemId = "";
        // Unlike the three-argument overload, the app id comes from the caller, so bos_formmeta is
        // not read.
        QFilter[] permItemNumberFilters = {new QFilter("number", "=", permItemNumber)};
        DynamicObject permItemDynamic = BusinessDataServiceHelper.loadSingleFromCache("perm_permitem", "id",
                permItemNumberFilters);
        if (permItemDynamic == null) {
            throw new KDBizException(ResManager.loadKDString("%s权限项不存在！",
                    "HRPermissionServiceHelper_1", HRMP_HBP_BUSINESS, new Object[]{permItemNumber}));
        }
        permItemId = permItemDynamic.getString("id");
        return hasPerm(userId, appId, entityName, permItemId);
    }

    /**
     * 判断指定用户是否有对某一实体的特定组织范围指定应用内特定功能的权限
     * @param userId
     * @param appId
     * @param entityName
     * @param permItemId
     * @return
     */
    public static boolean hasPerm(long userId, String appId, String entityName, String permItemId) {
        // The id-resolving overloads above all end in this call.
        return PermissionServiceHelper.hasSpecificPerm(userId, "11", appId, entityName, permItemId);
    }

    /**
     * 判断当前用户是否有指定权限项的权限
     * @param appId
     * @param entityName
     * @param permItemId
     * @return
     */
    public static boolean hasPerm(String appId, String entityName, String permItemId) {
        // Calls PermissionServiceHelper directly rather than the overload above, using the user
        // from the request context.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.hasSpecificPerm(userId, "11", appId, entityName, permItemId);
    }


    /**
     * 获取表格数据过滤时所用的拥有权限的主业务组织
     *
     * @param entityName
     * @param appNumber
     * @return
     */
    public static List<Long> getMainOrgIds(String entityName, String appNumber) {
        // The entity type is read from the metadata cache by name, and that name is passed again
        // alongside it.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityName);

        return PermissionFilterUtil.getMainOrgIds(mainType, entityName, appNumber);
    }
}
