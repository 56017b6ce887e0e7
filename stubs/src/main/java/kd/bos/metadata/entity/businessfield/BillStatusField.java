// Stand-in of the host platform class kd.bos.metadata.entity.businessfield.BillStatusField, written from this project's callers.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.ComboField;

public class BillStatusField extends ComboField {
}
