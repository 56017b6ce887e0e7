/*
 * Tests the org-tree helpers against a small structure tree that tree() saves once before all
 * tests. HQ is the root, Sales and IT sit under it, North sits under Sales, and Other is a
 * separate root. The shared ORGS map lets the tests find an org's id by its number. The tests
 * cover finding the common root of the permitted rows, filtering direct children, turning an org
 * permission list into long numbers, looking up a structure by org id, and finding the
 * history-tree root.
 */
package kd.hr.hbp.business.servicehelper.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

class OrgTreeHelpersTest {
    private static final String STRUCT = "haos_adminorgstruct";
    /**
     * Org rows keyed by number; tree() fills it in row order, and the tests read org ids from it.
     */
    private static final Map<String, DynamicObject> ORGS = new HashMap<>();
    /**
     * Passed wherever a helper takes a current-version filter.
     */
    private static final QFilter CURRENT = new QFilter("iscurrentversion", "=", Boolean.TRUE);

    /** Org rows (boid = 100 + own id order) and their structure rows under the long numbers given. */
    @BeforeAll
    static void tree() {
        HRBaseServiceHelper orgs = new HRBaseServiceHelper("haos_adminorghr");
        HRBaseServiceHelper structs = new HRBaseServiceHelper(STRUCT);
        String[][] rows = {{"HQ", ln(1), null}, {"Sales", ln(1, 2), "HQ"}, {"North", ln(1, 2, 3), "Sales"},
            {"IT", ln(1, 4), "HQ"}, {"Other", ln(9), null}};
        // Incremented before each use, so the boids run HQ 101, Sales 102, North 103, IT 104,
        // Other 105, and each structure row gets its org's boid.
        long bo = 100;
        for (String[] r : rows) {
            DynamicObject org = orgs.generateEmptyDynamicObject();
            org.set("number", r[0]);
            org.set("name", r[0]);
            org.set("boid", ++bo);
            orgs.saveOne(org);
            ORGS.put(r[0], org);
            DynamicObject s = structs.generateEmptyDynamicObject();
            s.set("name", r[0] + " structure");
            s.set("boid", bo);
            s.set("adminorg", org);
            // Roots get a null parent org.
            s.set("parentorg", r[2] == null ? null : ORGS.get(r[2]));
            s.set("structlongnumber", r[1]);
            // The structure number is the last segment, so ln(1, 2, 3) gives "000000000003".
            s.set("structnumber", r[1].substring(r[1].lastIndexOf('!') + 1));
            // Only HQ and Sales have children, so only they are non-leaf; Other is a leaf root.
            s.set("isleaf", !"HQ".equals(r[0]) && !"Sales".equals(r[0]));
            structs.saveOne(s);
        }
    }

    /** A structure long number: 12-digit segments joined by "!". */
    private static String ln(int... segments) {
        // ln(1, 2) gives "000000000001!000000000002".
        return java.util.Arrays.stream(segments).mapToObj(OrgTreeHelpersTest::seg).collect(Collectors.joining("!"));
    }

    private static String seg(int n) {
        return String.format("%012d", n);
    }

    private static QFilter longNumbers(String... numbers) {
        return new QFilter("structlongnumber", "in", List.of(numbers));
    }

    @Test
    void rootIsTheCommonAncestorOfThePermittedRows() {
        // The "name" alias carries the org's name, not the structure row's "... structure" name.
        String fields = "id,structlongnumber,adminorg.name name";
        DynamicObject root = TreeTemplateHelper.getCurTreeRootNodeDynamicObj(STRUCT, fields,
            longNumbers(ln(1, 2, 3), ln(1, 4)), CURRENT);
        // North (1!2!3) and IT (1!4) share only the prefix 1, so the root is HQ.
        assertEquals(ln(1), root.getString("structlongnumber"));
        assertEquals("HQ", root.getString("name"));
        DynamicObject single = TreeTemplateHelper.getCurTreeRootNodeDynamicObj(STRUCT, fields,
            longNumbers(ln(1, 2, 3)), CURRENT);
        // With a single permitted row, that row is its own root.
        assertEquals("North", single.getString("name"));
        // Sales (1!2) and Other (9) share no prefix, so there is no root.
        assertNull(TreeTemplateHelper.getCurTreeRootNodeDynamicObj(STRUCT, fields, longNumbers(ln(1, 2), ln(9)), CURRENT));
        // When one long number is an ancestor of the other, the common prefix is that ancestor
        // itself.
        assertEquals(ln(1, 2), OrgTreeUtils.getCommonPrefixStructLongNumber(List.of(ln(1, 2, 3), ln(1, 2))));
    }

