// Stand-in of the host platform class kd.bos.metadata.form.control.ButtonAp, written from this project's callers.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<ButtonAp> {
}
