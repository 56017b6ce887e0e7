/*
 * Describes one entity in a weighted smart search: its number, its alias, and a field string. The
 * only constructor takes all three, so each instance starts with values for every field; setters
 * can change them later.
 */
package kd.hr.hbp.common.model.smartsearch;

/**
 * 智能搜索权重实体
 */
public class SmartSearchEntity {
    /**
     * 实体标识
     */
    private String entityNumber;

    /**
     * 实体别名
     */
    private String entityAlias;

    /**
     * 实体字段
     */
    private String fieldAliasStr;

    /**
     * Stores the three arguments as given, with no null or empty checks.
     */
    public SmartSearchEntity(String entityNumber, String entityAlias,
                             String fieldAliasStr) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.fieldAliasStr = fieldAliasStr;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getFieldAliasStr() {
        return fieldAliasStr;
    }

    public void setFieldAliasStr(String fieldAliasStr) {
        this.fieldAliasStr = fieldAliasStr;
    }
}
