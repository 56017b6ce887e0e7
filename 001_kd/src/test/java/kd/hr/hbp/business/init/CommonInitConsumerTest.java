/*
 * Drives the init consumer end to end. Each test publishes an InitInParam for one task and batch
 * on the hrmp init queue, then checks the message outcome, the latest callback message and the
 * rows stored for the init entity. A handler registered for the hric middle-table service supplies
 * the rows, with ids built from the task number so tests sharing the entity never collide. The
 * tests cover a save that reports results per middle row, status changes and rollback kept inside
 * one batch, an unknown method, and the history-model handler class.
 */
package kd.hr.hbp.business.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.util.HRJSONUtils;

/** The init service driven by a message on the queue that mq/queues.properties gives CommonInitConsumer. */
class CommonInitConsumerTest {
    private static final String ENTITY = "hbptest_initperson";
    /**
     * Reads saved rows of the init entity back by id, for the status and batch checks.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper(ENTITY);

    @BeforeAll
    static void hric() {
        // The init application answers with the rows of the task's middle table and which middle rows each came from.
        DispatchServiceHelper.register("hric", "IInitMidTableService", "getInfoWithDynamicObject", args -> {
            // The request map carries the task id, and every id below is built from it, so task 1
            // yields rows 11, 12 and 13.
            long task = (Long) ((Map<?, ?>) args[0]).get("execTaskId");
            Map<String, Object> result = new HashMap<>();
            Map<Object, Set<Long>> idMapping = new HashMap<>();
            // Row 1 passes both validators, row 2 lacks a name, and row 3 lacks a name and also
            // has a number not starting with P.
            result.put("data", Arrays.asList(person(task * 10 + 1, "P1", "Ann"), person(task * 10 + 2, "P2", ""),
                person(task * 10 + 3, "X3", "")));
            for (long i = 1; i <= 3; i++) {
                // Each row came from two middle rows, task*100+i and task*100+50+i; for task 1,
                // row 11 maps to 101 and 151, which is why three rows give six callback entries.
                idMapping.put(task * 10 + i, Set.of(task * 100 + i, task * 100 + 50 + i));
            }
            result.put("idmapping", idMapping);
            return result;
        });
    }

    /**
     * Builds an unsaved row of the init entity with the given id, number and name.
     */
    private static DynamicObject person(long id, String number, String name) {
        DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        dy.set("id", id);
        dy.set("number", number);
        dy.set("name", name);
        return dy;
    }

    /**
     * Uses the generic op-based handler class unless a test names another.
     */
    private static MQFactory.Message send(long task, long batch, String method) throws Exception {
        return send(task, batch, method, CommonInitDomainDataByOpServiceImpl.class);
    }

    /**
     * Publishes one init request and returns the message as the queue recorded it; callers read
     * its outcome right after publish, so the consumer must have handled it by then.
     */
    private static MQFactory.Message send(long task, long batch, String method, Class<?> service) throws Exception {
        InitInParam in = new InitInParam();
        in.setExecTaskId(task);
        in.setBatchNumber(batch);
        in.setEntityNumber(ENTITY);
        in.setHandleClassName(service.getName());
        in.setMethod(method);
        MQFactory.get().createSimplePublisher("hrmp", "hric_init_queue").publish(HRJSONUtils.toString(in));
        // The last message on the queue is the one just published.
        List<MQFactory.Message> sent = MQFactory.getMessages("hrmp", "hric_init_queue");
        return sent.get(sent.size() - 1);
    }

    /**
     * Parses the body of the most recent callback message, which reports the task id, overall
     * success and a result per middle row.
     */
    private static JSONObject callback() {
        List<MQFactory.Message> cb = MQFactory.getMessages("hrmp", "hric_init_callback_queue");
        return JSON.parseObject((String) cb.get(cb.size() - 1).getBody());
    }

