/*
 * Converts platform DynamicObject entities to JSON text and back with the platform's
 * DcJsonSerializer, driven by a binder built from the entity's type.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DynamicObjectJsonSerializer {

    private DynamicObjectJsonSerializer() {
    }

    // 值类型为空的序列化成空字符串，否则，值类型和基础资料类型都是什么都不显示
    public static String convertDynamicObjectToJson(DynamicObject dataEntity) {
        // The binder comes from the entity's own type, so a null dataEntity fails here. Its flags
        // lift the database-only restriction and turn on writing default values.
        DynamicObjectSerializationBinder binder =
                new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        return jser.serializeToString(dataEntity, null);
    }

    public static DynamicObject parseDynamicObjectJson(String data, String formId) {
        // Always starts from a new instance of formId's entity type. Blank data therefore returns
        // that new, unfilled entity rather than null; otherwise the JSON is read into it.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        DynamicObject dataEntity = (DynamicObject) entityType.createInstance();
        if (StringUtils.isNotBlank(data)) {
            DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(entityType);
            DcJsonSerializer jser = new DcJsonSerializer(binder);
            dataEntity = (DynamicObject) jser.deserializeFromString(data, dataEntity);
        }
        return dataEntity;
    }
}
