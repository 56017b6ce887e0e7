/*
 * Maps each kind of version change (new, update, delete) to the string key that groups changed
 * version records in the calculation result.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

public enum EnumVersionDataChangeType {
    NEW("new"), UPDATE("update"), DELETE("delete");

    private String type;

    public String getType() {
        return type;
    }

    EnumVersionDataChangeType(String type) {
        this.type = type;
    }
}
