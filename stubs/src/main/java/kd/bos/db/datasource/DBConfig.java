// Stand-in of the host platform class kd.bos.db.datasource.DBConfig, written from this project's callers.
package kd.bos.db.datasource;

/** The configuration of one database of a route; there is one in-memory database, not read-only. */
public class DBConfig {
    private final String routeKey;

    public DBConfig(String routeKey) {
        this.routeKey = routeKey;
    }

    public boolean isReadOnly() {
        return false;
    }

    public String getSharingId() {
        return routeKey;
    }

    public String getSchema() {
        return "public";
    }
}
