/*
 * Builds a small stored set of clouds, apps, entities and permission items, excludes each of
 * several entities in a different way, then reads FunctionEntityService.getFunctionEntityDS and
 * checks which entities remain. The helpers save rows through the ORM. The app runtime rows and
 * the meta entity rows are inserted with plain SQL on the meta route, so every table the service
 * reads has data. Saved rows' primary keys are reused as references in later rows, so each helper
 * must run after the rows it points to have been saved.
 */
package kd.hr.hbp.business.service.funcentity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;

/** The entities a user may be authorised for, from stored apps, entities and permission items. */
class FunctionEntityServiceTest {

    /**
     * Creates a row from alternating field names and values and saves it, e.g. ("number", "view",
     * "name", "View") sets two fields. An odd count fails at nameValues[i + 1] with an index
     * error, and a name that is not a String fails at the cast.
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /**
     * Returns the primary key as text. Several references here are stored in this form, such as
     * bizappid and the app and entitytypeid of the forbid rows.
     */
    private static String id(DynamicObject row) {
        return String.valueOf(row.getPkValue());
    }

    /**
     * Saves a business cloud and an HR cloud row under the same key. The index sets the order in
     * which clouds are listed, so Talent (1) comes before Core HR (2).
     */
    private static DynamicObject cloud(String name, int index) {
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", name, "name", name);
        DynamicObject hr = BusinessDataServiceHelper.newDynamicObject("hrcs_hrcloud");
        hr.set("id", cloud.getPkValue());
        hr.set("index", index);
        SaveServiceHelper.save(new DynamicObject[] {hr});
        return cloud;
    }

