/*
 * Exercises several operation plugins through the platform's operation service: group-field
 * uniqueness on test_grpunique, prerequisite rings among coordination tasks, XML written by saving
 * API source templates, and logical delete and list disable on test_bdlogic. Each test builds rows
 * with BusinessDataServiceHelper.newDynamicObject, runs a named operation through run, and judges
 * the outcome by isSuccess, getSuccessPkIds and the flattened messages from messages. Rows saved
 * directly with SaveServiceHelper, such as organisations, form metadata and the test_bdlogic rows,
 * skip the operation validators and serve as fixtures for the operations under test.
 */
package kd.hr.hbp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Group-field uniqueness, coordination-task rings, API source XML, logical delete and list disable. */
class BaseDataOpsTest {

    /**
     * All given rows go through one call with a fresh default OperateOption, so the validators see
     * them as one batch and may refuse some rows while the others are saved.
     */
    private static OperationResult run(String op, String entity, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate(op, entity, rows, OperateOption.create());
    }

    /**
     * Flattens every validate result into its error messages in order, dropping which validator or
     * row produced them; the tests compare whole lists, so both count and order matter.
     */
    private static List<String> messages(OperationResult result) {
        return result.getValidateResult().getValidateErrors().stream().flatMap(r -> r.getAllErrorInfo().stream())
                .map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * Saved directly, skipping operation validators, and returned so that test rows can use it as
     * their org reference.
     */
    private static DynamicObject org(String name) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", name);
        org.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return org;
    }

