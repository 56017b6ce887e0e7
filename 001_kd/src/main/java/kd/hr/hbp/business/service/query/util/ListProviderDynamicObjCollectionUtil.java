/*
 * Turns query result rows, which are maps keyed by dotted field paths, into DynamicObjects of a
 * given type and appends them to a caller-supplied collection. It first scans every row for keys
 * ending in ".id" and batch-loads the referenced base-data records for each such path, loading
 * only the properties that selectFields asks for. It then fills each row field by field:
 * main-entity fields come straight from the row, while paths through a sub-entity alias read from
 * the loaded records. While filling, it registers encrypted, multi-language and privacy fields as
 * QueryFieldInfo entries, and loaders then reload those fields over the whole collection once all
 * rows are built. The reload setters reset these registration lists and caches, so they must be
 * called before createDynamicObjectCollection.
 */
package kd.hr.hbp.business.service.query.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.multi.FieldDecrypt;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.lang3.StringUtils;

public class ListProviderDynamicObjCollectionUtil {

	private static final Log LOGGER = LogFactory.getLog(ListProviderDynamicObjCollectionUtil.class);

	/**
	 * Resolves sub-entity aliases and field properties, and supplies the edit entity name used for
	 * fields without an alias prefix.
	 */
	private QueryEntityType queryEntity;

	/**
	 * Comma-separated field paths; their order is the order in which each row's properties are
	 * set, and resolveBdprop derives the base-data load lists from them.
	 */
	private String selectFields;

	/**
	 * When true, encrypted fields are left empty per row and registered for bulk decryption
	 * afterwards; when false, each value is decrypted inline by FieldDecrypt.
	 */
	private boolean reloadDecryptField;

	private List<QueryFieldInfo> queryDecryptFieldInfos;

	/**
	 * Holds "entityName_fieldName" keys so that each encrypted field is registered only once
	 * across all rows.
	 */
	private Set<String> queryDecryptFieldKeyCache;

	private boolean reloadMultiLangField;

	private List<QueryFieldInfo> queryMultiLangFieldInfos;

	/**
	 * Holds "entityName_fieldName" keys so that each multi-language field is registered only once.
	 */
	private Set<String> queryMultiLangFieldKeyCache;

	/**
	 * Created by the constructor and recreated by either setter; entries are added only while
	 * ORMConfig.PRIVACY_ENABLE is on.
	 */
	private List<QueryFieldInfo> queryPrivacyFieldInfos;

	private Set<String> queryPrivacyFieldKeyCache;

