/*
 * On save, builds effective history versions for rows whose use organization differs from their
 * creating organization. beforeExecuteOperationTransaction picks those rows, reloads them and sets
 * their date fields by data status, then saves them. It then makes copies that
 * HisLineOpUtil.saveEffect and HisVersionChangeService turn into effective versions. Those
 * versions get version numbers and are saved. handleAttachments works on the same
 * HisVersionParamBo between those steps: it rebinds attachments to the new version ids and hands
 * them on through the operation option "opHisAttachments".
 */
package kd.hr.hbp.opplugin.web.hismodel.bd;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.util.HisLineOpUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisLineTimeBdTplValidator;

/**
 * 保存操作插件
 */
public class HisLineTimeBdTplOp extends HRDataBaseOp implements HisFieldNameConstants, HisLineTimeTplConstants {

    private static final Log LOGGER = LogFactory.getLog(HisLineTimeBdTplOp.class);

    public HisLineTimeBdTplOp() {
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new HisLineTimeBdTplValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // Only the "save" key is handled, and a save already cancelled by an earlier plugin or
        // validator is left alone.
        if(!HRStringUtils.equals(args.getOperationKey(), "save")) {
            return;
        }
        if (args.isCancel()) {
            return;
        }

        // Only an explicit "0" skips the work; an unset option (null) still goes ahead.
        String isPersonalizeData = getOption().getVariableValue("ispersonalizedata", null);
        if(HRStringUtils.equals(isPersonalizeData, "0")){
            return;
        }
        DynamicObject[] dataEntities = args.getDataEntities();
        Set<Object> personDataIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            Long useOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "useorg");
            Long createOrgId = BaseDataCommonService.getLongPropertyFromDynamicObject(data, "createorg");
            // Example: masterid 5, pk 9, useorg 200 and createorg 100 make a personal row. If
            // useorg were 100 (the creator) or 0, the row is skipped. The pk is cast to Long, so
            // the key must be a long.
            boolean isPersonal =
                    data.getLong("masterid") != 0L &&
                            data.getPkValue() != null &&
                            ((Long) data.getPkValue()).longValue() != 0L &&
                            !useOrgId.equals(0L) &&
                            !createOrgId.equals(useOrgId);
            if (isPersonal) {
                personDataIds.add(data.getPkValue());
            }
        }
        // When no row qualifies, nothing is reloaded or versioned.
        if(CollectionUtils.isEmpty(personDataIds)){
            LOGGER.info("personDataIds: is null ");
            return;
        }
        //1.先维护一条生效版
        Date today =  HisEffDateCommonService.getInstance().getNowMaskDate(billEntityType.getName());
        Date hisMaxDate = HisEffDateCommonService.getInstance().getDate2999(null);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(billEntityType.getName());
        LOGGER.info("personDataIds:{} ", personDataIds);
        DynamicObject[] dataCol = helper.loadDynamicObjectArray(personDataIds.toArray(new Object[0]));
        LOGGER.info("dataCol.length:{}", dataCol.length);
        DynamicObjectCollection copyDys = new DynamicObjectCollection();
        Set<String> ignoreFields = Stream.of("datastatus").collect(Collectors.toSet());
        for (DynamicObject dataEntity : dataCol) {
            // boid points each reloaded row at its own pk before copying, so the copy and its
            // versions refer back to this row.
            dataEntity.set("boid", dataEntity.getPkValue());
            // Effecting rows start today and run to hisMaxDate. To-be-effective rows keep
            // firstbsed as their start. Rows in any other status only get boid set here.
            if (HRStringUtils.equals(EnumHisDataVersionStatus.EFFECTING.getStatus(), dataEntity.getString("datastatus"))) {
                dataEntity.set("bsed", today);
                dataEntity.set("firstbsed",today);
                dataEntity.set("bsled", hisMaxDate);
                dataEntity.set("ismodify", "0");
            }else if (HRStringUtils.equals(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), dataEntity.getString("datastatus"))) {
                dataEntity.set("bsed", dataEntity.get("firstbsed"));
                dataEntity.set("firstbsed", dataEntity.get("firstbsed"));
                dataEntity.set("bsled", hisMaxDate);
                dataEntity.set("ismodify", "0");
            }
            // datastatus is passed as the field to ignore, and sourcevid is then cleared on the
            // copy; versionsource "1" marks how the copy was made.
            DynamicObject copyDy = HisLineOpUtil.copyTempVersionDy(billEntityType.getName(), dataEntity,ignoreFields);
            copyDy.set("boid", dataEntity.getPkValue());
            copyDy.set("sourcevid", null);
            copyDy.set("versionsource", "1");
            copyDys.add(copyDy);
        }
        // The updated originals are saved before the copies go through saveEffect, so the base
        // rows already hold the new dates.
        helper.save(dataCol);
        LOGGER.info("copyDys.size:{}",copyDys.size());
        DynamicObject[] copyDataCol = copyDys.toArray(new DynamicObject[0]);
        // The copies are never saved as they are; they feed saveEffect, and the array that
        // saveEffVersion returns replaces them further down.
        HisVersionParamBo hisVersionParamBo = HisLineOpUtil.saveEffect(copyDataCol, operateOption);
        //导入
        boolean isImport = getOption().containsVariable("importtype");
        //是否处理附件，导入的都不走下面的逻辑
        if (isImport) {
            // Imported data skips attachment processing; handleAttachments may still run, but it
            // returns at once when the bo holds no attachment map.
            hisVersionParamBo.setNeedProcessAttachment(false);
        }
        handleAttachments(hisVersionParamBo);
        HisLineOpUtil.handleImportEventBefore(isImport,hisVersionParamBo);
        // The returned array, not the earlier copies, is what gets numbered and saved.
        copyDataCol = HisVersionChangeService.getInstance().saveEffVersion(hisVersionParamBo);
        HisLineOpUtil.handleImportEventAfter(isImport,hisVersionParamBo);
        //计算生效数据的版本号
        HisVersionNumberService.getInstance().calcVersionNumber(billEntityType.getName(), copyDataCol);
        // The save comes after calcVersionNumber, so the numbers it set are stored.
        helper.save(copyDataCol);

    }

    /**
     * 处理附件
     *
     * @param hisVersionParamBo 版本参数
     */
    private void handleAttachments(HisVersionParamBo hisVersionParamBo) {
        // Each attachment list is rebound to the id of the version row matching its key, or to the
        // first version row when none matches.
        Map<Long, List<HisAttachmentBo>> attachmentBoMap = hisVersionParamBo.getMapHisAttachmentBos();
        if (attachmentBoMap == null || attachmentBoMap.isEmpty()) {
            return;
        }
        Map<Long, List<HisAttachmentBo>> newAttachmentBoMap = Maps.newHashMapWithExpectedSize(16);
        // 版本数据
        DynamicObject[] hisDyns = hisVersionParamBo.getHisDyns();
        // 用versionPk(新版本id)，处理附件
        attachmentBoMap.forEach((id, bos) -> {
            long versionPk = findVersionPk(hisDyns, id);
            for (HisAttachmentBo bo : bos) {
                bo.setId(versionPk);
                for (Map<String, Object> attachment : bo.getAttachments()) {
                    attachment.put("pk", String.valueOf(versionPk));
                    String uid = (String)attachment.get("uid");
                    // Only the tail from the last "-" of the old uid is kept. Example:
                    // "rc-upload-abc-3" becomes "rc-upload-<random UUID>-3", so each rebound
                    // attachment gets a fresh uid.
                    uid = "rc-upload-" + UUID.randomUUID() + uid.substring(uid.lastIndexOf("-"));
                    attachment.put("uid", uid);
                }
            }
            // computeIfAbsent merges the lists when several old keys resolve to the same version
            // id.
            newAttachmentBoMap.computeIfAbsent(versionPk, k -> new ArrayList<>()).addAll(bos);
        });
        // 传递到平台处理中
        getOption().setVariableValue("opHisAttachments", SerializationUtils.toJsonString(newAttachmentBoMap));
        // 清空
        hisVersionParamBo.setMapHisAttachmentBos(null);
    }

    /**
     * Returns the id of the first version row whose id or boid equals id, else the first row's id;
     * a null id always falls through to the first row.
     */
    private long findVersionPk(DynamicObject[] hisDyns, Long id) {
        for (DynamicObject dy : hisDyns) {
            if (id != null && (id.longValue() == dy.getLong("id") || id.longValue() == dy.getLong("boid"))) {
                return dy.getLong("id");
            }
        }
        return hisDyns[0].getLong("id");
    }

}
