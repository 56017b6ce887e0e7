/*
 * Publishes messages to the hrmp queues and follows them through the consumer. Lambdas registered
 * with DispatchServiceHelper answer the message centre calls and one subscriber method, recording
 * their arguments for the assertions. The consumer asks the centre whether the message is known
 * and saves it if not. It then calls each subscriber's service and reports one result per
 * subscriber id back to the centre. The queue outcome is read from MQFactory, and all
 * registrations are removed after each test so one test's handlers cannot answer the next.
 */
package kd.hr.hbp.business.service.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.constants.HRMsgBaseConstants;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/** A published message reaches each subscriber's service through the dispatcher; the results go back to the centre. */
class HRMsgCenterConsumerTest {

    private static final String MSG = "IHRCSMsgService";

    @AfterEach
    void unregister() {
        for (String m : new String[] {"queryMsgCenter", "sendMsgToMsgCenter", "consumeMsgToMsgCenter", "checkGroupStrategy"}) {
            DispatchServiceHelper.unregister("hrcs", MSG, m);
        }
        DispatchServiceHelper.unregister("testapp", "ITestMsgService", "consumerSaveMsg");
    }

    /**
     * Builds one subscriber entry. Its id becomes the Long key of its result, e.g. "11" gives 11L,
     * and msgSubNo is SUB- followed by the id.
     */
    private static Map<String, String> subscriber(String id, String method) {
        Map<String, String> sub = new HashMap<>();
        sub.put("subscribeId", id);
        sub.put("consumerCloud", "TESTCLOUD");
        sub.put("consumerAPP", "testapp");
        sub.put("consumerService", "ITestMsgService");
        sub.put("consumerMethod", method);
        sub.put("msgSubNo", "SUB-" + id);
        return sub;
    }

    @Test
    @SuppressWarnings("unchecked")
    void publishedMessageReachesSubscribersAndReportsBack() {
        List<DynamicObject> centre = new ArrayList<>();
        List<DynamicObject> received = new ArrayList<>();
        // A one-slot array lets the lambda store the reported arguments, since a captured local
        // variable cannot be reassigned.
        Object[][] reported = new Object[1][];
        // Returning null makes the message unknown to the centre, so it is saved and receives key
        // 9001 from the next handler.
        DispatchServiceHelper.register("hrcs", MSG, "queryMsgCenter", args -> null);
        DispatchServiceHelper.register("hrcs", MSG, "sendMsgToMsgCenter", args -> {
            centre.add((DynamicObject) args[0]);
            return 9001L;
        });
        DispatchServiceHelper.register("hrcs", MSG, "consumeMsgToMsgCenter", args -> reported[0] = args);
        DispatchServiceHelper.register("testapp", "ITestMsgService", "consumerSaveMsg", args -> {
            received.add((DynamicObject) args[0]);
            MsgCenterResult done = new MsgCenterResult();
            done.setHandleStatus("1");
            done.setConsumeMsg("saved");
            return HRMServiceResult.success(done);
        });

        Map<String, Object> message = new HashMap<>();
        message.put("msgNumber", "M-1");
        message.put("msgTitle", "Hired");
        message.put("actionId", 77L);
        message.put("senderId", 5L);
        List<Map<String, String>> subs = new ArrayList<>();
        subs.add(subscriber("11", "consumerSaveMsg"));
        // The second subscriber names a method with no registered handler. It is expected to get
        // status B and a message that names the method.
        subs.add(subscriber("12", "noSuchMethod"));
        message.put("subInfoList", subs);

        HRProducerServiceHelper.publishHRMPQueue(HRMsgBaseConstants.DEAFULTQUEUE, message, false);

        List<MQFactory.Message> delivered = MQFactory.getMessages("hrmp", HRMsgBaseConstants.DEAFULTQUEUE);
        // The queue entry is acknowledged even though one subscriber failed.
        assertEquals("ack", delivered.get(delivered.size() - 1).getOutcome());
        assertEquals("M-1", centre.get(0).getString("number"));
        assertEquals(77L, centre.get(0).getLong("action"));
        assertEquals(1, received.size());
        assertEquals("Hired", received.get(0).getString("name"));
        // The subscriber receives the centre key 9001 and its own subscription number.
        assertEquals(9001L, received.get(0).getLong("msgcenterbo"));
        assertEquals("SUB-11", received.get(0).getString("msgsubno"));

        assertEquals(9001L, reported[0][0]);
        Map<Long, MsgCenterResult> results = (Map<Long, MsgCenterResult>) reported[0][1];
        // A marks a successful call. The handle status and message are the ones set by the
        // subscriber's result.
        assertEquals("A", results.get(11L).getRecStatus());
        assertEquals("1", results.get(11L).getHandleStatus());
        assertEquals("saved", results.get(11L).getConsumeMsg());
        assertEquals("B", results.get(12L).getRecStatus());
        assertTrue(results.get(12L).getRecMessage().contains("noSuchMethod"), results.get(12L).getRecMessage());
        assertNull(results.get(12L).getHandleStatus());
    }

    @Test
    @SuppressWarnings("unchecked")
    void knownMessageIsReusedAndPendingGroupBlocksSubscriber() {
        List<Object> sent = new ArrayList<>();
        Object[][] reported = new Object[1][];
        // Here the centre already knows the message as 8001, so nothing is sent and the report
        // uses that key.
        DispatchServiceHelper.register("hrcs", MSG, "queryMsgCenter", args -> 8001L);
        DispatchServiceHelper.register("hrcs", MSG, "sendMsgToMsgCenter", args -> sent.add(args[0]));
        // The group check answers true for G-1, and the subscriber is blocked: status B with a
        // message that names the group.
        DispatchServiceHelper.register("hrcs", MSG, "checkGroupStrategy", args -> "G-1".equals(args[0]));
        DispatchServiceHelper.register("hrcs", MSG, "consumeMsgToMsgCenter", args -> reported[0] = args);

        Map<String, Object> message = new HashMap<>();
        message.put("msgNumber", "M-2");
        message.put("groupNumber", "G-1");
        List<Map<String, String>> subs = new ArrayList<>();
        subs.add(subscriber("21", "consumerSaveMsg"));
        message.put("subInfoList", subs);
        HRProducerServiceHelper.publishHRMPQueue(HRMsgBaseConstants.SEQUENTIALQUEUE_M, message, false);

        assertTrue(sent.isEmpty());
        assertEquals(8001L, reported[0][0]);
        MsgCenterResult blocked = ((Map<Long, MsgCenterResult>) reported[0][1]).get(21L);
        assertEquals("B", blocked.getRecStatus());
        assertTrue(blocked.getRecMessage().contains("G-1"), blocked.getRecMessage());

        // A payload that is not a map is still acknowledged.
        HRProducerServiceHelper.publishHRMPQueue(HRMsgBaseConstants.SEQUENTIALQUEUE_M, "not a map", false);
        List<MQFactory.Message> delivered = MQFactory.getMessages("hrmp", HRMsgBaseConstants.SEQUENTIALQUEUE_M);
        assertEquals("ack", delivered.get(delivered.size() - 1).getOutcome());
    }
}
