/*
 * Checks that the operation-log service writes one success entry and one failure entry through the
 * platform log service. Each entry carries the operation name, a description, the business object,
 * the app and the current user id. The platform service is swapped for a collector that appends to
 * a list, and the original is put back afterwards.
 */
package kd.hr.hbp.business.service.operatelog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;

/** The operation log writes one entry for the current user. */
class OperateLogServiceTest {

    @Test
    void writesSuccessAndFailureEntries() {
        List<AppLogInfo> written = new ArrayList<>();
        ILogService platform = ServiceFactory.getService(ILogService.class);
        // The method reference drops each AppLogInfo into written in call order, so index 0 is the
        // success entry and index 1 the failure entry.
        ServiceFactory.register(ILogService.class, written::add);
        RequestContext.get().setUserId("1001");
        try {
            OperateLogService.commonWriteLog4Success("audit", "haos_adminorghr", "haos");
            OperateLogService.commonWriteLog4Fail("audit", "haos_adminorghr", "haos");
        } finally {
            // Restoring in finally keeps later tests on the original service even if a write
            // throws.
            ServiceFactory.register(ILogService.class, platform);
        }

        assertEquals(2, written.size());
        AppLogInfo ok = written.get(0);
        assertEquals("audit", ok.getOpName());
        assertEquals("audit操作执行成功", ok.getOpDescription());
        assertEquals("haos_adminorghr", ok.getBizObjID());
        assertEquals("haos", ok.getBizAppID());
        // The string "1001" set on the request context is expected back as the long 1001.
        assertEquals(1001L, ok.getUserID());
        assertEquals("audit操作执行失败", written.get(1).getOpDescription());
    }
}
