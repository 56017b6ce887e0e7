// Stand-in of the host platform class kd.bos.orm.ORM, written from this project's callers.
package kd.bos.orm;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * The entity is ignored in this stub: every entity draws from one in-process counter that
     * starts after 1,000,000 and restarts with each run, whereas the platform hands out ids that
     * stay unique across runs.
     */
    public long genLongId(String entity) {
        return OrmStore.get().genLongId();
    }

    public long genLongId(IDataEntityType type) {
        return OrmStore.get().genLongId();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = OrmStore.get().genLongId();
        }
        return ids;
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public String genStringId(String entity) {
        return String.valueOf(OrmStore.get().genLongId());
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return (int) OrmStore.get().count(OrmStore.type(entity), filters);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new OrmQuery(entity, selectFields, filters, orderBy, -1).toDataSet(algoKey);
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return new OrmQuery(entity, selectFields, filters, null, -1).toCollection();
    }

    public Object save(DynamicObject obj) {
        OrmStore.get().save(new DynamicObject[] {obj});
        return obj.getPkValue();
    }

    public Object[] save(DynamicObject[] objs) {
        return OrmStore.get().save(objs);
    }

    /** The row meta of the selected fields of an entity, typed as a query over them returns them. */
    public RowMeta createRowMeta(String entity, String selectFields) {
        return OrmQuery.rowMeta(entity, selectFields);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return ORMUtil.toDynamicObjectCollection(ds.iterator(), ds.getRowMeta(), "plain");
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(Iterator<Row> rows, RowMeta rowMeta) {
        return ORMUtil.toDynamicObjectCollection(rows, rowMeta, "plain");
    }
}
