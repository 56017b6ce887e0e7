/*
 * Post-processes query result rows, each a map from field alias to value: enum fields are
 * converted through QueryEntityUtil, and base-data ids (keys ending in ".id") are either copied to
 * sibling fields or used to bulk-load the referenced base-data objects whose properties fill the
 * other aliased fields. reloadBdProp runs in order: getIdTypeMap, id collection via
 * buildDaseDataId, loadBaseDataProp (which asks resolveBdprop which properties each base entity
 * needs), then a per-row write pass. Entity metadata is fetched through one MainEntityTypeUtil per
 * call. Every public method that takes rows changes them in place and returns nothing.
 */
package kd.hr.hbp.business.service.complexobj.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料加载
 */
public class BaseDataLoadUtil {

	private static final Log LOGGER = LogFactory.getLog(BaseDataLoadUtil.class);

	/**
	 * 构造需要转义的枚举字段
	 *
	 * @param fieldInfoList 转义字段信息
	 * @return 转义map
	 */
	private static Map<String, DynamicProperty> fillTransferField(List<EntityFieldInfo> fieldInfoList) {

		Map<String, DynamicProperty> enumFieldMap = Maps.newHashMapWithExpectedSize(16);
		EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
		for (EntityFieldInfo entityFieldInfo : fieldInfoList) {

			// The full field name joins the entity alias and the field alias so the parser can
			// resolve the property on that entity; only properties QueryEntityUtil reports as enum
			// are kept, keyed by alias, so a later duplicate alias replaces an earlier one.
			String entityNumber = entityFieldInfo.getFieldEntityNumber();
			String fullFieldName = FieldFullPathParseUtil.getFullFieldName(entityFieldInfo.getFieldEntityAlias(), entityFieldInfo.getAlias());
			DynamicProperty property = propParseUtil.convertFullFieldName(entityNumber, fullFieldName);

			// 添加枚举字段
			if (QueryEntityUtil.checkEntityEnumProp(property)) {
				enumFieldMap.put(entityFieldInfo.getAlias(), property);
			}
		}

		return enumFieldMap;
	}

	/**
	 * 值转义，值转义需要使用构造之后的字段map
	 *
	 * @param list          数据
	 * @param fieldInfoList 字段信息
	 */
	public static void dataTransfer(List<Map<String, Object>> list, List<EntityFieldInfo> fieldInfoList) {

		// The enum map is rebuilt on each call, and every row is rewritten in place using the
		// current KDDateUtils time zone.
		Map<String, DynamicProperty> fillTransferFieldMap = fillTransferField(fieldInfoList);
		TimeZone timeZone = KDDateUtils.getTimeZone();
		for (Map<String, Object> dataMap : list) {
			for (Map.Entry<String, DynamicProperty> entry : fillTransferFieldMap.entrySet()) {
				// A row lacking the alias passes null to the converter and the result is still
				// stored, so the key is added to that row.
				Object originalValue = dataMap.get(entry.getKey());
				Object value = QueryEntityUtil.getEntityProp(entry.getValue(), originalValue, timeZone);
				dataMap.put(entry.getKey(), value);
			}
		}
	}

	/**
	 * 维度值转义，值转义需要使用构造之后的字段map
	 *
	 * @param list          数据
	 * @param fieldInfoList 字段信息
	 */
	public static void dimensionDataTransfer(List<Map<String, DimensionData>> list, List<EntityFieldInfo> fieldInfoList) {

		Map<String, DynamicProperty> fillTransferFieldMap = fillTransferField(fieldInfoList);
		TimeZone timeZone = KDDateUtils.getTimeZone();
		for (Map<String, DimensionData> dataMap : list) {
			for (Map.Entry<String, DynamicProperty> entry : fillTransferFieldMap.entrySet()) {
				DimensionData dimensionData = dataMap.get(entry.getKey());

				// Unlike dataTransfer, a missing dimension entry is skipped rather than added, and
				// the existing DimensionData object is updated in place.
				if (dimensionData != null) {
					Object value = QueryEntityUtil.getEntityProp(entry.getValue(), dimensionData.getValue(), timeZone);
					dimensionData.setValue(value);
				}
			}
		}
	}

