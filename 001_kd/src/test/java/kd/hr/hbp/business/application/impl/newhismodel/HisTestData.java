/*
 * Seeds, once per JVM, the configuration the history-model code reads. It registers stub answers
 * for two remote application services, stores an application with entity objects for the test
 * entities, and links one event group to each of the three data entities. setUp sets the request
 * user on every call, and a synchronized flag keeps the seeding to a single run. rows and
 * busiEvents query the stored data back for assertions, and date parses the yyyy-MM-dd dates the
 * tests use.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The host's configuration rows the history-model jobs read: entity objects and one event group. */
final class HisTestData {
    static final String LINE = "hbp_testposition";
    static final String NON_LINE = "hbp_testskill";
    static final String UNIT = "hbp_testunit";
    static final String EVENT = "hrcs_hisevent";
    static final String BUSI_EVENT = "hrcs_hisbusievent";
    static final String VERSION_EVENT = "hrcs_hisversionevent";
    /**
     * Set by the first setUp call; it stays 0 until then.
     */
    static long appId;
    /**
     * Guards the one-time seeding; setUp is synchronized so concurrent callers cannot seed twice.
     */
    private static boolean done;

    private HisTestData() {
    }

    static synchronized void setUp() {
        // The user id is set before the done check because each caller may run on a thread with
        // its own request context.
        RequestContext rc = RequestContext.getOrCreate();
        rc.setUserId("1001");
        if (done) {
            return;
        }
        done = true;
        // the hbss application's per-entity parameters: no audit step for the test entities
        DispatchServiceHelper.register("hbss", "IHBSSService", "getParamByEntity",
                args -> new HashMap<>(Map.of("auditcheck", false, "enablestatus", "1")));
        // the hrcs application's answer: the entity's event-group registration settings
        DispatchServiceHelper.register("hrcs", "IHRCSHismodelService", "getHisEntityEventBo", args -> {
            // args[0] is used as the entity number; the registration rows saved below are what
            // this query finds.
            DynamicObject reg = new HRBaseServiceHelper("hrcs_entityevent").queryOne("ignorefield,effectdataversion",
                    new QFilter[] {new QFilter("entity", "=", args[0])});
            Map<String, String> map = new HashMap<>();
            // An entity without a registration gets an empty map instead of null.
            if (reg != null) {
                map.put("ignorefield", reg.getString("ignorefield"));
                map.put("effectdataversion", reg.getString("effectdataversion"));
            }
            return map;
        });
        DynamicObject app = save(BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp"), "number", "hbp");
        appId = app.getLong("id");
        // Each entity object uses its number as its id and belongs to the application saved above.
        for (String number : new String[] {LINE, NON_LINE, UNIT, EVENT, BUSI_EVENT, VERSION_EVENT}) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            obj.set("id", number);
            obj.set("bizappid", app);
            save(obj, "number", number);
        }
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("hrcs_eventgroup");
        group.set("evententity_id", EVENT);
        group.set("busevententity_id", BUSI_EVENT);
        group.set("hisevententity_id", VERSION_EVENT);
        save(group, "number", "hbp_testgroup");
        // All three data entities share one event group, and its event, business-event and
        // version-event entities are the three stored just above.
        for (String entity : new String[] {LINE, NON_LINE, UNIT}) {
            DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hrcs_entityevent");
            reg.set("entity_id", entity);
            reg.set("evententity", group);
            save(reg, "number", "hbp_testgroup");
        }
    }

    /**
     * Sets one field, saves, and returns the same object so that a caller can read the id assigned
     * on save.
     */
    private static DynamicObject save(DynamicObject obj, String field, Object value) {
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * A bad date string becomes an unchecked IllegalArgumentException that carries the input, so
     * test code needs no checked-exception handling.
     */
    static Date date(String ymd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(ymd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(ymd, e);
        }
    }

    /** Every stored row of the business object, current row first, versions by start date. */
    static DynamicObject[] rows(String entity, long boId) {
        // The current row sorts first; after it, LINE versions are ordered by start date and other
        // entities by id.
        return new HRBaseServiceHelper(entity).query("id", new QFilter[] {new QFilter("boid", "=", boId)},
                "iscurrentversion desc, " + (LINE.equals(entity) ? "bsed" : "id"));
    }

    static DynamicObject[] busiEvents(long boId) {
        // Business events are ordered oldest first by creation time.
        return new HRBaseServiceHelper(BUSI_EVENT).query("id", new QFilter[] {new QFilter("boid", "=", boId)}, "createtime");
    }
}