    /**
     * Only apps given deploy status "2" appear in the result. Draft is given "1", so it drops out
     * together with its entity Sketch.
     */
    private static DynamicObject app(String name, DynamicObject cloud, String deployStatus, DynamicObject industry) {
        DynamicObject app = save("bos_devportal_bizapp", "number", name, "name", name, "bizcloud", cloud, "industry", industry);
        // The runtime row's id is the app's key, the value that bos_entityobject.bizappid refers to.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_appruntime VALUES (?, ?, ?, '0', ?)",
            new Object[] {app.getPkValue(), app.getPkValue(), cloud.getPkValue(), deployStatus});
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_appruntime_l VALUES (?, 'zh_CN', ?)", new Object[] {app.getPkValue(), name});
        return app;
    }

    /**
     * Saves the entity, using its name as id, number and name, then saves one functionperm row per
     * item linking the dentity id to that item. An entity given no items, such as Report, is not
     * listed.
     */
    private static DynamicObject entity(DynamicObject app, String dentityId, String name, DynamicObject... items) {
        DynamicObject e = save("bos_entityobject", "id", name, "number", name, "name", name, "bizappid", id(app), "dentityid", dentityId);
        for (DynamicObject item : items) {
            save("perm_functionperm", "dentitytypeid", dentityId, "permitemid", item);
        }
        return e;
    }

    @Test
    void listsAuthorisableEntitiesOfDeployedHrApps() {
        DynamicObject view = save("perm_permitem", "number", "view", "name", "View");
        DynamicObject edit = save("perm_permitem", "number", "edit", "name", "Edit");
        DynamicObject industry = save("bos_devp_industry", "number", "IT", "name", "Software");

        DynamicObject core = cloud("Core HR", 2);
        DynamicObject talent = cloud("Talent", 1);
        DynamicObject staff = app("Staff", core, "2", industry);
        DynamicObject recruit = app("Recruit", talent, "2", null);
        DynamicObject draft = app("Draft", core, "1", null);

        // Only Offer, Exam, Contract and Person are expected in the result. Each of the other
        // entities is set up below to drop out for one reason.
        DynamicObject person = entity(staff, "d1", "Person", view, edit);
        DynamicObject contract = entity(staff, "d2", "Contract", view);
        entity(recruit, "d3", "Offer", view, edit);
        DynamicObject related = entity(recruit, "d4", "Resume", view);
        DynamicObject unchecked = entity(staff, "d5", "Note", view);
        DynamicObject forbidden = entity(staff, "d6", "Salary", view);
        entity(draft, "d7", "Sketch", view);
        entity(staff, "d8", "Report");
        DynamicObject exam = entity(recruit, "d9", "Exam", view);
        DynamicObject interview = entity(recruit, "d10", "Interview", edit);

        // Contract is also moved into Recruit, but forbidden there (type 3).
        save("perm_bizobjapp", "bizapp", id(recruit), "bizobj", contract);
        // Type 3 forbids Contract only inside Recruit, so Contract is still listed under Staff.
        save("hrcs_entityforbid", "forbidtype", "3", "app", id(recruit), "entitytypeid", id(contract));
        // Type 1 has no app and no item, and removes Salary everywhere.
        save("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", id(forbidden));
        // Type 4 names one item. Person loses edit but keeps view, so it is still listed.
        save("hrcs_entityforbid", "forbidtype", "4", "entitytypeid", id(person), "permitem", id(edit));
        // This meta row turns controlFunction off for Note, which takes Note out of the result.
        DB.execute(DBRoute.meta, "INSERT INTO T_META_ENTITY VALUES (?, 'CtrlType', '24', '{\"controlFunction\":false}')",
            new Object[] {id(unchecked)});
        // These relation lines mark view as related for Resume and Exam in Recruit. Resume has no
        // other item, so it drops out.
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("hrcs_permrelat");
        DynamicObject line = relation.getDynamicObjectCollection("entryentity").addNew();
        line.set("entitytypeid", related);
        line.set("app", recruit);
        line.set("permitemid", "view");
        DynamicObject examLine = relation.getDynamicObjectCollection("entryentity").addNew();
        examLine.set("entitytypeid", exam);
        examLine.set("app", recruit);
        examLine.set("permitemid", "view");
        SaveServiceHelper.save(new DynamicObject[] {relation});
        // Exam's view item is related, but also configured as independently assignable, so it stays.
        save("hrcs_permrelatcfg", "app", recruit, "entitytype", exam, "permitem", view, "isassign", "1");
        // Type 5 forbids edit of Interview in Recruit. Edit is Interview's only item, so Interview
        // drops out.
        save("hrcs_entityforbid", "forbidtype", "5", "app", id(recruit), "entitytypeid", id(interview), "permitem", id(edit));

        List<String> rows = new ArrayList<>();
        // Each row is flattened to cloud/app/industry/entity text. The last part is true only when
        // entity_number equals Person's stored key.
        try (DataSet ds = FunctionEntityService.getFunctionEntityDS(new FunctionEntityRowMeta())) {
            for (Row r : ds) {
                rows.add(r.getString("cloud_name") + "/" + r.getString("app_name") + "/" + r.getString("app_industry_name")
                    + "/" + r.getString("entity_name") + "/" + r.getString("entity_number").equals(id(person)));
            }
        }
        // Recruit has no industry, so its null industry name shows up as the text "null" through
        // string concatenation.
        assertEquals(List.of("Talent/Recruit/null/Exam/false", "Talent/Recruit/null/Offer/false", "Core HR/Staff/Software/Contract/false",
            "Core HR/Staff/Software/Person/true"), sorted(rows));
    }

    private static List<String> sorted(List<String> rows) {
        // Rows come by cloud index and app; within one app the entity order is not defined.
        List<String> copy = new ArrayList<>(rows);
        // Talent rows sort before all others, and each group is ordered by text, e.g. Exam before
        // Offer and Contract before Person.
        copy.sort((a, b) -> a.startsWith("Talent") == b.startsWith("Talent") ? a.compareTo(b) : a.startsWith("Talent") ? -1 : 1);
        return copy;
    }
}
