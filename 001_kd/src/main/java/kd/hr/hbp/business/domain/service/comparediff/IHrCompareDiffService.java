/*
 * Declares the comparison operations: a field-by-field difference test between two entities, plus
 * single and batch checks that return their per-record results wrapped in an HrApiResponse.
 */
package kd.hr.hbp.business.domain.service.comparediff;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * @Description HR对比逻辑服务
 */
public interface IHrCompareDiffService {

    /**
     * Compares oldEntity with newEntity; ignoreFields names fields to skip, and the two flags
     * choose whether time fields and the status field are skipped as well.
     */
    boolean isDiff(DynamicObject oldEntity, DynamicObject newEntity, Set<String> ignoreFields, boolean ignoreTimeFields, boolean ignoreStatusField);

    /**
     * Checks one input request and returns a list of results.
     */
    HrApiResponse<List<CompareDiffApiOutPutParam>> isNewData(CompareDiffApiInputParam compareDiffApiInputParam);

    /**
     * Batch form of isNewData, taking many inputs in one call.
     */
    HrApiResponse<List<CompareDiffApiOutPutParam>> isNewDataBatch(CompareDiffApiBatchInputParam compareDiffApiInputBatchParam);
}
