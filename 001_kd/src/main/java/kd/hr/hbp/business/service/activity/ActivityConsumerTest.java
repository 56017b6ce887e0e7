/*
 * Consumes a message that links a business bill to an activity instance. It rebuilds the bill from
 * JSON and stores the instance id on it twice: first on the rebuilt object, then on a copy
 * reloaded from the database. After that it asks the hrcs activity service to bind the task to the
 * bill. The message is acknowledged only after all of these steps succeed, so an exception at any
 * step leaves it unacknowledged.
 */
package kd.hr.hbp.business.service.activity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DynamicObjectJsonSerializer;
import kd.hr.hbp.common.util.HRJSONUtils;

@ExcludeFromJacocoGeneratedReport
public class ActivityConsumerTest implements MessageConsumer {
    private static final Log LOGGER = LogFactory.getLog(ActivityConsumerTest.class);

    @Override
    public void onMessage(Object message, String topic, boolean redelivered, MessageAcker messageAcker) {
        LOGGER.info("ActivityConsumerTest onMessage->{}", message);
        Map map = HRJSONUtils.convertJSONObjectToMap(message);
        String formid = (String) map.get("formid");
        // The formid from the message picks both the entity type for parsing and, below, the form
        // the helper saves to.
        DynamicObject dynamicObject = DynamicObjectJsonSerializer.parseDynamicObjectJson((String) map.get("businessDynamicObject"), formid);
        dynamicObject.set("activityins", map.get("instanceId"));
        // 为false时，不进行更新操作
        dynamicObject.getDataEntityState().setDirty(true);

        HRBaseServiceHelper formHelp = new HRBaseServiceHelper(formid);
        formHelp.saveOne(dynamicObject);

        // Reloads by the saved object's primary key and sets and saves the instance id again on
        // the stored copy.
        DynamicObject bizObjFromDB = formHelp.queryOne(dynamicObject.getPkValue());
        bizObjFromDB.set("activityins", map.get("instanceId"));
        formHelp.saveOne(bizObjFromDB);

        // instanceId must be a numeric String: a non-String throws ClassCastException, and
        // non-digits throw NumberFormatException before the remote call is made.
        OperationResult operationResult = (OperationResult) DispatchServiceHelper.invokeBizService("hrmp"
                , "hrcs", "IHRCSActivityService", "updateTaskBindBillInfo", new Object[]{Long.valueOf((String) map.get("instanceId")), dynamicObject.get("id"), dynamicObject.get("billno")});
        LOGGER.info("ActivityConsumerTest onMessage operationResult->{}", operationResult);
        messageAcker.ack(topic);
    }
}
