// Stand-in of the host platform class kd.bos.mvc.list.ListView, written from this project's callers.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

/** A shown list: the listed entity is the bill form id; a tree list also has a tree part. */
public class ListView extends FormView {

    private ITreeListView treeListView;

    public ListView(ListShowParameter parameter, IDataModel model) {
        super(parameter, model);
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }
}
