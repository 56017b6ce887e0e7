package kd.hr.hbp.business.virtulentity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** J44: a query over two joined entities through the report query service. */
class HRVirtualEntityHelperTest {

    @BeforeAll
    static void data() {
        DynamicObject hr = dept("R1", "HR");
        DynamicObject it = dept("R2", "IT");
        emp("R001", "Chen Jie", 28, hr);
        emp("R002", "Liu Yang", 45, it);
        emp("R003", "Sun Hao", 33, it);
        emp("R004", "Zhou Lin", 51, hr);
    }

    private static DynamicObject dept(String number, String name) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("hbp_kstest_dept");
        d.set("number", number);
        d.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {d});
        return d;
    }

    private static void emp(String number, String name, int age, DynamicObject dept) {
        DynamicObject e = BusinessDataServiceHelper.newDynamicObject("hbp_kstest_emp");
        e.set("number", number);
        e.set("name", name);
        e.set("age", age);
        e.set("dept", dept);
        SaveServiceHelper.save(new DynamicObject[] {e});
    }

    @Test
    void queriesJoinedEntitiesWithFilterSortAndPageWithoutJoinFilters() {
        HRVirtualEntityQueryInfo info = new HRVirtualEntityQueryInfo();
        info.setQueryEntityType((QueryEntityType) EntityMetadataCache.getDataEntityType("hbp_kstest_query"));
        info.setQueryFields("number,age,hbp_kstest_dept.name");
        info.getWhereQFilters().add(new QFilter("number", "like", "R%"));
        info.getWhereQFilters().add(new QFilter("age", ">", 30));
        info.setOrderBys("age desc");
        info.setStart(0);
        info.setLimit(2);
        DynamicObjectCollection rows = HRVirtualEntityHelper.getInstance().getQueryDyoColl(info);
        assertEquals(List.of("R004:HR", "R002:IT"), rows.stream()
            .map(r -> r.getString("number") + ":" + r.getString("hbp_kstest_dept.name")).collect(Collectors.toList()));
    }
}
