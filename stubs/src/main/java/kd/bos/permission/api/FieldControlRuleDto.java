// Stand-in of the host platform class kd.bos.permission.api.FieldControlRuleDto, written from this project's callers.
package kd.bos.permission.api;

public class FieldControlRuleDto {
    private final FieldControlRule fieldControlRule;

    public FieldControlRuleDto(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }
}
