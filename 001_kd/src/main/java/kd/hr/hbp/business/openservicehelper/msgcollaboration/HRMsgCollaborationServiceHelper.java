/*
 * Gives callers one entry point for message collaboration. Action publishing goes straight to the
 * producer helper, while every other method is forwarded by name through HRMServiceHelper to the
 * hrcs message service. The forwarding methods share the two constants below, so the target app
 * and service are set in one place. Each wraps its arguments in an Object array whose order must
 * match the remote method's parameters. Results come back as Object and are cast to the declared
 * type, so a different returned type fails with ClassCastException in the caller.
 */
package kd.hr.hbp.business.openservicehelper.msgcollaboration;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.mservice.HRMSendMsgResult;
import kd.sdk.annotation.SdkService;

/**
 *  消息协同相关服务
 *  通过 hrmp中转 到hrcs模块中
 */
@SdkService(name="消息协同服务")
public class HRMsgCollaborationServiceHelper {
    /**
     * App id of the remote target, paired with the service name below in every forwarded call of
     * this class.
     */
    private static final String MSG_COLLABORATION_SERVICE_APP = "hrcs";
    private static final String MSG_COLLABORATION_SERVICE_NAME = "IHRCSMsgService";

    /**
     * 消息协同-发布动作消息
     * @param actionInfo 消息信息
     */
    public static void publishAction(Map<String, Object> actionInfo) {
        // Delegated without change to the producer helper; no hrcs call is made here.
        HRProducerServiceHelper.publishAction(actionInfo);
    }
    /**
     * In the batch variant the whole list goes to the producer helper in one call, and its
     * combined send result is returned.
     */
    public static HRMSendMsgResult publishAction(List<Map<String, Object>> actionInfoList) {
        return HRProducerServiceHelper.publishAction(actionInfoList);
    }

    public static Map<String,Object> getSimpleActionInfo(String msgPubNo) {

        return (Map) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "getSimpleActionInfo", new Object[]{msgPubNo});
    }

    public static String getXMLDescById(long actionTypeId) {
        return (String) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "getXMLDescById", new Object[]{actionTypeId});
    }

    public static List<Map<String, String>> getAPIInfoByMsgSubNo(String pubNo) {
        return (List<Map<String, String>>) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "getAPIInfoByMsgSubNo", new Object[]{pubNo});
    }

    public static List<Map<String, Object>>  getDataBySub(Long apiId,QFilter apiFilter, String orderBy) {
        // apiFilter and orderBy travel as the second and third array elements, in that order.
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "getDataBySub", new Object[]{apiId,apiFilter,orderBy});
    }

    public static List<Map<String, String> >  getPubByActionId(Long actionId) {
        return (List<Map<String, String> >) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "getPubByActionId", new Object[]{actionId});
    }

    public static void updateConsumeMsgInfo(Map<String, Object> msgMap) {
          // The remote return value is discarded, so only the side effect of the call matters.
          HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "updateConsumeMsgInfo", new Object[]{msgMap});
    }

    public static List<Map<String, Object>>  getMsgCenterInfo(String srvNumber, long userId) {
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "getMsgCenterInfo", new Object[]{srvNumber,userId});
    }

    public static List<Map<String, Object>> getMsgCenterListInfo(List<Map<String, Object>> srvNumberlist) {
        return (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "getMsgCenterListInfo", new Object[]{srvNumberlist});
    }

    public static String saveMsgPublisher(Map<String, Object> map, boolean isPlatform) {
        return (String) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "saveMsgPublisher", new Object[]{map,isPlatform});
    }

    public static long saveActionDy(DynamicObject actionDy) {
        // Casting the Object result to long unboxes a Long. A null result would throw
        // NullPointerException, and any other type would throw ClassCastException.
        return (long) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "saveActionDy", new Object[]{actionDy});
    }

    public static long saveActionTypeDy(DynamicObject actionTypeDy) {
        return (long) HRMServiceHelper.invokeHRMPService(MSG_COLLABORATION_SERVICE_APP, MSG_COLLABORATION_SERVICE_NAME,
                "saveActionTypeDy", new Object[]{actionTypeDy});
    }

}
