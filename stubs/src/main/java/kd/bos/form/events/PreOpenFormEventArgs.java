// Stand-in of the host platform class kd.bos.form.events.PreOpenFormEventArgs, written from this project's callers.
package kd.bos.form.events;

import java.util.EventObject;

/** Raised before a form opens; a listener may cancel the opening with a message. */
public class PreOpenFormEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
