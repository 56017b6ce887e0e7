// Stand-in of the host platform class kd.bos.logorm.LogORM, written from this project's callers.
package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Log rows live in the same embedded database as the business data; pages are taken in id order. */
public final class LogORM {
    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    public void insert(List<DynamicObject> rows) {
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters, "id", offset + limit);
        rows.subList(0, Math.min(offset, rows.size())).clear();
        return rows;
    }

    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int limit, int offset) {
        return QueryServiceHelper.queryDataSet("LogORM", entityName, selectFields, filters, "id").range(offset, limit);
    }

    public int count(String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }
}
