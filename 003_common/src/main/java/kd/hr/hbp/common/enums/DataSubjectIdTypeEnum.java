/*
 * Ties five constants to the one-letter codes A to E, and getName returns that code rather than
 * the constant's name.
 */
package kd.hr.hbp.common.enums;

public enum DataSubjectIdTypeEnum {
    PERSONID("A"),
    EMPLOYEEID("B"),
    DEPEMPID("C"),
    CANDIDATEID("D"),
    RESUMEID("E");

    private final String name;

    DataSubjectIdTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