    @Test
    void childrenFilterHoldsTheDirectSubStructureNumbers() {
        QFilter children = TreeTemplateHelper.getAllPermissionStructNumbers(ln(1), STRUCT, CURRENT,
            new QFilter("datastatus", "=", "1"), "structnumber");
        assertEquals("structnumber", children.getProperty());
        // Only direct children of HQ appear; North's seg(3) sits one level deeper and is left out.
        assertEquals(Set.of(seg(2), seg(4)), Set.copyOf((java.util.Collection<?>) children.getValue()));
        List<DynamicObject> rows = new HRBaseServiceHelper(STRUCT).queryOriginalCollection("adminorg.name name",
            new QFilter[] {children});
        // The filter is applied to the structnumber field; seg(2) and seg(4) match Sales and IT.
        assertEquals(Set.of("Sales", "IT"), rows.stream().map(r -> r.getString("name")).collect(Collectors.toSet()));
    }

    @Test
    void permissionFilterJoinsLongNumbersWithSubAndSingleOrgs() {
        List<OrgSubInfo> perms = new ArrayList<>();
        // Sales is granted with its subordinates, IT on its own.
        perms.add(new OrgSubInfo(ORGS.get("Sales").getLong("id"), true, seg(2), ln(1, 2)));
        perms.add(new OrgSubInfo(ORGS.get("IT").getLong("id"), false, seg(4), ln(1, 4)));
        QFilter filter = TreeTemplateHelper.getPermStructLongNumberFilter(new AuthorizedOrgResultWithSub(false, perms), "adminorg");
        List<String> longNumbers = TreeTemplateHelper.getAllPermissionStructLongNumbers(STRUCT,
            new QFilter[] {filter, CURRENT}, "structlongnumber");
        // Sales with subordinates yields its own long number and North's; IT yields only its own.
        // The list comes back sorted.
        assertEquals(List.of(ln(1, 2), ln(1, 2, 3), ln(1, 4)), longNumbers);
        // An empty permission list gives no filter at all rather than one that matches nothing.
        assertNull(TreeTemplateHelper.getPermStructLongNumberFilter(new AuthorizedOrgResultWithSub(false, new ArrayList<>()), "adminorg"));
    }

    @Test
    void structureOfAnOrgIsFoundByItsId() {
        DynamicObject sales = AdminOrgTreeListHelper.getAdminStructByAdminOrgId(ORGS.get("Sales").getLong("id"), STRUCT,
            CURRENT, new QFilter("enable", "=", "1"));
        // the row carries the selected aliases: the org's id and the org's name (not the structure's)
        assertEquals(ORGS.get("Sales").getLong("id"), sales.getLong("adminorgid"));
        assertEquals("Sales", sales.getString("name"));
        assertEquals(ln(1, 2), sales.getString("structlongnumber"));
        // The parent org reference points at HQ's org row.
        assertEquals(ORGS.get("HQ").getLong("id"), sales.getLong("parentorg.id"));
    }

    @Test
    void historyRootOutsideThePermittedRowsTakesItsMainOrgByBoid() {
        OrgTreeModel model = new OrgTreeModel(STRUCT, "haos_adminorghr", true, true, true);
        DynamicObject root = TreeTemplateHelper.getHisTreeRootDynInPerm("id,name,boid,structlongnumber", "id,name,boid",
            model, longNumbers(ln(1, 2, 3), ln(1, 4)), CURRENT, CURRENT);
        // The root is HQ's structure (1), which is not among the permitted rows. Its id and name
        // come from the org row with the same boid.
        assertEquals(ln(1), root.getString("structlongnumber"));
        assertEquals(ORGS.get("HQ").getLong("id"), root.getLong("id"));
        assertEquals("HQ", root.getString("name"));
    }
}
