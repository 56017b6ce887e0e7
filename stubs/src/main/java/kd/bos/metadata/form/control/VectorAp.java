// Stand-in of the host platform class kd.bos.metadata.form.control.VectorAp, written from this project's callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp<VectorAp> {

    public void setClickable(boolean clickable) {
        set("clickable", clickable);
    }

    public void setHoverClass(String hoverClass) {
        set("hoverClass", hoverClass);
    }

    public void setNeedHoverClass(boolean needHoverClass) {
        set("needHoverClass", needHoverClass);
    }

    public void setOperationKey(String operationKey) {
        set("operationKey", operationKey);
    }

    public void setfontClass(String fontClass) {
        set("fontClass", fontClass);
    }
}
