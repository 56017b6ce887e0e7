/*
 * Defines a schedulable task by extending the scheduler's AbstractTask; its execute override
 * receives the request context and parameter map without using them.
 */
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class CommonBizTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 空实现
    }
}
