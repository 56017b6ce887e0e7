/*
 * Exercises the formula calculation service and its helpers. The main tests fill a CalAllParamVO
 * with formulas, custom functions, grade tables, result items and per-person input rows, then call
 * the singleton DefaultHRMPCalcService.calc with the ids of the rows to compute. Results come back
 * keyed by row id, and each item's value is read from that row's sum result map under the item's
 * unique code. The other tests drive DataGradeVO lookups directly, from a bundled resource or from
 * inline JSON, and check that FormulaParse returns an object array stored for one section.
 */
package kd.hr.hbp.business.service.formula.cal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.service.formula.FormulaFixture;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

class FormulaCalcTest {
    /**
     * Reads a classpath resource, resolved against this class, as UTF-8 text, and
     * try-with-resources closes the stream even when reading fails. A missing resource gives a
     * null stream, so readAllBytes would throw a NullPointerException.
     */
    static String resource(String name) throws IOException {
        try (InputStream in = FormulaCalcTest.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds one input row with the two fields the formulas read. The values are parsed from
     * decimal text, so they keep the scale of that text: "500" gives 500 with scale 0.
     */
    static Map<String, Object> row(String base, String bonus) {
        Map<String, Object> row = new HashMap<>();
        row.put("SI_base", new BigDecimal(base));
        row.put("SI_bonus", new BigDecimal(bonus));
        return row;
    }

    @Test
    void compilesAParsedFormulaAndRunsItOverRows() throws Exception {
        // One parameter object carries every input of a calculation run: formulas, functions,
        // grade tables, item definitions and the rows.
        CalAllParamVO param = new CalAllParamVO();
        FormulaVO formula = new FormulaVO();
        formula.setId(11L);
        formula.setName("pay formula");
        // The executable code is taken from the executeexp field of the parsed fixture, so the
        // test runs what the parser produces.
        formula.setExecuteCode(FormulaFixture.parse(FormulaFixture.PAY_FORMULA).getString("executeexp"));
        param.setFormulaVOList(List.of(formula));
        FunctionVO max = new FunctionVO();
        max.setName("MAXN");
        max.setExecuteCode(FormulaFixture.MAX_SOURCE);
        param.setFunctionVOList(List.of(max));
        // The map key and the code passed to getDataGradeVO are the same text, DG_grade.
        param.getDataGradeVOMap().put("DG_grade", DataGradeVO.getDataGradeVO("DG_grade", resource("/formula/grade.json")));
        // SI_pay is the result item. Its NUM type with scale 2 is why the expected values carry
        // two decimals. BigDecimal.equals also compares scale, so 501 must be written as 501.00.
        CalItemVO pay = new CalItemVO();
        pay.setUniqueCode("SI_pay");
        pay.setDataType(DataTypeEnum.NUM);
        pay.setScale(2);
        param.getUniqueCodeCalItemMap().put("SI_pay", pay);
        param.getParamIdToParamMap().put("p1", row("500", "300"));
        param.getParamIdToParamMap().put("p2", row("50", "3"));
        param.getParamIdToParamMap().put("p3", row("2000", "100"));

        // The list names which rows of the param map are calculated, and the result map is keyed
        // by those same ids.
        Map<String, CalResultDetailVO> result = DefaultHRMPCalcService.getInstance().calc(param, List.of("p1", "p2", "p3"));

        // p1: max(500, 300) + grade 1; p2: the loop lifts bonus to 10, times 2; p3: 2000 + grade 2
        assertEquals(new BigDecimal("501.00"), result.get("p1").getSumResultMap().get("SI_pay").getCalResultValue());
        assertEquals(new BigDecimal("20.00"), result.get("p2").getSumResultMap().get("SI_pay").getCalResultValue());
        assertEquals(new BigDecimal("2002.00"), result.get("p3").getSumResultMap().get("SI_pay").getCalResultValue());
    }

    @Test
    void anEmptyStoredCustomItemValueCountsAsZero() throws Exception {
        CalAllParamVO param = new CalAllParamVO();
        FormulaVO formula = new FormulaVO();
        formula.setId(12L);
        // SI[extra] is in neither input row. It is supplied once, for every row, through the
        // custom item map below.
        formula.setExecuteCode(FormulaFixture.parse("RESULT = SI[extra] + SI[base]").getString("executeexp"));
        param.setFormulaVOList(List.of(formula));
        // a value read from storage is an equal but distinct empty text
        param.getCustomCalItemMap().put("SI_extra", new String(new char[0]));
        // No scale is set on SI_pay here, so the expected value has scale 0. The empty extra
        // counts as 0, and 0 + 500 gives 500.
        CalItemVO pay = new CalItemVO();
        pay.setUniqueCode("SI_pay");
        pay.setDataType(DataTypeEnum.NUM);
        param.getUniqueCodeCalItemMap().put("SI_pay", pay);
        param.getParamIdToParamMap().put("p1", row("500", "300"));

        Map<String, CalResultDetailVO> result = DefaultHRMPCalcService.getInstance().calc(param, List.of("p1"));

        assertEquals(new BigDecimal("500"), result.get("p1").getSumResultMap().get("SI_pay").getCalResultValue());
    }

    @Test
    void dataGradeReturnsTheMatchingRowOrTheDefault() throws Exception {
        // The expected values follow from the contents of grade2.json. 1500 with A and 5 with B
        // each match a row, while 5 with A matches none and gets the default 0.
        DataGradeVO grade = DataGradeVO.getDataGradeVO("DG_grade2", resource("/formula/grade2.json"));
        assertEquals(new BigDecimal(3), grade.getDataGradeResult("level", new BigDecimal(1500), "A"));
        assertEquals(new BigDecimal(4), grade.getDataGradeResult("level", new BigDecimal(5), "B"));
        assertEquals(new BigDecimal(0), grade.getDataGradeResult("level", new BigDecimal(5), "A"));
    }

    @Test
    void dataGradeWithTooFewInputsGivesTheDefault() throws Exception {
        DataGradeVO grade = DataGradeVO.getDataGradeVO("DG_grade2", resource("/formula/grade2.json"));
        // Only one condition value is passed where the other calls pass two. The result is the
        // default 0, not an exception.
        assertEquals(new BigDecimal(0), grade.getDataGradeResult("level", new BigDecimal(1500)));
    }

    @Test
    void dataGradeInListMatchesTheNumberAtTheHeadPrecision() {
        // The inline table has one numeric condition, amount, at precision 2 and one result
        // column, level. It has a single row whose condition is "in" the list "5,6" with result 1,
        // and a shown default of 0.
        DataGradeVO grade = DataGradeVO.getDataGradeVO("DG_in", "{\"head\": {\"condition\": [{\"id\": 1, \"name\": \"amount\","
            + " \"propsName\": \"number\", \"precision\": 2}], \"result\": [{\"id\": 2, \"name\": \"level\", \"propsName\": \"number\","
            + " \"precision\": 0}]}, \"value\": [{\"row\": 0, \"condition\": [{\"id\": 1, \"compare\": \"or\", \"propsName\": \"number\","
            + " \"value\": [{\"key\": \"in\", \"value\": \"5,6\"}]}], \"result\": [{\"id\": 2, \"propsName\": \"number\", \"value\": \"1\"}]}],"
            + " \"defValue\": {\"show\": true, \"defaultValue\": [{\"id\": 2, \"propsName\": \"number\", \"value\": \"0\"}]}}");
        // 5 is compared with the list entries at the head's precision, so it matches the 5 in
        // "5,6" and yields 1. 7 is in no row and yields the default 0.
        assertEquals(new BigDecimal(1), grade.getDataGradeResult("level", new BigDecimal(5)));
        assertEquals(new BigDecimal(0), grade.getDataGradeResult("level", new BigDecimal(7)));
    }

    @Test
    void sectionObjectArrayIsReturnedAsGiven() {
        // With section mode on, each result item maps to its list of section keys. Values are then
        // stored per section key and field name.
        FormulaParse parse = new FormulaParse();
        parse.setSection(true);
        Map<String, List<String>> sections = new HashMap<>();
        sections.put("SI_pay", List.of("1@15", "16@30"));
        parse.setItemSectionMap(sections);
        Map<String, Map<String, Object>> sectionParams = new HashMap<>();
        sectionParams.put("1@15", new HashMap<>(Map.of("SI_list", new Object[] {1, "x"})));
        parse.setSectionParamMap(sectionParams);
        // assertArrayEquals compares element by element, so it passes whether the returned array
        // is the stored one or a copy with the same contents.
        assertArrayEquals(new Object[] {1, "x"}, parse.getFieldValueAsObjectArray("SI_list", "1@15", "SI_pay"));
    }
}
