/*
 * Bundles what an administrative-organization permission check on one form field needs: the form
 * view, its data model, the field key, app id, permission entity id, permission item id and a
 * filter switch. Both constructors take the model and the form id from the view and resolve the
 * app id from the show parameter's app number; the setters replace each value independently
 * afterwards.
 */
package kd.hr.hbp.common.model;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgPermModel {

    // 解析后的行政组织界面模型
    private IDataModel model;
    // 行政组织字段Key
    private String fieldKey;
    // 组织视图
    private IFormView formView;
    // 应用id
    private String appId;
    // 功能id
    private String permEntityId;
    // 行权子业务id
    private String permItemId;
    /**
     * 是否启用行政组织过滤
     */
    private boolean adminOrgFilterEnable;

    public AdminOrgPermModel(IFormView formView, String fieldKey) {
        super();
        this.formView = formView;
        this.fieldKey = fieldKey;
        // The model is copied from the view once; setFormView later does not refresh it.
        this.model = this.formView.getModel();
        FormShowParameter showParameter = this.formView.getFormShowParameter();
        this.appId = getAppIdFromShowParam(showParameter);
        this.permEntityId = showParameter.getFormId();
        // The two-argument constructor uses this fixed permission item id and leaves
        // administrative-organization filtering off.
        this.permItemId = "47156aff000000ac";
        this.adminOrgFilterEnable = false;
    }

    public AdminOrgPermModel(IFormView formView, String fieldKey, String permItemId,
        boolean adminOrgFilterEnable) {
        super();
        this.formView = formView;
        this.fieldKey = fieldKey;
        this.model = this.formView.getModel();
        FormShowParameter showParameter = this.formView.getFormShowParameter();
        this.appId = getAppIdFromShowParam(showParameter);
        this.permEntityId = showParameter.getFormId();
        this.permItemId = permItemId;
        this.adminOrgFilterEnable = adminOrgFilterEnable;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IFormView getFormView() {
        return formView;
    }

    public void setFormView(IFormView formView) {
        this.formView = formView;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPermEntityId() {
        return permEntityId;
    }

    public void setPermEntityId(String permEntityId) {
        this.permEntityId = permEntityId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public boolean isAdminOrgFilterEnable() {
        return adminOrgFilterEnable;
    }

    public void setAdminOrgFilterEnable(boolean isAdminOrgFilterEnable) {
        this.adminOrgFilterEnable = isAdminOrgFilterEnable;
    }

    /**
     * Turns the app number from the show parameter into the app's id through AppMetadataCache; it
     * returns null when the number is empty or no app is registered under it.
     */
    private static String getAppIdFromShowParam(FormShowParameter showParameter) {
        String appNumber = showParameter.getAppId();
        if (HRStringUtils.isEmpty(appNumber)) {
            return null;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        if (appInfo != null) {
            return appInfo.getId();
        }
        return null;
    }

}
