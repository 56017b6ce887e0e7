package kd.hr.hbp.business.application.common;

import java.util.Date;

/**
 * HR日期的通用接口类
 */
public interface IHRDateCommonService {
    /**
     * 获取日期的天
     * @param date 传入的日期
     * @return 日期的天
     */
    Date getDayFromDate(Date date);
}
