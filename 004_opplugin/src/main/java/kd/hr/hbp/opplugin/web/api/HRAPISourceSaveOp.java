/*
 * On save, builds an XML description of each API source record and stores it in the record's
 * "apixml" field inside the operation transaction. A record whose id is still 0 first gets a new
 * long id, because the XML embeds that id. The XML holds the record's header values, then one
 * APIEntity block for the main query entity and one for each row of the entity entry. Field rows
 * are first grouped by their related query entity, and each entity block takes the group that
 * matches its key. Every save rebuilds the XML, and its Version element takes the current time.
 */
package kd.hr.hbp.opplugin.web.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.hr.hbp.opplugin.validator.HRAPISourceSaveValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * api Data source
 * 
 */
public class HRAPISourceSaveOp extends HRDataBaseOp {

    /**
     * Entity key passed to the ORM when a new id is generated.
     */
    private final static String ENTITYKEY_APISOURCE = "hbp_apisourcetpl";
    /**
     * Keys of the intermediate entity maps: API_FIELDS holds the field list, ENTITY the display
     * name and ENTITY_KEY the entity key. ENABLE is also a key in each field map.
     */
    private final static String API_FIELDS = "apiFields";
    private final static String ENTITY = "entity";
    private final static String ENTITY_KEY = "entityKey";
    private final static String ENABLE = "enable";

    //tab
    private static final String STR = "\t\t\t\t\t";
    private static final String STR1 = "\t\t\t";

    /**
     * Runs inside the operation transaction, so the id and XML set here are saved with the record.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
        super.beginOperationTransaction(beginOperationTransactionArgs);
        DynamicObject[] dys = beginOperationTransactionArgs.getDataEntities();
        // An empty batch ends here.
        if (null == dys || dys.length < 1) {
            return;
        }
        // Every operation key other than "save" leaves the entities untouched.
        String opKey = beginOperationTransactionArgs.getOperationKey();
        if (!"save".equals(opKey)) {
            return;
        }

        // Each saved record is handled on its own, and its apixml is rebuilt even if nothing in it
        // changed.
        for (DynamicObject dy : dys) {
            // The code treats an id of 0 as a record that has not been saved yet.
            if (dy.getLong("id") == 0L) {
                setAPISourceId(dy);
            }
            setAPIXML(dy);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs addValidatorsEventArgs) {
        addValidatorsEventArgs.addValidator(new HRAPISourceSaveValidator());
    }

    /** A new record gets its id before the XML, which embeds it, is built. */
    private void setAPISourceId(DynamicObject dy) {
        // A new id is drawn from the hbp_apisourcetpl sequence.
        long id = ORM.create().genLongId(ENTITYKEY_APISOURCE);
        dy.set("id", id);
    }

    /**
     * Replaces any earlier XML in apixml.
     */
    private void setAPIXML(DynamicObject dy) {
        String apiXML = genAPISourceXML(dy);
        dy.set("apixml", apiXML);
    }

    /**
     * The header elements are written in a fixed order, one tab deep. Version is the current time
     * in milliseconds, so two saves of the same record give different XML.
     */
    private String genAPISourceXML(DynamicObject dy) {
        // business cloud id
        String bizCloudId = dy.getString("bizcloud.id");

        // business app id
        String bizAppId = dy.getString("bizapp.id");

        // data id
        long id = dy.getLong("id");

        // version, current time in ms
        long version = System.currentTimeMillis();

        // number
        String number = dy.getString("number");

        // key
        String key = dy.getString("key");

        // name, gets internationalized values
        String name = dy.getLocaleString("name").getLocaleValue();

        // description, gets internationalized values
        String description = dy.getLocaleString("description").getLocaleValue();

        // enable status
        String enable = dy.getString("enable");

        // service
        String service = dy.getString("service");

        // method
        String method = dy.getString("method");

        // parameters
        String param = dy.getString("param");

        // Values are XML-escaped before they are appended, so '<' or '&' in a name or parameter
        // stays text. Null values appear as the text "null".
        StringBuilder apiSource = new StringBuilder();
        // Header
        apiSource.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n').append('\n');
        // The declaration is followed by a blank line, and every element below sits inside the
        // APIMetadata root.
        apiSource.append("<APIMetadata>").append('\n');
        // base
        apiSource.append("\t").append("<BizCloudId>").append(escapeXml(bizCloudId)).append("</BizCloudId>").append('\n');
        apiSource.append("\t").append("<BizAppId>").append(escapeXml(bizAppId)).append("</BizAppId>").append('\n');
        // Id and Version are numbers, so they are appended without escaping.
        apiSource.append("\t").append("<Id>").append(id).append("</Id>").append('\n');
        apiSource.append("\t").append("<Version>").append(version).append("</Version>").append('\n');
        apiSource.append("\t").append("<Number>").append(escapeXml(number)).append("</Number>").append('\n');
        apiSource.append("\t").append("<Key>").append(escapeXml(key)).append("</Key>").append('\n');
        apiSource.append("\t").append("<Name>").append(escapeXml(name)).append("</Name>").append('\n');
        apiSource.append("\t").append("<Description>").append(escapeXml(description)).append("</Description>").append('\n');
        apiSource.append("\t").append("<Service>").append(escapeXml(service)).append("</Service>").append('\n');
        apiSource.append("\t").append("<Method>").append(escapeXml(method)).append("</Method>").append('\n');
        apiSource.append("\t").append("<Param>").append(escapeXml(param)).append("</Param>").append('\n');
        apiSource.append("\t").append("<Enable>").append(escapeXml(enable)).append("</Enable>").append('\n');

        //Data collection
        apiSource.append("\t").append("<APIDataXml>").append('\n');
        // Nesting is shown by tabs: APIEntity at two, its children at three, APIField at four and
        // the field values at five.
        apiSource.append(genAPIDataXml(dy));
        apiSource.append("\t").append("</APIDataXml>").append('\n');
        apiSource.append("</APIMetadata>");
        return apiSource.toString();

    }

