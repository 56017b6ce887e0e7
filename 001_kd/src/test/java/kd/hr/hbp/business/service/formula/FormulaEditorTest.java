/*
 * Covers the formula editor side. It formats one-line editor text into indented lines, rebuilds a
 * stored formula's original text from its unique-code expression, looks items up in the editor's
 * page cache, and builds a FunctionItem from a stored function row. editor() fills that page cache
 * the way the form does. Both the formatter and the rebuild are expected to produce the same
 * INDENTED text.
 */
package kd.hr.hbp.business.service.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;

class FormulaEditorTest {
    /**
     * Each keyword starts its own line, lines under THEN and ELSE are indented four spaces, and
     * every token is followed by one space, so each line ends in a space before the line break.
     */
    static final String INDENTED = "IF SI[base] > 100 \n"
        + "THEN \n"
        + "    RESULT = FC[MAXN]( SI[base], SI[bonus]) \n"
        + "ELSE \n"
        + "    RESULT = 0 \n"
        + "ENDIF ";

    /** The formula editor form: on opening it caches the items of the scheme, as the form plug-in does. */
    static IFormView editor() {
        IFormView view = new FormView(new FormShowParameter(), null);
        Map<String, Object> cache = new HashMap<>();
        Map<String, Object> funcs = new HashMap<>();
        // Entries are keyed by category and name in brackets, as the editor text writes them:
        // FC[MAXN], SI[base] and so on.
        funcs.put("FC[MAXN]", FormulaFixture.function());
        cache.put("formula_fuc_map_cache_key", funcs);
        Map<String, Object> items = new HashMap<>();
        for (TreeNodeItem item : FormulaFixture.calItems()) {
            items.put("SI[" + item.getName() + "]", item);
        }
        cache.put("formula_cal_item_map_cache_key", items);
        cache.put("formula_item_category_set_cache_key", List.of("FC", "SI", "DG"));
        cache.put("formula_fuc_tree_node_cache_key", List.of(FormulaFixture.function()));
        new HRPageCache(view).put("hbp_formula_cache_key", cache);
        return view;
    }

    @Test
    void formatsTheEditorTextIntoIndentedLines() {
        String text = "IF SI[base] > 100 THEN RESULT = FC[MAXN]( SI[base] ,SI[bonus] ) ELSE RESULT = 0 ENDIF";
        // The input's "( SI[base] ,SI[bonus] )" comes out as "( SI[base], SI[bonus])": the comma
        // joins the item before it, and the closing bracket follows without a space.
        assertEquals(INDENTED, FormulaFormatService.formatFormulaExp(text, editor()));
    }

    @Test
    void rebuildsTheIndentedTextOfAStoredFormulaFromItsUniqueCodes() {
        FormulaFixture.registerFunctionService();
        DynamicObject formula = FormulaFixture.formula(null);
        formula.set("uniquecodeexp", "IF SI_base > 100 THEN RESULT = MAXN(SI_base, SI_bonus) ELSE RESULT = 0 ENDIF");
        // With the last argument true, the parse rebuilds originalexp from uniquecodeexp, turning
        // SI_base into SI[base] and MAXN into FC[MAXN].
        new FormulaParseService().parseFormulaDy(formula, 11L, "hsas", FormulaFixture.calItems(),
            FormulaFixture.resultItems(), FormulaFixture.dataGrades(), true);
        assertEquals(INDENTED, formula.getString("originalexp"));
    }

    @Test
    void rebuildsAStoredFormulaWithAnArrayIndex() {
        FormulaFixture.registerFunctionService();
        DynamicObject formula = FormulaFixture.formula(null);
        formula.set("uniquecodeexp", "RESULT = SI_rates[1] + SI_base");
        new FormulaParseService().parseFormulaDy(formula, 11L, "hsas", FormulaFixture.calItems(),
            FormulaFixture.resultItems(), FormulaFixture.dataGrades(), true);
        // An array index stays a separate token after the item, giving "SI[rates] [1]", and the
        // line ends in a space.
        assertEquals("RESULT = SI[rates] [1] + SI[base] ", formula.getString("originalexp"));
    }

    @Test
    void editorLookupsReturnTheCachedItems() {
        IFormView view = editor();
        // Id "10" is the id of the fixture's MAXN function.
        FunctionItem found = FormulaCacheUtils.findFuncById("10", view);
        assertEquals("maxOf", found.getFunkey());
        assertEquals(2, found.getParams().size());
        Map<String, Object> keys = FormulaDataServiceHelper.getEditorKey(view, null);
        // Item keys are the bare names of all four cached items, function keys drop the FC
        // category, and the condition keys include the loop keyword ENDWHILE.
        assertEquals(Set.of("base", "bonus", "rates", "extra"), keys.get("calItemKey"));
        assertEquals(Set.of("MAXN"), keys.get("funcKey"));
        assertTrue(((Set<?>) keys.get("conditionKey")).contains("ENDWHILE"));
    }

    @Test
    void buildsAStoredFunctionRowWithItsDescription() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_testfunction");
        DynamicObject group = new HRBaseServiceHelper("bos_org").generateEmptyDynamicObject();
        group.set("number", "math");
        group.set("name", "Math");
        // The group is saved first so the function row can refer to a stored row.
        new HRBaseServiceHelper("bos_org").saveOne(group);
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("name", "MAXN");
        row.set("funkey", "maxOf");
        row.set("uniqueCode", "MAXN");
        row.set("description", "larger of two");
        row.set("example", "MAXN(1,2) = 2");
        row.set("funcexp", FormulaFixture.MAX_SOURCE);
        row.set("group", group);
        for (String name : new String[] {"a", "b"}) {
            DynamicObject param = row.getDynamicObjectCollection("params").addNew();
            param.set("paramdatatype", "NUM");
            param.set("paramname", name);
            param.set("paramdesc", "number " + name);
        }
        helper.saveOne(row);

        FunctionItem item = FunctionItem.buildFunctionItem(helper.loadSingle(row.getPkValue()));

        // The full name is the funkey followed by the parameter names in order, joined by commas;
        // the parent id is the group's number.
        assertEquals("maxOf(a,b)", item.getFuncFullName());
        assertEquals("math", item.getParentId());
        String desc = item.getFuncDescription();
        // The description is expected to carry the name, the description, each parameter as "name:
        // desc" and the example.
        assertTrue(desc.contains("MAXN") && desc.contains("larger of two") && desc.contains("a: number a")
            && desc.contains("MAXN(1,2) = 2"), desc);
    }
}
