/*
 * Checks the upgrade that compares each preset row of a base-data table with standard data stored
 * as JSON and writes the outcome to FORISTATUS. tables() builds the level table on the "hr" route,
 * along with its multilingual (_L) and multi-basedata (_teams) tables, and stores the standard
 * data under id 700 on the "hmp" route. upgrade("hr", id) reads the standard data stored under
 * that id and returns a log. Each test then reads FORISTATUS back through status(). The grade test
 * builds its own tables and stores id 702, and id 701 is never stored.
 */
package kd.hr.hbp.business.service.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;

/** The preset base-data upgrade marks each preset row as differing ('1') or matching ('0') its standard row. */
class BaseDataOriStatusUpgradeServiceTest {

    private static final DBRoute HR = DBRoute.of("hr");

    @BeforeAll
    static void tables() {
        // FORISTATUS defaults to '-', so a row the upgrade leaves alone still reads '-'
        // afterwards, such as the non-preset row 4 or row 5 with no standard row.
        DB.execute(HR, "CREATE TABLE test_t_level (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(20), FNAME VARCHAR(20), "
            + "FORISTATUS VARCHAR(1) DEFAULT '-', FISSYSPRESET VARCHAR(1))");
        // Row 1's base FNAME is 'x', but its zh_CN name is 'Low', the standard value, so row 1
        // only counts as matching if the zh_CN name is what gets compared.
        DB.execute(HR, "CREATE TABLE test_t_level_L (FPKID BIGINT, FID BIGINT, FLOCALEID VARCHAR(10), FNAME VARCHAR(20))");
        DB.execute(HR, "CREATE TABLE test_t_level_teams (FPKID BIGINT, FID BIGINT, FBASEDATAID BIGINT)");
        String[] rows = {"1,'L1','x','1'", "2,'L2','Higher','1'", "3,'L3','Mid','1'", "4,'L4','Low','0'", "5,'L5','Extra','1'"};
        for (String r : rows) {
            DB.execute(HR, "INSERT INTO test_t_level (FID, FNUMBER, FNAME, FISSYSPRESET) VALUES (" + r + ")");
        }
        DB.execute(HR, "INSERT INTO test_t_level_L VALUES (1, 1, 'zh_CN', 'Low'), (2, 1, 'en_US', 'Lo')");
        // Row 1 stores ids 11 and 10 while the standard data lists "10,11", so order must not
        // matter; row 3 stores id 12 and has no standard entry at all.
        DB.execute(HR, "INSERT INTO test_t_level_teams VALUES (1, 1, 11), (2, 1, 10), (3, 3, 12)");
        // DATALIST values follow TABLE_FIELDS in order; the table named in MUL_TABLE_DATA also
        // keys a map from FID to its comma-separated FBASEDATAID values.
        String json = "[{\"TABLE_NAME\":\"test_t_level\",\"TABLE_FIELDS\":\"FID,FNUMBER,FNAME\","
            + "\"DATALIST\":[\"1,L1,Low\",\"2,L2,High\",\"3,L3,Mid\",\"4,L4,Low\"],\"MULLANG_TABLE_FIELDS\":\"FNAME\","
            + "\"MUL_TABLE_DATA\":[\"test_t_level_teams\"],\"test_t_level_teams\":{\"1\":\"10,11\"}}]";
        DB.execute(DBRoute.of("hmp"), "INSERT INTO T_HBSS_ORIUPCOMPDATA VALUES (?, ?)", new Object[] {700L, json});
    }

    private static String status(long id) {
        return DB.query(HR, "SELECT FORISTATUS FROM test_t_level WHERE FID = ?", new Object[] {id},
            rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void presetRowsAreMarkedAgainstStandardData() {
        String log = new BaseDataOriStatusUpgradeService().upgrade("hr", 700L);

        // 1: the zh_CN name and the multi-basedata ids (in any order) match; 2: name differs;
        // 3: stored multi-basedata that the standard data lacks; 4: not preset; 5: no standard row.
        assertEquals("0", status(1));
        assertEquals("1", status(2));
        assertEquals("1", status(3));
        assertEquals("-", status(4));
        assertEquals("-", status(5));
        assertTrue(log.contains("foristatus->0") && log.contains("[1]"), log);
    }

    @Test
    void tableWithoutPresetRowsIsLeftAlone() {
        DB.execute(HR, "CREATE TABLE test_t_grade (FID BIGINT PRIMARY KEY, FNAME VARCHAR(20), "
            + "FORISTATUS VARCHAR(1) DEFAULT '-', FISSYSPRESET VARCHAR(1))");
        DB.execute(HR, "CREATE TABLE test_t_grade_L (FPKID BIGINT, FID BIGINT, FLOCALEID VARCHAR(10), FNAME VARCHAR(20))");
        DB.execute(HR, "CREATE TABLE test_t_grade_teams (FPKID BIGINT, FID BIGINT, FBASEDATAID BIGINT)");
        DB.execute(HR, "INSERT INTO test_t_grade (FID, FNAME, FISSYSPRESET) VALUES (1, 'G1', '0')");
        String json = "[{\"TABLE_NAME\":\"test_t_grade\",\"TABLE_FIELDS\":\"FID,FNAME\",\"DATALIST\":[\"1,G1\"],"
            + "\"MULLANG_TABLE_FIELDS\":\"FNAME\",\"MUL_TABLE_DATA\":[\"test_t_grade_teams\"]}]";
        DB.execute(DBRoute.of("hmp"), "INSERT INTO T_HBSS_ORIUPCOMPDATA VALUES (?, ?)", new Object[] {702L, json});

        // An empty log is expected because the only row in the table is not preset.
        assertEquals("", new BaseDataOriStatusUpgradeService().upgrade("hr", 702L));
    }

    @Test
    void missingStandardDataIsRefused() {
        assertThrows(KDBizException.class, () -> new BaseDataOriStatusUpgradeService().upgrade("hr", 701L));
    }
}
