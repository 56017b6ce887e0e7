// Stand-in of the host platform class kd.bos.ext.hr.metadata.field.HisModelBasedataField, written from this project's callers.
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.businessfield.BasedataField;

/** A base-data field of a history-model entity; selData tells which rows it offers ("bd", ...). */
public class HisModelBasedataField extends BasedataField {
    private String selData;

    public String getSelData() {
        return selData;
    }

    public void setSelData(String selData) {
        this.selData = selData;
    }
}
