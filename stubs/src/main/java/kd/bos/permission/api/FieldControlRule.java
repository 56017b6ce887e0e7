// Stand-in of the host platform class kd.bos.permission.api.FieldControlRule, written from this project's callers.
package kd.bos.permission.api;

import java.util.HashSet;
import java.util.Set;

public class FieldControlRule {
    private Set<String> canNotReadFields = new HashSet<>();

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public void setCanNotReadFields(Set<String> canNotReadFields) {
        this.canNotReadFields = canNotReadFields;
    }
}
