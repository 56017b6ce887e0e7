package kd.hr.hbp.business.export;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.poi.ss.usermodel.Cell;

public class MultiLangHelper {

    /**
     * Groups multilang headers by owning entity name, with the language tag removed from each key.
     * Headers whose column is in no entity are dropped.
     */
    public static Multimap getMultiLangField(List<Header> headers, String mainEntity) {
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(mainEntity);
        MainEntityType mainEntityType = queryEntityType.getMainEntityType();
        List<JoinEntity> joinEntities = queryEntityType.getJoinEntitys();

        Multimap<String, String> result = HashMultimap.create();
        headers.forEach(el -> {
            if (el.getInputType().equals("multilang")) {
                String key = getEntityIdByField(joinEntities, mainEntityType, el.getKey());
                if (HRStringUtils.isNotEmpty(key)) {
                    result.put(key, el.getKey().substring(0, el.getKey().lastIndexOf('.')));
                }
            }
        });
        return result;
    }

    /**
     * The column is the key without its final ".lang" part. It is first looked up bare on the main
     * entity, then as "entity.field" on each join entity. Any matching join may be returned.
     * Returns null when nothing matches.
     */
    private static String getEntityIdByField(List<JoinEntity> joinEntitys, MainEntityType mainEntityType, String field) {
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        String column = field.substring(0, field.lastIndexOf('.'));
        if (allFields.containsKey(column)) {
            return mainEntityType.getName();
        }
        Optional<JoinEntity> any = joinEntitys.stream().filter(el -> {
            // 获取实体下的所有字段
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(el.getEntityName());
            Map<String, IDataEntityProperty> allSubFields = dataEntityType.getAllFields();
            List<String> collect =
                allSubFields.keySet().stream().map(key -> el.getEntityName() + "." + key).collect(Collectors.toList());
            return collect.contains(column);
        }).findAny();
        return any.map(JoinEntity::getEntityName).orElse(null);
    }

    /**
     * Collects the referenced ids per entity from each row's "entity.id", queries each entity once
     * for its multilang columns, and indexes the results by entity and id. Rows with a missing id
     * add null to the id list.
     */
    public static Table<String, Long, DynamicObject> fillLang(Multimap<String, String> multiLangField, DynamicObjectCollection data,
        List<Header> headers) {
        Table<String, String, List<Object>> pkIds = HashBasedTable.create();
        for (DynamicObject dynamicObject : data) {
            multiLangField.forEach((key, val) -> {
                Object pk = dynamicObject.get(key + "." + "id");
                if (pkIds.contains(key, val)) {
                    pkIds.get(key, val).add(pk);
                } else {
                    List<Object> pkList = Lists.newArrayListWithCapacity(16);
                    pkList.add(pk);
                    pkIds.put(key, val, pkList);
                }
            });
        }
        Table<String, Long, DynamicObject> langTable = HashBasedTable.create();
        Set<Table.Cell<String, String, List<Object>>> cells = pkIds.cellSet();
        for (Table.Cell<String, String, List<Object>> next : cells) {
            String rowKey = next.getRowKey();
            List<Object> value = next.getValue();
            // An entity can have several cells, one per field. Only the first cell's id list is
            // queried, and it already holds every row's id.
            if (!langTable.containsRow(rowKey)) {
                String queryField = parseFields(multiLangField, rowKey);
                if (headers.stream().anyMatch(el -> !el.isMainEntity() && rowKey.equals(el.getName())
                    && el.getKey().contains(rowKey + "." + "number"))) {
                    queryField = queryField + "," + "number";
                }
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(rowKey);
                QFilter pkFiler = new QFilter("id", "in", value.toArray());
                DynamicObject[] query = serviceHelper.query(queryField, new QFilter[] {pkFiler}, null);
                for (DynamicObject obj : query) {
                    langTable.put(rowKey, obj.getLong("id"), obj);
                }
            }
        }
        Set<String> subEntities = headers.stream().filter(el -> !el.isMainEntity()).map(Header::getName).collect(Collectors.toSet());
        checkSubEntityNumber(headers, subEntities);
        if (subEntities.size() == 0) {
            return langTable;
        }
        initMainData(data, langTable, subEntities);
        return langTable;
    }

    /**
     * Drops the leading "rowKey." from each field so it can be queried on that entity. Fields of
     * the main entity have no such prefix and are kept as they are.
     */
    private static String parseFields(Multimap<String, String> multiLangField, String rowKey) {
        List<String> entities = new ArrayList<>(multiLangField.get(rowKey));
        List<String> collect = entities.stream().map(el -> {
            if (el.contains(rowKey)) {
                return el.split(rowKey + ".")[1];
            }
            return el;
        }).collect(Collectors.toList());
        return String.join(",", collect);
    }

