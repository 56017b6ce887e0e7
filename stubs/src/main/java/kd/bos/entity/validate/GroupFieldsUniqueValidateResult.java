// Stand-in of the host platform class kd.bos.entity.validate.GroupFieldsUniqueValidateResult, written from this project's callers.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** A validate result that also names the fields whose combined values were not unique. */
public class GroupFieldsUniqueValidateResult extends ValidateResult {

    private List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public void setFieldKeys(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }
}
