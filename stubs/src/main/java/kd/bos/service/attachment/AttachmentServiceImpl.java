// Stand-in of the host platform class kd.bos.service.attachment.AttachmentServiceImpl, written from this project's callers.
package kd.bos.service.attachment;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;

/** Attachment fields: a multi-select of bd_attachment rows whose "url" points at the stored file. */
public class AttachmentServiceImpl implements IAttachmentOperateService, IAttachmentFieldModelProxy {

    @Override
    public boolean checkIfHasAttProp(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getAllFields().values().stream()
            .anyMatch(p -> p instanceof AttachmentProp);
    }

    @Override
    public void persistAttachments(OperateOption option, DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
                if (!(p instanceof AttachmentProp) || !(obj.get(p.getName()) instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    DynamicObject att = row.getDynamicObject("fbasedataid");
                    if (att != null && att.getString("url") != null) {
                        RequestContext rc = RequestContext.get();
                        String path = FileNameUtils.getAttachmentFileName(rc.getTenantId(), rc.getAccountId(), obj.getPkValue(),
                            att.getString("name"));
                        att.set("url", AttachmentServiceHelper.persistTempFile(path, att.getString("url")));
                    }
                }
            }
        }
    }

    /** Each row of the target gets the same attachment as the source row. */
    public void copyAttachmentField(DynamicObjectCollection source, DynamicObjectCollection target, String pageId) {
        for (DynamicObject row : source) {
            DynamicObject copy = target.addNew();
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (p != row.getDataEntityType().getPrimaryKey()) {
                    copy.set(p.getName(), row.get(p.getName()));
                }
            }
        }
    }
}
