/*
 * Declares an initialization contract for history-model data in two stages, one for business
 * objects and one for versions. Every method answers with an HrApiResponse whose payload carries
 * data together with errors. The object stage offers validation and initialization over the same
 * HisInitBoApiParam type.
 */
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * The three version-stage methods share both their parameter type and their result type, so
 * validate, save and confirm all return the same HisInitVersionValidateDataAndError shape.
 */
public interface IHisModelInitController {

    /**
     * 初始化校验合集
     * @param hisInitApiParamBo
     * @return
     */
    HrApiResponse<HisInitValidateDataAndError> initBoValidate(HisInitBoApiParam hisInitApiParamBo);

    /**
     * 初始化数据
     * @param hisInitBoApiParam
     */
    HrApiResponse<HisInitDataAndError> initBo(HisInitBoApiParam hisInitBoApiParam);
    /**
     * 根据hisBoId查询数据
     * @param hisInitApiParamBo
     * @return
     */
    HrApiResponse<HisInitVersionValidateDataAndError> initVersionValidate(HisInitVersionApiParam hisInitApiParamBo);
    /**
     * 保存
     * @param HisInitVersionApiParamBo
     * @return
     */
    HrApiResponse<HisInitVersionValidateDataAndError> initVersionSave(HisInitVersionApiParam HisInitVersionApiParamBo);
    /**
     * 确认
     * @param hisInitApiVersionConfirmParamBo
     */
    HrApiResponse<HisInitVersionValidateDataAndError> initVersionConfirm(HisInitVersionApiParam hisInitApiVersionConfirmParamBo);

}
