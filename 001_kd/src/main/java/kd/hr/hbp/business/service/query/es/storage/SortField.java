package kd.hr.hbp.business.service.query.es.storage;

/**
 * es排序字段：字段名、nested路径（主实体字段为null）和方向。
 * It is cached as JSON, so the bean keys are name, path and asc.
 */
public class SortField {
    private String name;
    private String path;
    /**
     * Defaults to ascending; the name-only constructor sorts ascending with no path.
     */
    private boolean asc = true;

    /**
     * name has no setter and is fixed once constructed.
     */
    public SortField(String name) {
        this.name = name;
    }

    public SortField(String name, String path, boolean asc) {
        this.name = name;
        this.path = path;
        this.asc = asc;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isAsc() {
        return asc;
    }

    public void setAsc(boolean asc) {
        this.asc = asc;
    }
}
