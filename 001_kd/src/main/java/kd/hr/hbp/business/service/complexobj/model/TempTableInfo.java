/*
 * Carries a sub-query SQL string, the alias the sub-query is referenced by, and the condition rows
 * that join it to the outer query.
 */
package kd.hr.hbp.business.service.complexobj.model;

import java.util.List;

import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;

public class TempTableInfo {
    private String subSql;

    /**
     * Defaults to "temp_sub", so two instances used in one query share this alias unless
     * setTableAlias changes one of them.
     */
    private String tableAlias = "temp_sub";

    private List<HRComplexObjConditionRow> joinRowList;

    public String getSubSql() {
        return subSql;
    }

    public void setSubSql(String subSql) {
        this.subSql = subSql;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public List<HRComplexObjConditionRow> getJoinRowList() {
        return joinRowList;
    }

    public void setJoinRowList(List<HRComplexObjConditionRow> joinRowList) {
        this.joinRowList = joinRowList;
    }
}
