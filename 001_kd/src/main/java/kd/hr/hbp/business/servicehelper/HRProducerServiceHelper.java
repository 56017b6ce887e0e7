/*
 * Checks and publishes message-center messages to message queues, and also offers general publish
 * helpers and a builder for message template entities. A batch call is limited to 1 to 500 items.
 * validateActionList checks each item and catches duplicates within the batch, then makes one
 * remote call to find messages that already exist; any failure blocks the whole batch. Otherwise
 * publishActionList adds publisher and subscription data to each item through getMessage.
 * publishMsgToQueue then sends each item to the sequential queue when it has a groupNumber, and to
 * the default queue when it does not. The single-message methods check for duplicates with a
 * separate remote query before publishing. The static maps are filled once in the static block and
 * read by the validators.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.mservice.HRMSendMsgResult;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息中心消息发布的统一服务帮助类
 */

public class HRProducerServiceHelper {

  private final static Log LOGGER = LogFactory.getLog(HRProducerServiceHelper.class);

  /**
   * Maps input keys to entity field names for the duplicate query. Only msgNumber and actionId are
   * mapped, so validateIsDuplicate filters on those two fields alone.
   */
  public static final Map<String, String> META_FIELD_MAPPING = Maps.newHashMapWithExpectedSize(16);

  /**
   * Gives the expected Java type for each input key, checked with Class.isInstance. For example,
   * an actionId passed as Integer 5 is rejected because it is not a Long.
   */
  private static final Map<String, Class> CLASS_CHECK_MAP = Maps.newHashMapWithExpectedSize(16);

  /**
   * Gives the maximum character count for each key, measured on String.valueOf(value).
   */
  private static final Map<String, Integer> LENGTH_CHECK_MAP = Maps.newHashMapWithExpectedSize(16);

  /**
   * Application cache in the "hbp" region, used by cacheMsgKey to record message keys it has
   * already seen.
   */
  private final static IHRAppCache CACHE = HRAppCache.get("hbp");

  /**
   * Largest batch publishAction accepts; a list of 501 is rejected before any item is validated.
   */
  private static final int SEND_MSG_MAX = 500;

  private static final int QUERY_MSG_STATUS_MAX = 500;

  /**
   * Prefix for the cache keys built in cacheMsgKey.
   */
  private static final String lockKeyPre = "hr_hbp_msgcenter_";

  /**
   * Creates empty entities of hbp_msgcenterinputtpl for buildMsgDyObj.
   */
  private static final HRBaseServiceHelper MSG_TPL_HELPER = new HRBaseServiceHelper("hbp_msgcenterinputtpl");

  static {
    META_FIELD_MAPPING.put("msgNumber", "number");
    META_FIELD_MAPPING.put("actionId", "action");

    // Keys missing from this map, such as groupNumber or groupSeq, get no type check.
    CLASS_CHECK_MAP.put("msgNumber", String.class);
    CLASS_CHECK_MAP.put("msgTitle", String.class);
    CLASS_CHECK_MAP.put("msgDesc", String.class);
    CLASS_CHECK_MAP.put("actionId", Long.class);
    CLASS_CHECK_MAP.put("msgTag", String.class);
    CLASS_CHECK_MAP.put("senderId", Long.class);
    CLASS_CHECK_MAP.put("sendTime", Date.class);
    CLASS_CHECK_MAP.put("params", String.class);
    CLASS_CHECK_MAP.put("msgPubNo", String.class);

    // Only these four text fields have length limits; params and msgPubNo can be any length.
    LENGTH_CHECK_MAP.put("msgNumber", 60);
    LENGTH_CHECK_MAP.put("msgTitle", 100);
    LENGTH_CHECK_MAP.put("msgDesc", 255);
    LENGTH_CHECK_MAP.put("msgTag", 100);
  }

