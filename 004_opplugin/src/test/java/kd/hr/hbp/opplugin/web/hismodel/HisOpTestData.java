/*
 * Writes the registry rows and dispatch-service answers that the history operations read. It also
 * offers helpers to run an operation, collect its messages, list the rows of a business object and
 * extract one column. setUp runs under the class lock, and a static flag stops it from writing
 * configuration twice in one JVM, while the user id is set on every call. Test classes call setUp
 * before run, rows or column.
 */
package kd.hr.hbp.opplugin.web.hismodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The host's configuration rows the history plug-ins read, and helpers to run an operation as the host does. */
final class HisOpTestData {
    /**
     * Static, so it is shared by every test class in the JVM; it is set before any row is written.
     */
    private static boolean done;

    private HisOpTestData() {
    }

    static synchronized void setUp(String... entities) {
        // Set before the guard, so every test runs as user 1001 even when the configuration
        // already exists.
        RequestContext.getOrCreate().setUserId("1001");
        if (done) {
            return;
        }
        done = true;
        // The base-data parameter service of the HR app: only test_hisaudit is saved for audit.
        DispatchServiceHelper.register("hbss", "IHBSSService", "getParamByEntity",
                args -> "test_hisaudit".equals(args[0]) ? Map.of("auditcheck", true) : null);
        // The history-model settings of the HR configuration app: no field is left out of a revision.
        DispatchServiceHelper.register("hrcs", "IHRCSHismodelService", "getHisEntityEventBo", args -> null);
        // The app row with number hbp, which each entity object row below references as bizappid.
        DynamicObject app = save(BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp"), "number", "hbp");
        String[] events = {"hrcs_hisevent", "hrcs_hisbusievent", "hrcs_hisversionevent"};
        // Each passed entity and the three event entities becomes a bos_entityobject row whose id
        // is its own number.
        for (String number : concat(entities, events)) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            obj.set("id", number);
            obj.set("bizappid", app);
            save(obj, "number", number);
        }
        // One event group that names the three event entities.
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("hrcs_eventgroup");
        group.set("evententity_id", events[0]);
        group.set("busevententity_id", events[1]);
        group.set("hisevententity_id", events[2]);
        save(group, "number", "test_opgroup");
        // Each passed entity gets an hrcs_entityevent row linking it to the group, and all of
        // these rows share the number test_opgroup.
        for (String entity : entities) {
            DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hrcs_entityevent");
            reg.set("entity_id", entity);
            reg.set("evententity", group);
            save(reg, "number", "test_opgroup");
        }
    }

    /**
     * Keeps order: the elements of a come first, then those of b.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Returns the same object after saving, so it can be stored as a reference field, as app and
     * group are.
     */
    private static DynamicObject save(DynamicObject obj, String field, Object value) {
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * SimpleDateFormat is lenient by default, so a month or day out of range rolls over rather
     * than failing. Only text that does not parse throws, and the exception carries the input.
     */
    static Date date(String ymd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(ymd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(ymd, e);
        }
    }

    static OperationResult run(String op, String entity, OperateOption option, DynamicObject... rows) {
        // A null option is replaced by a fresh OperateOption.
        return OperationServiceHelper.executeOperate(op, entity, rows, option == null ? OperateOption.create() : option);
    }

    static List<String> messages(OperationResult result) {
        // Without a validate result this gives the single result message, which is the string
        // "null" if that message is null. Otherwise it flattens every error info of every validate
        // error in order, which gives an empty list when there are no errors.
        return result.getValidateResult() == null ? List.of(String.valueOf(result.getMessage()))
                : result.getValidateResult().getValidateErrors().stream().flatMap(r -> r.getAllErrorInfo().stream())
                .map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /** Every stored row of the business object, current row first, versions by start date. */
    static DynamicObject[] rows(String entity, long boId, String order) {
        // A descending sort on iscurrentversion puts true first; after that, rows follow the order
        // argument, and the tests pass id.
        return new HRBaseServiceHelper(entity).query("id", new QFilter[]{new QFilter("boid", "=", boId)},
                "iscurrentversion desc, " + order);
    }

    static List<String> column(DynamicObject[] rows, String field) {
        // getString turns booleans into "true" or "false", and the tests expect an unset field to
        // read as "".
        return java.util.Arrays.stream(rows).map(r -> r.getString(field)).collect(Collectors.toList());
    }
}
