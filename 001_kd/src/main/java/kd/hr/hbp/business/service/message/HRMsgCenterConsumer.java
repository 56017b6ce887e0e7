/*
 * Takes a queued message map and records it in the message center, reusing an existing record when
 * one matches by message number and action. It then calls each subscriber's service in turn with a
 * message object built from the map and that subscriber's entry. Each call's outcome goes into one
 * map keyed by subscribe id, and the whole map is sent back to the message center. A subscriber
 * failure is kept in its own entry and does not stop the later subscribers. Group messages are
 * held back per subscriber while an earlier message of the same group is still unconsumed.
 */
package kd.hr.hbp.business.service.message;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRISVUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description： 订阅消息消费实现类
 */
public class HRMsgCenterConsumer extends HRMessageConsumer {

    private static final Log logger = LogFactory.getLog(HRMsgCenterConsumer.class);

    @Override
    protected void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        super.consumeMessage(message, messageId, resend, acker);
        if (!(message instanceof Map)) {
            return;
        }
        bizConsumeMessage(message);

    }

    @SuppressWarnings("unchecked")
    private void bizConsumeMessage(Object message) {

        // 消息解析
        Map<String, Object> tempMap = null;
        long msgCenterId = 0;

        // 发布消息
        try {
            tempMap = (Map<String, Object>) message;
            // Returns a matching record's id when one exists, so a redelivered message reuses its
            // record instead of creating a second one.
            Long result = queryDuplicateMsgCenter(tempMap, "msgNumber", "actionId");
            if (null != result) {
                msgCenterId = result.longValue();
            } else {
                msgCenterId = publishMsgToMsgCenter(tempMap);
            }
            tempMap.put("msgCenterId", msgCenterId);
            logger.info("******* Accepted Msg , Msg Data:{} ", message);
        } catch (Exception ex) {
            logger.error("bizConsumeMessage_or_publishMsgToMsgCenter_error:{}", message, ex);
            return;
        }

        // A missing subInfoList throws here, outside any catch in this method, so onMessage
        // discards the message.
        List<Map<String, String>> subInfoList = (List<Map<String, String>>) tempMap.get("subInfoList");
        Map<Long, MsgCenterResult> subInvokeResult = Maps.newHashMapWithExpectedSize(16);

        // Subscribers run one after another; once the loop ends, the whole result map is sent to
        // the message center with consumeMsgToMsgCenter.
        for (Map<String, String> subInfo : subInfoList) {
            this.invokeService(tempMap, msgCenterId, subInvokeResult, subInfo);
        }
        //处理结果通知中心
        HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSMsgService", "consumeMsgToMsgCenter", msgCenterId, subInvokeResult);
    }
    /**
     * Writes exactly one MsgCenterResult per subscriber into subInvokeResult, from the finally
     * block. An entry stays at status "A" unless some step in the try block throws, which turns it
     * into "B".
     */
    private void invokeService(Map<String, Object> tempMap, long msgCenterId,
                               Map<Long, MsgCenterResult> subInvokeResult, Map<String, String> subInfo) {
        
        // The subscribe id falls back to businessTypeId when subscribeId is absent. A parse
        // failure here is outside the try, so it leaves the loop and the message is discarded. Two
        // entries with the same id share one map slot, and the later result wins.
        Long subscribeId = subInfo.containsKey("subscribeId") ? Long.parseLong(subInfo.get("subscribeId"))
                : Long.parseLong(subInfo.get("businessTypeId"));

        MsgCenterResult msgCenterResult = new MsgCenterResult();
        // Receipt defaults to "A" (received) and becomes "B" in the catch block.
        msgCenterResult.setRecStatus("A");
        try {

            // Throws when the group still has an earlier unconsumed message, which marks this
            // subscriber "B" without calling it.
            this.checkGroupStrategy(tempMap, subscribeId);

            String consumerCloud = subInfo.get("consumerCloud").toLowerCase(Locale.ROOT);
            String consumerAPP = subInfo.get("consumerAPP");
            String consumerService = subInfo.get("consumerService");
            String consumerMethod = subInfo.get("consumerMethod");
            DynamicObject tplDy = HRProducerServiceHelper.buildMsgDyObj(tempMap, subInfo);
            logger.info("*******msgCenterId = {}, subscribeId = {}, Msg Send to CLOUD:{}, APP:{}, Service:{}, Method:{}",
                    msgCenterId, subscribeId, consumerCloud, consumerAPP, consumerService, consumerMethod);
            // invokeBizService is used when HRISVUtils.isKingdeeIsv accepts the app and
            // isnonoriginal is empty or not "true"; every other case goes through invokeService.
            Object result ;
            // 云服务内直接调用
            if (HRISVUtils.isKingdeeIsv(consumerAPP) && (!StringUtils.isNotEmpty(subInfo.get("isnonoriginal")) || !Boolean.parseBoolean(subInfo.get("isnonoriginal")))) {
                 result = HRMServiceHelper.invokeBizService(consumerCloud, consumerAPP, consumerService,
                        consumerMethod, tplDy);
            }else{
                 result = HRMServiceHelper.invokeService(consumerCloud, consumerAPP, consumerService,
                        consumerMethod, tplDy);
            }

            // Any other result type returns at once, and the finally block still records status
            // "A" with no handle status.
            if (!(result instanceof HRMServiceResult)) {
                return;
            }
            HRMServiceResult hrmServiceResult = (HRMServiceResult) result;

            // A return code other than "success" (case ignored) becomes an exception, so the
            // subscriber is recorded as "B" with the service's message.
            if (!"success".equalsIgnoreCase(hrmServiceResult.getReturnCode())) {
                throw new KDBizException(new ErrorCode(hrmServiceResult.getReturnCode(),
                        hrmServiceResult.getMessage()));
            }

            // Only a MsgCenterResult payload gives a handle status and consume message; other
            // payloads leave both null.
            if (hrmServiceResult.getReturnData() instanceof MsgCenterResult) {
                MsgCenterResult returnData = (MsgCenterResult) hrmServiceResult.getReturnData();
                msgCenterResult.setHandleStatus(returnData.getHandleStatus());
                msgCenterResult.setConsumeMsg(returnData.getConsumeMsg());
            }
        } catch (Exception ex) {
            // Covers group blocking, a null consumerCloud, invocation errors and non-success codes
            // alike; the exception text becomes the failure description.
            msgCenterResult.setRecStatus("B");
            msgCenterResult.setRecMessage(ex.getMessage());
            logger.error("bizConsumeMessage_invoke_biz_mservice_error,msgCenterId:{},subscribeId:{}",
                    msgCenterId, subscribeId, ex);
        } finally {
            // Put in finally so that every path out of the try, including the early return, leaves
            // an entry for this subscriber.
            subInvokeResult.put(subscribeId, msgCenterResult);
        }
    }

    /**
     * Skipped when groupNumber is empty; otherwise the message center, given the group number, the
     * current time and the subscriber, reports whether an earlier group message is still pending,
     * and true aborts this subscriber.
     */
    private void checkGroupStrategy(Map<String, Object> tempMap, long subscribeId) {

        if (ObjectUtils.isEmpty(tempMap.get("groupNumber"))) {
            return;
        }

        boolean isMsgExist = (Boolean) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSMsgService", "checkGroupStrategy",
                tempMap.get("groupNumber"),
                new Date(), subscribeId);

        if (isMsgExist) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("订阅方分组消息%1$s存在未消费成功的前序消息，本消息不发送", "HRMsgCenterConsumer_0",
                    "hrmp-hbp-business", new Object[0]), tempMap.get("groupNumber")));
        }
    }


    /**
     * 消息中心接受消息
     */
    private static long publishMsgToMsgCenter(Map<String, Object> messageInfo) {

        // Each value is cast to a fixed type, so a wrong type in the map throws here and
        // bizConsumeMessage drops the message after logging it.
        String msgNumber = (String) messageInfo.get("msgNumber");
        String msgTitle = (String) messageInfo.get("msgTitle");
        String msgDesc = (String) messageInfo.get("msgDesc");
        Long msgPublisherId = (Long) messageInfo.get("msgPublisherId");
        Long actionId = (Long) messageInfo.get("actionId");
        String msgTag = (String) messageInfo.get("msgTag");
        Long senderId = (Long) messageInfo.get("senderId");
        Date sendTime = (Date) messageInfo.get("sendTime");
        String params = (String) messageInfo.get("params");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_msgcenter");
        DynamicObject msgCenterDy = serviceHelper.generateEmptyDynamicObject();
        msgCenterDy.set("number", msgNumber);
        msgCenterDy.set("msgtitle", msgTitle);
        msgCenterDy.set("msgdesc", msgDesc);
        msgCenterDy.set("msgpublisher", msgPublisherId);
        msgCenterDy.set("action", actionId);
        msgCenterDy.set("msgtag", msgTag);
        msgCenterDy.set("sender", senderId);
        // The three group fields are set only when present, so non-group messages leave them
        // unset.
        if(ObjectUtils.isNotEmpty(messageInfo.get("groupNumber"))){
            msgCenterDy.set("groupnum", messageInfo.get("groupNumber"));
        }

        if(ObjectUtils.isNotEmpty(messageInfo.get("groupSeq"))){
            msgCenterDy.set("groupseq", messageInfo.get("groupSeq"));
        }

        if(ObjectUtils.isNotEmpty(messageInfo.get("groupCount"))){
            msgCenterDy.set("groupcount", messageInfo.get("groupCount"));
        }

        // A missing send time defaults to the moment of publishing.
        if(Objects.isNull(sendTime)) {
            sendTime = new Date();
        }

        msgCenterDy.set("sendtime", sendTime);
        msgCenterDy.set("params", params);

        msgCenterDy.set("puber",messageInfo.get("pubEr"));

        HRBaseUtils.setSysField(msgCenterDy);

        // The message center service stores the record and returns its id, which becomes
        // msgCenterId.
        return (Long) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSMsgService", "sendMsgToMsgCenter", msgCenterDy);
    }

    /**
     * 查询是否已经产生的消息，如果存在则直接使用该消息
     */
    private static Long queryDuplicateMsgCenter(Map<String, Object> actionInfo, String... keys) {
        // A null keys array means there is nothing to match on, so the caller creates a new
        // record.
        if (Objects.isNull(keys)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(keys.length);
        // Keys with a null value or no mapping in META_FIELD_MAPPING are skipped; with msgNumber
        // set but no actionId, the query matches on the message number alone.
        for (String key : keys) {
            Object value = actionInfo.get(key);
            if (Objects.isNull(value)) {
                continue;
            }
            String dyKey = HRProducerServiceHelper.META_FIELD_MAPPING.get(key);
            if (!HRStringUtils.isNotEmpty(dyKey)) {
                continue;
            }
            filters.add(new QFilter(dyKey, "=", value));
        }
        // With no usable filter there is nothing to look up, so null is returned and a new record
        // gets created.
        if (!filters.isEmpty()) {
            return (Long) HRMServiceHelper.invokeBizService("hrmp", "hrcs",
                    "IHRCSMsgService", "queryMsgCenter", new Object[]{filters.toArray(new QFilter[0])});

        }
        return null;
    }
}
