/*
 * Drives the import entry points of the history model: hisLineImportData for a timeline entity,
 * hisNonLineImportData for a non-timeline one, and buildImportFilter for the F7 fields of an
 * importing form. The line import shares one event among all imports made under the same cached
 * import log id. For that reason setUp seeds an id, and a test that needs a fresh event calls
 * startImport again. Results are read back through ImportRespData and through the stored rows via
 * HisTestData.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.util.HisModelImportUtil;
import kd.hr.hbp.common.cache.HRAppCache;

/** Import of timeline history data. */
class HisModelControllerImportTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
        startImport();
    }

    /** The host's import marks its log id for this user and request. */
    static void startImport() {
        // The key embeds the entity number and the suffix from HisModelImportUtil. The value takes
        // System.nanoTime so that each call stores a new id, and the next import then opens a new
        // event.
        HRAppCache.get("hbp").put(String.format("HisImportLogId_%s_%s", LINE, HisModelImportUtil.getImportCacheKeySuffix()),
                "import-" + System.nanoTime());
    }

    /**
     * Passes the import type through ("new" or "override" in these tests) and returns only the
     * data part of the response.
     */
    static ImportRespData importRows(String type, DynamicObject... rows) {
        HisImportBo bo = new HisImportBo();
        bo.setImportType(type);
        bo.setDataEntities(rows);
        return HisModelController.getInstance().hisLineImportData(bo).getData();
    }

    /**
     * Builds a row with no id or boid, so callers read the boid back from the response. The number
     * doubles as the name, and status "C" is used for a stored row, as opposed to the draft status
     * "A" used below.
     */
    static DynamicObject row(String number, String from, int grade) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LINE);
        row.set("number", number);
        row.set("name", number);
        row.set("grade", grade);
        row.set("status", "C");
        row.set("bsed", date(from));
        row.set("bsled", date("2999-12-31"));
        return row;
    }

    private static List<String> column(DynamicObject[] rows, String field) {
        return Arrays.stream(rows).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void newRowsThenAnOverridingRowInBatchesOfOneEvent() {
        ImportRespData first = importRows("new", row("P-21A", "2020-01-01", 1));
        ImportRespData second = importRows("new", row("P-21B", "2020-01-01", 1));
        assertNotNull(first.getEventId());
        // Both imports ran under the log id seeded in setUp, so they share one event.
        assertEquals(first.getEventId(), second.getEventId());
        // For the line import, pkIds holds DynamicObjects and must be cast to read the boid. The
        // non-line test below compares pkIds with plain ids.
        long boId = ((DynamicObject) first.getPkIds().get(0)).getLong("boid");

        // overriding the stored row from a later day, in a later import, makes a new version of it
        startImport();
        DynamicObject over = HisModelControllerLineTest.current(boId);
        over.set("grade", 2);
        over.set("bsed", date("2023-01-01"));
        // The override starts later than the stored version, so the stored version is cut rather
        // than replaced.
        ImportRespData third = importRows("override", over);
        assertNotEquals(first.getEventId(), third.getEventId());
        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        // Row 0 is the current row and has an empty hisversion. V0001 keeps grade 1 with status
        // "2", and the new V0002 carries grade 2 with status "1", a value the current row now
        // copies.
        assertEquals(Arrays.asList("2", "1", "2"), column(rows, "grade"));
        assertEquals(Arrays.asList("", "V0001", "V0002"), column(rows, "hisversion"));
        assertEquals(Arrays.asList("1", "2", "1"), column(rows, "datastatus"));
    }

    @Test
    void overridingWithDraftsOnlyReturnsEachRowOnce() {
        DynamicObject draft = row("P-21C", "2020-01-01", 1);
        draft.set("status", "A");
        // A draft (status "A") imported with override must yield exactly one pk, with no duplicate
        // for the same row.
        ImportRespData resp = importRows("override", draft);
        assertEquals(1, resp.getPkIds().size());
    }

    @Test
    void nonTimelineImportOfNewRowsStoresCurrentRowsAndVersions() {
        DynamicObject skill = HisModelControllerNonLineTest.skill(0, 4);
        // The id is generated before the import, and the test expects the same id back in pkIds,
        // so the imported current row keeps the id it was given.
        skill.set("id", kd.bos.orm.ORM.create().genLongId(HisTestData.NON_LINE));
        skill.set("status", "C");
        skill.set("iscurrentversion", true);
        HisImportBo bo = new HisImportBo();
        bo.setImportType("new");
        bo.setDataEntities(new DynamicObject[] {skill});
        HisResponse<ImportRespData> resp = HisModelController.getInstance().hisNonLineImportData(bo);
        // This entry returns a HisResponse, where success shows as a null error message instead of
        // an isSuccess flag.
        assertNull(resp.getErrorMessage());
        assertEquals(Arrays.asList((Object) skill.getLong("id")), resp.getData().getPkIds());
        DynamicObject[] rows = HisTestData.rows(HisTestData.NON_LINE, skill.getLong("id"));
        // The import stores the current row and a version V0001, and records one business event
        // for them.
        assertEquals(Arrays.asList("true", "false"), column(rows, "iscurrentversion"));
        assertEquals("V0001", rows[1].getString("hisversion"));
        assertEquals(1, HisTestData.busiEvents(skill.getLong("id")).length);
    }

    /** The import F7 filter: a history-model field offering versions selects version rows, other fields current rows. */
    @Test
    void importFilterFollowsTheFieldsSelData() {
        HisInitReturnBo versions = HisModelController.getInstance().buildImportFilter("hbp_testposassign", "position", LINE);
        assertTrue(versions.isHisModel());
        assertTrue(versions.isF7Version());
        // The expected strings depend on QFilter.toString and on the order of its conditions, so a
        // reordered filter fails even when it has the same meaning.
        assertEquals("(iscurrentversion = '0') AND (datastatus in ('1','0','2'))", versions.getqFilter().toString());

        // a field the designer metadata has no history-model field for takes the base-data source: current rows
        HisInitReturnBo current = HisModelController.getInstance().buildImportFilter("hbp_testposassign", "unit", LINE);
        assertFalse(current.isF7Version());
        // Only the iscurrentversion value differs from the version filter; the datastatus list is
        // the same.
        assertEquals("(iscurrentversion = '1') AND (datastatus in ('1','0','2'))", current.getqFilter().toString());

        // a non-timeline base entity offers only its current rows, whatever the field
        HisInitReturnBo nonLine = HisModelController.getInstance().buildImportFilter("hbp_testposassign", "skill",
                HisTestData.NON_LINE);
        assertTrue(nonLine.isHisModel());
        // The non-timeline filter has no datastatus condition at all.
        assertEquals("iscurrentversion = '1'", nonLine.getqFilter().toString());
    }
}
