/*
 * Saves effective versions for a list of history-model parameter objects in one call and records
 * one transaction event for the batch. batchSaveEffVersion builds a HisTransBo from the item count
 * and row count. Only when the list asks for immediate effect does it route each item by the
 * template its entity inherits. Line-time-sequence items go through validation, the factory's save
 * implementation, version numbering and a save. Non-line-time items go to
 * NoLineTimeHisVersionChangeService. The per-entity results are gathered into one response, and
 * the shared HisTransBo is then stored through HisModelEventService.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.newhismodel.HisModelServiceFactory;
import kd.hr.hbp.business.domain.service.newhismodel.IHisBatchSaveVersion;
import kd.hr.hbp.business.domain.service.newhismodel.IHisModelEventService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisSaveVersion;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

public class HisBatchSaveVersion implements IHisBatchSaveVersion {

    private static final Log LOGGER = LogFactory.getLog(HisBatchSaveVersion.class);
    /**
     * Lazily created singleton. Marking it volatile lets the double-checked lock in getInstance
     * publish a fully built instance to other threads.
     */
    private static volatile HisBatchSaveVersion hisBatchSaveVersion = null;

    public static HisBatchSaveVersion getInstance() {
        if (HisBatchSaveVersion.hisBatchSaveVersion == null) {
            synchronized (HisBatchSaveVersion.class) {
                if (HisBatchSaveVersion.hisBatchSaveVersion == null) {
                    HisBatchSaveVersion.hisBatchSaveVersion = new HisBatchSaveVersion();
                }
            }
        }
        return HisBatchSaveVersion.hisBatchSaveVersion;
    }


    @Override
    public HisResponse<BatchVersionChangeRespData> batchSaveEffVersion(HisVersionParamListBo hisVersionParamListBo) {
        // A null list object or an empty item list returns an empty response, with no validation
        // and no saving.
        HisResponse<BatchVersionChangeRespData> hisResponse = new HisResponse<>();
        if (hisVersionParamListBo == null) {
            return hisResponse;
        }
        List<HisVersionParamBo> hisVersionParamBoList = hisVersionParamListBo.getListHisVersionParamBo();
        if (CollectionUtils.isEmpty(hisVersionParamBoList)) {
            return hisResponse;
        }
        // The transaction object is built before the immediate-effect check, so a single item with
        // null rows is rejected here even when nothing would be saved.
        HisTransBo hisTransBo = buildHisTransBo(hisVersionParamListBo);
        // 仅在立即生效时处理
        if (hisVersionParamListBo.isEffImmediately()) {
            List<VersionChangeRespData> versionChangeRespDataList = new ArrayList<VersionChangeRespData>(8);
            // Declared outside the loop so the catch block can name the entity that was being
            // processed when the failure happened.
            String entityNumber = null;
            try {
                for (HisVersionParamBo hisVersionParamBo : hisVersionParamBoList) {
                    entityNumber = hisVersionParamBo.getEntityNumber();
                    if (StringUtils.isEmpty(entityNumber)) {
                        throw new KDBizException(ResManager.loadKDString("实体编码不能为空", "HisBatchSaveVersion_1", "hrmp-hbp-business", new Object[0]));
                    }
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
                    // 判断实体所属模板
                    String entityType = HisCommonService.getInstance().entityInhRelation(entityNumber);
                    if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)) {
                        // 参数校验
                        // 核心参数校验
                        HisValidateService.getInstance().validateEffVersion(hisVersionParamBo);
                        // 保存数据
                        IHisSaveVersion hisSaveVersion = HisModelServiceFactory.getHisSaveVersionInstance(hisVersionParamBo.getEntityNumber());
                        VersionChangeRespData versionChangeRespData = new VersionChangeRespData();
                        versionChangeRespData.setEntityNumber(entityNumber);
                        // The same hisTransBo is passed for every item, so all line-time saves in
                        // the batch share one transaction object.
                        DynamicObject[] dynamicObjects = hisSaveVersion.saveEffVersion(hisVersionParamBo, hisTransBo, serviceHelper, true);
                        // Items that yield no rows are left out of the response list, so it can be
                        // shorter than the input list.
                        if (dynamicObjects != null && dynamicObjects.length > 0) {
                            // 处理版本数字段
                            HisVersionNumberService.getInstance().calcVersionNumber(hisVersionParamBo.getEntityNumber(), dynamicObjects);
                            // 保存
                            serviceHelper.save(dynamicObjects);
                            versionChangeRespData.setNewDynamicObjects(dynamicObjects);
                            versionChangeRespDataList.add(versionChangeRespData);
                        }
                    } else if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
                        // 非时间序列数据
                        hisVersionParamBo.setEffImmediately(true);
                        // Before delegation the item is forced to immediate effect and given the
                        // list's event id; these setters change the caller's own parameter
                        // objects.
                        hisVersionParamBo.setEventId(hisVersionParamListBo.getEventId());
                        DynamicObject[] newDynamicObjects = NoLineTimeHisVersionChangeService.getInstance().handleNoLineData(hisVersionParamBo);
                        if (newDynamicObjects != null && newDynamicObjects.length > 0) {
                            VersionChangeRespData versionChangeRespData = new VersionChangeRespData();
                            versionChangeRespData.setEntityNumber(entityNumber);
                            versionChangeRespData.setNewDynamicObjects(newDynamicObjects);
                            versionChangeRespDataList.add(versionChangeRespData);
                        }
                    }
                }
            } catch (Exception ex) {
                // 业务异常直接抛出，其它异常包装为业务异常
                if (ex instanceof KDBizException) {
                    // Business exceptions are logged and rethrown unchanged, so they keep their
                    // original message.
                    LOGGER.error("HISMODEL_batchSaveEffVersion_ERROR: ", ex);
                    throw ex;
                }
                // Any other exception is wrapped with error code 500 and a message naming the
                // current entity number, and the original cause is kept.
                String errorMsg = String.format(ResManager.loadKDString("批量保存生效版本失败， 实体编码：%s", "HisBatchSaveVersion_3", "hrmp-hbp-business", new Object[0]), entityNumber);
                LOGGER.error("HISMODEL_batchSaveEffVersion_ERROR: ", ex);
                throw new KDBizException(ex, new ErrorCode("500", errorMsg));
            }
            // hisTransBo is non-null here because an empty list already returned earlier. The
            // event is saved only after every item has succeeded, and the response takes its event
            // id from the transaction object after saveEvent has run.
            if (hisTransBo != null) {
                BatchVersionChangeRespData batchVersionChangeRespData = new BatchVersionChangeRespData();
                batchVersionChangeRespData.setVersionChangeRespDataList(versionChangeRespDataList);
                hisResponse.setData(batchVersionChangeRespData);
                // 事务事件对象处理
                IHisModelEventService hisModelEventService = new HisModelEventService();
                hisModelEventService.saveEvent(hisTransBo);
                batchVersionChangeRespData.setEventId(hisTransBo.getEventId());
            }
        }
        return hisResponse;
    }

    /**
     * Chooses the transaction batch type. One item with exactly one row gives the single type. One
     * item with several rows, or several items, gives the atomic or non-atomic type according to
     * the list's atomicTrans flag. For example, two items with one row each and atomicTrans false
     * give the non-atomic type. The list's event id is copied over only when it is non-null.
     */
    private HisTransBo buildHisTransBo(HisVersionParamListBo hisVersionParamListBo) {
        List<HisVersionParamBo> hisVersionParamBoList = hisVersionParamListBo.getListHisVersionParamBo();
        if (CollectionUtils.isEmpty(hisVersionParamBoList)) {
            return null;
        }
        HisTransBo hisTransBo = new HisTransBo();
        if (hisVersionParamListBo.getEventId() != null) {
            hisTransBo.setEventId(hisVersionParamListBo.getEventId());
        }
        // 事务标记类型
        boolean atomicTrans = hisVersionParamListBo.isAtomicTrans();
        if (hisVersionParamBoList.size() == 1) {
            DynamicObject[] dynamicObjects = hisVersionParamBoList.get(0).getHisDyns();
            if (dynamicObjects == null) {
                // Only the single-item case checks for null rows here; with several items, their
                // rows are not inspected.
                throw new KDBizException(ResManager.loadKDString("实体数据不能为空", "HisBatchSaveVersion_2", "hrmp-hbp-business", new Object[0]));
            }
            if (dynamicObjects.length == 1) {
                hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
            } else {
                setBatchTrans(hisTransBo, atomicTrans);
            }
        } else {
            setBatchTrans(hisTransBo, atomicTrans);
        }
        return hisTransBo;
    }

    /**
     * Shared by both multi-row branches, so the atomic flag maps to a batch type in one place.
     */
    private void setBatchTrans(HisTransBo hisTransBo, boolean atomicTrans) {
        if (atomicTrans) {
            // 事务原子性
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
        } else {
            hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_NOTATOM.getValue());
        }
    }
}
