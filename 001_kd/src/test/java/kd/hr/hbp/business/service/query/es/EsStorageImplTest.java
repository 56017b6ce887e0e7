/*
 * Runs the ES storage layer against a search server started on a local port for the whole class.
 * It covers creating an index and alias, mapping a field, bulk saving, filtered, sorted and paged
 * queries, counts, update and delete by query, removing a mapped field, and deleting the index. It
 * also checks the smart-search path with highlighting. It checks that a list data provider and
 * QFilterQueryBuilder turn platform QFilters into matching ES filters. The account "hr" is
 * registered through a system property pointing at the server's port, so the storage and query
 * objects obtained for "hr" reach it.
 */
package kd.hr.hbp.business.service.query.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.business.service.query.es.storage.EsStorageFactory;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.smartsearch.EsQueryFactory;
import kd.hr.hbp.business.service.smartsearch.EsQueryService;
import kd.hr.hbp.business.service.smartsearch.QFilterQueryBuilder;
import kd.hr.hbp.business.service.smartsearch.SmartSearchQueryBuilder;
import kd.hr.hbp.common.enums.ESSearchTypeEnum;
import kd.hr.hbp.common.util.EsCommonUtils;
import replacement.search.LocalSearchServer;

/** The ES storage layer and the smart-search query against the search-server replacement. */
class EsStorageImplTest {
    private static final String ENTITY = "hbp_estest_emp";
    private static LocalSearchServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = LocalSearchServer.start();
        // The property holds a JSON list of accounts; its number "hr" is the key later passed to
        // EsStorageFactory and EsQueryFactory, and the port is whatever the server bound.
        System.setProperty("es_biz_account_list",
            "[{\"number\":\"hr\",\"host\":\"127.0.0.1\",\"port\":\"" + server.port() + "\",\"params\":{}}]");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Builds one document: number as a plain property, the entity-qualified name (with false as
     * third argument), age typed INTEGER, and a NESTED dept holding one child row with a name,
     * which the nested filter below matches against.
     */
    private static EsBatchValue row(long id, String number, String name, int age, String dept) {
        EsPropertyValue depts = new EsPropertyValue("dept", EsDataType.NESTED, null);
        depts.nests.add(Collections.singletonList(new EsPropertyValue("name", dept)));
        return new EsBatchValue(id, new EsPropertyValue("number", number), new EsPropertyValue(ENTITY + ".name", name, false),
            new EsPropertyValue("age", EsDataType.INTEGER, age), depts);
    }

    /**
     * Keeps only each result row's number, in result order, so the assertions check ordering as
     * well as membership.
     */
    private static List<Object> numbers(EsResultVo vo) {
        return vo.getResultData().stream().map(m -> m.get("number")).collect(Collectors.toList());
    }

    @Test
    void indexesUpdatesDeletesAndSearches() {
        EsStorage storage = EsStorageFactory.getStorage("hr");
        String alias = EsCommonUtils.getIndexAliasName("hr", ENTITY);
        String index = EsCommonUtils.getIndexName("hr", ENTITY, 1);
        // The saves and queries below go to the alias rather than the versioned index name, so the
        // alias is added before batchSave.
        storage.createIndex("hr", index, null);
        assertTrue(storage.addAliases(index, alias, null));
        assertTrue(storage.isAliasExists(alias));
        storage.addMappingIndex(index, "t_data", new EsMappingProperty("number", EsDataType.KEYWORD));
        storage.batchSave(alias, "t_data", row(1, "E001", "Zhang Wei", 25, "Sales"), row(2, "E002", "Li Na", 31, "Finance"),
            row(3, "E003", "Wang Li", 40, "Sales"));

        String[] fields = {"number", "age"};
        List<EsFilterField> older = List.of(new EsFilterField(null, "age", ">=", 30));
        SortField[] byAgeDesc = {new SortField("age", null, false)};
        // Age >= 30 matches E002 (31) and E003 (40); sorted descending, start 0 with size 1 gives
        // E003 and start 1 gives E002, so the start argument counts rows, not pages.
        assertEquals(List.of("E003"), numbers(storage.query(alias, null, fields, older, byAgeDesc, true, 0, 1)));
        assertEquals(List.of("E002"), numbers(storage.query(alias, null, fields, older, byAgeDesc, true, 1, 1)));
        // getCount applies the same filter without paging, so both matches are counted.
        assertEquals(2, storage.getCount(alias, null, older));
        // The first argument names the nested path, so dept.name is matched inside the nested dept
        // rows; E001 and E003 are in Sales.
        List<EsFilterField> inSales = List.of(new EsFilterField("dept", "dept.name", "=", "Sales"));
        assertEquals(List.of("E001", "E003"),
            numbers(storage.query(alias, null, fields, inSales, new SortField[] {new SortField("number")}, false, 0, 10)));

        // Lowering E002's age from 31 to 29 leaves only E003 at 30 or above, hence the count of 1
        // that follows.
        storage.updateByQuery(alias, "t_data", List.of(new EsFilterField(null, "number", "=", "E002")),
            new EsPropertyValue[] {new EsPropertyValue("age", EsDataType.INTEGER, 29)});
        assertEquals(1, storage.getCount(alias, null, older));
        // The in list may name values with no document; E009 matches nothing, so only E001 goes
        // and two of three rows remain.
        storage.deleteByQuery(alias, "t_data", List.of(new EsFilterField(null, "number", "in", Arrays.asList("E001", "E009"))));
        assertEquals(2, storage.getCount(alias, null, null));

        // Smart search: a match on the entity field finds the row and marks the keyword.
        EsQueryService search = EsQueryFactory.getEsQuery("hr");
        // The entity-qualified name field is the one saved with false in row, and is the field
        // searched and highlighted here.
        String field = ENTITY + ".name";
        // A MATCH search for "na" hits only "Li Na"; the pre and post tags wrap the matched term
        // in the highlight.
        SearchResponse response = search.query(alias, null, new String[] {"number", field},
            SmartSearchQueryBuilder.genSingleEntityQueryBuilder(ENTITY, field, ESSearchTypeEnum.MATCH, "na", Collections.emptySet()),
            null, "<em>", "</em>", 0, 10);
        // Each returned map holds the requested fields plus a _highlightFields map keyed by field
        // name.
        List<Map<String, Object>> found = search.getHighLightResult(new String[] {"number", field}, response);
        assertEquals(1, found.size());
        assertEquals("E002", found.get(0).get("number"));
        // The highlight value is turned into a string, and the regex keeps only the text inside
        // the fragments brackets, giving the tagged name.
        assertEquals("Li <em>Na</em>", ((Map<?, ?>) found.get(0).get("_highlightFields")).get(field).toString()
            .replaceAll(".*fragments\\[\\[(.*)]].*", "$1"));

        // delMappingIndex clears the field on every row (it used to fail on the missing filter).
        storage.delMappingIndex(alias, "t_data", new EsMappingProperty("age", EsDataType.INTEGER));
        assertNull(storage.query(alias, null, fields, null, null, false, 0, 10).getResultData().get(0).get("age"));
        assertTrue(storage.deleteIndex(index));
    }