    /**
     * Gives null when no row with that id was saved or it has been removed, otherwise the stored
     * init status.
     */
    private static String status(long id) {
        DynamicObject dy = HELPER.queryOne("initstatus", id);
        return dy == null ? null : dy.getString("initstatus");
    }

    @Test
    void saveReportsEveryRowWithErrorsOfAllValidatorsAndAcks() throws Exception {
        MQFactory.Message msg = send(1L, 100L, "save");

        assertEquals("ack", msg.getOutcome());
        JSONObject out = callback();
        assertEquals(1L, out.getLongValue("execTaskId"));
        assertTrue(out.getBooleanValue("success"));
        JSONObject data = out.getJSONObject("data");
        // Six entries, one per middle row, including the middle rows of failing rows.
        assertEquals(6, data.size());
        assertTrue(data.getJSONObject("101").getBooleanValue("success"));
        // The entry for middle row 151 names the saved row 11 as its primary key.
        assertEquals("11", data.getJSONObject("151").getString("primaryKey"));
        assertEquals("name missing", data.getJSONObject("102").getString("message"));
        // the third row failed both validators
        assertFalse(data.getJSONObject("153").getBooleanValue("success"));
        // Messages of several validators are joined with ';' and compared as a set, because their
        // order is not fixed.
        assertEquals(Set.of("name missing", "number must start with P"),
            Set.of(data.getJSONObject("103").getString("message").split(";")));
        // Only row 11 passed, so only it is stored, with status 0 and the batch it arrived in; the
        // failed row 12 is not stored.
        assertEquals("0", status(11L));
        assertEquals(100L, HELPER.queryOne("initbatch", 11L).getLong("initbatch"));
        assertEquals(null, status(12L));
    }

    @Test
    void statusMovesThroughTheBatchAndRollbackSparesCompletedRows() throws Exception {
        // Two tasks in different batches, so the status changes can be shown to stay inside their
        // own batch.
        send(2L, 200L, "save");
        send(3L, 300L, "save");

        // Only batch 200 moves to status 1; row 31 of batch 300 stays at 0.
        assertEquals("ack", send(2L, 200L, "changeValidatedStatus").getOutcome());
        assertEquals("1", status(21L));
        assertEquals("0", status(31L));
        send(2L, 200L, "changeSuccessStatus");
        assertEquals("2", status(21L));

        // Rollback removes the batch 300 rows still at status 0 but keeps row 21, which had
        // reached status 2.
        send(2L, 200L, "rollback");
        send(3L, 300L, "rollback");
        assertEquals("2", status(21L));
        assertEquals(null, status(31L));
        assertFalse(HELPER.isExists(new QFilter[] {new QFilter("initbatch", "=", 300L)}));
    }

    @Test
    void unknownMethodSendsFailureAndDiscards() throws Exception {
        // The handler has no method by this name, so the message is discarded rather than acked,
        // and the failure callback carries an error naming the method.
        MQFactory.Message msg = send(4L, 400L, "explode");

        assertEquals("discard", msg.getOutcome());
        JSONObject out = callback();
        assertFalse(out.getBooleanValue("success"));
        assertTrue(out.getJSONObject("extend").getString("errorMsg").contains("explode"));
    }

    @Test
    void historyModelInitAlsoReportsErrorsOfEveryValidator() throws Exception {
        // Same data through the history-model handler: middle row 501 maps to row 51, both errors
        // of row 3 are reported, and row 51 is saved with status 0.
        MQFactory.Message msg = send(5L, 500L, "save", HisModelSingleEntityInitOpServiceImpl.class);

        assertEquals("ack", msg.getOutcome());
        JSONObject data = callback().getJSONObject("data");
        assertEquals("51", data.getJSONObject("501").getString("primaryKey"));
        assertEquals(Set.of("name missing", "number must start with P"),
            Set.of(data.getJSONObject("503").getString("message").split(";")));
        assertEquals("0", status(51L));
    }
}
