// Stand-in of the host platform class kd.bos.kdtx.common.Param, written from this project's callers.
package kd.bos.kdtx.common;

import java.io.Serializable;

/** Marks the parameter object of a distributed-transaction service call. */
public interface Param extends Serializable {
}
