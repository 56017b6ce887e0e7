// Stand-in of the host platform class kd.bos.mvc.form.FormView, written from this project's callers.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

/**
 * A shown form without a client: it holds its show parameter, data model, page cache and
 * controls, registers itself in the session, and records what it would send to the client
 * (messages, shown forms, downloads, control actions) in {@link #getActions()}.
 */
public class FormView implements IFormView, IClientViewProxy {

    private final FormShowParameter parameter;
    private final IDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();

    public FormView(FormShowParameter parameter, IDataModel model) {
        this.parameter = parameter;
        this.model = model;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        SessionManager.getCurrent().put(this);
    }

    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public List<Map<String, Object>> getActions() {
        return actions;
    }

    @Override
    public void addAction(String action, Object param) {
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("action", action);
        act.put("param", param);
        actions.add(act);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** The parameter is kept by this view in the session already. */
    @Override
    public void cacheFormShowParameter() {
        SessionManager.getCurrent().put(this);
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) this;
        }
        throw new IllegalArgumentException("No view service " + type.getName());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public IFormView getParentView() {
        return SessionManager.getCurrent().getView(parameter.getParentPageId());
    }

    /** The top view of the chain of parents. */
    @Override
    public IFormView getMainView() {
        IFormView view = this;
        while (view.getParentView() != null) {
            view = view.getParentView();
        }
        return view;
    }

    /** Opens the form as a child of this view (a new view in the session, without data). */
    @Override
    public void showForm(FormShowParameter child) {
        child.setParentPageId(getPageId());
        new FormView(child, null);
        addAction("showForm", child);
    }

    @Override
    public void showMessage(String message) {
        addAction("showMessage", message);
    }

    @Override
    public void showTipNotification(String message) {
        addAction("showTipNotification", message);
    }

    @Override
    public void showErrorNotification(String message) {
        addAction("showErrorNotification", message);
    }

    @Override
    public void download(String url) {
        addAction("download", url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        addAction("sendFormAction", view.getPageId());
    }
}
