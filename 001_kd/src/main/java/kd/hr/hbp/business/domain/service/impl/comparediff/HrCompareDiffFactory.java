/*
 * Chooses the comparison strategy by the template name that HisCommonService reports for the
 * entity. The linear time-sequence template gets HisTimeCompareDiffService and the non-linear one
 * gets HisNoTimeCompareDiffService. Any other result, including null, falls back to
 * HrNoHisCompareDiffService.
 */
package kd.hr.hbp.business.domain.service.impl.comparediff;

import kd.hr.hbp.business.domain.service.comparediff.IHrCommonCompareDiffService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

/**
 *  @desc 差异判断模板选择
 */
public class HrCompareDiffFactory {

  /*  @desc 根据实体逻辑模板获取不同的差异判断实例对象
  */
  public static IHrCommonCompareDiffService getInstance(String entityNumber) {
      String entityType = HisCommonService.getInstance().entityInhRelation(entityNumber);
      // 线性时间序列模板
      if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)) {
          return HisTimeCompareDiffService.getInstance();
      }
      // 非线性时间序列模板
      if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
          return HisNoTimeCompareDiffService.getInstance();
      }
      return HrNoHisCompareDiffService.getInstance();
    }
}
