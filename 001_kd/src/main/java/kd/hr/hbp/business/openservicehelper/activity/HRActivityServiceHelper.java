/*
 * Wraps the remote activity orchestration service for callers that pass loosely typed request
 * maps. Each public method reads its keys from the map, casts them, fills defaults for optional
 * keys, and forwards them by position to one method of the hrcs service through
 * HRMServiceHelper.invokeHRMPService. The task commands return the remote OperationResult
 * unchanged, and the bind-info update discards the result. The query methods turn the returned
 * DynamicObject or DynamicObjectCollection into plain maps through the private translate
 * overloads. No state is kept besides the two constants that name the target service.
 */
package kd.hr.hbp.business.openservicehelper.activity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkService;

/**
 * description: 活动编排服务Helper
 */
@SdkService(name = "活动编排服务")
@ExcludeFromJacocoGeneratedReport
public class HRActivityServiceHelper {

    /**
     * Every call in the class uses this application and service name, so changing either one
     * redirects all public methods at once.
     */
    private static final String ACTIVITY_SERVICE_APP = "hrcs";
    private static final String ACTIVITY_SERVICE_NAME = "IHRCSActivityService";

    /**
     * 指派活动实例 param: activityInsId - 活动实例ID<br>
     * destHandlerIdList - 目标处理人ID<br>
     * auditMessage - 审批意见<br>
     */
    public static OperationResult assignActivityIns(Map<String, Object> requestMap) {
        // Map values must already have the exact types cast here: an Integer id fails with
        // ClassCastException. Generics are erased, so list elements are not checked until
        // something reads them.
        Long activityInsId = (Long) requestMap.get("activityInsId");
        List<Long> destHandlerIdList = (List<Long>) requestMap.get("destHandlerIdList");
        // An absent auditMessage becomes "", but an explicit null value is still passed through,
        // because getOrDefault only substitutes the default when the key is missing.
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");
        // Arguments are passed by position after the remote method name, so their order here must
        // match that method's parameter order.
        return (OperationResult) HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP,
                ACTIVITY_SERVICE_NAME, "assignTask", activityInsId, destHandlerIdList, auditMessage);
    }

    /**
     * 转移活动实例 param: activityInsId - 活动实例ID<br>
     * newHandlerId - 目标处理人ID<br>
     * auditMessage - 审批意见<br>
     */
    public static OperationResult transferActivityIns(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        // Unlike assignment, transfer sends a single Long handler id rather than a list.
        Long newHandlerId = (Long) requestMap.get("newHandlerId");
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");
        return (OperationResult) HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP,
                ACTIVITY_SERVICE_NAME, "transferTask", activityInsId, newHandlerId, auditMessage);
    }

    /**
     * 同意活动实例 param: activityInsId - 活动实例ID<br>
     * userId - 处理人ID<br>
     * auditMessage - 审批意见<br>
     */
    public static OperationResult consentActivityIns(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        // An absent userId is sent as 0L rather than null. The default has to be a long literal,
        // because 0 would box to Integer and fail the Long cast.
        Long userId = (Long) requestMap.getOrDefault("userId", 0L);
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");

        return (OperationResult) HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP,
                ACTIVITY_SERVICE_NAME, "consentTask", activityInsId, userId, auditMessage);
    }

    /**
     * 拒绝活动实例 param: activityInsId - 活动实例ID<br>
     * userId - 处理人ID<br>
     * auditMessage - 审批意见<br>
     * rejectBackToNode - 是否驳回上个节点
     */
    public static OperationResult rejectActivityIns(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        Long userId = (Long) requestMap.getOrDefault("userId", 0L);
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");
        // Unboxed directly, so the key may be absent, which means false, but if present it must
        // map to a non-null Boolean or unboxing throws NullPointerException.
        boolean rejectBackToNode = (Boolean) requestMap.getOrDefault("rejectBackToNode", false);
        // Same arguments as consent plus the trailing rejectBackToNode flag as the fourth
        // parameter.
        return (OperationResult) HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP,
                ACTIVITY_SERVICE_NAME, "rejectTask", activityInsId, userId, auditMessage,
                rejectBackToNode);
    }

    /**
     * 终止活动实例 param: activityInsId - 活动实例ID<br>
     * userId - 处理人ID<br>
     * auditMessage - 审批意见<br>
     */
    public static OperationResult terminateActivityIns(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        Long userId = (Long) requestMap.getOrDefault("userId", 0L);
        String auditMessage = (String) requestMap.getOrDefault("auditMessage", "");
        return (OperationResult) HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP,
                ACTIVITY_SERVICE_NAME, "terminateTask", activityInsId, userId, auditMessage);
    }

    /**
     * 获取最新的活动实例 param: bizBillId -业务数据ID activityId - 活动ID
     */
    public static Map<String, Object> getLatestActivityIns(Map<String, Object> requestMap) {
        // bizBillId is forwarded as a plain Object without a cast, so whatever id type the caller
        // holds is passed as is, while activityId must be a Long.
        Object bizBillId = requestMap.get("bizBillId");
        Long activityId = (Long) requestMap.get("activityId");
        DynamicObject item = (DynamicObject) HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP,
                ACTIVITY_SERVICE_NAME, "getLatestActivityTask", bizBillId, activityId);

        // A null result from the service comes back as an empty immutable map rather than null, so
        // callers should test isEmpty().
        return translate(item);
    }

    /**
     * 通过活动实例ID获取活动实例 param: selectProperties - 需要返回的字段 activityInsId - 活动实例ID
     */
    public static Map<String, Object> getActivityIns(Map<String, Object> requestMap) {
        // When selectProperties is absent, only "id" is requested from the service.
        String selectProperties = (String) requestMap.getOrDefault("selectProperties", "id");
        Long activityInsId = (Long) requestMap.get("activityInsId");
        DynamicObject item = (DynamicObject) HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP,
                ACTIVITY_SERVICE_NAME, "getActivityInsById", selectProperties, activityInsId);
        return translate(item);
    }

    /**
     * 通过三大属性获取活动实例 param: selectProperties - 需要返回的字段 bizKey - 活动编码 bindBizKey -
     * 绑定的业务实体id userId - 处理人id isQueryAll - 是否连续返回所有活动实例
     */
    public static List<Map<String, Object>> getActivityInstances(Map<String, Object> requestMap) {
        String selectProperties = (String) requestMap.getOrDefault("selectProperties", "id");
        String bizKey = (String) requestMap.get("bizKey");
        String bindBizKey = (String) requestMap.get("bindBizKey");
        // Unlike the command methods, userId has no default here, so an absent key sends null to
        // the remote query.
        Long userId = (Long) requestMap.get("userId");
        boolean isQueryAll = (Boolean) requestMap.getOrDefault("isQueryAll", false);
        DynamicObjectCollection items = (DynamicObjectCollection) HRMServiceHelper.invokeHRMPService(
                ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "getActivityTasks", selectProperties, bizKey,
                bindBizKey, userId, isQueryAll);
        // Goes to the collection overload, which returns an empty immutable list when the service
        // finds nothing.
        return translate(items);
    }

    /**
     * 通过活动编码和版本号获取活动方案 param: selectProperties - 需要返回的字段 number - 活动编码 version - 版本号
     */
    public static Map<String, Object> getActivityScheme(Map<String, Object> requestMap) {
        String selectProperties = (String) requestMap.getOrDefault("selectProperties", "id");
        String number = (String) requestMap.get("number");
        // version is read as a String, so a numeric value in the map fails the cast.
        String version = (String) requestMap.get("version");
        DynamicObject item = (DynamicObject) HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP,
                ACTIVITY_SERVICE_NAME, "getActivitySchemeByNumberAndVersion", selectProperties, number, version);
        return translate(item);
    }

    /**
     * 更新绑定活动实例的业务数据ID param: activityInsId - 活动实例ID bindBizBillId - 绑定业务数据ID bindBizNum - 绑定业务编号
     */
    public static void updateActivityInsBindInfo(Map<String, Object> requestMap) {
        Long activityInsId = (Long) requestMap.get("activityInsId");
        Object bindBizBillId = requestMap.get("bindBizBillId");
        String bindBizNum = (String) requestMap.get("bindBizNum");
        // Whatever the remote method returns is discarded, so callers get nothing back to inspect.
        HRMServiceHelper.invokeHRMPService(ACTIVITY_SERVICE_APP, ACTIVITY_SERVICE_NAME, "updateTaskBindBillInfo",
                activityInsId, bindBizBillId, bindBizNum);
    }

    /**
     * The item's type is read before serialization, so a null result from the service is returned
     * as an immutable empty map.
     */
    private static Map<String, Object> translate(DynamicObject item) {
        if (item == null) {
            return Collections.emptyMap();
        }
        // serializeToMap takes an array, so the single item is wrapped in a one-element array. If
        // serialization yields no rows, the next line falls back to an empty map.
        List<Map<String, Object>> results = HRDynamicObjectUtils.serializeToMap(
                new DynamicObject[] {item}, item.getDynamicObjectType());
        return results.size() > 0 ? results.get(0) : Collections.emptyMap();
    }

    /**
     * Every element is serialized with the type of the first element, so the collection is taken
     * to hold a single type. An empty collection returns an immutable empty list at once, since
     * there is no first element to read a type from.
     */
    private static List<Map<String, Object>> translate(DynamicObjectCollection items) {
        if (items.isEmpty()) {
            return Collections.emptyList();
        }
        return HRDynamicObjectUtils.serializeToMap(
                items.toArray(new DynamicObject[0]), items.get(0).getDynamicObjectType());
    }

}
