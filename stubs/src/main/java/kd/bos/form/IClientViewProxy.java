// Stand-in of the host platform class kd.bos.form.IClientViewProxy, written from this project's callers.
package kd.bos.form;

/** The actions a view sends to its client. */
public interface IClientViewProxy {

    void addAction(String action, Object param);
}
