/*
 * Checks static helpers of the common module, each test standing alone: date parsing, formatting
 * and day counts, report date values in a given time zone, subtraction, intersection and union of
 * time periods, generated serial numbers, text-to-boolean conversion and combo display text,
 * Conditional boolean chains, and cloning of HRComplexObjContext. The period helper builds every
 * TimePeriod from yyyy-MM-dd text, so expected and actual periods are compared by their start and
 * end dates.
 */
package kd.hr.hbp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.paging.Partition;
import kd.hr.hbp.common.model.report.DateTransUtils;
import kd.hr.hbp.common.util.time.TimePeriod;
import kd.hr.hbp.common.util.time.TimePeriodCalcUtils;

class CommonHelpersTest {

    /**
     * Expected periods are new objects built here, so the equality checks below pass only if
     * TimePeriod compares by start and end time rather than by identity.
     */
    private static TimePeriod period(String start, String end) {
        TimePeriod p = new TimePeriod();
        p.setStartTime(DateUtils.stringToDate(start));
        p.setEndTime(DateUtils.stringToDate(end));
        return p;
    }

    @Test
    void datesParseInSeveralFormsAndCountDays() throws ParseException {
        Date d = DateUtils.parseDate("2024-03-05");
        assertEquals(d, DateUtils.parseDate("20240305"));
        assertEquals("2024-03-05", DateUtils.dateToString(DateUtils.parseDate("2024/3/5"), DatePattern.YYYY_MM_DD));
        // 2024 is a leap year, so 28 February to 4 March counts 29 February, 1, 2, 3 and 4 March,
        // giving 5 days.
        assertEquals(5, DateUtils.getIntervalDays("2024-02-28", "2024-03-04"));
        // Seven digits fit neither the dashed, slashed nor eight-digit compact form, so parsing
        // must fail rather than guess a date.
        assertThrows(ParseException.class, () -> DateUtils.parseDate("2024035"));
        // isDate is given pattern text here, not a date; the yyyy-MM-dd pattern is expected to be
        // accepted and dd.MM rejected.
        assertTrue(DateUtils.isDate("yyyy-MM-dd"));
        assertFalse(DateUtils.isDate("dd.MM"));
    }

    @Test
    void reportDateValuesUseTheGivenTimeZone() {
        // 2023-12-31 23:30 in Shanghai is 2023-12-31 15:30 UTC; in Tokyo it is already 2024-01-01.
        Date date = new Date(1704036600000L);
        TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
        assertEquals(2024, DateTransUtils.transferDateToDbVal(date, "sn_year", tokyo));
        assertEquals(1, DateTransUtils.transferDateToDbVal(date, "sn_month", tokyo));
        assertEquals(1, DateTransUtils.transferDateToDbVal(date, "sn_day", tokyo));
        // The year-quarter value joins year and quarter with a dash and no padding; the Tokyo date
        // falls in January, which is quarter 1.
        assertEquals("2024-1", DateTransUtils.transferDateToDbVal(date, "sn_year_quarter", tokyo));
        assertEquals(2023, DateTransUtils.transferDateToDbVal(date, "sn_year", TimeZone.getTimeZone("UTC")));
    }

    @Test
    void periodsSubtractIntersectAndUnion() {
        TimePeriod year = period("2024-01-01", "2024-12-31");
        List<TimePeriod> rest = TimePeriodCalcUtils.getTimePeriodSubtract(year, period("2024-03-01", "2024-05-31"));
        // The remaining pieces end and start on the removed period's own boundary dates (1 March,
        // 31 May) instead of being shifted by a day.
        assertEquals(List.of(period("2024-01-01", "2024-03-01"), period("2024-05-31", "2024-12-31")), rest);
        assertEquals(period("2024-06-01", "2024-12-31"),
            TimePeriodCalcUtils.getTimePeriodIntersection(year, period("2024-06-01", "2025-02-01")));
        // The second period starts after the year ends, so there is no overlap and the result is
        // null rather than an empty period.
        assertNull(TimePeriodCalcUtils.getTimePeriodIntersection(year, period("2025-01-02", "2025-02-01")));
        // The input is out of order; January–March and February–April overlap and merge into
        // January–April, while May–June stays apart, and the result comes back sorted by start.
        List<TimePeriod> union = TimePeriodCalcUtils.unionTimePeriod(new ArrayList<>(List.of(
            period("2024-05-01", "2024-06-01"), period("2024-01-01", "2024-03-01"), period("2024-02-01", "2024-04-01"))));
        assertEquals(List.of(period("2024-01-01", "2024-04-01"), period("2024-05-01", "2024-06-01")), union);
    }

