// Stand-in of the host platform class kd.bos.service.operation.EntityOperateTypes, written from this project's callers.
package kd.bos.service.operation;

public final class EntityOperateTypes {
    private EntityOperateTypes() {
    }

    /** The operation class for an operation type of an entity definition ("save", "donothing", ...). */
    public static Object createEntityOperate(String type) {
        if ("save".equals(type)) {
            return new Save();
        }
        if ("donothing".equals(type)) {
            return new Donothing();
        }
        return new EntityOperateService();
    }
}
