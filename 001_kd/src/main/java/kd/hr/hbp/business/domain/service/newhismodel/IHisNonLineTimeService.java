/*
 * Entry points for history data handled without transactions. Most operations (audit, save,
 * change, confirm change, delete of history or current data, disable or enable, submit, and the
 * personal save, disable and change variants) take the affected DynamicObject array, and some also
 * take an operation key, an operation value or a parameter map. Import is the exception: it takes
 * a HisImportBo and returns a HisResponse of ImportRespData.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;

public interface IHisNonLineTimeService {

    /**
     * 无事务数据更改
     */
    void handleAuditDatas(DynamicObject[] hisObjArray);
    /**
     * 无事务数据保存
     */
    void handleSaveDatas(DynamicObject[] hisObjArray, String opKey);
    /**
     * 无事务数据变更
     */
    void handleChangeSaveData(DynamicObject[] hisObjArray);
    /**
     * 无事务数据发起确认变更
     */
    void handleConfirmChangeData(DynamicObject[] hisObjArray, String opValue);
    /**
     * 无事务数据删除
     */
    void handleDeleteHisData(DynamicObject[] hisObjArray);

    /**
     * 无事务数据删除
     */
    void handleDeleteCurData(DynamicObject[] hisObjArray);
    /**
     * 无事务数据禁用启用
     */
    void handleDisableOrEnableData(DynamicObject[] hisObjArray);

    /**
     * 无事务数据导入
     */
    HisResponse<ImportRespData> hisNonLineImportData(HisImportBo hisImportBo);

    /**
     * 无事务数据提交
     */
    void handleSubmitData(DynamicObject[] hisObjArray);
    /**
     * 个人保存生效
     */
    void handlePersonalSaveData(DynamicObject[] hisObjArray);
    /**
     * 个人禁用启用
     */
    void handlePersonalDisableData(DynamicObject[] hisObjArray);
    /**
     * 个人变更
     */
    void handlePersonalChangeData(DynamicObject[] hisObjArray, Map<String, Object> params);

}
