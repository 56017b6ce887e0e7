// Stand-in of the host platform class kd.bos.metadata.form.container.AdvConChildPanelAp, written from this project's callers.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConChildPanelAp extends ControlAp<AdvConChildPanelAp> {

    public void setOverflow(String overflow) {
        set("overflow", overflow);
    }

    public void setCollapsible(boolean collapsible) {
        set("collapsible", collapsible);
    }

    public void setDirection(String direction) {
        set("direction", direction);
    }
}
