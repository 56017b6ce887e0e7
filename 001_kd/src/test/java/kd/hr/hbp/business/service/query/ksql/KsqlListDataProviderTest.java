/*
 * Runs the KSQL list provider and a related list helper against a query entity that joins
 * employees to departments. Data stored once before all tests holds two departments and four
 * employees. Each test builds a provider with list fields, filters and an order-by, then reads
 * pages with getData(start, limit) and the counts. The expected orders follow from the ages 25,
 * 31, 40 and 35 for E001 to E004, where E002 is the only employee outside Sales.
 */
package kd.hr.hbp.business.service.query.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.HRQueryExactMatchListDataProvider;
import kd.hr.hbp.business.service.query.util.ListProviderDynamicObjCollectionUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The KSQL list of a query entity over the stand-in's database. */
class KsqlListDataProviderTest {

    @BeforeAll
    static void data() {
        DynamicObject sales = dept("D1", "Sales");
        DynamicObject finance = dept("D2", "Finance");
        emp("E001", "Zhang Wei", 25, sales);
        emp("E002", "Li Na", 31, finance);
        emp("E003", "Wang Li", 40, sales);
        emp("E004", "Zhao Min", 35, sales);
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
     * Full-SQL query type unless a test asks for another.
     */
    private static KsqlListDataProvider provider(List<QFilter> filters, String orderBy) {
        return provider(filters, orderBy, "FULLSQL");
    }

    private static KsqlListDataProvider provider(List<QFilter> filters, String orderBy, String queryType) {
        KsqlListDataProvider provider = new KsqlListDataProvider(new KsqlConfig(), "hbp", "ksqltest", queryType, false);
        provider.setEntityType(EntityMetadataCache.getDataEntityType("hbp_kstest_query"));
        List<ListField> fields = new ArrayList<>();
        // Every provider gets the same four list fields, including the department name reached
        // through the join.
        for (String f : new String[] {"number", "name", "age", "hbp_kstest_dept.name"}) {
            fields.add(new ListField(f));
        }
        provider.setListFields(fields);
        provider.setQFilters(filters);
        provider.setOrderByExpr(orderBy);
        return provider;
    }

    private static List<String> numbers(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void listsFilteredSortedPagedRowsWithTotalCount() {
        List<QFilter> filters = new ArrayList<>(List.of(new QFilter("hbp_kstest_dept.name", "=", "Sales"),
            new QFilter("age", ">", 20)));
        KsqlListDataProvider provider = provider(filters, "age desc");
        // Sales employees over 20, sorted by age desc, are E003 (40), E004 (35) and E001 (25). The
        // first argument is a row offset, so offset 2 with limit 2 leaves only E001, while both
        // counts ignore paging and give 3.
        assertEquals(List.of("E003", "E004"), numbers(provider.getData(0, 2)));
        assertEquals(List.of("E001"), numbers(provider.getData(2, 2)));
        assertEquals(3, provider.getRealCount());
        assertEquals(3, provider.getBillDataCount());
    }

    @Test
    void primaryKeyModePagesPastTheFirstPage() {
        // Primary-key mode must reach the same third row at offset 2 as the full-SQL mode.
        KsqlListDataProvider provider = provider(new ArrayList<>(List.of(new QFilter("hbp_kstest_dept.name", "=", "Sales"))),
            "age desc", "PKSQL");
        assertEquals(List.of("E001"), numbers(provider.getData(2, 2)));
    }

    @Test
    void orderByKeyThatResolvesNowhereLeavesValidSql() {
        // The unknown sort key must not break the query; the rows come back in age desc order, 40,
        // 35, 31, 25.
        KsqlListDataProvider provider = provider(new ArrayList<>(List.of(new QFilter("number", "like", "E%"))), "age desc,number asc,nosuchfield asc");
        assertEquals(List.of("E003", "E004", "E002", "E001"), numbers(provider.getData(0, 10)));
    }

    @Test
    void exactMatchQuickSearchCountsAllRows() {
        // This release info, returned for getEntityReleaseInfoByName, marks the entity as a KSQL
        // data source without union.
        DynamicObject release = BusinessDataServiceHelper.newDynamicObject("hbp_kstest_release");
        release.set("datasourcetype", "KSQL");
        release.set("ksqluseunion", false);
        DispatchServiceHelper.register("hrcs", "IHRCSQueryService", "getEntityReleaseInfoByName", args -> release);
        HRQueryExactMatchListDataProvider provider = new HRQueryExactMatchListDataProvider();
        provider.setEntityType(EntityMetadataCache.getDataEntityType("hbp_kstest_query"));
        provider.setListFields(List.of(new ListField("number"), new ListField("age")));
        // This is a quick search on the department name in "field#value" form. Ordered by number
        // and limited to two rows, it gives E001 and E003, while the count covers all three Sales
        // rows.
        provider.setQFilters(new ArrayList<>(List.of(new QFilter("hbp_kstest_dept.name", "ftlike", "name#Sales"))));
        provider.setOrderByExpr("number asc");
        assertEquals(List.of("E001", "E003"), numbers(provider.getData(0, 2)));
        assertEquals(3, provider.getQueryResult().getDataCount());
        // without a quick search the list stays empty
        provider.setQFilters(new ArrayList<>());
        assertEquals(0, provider.getData(0, 2).size());
    }

    @Test
    void failingQueryCountsNoRows() {
        // A filter on a field the entity lacks makes the query fail, and both counts are expected
        // to come back as 0 without an exception.
        KsqlListDataProvider provider = provider(new ArrayList<>(List.of(new QFilter("nosuchfield", "=", 1))), "age desc");
        assertEquals(0, provider.getBillDataCount());
        assertEquals(0, provider.getRealCount());
    }

    @Test
    void reloadDecryptModeFillsEncryptedFieldFromItsColumn() {
        DynamicObject legal = BusinessDataServiceHelper.newDynamicObject("hbp_kstest_dept");
        legal.set("number", "D3");
        legal.set("name", "Legal");
        legal.set("account", "6222-0001");
        SaveServiceHelper.save(new DynamicObject[] {legal});
        // The row type has the two selected properties, named by their full joined paths.
        DynamicObjectType rowType = new DynamicObjectType("hbp_kstest_row");
        rowType.addProperty(new DynamicSimpleProperty("hbp_kstest_dept.id", Long.class, null));
        rowType.addProperty(new DynamicSimpleProperty("hbp_kstest_dept.account", String.class, null));
        ListProviderDynamicObjCollectionUtil util = new ListProviderDynamicObjCollectionUtil(
            "hbp_kstest_dept.id,hbp_kstest_dept.account", (QueryEntityType) EntityMetadataCache.getDataEntityType("hbp_kstest_query"));
        // With reload-decrypt mode on, the account property of the result row must hold the
        // department's stored account.
        util.setReloadDecryptField(true);
        Map<String, Object> row = new HashMap<>();
        row.put("hbp_kstest_dept.id", legal.getPkValue());
        row.put("hbp_kstest_dept.account", "6222-0001");
        DynamicObjectCollection rows = util.createDynamicObjectCollection(List.of(row), 0,
            new DynamicObjectCollection(rowType, null), rowType);
        assertEquals("6222-0001", rows.get(0).getString("hbp_kstest_dept.account"));
    }
}
