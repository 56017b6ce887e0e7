/*
 * Reads entity metadata by page number. getPageEntityType builds an empty DynamicObject through
 * HRBaseServiceHelper and takes its MainEntityType. The other methods derive a display name, a
 * field map, one property or the table alias from that type. Each call rebuilds the empty object,
 * so no metadata is kept between calls.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 实体helper
 */
@SuppressWarnings("unused")
public class HREntityHelper {
	
	private static final Log logger = LogFactory.getLog(HREntityHelper.class);
		
	/**
	 * 获取实体的中文名称
	 */
	public static String getPageChineseName(String pageName){
		MainEntityType pageEntityType = getPageEntityType(pageName);
		return pageEntityType.getDisplayName().toString();
	}
	
	/**
	 * 获取实体对应的MainEntityType
	 */
	public static MainEntityType getPageEntityType(String pageName){
		HRBaseServiceHelper pageServiceHelper = new HRBaseServiceHelper(pageName);
		DynamicObject pageObject = pageServiceHelper.generateEmptyDynamicObject();
		return (MainEntityType) pageObject.getDataEntityType();		
	}
	
	/**
	 * 获取实体所有字段
	 */
	public static Map<String,IDataEntityProperty> getAllFields(String pageName){
		MainEntityType pageEntityType = getPageEntityType(pageName);
		Map<String,IDataEntityProperty> map = new HashMap<>();
		// Copied into a new HashMap so the caller can add or remove entries without touching the
		// map returned by the entity type.
		map.putAll(pageEntityType.getAllFields());
		return map;
	}
	
	/**
	 * 获取字段属性DynamicProperty
	 */
	public static DynamicProperty getFieldProperty(String pageName,String fieldName) {
		MainEntityType pageEntityType = getPageEntityType(pageName);
		return (DynamicProperty) pageEntityType.findProperty(fieldName);
	}
	
	/**
	 * 获取实体对应的表名
	 */
	public static String getTableName(String pageNumber) {
		MainEntityType instance = getPageEntityType(pageNumber);
		// The alias of the main entity type is what this returns as the table name.
		return instance.getAlias();
	}
}
