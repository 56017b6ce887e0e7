/*
 * Decides, before a form opens, whether the current user holds a license for it, and cancels the
 * open with a message when not. check resolves the entity type and app id, then skips the test for
 * anonymous-controlled entities opened by user "-1", for an isIgnoreLicense custom parameter, or
 * when the parent or grandparent page is a designer or preview form. It then maps the form to
 * license group ids through HRCertCommonHelper and passes if a group with a positive purchase
 * count and a readable number passes LicenseServiceHelper.checkGroup.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRCertCheckServiceHelper {

    private static final Log logger = LogFactory.getLog(HRCertCheckServiceHelper.class);

    public static void check(FormShowParameter showParameter, PreOpenFormEventArgs e) {
        // Resolved first because both the ignore check and the group lookup key on the entity
        // type.
        String entityTypeId = getEntityTypeId(showParameter);
        // 校验父页面参数，当配置忽略授权参数或者列表从内置表单弹出表单
        FormShowParameter parentShowParameter =
            SessionManager.getCurrent().getFormShowParameter(showParameter.getParentPageId());
        // isIgnoreLicense accepts a null parent and then checks only the anonymous rule and the
        // custom parameter.
        Boolean isIgnoreLicense = isIgnoreLicense(showParameter, parentShowParameter, entityTypeId);
        if (isIgnoreLicense) {
            return;
        }
        String appId = showParameter.getCheckRightAppId();
        String formId = showParameter.getFormId();
        // A blank appId is derived from the entity's form config; a given one is mapped to its app
        // id through AppMetadataCache.
        appId = getAppId(appId, entityTypeId);

        Set<Long> groupIdSet = new HashSet<>(16);
        // formId是移动表单时优先处理
        if (showParameter instanceof MobileBillShowParameter || showParameter instanceof MobileListShowParameter
            || showParameter instanceof MobileFormShowParameter) {
            groupIdSet = HRCertCommonHelper.getGroupIdSetByBizObjID(appId, formId);
        }

        if (groupIdSet.size() <= 0) {
            groupIdSet = HRCertCommonHelper.getGroupIdSetByBizObjID(appId, entityTypeId);
        }

        // 没有授权组中查找不需要授权
        if (groupIdSet.size() <= 0) {
            return;
        }
        Long userId = RequestContext.get().getCurrUserId();
        logger.info("HRCertCheckServiceHelper.check:userId={},,appId={},entityTypeId={},formId={}", userId, appId,
            entityTypeId, formId);
        boolean hasLicense = false;
        String groupNumber = null;

        // 校验授权组中的授权是否有许可
        for (Long groupId : groupIdSet) {
            int purchaseCount = HRCertCommonHelper.getPurchaseCount(String.valueOf(groupId));
            // 授权数大于0时，判断登陆人是否在许可中
            if (purchaseCount <= 0) {
                continue;
            }
            groupNumber = getGroupNumber(groupId);
            if (!HRStringUtils.isNotEmpty(groupNumber)) {
                // 授权组编码获取失败，则跳过该授权组
                continue;
            }
            LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkGroup(groupNumber);
            // One licensed group is enough: with groups A and B, a pass on A ends the loop before
            // B is checked.
            if (licenseCheckResult.getHasLicense()) {
                hasLicense = true;
                break;
            }
        }
        if (!hasLicense) {
            e.setCancel(true);
            // The message lists every mapped group, including those skipped in the loop.
            setCancelMessage(e, groupIdSet);
        }
    }

    private static String getGroupNumber(Long groupId) {
        QFilter groupNumberFilter = new QFilter("id", "=", groupId);
        QFilter[] filters = {groupNumberFilter};
        // Reads only the number field of the lic_group row with this id; null means no row was
        // found.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("lic_group", "number", filters);
        if (dynamicObject != null) {
            return dynamicObject.getString("number");
        }
        return null;
    }

    private static void setCancelMessage(PreOpenFormEventArgs e, Set<Long> groupIdSet) {
        // A single group puts its name in the message; several are joined with "/", e.g.
        // "GroupA/GroupB", in set iteration order.
        if (groupIdSet.size() == 1) {
            String groupName = HRCertCommonHelper.getGroupName(String.valueOf(groupIdSet.iterator().next()));
            e.setCancelMessage(String.format(
                ResManager.loadKDString("没有%1$s许可，请联系管理员。", "HRCertCheckServiceHelper_1", "hrmp-hbp-certmanager", new Object[0]),
                groupName));
        } else {
            List<String> groupNameList = new ArrayList<>(16);
            for (Long groupId : groupIdSet) {
                groupNameList.add(HRCertCommonHelper.getGroupName(String.valueOf(groupId)));
            }
            String[] groupNameArray = new String[groupNameList.size()];
            groupNameList.toArray(groupNameArray);
            String groupNames = Joiner.on("/").join(groupNameArray);
            e.setCancelMessage(String.format(
                ResManager.loadKDString("没有%1$s许可，请联系管理员。", "HRCertCheckServiceHelper_1", "hrmp-hbp-certmanager", new Object[0]),
                groupNames));
        }
    }

    private static Boolean isIgnoreLicense(FormShowParameter showParameter, FormShowParameter parentShowParameter,
        String entityTypeId) {
        PermissionControlType permControlType = EntityMetadataCache.getPermissionControlType(entityTypeId);
        // Both conditions are needed: the entity uses anonymous-user control and the current user
        // id is "-1".
        if (permControlType != null && permControlType.isAnonymousUserControl()
            && "-1".equalsIgnoreCase(RequestContext.get().getUserId())) {
            logger.info("checkLicenseRight perm return");
            return true;
        }
        Object param = showParameter.getCustomParam("isIgnoreLicense");
        // Ignored when the custom parameter is the String "true" or Boolean true.
        Boolean isIgnoreLicense = isIgnoreByParam(param);
        if (isIgnoreLicense) {
            return true;
        }
        if (isIgnoreByParent(parentShowParameter)) {
            return true;
        }
        // The parent's parent is checked too, so two levels up are covered; higher ancestors are
        // not.
        if (parentShowParameter != null) {
            parentShowParameter =
                SessionManager.getCurrent().getFormShowParameter(parentShowParameter.getParentPageId());
            if (isIgnoreByParent(parentShowParameter)) {
                return true;
            }
        }
        return false;
    }

    private static Boolean isIgnoreByParent(FormShowParameter parentShowParameter) {
        if (parentShowParameter != null) {
            String parentFormId = parentShowParameter.getFormId();
            // Design and preview pages; a form opened from one of these skips the license check.
            if ("ide_formdesigner".equals(parentFormId) || "bos_devp_pagepreview".equals(parentFormId)
                || "bos_devportal_bizpagelist".equals(parentFormId) || "bos_mobilepreview".equals(parentFormId)
                || "bos_devpn_formdesign".equals(parentFormId) || "devpn_formpreview".equals(parentFormId)) {
                return true;
            }
        }
        return false;
    }

    private static Boolean isIgnoreByParam(Object param) {
        // Any other type, including null, gives false; the String comparison is case-sensitive.
        Boolean isIgnoreLicense = false;
        if (param instanceof String) {
            isIgnoreLicense = "true".equals(param);
        }
        if (param instanceof Boolean) {
            isIgnoreLicense = (Boolean)param;
        }
        return isIgnoreLicense;
    }

    private static String getEntityTypeId(FormShowParameter showParameter) {
        String entityTypeId;
        // Lists use the entity type of their bill form when one is set, otherwise their own form
        // id; bill and mobile forms read it from their form config; anything else uses the form
        // id.
        if (showParameter instanceof ListShowParameter) {
            String formId = ((ListShowParameter)showParameter).getBillFormId();
            if (StringUtils.isBlank(formId)) {
                entityTypeId = showParameter.getFormId();
            } else {
                entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
            }
        } else if (showParameter instanceof BillShowParameter || showParameter instanceof MobileFormShowParameter) {
            entityTypeId = showParameter.getFormConfig().getEntityTypeId();
        } else {
            entityTypeId = showParameter.getFormId();
        }
        return entityTypeId;
    }

    private static String getAppId(String appId, String entityTypeId) {
        String bizAppId;
        if (StringUtils.isBlank(appId)) {
            FormConfig fc = FormMetadataCache.getFormConfig(entityTypeId);
            // A blank business app number falls back to looking the app up by form number.
            if (StringUtils.isBlank(fc.getBizAppNumber())) {
                bizAppId = BizAppServiceHelp.getAppIdByFormNum(entityTypeId);
            } else {
                bizAppId = BizAppServiceHelp.getAppIdByAppNumber(fc.getBizAppNumber());
            }
        } else {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            bizAppId = app.getId();
        }
        return bizAppId;
    }
}
