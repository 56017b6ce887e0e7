/*
 * Writes application operation log entries. commonWriteLog fills an AppLogInfo with the operation
 * name, description, entity number, app id and current request user, and passes it to the
 * ILogService obtained from ServiceFactory.
 */
package kd.hr.hbp.business.service.operatelog;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

public class OperateLogService {

    public static void commonWriteLog(String operationName, String description, String entityNum, String appId) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setOpName(operationName);
        appLogInfo.setOpDescription(description);
        appLogInfo.setBizObjID(entityNum);
        appLogInfo.setBizAppID(appId);
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        service.addLog(appLogInfo);
    }

    /**
     * The description is a localized "operation succeeded" template with the operation name put
     * into its %s; the failure variant differs only in its template.
     */
    public static void commonWriteLog4Success(String operationName, String entityNum, String appId) {
        commonWriteLog(operationName,
                String.format(ResManager.loadKDString("%s操作执行成功", "OperateLogService_0", "hrmp-hbp-business", new Object[0]), operationName),
                entityNum, appId);
    }

    public static void commonWriteLog4Fail(String operationName, String entityNum, String appId) {
        commonWriteLog(operationName,
                String.format(ResManager.loadKDString("%s操作执行失败", "OperateLogService_1", "hrmp-hbp-business", new Object[0]), operationName),
                entityNum, appId);
    }
}