    @Test
    void esListShowsFilteredSortedPagedRowsWithTotal() {
        EsStorage storage = EsStorageFactory.getStorage("hr");
        String alias = EsCommonUtils.getIndexAliasName("hr", "hbp_kstest_query");
        String index = EsCommonUtils.getIndexName("hr", "hbp_kstest_query", 1);
        storage.createIndex("hr", index, null);
        storage.addAliases(index, alias, null);
        storage.batchSave(alias, "t_data",
            new EsBatchValue(1L, new EsPropertyValue("id", 1L), new EsPropertyValue("number", "E001"), new EsPropertyValue("age", 25)),
            new EsBatchValue(2L, new EsPropertyValue("id", 2L), new EsPropertyValue("number", "E002"), new EsPropertyValue("age", 31)),
            new EsBatchValue(3L, new EsPropertyValue("id", 3L), new EsPropertyValue("number", "E003"), new EsPropertyValue("age", 40)),
            new EsBatchValue(4L, new EsPropertyValue("id", 4L), new EsPropertyValue("number", "E004"), new EsPropertyValue("age", 35)));
        // The row type declares the three columns read back and their Java types for the
        // DynamicObject rows the provider builds.
        DynamicObjectType rowType = new DynamicObjectType("hbp_kstest_query");
        rowType.registerSimpleProperty("id", Long.class, null);
        rowType.registerSimpleProperty("number", String.class, null);
        rowType.registerSimpleProperty("age", Integer.class, null);
        EsListDataProvider provider = new EsListDataProvider("eslist");
        // Age > 30 matches 31, 40 and 35; sorted age desc that is E003, E004, E002, and the
        // trailing 1, 2 are expected to return the second and third rows, E004 and E002.
        DynamicObjectCollection rows = provider.queryDynamicObjectCollection(
            (QueryEntityType) EntityMetadataCache.getDataEntityType("hbp_kstest_query"), rowType, "id,number,age",
            new QFilter[] {new QFilter("age", ">", 30)}, "age desc", true, 1, 2);
        assertEquals(List.of("E004", "E002"), rows.stream().map(r -> r.getString("number")).collect(Collectors.toList()));
        // getRealCount reports the filtered total of three, not the size of the returned page.
        assertEquals(3, provider.getRealCount());

        // Smart search turns list filters into the ES query the same way.
        SearchResponse response = EsQueryFactory.getEsQuery("hr").query(alias, null, new String[] {"number"},
            QFilterQueryBuilder.getQueryBuilder((QueryEntityType) EntityMetadataCache.getDataEntityType("hbp_kstest_query"),
                new QFilter[] {new QFilter("age", "<", 35), new QFilter("number", "!=", "E001")}),
            null, "<em>", "</em>", 0, 10);
        // Both filters must hold: age < 35 leaves E001 and E002, and number != E001 leaves only
        // E002.
        assertEquals(1, response.getHits().getHits().length);
        assertEquals("E002", response.getHits().getHits()[0].getSourceAsMap().get("number"));
    }
}
