/*
 * Gives the flow tests a plug-in service with predictable results: the synchronous path returns a
 * computed map, and the asynchronous path returns nothing until query supplies the job id.
 */
package kd.hr.hbp.business.flow;

import java.util.Map;

import kd.hr.hbp.business.flow.job.service.HRAbstractFlowJobService;
import kd.hr.hbp.business.flow.job.service.HRJobServiceRequest;
import kd.hr.hbp.business.flow.job.service.HRJobServiceResult;

/** A job capability of type plug-in: doubles "count"; with "async" it only starts and is polled by query. */
public class TestJobService extends HRAbstractFlowJobService {
    /**
     * Left empty, so nothing is checked or prepared before execute.
     */
    @Override
    public void beforeExecute(HRJobServiceRequest request) {
    }

    @Override
    public HRJobServiceResult execute(HRJobServiceRequest request) {
        Map<String, Object> data = request.getRequestData();
        if (data.containsKey("async")) {
            return HRJobServiceResult.asynSuccess();
        }
        // count must parse as an int or parseInt throws; the string "21" gives 42.
        return HRJobServiceResult.synSuccess(Map.of("doubled", Integer.parseInt(String.valueOf(data.get("count"))) * 2));
    }

    @Override
    public HRJobServiceResult query(HRJobServiceRequest request) {
        return HRJobServiceResult.asynEndSuccess(Map.of("polled", request.getJobId()));
    }
}
