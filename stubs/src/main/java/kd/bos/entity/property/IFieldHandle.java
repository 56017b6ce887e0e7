// Stand-in of the host platform class kd.bos.entity.property.IFieldHandle, written from this project's callers.
package kd.bos.entity.property;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IFieldHandle {
    Object getDefValue();

    boolean isMustInput();

    /** The value of this field of the given object, as shown (combo item name, referenced name ...). */
    Object getBasePropDisplayValue(Object dataEntity);

    AbstractColumnDesc getListColumnDesc(ListField listField);
}
