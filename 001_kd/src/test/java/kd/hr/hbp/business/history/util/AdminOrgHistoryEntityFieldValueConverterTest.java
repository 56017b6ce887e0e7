/*
 * Registers two history entities for entity type 1010: haos_adminorghis (index A) for base fields
 * and haos_adminstructhis (index B) for the parent link. AdminOrgHistoryEntityFieldValueConverter
 * then fills a blank admin-org page for org 3201. Given a date, it copies the versions whose bsed
 * to bsled span covers that date; given no date, it copies the status-"1" versions. The parent
 * orgs are saved first so every id stored in parent_id refers to an existing record.
 */
package kd.hr.hbp.business.history.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.FormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The admin-organisation page filled from its registered history entities. */
class AdminOrgHistoryEntityFieldValueConverterTest {

    /**
     * Both the history rows and the expected values go through this same parser, so the compared
     * dates match.
     */
    private static Date day(String ymd) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(ymd);
    }

    /**
     * Builds a history row with its validity span and data status; the caller then adds bo or
     * adminorg_id and the payload fields.
     */
    private static DynamicObject his(String entity, String bsed, String bsled, String status) throws Exception {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject(entity);
        v.set("bsed", day(bsed));
        v.set("bsled", day(bsled));
        v.set("datastatus", status);
        return v;
    }

    /**
     * Every registration shares entity type 1010 and differs only in history entity and index.
     */
    private static void register(String hisEntity, String index) {
        DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("hbss_historyregister");
        reg.set("entitytype", 1010L);
        reg.set("hisentitynumber", hisEntity);
        reg.set("bsedfieldname", "bsed");
        reg.set("bsledfieldname", "bsled");
        reg.set("index", index);
        SaveServiceHelper.save(new DynamicObject[] {reg});
    }

    /** On a past date the page shows the base information and the parent valid then, found by bo and by adminorg. */
    @Test
    void pageTakesTheVersionsValidOnTheDate() throws Exception {
        RequestContext.getOrCreate().setUserId("1001");
        register("haos_adminorghis", "A");
        register("haos_adminstructhis", "B");
        long org = 3201L;
        // 3200 and 3205 are the old and new parents of org 3201, and 3298 and 3299 belong to the
        // unrelated organisation.
        for (long id : new long[] {3200L, org, 3205L, 3298L, 3299L}) {
            DynamicObject parent = BusinessDataServiceHelper.newDynamicObject("haos_adminorghr");
            parent.set("id", id);
            parent.set("number", "AO-" + id);
            SaveServiceHelper.save(new DynamicObject[] {parent});
        }
        // Base versions switch on 2023-01-01 and structure versions on 2022-06-01.
        DynamicObject oldInfo = his("haos_adminorghis", "2020-01-01", "2023-01-01", "2");
        oldInfo.set("bo", org);
        oldInfo.set("number", "AO-OLD");
        DynamicObject newInfo = his("haos_adminorghis", "2023-01-01", "2999-12-31", "1");
        newInfo.set("bo", org);
        newInfo.set("number", "AO-NEW");
        DynamicObject oldStruct = his("haos_adminstructhis", "2020-01-01", "2022-06-01", "2");
        oldStruct.set("adminorg_id", org);
        oldStruct.set("parent_id", 3200L);
        DynamicObject newStruct = his("haos_adminstructhis", "2022-06-01", "2999-12-31", "1");
        newStruct.set("adminorg_id", org);
        newStruct.set("parent_id", 3205L);
        // a structure row of another organisation whose bo happens to hold this org's id stays out: the
        // structure entity is matched by its adminorg field
        DynamicObject other = his("haos_adminstructhis", "2020-01-01", "2999-12-31", "1");
        other.set("bo", org);
        other.set("adminorg_id", 3299L);
        other.set("parent_id", 3298L);
        SaveServiceHelper.save(new DynamicObject[] {oldInfo, newInfo, oldStruct, newStruct, other});

        FormDataModel page = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("haos_adminorghr"));
        // 2022-12-31 is before 2023-01-01 but after 2022-06-01, so number comes from AO-OLD and
        // the parent from the new structure row, 3205.
        AdminOrgHistoryEntityFieldValueConverter.getInstance().assembleHistoryDynamicObjectToDataModle(page, org,
                day("2022-12-31"));
        assertEquals("AO-OLD", page.getValue("number"));
        assertEquals(3205L, page.getDataEntity().getLong("parent_id"));

        // undated: the effective versions; the dates come from the entity registered last
        FormDataModel now = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("haos_adminorghr"));
        AdminOrgHistoryEntityFieldValueConverter.getInstance().assembleHistoryDynamicObjectToDataModle(now, org);
        assertEquals("AO-NEW", now.getValue("number"));
        // The expected date is the new structure row's start, 2022-06-01, not the new base row's
        // 2023-01-01.
        assertEquals(day("2022-06-01"), now.getValue("bsed"));
    }
}
