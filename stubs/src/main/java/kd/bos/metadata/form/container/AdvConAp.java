// Stand-in of the host platform class kd.bos.metadata.form.container.AdvConAp, written from this project's callers.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConAp extends ControlAp<AdvConAp> {

    public void setOverflow(String overflow) {
        set("overflow", overflow);
    }

    public void setCollapsible(boolean collapsible) {
        set("collapsible", collapsible);
    }
}
