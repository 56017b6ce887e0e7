// Stand-in of the host platform class kd.bos.entity.AppInfo, written from this project's callers.
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;
    private final String isv;

    public AppInfo(String id, String number, String isv) {
        this.id = id;
        this.number = number;
        this.isv = isv;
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
}
