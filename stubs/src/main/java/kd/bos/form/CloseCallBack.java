// Stand-in of the host platform class kd.bos.form.CloseCallBack, written from this project's callers.
package kd.bos.form;

import java.io.Serializable;

/** Which plug-in class and action id hear about it when a shown form closes. */
public class CloseCallBack implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this(plugin.getClass().getName(), actionId);
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
