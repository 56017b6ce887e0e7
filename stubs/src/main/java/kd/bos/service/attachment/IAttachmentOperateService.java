// Stand-in of the host platform class kd.bos.service.attachment.IAttachmentOperateService, written from this project's callers.
package kd.bos.service.attachment;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface IAttachmentOperateService {
    /** Moves the temporary files of the rows' attachment fields into the attachment file service. */
    void persistAttachments(OperateOption option, DynamicObject[] dataEntities);
}
