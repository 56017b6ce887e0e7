// Stand-in of the host platform class kd.bos.entity.MainEntityType, written from this project's callers.
package kd.bos.entity;

/** The type of a whole stored entity (bill, basedata ...). */
public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return getBizAppNumber();
    }
}