	/**
	 * 重新加载基础资料的字段,与收集的基础资料字段,加载数据
	 */
	public static void reloadBdProp(List<Map<String, Object>> list, List<EntityFieldInfo> fieldInfoList) {

		// Maps each ".id" convert field to "string" or "bigint" so that collected ids and row
		// values are normalized to the same key type.
		Map<String, String> idTypeMap = getIdTypeMap(fieldInfoList);

		Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
		for (Map<String, Object> resultMap : list) {
			// Gathers, across all rows, the distinct ids seen under each key ending in ".id"; the
			// key is registered even if every row held null there.
			buildDaseDataId("", resultMap, baseDataIdMap, idTypeMap);
		}
		// Shared with loadBaseDataProp and setDefVal so all entity metadata lookups in this call
		// go through one instance.
		MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
		// entityMap key为查询字段,value为加载的基础资料的数据
		Map<String, Map<Object, DynamicObject>> entityMap = loadBaseDataProp(fieldInfoList, baseDataIdMap, mainEntityTypeUtil);

		// 需要加载的字段
		Map<String, List<EntityFieldInfo>> cvtFieldOriginFieldInfoMap = fieldInfoList.stream()
				.filter(fi -> baseDataIdMap.containsKey(fi.getConvertField()))
				.collect(Collectors.groupingBy(EntityFieldInfo::getConvertField));
		LOGGER.info("complexobj load basedataprop:{}", cvtFieldOriginFieldInfoMap.keySet());

		for (Map<String, Object> dataMap : list) {
			for (Map.Entry<String, Map<Object, DynamicObject>> mapEntry : entityMap.entrySet()) {

				String convertField = mapEntry.getKey();
				Object convertFieldVal = dataMap.get(convertField);
				// A missing id is treated as "0" so it still goes through the lookup, which only
				// hits if an object was loaded under that key.
				if (convertFieldVal == null) {
					convertFieldVal = "0";
				}
				// Ids were collected as Long for non-string keys, so a numeric row value such as
				// "1001" is parsed to 1001L to match the loaded map; a string-keyed base entity
				// keeps its value unchanged.
				if (!"string".equals(idTypeMap.get(convertField)) && isNumber(convertFieldVal)) {
					convertFieldVal = Long.parseLong(convertFieldVal.toString());
				}
				DynamicObject bdDyo = mapEntry.getValue().get(convertFieldVal);
				// This grouping and the keys of entityMap come from the same filter on
				// baseDataIdMap, so a group is found for each loaded convert field.
				List<EntityFieldInfo> fieldInfos = cvtFieldOriginFieldInfoMap.get(convertField);

				for (EntityFieldInfo fieldInfo : fieldInfos) {
					// 存id类型的,直接赋值
					if (fieldInfo.getAlias().equals(convertField)) {
						dataMap.put(fieldInfo.getAlias(), convertFieldVal);
						continue;
					}
					String originField = fieldInfo.getOriginField();
					// Example: convertField "a.dept.id", field entity alias "a" and origin field
					// "dept.name" give bdField "dept" and then bdProp "name", the property read
					// from the loaded object.
					String bdField = removeIdSuffix(convertField);
					String fieldEntityAlias = fieldInfo.getFieldEntityAlias();
					if (bdField.startsWith(fieldEntityAlias + ".")){
						bdField = bdField.replaceFirst(fieldEntityAlias + "\\.", "");
					}

					// 如果为分录字段,但是字段不是entry中的字段(如综合评分.评估人),特殊处理一下
					if (fieldInfo.isEntryField()) {
						// For an entry field whose path starts with an entry on the main entity,
						// the entry segment is removed too, so "entries.rater" becomes "rater"
						// before it is stripped from the origin field.
						String[] split = bdField.split("\\.");
						MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(fieldInfo.getFieldEntityNumber());
						DynamicProperty property = entityType.getProperty(split[0]);
						if ((Object) property instanceof EntryProp) {
							bdField = bdField.replaceFirst(split[0] + "\\.", "");
						}
					}
					String bdProp = originField.replaceFirst(bdField + "\\.", "");

					Object value = null;
					// With no object loaded for this id, value stays null and the default path
					// below supplies it.
					if (bdDyo != null) {
						value = bdDyo.get(bdProp);
					}
					// 多语
					if (value instanceof OrmLocaleValue) {
						// Multilingual values are reduced to the text for the current locale.
						value = ((OrmLocaleValue) value).getLocaleValue();
					}

					if (value == null){
						value = setDefVal(mainEntityTypeUtil, fieldInfo, bdProp, value);
					}
					dataMap.put(fieldInfo.getAlias(), value);
				}
			}
		}
	}