    /**
     * Builds an unsaved test_grpunique row; org may be null when a test only cares about entry
     * rows.
     */
    private static DynamicObject unique(String number, DynamicObject org) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("test_grpunique");
        row.set("number", number);
        row.set("org", org);
        return row;
    }

    @Test
    void rowsSharingTheGroupedFieldsAreRefusedWithOneMessage() {
        DynamicObject hq = org("HQ");
        DynamicObject branch = org("Branch");
        // The first two rows share number and org HQ; the test expects the second row's padded "
        // A1 " to count as a duplicate, so values are compared trimmed. The Branch row forms its
        // own group.
        OperationResult result = run("save", "test_grpunique", unique("A1", hq), unique(" A1 ", hq), unique("A1", branch));
        assertFalse(result.isSuccess());
        List<ValidateResult> results = result.getValidateResult().getValidateErrors();
        // The duplicate yields a single validate result, whose field keys list the grouped fields
        // in the order number, org.
        assertEquals(1, results.size());
        assertEquals(List.of("number", "org"), ((GroupFieldsUniqueValidateResult) results.get(0)).getFieldKeys());
        // The message counts rows by their 1-based position in the batch, so rows 1 and 2 are the
        // first two arguments of run.
        assertEquals(List.of("“Code+Org”的值“A1+HQ”在本次数据中重复（第1,2条）。"), messages(result));
        // Only the third row, alone in its group, was stored.
        assertEquals(1, result.getSuccessPkIds().size());

        // The stored A1+Branch row now makes a new A1+Branch row a duplicate of existing data
        // rather than of the batch, which gives a different message; A2 under Branch is new and
        // passes.
        result = run("save", "test_grpunique", unique("A1", branch));
        assertEquals(List.of("“Code+Org”的值“A1+Branch”已存在。"), messages(result));
        assertTrue(run("save", "test_grpunique", unique("A2", branch)).isSuccess());
    }

    @Test
    void entryRowsAreComparedWithinTheirDataEntity() {
        // first repeats the skill java in two entry rows while second has it once, so duplicates
        // are looked for inside each data entity and not across the batch.
        DynamicObject first = unique("E1", null);
        first.getDynamicObjectCollection("entryentity").addNew().set("skill", "java");
        first.getDynamicObjectCollection("entryentity").addNew().set("skill", "java");
        DynamicObject second = unique("E2", null);
        second.getDynamicObjectCollection("entryentity").addNew().set("skill", "java");
        // The message counts entry rows (rows 1 and 2 of first's entry) rather than batch rows.
        OperationResult result = run("saveskills", "test_grpunique", first, second);
        assertEquals(List.of("“Skill”的值“java”在分录中重复（第1,2行）。"), messages(result));
        // Entry fields are stripped from the merged field keys.
        assertTrue(((GroupFieldsUniqueValidateResult) result.getValidateResult().getValidateErrors().get(0)).getFieldKeys().isEmpty());
        // Only first is refused; second is stored, so a duplicate inside one row's entry refuses
        // that row alone.
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void groupFieldsFromTwoEntriesAreAConfigurationError() {
        // savecross groups fields from two entries and is reported as one configuration message on
        // the single row; the two entry names may appear in either order, so both forms are
        // accepted.
        List<String> messages = messages(run("savecross", "test_grpunique", unique("X1", null)));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).equals("组合字段不允许来自于多个单据体(Skills+Tools)")
                || messages.get(0).equals("组合字段不允许来自于多个单据体(Tools+Skills)"), messages.get(0));
    }

    /**
     * Each parent becomes a row of the multi-valued parent field through fbasedataid, making that
     * task a prerequisite of the new one.
     */
    private static DynamicObject task(String number, String batch, DynamicObject... parents) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hbp_coordinationtask");
        task.set("number", number);
        task.set("batchno", batch);
        for (DynamicObject parent : parents) {
            task.getDynamicObjectCollection("parent").addNew().set("fbasedataid", parent);
        }
        return task;
    }

    @Test
    void coordinationTasksCannotBeEachOthersPrerequisite() {
        // A, then B after A, then C after B form the chain A→B→C, each saved alone so that later
        // saves meet the earlier tasks in storage.
        DynamicObject a = task("A", "B1");
        assertTrue(run("save", "hbp_coordinationtask", a).isSuccess());
        DynamicObject b = task("B", "B1", a);
        assertTrue(run("save", "hbp_coordinationtask", b).isSuccess());
        DynamicObject c = task("C", "B1", b);
        assertTrue(run("save", "hbp_coordinationtask", c).isSuccess());

        // Adding C as a parent of the reloaded A closes the ring A→B→C→A.
        DynamicObject aAgain = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "hbp_coordinationtask");
        aAgain.getDynamicObjectCollection("parent").addNew().set("fbasedataid", c);
        OperationResult result = run("save", "hbp_coordinationtask", aAgain);
        assertFalse(result.isSuccess());
        assertEquals(List.of("相关任务不能互为前置项，请检查"), messages(result));

        // In a batch of several, only the task that closes the ring is refused.
        DynamicObject d = task("D", "B1", a);
        DynamicObject bAgain = BusinessDataServiceHelper.loadSingle(b.getPkValue(), "hbp_coordinationtask");
        bAgain.getDynamicObjectCollection("parent").addNew().set("fbasedataid", c);
        // D hangs off A without closing a loop, while B gaining C as parent closes B→C→B, so there
        // is one message and D's primary key is the sole success.
        result = run("save", "hbp_coordinationtask", d, bAgain);
        assertEquals(List.of("相关任务不能互为前置项，请检查"), messages(result));
        assertEquals(List.of(d.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    void tasksSavedTogetherCannotBecomeEachOthersPrerequisite() {
        DynamicObject e = task("E", "B2");
        DynamicObject f = task("F", "B2");
        // E and F are first stored without parents, so neither depends on the other in storage.
        assertTrue(run("save", "hbp_coordinationtask", e, f).isSuccess());
        DynamicObject eAgain = BusinessDataServiceHelper.loadSingle(e.getPkValue(), "hbp_coordinationtask");
        eAgain.getDynamicObjectCollection("parent").addNew().set("fbasedataid", f);
        DynamicObject fAgain = BusinessDataServiceHelper.loadSingle(f.getPkValue(), "hbp_coordinationtask");
        fAgain.getDynamicObjectCollection("parent").addNew().set("fbasedataid", e);
        // Each reloaded row names the other as parent; the ring exists only within this batch, yet
        // both rows are refused with one message each and nothing is saved.
        OperationResult result = run("save", "hbp_coordinationtask", eAgain, fAgain);
        assertEquals(List.of("相关任务不能互为前置项，请检查", "相关任务不能互为前置项，请检查"), messages(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void apiSourceSaveWritesXmlForEveryRow() {
        // The main-entity reference points to a form metadata row numbered test_apiquery, saved
        // directly.
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
        meta.set("number", "test_apiquery");
        SaveServiceHelper.save(new DynamicObject[]{meta});
        DynamicObject first = apiSource("P1", meta);
        DynamicObject second = apiSource("P2", meta);
        // Only second gets a field row and an extra entity row; first sets no field rows, yet the
        // loop below expects it to carry the test_apiperson entity too.
        DynamicObject field = second.getDynamicObjectCollection("entryfield1").addNew();
        field.set("queryfield1", "number");
        field.set("queryfieldentity1", "test_apiperson");
        field.set("apifieldkey1", "code");
        field.set("apifieldtype1", "String");
        DynamicObject entity = second.getDynamicObjectCollection("entryentity1").addNew();
        entity.set("entitykey1", "test_other");
        entity.set("entity1", "Other");
        // The third row has no main entity and is refused with its own message, while first and
        // second are saved.
        OperationResult result = run("save", "hbp_apisourcetpl", first, second, apiSource("P3", null));
        assertEquals(List.of("请选择主实体。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());

        // The XML is read back from storage, so the assertions see what save wrote; the Id element
        // holds each row's primary key, known only once the row is saved.
        for (DynamicObject row : new DynamicObject[]{first, second}) {
            String xml = BusinessDataServiceHelper.loadSingle(row.getPkValue(), "hbp_apisourcetpl").getString("apixml");
            assertTrue(xml.contains("\t<Id>" + row.getPkValue() + "</Id>\n\t<Version>"), xml);
            assertTrue(xml.contains("\t<Number>" + row.getString("number") + "</Number>\n"), xml);
            assertTrue(xml.contains("\t\t<APIEntity>\n\t\t\t<Entity>test_apiperson</Entity>\n\t\t\t<Description>API person</Description>\n"), xml);
        }
        String xml = BusinessDataServiceHelper.loadSingle(second.getPkValue(), "hbp_apisourcetpl").getString("apixml");
        // The field row's values land in Key, Type and QueryField, with an empty Name because none
        // was set; the extra entity row, having no fields, gets an empty APIFields block.
        assertTrue(xml.contains("<APIFields>\n\t\t\t\t<APIField>\n\t\t\t\t\t<Key>code</Key>\n\t\t\t\t\t<Name></Name>\n"
                + "\t\t\t\t\t<Type>String</Type>\n\t\t\t\t\t<QueryField>number</QueryField>\n"), xml);
        assertTrue(xml.contains("<Entity>test_other</Entity>\n\t\t\t<Description>Other</Description>\n\t\t\t<APIFields>\n\t\t\t</APIFields>"), xml);
    }

    /**
     * Builds an unsaved API source template; mainEntity may be null to trigger the main-entity
     * check.
     */
    private static DynamicObject apiSource(String number, DynamicObject mainEntity) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hbp_apisourcetpl");
        row.set("number", number);
        row.set("name", "Source " + number);
        row.set("mainentity", mainEntity);
        return row;
    }

    @Test
    void logicalDeleteDropsTheBaseDataDeleteCheckAndListDisableAddsItsOwn() {
        DynamicObject one = BusinessDataServiceHelper.newDynamicObject("test_bdlogic");
        one.set("number", "L1");
        DynamicObject two = BusinessDataServiceHelper.newDynamicObject("test_bdlogic");
        two.set("number", "L2");
        // Both rows are saved directly, so only the delete and disable operations below run
        // validators on them.
        SaveServiceHelper.save(new DynamicObject[]{one, two});

        // harddelete keeps the base-data delete check, which refuses the row with the message
        // ReferencedDeleteValidator adds for every row; the logical delete runs without that check
        // and succeeds.
        assertEquals(List.of("referenced by other data"), messages(run("harddelete", "test_bdlogic", one)));
        assertTrue(run("delete", "test_bdlogic", one).isSuccess());
        assertFalse(QueryServiceHelper.exists("test_bdlogic", one.getPkValue()));

        // Disabling stores enable "0"; a second disable of the reloaded, already disabled row is
        // refused by the list disable check.
        assertTrue(run("disable", "test_bdlogic", two).isSuccess());
        DynamicObject disabled = BusinessDataServiceHelper.loadSingle(two.getPkValue(), "test_bdlogic");
        assertEquals("0", disabled.getString("enable"));
        assertEquals(List.of("数据已禁用，不能重复禁用。"), messages(run("disable", "test_bdlogic", disabled)));
    }
}
