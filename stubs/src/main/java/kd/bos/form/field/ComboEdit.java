// Stand-in of the host platform class kd.bos.form.field.ComboEdit, written from this project's callers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/** A drop-down editor; the items set on it are kept and sent to the client. */
public class ComboEdit extends Control {

    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        sendAction("setComboItems", comboItems);
    }
}
