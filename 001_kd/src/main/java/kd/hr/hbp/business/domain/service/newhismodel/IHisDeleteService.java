/*
 * Contract for deleting history-model data, with separate calls for event data and for main data,
 * both driven by a HisBaseBo.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;

public interface IHisDeleteService {
    /**
     * 删除事务数据
     */
    void deleteBoEventData(HisBaseBo hisBaseBo);

    /**
     * 删除主数据
     */
    void  deleteBo(HisBaseBo hisBaseBo);

}
