// Stand-in of the host platform class kd.bos.dataentity.serialization.DataEntitySerializer, written from this project's callers.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObject;

public class DataEntitySerializer {
    /** Plain JSON of the object (a DynamicObject through DcJsonSerializer, a bean by its getters). */
    public static String serializerToString(Object dataEntity, DataEntitySerializerOption option) {
        if (dataEntity instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) dataEntity;
            return new DcJsonSerializer(new DynamicObjectSerializationBinder(obj.getDynamicObjectType()))
                    .serializeToString(obj, option);
        }
        return SerializationUtils.toJsonString(dataEntity);
    }
}