  /**
   * 发布集合消息
   *
   * @param actionInfoList 消息相关信息
   * @return HRMSendMsgResult
   */
  public static HRMSendMsgResult publishAction(List<Map<String, Object>> actionInfoList) {
    // 初始化返回结果对象
    HRMSendMsgResult result = new HRMSendMsgResult();
    // A null or empty list fails with code "3" and sets no total count.
    if (actionInfoList == null || actionInfoList.size() == 0) {
      result.setErrorResult(Boolean.FALSE, "3",
          ResManager.loadKDString("活动信息列表为空，请传入活动信息列表。",
              "HRProducerServiceHelper_5", "hrmp-hbp-business", new Object[0]));
      return result;
    }
    // 设置消息总数
    result.setTotalCnt(actionInfoList.size());

    if (actionInfoList.size() > SEND_MSG_MAX) {
      // Over the limit, all items are counted as failed and 0 as sent, and nothing is validated or
      // published.
      result.setResult(Boolean.FALSE, "3", 0, actionInfoList.size(),
          String.format(Locale.ROOT, ResManager
                  .loadKDString("发送信息超过最大数%1$s，请拆分后重试。",
                      "HRProducerServiceHelper_6", "hrmp-hbp-business", new Object[0]),
              SEND_MSG_MAX));
      return result;
    }
    // 校验消息
    List<Map<String, Object>> validateList = validateActionList(actionInfoList);
    // A single invalid item blocks the whole batch. The return data then lists only the failing
    // items, and no message is sent.
    if (validateList.size() > 0) {
      result.setReturnData(validateList);
      result.setResult(Boolean.FALSE, "3", 0, actionInfoList.size(), ResManager
          .loadKDString("消息未发送，请检查发送信息的数据合法性。",
              "HRProducerServiceHelper_7", "hrmp-hbp-business", new Object[0]));
      return result;
    }
    // 发送消息
    publishActionList(actionInfoList, result);

    // When publishing took place, publishActionList has already filled in the counts, code and
    // return data.
    return result;
  }

  /**
   * 发布集合消息
   *
   * @param actionInfoList
   * @param result
   */
  private static void publishActionList(List<Map<String, Object>> actionInfoList, HRMSendMsgResult result) {
    // Builds one result entry per input item, in input order. A failing item is recorded and the
    // loop goes on with the rest.
    List<Map<String, Object>> publishResultList = new ArrayList<>(10);
    int failedCnt = 0, successedCnt = 0;
    for (Map<String, Object> actionInfo : actionInfoList) {
      // 构建返回结果
      Map<String, Object> resultInfo = new HashMap<>(16);
      resultInfo.put("msgNumber", actionInfo.get("msgNumber"));
      resultInfo.put("actionId", actionInfo.get("actionId"));
      try {
        // The subscription lookup sits inside the try block, so a failed lookup, such as a missing
        // msgPublisherId, counts as a failure for that item only.
        Map<String, Object> messageInfo = getMessage(actionInfo);

        publishMsgToQueue(messageInfo, false);
        resultInfo.put("isSuccess", 1);
        successedCnt++;
        LOGGER.info("send_msg_success_msgNumber={}", messageInfo.get("msgNumber"));
      } catch (Exception exp) {
        resultInfo.put("isSuccess", 0);
        // The message may be null for exceptions that carry no message.
        resultInfo.put("errMsg", exp.getMessage());
        failedCnt++;
      }
      publishResultList.add(resultInfo);
    }
    // Success means at least one item was sent. For example, 3 sent and 2 failed gives true with
    // code "2".
    result.setResult(successedCnt > 0, getPublishReturnCode(successedCnt, failedCnt),
        successedCnt, failedCnt, "");
    result.setReturnData(publishResultList);
  }

  /**
   * Returns "1" when every item was sent, "3" when every item failed, and "2" otherwise, which
   * covers mixed results and the case where both counts are zero.
   */
  private static final String getPublishReturnCode(int successedCnt, int failedCnt) {
    String code = "1";
    if (successedCnt > 0 && failedCnt == 0) {
      code = "1";
    } else if (successedCnt == 0 && failedCnt > 0) {
      code = "3";
    } else {
      code = "2";
    }
    return code;
  }