    /**
     * Writes one APIEntity block per map from getAPIEntitySource, with the main entity first. For
     * example, a main entity plus two entity entry rows gives three blocks.
     */
    private String genAPIDataXml(DynamicObject dy) {
        StringBuilder apiDataSource = new StringBuilder();
        List<Map<String, Object>> apiEntitySource = getAPIEntitySource(dy);
        List<Map<String, Object>> apiFieldsSource;
        for (Map<String, Object> apiEntity : apiEntitySource) {
            apiDataSource.append("\t\t").append("<APIEntity>").append('\n');
            //entity key
            apiDataSource.append("\t\t\t").append("<Entity>").append(escapeXml(apiEntity.get(ENTITY_KEY))).append("</Entity>").append('\n');
            //entity description
            apiDataSource.append("\t\t\t").append("<Description>").append(escapeXml(apiEntity.get(ENTITY))).append("</Description>").append('\n');

            //APIFields
            apiDataSource.append("\t\t\t").append("<APIFields>").append('\n');
            // field collection
            apiFieldsSource = (List<Map<String, Object>>) apiEntity.get(API_FIELDS);
            // The list is null when no field row names this entity, and the APIFields element is
            // then left empty.
            if (null != apiFieldsSource) {
                for (Map<String, Object> apiField : apiFieldsSource) {
                    appendApiData(apiDataSource, apiField);
                }
            }
            apiDataSource.append("\t\t\t").append("</APIFields>").append('\n');
            apiDataSource.append("\t\t").append("</APIEntity>").append('\n');
        }
        return apiDataSource.toString();
    }

    /*append APIField xml */
    private void appendApiData(StringBuilder apiDataSource, Map<String, Object> apiField) {
        // Each field map becomes one APIField holding eight values. A value missing from the map
        // is written as "null".
        apiDataSource.append("\t\t\t\t").append("<APIField>").append('\n');
        //API Key
        apiDataSource.append(STR).append("<Key>").append(escapeXml(apiField.get("apiFieldKey"))).append("</Key>").append('\n')
                //API name
                .append(STR).append("<Name>").append(escapeXml(apiField.get("apiFieldName"))).append("</Name>").append('\n')
                // API type
                .append(STR).append("<Type>").append(escapeXml(apiField.get("apiFieldType"))).append("</Type>").append('\n')
                // query field number
                .append(STR).append("<QueryField>").append(escapeXml(apiField.get("queryField"))).append("</QueryField>").append('\n')
                //query field name
                .append(STR).append("<QueryFieldName>").append(escapeXml(apiField.get("queryFieldName"))).append("</QueryFieldName>").append('\n')
                // query field related entity
                .append(STR).append("<QueryFieldRelEntity>").append(escapeXml(apiField.get("queryFieldEntity"))).append("</QueryFieldRelEntity>").append('\n')
                // base entity name
                .append(STR).append("<BaseEntityName>").append(escapeXml(apiField.get("baseEntityName"))).append("</BaseEntityName>").append('\n')
                // enable
                .append(STR).append("<Enable>").append(escapeXml(apiField.get(ENABLE))).append("</Enable>").append('\n');
        apiDataSource.append("\t\t\t\t").append("</APIField>").append('\n');

    }

