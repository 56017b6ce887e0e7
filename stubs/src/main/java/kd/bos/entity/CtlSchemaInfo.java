// Stand-in of the host platform class kd.bos.entity.CtlSchemaInfo, written from this project's callers.
package kd.bos.entity;

/**
 * Immutable id, number, isv and app values, fixed at construction.
 */
public class CtlSchemaInfo {
    private final String id;
    private final String number;
    private final String isv;
    private final String app;

    public CtlSchemaInfo(String id, String number, String isv, String app) {
        this.id = id;
        this.number = number;
        this.isv = isv;
        this.app = app;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getIsv() {
        return isv;
    }

    public String getApp() {
        return app;
    }
}
