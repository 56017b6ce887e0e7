/*
 * Scheduled-task entry that ignores its context and parameters and only calls
 * HRCertManager.checkSyncCertInfoThread.
 */
package kd.hr.hbp.bussiness.cert;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public final class HRCertSyncTask extends AbstractTask {
    
    @Override
    public void execute(RequestContext context, Map<String, Object> map) throws KDException {
        HRCertManager.checkSyncCertInfoThread();
    }
}
