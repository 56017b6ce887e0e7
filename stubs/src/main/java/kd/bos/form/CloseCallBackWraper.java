// Stand-in of the host platform class kd.bos.form.CloseCallBackWraper, written from this project's callers.
package kd.bos.form;

import java.io.Serializable;

/** A close call-back addressed to a page, with the data returned to it. */
public class CloseCallBackWraper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String pageId;
    private final CloseCallBack closeCallBack;
    private final String closedPageId;
    private final boolean cancelled;
    private Object returnData;

    public CloseCallBackWraper(String pageId, CloseCallBack closeCallBack, String closedPageId, boolean cancelled) {
        this.pageId = pageId;
        this.closeCallBack = closeCallBack;
        this.closedPageId = closedPageId;
        this.cancelled = cancelled;
    }

    public String getPageId() {
        return pageId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public String getClosedPageId() {
        return closedPageId;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}
