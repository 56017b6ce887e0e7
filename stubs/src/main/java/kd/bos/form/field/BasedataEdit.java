// Stand-in of the host platform class kd.bos.form.field.BasedataEdit, written from this project's callers.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** The editor of a basedata field, bound to the field's property. */
public class BasedataEdit extends Control {

    private IDataEntityProperty property;

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }
}
