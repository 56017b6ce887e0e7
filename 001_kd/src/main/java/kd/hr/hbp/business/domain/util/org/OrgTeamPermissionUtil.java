/*
 * Works out which entity, permission item and app an HR list view should check permissions
 * against. extraPermissionModel starts from the list's own form or, when the list is opened as an
 * F7 lookup, from the parent page, where custom parameters override the parent's form and
 * permission item. The chosen form id is then mapped to its data entity type through form
 * metadata. The app id comes from comparing the app the page was opened from with the entity's own
 * app, with perm_bizobjapp rows deciding whether a differing entry app is accepted.
 */
package kd.hr.hbp.business.domain.util.org;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.PermissionNeedParamModel;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hr的扩展权限逻辑
 *
 */
public class OrgTeamPermissionUtil {

    /**
     * 获取扩展权限需要的参数
     * 兼容F7以及集成报表的情况
     * 已兼容第三方应用实体加载到公共应用中
     */
    public static PermissionNeedParamModel extraPermissionModel(IFormView view) {
        // The view must have been opened with a ListShowParameter; any other show parameter makes
        // this cast throw ClassCastException.
        ListShowParameter listParameter = (ListShowParameter) view.getFormShowParameter();
        String permEntityId = listParameter.getBillFormId();
        // Fixed permission item id used for a normal list; only the F7 branch replaces it.
        String permItemId = "47150e89000000ac";

        boolean isF7 = listParameter.isLookUp();
        if (isF7) {
            // For a lookup both values come from the parent page, so the check follows the form
            // that opened the F7 rather than the lookup list itself.
            permEntityId = getF7ParentEntityId(view);
            permItemId = getF7ParentPermItemId(view);
        }
        // The conversion runs after the F7 branch, so custom entity numbers taken from the parent
        // are also mapped to their entity type id.
        permEntityId = getDataEntityNumber(permEntityId);
        String appId = getAppIdWithDealThirdApp(listParameter, permEntityId);
        return new PermissionNeedParamModel(permEntityId, permItemId, isF7, appId);
    }

    /**
     * f7 点击时，扩展时获取父界面对应实体
     */
    private static String getF7ParentEntityId(IFormView curView) {
        IFormView parentView = getParentNoPlugin(curView);

        // 优先使用父界面自定义参数中的实体编码
        String customEntityNumber = (String)parentView.getFormShowParameter().getCustomParam("customHREntityNumber");
        // A non-empty custom entity number wins over both the parent's bill form id and its form
        // id.
        if (HRStringUtils.isNotEmpty(customEntityNumber)) {
            return customEntityNumber;
        }

        if (parentView.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parentListParameter = (ListShowParameter) parentView.getFormShowParameter();
            return parentListParameter.getBillFormId();
        }
        return parentView.getFormShowParameter().getFormId();
    }

    private static IFormView getParentNoPlugin(IFormView curView) {
        return curView.getViewNoPlugin(curView.getFormShowParameter().getParentPageId());
    }

    /**
     * f7点击时，扩展获取父界面的权限项id
     */
    private static String getF7ParentPermItemId(IFormView curView) {
        IFormView parentView = getParentNoPlugin(curView);

        // 优先使用父界面自定义参数中的权限项id
        String customPermItemId = (String)parentView.getFormShowParameter().getCustomParam("customHRPermItemId");
        return HRStringUtils.isNotEmpty(customPermItemId) ? customPermItemId : parentView.getFormShowParameter().getPermissionItemId();
    }

    /**
     * 通过元数据的entityType获取dataEntity编码
     */
    private static String getDataEntityNumber(String entityNumber) {
        return FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();
    }

    /**
     * 获取appId，兼容第三方应用集成报表至公共应用的业务
     */
    private static String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        String entryAppId = getAppIdFromShowParam(showParameter);

        return getPermAppId(entryAppId, entityNumber);
    }

    private static String getAppIdFromShowParam(FormShowParameter showParameter) {
        String appNumber = showParameter.getAppId();
        // No app number on the show parameter, or one with no AppInfo, gives null as the entry app
        // id.
        if (HRStringUtils.isEmpty(appNumber)) {
            return null;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        return appInfo != null ? appInfo.getId() : null;
    }

    /**
     * 如果是第三方应用集成报表到公共应用，返回公共应用的ID，其它情况都返回元数据的所属应用ID
     * @param entryAppId 集成应用参数
     * @param entityNumber 元数据对象的编码
     * @return 真实的所属应用ID
     */
    private static String getPermAppId(String entryAppId, String entityNumber) {
        String oriAppId = FormMetadataCache.getFormConfig(entityNumber).getAppId();
        // The metadata value may be an app number rather than an id, so it is normalised before
        // the comparison.
        oriAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(oriAppId);
        if (HRStringUtils.equals(entryAppId, oriAppId)) {
            return entryAppId;
        }

        // A differing entry app is kept only if perm_bizobjapp links it to this entity; otherwise
        // the entity's own app is used.
        return isPulbicAppId(entryAppId, entityNumber) ? entryAppId : oriAppId;
    }

    /**
     * 判断是否是公共应用的ID
     */
    private static boolean isPulbicAppId(String appId, String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_bizobjapp");
        QFilter qFilter = new QFilter("bizobj.id", "=", entityNumber);
        DynamicObject[] dynoArr = helper.queryOriginalArray("bizapp.id", new QFilter[]{qFilter});
        Set<String> publicAppIds = Sets.newHashSetWithExpectedSize(dynoArr.length);
        for (DynamicObject dyno : dynoArr) {
            publicAppIds.add(dyno.getString("bizapp.id"));
        }
        return publicAppIds.contains(appId);
    }

}
