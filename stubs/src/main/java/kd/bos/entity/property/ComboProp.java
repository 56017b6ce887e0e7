// Stand-in of the host platform class kd.bos.entity.property.ComboProp, written from this project's callers.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A field with a fixed list of items; the stored value is the item's value. */
public class ComboProp extends FieldProp {
    protected List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
        defaultValue = "";
    }

    public List<ValueMapItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ValueMapItem> comboItems) { this.comboItems = comboItems; }

    /** The shown name of the item whose value is given; the value itself when no item has it. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return value;
    }

    @Override
    public Object getBasePropDisplayValue(Object dataEntity) {
        Object v = getValue(dataEntity);
        return v == null ? null : getItemByName(v.toString());
    }
}