    /*escape a value for use as XML element text; null becomes "null"*/
    private static String escapeXml(Object value) {
        // The ampersand is replaced first, so the entities added for angle brackets are not
        // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are,
        // which is enough for element text.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /*get map<String, Object> entityKey   entityName  apiFields>*/
    private List<Map<String, Object>> getAPIEntitySource(DynamicObject dy) {
        // entity entry collection
        DynamicObjectCollection entityEntryColl = dy.getDynamicObjectCollection("entryentity1");
        // api fields grouped by entity
        Map<String, List<Map<String, Object>>> apiFieldsSource = getAPIFieldsSource(dy);
        // get entity collection
        List<Map<String, Object>> entitySourceList = new ArrayList<>(entityEntryColl.size() + 1);
        // main entity (one entry), data source
        Map<String, Object> mainEntitySource = getMainEntitySource(dy, apiFieldsSource);
        // The main entity always comes first, which is why the list is sized one larger than the
        // entry count.
        entitySourceList.add(mainEntitySource);
        String entityKey;
        String entity;
        // Each row of entryentity1 adds one more entity and takes the field group stored under its
        // entitykey1. If an entry row repeats the main entity's key, that same field list is
        // written a second time.
        for (DynamicObject entityDy : entityEntryColl) {
            Map<String, Object> entityInfo = new HashMap<>(6);
            //entity key
            entityKey = entityDy.getString("entitykey1");
            //entity display name
            entity = entityDy.getLocaleString("entity1").getLocaleValue();
            // save the entity to the map
            entityInfo.put(ENTITY_KEY, entityKey);
            entityInfo.put(ENTITY, entity);
            // Null if no field row has this entity key.
            entityInfo.put(API_FIELDS, apiFieldsSource.get(entityKey));
            entitySourceList.add(entityInfo);
        }
        return entitySourceList;
    }

    /*get the map for the main entity with its apiFields*/
    private Map<String, Object> getMainEntitySource(DynamicObject dy, Map<String, List<Map<String, Object>>> apiFieldsSource) {
        // Needs mainentity to be set and its number to name a query entity in the metadata cache;
        // otherwise the lookup, the cast or a later call throws.
        Map<String, Object> map = new HashMap<>(3);
        //get the query entity number of the main entity
        DynamicObject queryEntityDy = dy.getDynamicObject("mainentity");
        String queryEntity = queryEntityDy.getString("number");
        // The key used for the main entity comes from the query entity's main entity type, not
        // from the mainentity basedata itself.
        QueryEntityType queryEntityTpe = (QueryEntityType) EntityMetadataCache.getDataEntityType(queryEntity);
        // main entity key
        String mainEntityKey = queryEntityTpe.getMainEntityType().getName();
        // main entity display name
        String mainEntity = queryEntityTpe.getMainEntityType().getDisplayName().getLocaleValue();

        map.put(ENTITY_KEY, mainEntityKey);
        map.put(ENTITY, mainEntity);
        // Like the entity entries, the main entity looks up its fields by entity key, so a main
        // entity with no matching rows gets null.
        map.put(API_FIELDS, apiFieldsSource.get(mainEntityKey));
        return map;
    }

    /*get field entries grouped by query field entity*/
    private Map<String, List<Map<String, Object>>> getAPIFieldsSource(DynamicObject dy) {
        // Groups field rows of entryfield1 by queryfieldentity1, and each list keeps the rows'
        // order. For example, rows A(x), B(y) and C(x) give x → [A, C] and y → [B].
        Map<String, List<Map<String, Object>>> map = new HashMap<>();
        // field entry collection
        DynamicObjectCollection fieldEntryColl = dy.getDynamicObjectCollection("entryfield1");
        Map<String, Object> fieldInfo;
        String queryField;
        String queryFieldName;
        String queryFieldEntity;
        String apiFieldKey;
        String apiFieldName;
        String apiFieldType;
        String enable;
        String baseEntityName;
        for (DynamicObject fieldDy : fieldEntryColl) {
            fieldInfo = new HashMap<>(6);
            // query field number
            queryField = fieldDy.getString("queryfield1");
            //query field name
            queryFieldName = fieldDy.getString("queryfieldname1");
            //query field related entity
            queryFieldEntity = fieldDy.getString("queryfieldentity1");
            // api field number
            apiFieldKey = fieldDy.getString("apifieldkey1");
            // api field name
            apiFieldName = fieldDy.getString("apifieldname1");
            // api field type
            apiFieldType = fieldDy.getString("apifieldtype1");
            // enable
            enable = fieldDy.getString("enablefield1");
            // base entity name
            baseEntityName = fieldDy.getString("baseentityname");


            // The map keys here must match the keys that appendApiData reads.
            fieldInfo.put("queryField", queryField);
            fieldInfo.put("queryFieldName", queryFieldName);
            fieldInfo.put("queryFieldEntity", queryFieldEntity);
            fieldInfo.put("apiFieldKey", apiFieldKey);
            fieldInfo.put("apiFieldName", apiFieldName);
            fieldInfo.put("apiFieldType", apiFieldType);
            fieldInfo.put(ENABLE, enable);
            fieldInfo.put("baseEntityName", baseEntityName);

            // A null related entity is also grouped, under the null key. Its fields appear only if
            // an entity key is null as well.
            if (map.containsKey(queryFieldEntity)) {
                map.get(queryFieldEntity).add(fieldInfo);
            } else {
                List<Map<String, Object>> fieldInfoList = new ArrayList<>();
                fieldInfoList.add(fieldInfo);
                map.put(queryFieldEntity, fieldInfoList);
            }
        }
        return map;
    }
}