    private static void initMainData(DynamicObjectCollection data, Table<String, Long, DynamicObject> langTable, Set<String> subEntities) {

        if (CollectionUtils.isEmpty(subEntities)) {
            return;
        }

        // Copies "number" from the looked-up sub-entity object into each row's "entity.number".
        // Rows with no match are left untouched.
        data.forEach(el -> {
            subEntities.forEach(entity -> {
                DynamicObject obj = langTable.get(entity, el.getLong(entity + "." + "id"));
                if (Objects.nonNull(obj)) {
                    el.set(entity + "." + "number", obj.get("number"));
                }
            });
        });

    }

    /**
     * Drops sub-entities that no header asks to show as "entity.number", so initMainData writes
     * only exported columns.
     */
    private static void checkSubEntityNumber(List<Header> headers, Set<String> subEntities) {
        Iterator<String> iterator = subEntities.iterator();
        if (iterator.hasNext()) {
            do {
                String entityId = iterator.next();
                boolean result = headers.stream().anyMatch(el -> el.getKey().contains(entityId + "." + "number"));
                if (!result) {
                    iterator.remove();
                }
            } while (iterator.hasNext());
        }
    }

    /**
     * Returns "join1.id,...,main.id" for appending to the select list. With no joins, the result
     * begins with a comma, which getSelectFields removes when it splits.
     */
    public static String getJoinEntityKsqlId(String mainEntity) {
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(mainEntity);
        List<JoinEntity> joinEntities = queryEntityType.getJoinEntitys();
        return joinEntities.stream().map(el -> el.getEntityName() + "." + "id").collect(Collectors.joining(",")) + "," + queryEntityType
            .getEntityName() + "." + "id";
    }

    /**
     * A field with flex columns gives one header per column, using the flex display name at the
     * same index. Sub-entity flex keys get the "name." prefix. Otherwise a single header uses the
     * given key.
     */
    public static void initLangField(List<Header> headers, ExportWriterFormat exportWriterFormat, String key, String displayName, String strInputType,
        boolean mustInput, Map<String, String> keyVaue, boolean isMainEntity, String field) {
        List<String> flexColumn = exportWriterFormat.flexColumn.get(field);
        if (CollectionUtils.isEmpty(flexColumn)) {
            Header header = new Header(key, displayName, strInputType, exportWriterFormat.name, isMainEntity);
            header.setMustInput(mustInput);
            header.setKeyValues(keyVaue);
            headers.add(header);
        } else {
            Header header = null;
            int size = flexColumn.size();
            for (int index = 0; index < size; index++) {
                if (isMainEntity) {
                    header = new Header(flexColumn.get(index), exportWriterFormat.flexColumnDisplay.get(field).get(index), strInputType, exportWriterFormat.name,
                        true);
                } else {
                    header = new Header(exportWriterFormat.name + "." + flexColumn.get(index), exportWriterFormat.flexColumnDisplay.get(field).get(index),
                        strInputType, exportWriterFormat.name, false);
                }
                header.setMustInput(mustInput);
                header.setKeyValues(keyVaue);
                headers.add(header);
            }
        }
    }

    public static String getLangTag(String headerKey) {
        return headerKey.substring(headerKey.lastIndexOf('.') + 1);
    }

    /**
     * 获取 多语字段去掉语言标签的字段
     */
    public static String getLangKeyProp(String headerKey) {
        // For example, "org.name.zh_CN" gives "name", and "name.zh_CN" gives "name". Throws when
        // the key has no dot.
        String headerKeyProp = headerKey.substring(0, headerKey.lastIndexOf('.'));
        if (HRStringUtils.isEmpty(headerKeyProp)) {
            return headerKeyProp;
        }
        if (!headerKeyProp.contains(".")) {
            return headerKeyProp;
        }
        headerKeyProp = headerKeyProp.substring(headerKeyProp.lastIndexOf('.') + 1);
        return headerKeyProp;
    }

    /**
     * 判断是否有字段权限
     */
    public static boolean isViewRight(Header header, Set<String> canNotReadFields, final Cell cell) {
        boolean viewRight = true;
        if (!CollectionUtils.isEmpty(canNotReadFields)) {
            Iterator<String> items = canNotReadFields.iterator();
            while (items.hasNext()) {
                String item = items.next();
                if (header.getKey().equals(item) || header.getKey().startsWith(item + ".")) {
                    cell.setCellValue("******");
                    viewRight = false;
                    break;
                }
            }
        }
        return viewRight;
    }

}
