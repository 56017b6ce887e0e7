package kd.hr.hbp.business.application.common;

import java.util.List;
import java.util.Map;

/**
 * 数据转换的公共类
 */
public interface IHRLongValueParseService {

    /**
     * 数据值转换（空转为0）
     * @param obj
     * @return
     */
    Long parseLong(Object obj);

    /**
     * 获取map中的long值
     * @param map
     * @param key
     * @return
     */
    Long getLongValueFromMap(Map<String, Object> map, String key);

    /**
     * 数据值转换（数据）
     * @param list
     * @return
     */
    List<Long> parseLongForList(List<Object> list);
}
