/*
 * Stores user functions as Java-like source in hrcs_function and evaluates expressions that call
 * them through ReportFunctionExecuteService, with variables passed in a map. The function type is
 * saved once for all tests, and each test stores its function under its own key. run sets the
 * tenant and trace id on the request context before evaluating. The tenant test shows that a
 * tenant that has already evaluated RAISE keeps its earlier result after the stored source
 * changes, while another tenant gets the new source.
 */
package kd.hr.hbp.business.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** User functions stored in hrcs_function, loaded and compiled on first use, called from an expression. */
class ReportFunctionExecuteServiceTest {
    private static final HRBaseServiceHelper FUNCTIONS = new HRBaseServiceHelper("hrcs_function");
    /**
     * Function type every stored function is grouped under, saved once with enable "1".
     */
    private static DynamicObject type;

    @BeforeAll
    static void functionType() {
        HRBaseServiceHelper types = new HRBaseServiceHelper("hrcs_functiontype");
        type = types.generateEmptyDynamicObject();
        type.set("number", "salary");
        type.set("name", "Salary");
        type.set("enable", "1");
        types.saveOne(type);
    }

    /**
     * Stores an enabled function with two NUM parameters, base and rate. With body multiply(base,
     * rate), funcexp becomes public BigDecimal BONUS(BigDecimal base, BigDecimal rate) { return
     * multiply(base, rate); }.
     */
    private static DynamicObject store(String funkey, String body) {
        DynamicObject f = FUNCTIONS.generateEmptyDynamicObject();
        f.set("number", funkey);
        f.set("name", funkey);
        f.set("funkey", funkey);
        f.set("define", funkey);
        f.set("funcdatatype", "NUM");
        f.set("group", type);
        f.set("enable", "1");
        f.set("status", "C");
        f.set("funcexp", "public BigDecimal " + funkey + "(BigDecimal base, BigDecimal rate) { return " + body + "; }");
        for (String p : new String[] {"base", "rate"}) {
            DynamicObject param = f.getDynamicObjectCollection("params").addNew();
            param.set("paramname", p);
            param.set("paramdatatype", "NUM");
        }
        FUNCTIONS.saveOne(f);
        return f;
    }

    /**
     * Rebuilds the result as a BigDecimal from its string form, so any numeric result type can be
     * compared; callers use compareTo so a scale difference such as 700 against 700.0 does not
     * fail.
     */
    private static BigDecimal run(String tenant, String trace, String expression) throws Exception {
        RequestContext rc = RequestContext.getOrCreate();
        rc.setTenantId(tenant);
        rc.setTraceId(trace);
        Map<String, Object> vars = new HashMap<>();
        vars.put("salary", new BigDecimal("1200"));
        return new BigDecimal(String.valueOf(ReportFunctionExecuteService.getInstance().preExecute(expression, vars)));
    }

    @Test
    void expressionCallsTheStoredFunction() throws Exception {
        store("BONUS", "multiply(base, rate)");
        // 1200 * 0.5 + 100 = 700.
        assertEquals(0, new BigDecimal("700").compareTo(run("t0", "a1", "BONUS(salary, 0.5) + 100")));
    }

    @Test
    void eachTenantKeepsItsOwnCompiledFunction() throws Exception {
        DynamicObject f = store("RAISE", "multiply(base, rate)");
        // Tenant ta evaluates RAISE as 1200 * 0.5 = 600.
        assertEquals(0, new BigDecimal("600").compareTo(run("ta", "b1", "RAISE(salary, 0.5)")));
        // the other tenant's own RAISE adds instead of multiplying
        f.set("funcexp", "public BigDecimal RAISE(BigDecimal base, BigDecimal rate) { return plus(base, rate); }");
        FUNCTIONS.saveOne(f);
        // Tenant tb gets the changed source, 1200 + 0.5 = 1200.5, and ta evaluated again still
        // gets 600.
        assertEquals(0, new BigDecimal("1200.5").compareTo(run("tb", "b2", "RAISE(salary, 0.5)")));
        assertEquals(0, new BigDecimal("600").compareTo(run("ta", "b3", "RAISE(salary, 0.5)")));
    }

    @Test
    void fieldAliasWithDeltaBindsInsideDollarSigns() throws Exception {
        Map<String, Object> vars = new HashMap<>();
        // The variable name holds a Greek delta; in the expression it is wrapped in dollar signs
        // and binds to this key, giving 300 * 2 = 600.
        vars.put("base\u03b4pay", new BigDecimal("300"));
        Object r = ReportFunctionExecuteService.getInstance().preExecute("$base\u03b4pay$ * 2", vars);
        assertEquals(0, new BigDecimal("600").compareTo(new BigDecimal(String.valueOf(r))));
    }

    @Test
    void executeSwallowsAFailureThatPreExecuteReports() {
        store("SHARE", "divide(base, rate)");
        RequestContext.getOrCreate().setTraceId("c1");
        Map<String, Object> vars = new HashMap<>();
        vars.put("salary", new BigDecimal("1200"));
        // Dividing by a rate of 0 fails, and execute returns null for the same expression that
        // makes preExecute throw.
        assertNull(ReportFunctionExecuteService.getInstance().execute("SHARE(salary, 0)", vars));
        assertThrows(Exception.class, () -> ReportFunctionExecuteService.getInstance().preExecute("SHARE(salary, 0)", vars));
    }
}
