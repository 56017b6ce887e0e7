/*
 * Declares the change-data check: one method for a single input parameter and one for a batch,
 * both answering with an HrApiResponse that wraps a list of CompareDiffApiOutPutParam results.
 */
package kd.hr.hbp.business.application.common;

import java.util.List;

import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.common.api.HrApiResponse;

public interface ICompareDiffController {
    /**
     * 是否是异动数据
     * @param compareDiffApiParam
     * @return
     */
    HrApiResponse<List<CompareDiffApiOutPutParam>> isNewData(CompareDiffApiInputParam compareDiffApiParam);

    /**
     * 批量判断异动数据
     * @param compareDiffApiBatchInputParam
     * @return
     */
    HrApiResponse<List<CompareDiffApiOutPutParam>> batchIsNewData(CompareDiffApiBatchInputParam compareDiffApiBatchInputParam);
}
