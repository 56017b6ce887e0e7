// Stand-in of the host platform class kd.bos.metadata.entity.businessfield.PrintCountField, written from this project's callers.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.IntegerField;

public class PrintCountField extends IntegerField {
}
