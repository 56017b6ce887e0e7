// Stand-in of the host platform class kd.bos.mvc.SessionManager, written from this project's callers.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/** The pages open in the current session, by page id. */
public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The open view; plug-ins play no part here, so it is the same view. */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getView(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
