/*
 * Rewrites a rule engine response map in place. For each policy result, the matchResults,
 * defaultResults and rosterResults lists are replaced. Each list of field descriptors becomes a
 * map from field name to a plain value, a DynamicObject or a DynamicObjectCollection built from
 * entity metadata. Descriptors whose field has a dot set a property on a root object that is
 * shared by name, so the order of descriptors decides which value wins.
 */
package kd.hr.hbp.business.service.ruleengine;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class RuleEngineRespDyObjService {

    private RuleEngineRespDyObjService(){
    }

    /**
     * Returns nothing and changes respMap directly. A missing or empty "policyResults" leaves it
     * unchanged.
     */
    public static void generateDynamicObjectInResp(Map<String,Object> respMap){

        //判定决议中,动态生成该实体对象
        List<Map<String, Object>> policyResultList = (List<Map<String, Object>>) respMap.get("policyResults");

        if (policyResultList == null || policyResultList.isEmpty()) {
            return;
        }

        policyResultList.forEach(policyResult->{

            List<Map<String, Object>> ruleResultList = (List<Map<String, Object>>) policyResult.get("ruleResults");
            if (ruleResultList != null && !ruleResultList.isEmpty()) {
                ruleResultList.forEach(ruleResult->{
                    List<Map<String, Object>> matchResultList = (List<Map<String, Object>>) ruleResult.get("matchResults");
                    // matchResults is replaced without a null check. A rule result with no or
                    // empty matchResults ends up with the key mapped to null.
                    ruleResult.put("matchResults",processResultList(matchResultList));
                });
            }

            List<Map<String, Object>> defaultResultList = (List<Map<String, Object>>) policyResult.get("defaultResults");
            if (defaultResultList != null && !defaultResultList.isEmpty()) {
                policyResult.put("defaultResults",processResultList(defaultResultList));
            }

            List<Map<String, Object>> rosterResultList = (List<Map<String, Object>>) policyResult.get("rosterResults");
            if (rosterResultList != null && !rosterResultList.isEmpty()) {
                policyResult.put("rosterResults",processResultList(rosterResultList));
            }
        });

    }


    /**
     * 处理List
     */
    private static Map<String,Object> processResultList(List<Map<String, Object>> resultList){

        // Returns null rather than an empty map for null or empty input.
        if (resultList == null || resultList.isEmpty()) {
            return null;
        }

        //生成实体的缓存池
        Map<String,Object> resultObjectMap = Maps.newHashMapWithExpectedSize(16);

        //生成动态对象
        resultList.forEach(singleResultOriginMap->buildReturnObject(singleResultOriginMap,resultObjectMap));

        //返回生成的动态对象Map
        return resultObjectMap;
    }

    /**
     * Expects "field", "entityType", "fieldType" and "value" as String entries; any other type
     * fails with ClassCastException. The target map carries state across descriptors of one list.
     */
    private static void buildReturnObject(Map<String,Object> singleResultOriginMap,Map<String,Object> resultObjectMap){
        String field = (String) singleResultOriginMap.get("field");
        String entityType = (String) singleResultOriginMap.get("entityType");
        String fieldType = (String) singleResultOriginMap.get("fieldType");
        String originValue = (String) singleResultOriginMap.get("value");

        // Without an entity type, the raw string is stored under the full field name, dots
        // included.
        if (HRStringUtils.isEmpty(entityType)) {
            //值为某一个对象ID或者是一个值类型,直接放入到Map中
            resultObjectMap.put(field,originValue);
            return;
        }

        //单值基础资料处理成ID进行处理
        if (field.endsWith(".id")) {
            // A single-value reference such as "org.id" is reduced to "org" and then treated as a
            // root field.
            field = field.substring(0, field.lastIndexOf(".id"));
        }

        if (!field.contains(".")) {
            //普通字段或者是一个根节点,如果值中有逗号,认为是一个多选基础资料,处理多值的逻辑
            if (originValue == null) {
                resultObjectMap.put(field,null);
            } else if (originValue.contains(",")) {
                // A comma-separated value becomes a collection. For "1,2" it holds two objects of
                // entityType with ids "1" and "2", added to any collection already stored under
                // the field.
                DynamicObjectCollection collection = (DynamicObjectCollection)resultObjectMap.getOrDefault(field,new DynamicObjectCollection());

                for(String id : originValue.split(",")){
                    DynamicObject entityObj = generateDynamicObject(entityType);
                    entityObj.set("id",id);
                    collection.add(entityObj);
                }

                resultObjectMap.put(field,collection);
            } else {
                // The default object is built eagerly even when the field already exists. An
                // existing object only gets its id replaced.
                DynamicObject entityObj = (DynamicObject)resultObjectMap.getOrDefault(field,generateDynamicObject(entityType));
                entityObj.set("id",originValue);
                resultObjectMap.put(field,entityObj);
            }
            return;
        }

        //当前字段是一个子字段,在Map对象中若不存在前缀,则生成,若存在则直接使用
        String dynamicObjectName = field.substring(0, field.indexOf('.'));
        String fieldProperty = field.substring(field.indexOf('.') + 1);
        DynamicObject entityObj = (DynamicObject)resultObjectMap.getOrDefault(dynamicObjectName,generateDynamicObject(entityType));


        if ("dynamicObject".equals(fieldType)) {
            //基础资料,生成对象
            DynamicProperty prop = ((MainEntityType) entityObj.getDataEntityType()).getProperty(fieldProperty);

            if (prop instanceof BasedataProp) {
                //单选基础资料
                String entityNumber = ((BasedataProp)prop).getBaseEntityId();

                //生成对应基础资料的动态对象
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
                // The new base data object carries only an id taken from the value string.
                DynamicObject dyObject = helper.generateEmptyDynamicObject();
                dyObject.set("id",originValue);
                entityObj.set(fieldProperty,dyObject);
            } else if (prop instanceof MulBasedataProp) {
				//多选基础资料
                String entityNumber = ((MulBasedataProp)prop).getBaseEntityId();
                DynamicObjectCollection collection = new DynamicObjectCollection();
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);

                // Each comma-separated id becomes one empty object of the property's base data
                // type.
                for(String id : originValue.split(",")){
                    DynamicObject dyObject = helper.generateEmptyDynamicObject();
                    dyObject.set("id",id);
                    collection.add(dyObject);
                }
                entityObj.set(fieldProperty,collection);
			} else {
				// Any other property type aborts the whole rewrite with KDBizException.
				throw new KDBizException("prop type error:" + prop.getClass().getName());
            }
        } else if ("date".equals(fieldType)) {
            try {
                // Only the yyyy-MM-dd form is parsed. A value that fails to parse stores null
                // instead of failing.
                Date date = HRDateTimeUtils.parseDate(originValue, "yyyy-MM-dd");
                entityObj.set(fieldProperty,date);
            } catch (ParseException e) {
                entityObj.set(fieldProperty,null);
            }
        } else {
            entityObj.set(fieldProperty,originValue);
        }
        // The root object is written back so later descriptors with the same prefix add to it.
        resultObjectMap.put(dynamicObjectName,entityObj);
    }

    /**
     * 根据实体编码生成动态对象
     */
    private static DynamicObject generateDynamicObject(String entityType){
        // Creates an empty object of the given entity, which callers then fill with an id or
        // properties.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityType);
        return helper.generateEmptyDynamicObject();
    }



}
