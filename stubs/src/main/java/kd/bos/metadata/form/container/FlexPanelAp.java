// Stand-in of the host platform class kd.bos.metadata.form.container.FlexPanelAp, written from this project's callers.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<FlexPanelAp> {

    public void setOverflow(String overflow) {
        set("overflow", overflow);
    }

    public void setCollapsible(boolean collapsible) {
        set("collapsible", collapsible);
    }

    public void setDirection(String direction) {
        set("direction", direction);
    }

    public void setAlignContent(String alignContent) {
        set("alignContent", alignContent);
    }

    public void setAlignItems(String alignItems) {
        set("alignItems", alignItems);
    }

    public void setClickable(boolean clickable) {
        set("clickable", clickable);
    }

    public void setDefaultcollapse(boolean defaultcollapse) {
        set("defaultcollapse", defaultcollapse);
    }

    public void setJustifyContent(String justifyContent) {
        set("justifyContent", justifyContent);
    }

    public void setShadow(boolean shadow) {
        set("shadow", shadow);
    }

    public void setWrap(boolean wrap) {
        set("wrap", wrap);
    }
}
