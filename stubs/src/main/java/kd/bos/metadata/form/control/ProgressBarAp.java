// Stand-in of the host platform class kd.bos.metadata.form.control.ProgressBarAp, written from this project's callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ProgressBarAp extends ControlAp<ProgressBarAp> {

    public void setIntervalTime(int intervalTime) {
        set("intervalTime", intervalTime);
    }
}
