// Stand-in of the host platform class kd.bos.db.pktemptable.PKTempTable, written from this project's callers.
package kd.bos.db.pktemptable;

import java.util.Collection;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** A temporary table of keys (column fid) in the in-memory database, dropped on close. */
public class PKTempTable implements AutoCloseable {
    private final String name;
    private final DBRoute route;

    PKTempTable(String name, DBRoute route, String columnType) {
        this.name = name;
        this.route = route;
        DB.execute(route, "CREATE TABLE " + name + " (fid " + columnType + ")");
    }

    public String getName() {
        return name;
    }

    public void insert(Collection<?> pks) {
        java.util.List<Object[]> rows = new java.util.ArrayList<>();
        for (Object pk : pks) {
            rows.add(new Object[] {pk});
        }
        if (!rows.isEmpty()) {
            DB.executeBatch(route, "INSERT INTO " + name + " (fid) VALUES (?)", rows);
        }
    }

    @Override
    public void close() {
        DB.execute(route, "DROP TABLE IF EXISTS " + name);
    }
}
