package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class OrmStandInTest {
    private static DynamicObject org(String number, String name) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("test_org");
        org.set("number", number);
        org.set("name", name);
        SaveServiceHelper.save(new DynamicObject[] {org});
        return org;
    }

    private static DynamicObject bill(String no, DynamicObject org, int... qtys) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_bill");
        bill.set("billno", no);
        bill.set("iscurrentversion", '1');
        bill.set("org", org);
        for (int q : qtys) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("qty", q);
            row.set("entryorg_id", org.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    @Test
    void typedValuesAndDefaults() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_bill");
        assertEquals(0L, bill.getLong("org"));
        assertFalse(bill.getBoolean("iscurrentversion"));
        assertEquals(BigDecimal.ZERO, bill.getBigDecimal("amount"));
        bill.set("iscurrentversion", "0");
        assertEquals("false", bill.getString("iscurrentversion"));
        assertEquals("save", EntityMetadataCache.getDataEntityOperate("test_bill", "save").get("type"));
        assertEquals(List.of("x.SavePlugin"), EntityMetadataCache.getDataEntityOperate("test_bill", "save").get("plugins"));
    }

    @Test
    void saveLoadQueryByDottedPathAndEntry() {
        DynamicObject hq = org("T-HQ", "Head office");
        DynamicObject br = org("T-BR", "Branch");
        DynamicObject b1 = bill("B-1", hq, 3, 5);
        bill("B-2", br, 7);
        assertTrue((Long) b1.getPkValue() > 0);

        DynamicObject[] found = BusinessDataServiceHelper.load("test_bill", "id",
                new QFilter[] {new QFilter("org.name", "=", "Head office").and("iscurrentversion", "=", true)});
        assertEquals(1, found.length);
        DynamicObject loaded = found[0];
        assertTrue(loaded.getDataEntityState().getFromDatabase());
        assertEquals("T-HQ", loaded.getString("org.number"));
        assertEquals(2, loaded.getDynamicObjectCollection("entryentity").size());
        assertEquals("Head office", loaded.getDynamicObjectCollection("entryentity").get(1).getString("entryorg.name"));

        DynamicObjectCollection rows = QueryServiceHelper.query("test_bill", "billno, org.name, entryentity.qty qty",
                new QFilter[] {new QFilter("entryentity.qty", ">=", 5)}, "qty desc");
        assertEquals(Arrays.asList(7, 5), Arrays.asList(rows.get(0).getInt("qty"), rows.get(1).getInt("qty")));
        assertEquals("Branch", rows.get(0).getString("org.name"));

        loaded.set("billno", "B-1x");
        assertEquals("billno", loaded.getDataEntityState().getBizChangedProperties().get(0).getName());

        QFilter f = QFilter.fromSerializedString(new QFilter("billno", "in", List.of("B-1", "B-2")).toSerializedString());
        assertEquals(2, QueryServiceHelper.query("test_bill", "id", new QFilter[] {f}).size());
        assertEquals(1, DeleteServiceHelper.delete("test_bill", new QFilter[] {new QFilter("billno", "=", "B-2")}));
        assertFalse(QueryServiceHelper.exists("test_bill", new QFilter[] {QFilter.of("billno = ?", "B-2")}));
    }

    @Test
    void rawSqlSeesOrmRows() {
        DynamicObject org = org("T-SQL", "Sql org");
        DataSet ds = DB.queryDataSet("test", DBRoute.of("sys"), "select fid, fnumber from t_test_org where fnumber = ?",
                new Object[] {"T-SQL"});
        Row row = ds.next();
        assertEquals(org.getPkValue(), row.getLong("fid"));
        DB.update(DBRoute.of("sys"), "update t_test_org set fnumber = ? where fid = ?", new Object[] {"T-SQL2", org.getPkValue()});
        assertEquals("T-SQL2", BusinessDataServiceHelper.loadSingle(org.getPkValue(), "test_org").getString("number"));
    }
}
