/*
 * Drives the save, audit, change-save, confirm-change, delete-history, disable, enable and delete
 * operations on the test_hisnonline entity through HisOpTestData.run. After each step it reads
 * every stored row of one business object and compares single columns as lists of strings. Each
 * test builds its first row with skill, saves it, takes the boid that the save wrote back onto the
 * row, and then reloads by that boid before each later operation.
 */
package kd.hr.hbp.opplugin.web.hismodel;

import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.column;
import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.messages;
import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.rows;
import static kd.hr.hbp.opplugin.web.hismodel.HisOpTestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** History data without effective dates, through HisNonLineTimeTplOp and HisNonLineTimeTplChangeOp. */
class HisNonLineTimeTplOpTest {
    static final String NON_LINE = "test_hisnonline";

    @BeforeEach
    void setUp() {
        // LINE is passed as well because setUp writes configuration only on its first call in the
        // JVM, so only the entity list of the first caller is ever registered.
        HisOpTestData.setUp(HisLineTimeTplOpTest.LINE, NON_LINE, "test_histree", "test_hisbd", "test_hisaudit");
    }

    /**
     * With boId 0 this builds a new business object: a freshly generated id, iscurrentversion true
     * and boid 0, which the save fills in. With a real boId it builds a change draft with id 0
     * that is not current. For example, skill(0, "S-1", 1) gives a generated id, true, 0, "S-1",
     * "S-1", 1.
     */
    static DynamicObject skill(long boId, String number, int grade) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(NON_LINE);
        // as the form gives a new row: its id, and the current-version flag
        row.set("id", boId == 0 ? ORM.create().genLongId(NON_LINE) : 0L);
        row.set("iscurrentversion", boId == 0);
        row.set("boid", boId);
        row.set("number", number);
        row.set("name", number);
        row.set("grade", grade);
        return row;
    }

    /**
     * Uses the operation's collected messages as the failure text, so a rejected operation shows
     * its validation errors.
     */
    private static void ok(OperationResult result) {
        assertTrue(result.isSuccess(), String.valueOf(messages(result)));
    }

    @Test
    void saveChangeConfirmAndDelete() {
        DynamicObject row = skill(0, "S-1", 1);
        ok(run("save", NON_LINE, null, row));
        // The save writes the assigned boid back onto the passed row, and every later query and
        // load keys on it.
        long boId = row.getLong("boid");
        DynamicObject[] rows = rows(NON_LINE, boId, "id");
        // a draft keeps only its current row; the audit makes the first version
        assertEquals(Arrays.asList("true"), column(rows, "iscurrentversion"));
        // loadSingle takes a primary key, so loading by boid finds the current row, whose id
        // equals its boid.
        ok(run("audit", NON_LINE, null, new HRBaseServiceHelper(NON_LINE).loadSingle(boId)));
        rows = rows(NON_LINE, boId, "id");
        assertEquals(Arrays.asList("true", "false"), column(rows, "iscurrentversion"));
        assertEquals(Arrays.asList("", "V0001"), column(rows, "hisversion"));
        assertEquals(Arrays.asList("C", "C"), column(rows, "status"));

        DynamicObject draft = skill(boId, "S-1", 2);
        ok(run("changesave", NON_LINE, null, draft));
        rows = rows(NON_LINE, boId, "id");
        // a temporary version; the current row is marked modified and keeps its values
        assertEquals(Arrays.asList("1", "1", "-3"), column(rows, "datastatus"));
        assertEquals(Arrays.asList("true", "false", "true"), column(rows, "ismodify"));
        assertEquals(Arrays.asList("1", "1", "2"), column(rows, "grade"));
        // Deleting the audited V0001 is rejected with the message that only versions in the
        // temporary-save state may be deleted.
        assertEquals(List.of("只允许删除“暂存”状态的数据版本。"), messages(run("deletehis", NON_LINE, null, rows[1])));

        // The temporary version has the highest id, so it is last. Grade is set to 3 here, not 2,
        // to show that confirmation takes the values of the row passed in.
        DynamicObject stored = new HRBaseServiceHelper(NON_LINE).loadSingle(rows[rows.length - 1].getLong("id"));
        stored.set("grade", 3);
        ok(run("confirmchange", NON_LINE, null, stored));
        rows = rows(NON_LINE, boId, "id");
        // V0001 becomes -2, the temporary row becomes V0002 with status 1, and the current row
        // takes grade 3.
        assertEquals(Arrays.asList("1", "-2", "1"), column(rows, "datastatus"));
        assertEquals(Arrays.asList("", "V0001", "V0002"), column(rows, "hisversion"));
        assertEquals(Arrays.asList("3", "1", "3"), column(rows, "grade"));

        ok(run("disable", NON_LINE, null, new HRBaseServiceHelper(NON_LINE).loadSingle(boId)));
        rows = rows(NON_LINE, boId, "id");
        // disabling and enabling each add a version with the new state
        assertEquals(Arrays.asList("0", "1", "1", "0"), column(rows, "enable"));
        ok(run("enable", NON_LINE, null, new HRBaseServiceHelper(NON_LINE).loadSingle(boId)));
        rows = rows(NON_LINE, boId, "id");
        assertEquals(Arrays.asList("1", "1", "1", "0", "1"), column(rows, "enable"));

        ok(run("delete", NON_LINE, null, new HRBaseServiceHelper(NON_LINE).loadSingle(boId)));
        // Deleting by the current row removes every row with this boid, history versions included.
        assertEquals(0, rows(NON_LINE, boId, "id").length);
    }

    @Test
    void temporaryVersionCanBeDeleted() {
        DynamicObject row = skill(0, "S-2", 1);
        ok(run("save", NON_LINE, null, row));
        long boId = row.getLong("boid");
        ok(run("audit", NON_LINE, null, new HRBaseServiceHelper(NON_LINE).loadSingle(boId)));
        ok(run("changesave", NON_LINE, null, skill(boId, "S-2", 2)));
        DynamicObject[] rows = rows(NON_LINE, boId, "id");
        // rows[2] is the temporary version made by changesave.
        ok(run("deletehis", NON_LINE, null, rows[2]));
        rows = rows(NON_LINE, boId, "id");
        assertEquals(Arrays.asList("1", "1"), column(rows, "datastatus"));
        // Once the temporary version is gone, the current row's ismodify flag is back to false.
        assertEquals(Arrays.asList("false", "false"), column(rows, "ismodify"));
    }
}
