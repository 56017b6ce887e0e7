/*
 * Tests history storage for a test org entity in three ways. The first test registers entity type
 * 31001 against hbp_testorghis with bsed and bsled as its date fields; EntityHistoryFacade then
 * saves one history row per model and makes it effective, and OrgHistoryHelper finds the row again
 * by event id. The second test drives CommonTimeSeqAttachService directly, adding and then
 * discarding a version. The third saves through SingleEntityHistoryFacade, which is given the
 * registration as a HistoryEntityModel instead of reading it.
 */
package kd.hr.hbp.business.history.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.history.helper.OrgHistoryHelper;
import kd.hr.hbp.business.history.service.CommonTimeSeqAttachService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/** The old history model: history rows written by EntityHistoryFacade and read back by OrgHistoryHelper. */
class EntityHistoryFacadeTest {
    /**
     * Entity type id used in the registration and in the facade and helper constructors; the
     * constructors take it as a string and the registration as a Long.
     */
    private static final String TYPE = "31001";

    @Test
    void savedAndEffectedHistoryIsReadBackByItsEvent() throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        // The facade and helper receive only the type and "bo", so this row is what ties the type
        // to hbp_testorghis, its handler and its date fields.
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hbss_historyregister");
        reg.set("entitytype", Long.valueOf(TYPE));
        reg.set("hisentitynumber", "hbp_testorghis");
        reg.set("hishandlername", CommonTimeSeqAttachService.class.getName());
        reg.set("bsedfieldname", "bsed");
        reg.set("bsledfieldname", "bsled");
        reg.set("index", "A");
        SaveServiceHelper.save(new DynamicObject[] {reg});

        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("hbp_testorg");
        org.set("number", "O-31");
        org.set("name", "Sales");
        // effdate is named in the model as the date field, and the history row's bsed is expected
        // to equal it.
        org.set("effdate", new SimpleDateFormat("yyyy-MM-dd").parse("2021-03-01"));
        HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(BusinessDataServiceHelper.newDynamicObject("hrcs_hisevent"),
                org, "effdate");
        new EntityHistoryFacade(TYPE, "bo").batchSaveAndEffectBoDataHis(Collections.singletonList(model));

        // The event object given to the model carries an id after the save, and that id is the key
        // for reading back.
        long eventId = model.getEventDynObj().getLong("id");
        Map<String, DynamicObject> his = new OrgHistoryHelper(TYPE, "bo").getEntityHistoryDynamicObjectByCeEventId(eventId);
        // The result map is keyed by history entity number.
        DynamicObject row = his.get("hbp_testorghis");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2021-03-01"), row.getDate("bsed"));
        // The row is the latest version with status "1", linked to the event by ee and to a saved
        // hbp_testorg record by bo.
        assertTrue(row.getBoolean("islastversion"));
        assertEquals("Sales", row.getString("name"));
        assertEquals("1", row.getString("datastatus"));
        assertEquals(eventId, row.getLong("ee"));
        assertTrue(new HRBaseServiceHelper("hbp_testorg").isExists(new QFilter("id", "=", row.getLong("bo"))));
    }

    /** A new version of an org is added and then discarded: the effective version is the latest again. */
    @Test
    void discardingAnAddedVersionMakesTheEffectiveOneLatestAgain() throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        // Seeds one effective version for bo 3101, with status "1" and marked latest, valid from
        // 2021-03-01 to 2999-12-31.
        DynamicObject effective = BusinessDataServiceHelper.newDynamicObject("hbp_testorghis");
        effective.set("bo", 3101L);
        effective.set("ce", 1L);
        effective.set("name", "Sales");
        effective.set("bsed", new SimpleDateFormat("yyyy-MM-dd").parse("2021-03-01"));
        effective.set("bsled", new SimpleDateFormat("yyyy-MM-dd").parse("2999-12-31"));
        effective.set("datastatus", "1");
        effective.set("islastversion", true);
        SaveServiceHelper.save(new DynamicObject[] {effective});
        CommonTimeSeqAttachService service = new CommonTimeSeqAttachService();
        // Tells the service the history entity and its start, end and version field names before
        // any add or discard call.
        service.initHistoryProp("hbp_testorghis", "bsed", "bsled", "vid");

        DynamicObject added = BusinessDataServiceHelper.newDynamicObject("hbp_testorghis");
        added.set("bo", 3101L);
        added.set("ce", 2L);
        added.set("name", "Sales North");
        added.set("bsed", new SimpleDateFormat("yyyy-MM-dd").parse("2022-01-01"));
        // The added version has the same bo and ce 2 and starts 2022-01-01, and it goes in as a
        // modifiable ArrayList.
        service.batchAddNewDataHis(new ArrayList<>(Collections.singletonList(added)));
        // Called with 2L, which matches the added row's ce.
        service.batchDiscardDataHis(Collections.singletonList(2L));

        DynamicObject[] rows = new HRBaseServiceHelper("hbp_testorghis").query("islastversion",
                new QFilter[] {new QFilter("bo", "=", 3101L), new QFilter("datastatus", "=", "1")});
        // Exactly one status-"1" row remains for bo 3101, and it is marked latest again.
        assertEquals(1, rows.length);
        assertTrue(rows[0].getBoolean("islastversion"));
    }

    @Test
    void singleEntitySaveWritesSavedNotAddedRows() throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        // The registration is passed in directly, so this save needs no hbss_historyregister row.
        HistoryEntityModel his = new HistoryEntityModel();
        his.setHisEntityNumber("hbp_testorghis");
        his.setHisHandlerName(CommonTimeSeqAttachService.class.getName());
        his.setBsedFieldName("bsed");
        his.setBsledFieldName("bsled");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("hbp_testorg");
        org.set("number", "O-31S");
        org.set("name", "Support");
        org.set("effdate", new SimpleDateFormat("yyyy-MM-dd").parse("2022-01-01"));
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("hrcs_hisevent");
        new SingleEntityHistoryFacade(his, "bo").batchSaveNewBoDataHis(
                Collections.singletonList(new HistoryObjectInfoMdoel(event, org, "effdate")));

        // The row is found by ce, which holds the event id assigned during the save.
        DynamicObject[] rows = new HRBaseServiceHelper("hbp_testorghis").query("id",
                new QFilter[] {new QFilter("ce", "=", event.getLong("id"))});
        assertEquals(1, rows.length);
        // a saved (not yet effective) history row, as EntityHistoryFacade's save writes it
        assertEquals("3", rows[0].getString("datastatus"));
    }
}
