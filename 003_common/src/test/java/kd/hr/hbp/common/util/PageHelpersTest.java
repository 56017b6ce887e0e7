/*
 * Drives the page, layout, card and permission helpers against a FormView that has a plugin bound
 * to it. The before-each method builds a new view and plugin, so each test starts with no recorded
 * actions. The open helper calls HRShowPageUtils.showPage, asserts that exactly one action was
 * added and returns that action's show parameter. The card tests first store rows through the save
 * helper and then read them back through HRCardUtils. The permission test checks that values reach
 * both the show parameter's custom parameters and the page cache.
 */
package kd.hr.hbp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.control.HRFieldAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;

class PageHelpersTest {
    private FormView view;
    private AbstractFormPlugin plugin;

    /**
     * The anonymous plugin is bound to the view, so showPage can reach the view through it and
     * record the opened page there.
     */
    @BeforeEach
    void home() {
        view = new FormView(new FormShowParameter(), null);
        plugin = new AbstractFormPlugin() { };
        plugin.setView(view);
    }

    /**
     * The action count taken beforehand locates the new action even when a test opens several
     * pages on the same view.
     */
    private FormShowParameter open(Map<String, Object> params) {
        int before = view.getActions().size();
        HRShowPageUtils.showPage(params, plugin);
        assertEquals(before + 1, view.getActions().size());
        return (FormShowParameter) view.getActions().get(before).get("param");
    }

    @Test
    void showPageOpensTheParameterOfTheFormType() {
        // Form type 2 with needCallBack set is expected to give a bill parameter whose close
        // callback action id is the form id, whose caption is the form name and whose custom
        // params carry the customParam map.
        FormShowParameter bill = open(new HashMap<>(Map.of("formId", "hbp_bill", "formType", "2", "formName", "Bill",
            "needCallBack", true, "customParam", Map.of("pk", 5L))));
        assertInstanceOf(BillShowParameter.class, bill);
        assertEquals("Bill", bill.getCaption());
        assertEquals("hbp_bill", bill.getCloseCallBack().getActionId());
        assertEquals(5L, (Long) bill.getCustomParam("pk"));
        assertEquals(ShowType.NewTabPage, bill.getOpenStyle().getShowType());
        assertEquals(view.getPageId(), bill.getParentPageId());

        FormShowParameter mobile = open(new HashMap<>(Map.of("formId", "hbp_m", "formType", "5")));
        assertInstanceOf(MobileFormShowParameter.class, mobile);
        assertEquals(ShowType.Floating, mobile.getOpenStyle().getShowType());

        // Form type 9 opens the generic bos_treelist form for the given entity, and with no
        // needCallBack there is no close callback.
        ListShowParameter tree = (ListShowParameter) open(new HashMap<>(Map.of("formId", "hbp_org", "formType", "9")));
        assertEquals("hbp_org", tree.getBillFormId());
        assertEquals("bos_treelist", tree.getFormId());
        assertNull(tree.getCloseCallBack());

        // Without a formId nothing is opened, so the count stays at the three actions added by the
        // earlier calls.
        HRShowPageUtils.showPage(new HashMap<>(Map.of("formType", "2")), plugin);
        assertEquals(3, view.getActions().size());
    }

    @Test
    void buildersGiveTheirStyleAtBuild() {
        // Settings given to the builder are expected in a Style object stored under the "style"
        // property of the built control metadata.
        FlexPanelAp panel = new HRFlexPanelAp.Builder("cardpanel").setDirection("column").setMarginTop("8px")
            .setPaddingLeft("4px").build();
        Style style = (Style) panel.getProperties().get("style");
        assertEquals("8px", style.getMargin().getTop());
        assertEquals("4px", style.getPadding().getLeft());
        assertEquals("cardpanel", panel.createControl().getKey());
        FieldAp field = new HRFieldAp.Builder("remark").setMarginTop("6px").build();
        assertEquals("6px", ((Style) field.getProperties().get("style")).getMargin().getTop());
    }

