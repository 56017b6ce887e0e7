package kd.hr.hbp.business.service.formula;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.ReturnItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Items of a small payroll scheme: two salary items, one result item, a function MAXN and a data grade. */
final class FormulaFixture {
    static final String MAX_SOURCE =
        "public BigDecimal maxOf(BigDecimal a, BigDecimal b) { return a.compareTo(b) >= 0 ? a : b; }";

    private FormulaFixture() {
    }

    static void registerFunctionService() {
        // what the hrcs application answers: the function tree of the business application
        DispatchServiceHelper.register("hrcs", "IHRCSFunctionService", "getFunctionTreeItemByAppNumber",
            args -> new ArrayList<TreeNodeItem>(List.of(function())));
    }

    static FunctionItem function() {
        FunctionItem f = new FunctionItem("FC", "10", "FC", "MAXN", "MAXN", "NUM", "larger of two", "maxOf",
            "MAXN(1,2)", new ArrayList<>(List.of(new ParamItem("NUM", "a", "first", null),
                new ParamItem("NUM", "b", "second", null))));
        f.setFunkey("maxOf");
        return f;
    }

    static List<TreeNodeItem> calItems() {
        return new ArrayList<>(List.of(new CalItem("SI", "1", "SI", "base", "SI_base", DataTypeEnum.NUM),
            new CalItem("SI", "2", "SI", "bonus", "SI_bonus", DataTypeEnum.NUM)));
    }

    static List<ResultItem> resultItems() {
        ResultItem res = new ResultItem();
        res.setItemCategory("SI");
        res.setId("3");
        res.setName("pay");
        res.setUniqueCode("SI_pay");
        res.setDataType(DataTypeEnum.NUM);
        return new ArrayList<>(List.of(res));
    }

    static List<TreeNodeItem> dataGrades() {
        Map<String, ReturnItem> ret = new HashMap<>();
        ret.put("level", new ReturnItem("NUM", "level", "level", "level"));
        return new ArrayList<>(List.of(new DataGradeItem("DG", "20", "DG", "grade", "DG_grade", ret, "grade by amount",
            "grade", new ArrayList<>(List.of(new ParamItem("NUM", "amount", "amount", null))))));
    }

    /** A stored formula row whose result item is the stored item "pay". */
    static DynamicObject formula(String originalExp) {
        HRBaseServiceHelper items = new HRBaseServiceHelper("hbp_calresultitem");
        DynamicObject item = items.generateEmptyDynamicObject();
        item.set("number", "pay");
        item.set("name", "pay");
        item.set("itemcategory", "SI");
        item.set("uniquecode", "SI_pay");
        item.set("datatype", "NUM");
        item.set("scale", 2);
        items.saveOne(item);
        DynamicObject formula = new HRBaseServiceHelper("hbp_formulatpl").generateEmptyDynamicObject();
        formula.set("name", "pay formula");
        formula.set("resultitem", item);
        formula.set("originalexp", originalExp);
        return formula;
    }

    static DynamicObject parse(String originalExp) {
        registerFunctionService();
        return new FormulaParseService().parseFormulaDy(formula(originalExp), 11L, "hsas", calItems(),
            resultItems(), dataGrades(), false);
    }

    static String gradeJson() throws IOException {
        try (InputStream in = FormulaFixture.class.getResourceAsStream("/formula/grade.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
