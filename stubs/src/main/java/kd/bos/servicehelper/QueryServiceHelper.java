// Stand-in of the host platform class kd.bos.servicehelper.QueryServiceHelper, written from this project's callers.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.OrmQuery;
import kd.bos.orm.impl.OrmStore;
import kd.bos.orm.query.QFilter;

/** Flat queries of selected fields ("id, name, org.name, entry.qty") over the in-memory database. */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return new OrmQuery(entity, selectFields, filters, orderBy, top).toCollection();
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        // In this stub algoKey is ignored and the query runs like the four-argument form with no
        // row limit, while the host uses the key to name the query it runs.
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return OrmStore.get().count(OrmStore.type(entity), filters) > 0;
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return new OrmQuery(entity, selectFields, filters, orderBy, top).toDataSet(algoKey);
    }
}
