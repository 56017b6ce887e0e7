// Stand-in of the host platform class kd.bos.ksql.KSqlUtil, written from this project's callers.
package kd.bos.ksql;

public final class KSqlUtil {
    private KSqlUtil() {
    }

    /** The host rewrites the statement for speed only; the text stays as given here. */
    public static String optimize(String sql) {
        return sql;
    }
}
