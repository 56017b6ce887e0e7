/*
 * Declares the service contract for a history-version business model: writing new versions singly,
 * in batches or without a time line, revoking by transaction number, enabling, disabling, deleting
 * and discarding objects, importing historical data with or without a sequence, and the revise,
 * version-calculation and later-event query operations. The write and import operations answer
 * with HisResponse wrappers, and the operations labelled as API answer with HrApiResponse.
 * Revocation, enable/disable, delete and both discard operations return nothing.
 */
package kd.hr.hbp.business.application.newhismodel;

import java.util.List;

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
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * Each operation takes a single parameter object except buildImportFilter, which takes three
 * strings, and entityInhRelation, which maps an entity number to a string. The batch forms take
 * their own parameter types, HisVersionParamListBo and HisBatchDiscardApiBo, in place of the
 * single ones. batchHisVersionChange answers with BatchVersionChangeRespData rather than
 * VersionChangeRespData. getReviseRecord is the only operation whose payload is a list.
 */
public interface IHisModelController {

    /**
     * 写入新历史版本数据
     *
     * @param hisVersionParamVo
     */
    HisResponse<VersionChangeRespData>  hisVersionChange(HisVersionParamBo hisVersionParamVo);

    /**
     * 写入新历史版本数据 无序列
     * @param hisVersionParamVo
     * @return
     */
    HisResponse<VersionChangeRespData>  noLineTimeHisVersionChange(HisVersionParamBo hisVersionParamVo);

    /**
     * 根据事务号撤销数据
     *
     * @param hisTransRevocationVo
     */
    void revocationEvent(HisTransRevocationListBo hisTransRevocationVo);

    /**
     * 批量写入新历史版本数据
     *
     * @param hisVersionParamListBo
     */
    HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo hisVersionParamListBo);

    /**
     * 版本数据的禁用与启用
     */
    void disableOrEnableBo(HisEnableParamBo hisEnableParamBo);

    /**
     * 删除bo
     * @param hisBaseBo
     */
    void deleteBo(HisBaseBo hisBaseBo);
    /**
     * 提供给API的导入历史数据接口，有序列号的
     * @param hisImportBo
     * @return
     */
    HisResponse<ImportRespData> hisLineImportData(HisImportBo hisImportBo);

    /**
     * 获取导入的参数，只限于有序列号的
     * @param parentBoNumber
     * @param hisImportParam 根据entityNumber去获取HisImportParam
     * @return
     */
    HisInitReturnBo buildImportFilter(String entityNumber, String parentBoNumber, String hisImportParam);

    /**
     * 提供给API的导入历史数据接口，无序列号的 用于
     * @param hisImportBo
     * @return
     */
    HisResponse<ImportRespData> hisNonLineImportData(HisImportBo hisImportBo);

    /**
     * 获取继承关系
     * @param entityNumber
     * @return
     */
    String entityInhRelation(String entityNumber);


    /**
     * 批量作废接口，b表、单据等
     * @param hisBatchDiscardApiBo
     */
    void batchDiscardBoData(HisBatchDiscardApiBo hisBatchDiscardApiBo);

    /**
     * 批量作废接口，类似于修订作废能力,对单个BO数据进行作废
     */
    void discardBoData(HisDiscardApiBo hisDiscardApiBo);

    /**
     * API:修订业务模型
     */
    HrApiResponse<HisVersionReviseResultBo> reviseVersion(HisVersionReviseParamBo hisVersionReviseParamBo);

    /**
     * API:修订记录
     */
    HrApiResponse<List<HisReviseRecordReturnParamBo>> getReviseRecord(HisReviseRecordParamBo hisReviseRecordParamBo);

    /**
     * API:版本计算
     * @param hisVersionCalcApiParam
     * @return
     */
    HrApiResponse<HisVersionCalcApiResult> hisVersionSaveCalc(HisVersionCalcApiParam hisVersionCalcApiParam);

    /**
     * API:查询后续事件
     * @param hisSearchLaterEventParam
     * @return
     */
    HrApiResponse<HisSearchLaterEventResult> searchLaterEvent(HisSearchLaterEventParam hisSearchLaterEventParam);
}
