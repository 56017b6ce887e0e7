/*
 * Sends SMS, email and instant-chat messages for HR callers, choosing a delivery route on each
 * call. When the caller's map has notifyType hwsms or hwemail, an enabled msg_channel record of
 * the matching category must exist. The map is then turned into a MessageInfo and handed to
 * MessageCenterServiceHelper. Otherwise SMS goes straight to MessageServiceHelper if the CP_SMS
 * license group is held, and email only if MsgServiceCache has an email channel. Chat goes to a
 * client action when YzjConfigServiceHelper reports it is enabled, else to the first enabled chat
 * channel, and the two message-center builders change the caller's map in place.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: 消息服务类（短信、邮件、即时通讯）
 */
public class HRMessageServiceHelper {

    private static final Log logger = LogFactory.getLog(HRMessageServiceHelper.class);

    /**
     * License group checked before the direct SMS route; the message-center route does not depend
     * on it.
     */
    private static final String LICENSE_GROUP_SMS = "CP_SMS";
    /**
     * 基础资料：消息通道
     */
    private static final String PAGE_MSG_CHANNEL = "msg_channel";
    /**
     * 短信通知类型
     */
    private static final String HWSMS = "hwsms";

    /**
     * 发送短信
     * @param shortMessageInfoMap
     */
    public static void sendShortMessage(Map<String, Object> shortMessageInfoMap) {

        // Evaluated on every call, even when the hwsms route below is taken and this result is
        // never read.
        Boolean isUserInGroup = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_SMS).getHasLicense();

