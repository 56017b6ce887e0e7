package kd.hr.hbp.example;

import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Does the host's part for one save of timeline history data: the configuration rows the history model reads,
 * then the save operation of hbp_demoposition, which runs HisLineTimeTplOp and its validators; prints the versions.
 */
public class HisLineSaveExample {
    private static final String ENTITY = "hbp_demoposition";

    public static void main(String[] args) throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        // the HR app's base-data parameters: no audit step for this entity
        DispatchServiceHelper.register("hbss", "IHBSSService", "getParamByEntity", a -> null);
        configure();

        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject position = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        position.set("number", "POS-1");
        position.set("name", "Engineer");
        position.set("grade", 3);
        position.set("bsed", day.parse("2024-01-01"));
        position.set("bsled", day.parse("2999-12-31"));
        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {position},
            OperateOption.create());
        System.out.println("save of " + ENTITY + " succeeded: " + result.isSuccess());
        DynamicObject[] rows = new HRBaseServiceHelper(ENTITY).query("id",
            new QFilter[] {new QFilter("boid", "=", position.getLong("boid"))}, "iscurrentversion desc, bsed");
        for (DynamicObject row : rows) {
            System.out.println((row.getBoolean("iscurrentversion") ? "current " : "version ") + row.getString("hisversion")
                + " id " + row.getLong("id") + " status " + row.getString("datastatus") + " from "
                + day.format(row.getDate("bsed")) + " to " + day.format(row.getDate("bsled")));
        }
    }

    /** The entity object of the app, and the event group its history events are written to. */
    private static void configure() {
        DynamicObject app = save(BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp"), "number", "hbp");
        String[] events = {"hrcs_hisevent", "hrcs_hisbusievent", "hrcs_hisversionevent"};
        for (String number : new String[] {ENTITY, events[0], events[1], events[2]}) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            obj.set("id", number);
            obj.set("bizappid", app);
            save(obj, "number", number);
        }
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("hrcs_eventgroup");
        group.set("evententity_id", events[0]);
        group.set("busevententity_id", events[1]);
        group.set("hisevententity_id", events[2]);
        save(group, "number", "hbp_demogroup");
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hrcs_entityevent");
        reg.set("entity_id", ENTITY);
        reg.set("evententity", group);
        save(reg, "number", "hbp_demogroup");
    }

    private static DynamicObject save(DynamicObject obj, String field, Object value) {
        obj.set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
