// Stand-in of the host platform class kd.bos.base.MobileBaseShowParameter, written from this project's callers.
package kd.bos.base;

import kd.bos.bill.MobileBillShowParameter;

/** Parameters for opening a base-data form on a mobile client. */
public class MobileBaseShowParameter extends MobileBillShowParameter {
}
