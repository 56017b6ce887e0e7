/*
 * Ties three constants to the one-letter codes A, B and C, read through getName.
 */
package kd.hr.hbp.common.enums;

public enum AnonymousTypeEnum {
    FIXED("A"),
    CLEAR("B"),
    CUSTOM("C");

    private final String name;

    AnonymousTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
