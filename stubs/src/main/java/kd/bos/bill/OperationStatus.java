// Stand-in of the host platform class kd.bos.bill.OperationStatus, written from this project's callers.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
