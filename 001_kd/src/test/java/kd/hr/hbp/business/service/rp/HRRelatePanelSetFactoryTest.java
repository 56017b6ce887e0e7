/*
 * Checks how related-panel settings stored for an entity type are read back. Only enabled rows
 * with status C are kept, the page name follows the request language, and the list is narrowed to
 * pages the current user may view. Settings are saved through the platform save helper, the user
 * and a view grant are set on the request context, and results are read by entity type id. The
 * language is reset to Chinese after each test because the first test switches it.
 */
package kd.hr.hbp.business.service.rp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.consts.PermItemConst;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The related-panel settings of an entity, per language, filtered by the user's view permission. */
class HRRelatePanelSetFactoryTest {

    @AfterEach
    void chinese() {
        RequestContext.get().setLang(Lang.zh_CN);
    }

    private static DynamicObject save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /**
     * Saves one setting with a Chinese name and, only when en is not null, an English one; enable
     * "1" and status "C" are the values the reads keep.
     */
    private static void setting(DynamicObject entityType, DynamicObject app, String number, String page, int index,
                                String enable, String status, String zh, String en) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("hbss_relatepanelset");
        s.set("number", number);
        OrmLocaleValue name = new OrmLocaleValue();
        name.setItem("zh_CN", zh);
        if (en != null) {
            name.setItem("en_US", en);
        }
        s.set("name", name);
        s.set("entitytype", entityType);
        s.set("appid", app);
        s.set("pageinfo_id", page);
        s.set("index", index);
        s.set("enable", enable);
        s.set("status", status);
        save(s);
    }

    @Test
    void readsEnabledSettingsByLanguageAndPermission() {
        DynamicObject entityType = save(BusinessDataServiceHelper.newDynamicObject("bos_entityobject"));
        DynamicObject app = save(BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp"));
        setting(entityType, app, "ORGS", "haos_adminorghr", 2, "1", "C", "组织", "Organisations");
        setting(entityType, app, "TEAMS", "haos_projectteam", 1, "1", "C", "团队", "Teams");
        setting(entityType, app, "OLD", "haos_projectteam", 3, "0", "C", "旧", null);
        setting(entityType, app, "DRAFT", "haos_projectteam", 4, "1", "A", "草稿", null);
        RequestContext.get().setUserId("2001");
        // View is granted only on haos_adminorghr, so TEAMS, which opens haos_projectteam, drops
        // out of the visible list although it is enabled.
        PermissionServiceHelper.grant(2001L, String.valueOf(app.getPkValue()), "haos_adminorghr", PermItemConst.ITEM_VIEW, 0L);
        String typeId = String.valueOf(entityType.getPkValue());

        // OLD is disabled and DRAFT has status A, and TEAMS lacks permission, so only ORGS
        // remains.
        List<RelatePageInfo> visible = HRRelatePanelSetFactory.getRelatePageInfoList(typeId);
        assertEquals(List.of("ORGS/组织/haos_adminorghr"),
            visible.stream().map(p -> p.getNumber() + "/" + p.getPageName() + "/" + p.getPageNumber()).collect(Collectors.toList()));

        // Lookup by number finds TEAMS without the permission filter but still skips the disabled
        // OLD.
        assertEquals("团队", HRRelatePanelSetFactory.getRelatePageInfo(typeId, "TEAMS").getPageName());
        assertNull(HRRelatePanelSetFactory.getRelatePageInfo(typeId, "OLD"));
        RequestContext.get().setLang(Lang.en_US);
        // After the language switch the same number returns the English name.
        assertEquals("Teams", HRRelatePanelSetFactory.getRelatePageInfo(typeId, "TEAMS").getPageName());

        // Clearing the cached entry for the type makes the next query read again; the raw map is
        // keyed "relatePage_" + type id + language and, without the permission filter, holds TEAMS
        // before ORGS, following index 1 then 2.
        HRRelatePanelSetFactory.clearHRRelatePanelSetMap(typeId);
        assertEquals(List.of("TEAMS", "ORGS"), HRRelatePanelSetFactory.queryRelatePageInfoList(typeId)
            .get("relatePage_" + typeId + "en_US").stream().map(RelatePageInfo::getNumber).collect(Collectors.toList()));
    }

    @Test
    void keepsPermittedPageWhoseStoredNumberIsLowerCase() {
        DynamicObject entityType = save(BusinessDataServiceHelper.newDynamicObject("bos_entityobject"));
        DynamicObject app = save(BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp"));
        // The setting is stored with a lower-case number.
        setting(entityType, app, "staff", "haos_adminorghr", 1, "1", "C", "人员", null);
        RequestContext.get().setUserId("2002");
        PermissionServiceHelper.grant(2002L, String.valueOf(app.getPkValue()), "haos_adminorghr", PermItemConst.ITEM_VIEW, 0L);

        // The number comes back upper-cased, and the page still passes the permission check.
        assertEquals(List.of("STAFF"), HRRelatePanelSetFactory.getRelatePageInfoList(String.valueOf(entityType.getPkValue()))
            .stream().map(RelatePageInfo::getNumber).collect(Collectors.toList()));
    }
}
