/*
 * Tests the timeline save path of hisVersionChange. It also holds the builders the other test
 * classes reuse to set up stored business objects. An object is first saved effective; then a
 * temporary version is saved with effImmediately false and confirmed by saving that same row
 * effective. The checks cover the cut old version, the version numbers, the current row's
 * write-back and the business and version event rows. A range whose end precedes its start must be
 * refused with an exception.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.LINE;
import static kd.hr.hbp.business.application.impl.newhismodel.HisTestData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisOperateType;

class HisModelControllerLineTest {

    @BeforeEach
    void setUp() {
        HisTestData.setUp();
    }

    /**
     * Leaves effImmediately at its default, which these tests treat as an effective save; saveTemp
     * sets it to false instead. Only the response data is returned, and a refusal arrives as a
     * thrown KDBizException.
     */
    static VersionChangeRespData saveEffective(DynamicObject row) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(LINE);
        param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        param.setHisDyns(new DynamicObject[] {row});
        return HisModelController.getInstance().hisVersionChange(param).getData();
    }

    /** A new business object saved effective from the given day: its boid. */
    static long newPosition(String number, String from) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LINE);
        row.set("number", number);
        row.set("name", number);
        row.set("grade", 1);
        row.set("bsed", date(from));
        row.set("bsled", date("2999-12-31"));
        saveEffective(row);
        // The row never gets a boid set here. Reading it afterwards relies on the controller
        // filling the boid into the row it was given.
        return row.getLong("boid");
    }

    static DynamicObject current(long boId) {
        // Loads by the boid as primary key, which the tests use to fetch an object's current row.
        return new HRBaseServiceHelper(LINE).loadSingle(boId);
    }

    private static List<String> column(DynamicObject[] rows, String field) {
        return Arrays.stream(rows).map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /** A temporary version of the business object from the given day, saved through the controller. */
    static DynamicObject saveTemp(long boId, String from, int grade) {
        DynamicObject temp = BusinessDataServiceHelper.newDynamicObject(LINE);
        temp.set("boid", boId);
        temp.set("number", current(boId).getString("number"));
        temp.set("grade", grade);
        temp.set("bsed", date(from));
        temp.set("bsled", date("2999-12-31"));
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(LINE);
        param.setOperateType(EnumHisOperateType.SAVE_VERSION.getType());
        param.setEffImmediately(false);
        param.setHisDyns(new DynamicObject[] {temp});
        HisModelController.getInstance().hisVersionChange(param);
        return new HRBaseServiceHelper(LINE).loadSingle(temp.getLong("id"));
    }

    /** A business object with versions from 2020-01-01 (grade 1) and from 2023-01-01 (grade 2). */
    static long twoVersions(String number) {
        long boId = newPosition(number, "2020-01-01");
        saveEffective(saveTemp(boId, "2023-01-01", 2));
        return boId;
    }

    @Test
    void temporaryThenEffectiveSaveCutsTheOldVersionNumbersAndWritesBack() {
        long boId = newPosition("P-19", "2020-01-01");
        DynamicObject temp = saveTemp(boId, "2023-01-01", 2);
        // The stored draft carries datastatus "-3", and the current row is flagged ismodify until
        // the draft is confirmed.
        assertEquals("-3", temp.getString("datastatus"));
        assertTrue(current(boId).getBoolean("ismodify"));

        // The reloaded draft row itself is saved effective, which confirms it in place rather than
        // creating another row.
        saveEffective(temp);
        DynamicObject[] rows = HisTestData.rows(LINE, boId);
        assertEquals(3, rows.length);
        // the current row, then the cut old version, then the new one
        assertEquals(Arrays.asList("true", "false", "false"), column(rows, "iscurrentversion"));
        // With the new version starting 2023-01-01, the old version now ends on the day before.
        assertEquals(date("2022-12-31"), rows[1].getDate("bsled"));
        assertEquals(date("2023-01-01"), rows[2].getDate("bsed"));
        assertEquals(Arrays.asList("2", "1"), column(new DynamicObject[] {rows[1], rows[2]}, "datastatus"));
        assertEquals(Arrays.asList("V0001", "V0002"), column(new DynamicObject[] {rows[1], rows[2]}, "hisversion"));
        // The current row copies the new version's grade and start, and sourcevid points at that
        // version's id.
        assertEquals(2, rows[0].getInt("grade"));
        assertEquals(rows[2].getLong("id"), rows[0].getLong("sourcevid"));
        assertEquals(date("2023-01-01"), rows[0].getDate("bsed"));

        // one business event per effective save, and version events for the versions touched
        DynamicObject[] busi = HisTestData.busiEvents(boId);
        assertEquals(2, busi.length);
        assertTrue(new HRBaseServiceHelper(HisTestData.EVENT).isExists(new QFilter("id", "=", busi[1].getLong("event"))));
        assertTrue(new HRBaseServiceHelper(HisTestData.VERSION_EVENT).isExists(
                new QFilter("busievent", "=", busi[1].getLong("id")), new QFilter("vid", "=", rows[1].getLong("id"))));
    }

    @Test
    void rangeEndingBeforeItStartsIsRefused() {
        // Ends one day before it starts. No boid or grade is set, because the range check refuses
        // the row before any of that matters.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LINE);
        row.set("number", "P-19E");
        row.set("bsed", date("2021-05-01"));
        row.set("bsled", date("2021-04-30"));
        KDBizException e = assertThrows(KDBizException.class, () -> saveEffective(row));
        // This message has no trailing full stop, unlike the preview's response message.
        assertEquals("生效时间不能大于失效时间", e.getMessage());
    }
}
