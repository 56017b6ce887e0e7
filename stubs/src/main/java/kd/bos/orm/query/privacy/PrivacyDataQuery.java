// Stand-in of the host platform class kd.bos.orm.query.privacy.PrivacyDataQuery, written from this project's callers.
package kd.bos.orm.query.privacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Reads the stored (plain) values of some columns of a table by id: id -> column -> value. */
public class PrivacyDataQuery {
    public static Map<String, Map<String, Object>> getValues(DBRoute route, String table, List<Object> pks,
            Collection<String> fields, Collection<String> mulFields) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        List<String> cols = new ArrayList<>(fields);
        if (pks.isEmpty() || cols.isEmpty()) {
            return result;
        }
        String sql = "SELECT fid, " + String.join(", ", cols) + " FROM " + table + " WHERE fid IN ("
                + String.join(", ", java.util.Collections.nCopies(pks.size(), "?")) + ")";
        return DB.query(route, sql, pks.toArray(), rs -> {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String c : cols) {
                    row.put(c, rs.getObject(c));
                }
                result.put(String.valueOf(rs.getObject(1)), row);
            }
            return result;
        });
    }
}