    @Test
    void numbersStayNewAcrossCalls() {
        Date day = DateUtils.stringToDate("2024-01-05");
        Set<String> seen = new HashSet<>();
        // Fifty calls for the same day and prefix must all match prefix, yyyyMMdd date and five
        // digits, and Set.add returning false would expose a repeat.
        for (int i = 0; i < 50; i++) {
            String n = NumberGenerater.getInstance().generaterNextNumber(day, "NG");
            assertTrue(n.matches("NG20240105\\d{5}"), n);
            assertTrue(seen.add(n), n);
        }
    }

    @Test
    void textToBooleanAndComboDisplay() {
        // Numeric text is read by sign: "2" gives true and "-3" gives false even though the
        // default given is true.
        assertEquals(Boolean.TRUE, HRObjectUtils.stringToBoolean("2", null));
        assertEquals(Boolean.FALSE, HRObjectUtils.stringToBoolean("-3", Boolean.TRUE));
        assertEquals(Boolean.TRUE, HRObjectUtils.stringToBoolean("TRUE", Boolean.FALSE));
        // Unrecognised text returns the default, so "yes" gives true with a true default and null
        // with a null default.
        assertEquals(Boolean.TRUE, HRObjectUtils.stringToBoolean("yes", Boolean.TRUE));
        assertNull(HRObjectUtils.stringToBoolean("yes", null));

        DynamicObject emp = BusinessDataServiceHelper.newDynamicObject("test_emp");
        emp.set("status", "0");
        // A stored combo value is shown as its label; a value with no defined item, such as "9",
        // is shown as the raw value.
        assertEquals("Left", HRBaseUtils.getComboFieldDisplayValue(emp, "status"));
        emp.set("status", "9");
        assertEquals("9", HRBaseUtils.getComboFieldDisplayValue(emp, "status"));
    }

    @Test
    void conditionalChainsLeftToRightAndRunsEachSupplierOnce() {
        AtomicInteger calls = new AtomicInteger();
        Conditional t = Conditional.getNew(() -> { calls.incrementAndGet(); return true; });
        assertTrue(t.and(() -> { calls.incrementAndGet(); return true; }).and(() -> { calls.incrementAndGet(); return true; }).getValue());
        // Three increments mean the starting supplier and both chained ones each ran exactly once.
        assertEquals(3, calls.get());
        assertFalse(Conditional.getNew(() -> true).and(() -> true).notAll().getValue());
        // Traced in order: false or true gives true, then and false gives false.
        assertFalse(Conditional.getNew(() -> false).or(() -> true).and(() -> false).getValue());
        assertTrue(Conditional.getNew(() -> false).not().getValue());
    }

    @Test
    void complexObjContextCloneHasPartitionsOfItsOwn() throws CloneNotSupportedException {
        HRComplexObjContext source = new HRComplexObjContext();
        source.addPartitions(List.of(new Partition("hrpi_person", "p", 0, 500)));
        HRComplexObjContext clone = source.clone();
        // The added partition differs from the first only in its third argument; the source must
        // still hold one partition, so the clone may not share its partition list.
        clone.addPartitions(List.of(new Partition("hrpi_person", "p", 500, 500)));
        assertEquals(1, source.getPartitions().size());
        assertEquals(2, clone.getPartitions().size());
    }
}
