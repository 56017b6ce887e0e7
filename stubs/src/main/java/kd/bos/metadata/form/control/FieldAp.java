// Stand-in of the host platform class kd.bos.metadata.form.control.FieldAp, written from this project's callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

/** The appearance of a field; it carries the field it shows. */
public class FieldAp<T> extends ControlAp<T> {

    private Field<?> field;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    public String getMask() {
        return (String) getProperties().get("mask");
    }

    public void setMask(String mask) {
        set("mask", mask);
    }

    public void setFieldStyle(int fieldStyle) {
        set("fieldStyle", fieldStyle);
    }

    public void setFieldForeColor(String fieldForeColor) {
        set("fieldForeColor", fieldForeColor);
    }

    public void setFieldBackColor(String fieldBackColor) {
        set("fieldBackColor", fieldBackColor);
    }

    public void setShowTitle(boolean showTitle) {
        set("showTitle", showTitle);
    }
}
