// Stand-in of the host platform class kd.bos.metadata.dao.MetadataDao, written from this project's callers.
package kd.bos.metadata.dao;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * Designer metadata by id. A form or entity's id is its number here; the metadata read carries id and
 * key (items are not built from the definition files yet). There is no designer, so no designer data.
 */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        EntityMetadataCache.definition(number);
        return number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        AbstractMetadata meta = category == MetaCategory.Entity ? new EntityMetadata() : new FormMetadata();
        meta.setId(id);
        meta.setKey(id);
        return meta;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    public static Map<String, Object> loadDesignerMetadata(String formId, String lang) {
        return null;
    }
}
