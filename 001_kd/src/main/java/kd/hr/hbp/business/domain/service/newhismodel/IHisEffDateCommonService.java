package kd.hr.hbp.business.domain.service.newhismodel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 关于生效日期的一些校验
 *
 */
public interface IHisEffDateCommonService {

    /**
     * 计算数据状态
     * @param bsed
     * @param bred
     * @return
     */
    String calcDataStatus(Date bsed, Date bred);


    /**
     * 获取2999/12/31 的日期对象
     * @param sdf
     * @return
     */
    Date getDate2999(SimpleDateFormat sdf);


    /**
     * Reduces a list of effective-date sections to a single EffStartEndDateBo.
     */
    EffStartEndDateBo getAllEffVersionDateSection(List<EffStartEndDateBo> dateSections);

    /**
     * 校验生效和多个待生效数据是否衔接
     *
     * @param tempStartEndDateBoMap 待生效的生效日期区间
     * @return
     */
    List<HisValidateRespBo> validateTempVersionDateSection(HRBaseServiceHelper hrBaseServiceHelper, Map<Long, List<EffStartEndDateBo>> tempStartEndDateBoMap, boolean newSortDateBo, List<Long> effDataIds);

    /**
     * 校验待生效版本中脱节版本
     * @param dateSectionArray 历史版本时间区间集合
     * @param allDateSectionList  全部历史版本生效日期和失效日期列表
     * @param boId
     */
    HisValidateRespBo validateVersionDisconnect(EffStartEndDateBo[] dateSectionArray, List<EffStartEndDateBo> allDateSectionList, Long boId);

    /**
     * Takes the entity number, so the date treated as now can differ between entities.
     */
    Date getNowMaskDate(String entityNumber);
}
