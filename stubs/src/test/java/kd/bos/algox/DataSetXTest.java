package kd.bos.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import org.junit.jupiter.api.Test;

class DataSetXTest {
    @Test
    void joinReduceAndOutput() {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"id", "grp"}, new DataType[]{DataType.LongType, DataType.StringType});
        DataSetBuilder b = Algo.create("t").createDataSetBuilder(meta);
        b.append(new Object[]{1L, "a"}).append(new Object[]{2L, "a"}).append(new Object[]{3L, "b"});
        DataSet ds = b.build();
        JobSession session = AlgoX.createSession("t", "t");
        DataSetX left = session.fromInput(new DataSetInput(ds.copy()));
        DataSetX right = session.fromInput(new DataSetInput(ds));
        DataSetX joined = left.join(right).select(new String[]{"left.id", "grp"}).on("id", "id");
        DataSetX reduced = joined.groupBy(new String[]{"grp"}).reduceGroup(new GroupReduceFunction() {
            @Override
            public void reduce(Iterable<RowX> rows, Collector collector) {
                long sum = 0;
                String grp = null;
                for (RowX r : rows) {
                    sum += (Long) r.get(0);
                    grp = r.getString(1);
                }
                RowX out = new RowX(2);
                out.set(0, grp);
                out.set(1, sum);
                collector.collect(out);
            }

            @Override
            public RowMeta getResultRowMeta() {
                return RowMetaFactory.createRowMeta(new String[]{"grp", "total"}, new DataType[]{DataType.StringType, DataType.LongType});
            }
        }).filter("total > limit", java.util.Map.of("limit", 2)).orderBy(new String[]{"grp desc"});
        DataSetOutput output = new DataSetOutput(reduced.getRowMeta());
        reduced.output(output);
        session.commit(10, TimeUnit.SECONDS);
        DataSet result = session.readDataSet(output.getId());
        assertEquals("b", result.next().getString("grp"));
        assertEquals(Long.valueOf(3), result.next().getLong("total"));
    }
}
