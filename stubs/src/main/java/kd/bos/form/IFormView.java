// Stand-in of the host platform class kd.bos.form.IFormView, written from this project's callers.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** A shown form: its parameter, data model, page cache and controls. */
public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    /** Keeps the current show parameter (with its custom params) for later requests. */
    void cacheFormShowParameter();

    IPageCache getPageCache();

    /** The view's services: IPageCache and IClientViewProxy. */
    <T> T getService(Class<T> type);

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void download(String url);

    void sendFormAction(IFormView view);
}
