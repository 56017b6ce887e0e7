// Stand-in of the host platform class kd.bos.db.ResultSetHandler, written from this project's callers.
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