	/**
	 * Calendar in the system time zone, reused by setValueFast to turn Timestamp values into
	 * Dates.
	 */
	private Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());

	public boolean isReloadDecryptField() {
		return reloadDecryptField;
	}

	public boolean isReloadMultiLangField() {
		return reloadMultiLangField;
	}

	/**
	 * Recreates the decrypt lists and also the privacy lists, so any earlier registrations are
	 * discarded.
	 */
	public void setReloadDecryptField(boolean reloadDecryptField) {
		this.reloadDecryptField = reloadDecryptField;
		queryDecryptFieldInfos = new ArrayList<>(16);
		queryDecryptFieldKeyCache = new HashSet<>(16);
		queryPrivacyFieldInfos = new ArrayList<>(16);
		queryPrivacyFieldKeyCache = new HashSet<>(16);
	}

	/**
	 * Recreates the multi-language lists and also the privacy lists, discarding earlier
	 * registrations.
	 */
	public void setReloadMultiLangField(boolean reloadMultiLangField) {
		this.reloadMultiLangField = reloadMultiLangField;
		queryMultiLangFieldInfos = new ArrayList<>(16);
		queryMultiLangFieldKeyCache = new HashSet<>(16);
		queryPrivacyFieldInfos = new ArrayList<>(16);
		queryPrivacyFieldKeyCache = new HashSet<>(16);
	}

	/**
	 * The decrypt and multi-language lists stay null here; they are written only while their flag
	 * is true, and only the setters can set a flag, which also creates the lists.
	 */
	public ListProviderDynamicObjCollectionUtil(String selectFields, QueryEntityType queryEntity) {
		this.selectFields = selectFields;
		this.queryEntity = queryEntity;
		this.queryPrivacyFieldInfos = new ArrayList<>(16);
		this.queryPrivacyFieldKeyCache = new HashSet<>(16);
	}

	/**
	 * Builds one DynamicObject of type dt per row and returns the same collection it was given;
	 * start is added to each row's position so that the listcolumnap numbering continues across
	 * pages.
	 */
	public DynamicObjectCollection createDynamicObjectCollection(List<Map<String, Object>> list, int start, DynamicObjectCollection dynamicObjectCollection, DynamicObjectType dt) {
		// 业务对象id待取数据
		Map<String, Set<Object>> daseDataIdMap = new HashMap<>();
		for (Map<String, Object> resultMap : list) {
			// Gathers the ids behind every ".id" key, grouped by the full key path, before any row
			// is built.
			buildDaseDataId("", resultMap, daseDataIdMap);
		}
		// 业务对象取数字段
		Map<String, Map<Object, DynamicObject>> selectDataMap = Maps.newHashMapWithExpectedSize(16);
		Map<String, String> bdLoadPropMap = resolveBdprop();
		for (Map.Entry<String, Set<Object>> baseMap : daseDataIdMap.entrySet()) {
			Map<Object, DynamicObject> baseSelectMap = Maps.newHashMapWithExpectedSize(baseMap.getValue().size());
			String subEntityName = QFilterUtilHR.getSubEntityName(baseMap.getKey(), this.queryEntity);
			// A key such as "alias.id", where alias names a sub-entity, is that sub-entity's own
			// id and has no base-data record to load.
			if (subEntityName != null) {
				String[] nameKeys = baseMap.getKey().split("\\.");
				// 子业务对象自身的id不需要加载
				if (nameKeys.length == 2 && nameKeys[1].equalsIgnoreCase("id")) {
					continue;
				}
			}
			// "alias.creator.id" becomes "alias.creator"; getSubBasicDynamicObject later looks up
			// selectDataMap under that same key.
			String entityName = removeIdSuffix(baseMap.getKey());
			DynamicProperty property = this.queryEntity.getProperty(entityName);
			if (null == property) {
				// When the path is not a property of the query entity, the first segment is either
				// a join property, whose complex type holds the second segment, or an entity
				// number that is read from the metadata cache.
				String[] entityNameArr = entityName.split("\\.");
				DynamicProperty firstProp = this.queryEntity.getProperty(entityNameArr[0]);
				if (firstProp instanceof JoinProperty) {
					JoinProperty joinProperty = (JoinProperty) firstProp;
					DynamicObjectType dynamicComplexPropertyType = joinProperty.getDynamicComplexPropertyType();
					property = dynamicComplexPropertyType.getProperty(entityNameArr[1]);
				} else {
					MainEntityType dataEntityTypeNest = EntityMetadataCache.getDataEntityType(entityNameArr[0]);
					property = dataEntityTypeNest.getProperty(entityNameArr[1]);
				}
			}
			// Only base-data references have records to load; other id paths are left unloaded.
			if (!(property instanceof BasedataProp)) {
				continue;
			}
			BasedataProp basedataProp = (BasedataProp) property;
			String selectProperties = bdLoadPropMap.get(basedataProp.getBaseEntityId());
			// Skips references whose base entity had no sub-field requested in selectFields.
			if (HRStringUtils.isEmpty(selectProperties)) {
				continue;
			}
			DynamicObjectType type = getSubEntityType(basedataProp.getBaseEntityId(), selectProperties);
			// One batched load for each reference path, with the type restricted to the requested
			// properties plus id.
			DynamicObject[] subjoinEntityArray = BusinessDataServiceHelper.load(baseMap.getValue().toArray(new Object[0]), type);
			convertArrayToMap(subjoinEntityArray, baseSelectMap);
			selectDataMap.put(entityName, baseSelectMap);
		}
		dynamicObjectCollection.beginInit();
		String[] listFields = selectFields.split(",");
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			DynamicObject dyn = new DynamicObject(dt);
			for (int j = 0; j < listFields.length; j++) {
				String fieldName = listFields[j];
				// i + start is the absolute row index; buildMainEntityDynamicObject shows it
				// 1-based for listcolumnap.
				buildDynamicObject(dyn, fieldName, map, selectDataMap, i + start);
			}
			dynamicObjectCollection.add(dyn);
		}
		// The lookup records are no longer needed once every row has been built.
		selectDataMap.clear();
		dynamicObjectCollection.endInit();
		// Loads the referenced data for the built rows, including references whose id was set
		// through the ref-id property while the rows were built.
		BusinessDataReader.loadRefence(dynamicObjectCollection.toArray(new DynamicObject[dynamicObjectCollection.size()]), dt);
		QuerySpecialFielder specialFielder;
		//处理多语言字段的反算
		specialFielder = new QueryMultiLangFieldLoader(isReloadMultiLangField());
		specialFielder.reloadSpecialField(dynamicObjectCollection, queryMultiLangFieldInfos);
		//处理加密字段的解密
		specialFielder = new QueryDecrptFiledLoader(isReloadDecryptField());
		specialFielder.reloadSpecialField(dynamicObjectCollection, queryDecryptFieldInfos);
		//处理隐私字段的反算
		specialFielder = new QueryPrivacyFiledLoader(true);
		specialFielder.reloadSpecialField(dynamicObjectCollection, queryPrivacyFieldInfos);
		return dynamicObjectCollection;
	}

	/**
	 * Only a trailing ".id" is removed: "a.b.id" gives "a.b", while "id" or "a.idx" come back
	 * unchanged.
	 */
	public String removeIdSuffix(String input) {
		if (input.endsWith(".id")) {
			return input.substring(0, input.length() - 3); // 3 是 ".id" 的字符数
		}
		return input;
	}

	/**
	 * 按基础资料实体汇总需要加载的字段，值为逗号分隔的字段列表
	 */
	private Map<String, String> resolveBdprop() {
		String[] listFields = selectFields.split(",");
		Map<String, Set<String>> bdLoadFieldsMap = Maps.newHashMapWithExpectedSize(16);
		for (String fieldName : listFields) {
			// A field with a sub-entity alias, such as "org.creator.name" where org is an alias of
			// an entity X, is recorded against X as "creator.name". Other fields are recorded
			// against the edit entity.
			String entityName = QFilterUtilHR.getSubEntityName(fieldName, this.queryEntity);
			String[] split = fieldName.split("\\.");
			String firstField = split[0];
			if (entityName == null) {
				recordBdField(this.queryEntity.getEditEntityName(), fieldName, bdLoadFieldsMap);
			} else {
				fieldName = fieldName.replaceFirst(firstField + "\\.", "");
				recordBdField(entityName, fieldName, bdLoadFieldsMap);
			}
		}
		Map<String, String> bdLoadPropMap = Maps.newHashMapWithExpectedSize(16);
		// Sets are joined in hash order, e.g. {id, name} becomes "id,name" or "name,id"; the key
		// is the base entity id, so two reference fields with the same base entity share one
		// property list.
		for (Map.Entry<String, Set<String>> entry : bdLoadFieldsMap.entrySet()) {
			Set<String> value = entry.getValue();
			bdLoadPropMap.put(entry.getKey(), StringUtils.join(value.toArray(new String[value.size()]), ','));
		}
		return bdLoadPropMap;
	}

	private void recordBdField(String entityName, String fieldName, Map<String, Set<String>> bdLoadFieldsMap) {
		String[] nameKeys = fieldName.split("\\.");
		// Fields with no dot cannot point into a base-data record.
		if (nameKeys.length < 2) {
			return;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		IDataEntityProperty property = dataEntityType.getProperty(nameKeys[0]);
		if (property instanceof DynamicComplexProperty) {
			BasedataProp basedataProp = (BasedataProp) property;
			String bdEntityId = basedataProp.getBaseEntityId();
			// Only the first segment is stripped, so "creator.org.name" records "org.name" for
			// creator's base entity.
			String bdField = fieldName.replaceFirst(nameKeys[0] + "\\.", "");
			Set<String> bdFieldSet = bdLoadFieldsMap.get(bdEntityId);
			if (bdFieldSet == null) {
				bdFieldSet = Sets.newHashSetWithExpectedSize(16);
				// id is always included when the set is created, so that convertArrayToMap can key
				// the loaded records.
				bdFieldSet.add("id");
			}
			bdFieldSet.add(bdField);
			bdLoadFieldsMap.put(bdEntityId, bdFieldSet);
		}
	}

	private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<>(properties.length);
		for (String prop : properties) {
			// Trimmed so that names with spaces around a comma still match the entity's
			// properties.
			select.add(prop.trim());
		}
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}

	private void convertArrayToMap(DynamicObject[] objects, Map<Object, DynamicObject> map) {
		for (DynamicObject object : objects) {
			Object id = object.get("id");
			// Keyed by the loaded id value; lookups pass Long keys, so they match when the id
			// property holds a Long.
			map.put(id, object);
		}
	}

	/**
	 * 递归收集查询结果中以.id结尾的基础资料id
	 */
	private void buildDaseDataId(String preName, Map<String, Object> resultMap, Map<String, Set<Object>> daseDataIdMap) {
		for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
			// A path already present gets its ids added whether or not it ends in ".id"; new ".id"
			// keys start a set; nested maps recurse with their own key plus "." as the prefix.
			if (daseDataIdMap.containsKey(preName + entry.getKey())) {
				Set<Object> objectSet = daseDataIdMap.get(preName + entry.getKey());
				addId(objectSet, entry);
			} else if (entry.getKey().endsWith(".id")) {
				Set<Object> idSet = new HashSet<>();
				addId(idSet, entry);
				daseDataIdMap.put(preName + entry.getKey(), idSet);
			} else if (entry.getValue() instanceof Map) {
				Map<String, Object> value = (Map<String, Object>) entry.getValue();
				buildDaseDataId(entry.getKey() + ".", value, daseDataIdMap);
			}
		}
	}

	private void buildDynamicObject(DynamicObject data, String fieldName, Map<String, Object> map, Map<String, Map<Object, DynamicObject>> selectDataMap, int rowIndex) {
		try {
			// Errors are logged with the field, row index and row, and are then rethrown, so one
			// bad field aborts the whole collection.
			if (fieldName == null) {
				return;
			}
			DynamicObjectType dt = data.getDynamicObjectType();
			dt.getProperty(fieldName);

			// A non-null result means the first segment is a sub-entity alias.
			String entityName = QFilterUtilHR.getSubEntityName(fieldName, this.queryEntity);
			if (entityName == null) {
				buildMainEntityDynamicObject(data, fieldName, map, rowIndex);
			} else {
				buildSubEntityDynamicObject(data, fieldName, map, selectDataMap);
			}
		} catch (Exception exception) {
			LOGGER.error("buildDynamicObject error:fieldName{}, index{}, data{}", fieldName, rowIndex, map);
			throw exception;
		}
	}

	/**
	 * 构建主实体DynamicObject
	 *
	 * @param data
	 * @param fieldName
	 * @param map
	 * @param rowIndex
	 */
	private void buildMainEntityDynamicObject(DynamicObject data, String fieldName, Map<String, Object> map, int rowIndex) {
		IDataEntityProperty property;
		DynamicProperty dtProperty;
		DynamicObjectType dt = data.getDynamicObjectType();
		property = dt.getProperty(fieldName);
		// A dotted path such as "creator.name" is not a property of dt; only the reference id from
		// "creator.id" in the row is stored, and the referenced data is filled in by loadRefence.
		if (property == null) {
			String[] nameKeys = fieldName.split("\\.");
			IDataEntityProperty rootProperty = dt.getProperty(nameKeys[0]);
			if (rootProperty instanceof DynamicComplexProperty) {
				Object idObject = map.get(nameKeys[0] + ".id");
				if (null == idObject) {
					// A missing id clears the whole reference.
					data.set(nameKeys[0], null);
					return;
				}
				property = ((BasedataProp) rootProperty).getRefIdProp();
				dtProperty = dt.getProperty(property.getName());
				if (dtProperty == null) {
					return;
				}
				// Digit-only ids become Long; other values, such as "-5" or text ids, are stored
				// as they are.
				if (this.isNumber(idObject)) {
					dtProperty.setValueFast(data, Long.parseLong(idObject.toString()));
				} else {
					dtProperty.setValueFast(data, idObject);
				}
			}
		} else {
			if (fieldName.contains("listcolumnap")) {
// 查询列辅助属性listcolumnap不存在实体字段中，如果有使用到这个字段则显示查询结果数组的index
				data.set(fieldName, rowIndex + 1);
				return;
			}
			Object propValue = map.get(fieldName);
			// Decryption may give null in reload mode; the multi-language and privacy fields are
			// only registered here and reloaded after all rows are built.
			propValue = tryDecryptField(this.queryEntity, this.queryEntity.getEditEntityName(), this.queryEntity.getEditEntityName(), fieldName, propValue);
			parseMultiLangProp(this.queryEntity, this.queryEntity.getEditEntityName(), this.queryEntity.getEditEntityName(), fieldName);
			parsePrivacyProp(this.queryEntity, this.queryEntity.getEditEntityName(), this.queryEntity.getEditEntityName(), fieldName);
			// A null value leaves the property at its default instead of setting null.
			if (null != propValue) {
				setValueFast(data, property, fieldName, propValue);
			}
		}
	}

	/**
	 * 构建子业务对象DynamicObject
	 *
	 * @param data
	 * @param fieldName
	 * @param map
	 * @param daseDataMap
	 */
	private void buildSubEntityDynamicObject(DynamicObject data, String fieldName, Map<String, Object> map, Map<String, Map<Object, DynamicObject>> daseDataMap) {
		String[] nameKeys = fieldName.split("\\.");
		IDataEntityProperty property;
		DynamicObjectType dt = data.getDynamicObjectType();
		property = dt.getProperty(fieldName);
		// 子业务对象 不为子业务对象本身属性 并且为带有id字段，通过查询的Dynamic取值
		if (nameKeys.length == 3) {
			DynamicObject subObject = getSubBasicDynamicObject(fieldName, map, daseDataMap);
			if (subObject != null) {
				setValueFast(data, property, fieldName, subObject.get(nameKeys[2]));
			} else {
				setValueFast(data, property, fieldName, null);
			}
		} else if (nameKeys.length == 4) {
			String propertyName = new StringBuffer(nameKeys[0]).append(".").append(nameKeys[1]).append(".").append(nameKeys[2]).toString();
			IDataEntityProperty refProperty = dt.getProperty(propertyName);
			if (refProperty != null) {
				property = ((BasedataProp) refProperty).getRefIdProp();
			}
			DynamicObject subObject = getSubBasicDynamicObject(fieldName, map, daseDataMap);
			if (subObject != null) {
				setValueFastOt(data, property, propertyName, subObject);
			} else {
				setValueFastOt(data, property, propertyName, null);
			}
		} else {
			// A 2-segment path such as "alias.field" comes from the row; the alias is resolved to
			// its entity name for the decrypt, multi-language and privacy checks.
			Object propValue = map.get(fieldName);
			String relEntityName = QueryEntityUtil.getEntityNameByAlias(nameKeys[0], this.queryEntity);
			propValue = tryDecryptField(null, relEntityName, nameKeys[0], nameKeys[1], propValue);
			parseMultiLangProp(null, relEntityName, nameKeys[0], nameKeys[1]);
			parsePrivacyProp(null, relEntityName, nameKeys[0], nameKeys[1]);
			if (null != propValue) {
				setValueFast(data, property, fieldName, propValue);
			} else {
				// Unlike main-entity fields, a null value here is set explicitly.
				setValueFast(data, property, fieldName, null);
			}
		}
	}

	private void parsePrivacyProp(MainEntityType mainEntityType, String entityName, String entityAlias, String fieldName) {
		// Controlled by the global ORM setting, not by a flag on this instance.
		if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
			return;
		}
		StringBuilder cacheKey = new StringBuilder();
		cacheKey.append(entityName);
		cacheKey.append("_");
		cacheKey.append(fieldName);
		if (this.queryPrivacyFieldKeyCache.contains(cacheKey.toString())) {
			return;
		}
		this.queryPrivacyFieldKeyCache.add(cacheKey.toString());
		if (mainEntityType == null) {
			mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
		}
		DynamicProperty prop = mainEntityType.getProperty(fieldName);
		// Only simple properties that the privacy center marks as encrypted are registered, keyed
		// by the parent entity and primary key so that the loader can read them by id.
		if (prop instanceof ISimpleProperty && PrivacyCenterServiceHelper.isEncryptField(prop)) {
			IDataEntityType parentEntity = prop.getParent();
			entityName = parentEntity.getName();
			String entityAlas = parentEntity.getAlias();
			ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
			boolean mainEntityField = false;
			// A parent that is the query entity itself is recorded under its real entity name and
			// marked as a main-entity field.
			if (parentEntity instanceof QueryEntityType) {
				QueryEntityType parentQueryEntity = (QueryEntityType) parentEntity;
				entityName = parentQueryEntity.getEntityName();
				mainEntityField = true;
			}
			QueryFieldInfo queryFieldInfo =
					new QueryFieldInfo(entityName, entityAlas, prop.getTableGroup(), primaryKey.getName(), primaryKey.getAlias(), prop.getAlias(), prop.getName());
			queryFieldInfo.setMainEntityField(mainEntityField);
			queryFieldInfo.setEntityAlias(entityAlias);
			if (prop instanceof MuliLangTextProp) {
				queryFieldInfo.setMulField(true);
			}
			this.queryPrivacyFieldInfos.add(queryFieldInfo);
		}

	}

	private void parseMultiLangProp(MainEntityType mainEntityType, String entityName, String entityAlias, String fieldName) {
		// The cache and list are touched only when the flag is on, which guarantees the setter has
		// created them.
		if (!this.isReloadMultiLangField()) {
			return;
		}
		StringBuilder cacheKey = new StringBuilder();
		cacheKey.append(entityName);
		cacheKey.append("_");
		cacheKey.append(fieldName);
		if (this.queryMultiLangFieldKeyCache.contains(cacheKey.toString())) {
			return;
		}
		this.queryMultiLangFieldKeyCache.add(cacheKey.toString());
		if (mainEntityType == null) {
			mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
		}
		DynamicProperty prop = mainEntityType.getProperty(fieldName);
		if (prop instanceof MuliLangTextProp) {
			MuliLangTextProp muliLangTextProp = (MuliLangTextProp) prop;
			IDataEntityType parentEntity = muliLangTextProp.getParent();
			entityName = parentEntity.getName();
			String entityAlas = parentEntity.getAlias();
			ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
			boolean mainEntityField = false;
			if (parentEntity instanceof QueryEntityType) {
				QueryEntityType parentQueryEntity = (QueryEntityType) parentEntity;
				entityName = parentQueryEntity.getEntityName();
				mainEntityField = true;
			}
			QueryFieldInfo queryFieldInfo =
					new QueryFieldInfo(entityName, entityAlas, "L", primaryKey.getName(), primaryKey.getAlias(), muliLangTextProp.getAlias(), muliLangTextProp.getName());
			queryFieldInfo.setEntityAlias(entityAlias);
			queryFieldInfo.setMainEntityField(mainEntityField);
			this.queryMultiLangFieldInfos.add(queryFieldInfo);
		}
	}

	private Object tryDecryptField(MainEntityType mainEntityType, String entityName, String entityAlias, String fieldName, Object propValue) {

		// A null type means the field belongs to a sub-entity, and it is loaded by entity name.
		if (mainEntityType == null) {
			mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
		}

		DynamicProperty prop = mainEntityType.getProperty(fieldName);
		if (prop instanceof ISimpleProperty && ((ISimpleProperty) prop).isEncrypt()) {
			if (this.isReloadDecryptField()) {
				StringBuilder cacheKey = new StringBuilder();
				cacheKey.append(entityName);
				cacheKey.append("_");
				cacheKey.append(fieldName);
				// Already registered field: the row value is still blanked here, and the decrypt
				// loader fills it for every row after the rows are built.
				if (this.queryDecryptFieldKeyCache.contains(cacheKey.toString())) {
					return null;
				}
				// On first sight the field is registered under its alias plus "_enp" and its
				// parent entity; every row, this one included, gets null here and is filled by the
				// loader.
				this.queryDecryptFieldKeyCache.add(cacheKey.toString());
				IDataEntityType parentEntity = prop.getParent();
				entityName = parentEntity.getName();
				String entityAlas = parentEntity.getAlias();
				ISimpleProperty primaryKey = parentEntity.getPrimaryKey();
				boolean mainEntityField = false;
				if (parentEntity instanceof QueryEntityType) {
					QueryEntityType parentQueryEntity = (QueryEntityType) parentEntity;
					entityName = parentQueryEntity.getEntityName();
					mainEntityField = true;
				}
				String decFieldALias = prop.getAlias() + "_enp";
				QueryFieldInfo queryFieldInfo =
						new QueryFieldInfo(entityName, entityAlas, prop.getTableGroup(), primaryKey.getName(), primaryKey.getAlias(), decFieldALias, prop.getName());
				queryFieldInfo.setMainEntityField(mainEntityField);
				queryFieldInfo.setEntityAlias(entityAlias);
				this.queryDecryptFieldInfos.add(queryFieldInfo);
				return null;
			} else {
				// In inline mode, empty values are returned unchanged and not passed to the
				// converter.
				if (HRObjectUtils.isEmpty(propValue)) {
					return propValue;
				}
				propValue = FieldDecrypt.get((ISimpleProperty) prop).convert(propValue);
			}
		}
		return propValue;
	}

	/**
	 * 获取子业务对象基础资料对象
	 *
	 * @param fieldName
	 * @param map
	 * @param selectDataMap
	 * @return
	 */
	private DynamicObject getSubBasicDynamicObject(String fieldName, Map<String, Object> map, Map<String, Map<Object, DynamicObject>> selectDataMap) {
		String[] nameKeys = fieldName.split("\\.");
		// 值
		Map<Object, DynamicObject> idDynamicMap = null;
		// id
		Object idObject;
		// 键
		String firstProp;
		if (nameKeys.length == 3) {
			firstProp = fieldName.substring(0, fieldName.lastIndexOf("."));
			// For "alias.creator.name", firstProp is "alias.creator", the row id comes from
			// "alias.creator.id" and the records come from selectDataMap["alias.creator"].
			idObject = map.get(firstProp + ".id");
			if (null == idObject) {
				return null;
			}
			idDynamicMap = selectDataMap.get(firstProp);
			// The id must be digit text; Long.parseLong throws otherwise, and buildDynamicObject
			// logs the error and rethrows it.
			DynamicObject dynamicObject = idDynamicMap.get(Long.parseLong(idObject.toString()));
			if (dynamicObject != null) {
				return dynamicObject;
			} else {
				return null;
			}
		} else if (nameKeys.length == 4) {
			StringBuilder builder = new StringBuilder();
			builder.append(nameKeys[0]).append(".").append(nameKeys[1]);
			firstProp = builder.toString();
			idObject = map.get(firstProp + ".id");
			if (null == idObject) {
				return null;
			}
			idDynamicMap = selectDataMap.get(firstProp);
			DynamicObject dynamicObject = idDynamicMap.get(Long.parseLong(idObject.toString()));
			if (dynamicObject != null) {
				String subBDName = nameKeys[2];
				// For "alias.creator.org.name", the nested object held in creator's "org" property
				// is returned.
				return (DynamicObject) dynamicObject.get(subBDName);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * 基础资料3级以上快速取值
	 * @param data
	 * @param property
	 * @param fieldName
	 * @param propValue
	 */
	private void setValueFastOt(DynamicObject data, IDataEntityProperty property, String fieldName, Object propValue) {
		if (property == null) {
			data.set(fieldName, propValue);
		}
		// Date properties expect text in "yyyy-MM-dd'T'HH:mm:ss" form; if parsing fails, the error
		// is logged and the field keeps its previous value.
		if (property != null && Date.class.equals(property.getPropertyType())) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			try {
				Date date = null;
				if (null != propValue) {
					date = format.parse(propValue.toString());
				}
				data.set(fieldName, date);
			} catch (ParseException e) {
				LOGGER.error(e);
			}
		} else {
			data.set(fieldName, propValue);
		}
	}

	/**
	 * 设置属性值
	 *
	 * @param data
	 * @param property
	 * @param fieldName
	 * @param propValue
	 */
	private void setValueFast(DynamicObject data, IDataEntityProperty property, String fieldName, Object propValue) {
		if (property != null && Date.class.equals(property.getPropertyType())) {
			try {
				Date date = null;
				// Timestamps go through the shared calendar; other non-null values are parsed as
				// text, and null gives a null date.
				if (propValue instanceof Timestamp) {
					calendar.setTimeInMillis(((Timestamp) propValue).getTime());
					date = calendar.getTime();
				} else if (propValue != null) {
					date = parseDate(propValue.toString());
				}
				data.set(fieldName, date);
			} catch (Exception e) {
				LOGGER.error(e);
			}
		} else {
			data.set(fieldName, propValue);
		}
	}

	private Date parseDate(String time) throws ParseException {
		try {
			// Tries the 'T'-separated pattern first, then the single-argument overload for other
			// formats.
			return HRDateTimeUtils.parseDate(time, "yyyy-MM-dd'T'HH:mm:ss");
		} catch (ParseException e) {
			return HRDateTimeUtils.parseDate(time);
		}
	}

	/**
	 * 是否为数字
	 *
	 * @param value
	 * @return
	 */
	private boolean isNumber(Object value) {
		boolean isNumber = false;
		if (value != null) {
			// StringUtils.isNumeric accepts only digits, so "", "-5" and "1.5" all give false.
			isNumber = StringUtils.isNumeric(value.toString());
		}
		return isNumber;
	}

	/**
	 * 增加ID
	 *
	 * @param idSet
	 * @param entry
	 */
	private void addId(Set<Object> idSet, Map.Entry<String, Object> entry) {
		Object value = entry.getValue();
		// Null ids are skipped silently; empty text is skipped with a warning.
		if (value == null) {
			return;
		}
		if (StringUtils.isEmpty(value.toString())) {
			LOGGER.warn("proppk : {}, is empty", entry.getKey());
			return;
		}
		// "1024" is stored as 1024L, so the ids match the Long keys used by
		// getSubBasicDynamicObject.
		if (isNumber(value)) {
			idSet.add(Long.parseLong(value.toString()));
		} else {
			idSet.add(value);
		}
	}

}