	/**
	 * Returns the declared default of bdProp on the field's own entity; if that lookup throws for
	 * any reason, it falls back by data type: empty string for STRING, Integer 0 for LONG, INTEGER
	 * and BIGDECIMAL, false for BOOLEAN, and the passed value otherwise.
	 */
	private static Object setDefVal(MainEntityTypeUtil mainEntityTypeUtil, EntityFieldInfo fieldInfo, String bdProp, Object value) {
		try {
			MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(fieldInfo.getFieldEntityNumber());
			DynamicProperty property = entityType.getProperty(bdProp);
			value = property.getDefaultValue();
		}catch (Exception e){
			if (fieldInfo != null) {
				DataTypeEnum dataType = fieldInfo.getDataType();
				if (dataType == DataTypeEnum.STRING) {
					value = "";
				} else if (dataType == DataTypeEnum.LONG || dataType == DataTypeEnum.INTEGER || dataType == DataTypeEnum.BIGDECIMAL) {
					value = 0;
				} else if (dataType == DataTypeEnum.BOOLEAN) {
					value = false;
				}
			}
		}
		return value;
	}

	/**
	 * 去掉字符串后面的".id"。
	 *
	 * @param input 输入字符串
	 * @return 处理后的字符串
	 */
	private static String removeIdSuffix(String input) {
		// For example "a.dept.id" becomes "a.dept"; three is the length of ".id".
		if (input.endsWith(".id")) {
			return input.substring(0, input.length() - 3);
		}
		return input;
	}

	/**
	 * 将基础字段id型字段,复制到原始字段.
	 *
	 * @param list          数据行
	 * @param fieldInfoList 字段信息
	 */
	public static void resetBasedataField(List<Map<String, Object>> list, List<EntityFieldInfo> fieldInfoList) {

		// Ids are collected the same way as in reloadBdProp, but no base data is loaded; each id
		// is only copied to the aliases sharing its convert field.
		Map<String, String> idTypeMap = getIdTypeMap(fieldInfoList);

		Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
		for (Map<String, Object> resultMap : list) {
			buildDaseDataId("", resultMap, baseDataIdMap, idTypeMap);
		}

		// 需要加载的字段
		Map<String, List<EntityFieldInfo>> cvtFieldOriginFieldInfoMap = fieldInfoList.stream()
				.filter(fi -> baseDataIdMap.containsKey(fi.getConvertField()))
				.collect(Collectors.groupingBy(EntityFieldInfo::getConvertField));
		LOGGER.info("complexobj load basedataprop:{}", cvtFieldOriginFieldInfoMap.keySet());

		for (Map<String, Object> dataMap : list) {
			// Unlike reloadBdProp, every id field in idTypeMap is visited and any numeric value is
			// parsed to Long whatever its recorded key type.
			for (String idFiled : idTypeMap.keySet()) {

				String convertField = idFiled;
				Object convertFieldVal = dataMap.get(convertField);
				// A missing id becomes "0", which is numeric, so 0L is written to the aliases.
				if (convertFieldVal == null) {
					convertFieldVal = "0";
				}
				if (isNumber(convertFieldVal)) {
					convertFieldVal = Long.parseLong(convertFieldVal.toString());
				}
				List<EntityFieldInfo> fieldInfos = cvtFieldOriginFieldInfoMap.get(convertField);

				for (EntityFieldInfo fieldInfo : fieldInfos) {
					dataMap.put(fieldInfo.getAlias(), convertFieldVal);
				}
			}
		}
	}

