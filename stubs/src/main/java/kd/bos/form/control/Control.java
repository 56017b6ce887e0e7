// Stand-in of the host platform class kd.bos.form.control.Control, written from this project's callers.
package kd.bos.form.control;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/** A control of a shown form, known by its key. */
public class Control {

    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Sends an action for this control to the client; without a view there is no client. */
    protected void sendAction(String action, Object param) {
        if (view != null) {
            view.getService(IClientViewProxy.class).addAction(key + "." + action, param);
        }
    }
}
