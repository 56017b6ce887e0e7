// Stand-in of the host platform class kd.bos.entity.ISVInfo, written from this project's callers.
package kd.bos.entity;

public class ISVInfo {
    private final String id;
    private final String name;

    public ISVInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
