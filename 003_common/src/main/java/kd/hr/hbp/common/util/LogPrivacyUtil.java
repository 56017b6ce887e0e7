/*
 * Turns a Map or DynamicObject into a JSON string for logging, with privacy fields replaced by
 * "*". For a Map, copyMapForLog first builds a fresh tree of maps and lists so that masking leaves
 * the caller's maps and lists unchanged, then filterPrivacyMapProp walks the copy recursively; a
 * DynamicObject is first converted to a map by HRDynamicObjectUtils. A field is masked when its
 * key is in PRIVACY_PROPERTIES or in the caller's extra list, compared case-sensitively.
 */
package kd.hr.hbp.common.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *  log输出隐私信息工具类
 *  去除一些隐私信息不输出到log中
 *
 *
 */
public class LogPrivacyUtil {
  
    private static final Log          logger      = LogFactory.getLog(LogPrivacyUtil.class);
  
	private LogPrivacyUtil() {
	}

	private static final String        REPLACE_STR    = "*";

    /** 需要过滤不输出的属性 **/
    private static final List<String> PRIVACY_PROPERTIES = Lists.newArrayList(
			"phone", "email", "certificatenumber", "File", "file",
			"imageData", "phones", "lastname", "firstname", "fullname",
			"firstnameen", "lastnameen", "birthdate","percardname","PHOTO_JPG","fileName","major","schoolrecord","degreenumber","graauthcode","diplomanumber","isforeignstudent","PHOTO_NO","DOCID");
	
    /**
     * 处理HashMap，过滤不输出的属性
     * @param obj HashMap对象
     * @return String
     */
    public static String filterPrivacyProp(Map obj) {
    	return filterPrivacyProp(obj, null);
    }

    /**
     * filterProperties adds names to the built-in list for this call only, and null means the
     * built-in list alone. A null map gives null rather than JSON.
     */
    public static String filterPrivacyProp(Map obj, List<String> filterProperties) {
        if (null == obj) {
            return null;
        }
        //这不仅仅是复制，copy的map的value可能是DynamicObject，还可能是alist,非基础类型
        Map<String, Object> outputMap = new HashMap<>(obj.size());
        // Masking edits maps and lists in place, so it runs on this copy; a list that
        // copyMapForLog cannot copy is left out of the copy and therefore missing from the JSON.
        copyMapForLog(obj, outputMap);
        //将隐私属性替换为*
        filterPrivacyMapProp(outputMap, filterProperties);
        return SerializationUtils.toJsonString(outputMap);
    }
    
    /**
     * 处理DynamicObject，过滤不输出的属性，不输出的属性为*
     * @param obj
     * @return String
     */
    public static String filterPrivacyPropForDynamicObj(DynamicObject obj) {
    	return filterPrivacyPropForDynamicObj(obj, null);
    }
    public static String filterPrivacyPropForDynamicObj(DynamicObject inputObj, List<String> filterProperties) {
        if (inputObj == null) {
            return null;
        }
        //调用util方法先获取一个map
        Map outputMap = HRDynamicObjectUtils.convertDynamicObjectToMap(inputObj);
        // Here masking runs directly on the map returned by the conversion.
        filterPrivacyMapProp(outputMap, filterProperties);
        return SerializationUtils.toJsonString(outputMap);
    }

    /**
     * 处理HashMap，过滤不输出的属性，不输出的属性为*
     * @param obj
     */
    private static void filterPrivacyMapProp(Map<String, Object> obj, List<String> filterProperties) {
        obj.forEach((property, val) -> {
                    // A nested map is always descended into, whatever its own key, so {"phone":
                    // {"a": 1}} keeps "a" unmasked; only the keys inside are checked.
                    if(val instanceof Map){
                        filterPrivacyMapProp((Map)val, filterProperties);
                    }else if(val instanceof List){
                        List valList = (List)val;
                        if (valList.isEmpty()) {
                            return;
                        }
                        // The first element decides how the whole list is treated: a String, Long,
                        // Integer or Boolean marks it as a list of plain values, anything else as
                        // a list of maps.
                        Object firstEle = valList.get(0);
                        boolean isBaseEle = firstEle instanceof String
                                || firstEle instanceof Long
                                || firstEle instanceof Integer
                                || firstEle instanceof Boolean;
                        if (isBaseEle) {
                        	filterListForBasic(property, filterProperties, valList);
                        } else {
                            try {
                                // Each element is cast to Map; a non-map element stops the loop
                                // and the exception is logged, leaving earlier elements filtered
                                // and later ones untouched.
                                valList.forEach(valMap -> filterPrivacyMapProp((Map) valMap, filterProperties));
                            } catch (Exception e) {
                                logger.warn("build list log for output error!" ,e);
                            }
                        }
                    }else if(val instanceof DynamicObject){
                        Map subMap =  HRDynamicObjectUtils.convertDynamicObjectToMap(((DynamicObject) val));
                        filterPrivacyMapProp(subMap,filterProperties);
                        // The DynamicObject is replaced in the output by its filtered map, so the
                        // JSON shows the masked fields rather than the object itself.
                        obj.put(property,subMap);
                    }else if(val != null){
                        // Any other value under a privacy name, text, number or date, is masked.
                        boolean isContains = PRIVACY_PROPERTIES.contains(property) 
								||( filterProperties != null && filterProperties.contains(property));
                        if (isContains) {
                            obj.put(property, REPLACE_STR);
                        }
                    }
        });
    }
   //保留这个结构，不过在目前的做法上修改数组中的内容
	private static void filterListForBasic(String property, List<String> filterProperties, List valList) {
		if (PRIVACY_PROPERTIES.contains(property)
				|| (filterProperties != null && filterProperties.contains(property))) {
			// The list keeps its length with every element replaced, so phones ["1", "2"] becomes
			// ["*", "*"].
			int size = valList.size();
			valList.clear();
			for (int i = 0; i < size; i++) {
				valList.add(REPLACE_STR);
			}
		}
	}

    private static void copyMapForLog(Map<String, Object> orignMap, Map<String, Object> descMap) {
        if(orignMap == null){
            return;
        }
        orignMap.forEach((property, val) ->  {
            if (val instanceof Map) {
                // New maps and lists are built for nested containers; every other value, including
                // a DynamicObject, goes into the copy by reference.
                Map<String, Object> subMap = new HashMap<>(16);
                copyMapForLog((Map) val, subMap);
                descMap.put(property, subMap);
            } else if (val instanceof List) {
                try {
                    List valList = (List)val;
                    List descList = new ArrayList<>();
                    
                    valList.forEach(subVal -> {
                    	// 这里要再次判断类型，因为有可能存在object
                    	if (subVal instanceof Map) {
                    		Map<String, Object> subMap = new HashMap<>(16);
                            copyMapForLog((Map) subVal, subMap);
                            descList.add(subMap);
						} else if (subVal instanceof String 
								|| subVal instanceof Long
								|| subVal instanceof Integer
								|| subVal instanceof Boolean) {
                            descList.add(subVal);
                        } else {
                            // Any other element type, such as a date or a DynamicObject, aborts
                            // the copy of this list; the catch below logs it and the property is
                            // not added to the copy.
                            throw new KDBizException("unsupport data in list");
                        }
					});

                    descMap.put(property, descList);
                } catch (Exception e) {
                    logger.warn("build list log for map copy error!" ,e);
                }

            } else {
                descMap.put(property, val);
            }
        });
    }



}
