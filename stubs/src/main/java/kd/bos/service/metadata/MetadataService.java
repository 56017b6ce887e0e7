// Stand-in of the host platform class kd.bos.service.metadata.MetadataService, written from this project's callers.
package kd.bos.service.metadata;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * There are no saved export templates: the layout is the entity's own, its fields in definition order, each entry
 * as a next block to the right of the columns before it.
 */
public class MetadataService {

    /** JSON of a list of ExportWriterFormat: the entity first, then its entries. */
    public String getExportWriter(String entityNumber, Long templateId, String exportType, String extParam) {
        ExportWriterFormat main = new ExportWriterFormat();
        main.name = entityNumber;
        IDataEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        main.displayName = type.getDisplayName() == null ? entityNumber : type.getDisplayName().toString();
        int col = fill(main, type, 0);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                ExportWriterFormat entry = new ExportWriterFormat();
                entry.name = p.getName();
                entry.displayName = p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
                col = fill(entry, ((EntryProp) p).getItemType(), col);
                main.next.add(entry);
            }
        }
        return JSON.toJSONString(java.util.List.of(main));
    }

    private static int fill(ExportWriterFormat f, IDataEntityType type, int col) {
        f.col = col;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p == type.getPrimaryKey()) {
                continue;
            }
            f.fields.add(p.getName());
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("DisplayName", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
            attrs.put("PropType", p.getClass().getSimpleName());
            f.properties.put(p.getName(), attrs);
        }
        return col + f.fields.size();
    }
}
