/*
 * Converts loosely typed values to Long, treating empty input as 0 and raising a KDBizException
 * for values that cannot be parsed; the map and list helpers both route through parseLong. A
 * lazily built singleton is available through getInstance.
 */
package kd.hr.hbp.business.application.impl.common;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.common.IHRLongValueParseService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * HR文字能够转换的
 */
public class HRLongValueParseService implements IHRLongValueParseService {

    private static volatile HRLongValueParseService service = null;

    public static HRLongValueParseService getInstance() {
        if (service == null) {
            synchronized (HRLongValueParseService.class) {
                if (service == null) {
                    service = new HRLongValueParseService();
                }
            }
        }
        return service;
    }

    @Override
    public Long parseLong(Object obj) {
        // ObjectUtils.isEmpty covers null and empty strings, arrays, collections and maps, so all
        // of these yield 0.
        if (ObjectUtils.isEmpty(obj)) {
            return 0L;
        }
        if (obj instanceof Integer) {
            return Long.valueOf((Integer) obj);
        } else if (obj instanceof Long) {
            return (Long) obj;
        } else {
            try {
                // Any other type goes through its string form, so a Short 5 becomes 5 while a
                // Double 1.5 or the text abc fails and is rethrown.
                return Long.valueOf(String.valueOf(obj));
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString(
                        "值转Long类型错误，值：%1$s，错误信息：%2$s", "HRFormShowParameterService_1",
                        "hrmp-hbp-business", new Object[0]), obj.toString(), errorMsg));
            }
        }
    }

    @Override
    public Long getLongValueFromMap(Map<String, Object> map, String key) {
        if (StringUtils.isEmpty(key) || map == null || map.isEmpty()) {
            return 0L;
        }
        Object objParam = map.get(key);
        // A key absent from the map gives null, which parseLong turns into 0.
        return this.parseLong(objParam);
    }

    @Override
    public List<Long> parseLongForList(List<Object> list) {
        if (CollectionUtils.isEmpty(list)) {
            return Lists.newArrayList();
        }
        List<Long> result = Lists.newArrayListWithCapacity(list.size());
        for (Object obj : list) {
            // A single unparsable element throws and aborts the whole list.
            result.add(this.parseLong(obj));
        }
        return result;
    }
}
