/*
 * Passes prompt lookups to the hrcs app's IHRCSService through
 * DispatchServiceHelper.invokeBizService. Each public method calls the remote method of the same
 * name. It passes its arguments, in order, as an Object array and casts the untyped reply to its
 * declared return type. A reply of any other type fails with ClassCastException in the caller. No
 * state is kept between calls, so the methods can be called in any order.
 */
package kd.hr.hbp.business.openservicehelper.prompt;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 提示语服务类
 *
 */
@SdkService(name = "提示语服务")
public class PromptServiceHelper {

  /**
   * Cloud, app and service name together address the remote service, and every method in this
   * class sends all three unchanged.
   */
  private static final String PROMPT_SERVICE_CLOUD = "hrmp";
  private static final String PROMPT_SERVICE_APP = "hrcs";
  private static final String PROMPT_SERVICE_NAME = "IHRCSService";

  /** 根据实体id和控件标识获取该实体的提示语内容. */
  public static List<String> promptServiceHelper(String entityId, String controlId) {
    return (List<String>)
        DispatchServiceHelper.invokeBizService(
            PROMPT_SERVICE_CLOUD,
            PROMPT_SERVICE_APP,
            PROMPT_SERVICE_NAME,
            "promptServiceHelper",
            new Object[] {entityId, controlId});
  }

  /**
   * queryPromptContent, queryPromptIdAndContent and queryPromptForString send the same three
   * arguments and differ only in the remote method name and the type the reply is cast to;
   * dataModel is passed through as given.
   */
  public static List<String> queryPromptContent(
      String entityId, String controlKey, DynamicObject dataModel) {
    return (List<String>)
        DispatchServiceHelper.invokeBizService(
            PROMPT_SERVICE_CLOUD,
            PROMPT_SERVICE_APP,
            PROMPT_SERVICE_NAME,
            "queryPromptContent",
            new Object[] {entityId, controlKey, dataModel});
  }

  public static Map<Long, String> queryPromptIdAndContent(
      String entityId, String controlKey, DynamicObject dataModel) {
    return (Map<Long, String>)
        DispatchServiceHelper.invokeBizService(
            PROMPT_SERVICE_CLOUD,
            PROMPT_SERVICE_APP,
            PROMPT_SERVICE_NAME,
            "queryPromptIdAndContent",
            new Object[] {entityId, controlKey, dataModel});
  }

  public static List<String> queryPromptForString(
      String entityId, String controlKey, DynamicObject dataModel) {

    return (List<String>)
        DispatchServiceHelper.invokeBizService(
            PROMPT_SERVICE_CLOUD,
            PROMPT_SERVICE_APP,
            PROMPT_SERVICE_NAME,
            "queryPromptForString",
            new Object[] {entityId, controlKey, dataModel});
  }

  public static DynamicObject getPromptContent(Long promptId) {
    return (DynamicObject)
        DispatchServiceHelper.invokeBizService(
            PROMPT_SERVICE_CLOUD,
            PROMPT_SERVICE_APP,
            PROMPT_SERVICE_NAME,
            "getPromptContent",
            new Object[] {promptId});
  }

  /**
   * @param promptId 提示语id
   * @return 是否存在该提示语
   */
  public static boolean isExists(Long promptId) {

    // The Boolean reply is auto-unboxed to a primitive, so a null reply throws
    // NullPointerException here instead of returning false.
    return (Boolean)
        DispatchServiceHelper.invokeBizService(
            PROMPT_SERVICE_CLOUD,
            PROMPT_SERVICE_APP,
            PROMPT_SERVICE_NAME,
            "isExists",
            new Object[] {promptId});
  }

  /**
   * The whole id list travels as one element of the argument array, so the remote method receives
   * a List, not separate ids.
   */
  public static DynamicObject[] getPrompts(List<Long> promptPks) {
    return (DynamicObject[])
        DispatchServiceHelper.invokeBizService(
            PROMPT_SERVICE_CLOUD,
            PROMPT_SERVICE_APP,
            PROMPT_SERVICE_NAME,
            "getPrompts",
            new Object[] {promptPks});
  }

  public static Map<String, String> getContentAndHtml(Long id) {
    return (Map<String, String>)
        DispatchServiceHelper.invokeBizService(
            PROMPT_SERVICE_CLOUD,
            PROMPT_SERVICE_APP,
            PROMPT_SERVICE_NAME,
            "getContentAndHtml",
            new Object[] {id});
  }
}
