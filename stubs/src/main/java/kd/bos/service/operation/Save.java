// Stand-in of the host platform class kd.bos.service.operation.Save, written from this project's callers.
package kd.bos.service.operation;

/** An operation of type save. */
public class Save extends EntityOperateService {
}
