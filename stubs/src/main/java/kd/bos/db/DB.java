// Stand-in of the host platform class kd.bos.db.DB, written from this project's callers.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/** Raw SQL on the one in-memory database that the ORM stand-in also writes to; SQL goes through HostDatabase.translate. */
public class DB {
    private static KDException error(SQLException e, String sql) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (HostDatabase.class) {
            try (PreparedStatement ps = HostDatabase.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } catch (SQLException e) {
                throw error(e, sql);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] names = new String[n];
            DataType[] types = new DataType[n];
            for (int i = 0; i < n; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase();
                types[i] = DataType.fromSqlType(md.getColumnType(i + 1));
            }
            DataSetBuilder b = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(names, types));
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                b.append(row);
            }
            return b.build();
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        synchronized (HostDatabase.class) {
            try (PreparedStatement ps = HostDatabase.prepare(sql, params)) {
                return ps.execute();
            } catch (SQLException e) {
                throw error(e, sql);
            }
        }
    }

    public static int update(DBRoute route, String sql) {
        return update(route, sql, new Object[0]);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        synchronized (HostDatabase.class) {
            try (PreparedStatement ps = HostDatabase.prepare(sql, params)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw error(e, sql);
            }
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        synchronized (HostDatabase.class) {
            try (PreparedStatement ps = HostDatabase.prepare(sql)) {
                for (Object[] params : paramsList) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, HostDatabase.toJdbc(params[i]));
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw error(e, sql);
            }
        }
    }

    public static boolean exitsTable(DBRoute route, String table) {
        synchronized (HostDatabase.class) {
            try (ResultSet rs = HostDatabase.connection().getMetaData().getTables(null, null, table.toLowerCase(), null)) {
                return rs.next();
            } catch (SQLException e) {
                throw error(e, table);
            }
        }
    }

    public static DBType getDBType(DBRoute route) {
        // Always H2, whatever route is passed, while the host reports the type of the database
        // that the route points to.
        return DBType.H2;
    }

    /** Read/write splitting marks of the host; one database here, so nothing to switch. */
    public static void beginThreadWrite() {
    }

    public static void beginThreadAutoReadWrite(String routeKey) {
    }

    public static void endThreadReadWrite() {
    }

}
