/*
 * Forwards HR permission queries and role assignment changes through HRMServiceHelper to the hrcs
 * app, casting each returned object to the expected result type. The six organization and team
 * lookups all call IHRCSBizDataPermissionService with the same five arguments in this order: user,
 * app, entity, business app and permission item. They differ only in the remote method name and
 * result type. The two role methods go to IHRCSPermManageService instead. The four organization
 * lookups are static, while the team and role methods are instance methods, so callers need an
 * instance to use them.
 */
package kd.hr.hbp.business.openservicehelper.permission;

import java.util.Date;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.sdk.annotation.SdkService;

/**
 * hr权限相关的模块，对外组件和服务
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "权限服务")
public class HRPermissionServiceHelper {
    private static final String PERM_SERVICE_APP = "hrcs";
    private static final String PERM_SERVICE_NAME = "IHRCSBizDataPermissionService";

    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(Long userId, String appId, String entityNumber, String bizAppId, String permItemId) {
        // The result is cast to AuthorizedOrgResult, so a different returned type throws
        // ClassCastException here.
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet", new Object[]{userId, appId, entityNumber, bizAppId, permItemId});
    }

    public static AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber, String bizAppId, String permItemId) {
        return (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7", new Object[]{userId, appId, entityNumber, bizAppId, permItemId});
    }

    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsWithSub(Long userId, String appId, String entityNumber, String bizAppId, String permItemId) {
        // The WithSub variants return AuthorizedOrgResultWithSub instead, cast the same way.
        return (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsWithSub", new Object[]{userId, appId, entityNumber, bizAppId, permItemId});
    }

    public static AuthorizedOrgResultWithSub getAuthorizedAdminOrgsF7WithSubInfo(Long userId, String appId, String entityNumber, String bizAppId, String permItemId) {
        return (AuthorizedOrgResultWithSub) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7WithSubInfo", new Object[]{userId, appId, entityNumber, bizAppId, permItemId});
    }

    public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String bizAppId, String permItemId) {
        return (AuthorizedOrgTeamResult)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeams", new Object[]{userId, appId, entityNumber, bizAppId, permItemId});
    }

    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNumber, String bizAppId, String permItemId) {
        return (AuthorizedOrgTeamResult)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedOrgTeamsF7", new Object[]{userId, appId, entityNumber, bizAppId, permItemId});
    }

    public HrApiResponse userAssignRole(Long userId, String roleId, Date assignStartDate, Date assignEndDate, boolean isCustomData, Map<Long, UserBucaPermDataParam> customData, Long operatorId) {
        // Seven arguments are sent in this order: user, role, assignment start and end dates, the
        // custom-data flag, the per-key custom permission map and the operator id.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPermManageService", "userAssignRole", new Object[]{userId, roleId, assignStartDate, assignEndDate, isCustomData, customData, operatorId});
    }

    public HrApiResponse deleteUserRole(long userId, String roleId) {
        // userId is a primitive long here, so passing a null Long fails on unboxing at the call
        // site before any remote call.
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPermManageService", "deleteUserRole", new Object[]{userId, roleId});
    }
}
