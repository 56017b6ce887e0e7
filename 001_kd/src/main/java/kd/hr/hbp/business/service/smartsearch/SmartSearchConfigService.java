/*
 * Reads a query entity's AI-search ES configuration from the remote IHRCSAIQEsConfigService (app
 * hrcs in hrmp). It pulls two views out of the config's queryrelationenrtry entries, matched by
 * modeltype. One is the child entity aliases of one-to-many relations. The other, for array
 * relations, is a map from child alias to its arrayfiled value. The String overloads fetch the
 * config and delegate to the DynamicObject overloads, and a null config gives an empty set or map.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 获取智能搜索配置
 */
public class SmartSearchConfigService {

    /**
     * Codes are compared with each entry's modeltype string using equals on the constant, so an
     * entry with a null modeltype matches none of them.
     */
    public static final String RELATION_ARRAY_TYPE = "3";

    public static final String RELATION_OBJECT_TYPE = "1";

    public static final String RELATION_ONETOMANY_TYPE = "2";

    /**
     * 查询智能搜索配置
     *
     * @param queryEntityName 查询实体名称
     * @return DynamicObject
     */
    public static DynamicObject queryAISearchEsConfig(String queryEntityName) {
        // Each String-based helper makes its own remote call. Callers needing both views can fetch
        // the config once and use the DynamicObject overloads.
        return (DynamicObject) DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSAIQEsConfigService", "queryAISearchEsConfig", new Object[]{queryEntityName});
    }

    /**
     * 获取一对多表别名
     *
     * @param dynamicObject dynamicObject
     * @return Set<String>
     */
    public static Set<String> getOneToManyEntity(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return Collections.emptySet();
        }
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("queryrelationenrtry");
        // Collected into a set, so duplicate aliases from several entries collapse into one.
        return entryEntity.stream().filter(dyo -> RELATION_ONETOMANY_TYPE.equals(dyo.getString("modeltype"))).map(dyo -> dyo.getString("childentityalias")).collect(Collectors.toSet());
    }

    /**
     * 获取一对多表别名
     *
     * @param entityName 实体名称
     * @return Set<String>
     */
    public static Set<String> getOneToManyEntity(String entityName) {
        DynamicObject dynamicObject = queryAISearchEsConfig(entityName);
        return getOneToManyEntity(dynamicObject);
    }

    /**
     * 获取数组列值
     *
     * @param entityName 表名
     * @return Map<String, String>
     */
    public static Map<String, String> getArrayDisplayProp(String entityName) {
        DynamicObject dynamicObject = queryAISearchEsConfig(entityName);
        return getArrayDisplayProp(dynamicObject);
    }

    /**
     * 获取数组列值
     *
     * @param dynamicObject 智能搜索配置信息
     * @return Map<String, String>
     */
    public static Map<String, String> getArrayDisplayProp(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return Collections.emptyMap();
        }
        DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("queryrelationenrtry");
        // When aliases repeat, the merge function keeps the later entry's arrayfiled. For example,
        // two entries for alias a with x then y give a -> y. Collectors.toMap throws
        // NullPointerException if any matched entry's arrayfiled is null.
        return entryEntity.stream().filter(dyo -> RELATION_ARRAY_TYPE.equals(dyo.getString("modeltype"))).collect(Collectors.toMap(dyo -> dyo.getString("childentityalias"), dyo -> dyo.getString("arrayfiled"), (x1, y1) -> y1));
    }

}
