/*
 * Runs report queries over a query entity that joins employees and departments.
 * HRVirtualEntityHelper turns a query description into a context, and ReportQueryService runs that
 * context by the route it selects. The shared data has two departments and four employees. With
 * the default filters, number like R% and age over 30, the rows in age desc order are R004 (51,
 * HR), R002 (45, IT) and R003 (33, IT). Tests vary the query scheme, custom sorts, dimension
 * grouping and the virtual-entity route, and check rows, counts and order.
 */
package kd.hr.hbp.business.virtulentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.complexobj.algox.DimensionAlgoXQueryService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.business.service.complexobj.ExtendSortService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;

/** A query over two joined entities through the report query service. */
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

    /**
     * Base query used by most tests, with three fields, two filters and age desc; callers change
     * it after the call.
     */
    private static HRVirtualEntityQueryInfo query() {
        HRVirtualEntityQueryInfo info = new HRVirtualEntityQueryInfo();
        info.setQueryEntityType((QueryEntityType) EntityMetadataCache.getDataEntityType("hbp_kstest_query"));
        info.setQueryFields("number,age,dept.name");
        info.getWhereQFilters().add(new QFilter("number", "like", "R%"));
        info.getWhereQFilters().add(new QFilter("age", ">", 30));
        info.setOrderBys("age desc");
        return info;
    }

    /**
     * Reads a data set into "number:dept.name" strings; try-with-resources closes the data set
     * even when reading fails.
     */
    private static List<String> rows(DataSet dataSet) {
        List<String> out = new ArrayList<>();
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                out.add(row.getString("number") + ":" + row.getString("dept.name"));
            }
        }
        return out;
    }

    @Test
    void algoXRouteGivesTheSameRowsAsKSql() {
        // Runs the default scheme first, then scheme "2". queryDataSet(1, 2) skips one row and
        // takes two, leaving R002 and R003.
        HRComplexObjContext context = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(query());
        List<String> expected = List.of("R004:HR", "R002:IT", "R003:IT");
        assertEquals(expected, rows(new ReportQueryService(context).queryDataSet(0, 10)));
        assertEquals(3, new ReportQueryService(context).queryDataCount(0, 10));
        context.setQueryScheme("2");
        assertEquals(expected, rows(new ReportQueryService(context).queryDataSet(0, 10)));
        assertEquals(expected.subList(1, 3), rows(new ReportQueryService(context).queryDataSet(1, 2)));
    }

    @Test
    void customSortOrdersByTheConfiguredSequence() {
        // Creates the sort table whose rows, inserted below, hold fid, the string value, findex
        // and the custom sort's pk.
        DB.execute(DBRoute.of("sys"), "create table t_hbp_kstest_sort (fid bigint, fstring varchar(100), flong bigint, "
            + "findex int, fentitysortfieldid bigint)");
        // Registers the table as a custom sort table on route sys.
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("hrptmc_bizsortentity");
        table.set("dbroutekey", "sys");
        table.set("sorttype", "customSort");
        table.set("sorttable", "t_hbp_kstest_sort");
        // Custom sort for report 77 and report field 88 on entity field number, with its entries
        // in the order R003, R001, R004, R002.
        DynamicObject sort = BusinessDataServiceHelper.newDynamicObject("hrptmc_customsort");
        sort.set("rptmanage", 77L);
        sort.set("rptfieldid", 88L);
        sort.set("entityfield", "number");
        sort.set("valuetype", "string");
        String[] order = {"R003", "R001", "R004", "R002"};
        for (String number : order) {
            sort.getDynamicObjectCollection("entryentity").addNew().set("string", number);
        }
        SaveServiceHelper.save(new DynamicObject[] {table, sort});
        // The pk is looked up by report and field and links each inserted row through
        // fentitysortfieldid; checkSortTable is expected to find the new table on route sys.
        long sortPk = new ExtendSortService().getCustomSortPk(77L, 88L);
        assertTrue(new ExtendSortService().checkSortTable("sys", "t_hbp_kstest_sort"));
        // findex runs from 1 to 4 in the configured order, so R003 gets 1 and R002 gets 4.
        for (int i = 0; i < order.length; i++) {
            DB.update(DBRoute.of("sys"), "insert into t_hbp_kstest_sort (fid, fstring, findex, fentitysortfieldid) values (?, ?, ?, ?)",
                new Object[] {i + 1L, order[i], i + 1, sortPk});
        }
        HRVirtualEntityQueryInfo info = query();
        info.getWhereQFilters().clear();
        info.getWhereQFilters().add(new QFilter("number", "like", "R%"));
        // The "custom" direction sorts number by the custom sort of report 77, and dropping the
        // age filter lets all four rows take part.
        info.setOrderBys("number custom");
        info.setReportId(77L);
        HRComplexObjContext context = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(info);
        context.setQueryScheme("1");
        // the sort table's findex decides, the higher index first
        assertEquals(List.of("R002:IT", "R004:HR", "R001:HR", "R003:IT"), rows(new ReportQueryService(context).queryDataSet(0, 10)));
        // The context's first sort field carries the configured values in entry order.
        assertEquals(List.of(order), context.getSortFieldInfoList().get(0).getValue());
    }

    @Test
    void notInAnEmptyListKeepsEveryRow() {
        HRVirtualEntityQueryInfo info = query();
        // An empty not-in list must not filter anything, so the rows equal those of the base
        // query.
        info.getWhereQFilters().add(new QFilter("number", "not in", new ArrayList<>()));
        HRComplexObjContext context = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(info);
        assertEquals(List.of("R004:HR", "R002:IT", "R003:IT"), rows(new ReportQueryService(context).queryDataSet(0, 10)));
    }

    @Test
    void groupsByTheDimensionField() {
        // scheme "1" takes the KSQL route, scheme "2" the AlgoX route (DimensionAlgoXQueryService)
        assertEquals(List.of("dept.name=HR", "dept.name=IT"), groups("1"));
        assertEquals(List.of("dept.name=HR", "dept.name=IT"), groups("2"));
    }

    @Test
    void dimensionQueryStillPagesAfterACountCall() {
        HRComplexObjContext context = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(query());
        // Field index 2 of "number,age,dept.name" is dept.name, the dimension to group by.
        context.setGroupFieldList(new ArrayList<>(context.getComplexObjFieldInfoList().subList(2, 3)));
        DimensionAlgoXQueryService service = new DimensionAlgoXQueryService(context);
        // Start and limit are set on the parser and passed again to the calls, asking for one
        // group from offset 1.
        service.getAlgoXParser().setStart(1);
        service.getAlgoXParser().setLimit(1);
        // From offset 1 with limit 1 the count is 1, and the data call that follows must still
        // page as asked.
        assertEquals(1, service.queryDataCount(1, 1));
        // the second page holds the rows of the second dimension group only (age desc: HR, then IT)
        assertEquals(List.of("R002:IT", "R003:IT"), rows(service.query4DataSet(1, 1)));
    }

    private static List<String> groups(String queryScheme) {
        HRVirtualEntityQueryInfo info = query();
        // The base order is cleared; the groups are sorted after the query, so their order from
        // the service does not matter.
        info.setOrderBys(null);
        HRComplexObjContext context = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(info);
        // Query mode "2" is used with both the group list and the field list narrowed to
        // dept.name, and each returned map becomes key=value strings.
        context.setQueryMode("2");
        context.setQueryScheme(queryScheme);
        context.setGroupFieldList(new ArrayList<>(context.getComplexObjFieldInfoList().subList(2, 3)));
        context.setComplexObjFieldInfoList(new ArrayList<>(context.getGroupFieldList()));
        List<String> groups = new ArrayList<>();
        new ReportQueryService(context).queryDimensionData().forEach(m -> m.forEach((k, v) -> groups.add(k + "=" + v.getValue())));
        groups.sort(null);
        return groups;
    }

    @Test
    void virtualEntityRouteAsksTheRegisteredService() {
        HRComplexObjContext context = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(query());
        context.setVirtualEntity(true);
        // On the virtual-entity route, the context names the service class that answers the query,
        // and the param carries the selected fields, filters and sort.
        context.setVirtualEntityQueryService(EmployeeVirtualEntityService.class.getName());
        VirtualEntityQueryParamInfo param = new VirtualEntityQueryParamInfo();
        List<VirtualFieldInfo> fields = new ArrayList<>();
        for (String name : new String[] {"number", "age"}) {
            VirtualFieldInfo field = new VirtualFieldInfo();
            field.setNumber(name);
            fields.add(field);
        }
        param.setSelectedFieldInfoList(fields);
        param.setReportFilterList(new ArrayList<>(List.of(new QFilter("number", "like", "R%"), new QFilter("age", ">", 30))));
        param.getSortFieldsMap().put("age", "desc");
        context.setVirtualEntityQueryParamInfo(param);
        ReportQueryService service = new ReportQueryService(context);
        List<String> numbers = new ArrayList<>();
        // queryMap(1, 2) skips R004, the oldest, and returns R002 and R003, while the count covers
        // all three matches.
        service.queryMap(1, 2).forEach(m -> numbers.add((String) m.get("number")));
        assertEquals(List.of("R002", "R003"), numbers);
        assertEquals(3, service.queryDataCount(0, 10));
    }

    @Test
    void queriesJoinedEntitiesWithFilterSortAndPageWithoutJoinFilters() {
        HRVirtualEntityQueryInfo info = new HRVirtualEntityQueryInfo();
        info.setQueryEntityType((QueryEntityType) EntityMetadataCache.getDataEntityType("hbp_kstest_query"));
        info.setQueryFields("number,age,dept.name");
        info.getWhereQFilters().add(new QFilter("number", "like", "R%"));
        info.getWhereQFilters().add(new QFilter("age", ">", 30));
        // The filter on the joined department's number R2 keeps only IT employees. With age desc
        // and limit 2, that gives R002 (45) and R003 (33), and R004 of HR is left out.
        info.getWhereQFilters().add(new QFilter("hbp_kstest_dept.number", "=", "R2"));
        info.setOrderBys("age desc");
        info.setStart(0);
        info.setLimit(2);
        DynamicObjectCollection rows = HRVirtualEntityHelper.getInstance().getQueryDyoColl(info);
        assertEquals(List.of("R002:IT", "R003:IT"), rows.stream()
            .map(r -> r.getString("number") + ":" + r.getString("dept.name")).collect(Collectors.toList()));
    }

    @Test
    void reportOnAnEntityWithoutRowsIsEmptyAndCustomSortWithoutASortTableStillGivesTheRows() {
        HRVirtualEntityQueryInfo info = new HRVirtualEntityQueryInfo();
        info.setQueryEntityType((QueryEntityType) EntityMetadataCache.getDataEntityType("hbp_kstest_payquery"));
        info.setQueryFields("number,pay");
        info.setOrderBys("pay desc");
        // An entity with no stored rows gives an empty collection, not an error.
        assertEquals(0, HRVirtualEntityHelper.getInstance().getQueryDyoColl(info).size());
        // App record with number hbp_kstapp and route hbp_kst.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("number", "hbp_kstapp");
        app.set("dbroute", "hbp_kst");
        SaveServiceHelper.save(new DynamicObject[] {app});
        for (String number : new String[] {"P1", "P2"}) {
            DynamicObject pay = BusinessDataServiceHelper.newDynamicObject("hbp_kstest_pay");
            pay.set("number", number);
            SaveServiceHelper.save(new DynamicObject[] {pay});
        }
        // This custom sort for report 78 lists only P2 and has no sort table stored. The query
        // must still return both rows, which are sorted here before comparing because their order
        // is not checked.
        DynamicObject sort = BusinessDataServiceHelper.newDynamicObject("hrptmc_customsort");
        sort.set("rptmanage", 78L);
        sort.set("rptfieldid", 89L);
        sort.set("entityfield", "number");
        sort.set("valuetype", "string");
        sort.getDynamicObjectCollection("entryentity").addNew().set("string", "P2");
        SaveServiceHelper.save(new DynamicObject[] {sort});
        info.setOrderBys("number custom");
        info.setReportId(78L);
        HRComplexObjContext context = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(info);
        List<String> numbers = new ArrayList<>();
        try (DataSet ds = new ReportQueryService(context).queryDataSet(0, 10)) {
            ds.forEach(row -> numbers.add(row.getString("number")));
        }
        numbers.sort(null);
        assertEquals(List.of("P1", "P2"), numbers);
    }

    @Test
    void sortOnABaseDataFieldOfAnotherRouteStillQueries() {
        MainEntityType dept = EntityMetadataCache.getDataEntityType("hbp_kstest_dept");
        // Moves the department entity to route hbp_kst so the sort on the base-data field dept
        // crosses routes; finally restores "sys" because the metadata is shared with the other
        // tests.
        dept.setDBRouteKey("hbp_kst");
        try {
            HRVirtualEntityQueryInfo info = query();
            info.setQueryFields("number,dept.name");
            info.setOrderBys("dept");
            HRComplexObjContext context = HRVirtualEntityHelper.getInstance().getHrComplexObjContext(info);
            // All three matching rows come back even though the sort is on the other route's
            // field.
            assertEquals(3, rows(new ReportQueryService(context).queryDataSet(0, 10)).size());
        } finally {
            dept.setDBRouteKey("sys");
        }
    }
}
