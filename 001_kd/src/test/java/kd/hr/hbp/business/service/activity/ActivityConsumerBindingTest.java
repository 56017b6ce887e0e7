/*
 * Publishes a binding message on the activity bind-bill queue and checks the result: the consumer
 * acks, the stored bill then references the activity instance, and the activity service is told
 * the instance id, bill id and bill number in that order. The instance and the bill are saved
 * first, so both have ids the message can name.
 */
package kd.hr.hbp.business.service.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.DynamicObjectJsonSerializer;

/** The activity-binding consumer writes the instance onto the business bill and tells the activity service. */
class ActivityConsumerBindingTest {

    private static final String QUEUE = "kd.hr.hbp.activity.bindbill_queue";

    @Test
    void bindsInstanceToBill() {
        DynamicObject ins = BusinessDataServiceHelper.newDynamicObject("hrcs_activityins");
        ins.set("number", "ACT-1");
        SaveServiceHelper.save(new DynamicObject[] {ins});
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_bindbill");
        bill.set("billno", "B-001");
        SaveServiceHelper.save(new DynamicObject[] {bill});
        // A one-slot array, so the handler lambda can hand its arguments back.
        Object[][] bound = new Object[1][];
        DispatchServiceHelper.register("hrcs", "IHRCSActivityService", "updateTaskBindBillInfo", args -> {
            bound[0] = args;
            return null;
        });

        // The message names the bill form, carries the bill as JSON and gives the instance id as a
        // string.
        Map<String, Object> message = new HashMap<>();
        message.put("formid", "test_bindbill");
        message.put("businessDynamicObject", DynamicObjectJsonSerializer.convertDynamicObjectToJson(bill));
        message.put("instanceId", String.valueOf(ins.getPkValue()));
        try {
            MQFactory.get().createSimplePublisher("hrmp", QUEUE).publish(JSON.toJSONString(message));
        } finally {
            // The handler is removed once publish returns and the outcome is read afterwards, so
            // the consumer has run by then.
            DispatchServiceHelper.unregister("hrcs", "IHRCSActivityService", "updateTaskBindBillInfo");
        }

        List<MQFactory.Message> delivered = MQFactory.getMessages("hrmp", QUEUE);
        assertEquals("ack", delivered.get(delivered.size() - 1).getOutcome());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "test_bindbill");
        assertEquals("ACT-1", stored.getDynamicObject("activityins").getString("number"));
        assertEquals(ins.getPkValue(), bound[0][0]);
        assertEquals(bill.getPkValue(), bound[0][1]);
        assertEquals("B-001", bound[0][2]);
    }
}