	/**
	 * Only convert fields ending in ".id" whose first segment, after the entity alias prefix, is a
	 * single or multi base-data property get an entry, and the key keeps the alias prefix;
	 * "a.dept.id" with alias "a" looks up field "dept".
	 */
	public static Map<String, String> getIdTypeMap(List<EntityFieldInfo> fieldInfoList) {
		// 字段类型map
		Map<String, String> idTypeMap = new HashMap<>();
		MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
		for (EntityFieldInfo entityFieldInfo : fieldInfoList) {
			String convertField = entityFieldInfo.getConvertField();
			if (convertField != null && convertField.endsWith(".id")) {

				String fieldEntityNumber = entityFieldInfo.getFieldEntityNumber();
				convertField = convertField.replaceFirst(entityFieldInfo.getFieldEntityAlias() + "\\.", "");
				String fieldNumber = convertField;
				if (convertField.contains(".")) {
					fieldNumber = convertField.substring(0, convertField.indexOf('.'));
				}

				IDataEntityProperty property = mainEntityTypeUtil.getMainEntityType(fieldEntityNumber).getAllFields().get(fieldNumber);

				String baseEntityId = null;
				if (property instanceof BasedataProp) {
					baseEntityId = ((BasedataProp) property).getBaseEntityId();
				} else if (property instanceof MulBasedataProp) {
					baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
				}
				if (baseEntityId == null) {
					continue;
				}
				// The referenced entity's primary key class decides the type: String gives
				// "string", any other class "bigint".
				Class<?> propertyType = mainEntityTypeUtil.getMainEntityType(baseEntityId).getPrimaryKey().getPropertyType();
				String pkType;
				if (propertyType == String.class) {
					pkType = "string";
				} else {
					pkType = "bigint";
				}
				idTypeMap.put(entityFieldInfo.getConvertField(), pkType);
			}
		}
		return idTypeMap;
	}

	/**
	 * 加载基础资料属性信息-key是转化的唯一字段，value为bd加载的字段
	 *
	 * @param fieldInfoList 字段数据
	 * @return 基础资料信息
	 */
	private static Map<String, Map<Object, DynamicObject>> loadBaseDataProp(List<EntityFieldInfo> fieldInfoList, Map<String, Set<Object>> baseDataIdMap, MainEntityTypeUtil mainEntityTypeUtil) {

		Map<String, Map<Object, DynamicObject>> entityMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, String> bdLoadPropMap = resolveBdprop(fieldInfoList, mainEntityTypeUtil);

		// When several field infos share a convert field, the first one wins and supplies the
		// entity number, alias and entry flag.
		Map<String, EntityFieldInfo> fieldInfoMap = fieldInfoList.stream()
				.filter(fi -> baseDataIdMap.containsKey(fi.getConvertField()))
				.collect(Collectors.toMap(EntityFieldInfo::getConvertField, Function.identity(), (k1, k2) -> k1));

		// Each collected id path is loaded in one batch; paths with no field info, whose property
		// is not a BasedataProp, or that need only the id get no entry in the result.
		for (Map.Entry<String, Set<Object>> baseMap : baseDataIdMap.entrySet()) {

			Map<Object, DynamicObject> baseSelectMap = Maps.newHashMapWithExpectedSize(baseMap.getValue().size());

			String bdField = removeIdSuffix(baseMap.getKey());
			EntityFieldInfo handFieldInfo = fieldInfoMap.get(baseMap.getKey());

			if (null == handFieldInfo) {
				// 不作处理
				continue;
			}
			String entityNumber = handFieldInfo.getFieldEntityNumber();
			String fieldEntityAlias = handFieldInfo.getFieldEntityAlias();
			if (bdField.startsWith(fieldEntityAlias + ".")){
				bdField = bdField.replaceFirst(fieldEntityAlias + "\\.","");
			}
			MainEntityType dataEntityTypeNest = mainEntityTypeUtil.getMainEntityType(entityNumber);

			DynamicProperty property;
			String[] split = bdField.split("\\.");

			// For an entry field like "entries.rater", the second segment is resolved on the
			// entry's row type; any deeper segments are not used.
			if (split.length > 1 && handFieldInfo.isEntryField()) {
				EntryProp entryProp = (EntryProp) (Object) dataEntityTypeNest.getProperty(split[0]);
				EntityType itemType = (EntityType) entryProp.getDynamicCollectionItemPropertyType();
				property = itemType.getProperty(split[1]);
			} else {
				property = dataEntityTypeNest.getProperty(bdField);
			}
			if (!((Object) property instanceof BasedataProp)) {
				continue;
			}
			BasedataProp basedataProp = (BasedataProp) (Object) property;
			DynamicObject[] subjoinEntityArray = null;

			// Property lists are kept per base entity, so two fields referencing the same base
			// entity load the same properties.
			String selectProperties = bdLoadPropMap.get(basedataProp.getBaseEntityId());
			if (HRStringUtils.isEmpty(selectProperties) || selectProperties.equals("id")) {
				continue;
			}
			DynamicObjectType type = getSubEntityType(basedataProp.getBaseEntityId(), selectProperties);
			// The returned objects are indexed by their "id" value, which reloadBdProp matches
			// against the normalized row values.
			subjoinEntityArray = BusinessDataServiceHelper.load(baseMap.getValue().toArray(), type);
			convertArrayToMap(subjoinEntityArray, baseSelectMap);

			entityMap.put(baseMap.getKey(), baseSelectMap);
		}
		return entityMap;
	}

