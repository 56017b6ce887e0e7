/*
 * Pairs a form's data model with its form view so the admin-group save hooks can read and change
 * the page being saved; the no-argument constructor leaves both fields null until the setters run.
 */
package kd.hr.hbp.business.extpoint.permission.hradmi;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class AdminGroupPermSubBO {
    private IDataModel model;
    private IFormView view;

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public AdminGroupPermSubBO(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;
    }

    public AdminGroupPermSubBO() {
    }
}
