/*
 * Static helpers for activity instances and related bills, with no shared state beyond constants.
 * They call a plugin's before or after hook by class name and load an activity instance from
 * hrcs_activityins. They also test its task status, show the first operation error and cancel the
 * operation, and stamp the current user and time as handler on a bill.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.activity.IHRCSActivityFieldPluginService;
import kd.hr.hbp.common.util.HRStringUtils;

public class ActivityServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(ActivityServiceHelper.class);
    private static final String PROPERTIES_INS = "applier,bizbillid,biznum,bizkey,bindbizbillid,bindbiznum,bindbizkey,bindinglayoutid,actthemestr,taskstatus,createtime,wfcurtaskid,wfprocessinsid,wfprocessdefinitionid,actscheme,schemenumber,schemeversion,activity,handletime,handlers,wfnode";
    private static final String ENTITYNAME_INS = "hrcs_activityins";

    /**
     * The class must have a public no-argument constructor and implement the plugin interface. Any
     * failure to load, create or cast it is logged and the method returns without calling a hook.
     * pluginType "0" calls beforeBusiness; any other value, including null, calls afterBusiness.
     */
    public static void invokePlugin(String pluginPath, DynamicObject actBizObjDy, String pluginType) {
        IHRCSActivityFieldPluginService instance = null;

        try {
            Class cl = Class.forName(pluginPath);
            instance = (IHRCSActivityFieldPluginService)cl.newInstance();
        } catch (Exception e) {
            LOGGER.error("instancePlugin error", e);
            return;
        }

        HashMap<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        paramMap.put("businessObject", actBizObjDy);
        if ("0".equals(pluginType)) {
            instance.beforeBusiness(paramMap);
        } else {
            instance.afterBusiness(paramMap);
        }

    }

    public static DynamicObject getActivityInsById(String selectProperties, Long activityInsId) {
        // This default list equals PROPERTIES_INS and is used whenever selectProperties is null or
        // empty. Otherwise the caller's field list replaces it entirely.
        String selector = "applier,bizbillid,biznum,bizkey,bindbizbillid,bindbiznum,bindbizkey,bindinglayoutid,actthemestr,taskstatus,createtime,wfcurtaskid,wfprocessinsid,wfprocessdefinitionid,actscheme,schemenumber,schemeversion,activity,handletime,handlers,wfnode";
        if (HRStringUtils.isNotEmpty(selectProperties)) {
            selector = selectProperties;
        }

        HRBaseServiceHelper insHelper = new HRBaseServiceHelper("hrcs_activityins");
        return insHelper.queryOne(selector, new QFilter[]{new QFilter("id", "=", activityInsId)});
    }

    public static boolean checkProcessingStatus(DynamicObject activityInsItem) {
        // Status "20" only. The value is compared with equals against a String, so a non-String
        // status never matches.
        return "20".equals(activityInsItem.get("taskstatus"));
    }

    public static boolean checkProcessingOrAssignStatus(DynamicObject activityInsItem) {
        Object status = activityInsItem.get("taskstatus");
        // True for status "20" or "10" and false for anything else.
        return "20".equals(status) || "10".equals(status);
    }

    public static void showErrorMessage(OperationResult operationResult, IFormView view, BeforeDoOperationEventArgs args) {
        // A successful result does nothing. On failure, only the error code of the first error is
        // shown, and the before-operation event is cancelled.
        if (!operationResult.isSuccess()) {
            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
            view.showErrorNotification(allErrorInfo.get(0).getErrorCode());
            args.setCancel(true);
        }

    }

    /**
     * Loads the bill by id, sets dealuser to the current user and dealtime to now, then saves it.
     */
    public static void updateDealUser(Object billId, String billNumber) {
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(billNumber);
        DynamicObject dynamicObject = baseServiceHelper.queryOne(billId);
        dynamicObject.set("dealuser", RequestContext.get().getCurrUserId());
        dynamicObject.set("dealtime", new Date());
        baseServiceHelper.updateOne(dynamicObject);
    }
}
