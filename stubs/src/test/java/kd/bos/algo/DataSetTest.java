package kd.bos.algo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataSetTest {
    private static DataSet people() {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"id", "name", "dept", "salary"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.LongType, DataType.BigDecimalType});
        DataSetBuilder b = Algo.create("test").createDataSetBuilder(meta);
        b.append(new Object[]{1, "Ann", 10L, "100.5"});
        b.append(new Object[]{2L, "Bob", 10L, new BigDecimal("200")});
        b.append(new Object[]{3L, "Cid", 20L, null});
        b.append(new Object[]{4L, "Dan", null, new BigDecimal("50")});
        return b.build();
    }

    private static List<String> names(DataSet ds) {
        List<String> out = new ArrayList<>();
        for (Row r : ds) {
            out.add(r.getString("name"));
        }
        return out;
    }

    @Test
    void filterExpressions() {
        assertEquals(Arrays.asList("Bob", "Cid"), names(people().filter("id > 1 and (dept = 20 or name like 'B%')")));
        assertEquals(Arrays.asList("Ann", "Dan"), names(people().filter("id not in (ids) or dept is null",
                Map.of("ids", List.of(2L, 3L)))));
        assertEquals(Arrays.asList("Cid"), names(people().filter("salary is null and not name = 'Ann'")));
        assertEquals(Arrays.asList("Ann", "Cid"), names(people().filter("((id in p0) or (name like \"C%\")) and (dept <> p1 or dept is null )",
                Map.of("p0", new Long[]{1L}, "p1", 30L))));
    }

    @Test
    void selectWithAliasesAndExpressions() {
        DataSet ds = people().select("name as n, case when salary >= 100 then 'high' else 'low' end as band, id * 2 as twice");
        Row first = ds.next();
        assertEquals("n", ds.getRowMeta().getFieldName(0));
        assertEquals("Ann", first.getString("n"));
        assertEquals("high", first.getString("band"));
        assertEquals(Long.valueOf(2), first.getLong("twice"));
    }

    @Test
    void joinLeftAndInner() {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"did", "dname"}, new DataType[]{DataType.LongType, DataType.StringType});
        DataSetBuilder b = Algo.create("test").createDataSetBuilder(meta);
        b.append(new Object[]{10L, "Sales"}).append(new Object[]{20L, "IT"});
        DataSet depts = b.build();
        DataSet left = people().leftJoin(depts.copy()).on("dept", "did")
                .select(new String[]{"name"}, new String[]{"dname as department"}).finish();
        List<String> got = new ArrayList<>();
        for (Row r : left) {
            got.add(r.getString("name") + "/" + r.getString("department"));
        }
        assertEquals(Arrays.asList("Ann/Sales", "Bob/Sales", "Cid/IT", "Dan/null"), got);
        assertEquals(3, people().join(depts).on("dept", "did").finish().count("id", false));
    }

    @Test
    void groupByAndOrderBy() {
        DataSet g = people().groupBy(new String[]{"dept"}).sum("salary").count("n").max("id", "maxid").finish()
                .orderBy(new String[]{"dept desc"});
        Row r = g.next();
        assertEquals(Long.valueOf(20), r.getLong("dept"));
        assertNull(r.get("salary"));
        r = g.next();
        assertEquals(0, new BigDecimal("300.5").compareTo(r.getBigDecimal("salary")));
        assertEquals(Long.valueOf(2), r.getLong("n"));
        assertEquals(Long.valueOf(2), r.getLong("maxid"));
        r = g.next();
        assertNull(r.get("dept"));
        assertFalse(g.hasNext());
        assertEquals(Arrays.asList("Bob", "Ann", "Dan"), names(people().orderBy(new String[]{"salary desc", "id"}).top(3)
                .filter("salary is not null")));
    }
}
