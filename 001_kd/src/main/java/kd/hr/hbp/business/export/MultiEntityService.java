package kd.hr.hbp.business.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds export headers, selects and queries rows for a main entity and its joined entities, and
 * adds extra string properties for values not read from the database.
 */
public class MultiEntityService {
    private static final Log LOG = LogFactory.getLog(MultiEntityService.class);

    public static final String ZH_CN = "zh_CN";
    public static final String ZH_TW = "zh_TW";
    public static final String EN_US = "en_US";

    public static List<ExportWriterFormat> loadExportFormat(String entityNumber, Long templateId) {
        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        String formatJson = metaService.getExportWriter(entityNumber, templateId, null, null);
        return JSONObject.parseArray(formatJson, ExportWriterFormat.class);
    }

    /**
     * Entry 0 is the main entity and its keys carry no prefix. Later entries prefix keys with
     * "name.", so a header key matches when it starts with that prefix plus the field key.
     * Matching is by the whole field key, so field "org" claims "org" and "org.name" but not "orgx.name".
     */
    public static Map<String, Object> getMultiEntityNoBindDbProps(List<ExportWriterFormat> formators, Map<String, Header> tplHeaders) {

        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < formators.size(); i++) {
            ExportWriterFormat formator = formators.get(i);
            String propKeyFront = "";
            if (i > 0) {
                propKeyFront = formator.name + ".";
            }
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formator.name);
            // 解析每个主实体的字段
            Iterator<Map.Entry<String, IDataEntityProperty>> items = dataEntityType.getAllFields().entrySet().iterator();
            while (items.hasNext()) {
                Map.Entry<String, IDataEntityProperty> item = items.next();
                IDataEntityProperty prop = item.getValue();
                // 无别名或多选基础资料属性
                if ((StringUtils.isEmpty(prop.getAlias()) || prop instanceof MulBasedataProp)) {
                    Iterator<String> keyItems = tplHeaders.keySet().iterator();
                    while (keyItems.hasNext()) {
                        String key = keyItems.next();
                        String fieldKey = propKeyFront + item.getKey();
                        if (key.equals(fieldKey) || key.startsWith(fieldKey + ".")) {
                            map.put(key, prop);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * The select list always begins with "id". Multilang headers of the form "field.lang" are
     * collapsed to their parent "field" and added only once. Keys in noBindDbProps are skipped
     * because they are not selectable columns.
     */
    public static DynamicObjectCollection queryMultiEntityData(MultiExParam multiExParam, List<String> qFilterStr) {
        Map<String, String> multiLangKey = new HashMap<>(5);
        StringBuilder builder = new StringBuilder("id,");
        multiExParam.getTplHeaders().forEach((key, header) -> {
            if (!multiExParam.getNoBindDbProps().containsKey(key)) {
                if ("multilang".equals(header.getInputType())) {
                    String parentKey = key.substring(0, key.lastIndexOf('.'));
                    if (!multiLangKey.containsKey(parentKey)) {
                        builder.append(parentKey).append(',');
                        multiLangKey.put(parentKey, null);
                    }
                } else {
                    builder.append(key).append(',');
                }
            }
        });
        if (multiExParam.getCusQueryAttrs() != null) {
            multiExParam.getCusQueryAttrs().forEach(attr -> {
                builder.append(attr).append(',');
            });
        }

        String field = getSelectFields(multiExParam, builder);
        if (LOG.isInfoEnabled()) {
            LOG.info("MultiEntityService headers : " + field);
        }

        HRBaseServiceHelper userHelper = new HRBaseServiceHelper(multiExParam.getEntitynumber());
        List<QFilter> qFilters = new ArrayList<>();
        if (!CollectionUtils.isEmpty(qFilterStr)) {
            for (String filter : qFilterStr) {
                qFilters.add(QFilter.fromSerializedString(filter));
            }
        }
        // This filter is always added, so the query covers at most the ids in the current batch
        // from splitPKIDs, on top of any caller filters.
        qFilters.add(new QFilter("id", "in", multiExParam.getSubList()));
        // Passing 0 and 0 here is assumed to mean no paging. The whole batch is read and then
        // turned into a collection typed by the entity number.
        DataSet ds = userHelper.queryMultiEntityDataSet(field, qFilters.toArray(new QFilter[] {}), null, false, 0, 0);
        try {
            RowMeta rowMeta = ds.getRowMeta();
            Iterator iter = ds.iterator();
            return ORMUtil.toDynamicObjectCollection(iter, rowMeta, multiExParam.getEntitynumber());
        } finally {
            ds.close();
        }
    }

    private static String getSelectFields(MultiExParam multiExParam, StringBuilder builder) {
        // The trailing comma is dropped and the ksql id list is appended. Duplicates are then
        // removed while first-seen order is kept. For example, "id,name,id," with ksqlId "a.id"
        // becomes "id,name,a.id". Because the builder always starts with "id,", the empty branch
        // is never taken from queryMultiEntityData.
        String field = builder.length() == 0 ? builder.toString() : builder.substring(0, builder.length() - 1) + "," + multiExParam.getKsqlId();
        String[] fieldArr = field.split(",");
        List<String> fieldList = Arrays.stream(fieldArr).distinct().collect(Collectors.toList());
        field = String.join(",", fieldList);
        return field;
    }

    /**
     * 获取模板字段头
     */
    public static List<Header> getTplHeader(List<ExportWriterFormat> formators) {
        // 解析模板字段
        List<Header> headers = new LinkedList<>();
        // 是否主实体
        boolean isMainEntityType = true;
        // Only the first format is treated as the main entity. Later ones give headers keyed
        // "name.field" and marked as sub-entity.
        for (int k = 0; k < formators.size(); k++) {
            ExportWriterFormat formator = formators.get(k);
            String propKeyFront = "";
            if (k > 0) {
                propKeyFront = formator.name + ".";
            }
            for (String field : formator.fields) {
                parseFormatField(headers, formator, propKeyFront, field, isMainEntityType);
            }
            isMainEntityType = false;
        }
        return headers;
    }

    /**
     * If two headers share a key, the later one replaces the earlier one.
     */
    public static Map<String, Header> translateMapHeader(List<Header> headers) {
        Map<String, Header> map = Maps.newHashMapWithExpectedSize(headers.size());
        headers.forEach(header -> {
            map.put(header.getKey(), header);
        });
        return map;
    }

    /**
     * The result keeps only headers whose key is not in the template, in the order newHeaders is
     * iterated.
     */
    public static Map<String, Header> getCustomHeader(List<Header> newHeaders, Map<String, Header> tplHeaders) {
        Map<String, Header> map = Maps.newHashMapWithExpectedSize(tplHeaders.size());
        for (Header header : newHeaders) {
            if (!tplHeaders.containsKey(header.getKey())) {
                map.put(header.getKey(), header);
            }
        }
        return map;
    }

    /**
     * The property is added to the type of the first row. Rows of one collection are assumed to
     * share that type, so every row gets the field. An empty collection is returned unchanged
     * because there is no type to change.
     */
    public static DynamicObjectCollection addCustomProp(Map<String, Header> cusHeaders, DynamicObjectCollection data) {
        if (CollectionUtils.isEmpty(data)) {
            return data;
        }
        Iterator<Map.Entry<String, Header>> items = cusHeaders.entrySet().iterator();
        while (items.hasNext()) {
            Map.Entry<String, Header> item = items.next();
            addCustomField(data.get(0), item.getKey(), DataType.StringType);
        }
        return data;
    }

    public static DynamicObjectCollection addNoBindDbProps(Map<String, Object> noBindDbProps, DynamicObjectCollection data) {
        if (CollectionUtils.isEmpty(data)) {
            return data;
        }
        Iterator<Map.Entry<String, Object>> items = noBindDbProps.entrySet().iterator();
        while (items.hasNext()) {
            Map.Entry<String, Object> item = items.next();
            addCustomField(data.get(0), item.getKey(), DataType.StringType);
        }
        return data;
    }

    /**
     * Returns null when the class cannot be found, so callers must check for null.
     */
    public static Class<?> getPluginClass(String plugin) {
        Class<?> aClass = null;
        try {
            aClass = Class.forName(plugin);
        } catch (ClassNotFoundException e) {
            LOG.error("getPluginClass error:{}", e.getMessage());
        }
        return aClass;
    }

    /**
     * Returns null when the form has no app or no rule applies. Only the first rule's unreadable
     * fields are used. The user id must parse as a long, or this throws.
     */
    public static Set<String> getFieldControlRules(String formId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
        if (StringUtils.isBlank(appId)) {
            return null;
        }
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        FieldControlRules rules = permissionService.getFieldControlRules(userId, appId, formId);
        if (rules != null && rules.getFieldControlRuleDtos().size() > 0) {
            FieldControlRuleDto fieldControlRuleDto = rules.getFieldControlRuleDtos().get(0);
            FieldControlRule fieldControlRule = fieldControlRuleDto.getFieldControlRule();
            return fieldControlRule.getCanNotReadFields();
        }
        return null;
    }

    /**
     * A negative size becomes 1. A size of 0 is left as is, and since size >= 0 always holds, each
     * id then goes in its own batch. For example, 5 ids in batches of 2 give [2, 2, 1]. Empty
     * input gives an empty list.
     */
    public static List<List<Object>> splitPKIDs(Object[] allPkids, int batchSize) {
        if (batchSize < 0) {
            batchSize = 1;
        }
        List<List<Object>> list = new LinkedList<>();
        List<Object> subList = new LinkedList<>();
        for (int i = 0; i < allPkids.length; i++) {
            subList.add(allPkids[i]);
            if (subList.size() >= batchSize) {
                list.add(subList);
                subList = new LinkedList<>();
            }
        }
        if (subList.size() > 0) {
            list.add(subList);
        }
        return list;
    }

    private static void addCustomField(DynamicObject row, String key, DataType dataType) {
        Field usedefdimension = new Field(key, dataType);
        DynamicSimpleProperty usedefdimensionProperty =
            new DynamicSimpleProperty(key, usedefdimension.getDataType().getJavaType(), null);
        row.getDynamicObjectType().addProperty(usedefdimensionProperty);
    }

    /**
     * Each entry is "label#value" and is stored as value to label. An entry without exactly one
     * "#" is keyed "1" when it comes first and "0" otherwise, which suits two-choice inputs.
     */
    private static Map<String, String> getEmumValueMap(JSONArray inputType) {
        Map<String, String> keyVaue = new HashMap<>(3);
        JSONArray arrayInputType = inputType;
        for (int i = 0; i < arrayInputType.size(); i++) {
            String temp = (String)arrayInputType.get(i);
            String[] split = temp.split("#");
            if (split.length == 2) {
                keyVaue.put(StringUtils.trim(split[1]), StringUtils.trim(split[0]));
            } else {
                keyVaue.put(i == 0 ? "1" : "0", StringUtils.trim(split[0]));
            }
        }
        return keyVaue;
    }

    private static Header getHeader(String key, String displayName, String inputType, Boolean mustInput, Map<String, String> keyVaue) {
        Header header = new Header(key, displayName);
        header.setInputType(inputType);
        header.setMustInput(mustInput);
        header.setKeyValues(keyVaue);
        return header;
    }

    private static void parseFormatField(List<Header> headers, ExportWriterFormat formator, String propKeyFront, String field, boolean isMainEntityType) {
        Map<String, Object> item = formator.properties.get(field);
        String displayName = (String)(item.get("DisplayName"));
        Object importProp = item.get("ImportProp");
        Object importPropName = item.get("ImportPropName");
        Object inputType = item.get("InputType");
        Map<String, String> keyVaue = null;
        String strInputType;
        // An array input type means an enumeration: the type is recorded as "JSONArray" and the
        // choices are kept.
        if (inputType instanceof JSONArray) {
            strInputType = "JSONArray";
            keyVaue = getEmumValueMap((JSONArray)inputType);
        } else {
            strInputType = (String)inputType;
        }
        Boolean mustInput = (Boolean)item.get("MustInput");
        // A field with import sub-properties gives one header per sub-property, keyed
        // "prefix.field.sub" and shown as "Display.SubName". The name array is sized from
        // ImportProp, so a longer ImportPropName list would overflow it.
        if (importProp != null) {
            JSONArray arrayImportProp = ((JSONArray)importProp);
            String[] keys = new String[arrayImportProp.size()];
            for (int i = 0; i < arrayImportProp.size(); i++) {
                String subkey = (String)arrayImportProp.get(i);
                keys[i] = propKeyFront + field + "." + subkey;
            }
            JSONArray arrayImportPropName = ((JSONArray)importPropName);
            String[] displayNames = new String[arrayImportProp.size()];
            for (int i = 0; i < arrayImportPropName.size(); i++) {
                String subName = (String)arrayImportPropName.get(i);
                displayNames[i] = displayName + "." + subName;
            }

            for (int i = 0; i < keys.length; i++) {
                MultiLangHelper.initLangField(headers, formator, keys[i], displayNames[i], strInputType, mustInput, keyVaue, isMainEntityType, field);

            }
        } else {
            MultiLangHelper.initLangField(headers, formator, propKeyFront + field, displayName, strInputType, mustInput, keyVaue, isMainEntityType, field);
        }

    }

}
