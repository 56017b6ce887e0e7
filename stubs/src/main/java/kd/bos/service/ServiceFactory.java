// Stand-in of the host platform class kd.bos.service.ServiceFactory, written from this project's callers.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.log.api.ILogService;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.org.api.IOrgService;
import kd.bos.org.service.OrgService;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.attachment.AttachmentServiceImpl;
import kd.bos.service.attachment.IAttachmentOperateService;
import kd.bos.service.metadata.MetadataService;

/** Platform services by interface; a test may register its own. Asking for any other service throws. */
public final class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        AttachmentServiceImpl attachments = new AttachmentServiceImpl();
        SERVICES.put(IAttachmentFieldModelProxy.class, attachments);
        SERVICES.put(IAttachmentOperateService.class, attachments);
        SERVICES.put(IInteService.class, new InteServiceImpl());
        SERVICES.put(IOrgService.class, new OrgService());
        SERVICES.put(MetadataService.class, new MetadataService());
        SERVICES.put(PermissionService.class, (PermissionService) (userId, appId, formId) -> null);
        SERVICES.put(ILogService.class, (ILogService) log -> LogFactory.getLog(ILogService.class).info(
            "app log: user {} app {} entity {} op {}: {}", log.getUserID(), log.getBizAppID(), log.getBizObjID(),
            log.getOpName(), log.getOpDescription()));
    }

    private ServiceFactory() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s == null) {
            throw new IllegalStateException("platform service not available: " + type.getName());
        }
        return (T) s;
    }
}
