// Stand-in of the host platform class kd.bos.entity.format.FormatTypes, written from this project's callers.
package kd.bos.entity.format;

public enum FormatTypes {
    Date(1), Time(2);

    private final int value;

    FormatTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
