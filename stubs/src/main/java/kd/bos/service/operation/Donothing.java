// Stand-in of the host platform class kd.bos.service.operation.Donothing, written from this project's callers.
package kd.bos.service.operation;

/** An operation of type donothing: its plug-ins run, nothing is written. */
public class Donothing extends EntityOperateService {
}
