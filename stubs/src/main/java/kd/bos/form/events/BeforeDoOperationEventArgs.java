// Stand-in of the host platform class kd.bos.form.events.BeforeDoOperationEventArgs, written from this project's callers.
package kd.bos.form.events;

import java.util.EventObject;

/** Raised before a form runs an operation; a listener may cancel it. */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
