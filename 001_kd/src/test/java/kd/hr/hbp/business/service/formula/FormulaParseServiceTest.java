/*
 * Parses formulas through FormulaFixture.parse and checks the generated Java in executeexp, the
 * fields derived along the way, and that the source compiles together with the MAXN function. The
 * refusal tests expect a KDBizException whose message gives the line and column of the fault.
 */
package kd.hr.hbp.business.service.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.cal.FormulaAnalysis;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

class FormulaParseServiceTest {
    /**
     * Wraps the generated source with the same id, 11, and name the formula was parsed under, as
     * input for compiling.
     */
    static FormulaVO formulaVO(DynamicObject parsed) {
        FormulaVO vo = new FormulaVO();
        vo.setId(11L);
        vo.setName("pay formula");
        vo.setExecuteCode(parsed.getString("executeexp"));
        return vo;
    }

    static FunctionVO maxFunction() {
        FunctionVO fn = new FunctionVO();
        fn.setName("MAXN");
        fn.setExecuteCode(FormulaFixture.MAX_SOURCE);
        return fn;
    }

    @Test
    void parsesConditionsLoopsFunctionsAndDataGradesIntoJavaThatCompiles() throws Exception {
        DynamicObject parsed = FormulaFixture.parse(FormulaFixture.PAY_FORMULA);

        String java = parsed.getString("executeexp");
        // Comparisons become gt and lt calls on the item value, turned into a BigDecimal through
        // its string form.
        assertTrue(java.contains("if(gt(new BigDecimal(String.valueOf(SI_base))"), java);
        assertTrue(java.contains("while(lt(new BigDecimal(String.valueOf(SI_bonus))"), java);
        assertTrue(java.contains("maxOf(SI_base,SI_bonus)"), java);
        assertTrue(java.contains("getDataGradeResultToBigDecimal(\"DG_grade\", \"level\",new Object[] {SI_base})"), java);
        // The RESULT assignment stores the value under the result item's unique code, SI_pay.
        assertTrue(java.contains("addResultValue(\"SI_pay\",SI_pay,sectionKey);"), java);
        // a failed calculation reports the formula's name
        assertTrue(java.contains("new ErrorCode(\"11\", \"pay formula\")"), java);
        assertTrue(parsed.getString("uniquecodeexp").contains("RESULT = MAXN(SI_base, SI_bonus) + DG_grade(SI_base, level)"));
        // Dependency lists end in a comma even with a single entry.
        assertEquals("MAXN,", parsed.getString("dependentfunc"));
        assertEquals("DG_grade,", parsed.getString("dependentdatagrade"));
        assertEquals("SI_pay", parsed.getString("resultitemuniquecode"));
        assertFalse(parsed.getBoolean("isdraft"));
        // the generated source compiles into the calculation class
        assertNotNull(FormulaAnalysis.getFormulaExecuteInstance("parse-check", List.of(formulaVO(parsed)),
            List.of(maxFunction())));
    }

    @Test
    void refusesAnUnclosedBracketWithItsPosition() {
        // Column 10 is the opening bracket: "RESULT" takes columns 1 to 6, then the space, '=' and
        // space take columns 7 to 9.
        KDBizException e = assertThrows(KDBizException.class, () -> FormulaFixture.parse("RESULT = (SI[base] + 1"));
        assertEquals("第1行，第10列，缺少与左括号[(]匹配的右括号[)]。", e.getMessage());
    }

    @Test
    void refusesAnIfWithoutItsEnd() {
        KDBizException e = assertThrows(KDBizException.class,
            () -> FormulaFixture.parse("RESULT = 0\nIF SI[base] > 1 THEN\nRESULT = 1"));
        assertEquals("嵌套[IF]语句，缺少[ENDIF]语句，第2行，第1列，[IF]缺少与之匹配的[ENDIF]。", e.getMessage());
    }

    @Test
    void refusesAWhileClosedWithoutThen() {
        KDBizException e = assertThrows(KDBizException.class,
            () -> FormulaFixture.parse("WHILE SI[base] < 10\nSI[base] = SI[base] + 1\nENDWHILE\nRESULT = SI[base]"));
        assertEquals("第3行，第1列，此处不能是[ENDWHILE]；第1行，第1列的[WHILE]后面的条件关键字必须是[THEN]。", e.getMessage());
    }

    @Test
    void parsesALengthCallInsideAFunctionArgument() {
        DynamicObject parsed = FormulaFixture.parse("RESULT = FC[MAXN](SI[base], SI[rates].LENGTH)");
        String java = parsed.getString("executeexp");
        // .LENGTH on an array item becomes the Java array length, boxed and turned into a
        // BigDecimal before being passed to maxOf.
        assertTrue(java.contains("maxOf(SI_base,new BigDecimal(String.valueOf(Integer.valueOf(SI_rates.length))))"), java);
    }

    @Test
    void refusesAnExtraEndifAfterAStatement() {
        KDBizException e = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(KDBizException.class,
            () -> FormulaFixture.parse("IF SI[base] > 1 THEN\nRESULT = 1\nENDIF\nSI[bonus] = 2\nENDIF")));
        assertEquals("第5行，第1列，出现多余的关键词[ENDIF]。", e.getMessage());
    }

    @Test
    void refusesAnUnknownName() {
        // MAXN without its FC[...] category is not a known name; it starts at column 10.
        KDBizException e = assertThrows(KDBizException.class, () -> FormulaFixture.parse("RESULT = MAXN(SI[base], 1)"));
        assertEquals("第1行，第10列，存在未定义的关键字[MAXN]。", e.getMessage());
    }
}
