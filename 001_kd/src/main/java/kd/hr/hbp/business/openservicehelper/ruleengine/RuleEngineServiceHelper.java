/*
 * Wraps remote HRMP calls for rule execution and rule maintenance. Execution calls go to the bree
 * service IBREERuleService, and policy add, modify and delete calls go to the brm service
 * IBRMPolicyService. Every method passes its argument to HRMServiceHelper.invokeHRMPService
 * unchanged and casts the reply. The engine-call paths can also post-process the raw reply:
 * callRuleEngine builds on callRuleEngineForOriginal, and batchCallRuleEngine treats each element
 * of the batch reply the same way. The class holds no state.
 */
package kd.hr.hbp.business.openservicehelper.ruleengine;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.ruleengine.RuleEngineRespDyObjService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * for open-service, 对外服务,规则引擎调用 新的调用接口，直接返回转换成DynamicObject的Map对象
 *
 */
@SdkService(name = "规则引擎服务")
@ExcludeFromJacocoGeneratedReport
public class RuleEngineServiceHelper {

  /**
   * 调用规则引擎，返回转换成DynamicObject的结果
   *
   * @param requestMap requestMap
   * @return Map<String, Object>
   */
  public static Map<String, Object> callRuleEngine(final Map<String, Object> requestMap) {
    // Reuses the raw call so the single and original paths send an identical request; only the
    // post-processing below differs.
    final Map<String, Object> respMap = callRuleEngineForOriginal(requestMap);
    // Any return value of this call is ignored, so the converted values reach the caller only
    // through changes it makes inside respMap itself.
    RuleEngineRespDyObjService.generateDynamicObjectInResp(respMap);
    return respMap;
  }

  /**
   * 批量调用引擎方法
   *
   * @param requestMapList 批量请求参数
   * @return List<Map<String, Object>>
   */
  @SuppressWarnings("unchecked")
  public static List<Map<String, Object>> batchCallRuleEngine(
      final List<Map<String, Object>> requestMapList) {
    // The whole request list goes to the engine in one remote call. Each returned map is then
    // converted in place, so a null reply list would throw NullPointerException on forEach.
    List<Map<String, Object>> respMapList =
        (List<Map<String, Object>>)
            HRMServiceHelper.invokeHRMPService(
                "bree",
                "IBREERuleService",
                "batchCallRuleEngine",
                requestMapList);
    // 转化引擎返回
    respMapList.forEach(RuleEngineRespDyObjService::generateDynamicObjectInResp);
    // The returned list is the same list the service sent back, with its maps changed in place.
    return respMapList;
  }

  /**
   * 调用规则引擎
   *
   * @param requestMap Map
   * @return 原生返回值
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> callRuleEngineForOriginal(final Map<String, Object> requestMap) {
    // No conversion happens here; callers get whatever map the engine returned, and callRuleEngine
    // adds the DynamicObject step on top.
    return (Map<String, Object>)
        HRMServiceHelper.invokeHRMPService(
            "bree", "IBREERuleService", "callRuleEngine", requestMap);
  }

  /**
   * 新增规则
   *
   * @param policyMap policyMap
   * @return result
   */
  @Deprecated
  @SuppressWarnings("unchecked")
  public static Map<String, Object> addPolicy(final Map<String, Object> policyMap) {
    // Uses the brm policy service rather than bree, so policy maintenance and rule execution go to
    // different remote services.
    return (Map<String, Object>)
        HRMServiceHelper.invokeHRMPService(
            "brm", "IBRMPolicyService", "addPolicy", policyMap);
  }

  /**
   * 更新规则
   *
   * @param policyMap 规则数据
   * @return 规则更新结果
   */
  @Deprecated
  @SuppressWarnings("unchecked")
  public static Map<String, Object> modifyPolicy(final Map<String, Object> policyMap) {
    return (Map<String, Object>)
        HRMServiceHelper.invokeHRMPService(
            "brm", "IBRMPolicyService", "modifyPolicy", policyMap);
  }

  /**
   * addPolicy with operate status
   *
   * @param policyMap policy map
   * @return result
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> addPolicyWithStatus(final Map<String, Object> policyMap) {
    // Differs from the deprecated addPolicy only in the remote method name; the map is sent as is.
    return (Map<String, Object>)
        HRMServiceHelper.invokeHRMPService(
            "brm",
            "IBRMPolicyService",
            "addPolicyWithStatus",
            policyMap);
  }

  /**
   * modifyPolicy with operate status
   *
   * @param policyMap policy map
   * @return result
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> modifyPolicyWithStatus(final Map<String, Object> policyMap) {
    return (Map<String, Object>)
        HRMServiceHelper.invokeHRMPService(
            "brm",
            "IBRMPolicyService",
            "modifyPolicyWithStatus",
            policyMap);
  }

  /**
   * batchAddPolicy with operate status
   *
   * @param policyMapList policies
   * @return result
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> batchAddPolicyWithStatus(
      final List<Map<String, Object>> policyMapList) {
    // The batch variants take a list but still cast the reply to a single Map, not a list of maps.
    return (Map<String, Object>)
        HRMServiceHelper.invokeHRMPService(
            "brm",
            "IBRMPolicyService",
            "batchAddPolicyWithStatus",
            policyMapList);
  }

  /**
   * batchModifyPolicy with operate status
   *
   * @param policyMapList policies
   * @return result
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> batchModifyPolicyWithStatus(
      final List<Map<String, Object>> policyMapList) {
    return (Map<String, Object>)
        HRMServiceHelper.invokeHRMPService(
            "brm",
            "IBRMPolicyService",
            "batchModifyPolicyWithStatus",
            policyMapList);
  }

  /**
   * 删除规则
   *
   * @param policyIds 规则id集合
   * @return 更新对象数
   */
  public static int deletePolicy(final List<Long> policyIds) {
    // The Integer reply is auto-unboxed, so a null reply throws NullPointerException.
    return (Integer)
        HRMServiceHelper.invokeHRMPService(
            "brm", "IBRMPolicyService", "deletePolicy", policyIds);
  }
}
