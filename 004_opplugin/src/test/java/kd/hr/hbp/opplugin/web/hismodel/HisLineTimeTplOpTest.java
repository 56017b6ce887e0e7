/*
 * Drives the timeline history operations on test entities through HisOpTestData.run and checks the
 * rows each leaves behind, read back with rows and column. setUp prepares the five entities before
 * each test; newRow, saved, temp and current build, save and reload test_hisline rows, with bsed
 * and bsled as effective and expiry dates and boid tying every version to its business object.
 * Tests cover save, submit, confirmchange, his_disable, enable, delete, audit, update import and
 * revise, asserting the version layout and the exact message of each refusal.
 */
package kd.hr.hbp.opplugin.web.hismodel;

import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.column;
import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.date;
import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.messages;
import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.rows;
import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The timeline history operations run by the host through HisLineTimeTplOp and its validators. */
class HisLineTimeTplOpTest {
    static final String LINE = "test_hisline";

    @BeforeEach
    void setUp() {
        // Receives the timeline, non-timeline, tree, base-data and audit entities used below.
        HisOpTestData.setUp(LINE, "test_hisnonline", "test_histree", "test_hisbd", "test_hisaudit");
    }

    /**
     * Builds an unsaved row with grade 1, effective from the given date until 2999-12-31.
     */
    static DynamicObject newRow(String number, String from) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LINE);
        row.set("number", number);
        row.set("name", number);
        row.set("grade", 1);
        row.set("bsed", date(from));
        row.set("bsled", date("2999-12-31"));
        return row;
    }

    /**
     * Loads the row whose primary key equals boid, which the tests treat as the object's current
     * row.
     */
    static DynamicObject current(long boId) {
        return new HRBaseServiceHelper(LINE).loadSingle(boId);
    }

    @Test
    void saveStoresTheVersionsTheHistoryModelComputes() {
        DynamicObject row = newRow("L-1", "2020-01-01");
        // A successful save leaves two rows for one boid, the current row and its first history
        // version.
        OperationResult result = run("save", LINE, null, row);
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        // The save fills boid on the passed row, which every later lookup relies on.
        long boId = row.getLong("boid");
        DynamicObject[] rows = rows(LINE, boId, "bsed");
        assertEquals(2, rows.length);
        assertEquals(Arrays.asList("true", "false"), column(rows, "iscurrentversion"));
        assertEquals(List.of("1"), column(new DynamicObject[]{rows[1]}, "datastatus"));
        assertEquals("V0001", rows[1].getString("hisversion"));
    }

    /**
     * Saves a fresh row through the save operation and returns its boid, failing the test on
     * refusal.
     */
    static long saved(String number, String from) {
        DynamicObject row = newRow(number, from);
        OperationResult result = run("save", LINE, null, row);
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        return row.getLong("boid");
    }

    /**
     * A change to an existing object: same number, its boid, and a new start date and grade.
     */
    static DynamicObject temp(long boId, String from, int grade) {
        DynamicObject temp = newRow(current(boId).getString("number"), from);
        temp.set("boid", boId);
        temp.set("grade", grade);
        return temp;
    }

    @Test
    void badEffectiveDateIsRefused() {
        DynamicObject row = newRow("L-2", "2021-05-01");
        // Expiry 2021-04-30 lies before the 2021-05-01 start, so the save is refused.
        row.set("bsled", date("2021-04-30"));
        OperationResult result = run("save", LINE, null, row);
        assertFalse(result.isSuccess());
        assertEquals(List.of("生效时间不能大于失效时间"), messages(result));
    }

    @Test
    void submitKeepsATemporaryVersionAndRefusesAnOverlappingOne() {
        long boId = saved("L-3", "2020-01-01");
        DynamicObject temp = temp(boId, "2023-01-01", 2);
        OperationResult result = run("submit", LINE, null, temp);
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        // The temporary version is stored under its own id, apart from the current row.
        DynamicObject stored = new HRBaseServiceHelper(LINE).loadSingle(temp.getLong("id"));
        assertEquals("-3", stored.getString("datastatus"));
        assertTrue(current(boId).getBoolean("ismodify"));

        // A change from 2023-06-01 falls inside the temporary version's range from 2023-01-01 to
        // 2999-12-31 and is refused for overlap.
        result = run("submit", LINE, null, temp(boId, "2023-06-01", 3));
        assertFalse(result.isSuccess());
        assertEquals(List.of("与已有“暂存”数据版本的生/失效区间重叠"), messages(result));

        // confirming the temporary version cuts the old one and writes it back to the current row
        result = run("confirmchange", LINE, null, stored);
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        DynamicObject[] rows = rows(LINE, boId, "bsed");
        assertEquals(3, rows.length);
        // The old version now ends 2022-12-31, the day before the confirmed version starts, and
        // the current row takes grade 2 and the new start.
        assertEquals(date("2022-12-31"), rows[1].getDate("bsled"));
        assertEquals(Arrays.asList("2", "1"), column(new DynamicObject[]{rows[1], rows[2]}, "datastatus"));
        assertEquals(2, rows[0].getInt("grade"));
        assertEquals(date("2023-01-01"), rows[0].getDate("bsed"));
    }

    @Test
    void disableEnableAndDeleteAll() {
        long boId = saved("L-4", "2020-01-01");
        OperateOption option = OperateOption.create();
        // The disable date is passed as a date string through the operation option.
        option.setVariableValue("hisDisableDate", "2024-01-01");
        OperationResult result = run("his_disable", LINE, option, current(boId));
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        // the version from the disable date on is disabled, the earlier one stays enabled
        DynamicObject[] rows = rows(LINE, boId, "bsed");
        // The 2020 version is split at the disable date into a third row; the current row takes
        // the disabled state and the 2024-01-01 start.
        assertEquals(Arrays.asList("0", "1", "0"), column(rows, "enable"));
        assertEquals(Arrays.asList(date("2024-01-01"), date("2020-01-01"), date("2024-01-01")),
                Arrays.stream(rows).map(r -> r.getDate("bsed")).collect(Collectors.toList()));
        // A second disable with the same date is refused because the data is already disabled from
        // then on.
        assertEquals(List.of("数据在2024-01-01之后已为“禁用”状态。"), messages(run("his_disable", LINE, option, current(boId))));

        result = run("enable", LINE, null, current(boId));
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        assertEquals("1", current(boId).getString("enable"));
        // enabling again starts a new enabled version from today
        rows = rows(LINE, boId, "bsed");
        assertEquals(Arrays.asList("1", "1", "0", "1"), column(rows, "enable"));
        assertEquals(date("2999-12-31"), rows[3].getDate("bsled"));

        // Delete on the current row removes every row of the business object, history versions
        // included.
        result = run("delete", LINE, null, current(boId));
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        assertEquals(0, rows(LINE, boId, "bsed").length);
    }

    @Test
    void deleteOfAReferencedVersionIsRefused() {
        long boId = saved("L-5", "2020-01-01");
        DynamicObject temp = temp(boId, "2023-01-01", 2);
        // Submit and confirm leave the current row plus two history versions.
        run("submit", LINE, null, temp);
        run("confirmchange", LINE, null, new HRBaseServiceHelper(LINE).loadSingle(temp.getLong("id")));
        // The reference check answers per version in hash order; the version it answers last is
        // referenced, so an unreferenced version of the same business object comes before it.
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : rows(LINE, boId, "bsed")) {
            // Only history versions go into the map; the current row is left out.
            if (!row.getBoolean("iscurrentversion")) {
                byId.put(row.getLong("id"), row);
            }
        }
        assertEquals(2, byId.size());
        // With two entries, index byId.size() - 1 is 1, the second version in the map's iteration
        // order.
        DynamicObject version = new ArrayList<>(byId.values()).get(byId.size() - 1);
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("test_hisref");
        ref.set("number", "R-1");
        // The reference row points its position field at that version, and checkrefentityids names
        // test_hisref as the entity searched for references.
        ref.set("position", version);
        SaveServiceHelper.save(new DynamicObject[]{ref});
        OperateOption option = OperateOption.create();
        option.setVariableValue("checkrefentityids", "test_hisref");
        OperationResult result = run("delete", LINE, option, current(boId));
        assertFalse(result.isSuccess());
        assertEquals(List.of("存在引用不能被删除，“Data referring to timeline history data”的字段“Position”引用了此资料数据"), messages(result));
        // The refusal leaves all three rows, so no version is deleted while one is referenced.
        assertEquals(3, rows(LINE, boId, "bsed").length);
    }

    @Test
    void treeChildMustNotStartBeforeItsParent() {
        DynamicObject parent = BusinessDataServiceHelper.newDynamicObject("test_histree");
        parent.set("number", "T");
        parent.set("name", "Top");
        parent.set("bsed", date("2020-01-01"));
        parent.set("bsled", date("2999-12-31"));
        assertTrue(run("save", "test_histree", null, parent).isSuccess());
        // The child must reference the stored parent, so the parent is reloaded by boid.
        DynamicObject stored = new HRBaseServiceHelper("test_histree").loadSingle(parent.getLong("boid"));

        DynamicObject child = BusinessDataServiceHelper.newDynamicObject("test_histree");
        child.set("number", "T01");
        child.set("parent", stored);
        // A child starting 2019-06-01, before the parent's 2020-01-01 start, is refused with a
        // message naming Top; moving its start to 2020-06-01 lets the same row save.
        child.set("bsed", date("2019-06-01"));
        child.set("bsled", date("2999-12-31"));
        OperationResult result = run("save", "test_histree", null, child);
        assertEquals(List.of("在有效期内，上级“Top”不存在。"), messages(result));
        child.set("bsed", date("2020-06-01"));
        assertTrue(run("save", "test_histree", null, child).isSuccess());
    }

    @Test
    void personalisedPeriodOverlappingADisabledOriginalIsRefused() {
        DynamicObject original = BusinessDataServiceHelper.newDynamicObject("test_hisbd");
        original.set("number", "B-1");
        original.set("bsed", date("2020-01-01"));
        original.set("bsled", date("2999-12-31"));
        assertTrue(run("save", "test_hisbd", null, original).isSuccess());
        long originalBoId = original.getLong("boid");
        OperateOption disable = OperateOption.create();
        disable.setVariableValue("hisDisableDate", "2024-01-01");
        // The original becomes disabled from 2024-01-01 onwards.
        assertTrue(run("his_disable", "test_hisbd", disable, new HRBaseServiceHelper("test_hisbd").loadSingle(originalBoId)).isSuccess());

        // a personalised row of the same data
        DynamicObject personal = BusinessDataServiceHelper.newDynamicObject("test_hisbd");
        personal.set("number", "B-1");
        personal.set("bsed", date("2020-01-01"));
        personal.set("bsled", date("2999-12-31"));
        OperateOption plain = OperateOption.create();
        plain.setVariableValue("ispersonalizedata", "0");
        assertTrue(run("save", "test_hisbd", plain, personal).isSuccess());

        // the base-data control ties it to its original (test data: the host's personalisation step)
        DynamicObject personalCurrent = new HRBaseServiceHelper("test_hisbd").loadSingle(personal.getLong("boid"));
        // masterid set to the original's boid links the personalised row to it; the direct save
        // skips the operation validators.
        personalCurrent.set("masterid", originalBoId);
        SaveServiceHelper.save(new DynamicObject[]{personalCurrent});
        // A new version of the personalised object from 2023-06-01, saved as if from the
        // insert-data page.
        DynamicObject insert = BusinessDataServiceHelper.newDynamicObject("test_hisbd");
        insert.set("boid", personal.getLong("boid"));
        insert.set("number", "B-1");
        insert.set("bsed", date("2023-06-01"));
        insert.set("bsled", date("2999-12-31"));
        OperateOption page = OperateOption.create();
        page.setVariableValue("his_action", "open_insert_data_page");
        page.setVariableValue("ispersonalizedata", "0");
        // That range overlaps the original's disabled range from 2024-01-01, so the save is
        // refused with both ranges in the message.
        assertEquals(List.of("变更后，此个性化数据会在[2023-06-01~2999-12-31]置为“可用”状态，因原始数据在[2024-01-01~2999-12-31]为“禁用”状态，不允许变更。"),
                messages(run("save", "test_hisbd", page, insert)));
    }

    @Test
    void updateImportKeepsEachRowsEnable() {
        long on = saved("L-6", "2020-01-01");
        long off = saved("L-7", "2020-01-01");
        OperateOption disable = OperateOption.create();
        disable.setVariableValue("hisDisableDate", "2021-01-01");
        // off is disabled from 2021-01-01 while on stays enabled.
        assertTrue(run("his_disable", LINE, disable, current(off)).isSuccess());

        OperateOption option = OperateOption.create();
        // The override import type makes save update the loaded current rows, with new grades 5
        // and 6.
        option.setVariableValue("importtype", "override");
        DynamicObject first = current(off);
        DynamicObject second = current(on);
        first.set("grade", 5);
        second.set("grade", 6);
        OperationResult result = run("save", LINE, option, first, second);
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        // each record gets a new version from the import; each keeps its own enable value
        assertEquals(Arrays.asList("5", "1", "1", "5"), column(rows(LINE, off, "bsed"), "grade"));
        assertEquals(Arrays.asList("6", "1", "6"), column(rows(LINE, on, "bsed"), "grade"));
        assertEquals("0", current(off).getString("enable"));
        assertEquals("1", current(on).getString("enable"));
    }

    @Test
    void saveForAuditKeepsATemporaryVersionUntilTheAudit() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("test_hisaudit");
        row.set("number", "A-1");
        row.set("bsed", date("2020-01-01"));
        row.set("bsled", date("2999-12-31"));
        // Unlike test_hisline, this save leaves no history version yet.
        OperationResult result = run("save", "test_hisaudit", null, row);
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        long boId = row.getLong("boid");
        DynamicObject[] rows = rows("test_hisaudit", boId, "bsed");
        // only the record itself, as a temporary draft
        assertEquals(List.of("-3"), column(rows, "datastatus"));
        assertEquals(List.of("A"), column(rows, "status"));
        // Auditing the draft, loaded by its id, yields the current row plus version V0001.
        result = run("audit", "test_hisaudit", null, new HRBaseServiceHelper("test_hisaudit").loadSingle(rows[0].getLong("id")));
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        rows = rows("test_hisaudit", boId, "bsed");
        assertEquals(Arrays.asList("true", "false"), column(rows, "iscurrentversion"));
        assertEquals(Arrays.asList("1", "1"), column(rows, "datastatus"));
        assertEquals(Arrays.asList("C", "C"), column(rows, "status"));
        assertEquals("V0001", rows[1].getString("hisversion"));
    }

    /**
     * Saves a tree node with the given longnumber, failing the test on refusal; no parent field is
     * set.
     */
    private static DynamicObject node(String number, String longNumber, String from) {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject("test_histree");
        node.set("number", number);
        node.set("name", number);
        node.set("longnumber", longNumber);
        node.set("bsed", date(from));
        node.set("bsled", date("2999-12-31"));
        assertTrue(run("save", "test_histree", null, node).isSuccess());
        return node;
    }

    @Test
    void treeDisableIsRefusedOnlyForTheParentOfALaterChild() {
        // A01 is a string prefix of A012.X but not its parent segment; the expected refusal
        // concerns only the node whose segment precedes X, so whole longnumber segments are
        // compared.
        DynamicObject a01 = node("A01", "A01", "2020-01-01");
        DynamicObject a012 = node("A012", "A012", "2020-01-01");
        node("X", "A012.X", "2023-01-01");
        OperateOption option = OperateOption.create();
        // The 2022-01-01 disable date precedes X's start on 2023-01-01.
        option.setVariableValue("hisDisableDate", "2022-01-01");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("test_histree");
        OperationResult result = run("his_disable", "test_histree", option,
                helper.loadSingle(a01.getLong("boid")), helper.loadSingle(a012.getLong("boid")));
        assertEquals(List.of("禁用失败，禁用日期早于子节点“X”的当前生效中数据版本的生效日期：2023-01-01。"), messages(result));
        // A01 is disabled while A012 keeps enable 1, so one refused row does not stop the rest of
        // the batch.
        assertEquals("0", helper.loadSingle(a01.getLong("boid")).getString("enable"));
        assertEquals("1", helper.loadSingle(a012.getLong("boid")).getString("enable"));
    }

    @Test
    void reviseRewritesAVersion() {
        long boId = saved("L-8", "2020-01-01");
        // rows[1] by bsed is the history version, reloaded by id to be revised.
        DynamicObject version = new HRBaseServiceHelper(LINE).loadSingle(rows(LINE, boId, "bsed")[1].getLong("id"));
        version.set("grade", 9);
        OperateOption option = OperateOption.create();
        option.setVariableValue("fromPage", "revise");
        OperationResult result = run("save", LINE, option, version);
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
        // the version and the current row carry the revision; the old content stays as a revised snapshot
        DynamicObject[] rows = rows(LINE, boId, "id");
        // By id, the current row and the revised version carry grade 9, and a new row keeps the
        // old grade 1 with datastatus -4.
        assertEquals(Arrays.asList("9", "9", "1"), column(rows, "grade"));
        assertEquals(Arrays.asList("1", "1", "-4"), column(rows, "datastatus"));
        assertEquals(Arrays.asList("true", "false", "false"), column(rows, "iscurrentversion"));
    }
}
