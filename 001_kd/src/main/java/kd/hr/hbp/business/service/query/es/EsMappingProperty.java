/*
 * Describes one field of a search-index mapping: its name, data type, index and search tokenizers,
 * optional language, pinyin flag, maximum size, and a public list of child mappings. Constructors
 * fix the name and type, and every text-oriented form forces STRING. Tokenizers default to
 * STANDARD and size to 1024 until changed. setTokenizerType and setSize return this so they can be
 * chained after construction. EsPropertyValue reads the name and type fields of an instance
 * directly to build a value for the same field.
 */
package kd.hr.hbp.business.service.query.es;

import java.util.ArrayList;
import java.util.List;

import kd.bos.lang.Lang;

public class EsMappingProperty {
    String propertyName;
    EsDataType dataType;
    /**
     * Both tokenizers start as STANDARD; tokenizerType changes only through the four-argument
     * constructor or setTokenizerType, searchTokenizerType only through its own setter.
     */
    EsTokenizerType tokenizerType = EsTokenizerType.STANDARD;
    EsTokenizerType searchTokenizerType = EsTokenizerType.STANDARD;
    Lang lang;
    boolean withPinyin;
    /**
     * Stays 1024 unless setSize is called.
     */
    long propertySize = 1024;
    /**
     * Public and mutable, starts empty; callers add child mappings straight into it.
     */
    public List<EsMappingProperty> nests = new ArrayList<>();

    public EsMappingProperty(String propertyName, Lang lang, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = lang;
        this.withPinyin = withPinyin;
    }

    /**
     * Same as the language form but with lang left null.
     */
    public EsMappingProperty(String propertyName, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = null;
        this.withPinyin = withPinyin;
    }

    public EsMappingProperty(String propertyName, EsDataType dataType) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.withPinyin = false;
    }

    public EsMappingProperty(String propertyName, EsDataType dataType, EsTokenizerType tokenizerType) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.withPinyin = false;
        this.tokenizerType = tokenizerType;
    }

    public EsMappingProperty setTokenizerType(EsTokenizerType tokenizerType) {
        this.tokenizerType = tokenizerType;
        return this;
    }

    /**
     * Clamps only the upper end: setSize(40000) stores 32766, setSize(500) stores 500, and zero or
     * negative sizes are stored unchanged.
     */
    public EsMappingProperty setSize(long propertySize) {
        // 最大长度 32766
        if (propertySize > 32766) this.propertySize = 32766;
        else this.propertySize = propertySize;
        return this;
    }

    public long getPropertySize() {
        return propertySize;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public String getPropertyName() {
        return this.propertyName;
    }

    public Lang getLang() {
        return this.lang;
    }

    public boolean isWithPinyin() {
        return withPinyin;
    }

    public EsTokenizerType getSearchTokenizerType() {
        return searchTokenizerType;
    }

    /**
     * Returns void, unlike setTokenizerType, so it cannot be chained.
     */
    public void setSearchTokenizerType(EsTokenizerType searchTokenizerType) {
        this.searchTokenizerType = searchTokenizerType;
    }

    public EsTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    @Override
    public String toString() {
        // searchTokenizerType and nests are not included in this text.
        return "EsMappingProperty [propertyName=" + propertyName + ", dataType=" + dataType + ", tokenizerType="
                + tokenizerType + ", lang=" + lang + ", withPinyin=" + withPinyin + ", propertySize=" + propertySize
                + "]";
    }

}
