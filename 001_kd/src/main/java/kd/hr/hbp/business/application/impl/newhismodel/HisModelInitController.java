/*
 * Exposes initialization of history-model business objects and their versions as a singleton with
 * a private constructor. Each of the five methods calls one init service, then builds an
 * HrApiResponse from the result by the same rule: a non-null base validation message fails with
 * just that text, a non-empty error-message map fails carrying the whole result object, and
 * anything else succeeds with the result. Validation, save and confirm are separate calls, so a
 * caller can check data with the validate methods before running initBo, initVersionSave or
 * initVersionConfirm.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.Map;

import kd.hr.hbp.business.application.newhismodel.IHisModelInitController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitBoService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitBoValidateService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitVersionConfirmService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitVersionSaveService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitVersionValidateService;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.MapUtils;

@SdkPublic
public class HisModelInitController implements IHisModelInitController {

    private static volatile HisModelInitController controller = null;

    /**
     * Private, so getInstance is the only way to obtain the controller.
     */
    private HisModelInitController() {
    }

    /**
     * Same double-checked locking as the other controllers: unlocked test, then a locked re-test
     * before creating.
     */
    public static HisModelInitController getInstance() {
        if (controller == null) {
            synchronized (HisModelInitController.class) {
                if (controller == null) {
                    controller = new HisModelInitController();
                }
            }
        }
        return controller;
    }

    @Override
    public HrApiResponse<HisInitValidateDataAndError> initBoValidate(HisInitBoApiParam hisInitBoApiParam) {
        // The service result is dereferenced directly, so a null return would throw
        // NullPointerException here.
        HisInitValidateDataAndError hisInitValidateDataAndError = HisInitBoValidateService.getInstance().initBoValidate(hisInitBoApiParam);
        String baseValidateResult = hisInitValidateDataAndError.getBaseValidateResult();
        // Checked before the error map, so if both a base message and item errors exist, the
        // caller receives only the message string.
        if (baseValidateResult != null) {
            return HrApiResponse.fail(baseValidateResult);
        }
        Map errorMessageListMap = hisInitValidateDataAndError.getErrorMessageListMap();
        // MapUtils.isNotEmpty treats null and empty alike, so a null map falls through to success;
        // a map with even one key fails and returns the whole object, map included.
        if (MapUtils.isNotEmpty(errorMessageListMap)) {
            return HrApiResponse.fail(hisInitValidateDataAndError);
        }
        return HrApiResponse.success(hisInitValidateDataAndError);
    }

    @Override
    public HrApiResponse<HisInitDataAndError> initBo(HisInitBoApiParam hisInitBoApiParam) {
        // Same three-way mapping as initBoValidate, applied to the result of the actual
        // initialization.
        HisInitDataAndError hisInitDataAndError = HisInitBoService.getInstance().initBo(hisInitBoApiParam);
        String baseValidateResult = hisInitDataAndError.getBaseValidateResult();
        if (baseValidateResult != null) {
            return HrApiResponse.fail(baseValidateResult);
        }
        Map errorMessageListMap = hisInitDataAndError.getErrorMessageListMap();
        if (MapUtils.isNotEmpty(errorMessageListMap)) {
            return HrApiResponse.fail(hisInitDataAndError);
        }
        return HrApiResponse.success(hisInitDataAndError);
    }

    @Override
    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionValidate(HisInitVersionApiParam hisInitVersionApiParam) {
        // Version-level validation; its result type is shared with initVersionSave and
        // initVersionConfirm, so all three map errors identically.
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError = HisInitVersionValidateService.getInstance().initVersionValidate(hisInitVersionApiParam);
        String baseValidateResult = hisInitVersionValidateDataAndError.getBaseValidateResult();
        if (baseValidateResult != null) {
            return HrApiResponse.fail(baseValidateResult);
        }
        Map errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();
        if (MapUtils.isNotEmpty(errorMessageListMap)) {
            return HrApiResponse.fail(hisInitVersionValidateDataAndError);
        }
        return HrApiResponse.success(hisInitVersionValidateDataAndError);
    }

    @Override
    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionSave(HisInitVersionApiParam hisInitVersionApiParam) {
        // Reuses the validation result type, so a save that finds problems reports them through
        // the same error map as initVersionValidate.
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError = HisInitVersionSaveService.getInstance().initVersionSave(hisInitVersionApiParam);
        String baseValidateResult = hisInitVersionValidateDataAndError.getBaseValidateResult();
        if (baseValidateResult != null) {
            return HrApiResponse.fail(baseValidateResult);
        }
        Map errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();
        if (MapUtils.isNotEmpty(errorMessageListMap)) {
            return HrApiResponse.fail(hisInitVersionValidateDataAndError);
        }
        return HrApiResponse.success(hisInitVersionValidateDataAndError);
    }

    @Override
    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionConfirm(HisInitVersionApiParam hisInitVersionApiParam) {
        // Sets EffImmediately to true on the caller's own parameter object before confirming,
        // overriding any value the caller gave; the object keeps true after the call returns.
        hisInitVersionApiParam.setEffImmediately(true);
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError = HisInitVersionConfirmService.getInstance().initVersionConfirm(hisInitVersionApiParam);
        String baseValidateResult = hisInitVersionValidateDataAndError.getBaseValidateResult();
        if (baseValidateResult != null) {
            return HrApiResponse.fail(baseValidateResult);
        }
        Map errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();
        // As in the other methods, a non-empty error map makes the confirm fail while still
        // returning every collected error to the caller.
        if (MapUtils.isNotEmpty(errorMessageListMap)) {
            return HrApiResponse.fail(hisInitVersionValidateDataAndError);
        }
        return HrApiResponse.success(hisInitVersionValidateDataAndError);
    }
}
