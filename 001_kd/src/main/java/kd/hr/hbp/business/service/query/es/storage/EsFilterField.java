package kd.hr.hbp.business.service.query.es.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * es过滤条件：property cp value，path为nested文档的路径（主实体字段为空）。
 * and/or attach further conditions in order, like QFilter nests: a.and(b).or(c) means
 * (a and b) or c. Both change this condition and return it.
 */
public class EsFilterField {
    private String path;
    private String property;
    private String cp;
    private Object value;
    /**
     * nests and nestIsAnd are parallel: and/or always append to both, so index i of one belongs to
     * index i of the other.
     */
    private final List<EsFilterField> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public EsFilterField(String path, String property, String cp) {
        // A null value with "=" or "!=" becomes a test for whether the field exists.
        this(path, property, cp, null);
    }

    /**
     * The value may be an Object[] (for in / not in).
     */
    public EsFilterField(String path, String property, String cp, Object value) {
        // A Collection works as well as an Object[]. The value is kept as passed.
        this.path = path;
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public EsFilterField and(EsFilterField filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public EsFilterField or(EsFilterField filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public String getPath() {
        return path;
    }

    public String getProperty() {
        return property;
    }

    public String getCp() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns the live list, so changes made through it alter this filter.
     */
    List<EsFilterField> getNests() {
        return nests;
    }

    /**
     * nestIndex must be below getNests().size().
     */
    boolean isAnd(int nestIndex) {
        return nestIsAnd.get(nestIndex);
    }
}
