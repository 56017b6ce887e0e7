// Stand-in of the host platform class kd.bos.orm.query.QParameter, written from this project's callers.
package kd.bos.orm.query;

public class QParameter {
    private final String sql;
    private final Object[] parameters;

    public QParameter(String sql, Object... parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    public String getSql() { return sql; }
    public Object[] getParameters() { return parameters; }
}
