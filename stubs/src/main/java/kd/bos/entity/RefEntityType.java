// Stand-in of the host platform class kd.bos.entity.RefEntityType, written from this project's callers.
package kd.bos.entity;

public class RefEntityType extends EntityType {
    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }
}
