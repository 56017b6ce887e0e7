// Stand-in of the host platform class kd.bos.form.events.ClosedCallBackEvent, written from this project's callers.
package kd.bos.form.events;

import java.util.EventObject;

/** Raised on the plug-in named by a close call-back, with what the closed form returned. */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
