// Stand-in of the host platform class kd.bos.metadata.dao.MetadataDao, written from this project's callers.
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Designer metadata by id. A form or entity's id is the id of its stored bos_formmeta row; one that has
 * only its definition file and no such row has its number as id. The metadata read carries id and key
 * (the number). Of an entity's items it builds the history-model base-data fields: the top-level fields of the
 * definition file that carry "selData" (which rows the F7 offers, "bd" = current rows only). There is no
 * designer, so no designer data.
 */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        EntityMetadataCache.definition(number);
        DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[] {new QFilter("number", "=", number)});
        return row == null ? number : row.getString("id");
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        AbstractMetadata meta = category == MetaCategory.Entity ? new EntityMetadata() : new FormMetadata();
        DynamicObject row = id != null && id.matches("\\d+")
                ? QueryServiceHelper.queryOne("bos_formmeta", "number", new QFilter[] {new QFilter("id", "=", Long.valueOf(id))})
                : null;
        String number = row == null ? id : row.getString("number");
        meta.setId(id);
        meta.setKey(number);
        if (meta instanceof EntityMetadata
                && Thread.currentThread().getContextClassLoader().getResource("metadata/" + number + ".json") != null) {
            JSONArray fields = EntityMetadataCache.definition(number).getJSONArray("fields");
            for (int i = 0; fields != null && i < fields.size(); i++) {
                JSONObject field = fields.getJSONObject(i);
                if (field.containsKey("selData")) {
                    HisModelBasedataField item = new HisModelBasedataField();
                    item.setKey(field.getString("name"));
                    item.setSelData(field.getString("selData"));
                    ((EntityMetadata) meta).getItems().add(item);
                }
            }
        }
        return meta;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    public static Map<String, Object> loadDesignerMetadata(String formId, String lang) {
        return null;
    }
}
