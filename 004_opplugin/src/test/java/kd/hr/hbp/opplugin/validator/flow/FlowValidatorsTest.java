/*
 * Checks the flow structure validators by saving flow and job settings through the platform save
 * operation and comparing the refusal messages. flow builds a flow header with one hrflowentry row
 * per node, numbering rows from 1 and putting the referenced job or sub-flow into a field chosen
 * by entity and node type; job builds a job setting with one jobaction row per action type. Each
 * test saves through save and reads the flattened messages from errors.
 */
package kd.hr.hbp.opplugin.validator.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The flow structure checks, run by the operation "save" of entities that name them. */
class FlowValidatorsTest {

    /**
     * Runs save on a single row with default options and returns the result; a refusal is reported
     * in the result, not thrown.
     */
    private static OperationResult save(String entity, DynamicObject dy) {
        return OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {dy}, OperateOption.create());
    }

    /**
     * Flattens every validate result into its messages in order, so tests can compare exact lists.
     */
    private static List<String> errors(OperationResult r) {
        return r.getValidateResult().getValidateErrors().stream().flatMap(v -> v.getAllErrorInfo().stream())
            .map(e -> e.getMessage()).collect(Collectors.toList());
    }

    /** nodes: {type, entryboid, predecessors, referenced row or null} */
    private static DynamicObject flow(String entity, String name, Object[][] nodes) {
        // Creates an unsaved, empty row of the given entity.
        DynamicObject flow = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        flow.set("name", name);
        // seq counts from 1 in array order, matching the row numbers in messages such as the one
        // for row 2.
        int seq = 1;
        for (Object[] n : nodes) {
            DynamicObject row = flow.getDynamicObjectCollection("hrflowentry").addNew();
            row.set("seq", seq++);
            row.set("type", n[0]);
            row.set("entryboid", n[1]);
            // Predecessors are entryboid values joined by semicolons, as in "1;4"; an empty string
            // means none.
            row.set("frontnodeentryids", n[2]);
            if (n[3] != null) {
                // Entity keys ending in ins use jobins and jobflowins, the others job and jobflow;
                // any type other than job goes to the sub-flow field, so a jobflow node of
                // hbptest_vflowins sets jobflowins.
                row.set(entity.endsWith("ins") ? ("job".equals(n[0]) ? "jobins" : "jobflowins")
                    : ("job".equals(n[0]) ? "job" : "jobflow"), n[3]);
            }
        }
        return flow;
    }

    private static DynamicObject job(String name, String... actionTypes) {
        DynamicObject job = new HRBaseServiceHelper("hbptest_vjob").generateEmptyDynamicObject();
        job.set("name", name);
        for (String t : actionTypes) {
            job.getDynamicObjectCollection("jobaction").addNew().set("actiontype", t);
        }
        return job;
    }

    @Test
    void wellFormedFlowIsSavedAndTwoStartsOrAMissingPredecessorAreRefused() {
        DynamicObject job = job("Job", "execute");
        // The job is stored first so that flow nodes reference a saved job.
        new HRBaseServiceHelper("hbptest_vjob").saveOne(job);
        OperationResult ok = save("hbptest_vflow", flow("hbptest_vflow", "Good",
            new Object[][] {{"start", 1L, "", null}, {"job", 2L, "1", job}, {"end", 3L, "2", null}}));
        assertTrue(ok.isSuccess(), String.valueOf(errors(ok)));

        // Two start nodes produce exactly one message, not one per start.
        OperationResult twoStarts = save("hbptest_vflow", flow("hbptest_vflow", "Two starts", new Object[][] {
            {"start", 1L, "", null}, {"start", 4L, "", null}, {"job", 2L, "1;4", job}, {"end", 3L, "2", null}}));
        assertFalse(twoStarts.isSuccess());
        assertEquals(List.of("类型为[Start]的节点只能存在一个"), errors(twoStarts));

        // The job node has no predecessor and the end follows the start directly; the test expects
        // the empty-predecessor message for row 2, a row-3 message naming Job, and nothing saved.
        OperationResult noPre = save("hbptest_vflow", flow("hbptest_vflow", "Dangling",
            new Object[][] {{"start", 1L, "", null}, {"job", 2L, "", job}, {"end", 3L, "1", null}}));
        List<String> msgs = errors(noPre);
        assertTrue(msgs.contains("第[2]行[Predecessors]不能为空"), String.valueOf(msgs));
        assertTrue(msgs.stream().anyMatch(m -> m.startsWith("第[3]行[End]") && m.contains("[Job]")), String.valueOf(msgs));
        assertTrue(noPre.getSuccessPkIds().isEmpty());
    }

    @Test
    void subFlowCycleBackToTheSavedFlowIsRefused() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbptest_vflow");
        DynamicObject outer = flow("hbptest_vflow", "Outer", new Object[][] {{"start", 1L, "", null}, {"end", 2L, "1", null}});
        assertTrue(save("hbptest_vflow", outer).isSuccess());
        outer = helper.loadSingle(outer.getPkValue());
        // boid is set to the row's own id and written with saveOne, outside the save operation and
        // its validators.
        outer.set("boid", outer.getLong("id"));
        helper.saveOne(outer);
        DynamicObject inner = flow("hbptest_vflow", "Inner",
            new Object[][] {{"start", 1L, "", null}, {"jobflow", 2L, "1", outer}, {"end", 3L, "2", null}});
        assertTrue(save("hbptest_vflow", inner).isSuccess());

        // Outer's nodes are replaced by start, a sub-flow node for Inner and end; since Inner
        // already contains Outer, saving closes the cycle Outer→Inner→Outer.
        DynamicObject changed = helper.loadSingle(outer.getPkValue());
        changed.getDynamicObjectCollection("hrflowentry").clear();
        DynamicObject again = flow("hbptest_vflow", "x",
            new Object[][] {{"start", 1L, "", null}, {"jobflow", 5L, "1", inner}, {"end", 2L, "5", null}});
        // Rows are moved from a scratch flow into changed because flow only builds whole new
        // headers.
        for (DynamicObject row : again.getDynamicObjectCollection("hrflowentry")) {
            changed.getDynamicObjectCollection("hrflowentry").add(row);
        }
        OperationResult r = save("hbptest_vflow", changed);

        assertFalse(r.isSuccess());
        assertEquals(List.of("[]第[2]行[Sub-flow]节点[Inner]存在循环依赖到当前修改的[Validated flow setting]数据,请检查"),
            errors(r));
    }

    @Test
    void flowInstanceWithoutEndIsRefused() {
        // No end node and a sub-flow node with no reference: both the missing-end and the
        // empty-Sub-flow messages are expected.
        OperationResult r = save("hbptest_vflowins", flow("hbptest_vflowins", "Ins",
            new Object[][] {{"start", 1L, "", null}, {"jobflow", 2L, "1", null}}));
        List<String> msgs = errors(r);
        assertTrue(msgs.contains("必须有一个类型为[End]的节点"), String.valueOf(msgs));
        assertTrue(msgs.contains("第[2]行[Sub-flow]不能为空"), String.valueOf(msgs));
    }

    @Test
    void jobSettingNeedsExactlyOneExecuteAction() {
        // Execute plus reset passes; without execute there is one message; with each type twice
        // there is one message per repeated type, execute first, then reset.
        assertTrue(save("hbptest_vjob", job("One", "execute", "reset")).isSuccess());
        assertEquals(List.of("必须有一个[Action type]为[Execute]的节点"), errors(save("hbptest_vjob", job("None", "reset"))));
        assertEquals(List.of("[Action type]为[Execute]的节点只能存在一个", "[Action type]为[Reset]的节点只能存在一个"),
            errors(save("hbptest_vjob", job("Many", "execute", "execute", "reset", "reset"))));
    }
}
