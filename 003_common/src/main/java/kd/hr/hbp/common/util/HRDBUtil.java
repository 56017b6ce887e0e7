/*
 * Static pass-throughs to the platform DB API. Each call hands its DBRoute, which selects the
 * target database, together with the SQL and parameters straight to the matching DB method, so
 * results and exceptions are exactly those of DB.
 */
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.ResultSetHandler;

/**
 * 平台 DB 分库符合版
 */
public class HRDBUtil {

    public static DBType getDBType(DBRoute dbRoute){
        return DB.getDBType(dbRoute);
    }

    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh) {
        return DB.query(dbRoute, sql, params, rh);
    }
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params){
        return DB.queryDataSet(algoKey, dbRoute, sql, params);
    }
    public static int update(DBRoute dbRoute, String sql, Object[] params){
        return DB.update(dbRoute, sql, params);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params){
        return DB.execute(dbRoute, sql, params);
    }
    /**
     * Runs the same SQL once for each parameter array in paramsList and returns the per-statement
     * update counts.
     */
    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList){
        return DB.executeBatch(dbRoute,sql,paramsList);
    }

    public static boolean exitsTable(DBRoute dbRoute, String tableName){
        return DB.exitsTable(dbRoute, tableName);
    }
}