  /**
   * 校验消息信息
   *
   * @param actionInfoList
   * @return
   */
  private static List<Map<String, Object>> validateActionList(List<Map<String, Object>> actionInfoList) {
    List<Map<String, Object>> validateResultList = new ArrayList<>(10);
    List<Map<String, Object>> msgPkList = new ArrayList<>(10);
    Set<String> msgPkSet = new HashSet<>(16);

    for (Map<String, Object> actionInfo : actionInfoList) {
      try {
        // Duplicate checking is off here; the batch is checked against stored messages with one
        // remote call after the loop.
        validateAction(actionInfo, Boolean.FALSE);
        // The key joins number and action, for example "M1;5". A missing value becomes the text
        // "null".
        String msgPk = actionInfo.get("msgNumber") + ";" + actionInfo.get("actionId");
        if (msgPkSet.contains(msgPk)) {
          throw new KDBizException(ResManager.loadKDString("该活动下已存在相同编号的消息",
              "HRProducerServiceHelper_2", "hrmp-hbp-business", new Object[0]));
        }
        // Keys are collected only while no error has been seen. Later items are still validated so
        // their errors are reported, but the remote check will be skipped.
        if (validateResultList.size() == 0) {
          Map<String, Object> pkFields = new HashMap<>(16);
          pkFields.put("msgNumber", actionInfo.get("msgNumber"));
          pkFields.put("actionId", actionInfo.get("actionId"));
          msgPkList.add(pkFields);
          msgPkSet.add(msgPk);
        }
      } catch (Exception exp) {
        Map<String, Object> resultInfo = new HashMap<>(16);
        // A null item fails validateIsNull, so its identifiers are reported as empty strings.
        resultInfo.put("msgNumber", actionInfo == null ? "" : actionInfo.get("msgNumber"));
        resultInfo.put("actionId", actionInfo == null ? "" : actionInfo.get("actionId"));
        resultInfo.put("isSuccess", 0);
        resultInfo.put("errMsg", exp.getMessage());
        validateResultList.add(resultInfo);
      }
    }
    // The remote lookup runs only when every item passed the local checks.
    if (validateResultList.size() == 0 && msgPkList.size() > 0) {
      // 调用接口校验消息
      List<Map<String, Object>> resultList =
          (List<Map<String, Object>>) HRMServiceHelper
              .invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "getMsgCenterListInfo", msgPkList);
      if (resultList != null) {
        // Each entry the service returns is a message that already exists, so it is reported as a
        // duplicate. A null return adds nothing.
        for (Map<String, Object> itemMap : resultList) {
          Map<String, Object> resultInfo = new HashMap<>(16);
          resultInfo.put("msgNumber", itemMap.get("msgNumber"));
          resultInfo.put("actionId", itemMap.get("actionId"));
          resultInfo.put("isSuccess", 0);
          resultInfo.put("errMsg", ResManager.loadKDString("该活动下已存在相同编号的消息",
              "HRProducerServiceHelper_2", "hrmp-hbp-business", new Object[0]));
          validateResultList.add(resultInfo);
        }
      }
    }
    return validateResultList;
  }

  /**
   * 入站一个发送信息
   *
   * @param actionInfo: key参数：
   *                    msgNumber：消息编号；
   *                    actionId：活动ID；
   *                    msgTitle：消息标题；
   *                    msgDesc：消息描述；
   *                    senderId：消息发送者ID；
   *                    sendTime：消息发送时间；
   *                    msgPubNo：消息发布编号；
   *                    params：消息中心发送消息正文（JSON格式）；
   *                    groupNumber：组编号（一组消息集合的唯一标识）；
   *                    groupSeq：组内序号；
   *                    groupCount：组内消息的总数。
   */
  public static void publishAction(Map<String, Object> actionInfo) {
    // Runs the full validation, including the remote duplicate query, before getMessage, so
    // invalid input never triggers the subscription lookup.
    validateAction(actionInfo);

    Map<String, Object> messageInfo = getMessage(actionInfo);

    try {
      publishMsgToQueue(messageInfo, false);
      LOGGER.info("send_msg_success_msgNumber={}", messageInfo.get("msgNumber"));

    } catch (Exception exception) {
      // Rethrown unchanged; the success log line is written only when publishing did not throw.
      throw exception;
    }

  }

  /**
   * Builds the key from the prefix, msgNumber and actionId with no separator, leaving out null
   * parts. For example, "M1" and 5 give "hr_hbp_msgcenter_M15".
   */
  private static String cacheMsgKey(Map<String, Object> actionInfo) {
    StringBuilder msgKey = new StringBuilder(lockKeyPre);
    Object msgNumber = actionInfo.get("msgNumber");
    if (Objects.nonNull(msgNumber))
      msgKey.append(msgNumber);

    Object actionId = actionInfo.get("actionId");
    if (Objects.nonNull(actionId))
      msgKey.append(actionId);
    String msgKeyStr = msgKey.toString();
    String iHRAppCache = CACHE.get(msgKeyStr, String.class);
    // A key already in the cache is treated as a duplicate message. Otherwise the key is stored
    // with itself as the value.
    if (StringUtils.isNotEmpty(iHRAppCache)) {
      LOGGER.error("publish_message_cacheMsgKey_isDuplicate ,msgKeyStr:{}", msgKeyStr);
      throw new KDBizException(ResManager.loadKDString("该活动下已存在相同编号的消息",
          "HRProducerServiceHelper_2", "hrmp-hbp-business", new Object[0]));
    }

    CACHE.put(msgKeyStr, msgKeyStr);
    return msgKeyStr;
  }

  /**
   * 入站一个发送信息
   *
   * @param actionInfo: key参数：
   *                    msgNumber：消息编号；
   *                    actionId：活动ID；
   *                    msgTitle：消息标题；
   *                    msgDesc：消息描述；
   *                    senderId：消息发送者ID；
   *                    sendTime：消息发送时间；
   *                    msgPubNo：消息发布编号；
   *                    params：消息中心发送消息正文（JSON格式）；
   *                    groupNumber：组编号（一组消息集合的唯一标识）；
   *                    groupSeq：组内序号；
   *                    groupCount：组内消息的总数。
   * @param indbtrans  是否加入事务
   */
  public static void publishActionIndbtrans(Map<String, Object> actionInfo, boolean indbtrans) {
    // Same steps as publishAction for a single message, except that indbtrans selects
    // transactional publishing.
    validateAction(actionInfo);

    Map<String, Object> messageInfo = getMessage(actionInfo);

    try {
      publishMsgToQueue(messageInfo, indbtrans);
      LOGGER.info("send_msg_success_msgNumber={}", messageInfo.get("msgNumber"));

    } catch (Exception exception) {
      throw exception;
    }

  }

  /**
   * The null check runs first, so the type and length checks only skip optional fields such as
   * msgDesc when they are absent.
   */
  private static void validateAction(Map<String, Object> actionInfo, Boolean isCheckDuplicate) {
    // 校验参数实例是否为空
    validateIsNull(actionInfo, "msgNumber", "msgTitle", "msgPubNo", "senderId", "sendTime", "actionId");
    // 校验类型是否正确
    validateValueType(CLASS_CHECK_MAP, actionInfo);
    // 校验长度是否在限制以内
    validateLength(LENGTH_CHECK_MAP, actionInfo);
    // 校验消息编号和活动ID是否存在
    if (isCheckDuplicate) {
      validateIsDuplicate(actionInfo, "msgNumber", "actionId");
    }
  }

  /**
   * The single-message path always runs the remote duplicate query.
   */
  private static void validateAction(Map<String, Object> actionInfo) {
    validateAction(actionInfo, Boolean.TRUE);
  }

  /**
   * 获取消息，由入参信息与发布订阅信息组装而成
   *
   * @param actionInfo
   * @return
   */
  private static Map<String, Object> getMessage(Map<String, Object> actionInfo) {

    // Copies the caller's fields; optional fields that are missing are stored as null entries
    // rather than left out.
    Map<String, Object> messageMap = Maps.newHashMapWithExpectedSize(16);
    messageMap.put("msgNumber", actionInfo.get("msgNumber"));
    messageMap.put("groupNumber", actionInfo.get("groupNumber"));
    messageMap.put("groupSeq", actionInfo.get("groupSeq"));
    messageMap.put("groupCount", actionInfo.get("groupCount"));
    messageMap.put("msgTitle", actionInfo.get("msgTitle"));
    messageMap.put("msgDesc", actionInfo.get("msgDesc"));
    messageMap.put("actionId", actionInfo.get("actionId"));
    messageMap.put("msgTag", actionInfo.get("msgTag"));
    messageMap.put("senderId", actionInfo.get("senderId"));
    messageMap.put("sendTime", actionInfo.get("sendTime"));
    messageMap.put("params", actionInfo.get("params"));
    // The cast is guarded by the earlier String type check on msgPubNo.
    String msgPubNo = (String) actionInfo.get("msgPubNo");
    messageMap.put("msgPubNo", msgPubNo);

    Map<String, Object>  pubAndSubInfo = getSimplePubAndSubInfo(msgPubNo);

    // Unboxing throws NullPointerException if the lookup returns null or has no msgPublisherId.
    long msgPublisherId = (Long) pubAndSubInfo.get("msgPublisherId");
    messageMap.put("msgPublisherId", msgPublisherId);

    messageMap.put("msgProBo", pubAndSubInfo.get("msgProBo"));
    messageMap.put("msgCloud", pubAndSubInfo.get("msgCloud"));
    messageMap.put("msgApp", pubAndSubInfo.get("msgApp"));
    messageMap.put("msgBusinessType", pubAndSubInfo.get("msgBusinessType"));
    messageMap.put("pubEr", pubAndSubInfo.get("pubEr"));

    List<Map<String, String>> subInfoList = (List<Map<String, String>> )pubAndSubInfo.get("subInfoList");
    messageMap.put("subInfoList", subInfoList);

    return messageMap;
  }

  /**
   * 获得简单订阅关系
   * @param msgPubNo
   * @return
   */
  private static Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
    return (Map<String, Object>)
        HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "getSimplePubAndSubInfo", msgPubNo);
  }

  /**
   * 发布消息（需要关注是否指定了groupNumber）
   * @param messageInfo
   * @param indbtrans
   */
  private static void publishMsgToQueue(Map<String, Object> messageInfo, boolean indbtrans) {
    // 指定了groupNumber，此消息是顺序消息
    if (ObjectUtils.isNotEmpty(messageInfo.get("groupNumber"))) {
      // ObjectUtils.isNotEmpty treats an empty string as empty, so groupNumber "" goes to the
      // default queue.
      publishHRMPQueue("kd.hr.service.message.sequentialm_queue", messageInfo, indbtrans);
    } else {
      publishHRMPQueue("kd.hr.service.message.hrdefalult_queue", messageInfo, indbtrans);
    }
  }

  /**
   * Publishes in the "hrmp" region and creates the queue first if it does not exist.
   */
  public static void publishHRMPQueue(String queue, Object message, boolean indbtrans) {
    publishIndbtrans("hrmp", queue, message, indbtrans);
  }

  /**
   * Unlike publishHRQueueIndbtrans, this path does not create the queue, so the queue must already
   * be defined.
   */
  public static void publishHRQueue(String queue, Object message) {
    publish("hr", queue, message);
  }

  public static void publishHRQueueIndbtrans(String queue, Object message, boolean indbtrans) {
    publishIndbtrans("hr", queue, message, indbtrans);
  }


  /**
   * Each call makes sure the queue exists, then opens a new publisher. The finally block closes
   * the publisher whether publishing succeeds or throws.
   */
  public static void publishIndbtrans(String region, String queue, Object messageMap, boolean indbtrans) {
    createDynamicQueue(region, queue);
    MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher(region, queue);
    try {
      // 支持事物消息队列发布
      if (indbtrans) {
        // Uses the publisher's publishInDbTranscation call; when indbtrans is false, the plain
        // publish is used.
        messagePublisher.publishInDbTranscation(messageMap);
      } else {
        messagePublisher.publish(messageMap);
      }
    } catch (Exception ex) {
      // Logs the queue name with the error, then rethrows so the caller sees the failure.
      LOGGER.error("publish message fail,queue:{}", queue, ex);
      throw ex;
    } finally {
      messagePublisher.close();
    }
  }

  /**
   * Behaves like publishIndbtrans with indbtrans false.
   */
  public static void publishDynamicQueue(String region, String queue, Object messageMap) {
    createDynamicQueue(region, queue);
    MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher(region, queue);
    try {
      messagePublisher.publish(messageMap);
    } catch (Exception ex) {
      LOGGER.error("publish message fail,queue:{}", queue, ex);
      throw ex;
    } finally {
      messagePublisher.close();
    }
  }

  /**
   * Registers a queue only when the manager has no definition for that name. The new definition
   * sets just the name; false is passed to add as shown.
   */
  private static void createDynamicQueue(String region, String queue) {
    // 获取动态队列的管理器
    DynamicQueueManager dynamicQueueManager = DynamicQueueManagerFactory.get(region);
    // 根据队列名获取队列详情。此处queue是队列名称
    QueueDef queueDef = dynamicQueueManager.getQueueDef(queue);
    if (null == queueDef) {
      // 将队列名作为队列创建到mq中。
      QueueDef queueDefNew = new QueueDef();
      queueDefNew.setName(queue);
      dynamicQueueManager.add(queueDefNew, false);
    }

  }

  /**
   * No queue creation happens here, so the queue must already exist in the region.
   */
  public static void publish(String region, String queue, Object messageMap) {

    MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher(region, queue);
    try {
      messagePublisher.publish(messageMap);
    } catch (Exception ex) {
      LOGGER.error("publish message fail,queue:{}", queue, ex);
      throw ex;
    } finally {
      messagePublisher.close();
    }
  }

  /**
   * Uses the default "hr" region.
   */
  public static void publish(String queue, String message) {
    publish("hr", queue, message);
  }

  /**
   * A call with a String message binds to this overload rather than the Object one. Its error log
   * does not include the queue name.
   */
  public static void publish(String region, String queue, String message) {
    MessagePublisher messagePublisher = MQFactory.get().createSimplePublisher(region, queue);
    try {
      messagePublisher.publish(message);
    } catch (Exception e) {
      LOGGER.error(e);
      throw e;
    } finally {
      messagePublisher.close();
    }
  }

  /**
   * Collects every missing key before throwing, joined with commas. For example, missing msgTitle
   * and senderId gives "msgTitle,senderId". Empty strings count as present.
   */
  private static void validateIsNull(Map<String, Object> actionInfo, String... keys) {
    // A null map fails with its own message before any key is checked.
    if (Objects.isNull(actionInfo)) {
      throw new KDBizException(ResManager.loadKDString("参数实例对象为空",
          "HRProducerServiceHelper_0", "hrmp-hbp-business", new Object[0]));
    }
    if (Objects.isNull(keys)) {
      return;
    }

    StringBuilder nullKeys = new StringBuilder();

    for (String key : keys) {
      Object value = actionInfo.get(key);
      if (Objects.isNull(value)) {
        // ObjectUtils.isNotEmpty checks the builder's length, so a comma goes before every key
        // except the first.
        if (ObjectUtils.isNotEmpty(nullKeys)) {
          nullKeys.append(",");
        }
        nullKeys.append(key);
      }
    }
    if (ObjectUtils.isNotEmpty(nullKeys)) {
      throw new KDBizException(
          String.format(Locale.ROOT, ResManager.loadKDString("%1$s不能为空",
              "HRProducerServiceHelper_1", "hrmp-hbp-business", new Object[0]), nullKeys));
    }
  }

  /**
   * Builds an equality filter for each non-null key that has a mapping. For example, msgNumber
   * "M1" and actionId 5 give number = "M1" and action = 5. Unmapped keys are ignored, and with no
   * filters no remote call is made.
   */
  private static void validateIsDuplicate(Map<String, Object> actionInfo, String... keys) {
    if (Objects.isNull(keys)) {
      return;
    }

    List<QFilter> filters = new ArrayList<>(keys.length);

    for (String key : keys) {
      Object value = actionInfo.get(key);
      if (Objects.nonNull(value)) {
        String dyKey = META_FIELD_MAPPING.get(key);
        if (HRStringUtils.isNotEmpty(dyKey)) {
          filters.add(new QFilter(dyKey, "=", value));
        }
      }
    }

    if (!filters.isEmpty()) {
      // 调用接口校验消息
      boolean result =
          (Boolean) HRMServiceHelper
              .invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "validateMsgIsDuplicate",
                  new Object[]{filters.toArray(new QFilter[0])});
      if (result) {
        throw new KDBizException(ResManager.loadKDString("该活动下已存在相同编号的消息",
            "HRProducerServiceHelper_2", "hrmp-hbp-business", new Object[0]));
      }
    }
  }

  /**
   * Walks the rule map, not the input, so extra input keys are ignored. Null values are skipped,
   * and the first wrong type throws, naming the expected simple class such as "Long".
   */
  private static void validateValueType(Map<String, Class> valueKeyClassMap, Map<String, Object> valueMap) {
    if (Objects.isNull(valueKeyClassMap) || Objects.isNull(valueMap)) {
      return;
    }
    for (Map.Entry<String, Class> entry : valueKeyClassMap.entrySet()) {
      String key = entry.getKey();
      Class clazz = entry.getValue();
      Object value = valueMap.get(key);
      if (Objects.isNull(value) || Objects.isNull(clazz)) {
        continue;
      }
      if (!clazz.isInstance(value)) {
        throw new KDBizException(
            String.format(Locale.ROOT, ResManager.loadKDString("字段%1$s对应的值类型错误,需要的值类型为%2$s",
                "HRProducerServiceHelper_3", "hrmp-hbp-business", new Object[0]), key,
                clazz.getSimpleName()));
      }
    }

  }

  /**
   * Walks the rule map and skips null values. For example, a 60-character msgNumber passes and a
   * 61-character one fails.
   */
  private static void validateLength(Map<String, Integer> valueKeyLengthMap, Map<String, Object> valueMap) {
    if (Objects.isNull(valueKeyLengthMap) || Objects.isNull(valueMap)) {
      return;
    }
    for (Map.Entry<String, Integer> entry : valueKeyLengthMap.entrySet()) {
      String key = entry.getKey();
      Integer length = entry.getValue();
      Object value = valueMap.get(key);
      if (Objects.isNull(value) || Objects.isNull(length)) {
        continue;
      }
      if (String.valueOf(value).length() > length) {
        throw new KDBizException(
            String.format(Locale.ROOT, ResManager.loadKDString("字段%1$s对应的值超过限制长度%2$s",
                "HRProducerServiceHelper_4", "hrmp-hbp-business", new Object[0]), key, length));
      }
    }
  }

  /**
   * Fills an hbp_msgcenterinputtpl entity from a message map shaped like getMessage output plus
   * msgCenterId, and takes msgSubNo from one subscription entry. The casts throw
   * ClassCastException if a value has another type. Status "C", enable "1", index 0 and
   * issyspreset 0 are fixed values.
   */
  public static DynamicObject buildMsgDyObj(Map<String, Object> tempMap, Map<String, String> subInfo) {
    DynamicObject dy = MSG_TPL_HELPER.generateEmptyDynamicObject();
    Long msgCenterId = (Long) tempMap.get("msgCenterId");
    String msgNumber = (String) tempMap.get("msgNumber");
    String msgTitle = (String) tempMap.get("msgTitle");
    String msgDesc = (String) tempMap.get("msgDesc");
    Long actionId = (Long) tempMap.get("actionId");
    Long senderId = (Long) tempMap.get("senderId");
    Date sendTime = (Date) tempMap.get("sendTime");
    Long msgProBo = (Long) tempMap.get("msgProBo");
    String params = (String) tempMap.get("params");
    Object msgCloud = tempMap.get("msgCloud");
    Object msgApp = tempMap.get("msgApp");
    Object msgBusinessType = tempMap.get("msgBusinessType");
    dy.set("number", msgNumber);
    dy.set("name", msgTitle);
    dy.set("status", "C");
    dy.set("enable", "1");
    dy.set("description", msgDesc);
    dy.set("index", 0);
    dy.set("issyspreset", 0);
    dy.set("msgcloud", msgCloud);
    dy.set("msgapp", msgApp);
    dy.set("msgsubno", subInfo.get("msgSubNo"));
    dy.set("msgbusinesstype", msgBusinessType);
    dy.set("msgaction", actionId);
    dy.set("sender", senderId);
    dy.set("sendtime", sendTime);
    dy.set("msgbo", msgProBo);
    dy.set("msgcontent", params);
    dy.set("msgcenterbo", msgCenterId);
    // Group fields are set only when non-empty, so messages without groups keep the entity's
    // default values.
    if (ObjectUtils.isNotEmpty(tempMap.get("groupNumber"))) {
      dy.set("groupnum", tempMap.get("groupNumber"));
    }
    if (ObjectUtils.isNotEmpty(tempMap.get("groupSeq"))) {
      dy.set("groupseq", tempMap.get("groupSeq"));
    }
    if (ObjectUtils.isNotEmpty(tempMap.get("groupCount"))) {
      dy.set("groupcount", tempMap.get("groupCount"));
    }
    HRBaseUtils.setSysField(dy);
    return dy;
  }
}
