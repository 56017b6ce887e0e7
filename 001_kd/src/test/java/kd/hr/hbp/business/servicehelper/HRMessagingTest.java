/*
 * Exercises the HR messaging helpers while the other applications' services are registered in
 * process. It covers publishing actions to the HR message queue and sending short messages, email
 * and chat through message channels. Registered handlers record what reaches the subscriber and
 * the message center in two static lists shared by all tests. For that reason the tests read the
 * last entry or compare sizes taken before and after a call.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.message.api.EmailInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.mservice.HRMSendMsgResult;

class HRMessagingTest {
    /**
     * Queue name the tests read published messages from.
     */
    private static final String QUEUE = "kd.hr.service.message.hrdefalult_queue";
    /**
     * Templates handed to the subscriber's receive method, in arrival order.
     */
    private static final List<DynamicObject> RECEIVED = new ArrayList<>();
    /**
     * Argument arrays of each consumeMsgToMsgCenter call.
     */
    private static final List<Object[]> CONSUMED = new ArrayList<>();

    @BeforeAll
    static void otherApplications() {
        RequestContext.getOrCreate().setUserId("1001");
        // Puts an app info for hbss, the consumer app of the subscription below, into the app
        // metadata cache.
        AppMetadataCache.putAppInfo(new AppInfo("hbss", "hbss", ""));
        // Reports a duplicate only for a two-filter array whose first filter value is "DUP", so
        // action("DUP") is the one refused as a duplicate.
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "validateMsgIsDuplicate",
            args -> ((Object[]) args[0]).length == 2 && ((kd.bos.orm.query.QFilter[]) args[0])[0].getValue().equals("DUP"));
        // Returns publisher and subscriber info for one subscription. msgSubNo is built from the
        // first argument, which the first test expects to be the publish number, giving
        // "SUB-PUB01".
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "getSimplePubAndSubInfo", args -> {
            Map<String, Object> info = new HashMap<>();
            info.put("msgPublisherId", 501L);
            info.put("msgProBo", 502L);
            info.put("msgCloud", 503L);
            info.put("msgApp", 504L);
            info.put("msgBusinessType", 505L);
            info.put("pubEr", 506L);
            Map<String, String> sub = new HashMap<>();
            sub.put("subscribeId", "11");
            sub.put("consumerCloud", "HR");
            sub.put("consumerAPP", "hbss");
            sub.put("consumerService", "IMsgReceiver");
            sub.put("consumerMethod", "receive");
            sub.put("msgSubNo", "SUB-" + args[0]);
            info.put("subInfoList", List.of(sub));
            return info;
        });
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "queryMsgCenter", args -> null);
        // Returns message-center id 9001 for number M1 and 9002 for any other, so the first test
        // can tell its template by msgcenterbo.
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "sendMsgToMsgCenter",
            args -> ((DynamicObject) args[0]).getString("number").equals("M1") ? 9001L : 9002L);
        DispatchServiceHelper.register("hrcs", "IHRCSMsgService", "consumeMsgToMsgCenter", args -> CONSUMED.add(args));
        DispatchServiceHelper.register("hbss", "IMsgReceiver", "receive", args -> RECEIVED.add((DynamicObject) args[0]));
    }

    /**
     * Builds a complete action; tests remove or retype single entries to trigger validation.
     */
    private static Map<String, Object> action(String number) {
        Map<String, Object> action = new HashMap<>();
        action.put("msgNumber", number);
        action.put("msgTitle", "Onboarding");
        action.put("msgDesc", "New hire starts Monday");
        action.put("msgPubNo", "PUB01");
        action.put("senderId", 1001L);
        action.put("sendTime", new Date());
        action.put("actionId", 77L);
        action.put("params", "{\"person\":1}");
        return action;
    }

    @Test
    void publishedActionReachesTheQueueConsumerAndTheSubscriber() {
        int before = MQFactory.getMessages("hrmp", QUEUE).size();
        // Publishing is expected to add one acknowledged message to the queue and to deliver a
        // template to the subscriber.
        HRProducerServiceHelper.publishAction(action("M1"));

        List<MQFactory.Message> messages = MQFactory.getMessages("hrmp", QUEUE);
        assertEquals(before + 1, messages.size());
        MQFactory.Message message = messages.get(messages.size() - 1);
        assertEquals("ack", message.getOutcome());
        assertEquals(501L, ((Map<?, ?>) message.getBody()).get("msgPublisherId"));

        DynamicObject tpl = RECEIVED.get(RECEIVED.size() - 1);
        assertEquals("M1", tpl.getString("number"));
        assertEquals("Onboarding", tpl.getString("name"));
        assertEquals("SUB-PUB01", tpl.getString("msgsubno"));
        // msgcenterbo comes from sendMsgToMsgCenter's reply for M1. The consume call gets that id
        // and a map keyed by the subscription id as a Long: 11 from the string "11".
        assertEquals(9001L, tpl.getLong("msgcenterbo"));
        assertEquals(77L, tpl.getLong("msgaction"));
        Object[] consumed = CONSUMED.get(CONSUMED.size() - 1);
        assertEquals(9001L, consumed[0]);
        assertTrue(((Map<?, ?>) consumed[1]).containsKey(11L));
    }

    @Test
    void invalidOrDuplicateActionsAreRefusedBeforePublishing() {
        int before = MQFactory.getMessages("hrmp", QUEUE).size();
        Map<String, Object> noTitle = action("M2");
        noTitle.remove("msgTitle");
        // A missing title, an actionId given as a String instead of a Long, and a duplicate number
        // each throw KDBizException; the unchanged queue size shows that none was published.
        assertThrows(KDBizException.class, () -> HRProducerServiceHelper.publishAction(noTitle));
        Map<String, Object> wrongType = action("M3");
        wrongType.put("actionId", "77");
        assertThrows(KDBizException.class, () -> HRProducerServiceHelper.publishAction(wrongType));
        assertThrows(KDBizException.class, () -> HRProducerServiceHelper.publishAction(action("DUP")));
        assertEquals(before, MQFactory.getMessages("hrmp", QUEUE).size());
    }

    @Test
    void listPublishReportsEachActionAndRefusesRepeatedNumbers() {
        // Two actions with the same number make the result report failure with one entry in its
        // return data.
        List<Map<String, Object>> list = List.of(action("L1"), action("L1"));
        HRMSendMsgResult result = HRProducerServiceHelper.publishAction(list);
        assertFalse(result.isSuccess());
        assertEquals(1, ((List<?>) result.getReturnData()).size());
    }

    /**
     * Stores an enabled channel with the given number and category; later sends in these tests are
     * expected to find it.
     */
    private static DynamicObject channel(String number, String category) {
        HRBaseServiceHelper channels = new HRBaseServiceHelper("msg_channel");
        DynamicObject c = channels.generateEmptyDynamicObject();
        c.set("number", number);
        c.set("category", category);
        c.set("enable", "1");
        channels.saveOne(c);
        return c;
    }

    @Test
    void shortMessageNeedsTheLicenceOrAGatewayChannel() {
        Map<String, Object> sms = new HashMap<>();
        sms.put("message", "Interview at 10:00");
        sms.put("content", "Interview at 10:00");
        sms.put("phone", List.of("13800000000"));
        int outbox = MessageServiceHelper.getOutbox().size();
        // Without notifyType, the send neither throws nor adds to the outbox.
        HRMessageServiceHelper.sendShortMessage(new HashMap<>(sms));
        assertEquals(outbox, MessageServiceHelper.getOutbox().size());

        sms.put("notifyType", "hwsms");
        // With notifyType hwsms but no short-message channel, the send throws. Once the gatewaysms
        // channel is stored, the message goes to the message center with that notify type.
        assertThrows(KDBizException.class, () -> HRMessageServiceHelper.sendShortMessage(new HashMap<>(sms)));
        channel("gatewaysms", "shortMsg");
        HRMessageServiceHelper.sendShortMessage(new HashMap<>(sms));
        MessageInfo info = MessageCenterServiceHelper.getSentMessages().get(MessageCenterServiceHelper.getSentMessages().size() - 1);
        assertEquals("Interview at 10:00", info.getContent());
        assertEquals("hwsms", info.getNotifyType());
        assertEquals("phoneValue", info.getParams().get("phone"));
    }

    @Test
    void emailGoesOutWithItsBody() {
        Map<String, Object> mail = new HashMap<>();
        mail.put("title", "Payslip");
        mail.put("content", "Your payslip for May is ready.");
        mail.put("receiver", List.of("ann@example.org"));
        // With no email channel stored, the mail is expected to stay out of the outbox.
        HRMessageServiceHelper.sendEmail(new HashMap<>(mail));
        assertTrue(MessageServiceHelper.getOutbox().stream().noneMatch(o -> o instanceof EmailInfo
            && "Payslip".equals(((EmailInfo) o).getTitle())));

        channel("email", "email");
        HRMessageServiceHelper.sendEmail(new HashMap<>(mail));
        EmailInfo sent = (EmailInfo) MessageServiceHelper.getOutbox().get(MessageServiceHelper.getOutbox().size() - 1);
        assertEquals("Payslip", sent.getTitle());
        assertEquals("Your payslip for May is ready.", sent.getContent());
        assertEquals(List.of("ann@example.org"), sent.getReceiver());

        // With notifyType hwemail and only the "email" channel stored, the send throws. Once
        // corpmail exists, the mail goes through the message center with its title and content.
        mail.put("notifyType", "hwemail");
        assertThrows(KDBizException.class, () -> HRMessageServiceHelper.sendEmail(new HashMap<>(mail)));
        channel("corpmail", "email");
        HRMessageServiceHelper.sendEmail(new HashMap<>(mail));
        MessageInfo info = MessageCenterServiceHelper.getSentMessages().get(MessageCenterServiceHelper.getSentMessages().size() - 1);
        assertEquals("Your payslip for May is ready.", info.getContent());
        assertEquals("Payslip", info.getTitle());
    }

    @Test
    void chatStartsThroughTheEnabledChatChannel() {
        channel("imchat", "chart");
        // The chat message uses the channel number as its notify type and passes the user id as a
        // param.
        HRMessageServiceHelper.startChat(7L, new FormView(new FormShowParameter(), null));
        MessageInfo info = MessageCenterServiceHelper.getSentMessages().get(MessageCenterServiceHelper.getSentMessages().size() - 1);
        assertEquals("imchat", info.getNotifyType());
        assertEquals(7L, info.getParams().get("userId"));
    }
}
