/*
 * Holds one value to be written for a named property, together with its data type, optional
 * language and pinyin flag, plus a public list of nested values. Every field except the nests list
 * is set only by a constructor, since there are no setters. The string constructors force STRING
 * as the type, while the mapping constructor takes the name and type from an EsMappingProperty.
 */
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.lang.Lang;

public class EsPropertyValue {
    private String propertyName;
    private EsDataType dataType;
    private Lang lang;
    private Object value;
    private boolean withPinyin;
    /**
     * Public and mutable, holding untyped objects; starts empty.
     */
    public List<Object> nests = new ArrayList<>();

    /**
     * Leaves every field null or false, so all getters return null or false until nothing else is
     * possible, since no setters exist.
     */
    public EsPropertyValue() {

    }

    public EsPropertyValue(String propertyName, Lang lang, String value, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = lang;
        this.withPinyin = withPinyin;
        this.value = value;

    }

    public EsPropertyValue(String propertyName, String value, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = null;
        this.withPinyin = withPinyin;
        this.value = value;
    }

    public EsPropertyValue(String propertyName, EsDataType dataType, Object value) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.value = value;
        this.withPinyin = false;
    }

    /**
     * dataType is never assigned here, so getDataType returns null for values built this way.
     */
    public EsPropertyValue(String propertyName, Object value) {
        this.propertyName = propertyName;
        this.lang = null;
        this.value = value;
        this.withPinyin = false;
    }

    /**
     * Reads mp's package-visible fields directly; lang is null and withPinyin false even when mp
     * carries a language or pinyin flag. A null mp throws NullPointerException.
     */
    public EsPropertyValue(EsMappingProperty mp, Object value) {
        this.propertyName = mp.propertyName;
        this.dataType = mp.dataType;
        this.lang = null;
        this.value = value;
        this.withPinyin = false;
    }

    public String getPropertyName() {
        return this.propertyName;
    }

    public Lang getLang() {
        return this.lang;
    }

    public EsDataType getDataType() {
        return this.dataType;
    }

    public Object getValue() {
        return this.value;
    }

    public boolean isWithPinyin() {
        return withPinyin;
    }

    @Override
    public String toString() {
        return "EsPropertyValue [propertyName=" + propertyName + ", dataType=" + dataType + ", lang=" + lang
                + ", value=" + value + ", withPinyin=" + withPinyin + "]";
    }

}
