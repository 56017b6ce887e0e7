// Stand-in of the host platform class kd.bos.base.BaseShowParameter, written from this project's callers.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Parameters for opening a base-data form. */
public class BaseShowParameter extends BillShowParameter {
}
