// Stand-in of the host platform class kd.bos.metadata.entity.businessfield.AmountField, written from this project's callers.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {
}
