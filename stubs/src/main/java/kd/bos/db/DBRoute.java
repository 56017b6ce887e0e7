// Stand-in of the host platform class kd.bos.db.DBRoute, written from this project's callers.
package kd.bos.db;

import java.io.Serializable;

/** A database route; every route reaches the one in-memory database. */
public class DBRoute implements Serializable {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute permission = new DBRoute("permission");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute base = new DBRoute("sys");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