        // Expected to be a String, or the cast fails; null or any value other than hwsms falls
        // through to the license-gated direct route.
        String notifyType = (String) shortMessageInfoMap.get("notifyType");
        if(HRStringUtils.equals(notifyType,HWSMS)){
            // Looks for an enabled short-message channel whose number is not sms; only the first
            // row's number is kept, and only as a presence test.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_MSG_CHANNEL);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            QFilter categoryFilter = new QFilter("category", "=", "shortMsg");
            QFilter numberFilter = new QFilter("number", "!=", "sms");

            statusFilter.and(categoryFilter);
            statusFilter.and(numberFilter);
            DynamicObject[] dys = serviceHelper.query("number", new QFilter[]{statusFilter});
            // Stays empty when the query returns null or no rows, which leads to the exception
            // below.
            String number = "";
            if (dys != null && dys.length > 0) {
                number = dys[0].getString("number");
            }
            if (HRStringUtils.isEmpty(number)) {
                logger.error("Send Msg Failed! Your System Not Bought Msg Permission,Please contact Admin!");

                // Thrown instead of falling back to the direct route, so a hwsms request never
                // reaches MessageServiceHelper.sendShortMessage.
                throw new KDBizException(
                        ResManager.loadKDString("发送短信失败！您的系统没有购买短信服务的产品许可，请联系管理员。",
                                "HRMessageServiceHelper_0", "hrmp-hbp-business", new Object[0]));
            }
            // Built from the caller's own map, which getMessageInfo modifies.
            MessageInfo messageInfo = getMessageInfo(shortMessageInfoMap, notifyType);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }else if (isUserInGroup) {
            // 发送短信
            String countryCode = (String) shortMessageInfoMap.get("countryCode");
            // The keys countryCode, message, phone and signature are read without checks; phone
            // must be a List of String, and an absent key just passes null to its setter.
            String message = (String) shortMessageInfoMap.get("message");
            List<String> phoneList = (List<String>) shortMessageInfoMap.get("phone");
            String signature = (String) shortMessageInfoMap.get("signature");

            // shortMessageInfo对象
            ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
            shortMessageInfo.setCountryCode(countryCode);
            shortMessageInfo.setMessage(message);
            shortMessageInfo.setPhone(phoneList);
            shortMessageInfo.setSignature(signature);
            // Reached only with the license; without it and without hwsms the method returns
            // without sending anything or raising an error.
            MessageServiceHelper.sendShortMessage(shortMessageInfo);
        }

    }

    /**
     * 构建消息中心的短信消息
     * */
    private static MessageInfo getMessageInfo(Map<String, Object> shortMessageInfoMap, String notifyType) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setNotifyType(notifyType);
        // content is removed from the map before the map is set as params, so it travels only as
        // the message content; a missing content becomes the text "null" through String.valueOf.
        String content = String.valueOf(shortMessageInfoMap.remove("content"));
        messageInfo.setContent(content);
        messageInfo.setParams(shortMessageInfoMap);
        messageInfo.setType("message");
        // title, templateNumber and entityNumber are read after the removal; any missing one
        // likewise becomes the text "null".
        messageInfo.setTitle(String.valueOf(shortMessageInfoMap.get("title")));
        // Send time is the moment the message is built, not a time supplied by the caller.
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setTemplateNumber(String.valueOf(shortMessageInfoMap.get("templateNumber")));
        messageInfo.setEntityNumber(String.valueOf(shortMessageInfoMap.get("entityNumber")));
        //参数中放入手机号占位值
        shortMessageInfoMap.put("phone","phoneValue");
        // bizDataId is optional, but when present it must be a Long or the cast throws
        // ClassCastException.
        if(Objects.nonNull(shortMessageInfoMap.get("bizDataId"))){
            messageInfo.setBizDataId((Long) shortMessageInfoMap.get("bizDataId"));
        }
        return messageInfo;
    }

    /**
     * 发送邮件
     * @param emailInfoMap
     */
    public static void sendEmail(Map<String, Object> emailInfoMap) {

        // Only hwemail selects the message-center route; every other value, including null, goes
        // to the direct route below.
        String notifyType = (String) emailInfoMap.get("notifyType");
        if(HRStringUtils.equals(notifyType,"hwemail")){
            // Requires an enabled channel of category email whose number is not email itself; the
            // first match's number only proves one exists.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_MSG_CHANNEL);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            QFilter categoryFilter = new QFilter("category", "=", "email");
            QFilter numberFilter = new QFilter("number", "!=", "email");

            statusFilter.and(categoryFilter);
            statusFilter.and(numberFilter);
            DynamicObject[] dys = serviceHelper.query("number", new QFilter[]{statusFilter});
            String number = "";
            if (dys != null && dys.length > 0) {
                number = dys[0].getString("number");
            }
            // An empty number here means no such channel, and the request fails with a localized
            // exception rather than trying the direct route.
            if (HRStringUtils.isEmpty(number)) {
                logger.error("Send Msg Failed! Your System Not Setting Email,Please contact Admin!");
                throw new KDBizException(
                        ResManager.loadKDString("发送邮件失败！您的系统没有配置邮件服务，请联系管理员。",
                                "HRMessageServiceHelper_1", "hrmp-hbp-business", new Object[0]));
            }
            MessageInfo messageInfo = getEmailMessageInfo(emailInfoMap, notifyType);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }else{
            // The direct route depends on the cached email channel; when it is null the email is
            // skipped without any error or log.
            MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("email");
            if (msgChannelInfo != null) {
                // 发送邮件
                String contentMimeType = (String) emailInfoMap.get("contentMimeType");
                String title = (String) emailInfoMap.get("title");
                // receiver, copyReceiver and secretReceiver must be Lists of String, and content
                // and contentMimeType Strings, or the casts fail.
                List<String> receiverList = (List<String>) emailInfoMap.get("receiver");
                List<String> copyReceiverList = (List<String>) emailInfoMap.get("copyReceiver");
                List<String> secretReceiverList = (List<String>) emailInfoMap.get("secretReceiver");

                // emailInfo对象
                EmailInfo emailInfo = new EmailInfo();
                emailInfo.setContentMimeType(contentMimeType);
                emailInfo.setTitle(title);
                emailInfo.setContent((String) emailInfoMap.get("content"));
                emailInfo.setReceiver(receiverList);
                emailInfo.setCopyReceiver(copyReceiverList);
                emailInfo.setSecretReceiver(secretReceiverList);

                MessageServiceHelper.sendEmail(emailInfo);
            }
        }
    }

    /**
     * 构建消息中心的邮件消息
     * @param emailInfoMap
     * @param notifyType
     * @return
     */
    private static MessageInfo getEmailMessageInfo(Map<String,Object> emailInfoMap,String notifyType){
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setNotifyType(notifyType);
        // As in the SMS builder, content leaves the map before the map is handed on as params, and
        // a missing value becomes the text "null".
        String content = String.valueOf(emailInfoMap.remove("content"));
        messageInfo.setContent(content);
        // Unlike the SMS builder, no message type and no send time are set here.
        messageInfo.setParams(emailInfoMap);
        messageInfo.setTitle(String.valueOf(emailInfoMap.get("title")));
        messageInfo.setTemplateNumber(String.valueOf(emailInfoMap.get("templateNumber")));
        messageInfo.setEntityNumber(String.valueOf(emailInfoMap.get("entityNumber")));
        //参数中放入邮箱占位值
        emailInfoMap.put("email","emailValue");
        // An optional bizDataId must be a Long when present, or the cast throws.
        if(Objects.nonNull(emailInfoMap.get("bizDataId"))){
            messageInfo.setBizDataId((Long) emailInfoMap.get("bizDataId"));
        }
        return messageInfo;
    }

    /**
     * 开始聊天
     * @param userId
     * @param view
     */
    public static void startChat(long userId, IFormView view) {

        // The Yzj check comes first; the msg_channel lookup below runs only when it reports
        // disabled.
        boolean isYzjEnable = YzjConfigServiceHelper.isEnable();
        if (isYzjEnable) {
            //发起云之家聊天
            startYzjChat(userId, view);
        } else {
            // Finds an enabled channel of category chart; the first row's number becomes the
            // notify type of the chat message.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_MSG_CHANNEL);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            QFilter categoryFilter = new QFilter("category", "=", "chart");
            statusFilter.and(categoryFilter);
            DynamicObject[] dys = serviceHelper.query("number", new QFilter[]{statusFilter});
            String number = "";
            if (dys != null && dys.length > 0) {
                number = dys[0].getString("number");
            }
            if (HRStringUtils.isEmpty(number)) {
                // Unlike the SMS and email paths, a missing channel only shows a tip on the view
                // and returns, with no exception.
                view.showTipNotification(
                        ResManager.loadKDString("系统暂未开通即时通讯服务！请联系管理员。",
                                "HRMessageServiceHelper_2", "hrmp-hbp-business", new Object[0]));
                return;
            }

            MessageInfo messageInfo = new MessageInfo();
            // The chat goes through the channel found above; only the user id is put in the params.
            messageInfo.setNotifyType(number);
            messageInfo.setType("message");
            Map<String, Object> map = new HashMap<>();
            // The long userId is boxed into a Long in the params map.
            map.put("userId", userId);
            messageInfo.setParams(map);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }

    /**
     * start云之家chat
     * 1 获取当前选中用户的 openId
     * 2 通过客户端动作 chatToYZJ_PC 发起云之家 chat
     *
     * @param userId
     */
    private static void startYzjChat(Object userId, IFormView view) {
        // Any exception in the lookup or in queuing the client action is logged and rethrown as a
        // KDException whose text ends with the original exception's message.
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_user");
            QFilter idFilter = new QFilter("id", "=", userId);
            QFilter[] filters = new QFilter[]{idFilter};
            // Loads the bos_user row by id; userId is typed Object but its only caller, startChat,
            // passes a long.
            DynamicObject user = serviceHelper.queryOne("id,name,useropenid", filters);
            if (user == null) {
                view.showTipNotification(
                        ResManager.loadKDString("用户数据不存在。",
                                "HRMessageServiceHelper_3", "hrmp-hbp-business", new Object[0]));
                return;
            }
            // useropenid is what the client action needs; when it is empty a tip is shown and no
            // chat is started.
            String openId = user.getString("useropenid");
            if (HRStringUtils.isEmpty(openId)) {
                view.showTipNotification(
                        ResManager.loadKDString("云之家不存在该用户，请先增加用户！",
                                "HRMessageServiceHelper_4", "hrmp-hbp-business", new Object[0]));
                return;
            }
            Map<String, Object> mData = new HashMap<>();
            mData.put("oid", openId);
            // The chatToYZJ_PC action with the oid entry is only queued on the view's client
            // proxy; nothing is sent from the server.
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.addAction("chatToYZJ_PC", mData);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("调用云之家沟通失败。%s",
                    "HRMessageServiceHelper_5", "hrmp-hbp-business", new Object[0]), e.getMessage());
            logger.error(e);
            throw new KDException(BosErrorCode.render, msg);
        }
    }

}
