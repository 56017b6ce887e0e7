/*
 * Checks FieldDefineService and DataPreviewService against test entities. The first test reads the
 * field tree of an employee entity joined to a department. The second runs a data preview of that
 * join with filters. The third builds the data source tree of clouds, apps and entities. Helpers
 * describe the joined entities and flatten the field tree depth first, so assertions can search
 * every node however deeply it is nested.
 */
package kd.hr.hbp.business.service.labelandreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceAppBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/** Field tree of the entities of a report design. */
class ReportDesignTest {

    /**
     * The alias is set to the entity number, so joined fields are addressed as alias.field, as in
     * hbp_kstest_dept.name. The type gives the entity's role, main or join.
     */
    static JoinEntityCommonBo entity(String number, String type) {
        JoinEntityCommonBo bo = new JoinEntityCommonBo();
        bo.setEntityNumber(number);
        bo.setEntityAlias(number);
        bo.setType(type);
        return bo;
    }

    /**
     * Adds each node before its children and walks nested lists recursively. A node with null
     * children is treated as a leaf.
     */
    static void collect(List<FieldTreeNode> nodes, List<FieldTreeNode> out) {
        for (FieldTreeNode n : nodes) {
            out.add(n);
            if (n.getChildren() != null) {
                collect(n.getChildren(), out);
            }
        }
    }

    @Test
    void fieldTreeListsFieldsOfTheJoinedEntities() {
        // The second argument is passed empty. The tree is expected to hold the main entity's own
        // fields, fields reached through its dept reference such as dept.name, and the joined
        // entity's fields under its alias.
        List<FieldTreeNode> tree = new FieldDefineService().getEntityAllFields(
            List.of(entity("hbp_kstest_emp", "main"), entity("hbp_kstest_dept", "join")), new ArrayList<>());
        List<FieldTreeNode> all = new ArrayList<>();
        collect(tree, all);
        List<String> aliases = new ArrayList<>();
        all.forEach(n -> aliases.add(n.getFieldAlias()));
        // containsAll only checks that these aliases are present. When it fails, the message
        // prints every alias found.
        assertTrue(aliases.containsAll(List.of("number", "age", "dept.name", "dept.number", "hbp_kstest_dept.name")), aliases.toString());
    }

    @Test
    void dataPreviewShowsTheMatchingRowsOfTheSelectedFields() {
        // One department and two employees aged 41 and 23, both linked to it. The filters below
        // leave only P001.
        DynamicObject dept = BusinessDataServiceHelper.newDynamicObject("hbp_kstest_dept");
        dept.set("number", "P1");
        dept.set("name", "Legal");
        SaveServiceHelper.save(new DynamicObject[] {dept});
        for (Object[] r : new Object[][] {{"P001", 41}, {"P002", 23}}) {
            DynamicObject e = BusinessDataServiceHelper.newDynamicObject("hbp_kstest_emp");
            e.set("number", r[0]);
            e.set("age", r[1]);
            e.set("dept", dept);
            SaveServiceHelper.save(new DynamicObject[] {e});
        }
        JoinEntityCommonBo main = entity("hbp_kstest_emp", "main");
        JoinEntityCommonBo join = entity("hbp_kstest_dept", "join");
        // Describes a left join from the employee's dept.id to the department's id, and attaches
        // it to the join entity.
        EntityRelationCommonBo relation = new EntityRelationCommonBo();
        relation.setEntityAlias("hbp_kstest_emp");
        relation.setJoinEntityAlias("hbp_kstest_dept");
        relation.setJoinType("LeftJoin");
        relation.setConditions(JSON.parseArray("[{\"leftProp\":\"dept.id\",\"compareType\":\"=\",\"rightProp\":\"hbp_kstest_dept.id\","
            + "\"rightPropType\":\"field\",\"logicType\":\"and\"}]", JoinConditionBo.class));
        join.setEntityRelation(relation);
        List<JoinEntityCommonBo> entities = List.of(main, join);
        List<FieldTreeNode> all = new ArrayList<>();
        collect(new FieldDefineService().getEntityAllFields(entities, new ArrayList<>()), all);
        List<FieldTreeNode> selected = new ArrayList<>();
        // Nodes without an alias are skipped first, because List.of(...).contains(null) throws a
        // NullPointerException. Only the three named fields are kept.
        all.stream().filter(n -> n.getFieldAlias() != null && List.of("number", "age", "hbp_kstest_dept.name").contains(n.getFieldAlias())).forEach(selected::add);

        // Entities and selected fields are passed as JSON text. number like P% matches both rows,
        // and age > 30 then leaves only P001 at 41.
        HRComplexObjContext context = DataPreviewService.getContext(JSON.toJSONString(entities), JSON.toJSONString(selected),
            new ArrayList<>(List.of(new QFilter("number", "like", "P%"), new QFilter("age", ">", 30))));
        List<Map<String, String>> rows = DataPreviewService.getDataPreviewData(context);
        // Row values come back as text, so age is compared as "41", and the joined department name
        // is read under its alias.
        assertEquals(1, rows.size());
        assertEquals("P001", rows.get(0).get("number"));
        assertEquals("41", rows.get(0).get("age"));
        assertEquals("Legal", rows.get(0).get("hbp_kstest_dept.name"));
    }

    /**
     * Creates a row from alternating field names and values and saves it. An odd count fails at
     * nameValues[i + 1].
     */
    private static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            d.set((String) nameValues[i], nameValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {d});
        return d;
    }

    @Test
    void dataSourceTreeListsCloudsAppsAndTheirEntities() {
        // The hbss_cloud row, with the same number and a reference to the business cloud, puts HR
        // Cloud into the tree with index 1.
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "HRC", "name", "HR Cloud");
        save("hbss_cloud", "number", "HRC", "cloud", cloud, "index", 1);
        // hrpi is a plain app of type 0, and hrpi_ext is type 2 with inheritpath set to hrpi's id.
        // The tree is expected to show only the extended app, listing entities of both apps.
        DynamicObject app = save("bos_devportal_bizapp", "number", "hrpi", "name", "Personnel", "type", "0", "bizcloud", cloud);
        DynamicObject ext = save("bos_devportal_bizapp", "number", "hrpi_ext", "name", "Personnel (extended)", "type", "2",
            "bizcloud", cloud, "inheritpath", app.getString("id"));
        save("bos_entityobject", "number", "hrpi_person", "name", "Person", "modeltype", "BillFormModel", "tablename", "t_person",
            "bizappid", app);
        // Wizard is a DynamicFormModel and is absent from the expected list, while the bill form
        // and base form entities both appear.
        save("bos_entityobject", "number", "hrpi_wizard", "name", "Wizard", "modeltype", "DynamicFormModel", "tablename", "t_w",
            "bizappid", app);
        save("bos_entityobject", "number", "hrpi_extra", "name", "Extra", "modeltype", "BaseFormModel", "tablename", "t_extra",
            "bizappid", ext);
        List<DataSourceCloudBo> tree = new FieldDefineService().getDataSourceTree();
        assertEquals(1, tree.size());
        assertEquals("HR Cloud", tree.get(0).getTitle());
        assertEquals(1, tree.get(0).getChildren().size());
        DataSourceAppBo shown = tree.get(0).getChildren().get(0);
        assertEquals("Personnel (extended)", shown.getTitle());
        List<String> entities = new ArrayList<>();
        shown.getChildren().forEach(e -> entities.add(e.getTitle()));
        // Person, from the base app, is listed before Extra, from the extension.
        assertEquals(List.of("Person", "Extra"), entities);
    }
}