	/**
	 * Indexes loaded objects by their "id" property; a repeated id keeps the last object.
	 */
	private static void convertArrayToMap(DynamicObject[] objects, Map<Object, DynamicObject> map) {
		for (DynamicObject object : objects) {
			Object id = object.get("id");
			map.put(id, object);
		}
	}

	/**
	 * Builds a type holding only the comma-separated properties, trimmed and deduplicated, so the
	 * load reads just those properties.
	 */
	private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<>(properties.length);
		for (String prop : properties) {
			select.add(prop.trim());
		}
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}

	/**
	 * 获取基础资料加载的属性
	 *
	 * @param fieldInfoList 字段信息
	 */
	private static Map<String, String> resolveBdprop(List<EntityFieldInfo> fieldInfoList, MainEntityTypeUtil mainEntityTypeUtil) {

		Map<String, Set<String>> bdLoadFieldsMap = Maps.newHashMapWithExpectedSize(16);
		for (EntityFieldInfo fieldInfo : fieldInfoList) {

			MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(fieldInfo.getFieldEntityNumber());
			// For entry fields the alias, minus the entity alias prefix, decides whether the
			// origin field is resolved on the entry's row type or, when its first segment is not
			// an entry, on the main entity.
			if (fieldInfo.isEntryField()) {
				String alias = fieldInfo.getAlias();
				String fieldAlias = alias;
				if (fieldAlias.startsWith(fieldInfo.getFieldEntityAlias())){
					fieldAlias = fieldAlias.replaceFirst(fieldInfo.getFieldEntityAlias()  + "\\.","");
				}
				String[] split = fieldAlias.split("\\.");
				DynamicProperty firstProp = dataEntityType.getProperty(split[0]);
				if (!((Object) firstProp instanceof EntryProp)) {
					recordBdField(dataEntityType, fieldInfo.getOriginField(), bdLoadFieldsMap);
					continue;
				}
				EntryProp entryProp = (EntryProp) (Object) firstProp;
				EntityType itemType = (EntityType) entryProp.getDynamicCollectionItemPropertyType();
				recordBdField(itemType, fieldInfo.getOriginField(), bdLoadFieldsMap);
			} else {
				recordBdField(dataEntityType, fieldInfo.getOriginField(), bdLoadFieldsMap);
			}
		}

		Map<String, String> bdLoadPropMap = Maps.newHashMapWithExpectedSize(16);

		// Each base entity's set is joined with commas, e.g. {id, name, number} gives a string
		// such as "id,name,number" in set iteration order.
		for (Map.Entry<String, Set<String>> entry : bdLoadFieldsMap.entrySet()) {
			Set<String> value = entry.getValue();
			bdLoadPropMap.put(entry.getKey(), StringUtils.join(value.toArray(new String[value.size()]), ','));
		}
		return bdLoadPropMap;
	}

	/**
	 * Origin fields with fewer than two segments are ignored; for "dept.name" the base entity
	 * behind "dept" gets "name" added to its set, and a newly created set always starts with "id".
	 */
	private static void recordBdField(EntityType dataEntityType, String fieldName, Map<String, Set<String>> bdLoadFieldsMap) {
		String[] nameKeys = fieldName.split("\\.");
		if (nameKeys.length < 2) {
			return;
		}
		IDataEntityProperty property = dataEntityType.getProperty(nameKeys[0]);
		if (property instanceof DynamicComplexProperty) {
			BasedataProp basedataProp = (BasedataProp) property;
			String bdEntityId = basedataProp.getBaseEntityId();

			String bdField = fieldName.replaceFirst(nameKeys[0] + "\\.", "");
			Set<String> bdFieldSet = bdLoadFieldsMap.get(bdEntityId);
			if (bdFieldSet == null) {
				bdFieldSet = Sets.newHashSetWithExpectedSize(16);
				bdFieldSet.add("id");
			}
			bdFieldSet.add(bdField);
			bdLoadFieldsMap.put(bdEntityId, bdFieldSet);
		} else if (property instanceof EntryProp) {
			EntryProp entryProp = (EntryProp) property;
			entryProp.getDynamicCollectionItemPropertyType();
		}
	}

	/**
	 * Walks a row and any nested maps: a key ending in ".id" starts or extends the id set under
	 * the prefixed key, and other map values are walked with their own key plus a dot as prefix.
	 */
	private static void buildDaseDataId(String preName, Map<String, Object> resultMap, Map<String, Set<Object>> baseDataIdMap, Map<String, String> idTypeMap) {
		for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
			// The first row with a given ".id" key creates its set and later rows add to it, so
			// each set holds the distinct ids from all rows.
			if (baseDataIdMap.containsKey(preName + entry.getKey())) {
				Set<Object> objectSet = baseDataIdMap.get(preName + entry.getKey());
				addId(objectSet, entry, idTypeMap);
			} else {
				if (entry.getKey().endsWith(".id")) {
					Set<Object> idSet = new HashSet<>();
					addId(idSet, entry, idTypeMap);
					baseDataIdMap.put(preName + entry.getKey(), idSet);
				} else if (entry.getValue() instanceof Map) {
					Map<String, Object> value = (Map<String, Object>) entry.getValue();
					buildDaseDataId(entry.getKey() + ".", value, baseDataIdMap, idTypeMap);
				}
			}
		}
	}

	/**
	 * StringUtils.isNumeric accepts digits only, so "-1", "1.5" and "" count as not numeric and
	 * are never parsed.
	 */
	private static boolean isNumber(Object value) {
		boolean isNumber = false;
		if (value != null) {
			isNumber = StringUtils.isNumeric(value.toString());
		}
		return isNumber;
	}

	/**
	 * Null values are not collected; a recorded "bigint" type forces Long.parseLong, any other
	 * recorded type keeps the raw value, and with no recorded type a digits-only value like "42"
	 * becomes 42L.
	 */
	private static void addId(Set<Object> idSet, Map.Entry<String, Object> entry, Map<String, String> idTypeMap) {
		Object value = entry.getValue();
		if (value == null) {
			return;
		}

		// The type lookup uses the entry's own key, without the nesting prefix.
		String idType = idTypeMap.get(entry.getKey());
		if (HRStringUtils.isNotEmpty(idType)) {
			if (HRStringUtils.equals(idType, "bigint")) {
				idSet.add(Long.parseLong(value.toString()));
			} else {
				idSet.add(value);
			}
			return;
		}

		if (isNumber(value)) {
			idSet.add(Long.parseLong(value.toString()));
		} else {
			idSet.add(value);
		}
	}

}
