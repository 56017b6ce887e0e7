// Stand-in of the host platform class kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy, written from this project's callers.
package kd.bos.mservice.svc.attach;

public interface IAttachmentFieldModelProxy {
    boolean checkIfHasAttProp(String entityNumber);
}
