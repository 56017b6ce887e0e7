// Stand-in of the host platform class kd.bos.form.plugin.AbstractFormPlugin, written from this project's callers.
package kd.bos.form.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** Base of form plug-ins; the host gives it the view it serves. */
public abstract class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }
}
