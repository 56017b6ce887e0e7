/*
 * Holds the select data for one entity: its name and alias, the real table and its alias, and the
 * fields to select from it. Fields are added through addQueryField, which creates the list on
 * first use and keeps the aliases unique within it.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 字段查询对象
 */
public class EntitySelectField {

    /**
     * 实体名称
     */
    private String entityNum;

    /**
     * 实体别名
     */
    private String entityAlias;

    /**
     * 真实表名
     */
    private String table;

    /**
     * 表别名
     */
    private String tableAlias;

    /**
     * 查询字段列表，按别名去重
     */
    private List<QueryField> queryFields;

    /**
     * Aliases are compared without regard to case, and the earlier field wins, so adding alias
     * "Name" and then "name" keeps only the first. A null field is ignored. A missing list is
     * created, and the list is then stored back through setQueryFields.
     */
    public void addQueryField(QueryField queryField) {
        if (queryField == null) {
            return;
        }
        List<QueryField> tempSelectFields = this.getQueryFields();
        if (tempSelectFields == null) {
            tempSelectFields = new ArrayList<>();
        }
        boolean canAdd = true;
        for (QueryField tempSelectField : tempSelectFields) {
            if (HRStringUtils.equalsIgnoreCase(tempSelectField.getAlias(), queryField.getAlias())) {
                canAdd = false;
                break;
            }
        }
        if (canAdd) {
            tempSelectFields.add(queryField);
        }
        this.setQueryFields(tempSelectFields);
    }

    public List<QueryField> getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(List<QueryField> queryFields) {
        this.queryFields = queryFields;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }


}
