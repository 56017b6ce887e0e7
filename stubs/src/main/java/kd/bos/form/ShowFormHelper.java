// Stand-in of the host platform class kd.bos.form.ShowFormHelper, written from this project's callers.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** A look-up list of the given entity in a modal window. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style,
            boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(f7Style == 0 ? "bos_listf7" : "bos_treelistf7");
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
