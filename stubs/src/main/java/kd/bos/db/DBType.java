// Stand-in of the host platform class kd.bos.db.DBType, written from this project's callers.
package kd.bos.db;

public enum DBType {
    MySQL, Oracle, PostgreSQL, SQLServer, DM, H2
}
