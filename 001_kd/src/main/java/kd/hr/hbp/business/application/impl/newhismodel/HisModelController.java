/*
 * Serves as the public entry point for history-model operations: version changes, single and
 * batch; event revocation and later-event search; enable or disable; delete; discard; line and
 * non-line import; version revision and save calculation. It holds no state of its own besides the
 * singleton. Each method fetches a service singleton through getInstance() and returns that
 * service's result unchanged, so validation, errors and persistence live in the services. Results
 * come back in two wrappers: HisResponse for version change and import, and HrApiResponse for
 * revise, revise records, save calc and event search.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.List;

import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisBatchSaveVersion;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDeleteService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDisabledService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisLineImportService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisNonLineTimeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.NoLineTimeHisVersionChangeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcApiService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.discard.HisDiscardService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.event.HisModelEventSearchService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisModelController implements IHisModelController {
    /**
     * Lazily created shared instance; volatile so that getInstance's double-checked locking hands
     * other threads a fully constructed object.
     */
    private static volatile HisModelController hisModelController = null;


    /**
     * The first null test avoids locking once the instance exists; the second, inside the lock,
     * ensures racing threads create only one instance.
     */
    public static HisModelController getInstance() {
        if(hisModelController == null) {
            synchronized (HisModelController.class) {
                if(hisModelController == null) {
                    hisModelController = new HisModelController();
                }
            }
        }

        return hisModelController;
    }

    /**
     * Takes the same HisVersionParamBo as noLineTimeHisVersionChange; the caller's choice between
     * the two decides whether HisVersionChangeService or NoLineTimeHisVersionChangeService handles
     * it.
     */
    @Override
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo hisVersionParamBo) {
        return HisVersionChangeService.getInstance().hisVersionChange(hisVersionParamBo);
    }

    @Override
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo hisVersionParamBo) {
        return NoLineTimeHisVersionChangeService.getInstance().noLineTimeHisVersionChange(hisVersionParamBo);
    }

    @Override
    public void revocationEvent(HisTransRevocationListBo hisTransRevocationListBo) {
        HisModelEventService.getInstance().revocationEvent(hisTransRevocationListBo);
    }

    /**
     * Batch form of hisVersionChange: the list parameter goes to
     * HisBatchSaveVersion.batchSaveEffVersion, and the payload is BatchVersionChangeRespData
     * instead of VersionChangeRespData.
     */
    @Override
    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo hisVersionParamListBo) {
        return HisBatchSaveVersion.getInstance().batchSaveEffVersion(hisVersionParamListBo);
    }

    /**
     * One entry point serves both directions; this controller adds no flag, so whether the object
     * is disabled or enabled is settled from HisEnableParamBo inside HisDisabledService.
     */
    @Override
    public void disableOrEnableBo(HisEnableParamBo hisEnableParamBo) {
        HisDisabledService.getInstance().disableOrEnableBo(hisEnableParamBo);
    }

    @Override
    public void deleteBo(HisBaseBo hisBaseBo) {
        HisDeleteService.getInstance().deleteBo(hisBaseBo);
    }

    /**
     * Line import; hisNonLineImportData below takes the same HisImportBo and returns the same
     * ImportRespData, but is handled by HisNonLineTimeService.
     */
    @Override
    public HisResponse<ImportRespData> hisLineImportData(HisImportBo hisImportBo) {
        return HisLineImportService.getInstance().hisLineImportData(hisImportBo);
    }

    /**
     * Answers with a bare HisInitReturnBo, not a response wrapper; the three names go to
     * HisCommonService in the order received.
     */
    @Override
    public HisInitReturnBo buildImportFilter(String mainEntityNumber, String f7FieldName, String baseEntityNumber) {
        return HisCommonService.getInstance().buildImportFilter(mainEntityNumber, f7FieldName, baseEntityNumber);
    }

    @Override
    public HisResponse<ImportRespData> hisNonLineImportData(HisImportBo hisImportBo){
        return HisNonLineTimeService.getInstance().hisNonLineImportData(hisImportBo);
    }

    @Override
    public String entityInhRelation(String entityNumber){
        return HisCommonService.getInstance().entityInhRelation(entityNumber);
    }

    /**
     * Batch form of discardBoData; both go to the same HisDiscardService singleton and return
     * nothing.
     */
    @Override
    public void batchDiscardBoData(HisBatchDiscardApiBo hisBatchDiscardApiBo) {
        HisDiscardService.getInstance().batchDiscardBoData(hisBatchDiscardApiBo);
    }

    @Override
    public void discardBoData(HisDiscardApiBo hisDiscardApiBo) {
        HisDiscardService.getInstance().discardBoData(hisDiscardApiBo);
    }

    /**
     * The service method called is reviseVersionApi, and the result is wrapped in HrApiResponse,
     * unlike the HisResponse version-change calls.
     */
    @Override
    public HrApiResponse<HisVersionReviseResultBo> reviseVersion(HisVersionReviseParamBo hisVersionReviseParamBo) {
        return HisVersionReviseService.getInstance().reviseVersionApi(hisVersionReviseParamBo);
    }

    /**
     * The parameter is named hisVersionReviseParamBo but is a HisReviseRecordParamBo, passed on as
     * is; the payload is a list of revise records.
     */
    @Override
    public HrApiResponse<List<HisReviseRecordReturnParamBo>> getReviseRecord(HisReviseRecordParamBo hisVersionReviseParamBo) {
        return HisVersionReviseService.getInstance().getReviseRecord(hisVersionReviseParamBo);
    }

    @Override
    public HrApiResponse<HisVersionCalcApiResult> hisVersionSaveCalc(HisVersionCalcApiParam hisVersionCalcApiParam) {
        // Maps to calcTipsVo on the calc service; the controller adds nothing to its result.
        return HisVersionCalcApiService.getInstance().calcTipsVo(hisVersionCalcApiParam);
    }

    @Override
    public HrApiResponse<HisSearchLaterEventResult> searchLaterEvent(HisSearchLaterEventParam hisSearchLaterEventParam) {
        // Maps to searchLaterEventApi; the HrApiResponse comes straight from
        // HisModelEventSearchService.
        return HisModelEventSearchService.getInstance().searchLaterEventApi(hisSearchLaterEventParam);
    }

}
