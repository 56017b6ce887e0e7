// Stand-in of the host platform class kd.bos.entity.property.MulComboProp, written from this project's callers.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

/** A combo holding several values, stored as ",A,B,". */
public class MulComboProp extends ComboProp {
    @Override
    public String getItemByName(String value) {
        if (value == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.isEmpty()) {
                names.add(super.getItemByName(part));
            }
        }
        return String.join(",", names);
    }
}
