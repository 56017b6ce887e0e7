// Stand-in of the host platform class kd.bos.entity.datamodel.ListField, written from this project's callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A column of a list: the field name and the property it shows. */
public class ListField {

    private final String fieldName;
    private IDataEntityProperty srcFieldProp;
    private IDataEntityProperty fieldProp;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
