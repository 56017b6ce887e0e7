/*
 * Covers revocationEvent and searchLaterEvent on a timeline object built with two versions, which
 * gives it two business events in save order. The revoke helper wraps one event id and one boid in
 * the nested revocation params. The tests then check the stored rows, the revoked event's status
 * and the record of a cancelling event, and confirm that the later-event search steps from the
 * first event to the second.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

/** Revoking an event and searching the events after one. */
class HisModelControllerEventTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    /**
     * Reads one field as a string from each row and keeps the row order, which the list assertions
     * depend on.
     */
    private static List<String> column(DynamicObject[] rows, String field) {
        return Arrays.stream(rows).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Builds a revocation list with one item for LINE and passes the same entity as the register
     * event group entity. A refusal surfaces as a KDBizException thrown by revocationEvent, not as
     * a response.
     */
    private static void revoke(long eventId, long boId) {
        HisTransRevocationBo item = new HisTransRevocationBo();
        item.setEntityNumber(LINE);
        item.setBoId(Collections.singletonList(boId));
        HisTransRevocationListBo param = new HisTransRevocationListBo();
        param.setEventId(eventId);
        param.setResisterEventGroupEntityNumber(LINE);
        param.setListHisTransRevocationBo(Collections.singletonList(item));
        HisModelController.getInstance().revocationEvent(param);
    }

    @Test
    void revokingTheLastEventRestoresTheEarlierVersionAndAnEarlierOneIsRefused() {
        long boId = HisModelControllerLineTest.twoVersions("P-23");
        // busi[0] holds the event of the first effective save and busi[1] the event of the second.
        // The assertions rely on this order.
        DynamicObject[] busi = HisTestData.busiEvents(boId);
        long first = busi[0].getLong("event");
        long last = busi[1].getLong("event");

        // The refused attempt must come before the real revocation while both events still exist.
        // Its message says the event is not the latest one, so only the last event can be revoked.
        KDBizException refused = assertThrows(KDBizException.class, () -> revoke(first, boId));
        assertEquals("事务撤销失败:该事务不是最新事务。", refused.getMessage());

        revoke(last, boId);
        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        // the first version runs to the end again, the later one is discarded, the current row is back
        assertEquals(Arrays.asList("1", "1", "-1"), column(rows, "datastatus"));
        assertEquals(date("2999-12-31"), rows[1].getDate("bsled"));
        // The current row falls back to grade 1, the value of the restored first version.
        assertEquals(1, rows[0].getInt("grade"));
        HRBaseServiceHelper events = new HRBaseServiceHelper(HisTestData.EVENT);
        // The revoked event row takes the revocation status. A separate event whose
        // canceledeventid points at it must also exist.
        assertEquals(EventOperateEnums.EVENT_STATUS_ALREADY_REVOCATION.getValue(), events.loadSingle(last).getString("status"));
        assertTrue(events.isExists(new QFilter("canceledeventid", "=", last)));
    }

    @Test
    void laterEventSearchByEventGroupNumberFindsTheNextEvent() {
        long boId = HisModelControllerLineTest.twoVersions("P-23S");
        DynamicObject[] busi = HisTestData.busiEvents(boId);
        HisSearchLaterEventParam param = new HisSearchLaterEventParam();
        // The search starts from the first event within the event group "hbp_testgroup", so
        // exactly one later event is expected: the second one.
        param.setEventId(busi[0].getLong("event"));
        param.setEventGroupNumber("hbp_testgroup");
        HrApiResponse<HisSearchLaterEventResult> resp = HisModelController.getInstance().searchLaterEvent(param);
        // The controller's error message serves as the assertion message, so a failure shows why
        // the search was refused.
        assertTrue(resp.isSuccess(), resp.getErrorMessage());
        assertEquals(1, resp.getData().getLaterEventBoList().length);
        assertEquals(busi[1].getLong("event"), resp.getData().getLaterEventBoList()[0].getEventId());
    }
}
