/*
 * Turns an array of query filters into a string of SQL conditions that can be appended to an
 * existing where clause. QFilterUtilHR renders each non-null filter using this builder's
 * temp-table flag, temp-table map, route and threshold. Those settings must therefore be in place,
 * through the four-argument constructor or the setters, before qFilterToString is called.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.Arrays;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;

/**
 * query filter to sql where clause
 *
 */
public class CriteriaBuilder {

    private QFilter[] filters;
    private boolean bTmpTable;

    private Map<String, PKTempTable> tmpTableMap;
    private DBRoute route;

    /**
     * Passed unchanged to QFilterUtilHR as its threshold argument, and changed only through
     * setTmpTableThresh.
     */
    private int tmpTableThresh = 10000;
   /**
    * Leaves bTmpTable false and tmpTableMap null, so filters are rendered without temp-table
    * settings.
    */
   public CriteriaBuilder(QFilter[] filters, DBRoute route){
        this.filters = filters;
        this.route = route;
    }

    public CriteriaBuilder(QFilter[] filters, DBRoute route, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap){
        this.filters = filters;
        this.bTmpTable = bTmpTable;
        this.route = route;
        this.tmpTableMap = tmpTableMap;
    }

    /**
     * Each non-null filter adds " and <condition>", so the result starts with " and " and fits
     * after an existing condition. Two filters give " and A and B", while an empty or all-null
     * array gives "". The array itself must not be null, because the loop reads it directly.
     */
    public String qFilterToString() {
        StringBuilder whereSqlBuilder = new StringBuilder();
        QFilter filter;
        for (QFilter qFilter : getFilters()) {
            filter = qFilter;
            if (filter != null) {
                String sqlStr = QFilterUtilHR.toQFilterString(filter, true, this.isbTmpTable(), this.getTmpTableMap(), this.getRoute(), this.getTmpTableThresh());
                whereSqlBuilder.append(" and ").append(sqlStr);
            }
        }
        return whereSqlBuilder.toString();
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public boolean isbTmpTable() {
        return bTmpTable;
    }

    public void setbTmpTable(boolean bTmpTable) {
        this.bTmpTable = bTmpTable;
    }

    public DBRoute getRoute() {
        return route;
    }

    public void setRoute(DBRoute route) {
        this.route = route;
    }

    public Map<String, PKTempTable> getTmpTableMap() {
        return tmpTableMap;
    }

    public void setTmpTableMap(Map<String, PKTempTable> tmpTableMap) {
        this.tmpTableMap = tmpTableMap;
    }

    public int getTmpTableThresh() {
        return tmpTableThresh;
    }

    public void setTmpTableThresh(int tmpTableThresh) {
        this.tmpTableThresh = tmpTableThresh;
    }

    @Override
    public String toString() {
        return "CriteriaBuilder{" +
                "filters=" + Arrays.toString(filters) +
                ", bTmpTable=" + bTmpTable +
                ", route=" + route +
                ", tmpTableMap=" + tmpTableMap +
                ", tmpTableThresh=" + tmpTableThresh +
                '}';
    }
}
