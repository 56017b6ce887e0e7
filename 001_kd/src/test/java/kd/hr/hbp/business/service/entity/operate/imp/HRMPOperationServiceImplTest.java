/*
 * Runs save, audit, unaudit, enable, addNew and modify through HRMPOperationServiceImpl and the
 * admin-org and project-team facades, reloading the row after each call to check what was stored.
 * localInvokeOperation returns an OperationResult, while invokeOperation returns text carrying the
 * row id and a success flag. The last test shows what happens to a business error raised while an
 * operation is set up. Without options it comes back as a failed result, but it is thrown when the
 * option variable WF is "true".
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The in-process operation runner and the admin-org and project-team facades. */
class HRMPOperationServiceImplTest {

    /**
     * Saves a new row with enable "0" through the local save with no options, failing the test
     * with the result message if that save fails. The returned object then carries the stored
     * primary key.
     */
    private static DynamicObject stored(String entity, String number) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("number", number);
        row.set("enable", "0");
        OperationResult saved = new HRMPOperationServiceImpl(entity).localInvokeOperation("save", new DynamicObject[] {row}, null);
        assertTrue(saved.isSuccess(), saved.getMessage());
        return row;
    }

    /**
     * Each check reloads by primary key, so it sees the stored state and not the in-memory object.
     */
    private static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    void runsOperationsOnStoredRows() {
        DynamicObject team = stored("haos_projectteam", "T-1");
        assertEquals("T-1", load("haos_projectteam", team.getPkValue()).getString("number"));

        OperationResult audit = new HRMPOperationServiceImpl("haos_projectteam")
            .localInvokeOperation("audit", new DynamicObject[] {load("haos_projectteam", team.getPkValue())}, OperateOption.create());
        assertTrue(audit.isSuccess());
        // Audit leaves status "C"; unaudit below puts it back to "A".
        assertEquals("C", load("haos_projectteam", team.getPkValue()).getString("status"));
        // An empty array still counts as a successful audit.
        assertTrue(new HRMPOperationServiceImpl("haos_projectteam").localInvokeOperation("audit", new DynamicObject[0], null).isSuccess());

        String unaudited = new HRMPOperationServiceImpl("haos_projectteam")
            .invokeOperation("unaudit", new DynamicObject[] {load("haos_projectteam", team.getPkValue())}, null);
        assertTrue(unaudited.contains(String.valueOf(team.getPkValue())) && unaudited.contains("\"success\":true"), unaudited);
        assertEquals("A", load("haos_projectteam", team.getPkValue()).getString("status"));
    }

    @Test
    void facadesRunOnTheEntitiesTheyName() {
        // The facade is named with the bill entity, the change-bill entity and "adminorg". Here
        // enable acts on a haos_adminorghr row, addNew saves the bill, and modify saves the change
        // bill with billstatus "B".
        HRMPAdminOrgOpInnerService orgFacade = new HRMPAdminOrgOpInnerService("hbos_adminorgbill", "hbos_orgchangebill", "adminorg");
        DynamicObject org = stored("haos_adminorghr", "O-1");
        OperationResult enabled = orgFacade.enable(new DynamicObject[] {load("haos_adminorghr", org.getPkValue())});
        assertTrue(enabled.isSuccess(), enabled.getMessage());
        assertEquals("1", load("haos_adminorghr", org.getPkValue()).getString("enable"));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("hbos_adminorgbill");
        bill.set("number", "O-2");
        OperationResult added = orgFacade.addNew(new DynamicObject[] {bill});
        assertTrue(added.isSuccess(), added.getMessage());
        assertEquals("O-2", load("hbos_adminorgbill", bill.getPkValue()).getString("number"));
        DynamicObject orgChange = BusinessDataServiceHelper.newDynamicObject("hbos_orgchangebill");
        orgChange.set("adminorg", load("haos_adminorghr", org.getPkValue()));
        OperationResult orgModified = orgFacade.modify(new DynamicObject[] {orgChange});
        assertTrue(orgModified.isSuccess(), orgModified.getMessage());
        assertEquals("B", load("hbos_orgchangebill", orgChange.getPkValue()).getString("billstatus"));

        // A change bill names its team through "adminorg": the team is the row that is enabled.
        DynamicObject team = stored("haos_projectteam", "T-2");
        DynamicObject change = BusinessDataServiceHelper.newDynamicObject("haos_projteammod");
        change.set("number", "T-2");
        change.set("adminorg", load("haos_projectteam", team.getPkValue()));
        HRMPProjectTeamOpInnerService teamFacade = new HRMPProjectTeamOpInnerService("haos_projteammod", "haos_projteammod", "projectteam");
        OperationResult modified = teamFacade.modify(new DynamicObject[] {change});
        assertTrue(modified.isSuccess(), modified.getMessage());
        // The change bill refers to the team through its adminorg field, so the team's number is
        // read through that reference.
        assertEquals("T-2", load("haos_projteammod", change.getPkValue()).getString("adminorg.number"));
        // enable is given the change bill, yet the row expected to become enabled is the team it
        // refers to.
        OperationResult teamEnabled = teamFacade.enable(new DynamicObject[] {change});
        assertTrue(teamEnabled.isSuccess(), teamEnabled.getMessage());
        assertEquals("1", load("haos_projectteam", team.getPkValue()).getString("enable"));
    }

    @Test
    void businessErrorIsResultWithoutOptionAndThrownForWorkflow() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("test_teamsource");
        HRMPOperationServiceImpl service = new HRMPOperationServiceImpl("test_teamsource");

        OperationResult result = service.localInvokeOperation("save", new DynamicObject[] {row}, null);
        assertFalse(result.isSuccess());
        // The expected message has the form RefusingPlugIn builds from the entity name.
        assertEquals("refused: test_teamsource", result.getMessage());

        OperateOption workflow = OperateOption.create();
        workflow.setVariableValue("WF", "true");
        assertThrows(KDBizException.class, () -> service.localInvokeOperation("save", new DynamicObject[] {row}, workflow));
    }
}
