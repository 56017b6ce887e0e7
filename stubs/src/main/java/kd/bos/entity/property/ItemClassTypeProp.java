// Stand-in of the host platform class kd.bos.entity.property.ItemClassTypeProp, written from this project's callers.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds which entity an ItemClassProp of the same row points to. */
public class ItemClassTypeProp extends ComboProp {
    private List<String> baseEntityIds = new ArrayList<>();
    private final Map<String, Object> itemTypes = new LinkedHashMap<>();

    public List<String> getBaseEntityIds() { return baseEntityIds; }
    public void setBaseEntityIds(List<String> baseEntityIds) { this.baseEntityIds = baseEntityIds; }
    public Map<String, Object> getItemTypes() { return itemTypes; }
}
