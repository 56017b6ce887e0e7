// Stand-in of the host platform class kd.bos.bill.BillShowParameter, written from this project's callers.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Shows one bill; the primary key names the row it opens. */
public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
