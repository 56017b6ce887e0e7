/*
 * Exposes the change-data check through the SdkPublic controller interface and holds no state of
 * its own. Both methods hand their parameter to the HrCommonCompareDiffService singleton and
 * return its response unchanged.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.List;

import kd.hr.hbp.business.application.common.ICompareDiffController;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiBatchInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiInputParam;
import kd.hr.hbp.business.domain.model.newhismodel.api.comparediff.CompareDiffApiOutPutParam;
import kd.hr.hbp.business.domain.service.impl.comparediff.HrCommonCompareDiffService;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class CompareDiffController implements ICompareDiffController {

    /**
     * 是否是异动数据
     * @param compareDiffApiParam
     * @return
     */
    @Override
    public HrApiResponse<List<CompareDiffApiOutPutParam>> isNewData(CompareDiffApiInputParam compareDiffApiParam) {
        // The input is passed on as is, with no validation or null check here.
        return HrCommonCompareDiffService.getInstance().isNewData(compareDiffApiParam);
    }

    /**
     * 批量判断异动数据
     * @param compareDiffApiBatchInputParam
     * @return
     */
    @Override
    public HrApiResponse<List<CompareDiffApiOutPutParam>> batchIsNewData(CompareDiffApiBatchInputParam compareDiffApiBatchInputParam) {
        // The batch call maps to isNewDataBatch, a differently named method from the single-record
        // isNewData.
        return HrCommonCompareDiffService.getInstance().isNewDataBatch(compareDiffApiBatchInputParam);
    }
}
