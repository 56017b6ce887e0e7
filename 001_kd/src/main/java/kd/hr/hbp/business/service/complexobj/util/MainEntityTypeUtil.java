/*
 * Per-instance cache of entity metadata keyed by entity number, so an instance shared through one
 * parse looks each entity up in EntityMetadataCache once; the cache lives only as long as the
 * instance.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 获取实体缓存信息
 *
 */
public class MainEntityTypeUtil {

    private final Map<String, MainEntityType> mainEntityTypeMap = new HashMap<>(16);

    public MainEntityType getMainEntityType(String entityNumber) {
        // Empty numbers return null without touching the cache.
        if (HRStringUtils.isEmpty(entityNumber)) {
            return null;
        }
        MainEntityType mainEntityType = mainEntityTypeMap.get(entityNumber);
        if (mainEntityType == null) {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            mainEntityTypeMap.put(entityNumber, mainEntityType);
        }
        return mainEntityType;
    }

    public String getEntityDisplayName(String entityNumber) {
        return getMainEntityType(entityNumber).getDisplayName().getLocaleValue();
    }

}
