// Stand-in of the host platform class kd.bos.permission.api.FieldControlRules, written from this project's callers.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class FieldControlRules {
    private final List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() {
        return fieldControlRuleDtos;
    }
}
