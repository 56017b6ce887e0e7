/*
 * Describes how one wide-table field is stored and read. It records the alias used in the query,
 * the field path on its entity, a converted alias and the db column. It also records the table and
 * primary key column to read from, plus flags for multilingual, split-table and entry fields.
 * Equality and hashing cover all ten fields.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.Objects;

/**
 * 宽表字段信息类
 */
public class QueryField {

    private boolean multiLanguage;

    private boolean splitField;

    private boolean entryField;

    private String table;

    private String fieldEntityAlias;

    private String pkDbField;

    private String alias;

    private String originField;

    private String convertField;

    private String dbField;

    /**
     * Only the four naming values are set here. The flags start false, and table, pkDbField and
     * fieldEntityAlias stay null until their setters are called, as parseProp does for table and
     * key.
     */
    public QueryField(String alias, String originField, String convertField, String dbField) {
        this.alias = alias;
        this.originField = originField;
        this.convertField = convertField;
        this.dbField = dbField;
    }

    public boolean isMultiLanguage() {
        return multiLanguage;
    }

    public void setMultiLanguage(boolean multiLanguage) {
        this.multiLanguage = multiLanguage;
    }

    public boolean isSplitField() {
        return splitField;
    }

    public void setSplitField(boolean splitField) {
        this.splitField = splitField;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getPkDbField() {
        return pkDbField;
    }

    public void setPkDbField(String pkDbField) {
        this.pkDbField = pkDbField;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getOriginField() {
        return originField;
    }

    public void setOriginField(String originField) {
        this.originField = originField;
    }

    public String getConvertField() {
        return convertField;
    }

    public void setConvertField(String convertField) {
        this.convertField = convertField;
    }

    public String getDbField() {
        return dbField;
    }

    public void setDbField(String dbField) {
        this.dbField = dbField;
    }

    public boolean isEntryField() {
        return entryField;
    }

    public void setEntryField(boolean entryField) {
        this.entryField = entryField;
    }

    /**
     * True only for an entry field kept in the entry's own table. If the field is split out or
     * multilingual, it lives in another table; for example, entryField true with splitField true
     * gives false.
     */
    public boolean isEntrySelfField() {
        return entryField && !splitField && !multiLanguage;
    }

    public String getFieldEntityAlias() {
        return fieldEntityAlias;
    }

    public void setFieldEntityAlias(String fieldEntityAlias) {
        this.fieldEntityAlias = fieldEntityAlias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        QueryField that = (QueryField) o;
        // Every field, including the mutable table and flags, takes part in the comparison. Two
        // QueryFields for the same alias resolved to different tables are therefore unequal.
        return multiLanguage == that.multiLanguage && splitField == that.splitField && entryField == that.entryField && Objects.equals(table, that.table) && Objects.equals(fieldEntityAlias, that.fieldEntityAlias) && Objects.equals(pkDbField, that.pkDbField) && Objects.equals(alias, that.alias) && Objects.equals(originField, that.originField) && Objects.equals(convertField, that.convertField) && Objects.equals(dbField, that.dbField);
    }

    @Override
    public int hashCode() {
        // The hash uses the same mutable fields as equals. Changing a setter value after putting
        // the object in a hash-based collection leaves it under the old hash.
        return Objects.hash(multiLanguage, splitField, entryField, table, fieldEntityAlias, pkDbField, alias, originField, convertField, dbField);
    }
}