    @Test
    void newCardGoesToTheFirstFreeSlot() {
        // Quotes are escaped with backslashes, as in stored layout text; replaceBackSlach strips
        // them so the text parses as JSON.
        String layout = "[{\\\"i\\\":\\\"101\\\",\\\"x\\\":0,\\\"y\\\":0,\\\"w\\\":8,\\\"h\\\":1},"
            + "{\\\"i\\\":\\\"x\\\",\\\"x\\\":0,\\\"y\\\":1,\\\"w\\\":12,\\\"h\\\":1}]";
        String clean = HRCardUtils.replaceBackSlach(layout);
        // Only card 101 is returned; the entry whose id is the non-numeric "x" is left out.
        assertEquals(List.of(101L), HRCardUtils.getCardIdsFromLayout(clean));
        // Row 0 holds a width-8 card, and the expected slot x 8, width 4, implies rows 12 units
        // wide, so the new card fits beside it.
        assertEquals(Map.of("x", 8, "y", 0, "w", 4, "h", 1), HRCardUtils.getLayoutForNewCard(clean, 4, 1));
        // a size out of range falls back to 4 x 1; a full row pushes the card below it
        assertEquals(Map.of("x", 0, "y", 2, "w", 4, "h", 1), HRCardUtils.getLayoutForNewCard(clean.replace("\"w\":8", "\"w\":12"), 13, 9));
    }

    /**
     * Values come in name/value pairs, so an odd count would fail on the missing value; the
     * returned row carries the key assigned during save.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    @Test
    void homeCardsComeFromTheUsersStoredRows() {
        // With no perm_admin rows stored yet, the super admin lookup is expected to give -1.
        assertEquals(-1, HRCardUtils.getSuperAdmin());
        DynamicObject user = save("bos_user", "number", "u1");
        DynamicObject other = save("bos_user", "number", "u2");
        save("perm_admin", "user", other, "type", "20");
        // Both users get an admin row, with types 20 and 10; the later expectation that the first
        // user is super admin ties that result to type 10.
        save("perm_admin", "user", user, "type", "10");
        save("bos_mainpagecardconfig", "user", user, "cardid", 101L, "cardtype", "report", "config", "{}");
        save("bos_mainpagecardconfig", "user", user, "cardid", 102L);
        save("bos_mainpagecardconfig", "user", other, "cardid", 101L);
        save("portal_scheme", "user", user, "pagetype", "main", "layout", "[]");
        save("portal_scheme", "user", user, "pagetype", "app", "bizapp", "hr", "layout", "[{}]");
        long userId = (Long) user.getPkValue();

        assertEquals(userId, HRCardUtils.getSuperAdmin());
        // Three card rows exist, but only one belongs to this user with card id 101, so the lookup
        // must filter by both user and card id.
        DynamicObject[] cards = HRCardUtils.loadAllMainPageCardConfig(userId, List.of(101L));
        assertEquals(1, cards.length);
        assertEquals("report", cards[0].getString("cardtype"));
        // With the main-page flag set, the app argument is null and the main row's "[]" layout is
        // returned.
        assertEquals("[]", HRCardUtils.loadMainPageLayout(userId, true, null).getString("layout"));
        assertEquals("[{}]", HRCardUtils.loadMainPageLayout(userId, false, "hr").getString("layout"));
        // No scheme is stored for app "fi", so null is expected rather than another of the user's
        // layouts.
        assertNull(HRCardUtils.loadMainPageLayout(userId, false, "fi"));
    }

    @Test
    void permParamsGoToTheShowParameterAndThePageCache() {
        // The boolean is expected as the text "false" and the id list as the JSON array "[3,4]",
        // under a key that ends with the given property name.
        PermCustomParamUtil.setHasAllPermParam(view, false);
        PermCustomParamUtil.setStructProjectParam(view, "org", List.of(3L, 4L));
        assertEquals("false", view.getFormShowParameter().getCustomParam("hr_dataperm_hasall"));
        assertEquals("[3,4]", view.getFormShowParameter().getCustomParam("hr_dataperm_structprojectid_prop_org"));
        // The page cache holds a JSON object under datarule_customparams, and it must contain
        // exactly the two parameters set above.
        Map<?, ?> cached = JSON.parseObject(view.getPageCache().get("datarule_customparams"));
        assertEquals("false", cached.get("hr_dataperm_hasall"));
        assertEquals("[3,4]", cached.get("hr_dataperm_structprojectid_prop_org"));
        assertTrue(cached.size() == 2);
    }
}
