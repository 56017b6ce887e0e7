// Stand-in of the host platform class kd.bos.dataentity.RefObject, written from this project's callers.
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public RefObject() {
    }

    public RefObject(T value) {
        this.value = value;
    }

    public T getValue() { return value; }
    public void setValue(T value) { this.value = value; }
}
