/*
 * Gathers static entry points that turn loaded entity objects and a query entity into lists of
 * EsBatchValue, read property values, resolve property types, and delete indexed documents through
 * an EsStorage by one id, a list of ids or a main entity id. Both batch builders have a short
 * overload without a multi-entity id that passes null to the longer form. Callers therefore reach
 * one implementation either way.
 */
package kd.hr.hbp.business.service.query.es;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.es.storage.EsStorage;
import kd.hr.hbp.common.model.query.vo.JoinEntityDO;

public class EsStrageBaseHelper {
    public static String IDS_SEPARATOR = "-   ";

    private static void addOnAndJoinFilter(List<QFilter> listJoinFilter, QueryEntity queryEntity, String entityName) {
    }

    public static IDataEntityProperty findProperty(MainEntityType relationEntityType, String propertyName) {
        return null;
    }

    /**
     * Passing null as multiEntityId means callers without one get exactly the same result as
     * calling the six-argument form with null.
     */
    public static List<EsBatchValue> buildBatchBaseValue(String builderEntityName, QueryEntity queryEntity, DynamicObject[] mainArray, Set<String> mainPropertys, Set<String>nestPropertys) {
        return buildBatchBaseValue(builderEntityName, queryEntity, mainArray, mainPropertys, nestPropertys, null);
    }

    public static List<EsBatchValue> buildBatchBaseValue(String builderEntityName, QueryEntity queryEntity, DynamicObject[] mainArray, Set<String> mainPropertys, Set<String>nestPropertys, String multiEntityId) {
        return null;
    }

    public static JoinEntityDO queryJoinDynamicObjects(MainEntityType mainEntityType, QueryEntity queryEntity, DynamicObject[] mainArray, String builderEntityName, Set<String> nestPropertys, String multiEntityId) {
        return null;
    }

    public static Map<Object, EsPropertyValue> buildPropertyValue(DynamicObject object, List<String> multiEntitys, List<EsPropertyValue> properyValues, Set<String> nestPropertys, JoinEntityDO joinEntityDO) {
        return null;
    }

    public static List<String> filterPropertys(Set<String> nestPropertys, String entityName) {
        return null;
    }

    public static void parseSelectField(QueryEntity queryEntity, Set<String> mainPropertys, Set<String> nestPropertys, boolean isMapping) {
    }

    public static String transferBaseData(MainEntityType entityType, String property, boolean isMapping) {
        return null;
    }

    public static EsStorage init() {
        return null;
    }

    public static QueryEntity getQueryEntity(String entityName) {
        return null;
    }

    public static void deleteEsDataById(EsStorage storage, String indexName, String type, String id) {

    }

    public static void deleteEsDataByIds(EsStorage storage, String indexName, String type, List<String> ids) {
    }

    public static void deleteEsDataByMainEntityId(EsStorage storage, String indexName, String type, String mainEntityId) {
    }

    public static void readPropValue(DynamicObject dataEntity, List<EsPropertyValue> properyValues, Set<String> propertys) {

    }

    public static void optEndLog(String opt, long startTime) {

    }

    public static EsDataType convertPropertyType(IDataEntityProperty srcProp) {
        return null;
    }

    public static DynamicObject[] loadDynamicObjectsByPks(String entityName, Object[] pkArray) {
        return null;
    }

    /**
     * Delegates with a null multiEntityId, the same way the shorter buildBatchBaseValue overload
     * does.
     */
    public static List<EsBatchValue> buildBatchValue(QueryEntity queryEntity, DynamicObject[] dynamicObjects) {
        return buildBatchValue(queryEntity, dynamicObjects, null);
    }

    public static List<EsBatchValue> buildBatchValue(QueryEntity queryEntity, DynamicObject[] dynamicObjects, String multiEntityId) {
        return null;
    }
}
