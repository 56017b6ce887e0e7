/*
 * Builds a DynamicObjectType that describes result rows of a query over a QueryEntityType, based
 * on a comma-separated list of selected fields. genDynamicObjectType walks the field list. For
 * each field, getSelectProp and getSrcFieldProp resolve the source property, and the public
 * registerProperty dispatches by property kind (simple, complex or collection). Each overload
 * copies the property into the new type under a name that getPropName derives. All registrations
 * on one instance share the ordinal counter index and the name set cacheField, so repeated fields
 * are added once and ordinals keep rising across calls. The main key and every join entity's key
 * are registered last.
 */
package kd.hr.hbp.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityItemTypes;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Holds per-instance registration state, so one instance should build one dynamic type at a time.
 */
public class QueryEntityTypeUtil {

	/**
	 * Next ordinal to assign; it is never reset, so a second genDynamicObjectType call on the same
	 * instance continues numbering from where the first stopped.
	 */
	private int index = 0;

	private QueryEntityType entityType;

	private List<String> fieldList;

	/**
	 * Field names already registered by any overload; checked after the new property object is
	 * built but before it is added to the type.
	 */
	private Set<String> cacheField = new HashSet<>();

	/**
	 * When true, tryClearDefVal makes registered simple properties nullable with no default value.
	 */
	private boolean clearOriginalProp = false;

	/**
	 * Fields are split on commas without trimming, so "a, b" yields " b"; Arrays.asList gives a
	 * fixed-size list.
	 */
	public QueryEntityTypeUtil(QueryEntityType entityType, String selectFields) {
		this.entityType = entityType;
		this.fieldList = Arrays.asList(selectFields.split(","));
	}

	public QueryEntityTypeUtil(QueryEntityType entityType, String selectFields,
			boolean clearOriginalProp) {
		this.entityType = entityType;
		this.fieldList = Arrays.asList(selectFields.split(","));
		this.clearOriginalProp = clearOriginalProp;
	}

	public List<String> getFieldList() {
		return fieldList;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(QueryEntityType queryEntityType) {
		this.entityType = queryEntityType;
	}

	/**
	 * Returns a fresh type named "QueryObject", registering each selected field, then the main
	 * primary key, then each join alias's primary key; Collectors.toMap throws
	 * IllegalStateException if two joins share an alias.
	 */
	public DynamicObjectType genDynamicObjectType() {
		DynamicObjectType dynamicType = new MainEntityType();
		dynamicType.setName("QueryObject");
		Map<String, String> joinEntityAliasMap = entityType.getJoinEntitys().stream()
				.collect(Collectors.toMap(JoinEntity::getAlias, JoinEntity::getEntityName));
		for (String fieldName : fieldList) {
			String[] fieldNames = fieldName.split("\\.");
			// Example: "org.name" with "org" not a join alias has two segments, so only "org" is
			// registered as the whole reference; "j.entry.sub.f" under alias "j" has four
			// segments, so "j.entry.sub" is registered; anything else is registered as written.
			if (!joinEntityAliasMap.containsKey(fieldNames[0]) && fieldNames.length == 2) {
				registerProperty(dynamicType, fieldNames[0]);
			} else if (joinEntityAliasMap.containsKey(fieldNames[0]) && fieldNames.length > 3) {
				String preField = fieldName.substring(0, fieldName.lastIndexOf('.'));
				registerProperty(dynamicType, preField);
			} else {
				registerProperty(dynamicType, fieldName);
			}
		}
		// 主表ID
		String mainEntityPk = entityType.getPrimaryKey().getName();
		registerProperty(dynamicType, mainEntityPk);

		// Join keys use the alias prefix, e.g. alias "j" with key "id" gives "j.id".
		joinEntityAliasMap.forEach((alias, entityName) -> {
			ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(entityName)
					.getPrimaryKey();
			String joinPkField = alias + "." + primaryKey.getName();
			registerProperty(dynamicType, joinPkField);
		});
		return dynamicType;
	}

	/**
	 * Prefixes join keys with the entity name rather than the alias, and registers a key only when
	 * the type lacks it and the field list selected it verbatim.
	 */
	public void tryRegisterJoinPk(DynamicObjectType dynamicType) {
		Set<String> joinEntity = entityType.getJoinEntitys().stream().map(JoinEntity::getEntityName)
				.collect(Collectors.toSet());
		for (String joinEntityNum : joinEntity) {
			ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(joinEntityNum)
					.getPrimaryKey();
			String joinPkField = joinEntityNum + "." + primaryKey.getName();
			DynamicProperty property = dynamicType.getProperty(joinPkField);
			if (property == null && fieldList.contains(joinPkField)) {
				registerProperty(dynamicType, joinPkField);
			}
		}

	}

	/**
	 * Returns the name the field was registered under, or null when the field does not resolve,
	 * fails isNotValidField, or is of none of the three property kinds.
	 */
	public String registerProperty(DynamicObjectType dynamicType, String fieldName) {
		IDataEntityProperty srcFieldProp = getSrcFieldProp(fieldName);
		if (srcFieldProp == null) {
			return null;
		}
		String propName = getPropName(fieldName, srcFieldProp);
		if (srcFieldProp instanceof ISimpleProperty) {
			return registerProperty(dynamicType, fieldName, (ISimpleProperty) srcFieldProp,
					propName);
		}
		if (srcFieldProp instanceof IComplexProperty) {
			return registerProperty(dynamicType, fieldName, (IComplexProperty) srcFieldProp,
					propName);
		}
		if (srcFieldProp instanceof ICollectionProperty) {
			return registerProperty(dynamicType, fieldName, (ICollectionProperty) srcFieldProp,
					propName);
		}
		return null;
	}

	/**
	 * Creates a property of the source's own class, copies item type and alias, and names it by
	 * the full field name; on a duplicate it returns fieldName rather than propName.
	 */
	private String registerProperty(DynamicObjectType dynamicType, String fieldName,
			ICollectionProperty srcFieldProp, String propName) {
		IDataEntityProperty existing = dynamicType.getProperty(propName);
		if (existing == null) {
			MulBasedataProp baseProp = (MulBasedataProp) TypesContainer.createInstance(srcFieldProp.getClass());
			baseProp.setItemType(srcFieldProp.getItemType());
			baseProp.setAlias(srcFieldProp.getAlias());
			baseProp.setName(fieldName);
			if (cacheField.contains(fieldName)) {
				return fieldName;
			}
			cacheField.add(fieldName);
			baseProp.setOrdinal(this.index++);
			dynamicType.registerCollectionProperty(baseProp);
		}
		return propName;
	}

	/**
	 * Join properties are resolved through the joined entity instead. Other complex fields get a
	 * copied reference property plus a companion id property named source name + "_Id", e.g. "org"
	 * gives "org_Id"; the reference takes ordinal n and the id n+1.
	 */
	private String registerProperty(DynamicObjectType dynamicType, String fieldName,
			IComplexProperty srcFieldProp, String propName) {
		if (srcFieldProp instanceof IJoinProperty) {
			return registerJoinProperty(dynamicType, fieldName, srcFieldProp, propName);
		}
		IDataEntityProperty existing = dynamicType.getProperty(propName);
		if (existing == null) {
			String refIdPropName = srcFieldProp.getName() + "_Id";
			BasedataProp baseProp = (BasedataProp) TypesContainer.createInstance(srcFieldProp.getClass());
			baseProp.setName(propName);
			baseProp.setDbIgnore(true);
			baseProp.setRefIdPropName(refIdPropName);
			// Item-class references keep a type property name, widened to its full field name when
			// FilterField can resolve it on the query entity.
			if (baseProp instanceof ItemClassProp) {
				String itemTypePropName = ((ItemClassProp) srcFieldProp).getTypePropName();
				if (HRStringUtils.isNotEmpty(itemTypePropName)) {
					FilterField itemTypeFld = FilterField.create(entityType, itemTypePropName);
					if (itemTypeFld != null) {
						itemTypePropName = itemTypeFld.getFullFieldName();
					}
				}
				((ItemClassProp) baseProp).setTypePropName(itemTypePropName);
			} else {
				baseProp.setComplexType(srcFieldProp.getComplexType());
			}

			// Flex references need their flex type, base key and display property copied or they
			// lose their flex settings.
			if (baseProp instanceof FlexProp) {
				((FlexProp) baseProp).setFlexTypeId(((FlexProp) srcFieldProp).getFlexTypeId());
                ((FlexProp) baseProp).setBasePropertyKey(((FlexProp) srcFieldProp).getBasePropertyKey());
                ((FlexProp) baseProp).setDisplayProp(((FlexProp) srcFieldProp).getDisplayProp());
			}

			if (cacheField.contains(fieldName)) {
				return fieldName;
			}
			cacheField.add(fieldName);
			baseProp.setOrdinal(this.index++);
			dynamicType.addProperty(baseProp);
			existing = baseProp;
			// The id property is cloned from the source's reference id property so its type and db
			// type match, then renamed to the "_Id" name.
			DynamicSimpleProperty refIdProp = (DynamicSimpleProperty) EntityItemTypes
					.clone(((BasedataProp) srcFieldProp).getRefIdProp());
			refIdProp.setName(refIdPropName);
			baseProp.setRefIdProp(refIdProp);
			if (cacheField.contains(refIdProp.getName())) {
				return refIdProp.getName();
			}
			cacheField.add(refIdProp.getName());
			refIdProp.setOrdinal(this.index++);
			tryClearDefVal(refIdProp);
			dynamicType.registerSimpleProperty(refIdProp);
		}
		return propName;
	}

	/**
	 * Drops the first path segment and resolves the rest in the joined type, recursing while the
	 * result stays complex, e.g. "j.org.name" is looked up as "org.name"; the final property is
	 * registered as a simple one.
	 */
	private String registerJoinProperty(DynamicObjectType dynamicType, String fieldName,
			IComplexProperty srcFieldProp, String propName) {
		IDataEntityType complexType = srcFieldProp.getComplexType();
		int index = propName.indexOf('.') + 1;
		String key = propName.substring(index);
		IDataEntityProperty property = getSelectProp((EntityType) complexType, key);
		if (property instanceof IComplexProperty) {
			return registerJoinProperty(dynamicType, fieldName, (IComplexProperty) property, key);
		}
		propName = getPropName(propName, property);
		return registerProperty(dynamicType, fieldName, (ISimpleProperty) property, propName);
	}

	/**
	 * Registers a single scalar column named by the full field name.
	 */
	private String registerProperty(DynamicObjectType dynamicType, String fieldName,
			ISimpleProperty srcFieldProp, String propName) {

		IDataEntityProperty existing = dynamicType.getProperty(propName);
		if (existing == null) {
			Class<?> propertyType = srcFieldProp.getPropertyType();

			// Localized strings are exposed as plain String columns.
			if (propertyType == ILocaleString.class) {
				propertyType = String.class;
			}
			DynamicSimpleProperty simpleProp;
			// Item-class type properties keep their base entity ids, combo items and item type map
			// so the copy still maps types to entities.
			if (srcFieldProp instanceof ItemClassTypeProp) {
				simpleProp = new ItemClassTypeProp();
				ItemClassTypeProp newProp = (ItemClassTypeProp) simpleProp;
				ItemClassTypeProp srcProp = (ItemClassTypeProp) srcFieldProp;
				newProp.setBaseEntityIds(srcProp.getBaseEntityIds());
				newProp.setComboItems(srcProp.getComboItems());
				newProp.getItemTypes().putAll(srcProp.getItemTypes());
				newProp.setName(fieldName);
			} else {
				simpleProp = new DynamicSimpleProperty(fieldName, propertyType, null);
			}
			simpleProp.setDbType(srcFieldProp.getDbType());
			if (cacheField.contains(fieldName)) {
				return fieldName;
			}
			cacheField.add(fieldName);
			simpleProp.setOrdinal(this.index++);
			tryClearDefVal(simpleProp);
			dynamicType.registerSimpleProperty(simpleProp);
		}
		return propName;
	}

	private void tryClearDefVal(DynamicSimpleProperty property) {
		if (clearOriginalProp) {
			property.setEnableNull(true);
			property.setDefaultValue(null);
		}
	}

	/**
	 * Simple fields keep the field name; complex and collection fields use the ORM full name,
	 * prefixed by getQueryEntityTypePropName; any other kind throws fieldNotExist.
	 */
	private String getPropName(String fieldName, IDataEntityProperty srcFieldProp) {
		String propName;
		if (srcFieldProp instanceof ISimpleProperty) {
			propName = fieldName;
		} else if (srcFieldProp instanceof IComplexProperty) {
			propName = FilterField.buildPropORMFullName(srcFieldProp);
			propName = getQueryEntityTypePropName(fieldName, propName);
		} else if (srcFieldProp instanceof ICollectionProperty) {
			propName = FilterField.buildPropORMFullName(srcFieldProp);
			propName = getQueryEntityTypePropName(fieldName, propName);
		} else {
			throw new KDBizException(BosErrorCode.fieldNotExist, getEntityType().getName(),
					fieldName);
		}
		return propName;
	}

	/**
	 * Restores any prefix before the ORM name, e.g. fieldName "j.org" and propName "org" gives i =
	 * 2 and "j.org"; only the first occurrence counts, and a name not found is returned unchanged.
	 */
	private String getQueryEntityTypePropName(String fieldName, String propName) {
		int i = fieldName.indexOf(propName);
		if (getEntityType() instanceof QueryEntityType && i > -1) {
			propName = fieldName.substring(0, i) + propName;
		}
		return propName;
	}

	private IDataEntityProperty getSrcFieldProp(String fieldName) {
		IDataEntityProperty srcFieldProp = getSelectProp(entityType, fieldName);
		if (isNotValidField(srcFieldProp)) {
			return null;
		}
		return srcFieldProp;
	}

	/**
	 * A field is rejected when missing, when it has no alias, or when its parent or grandparent
	 * entry has no alias.
	 */
	private boolean isNotValidField(IDataEntityProperty srcFieldProp) {
		return srcFieldProp == null || HRStringUtils.isEmpty(srcFieldProp.getAlias())
				|| (srcFieldProp.getParent() instanceof EntryType && HRStringUtils
						.isEmpty(srcFieldProp.getParent().getAlias()))
				|| (srcFieldProp.getParent() != null && srcFieldProp.getParent().getParent() != null
				&& srcFieldProp.getParent().getParent() instanceof EntryType && HRStringUtils
				.isEmpty(srcFieldProp.getParent().getParent().getAlias()));
	}

	/**
	 * Single-segment keys match the primary key or a direct property. Longer keys descend through
	 * an entry (and sub-entry), a join into its main entity, or from there into a reference's
	 * fields or entry fields; if nothing matches, the whole dotted key is looked up on the type.
	 */
	private IDataEntityProperty getSelectProp(EntityType type, String key) {
		String[] keys = key.split("\\.");
		IDataEntityProperty found;
		if (keys.length > 1) {
			found = type.findProperty(keys[0]);
			if (found instanceof EntryProp) {
				found = ((ICollectionProperty) found).getItemType().getProperties().get(keys[1]);
				if (found instanceof SubEntryProp) {
					// A sub-entry needs a third segment; with only two segments keys[2] is out of
					// range.
					found = ((SubEntryProp) found).getItemType().getProperties().get(keys[2]);
				}
			} else if (found instanceof JoinProperty) { //关联资料单据头字段
				MainEntityType mainEntityType = (MainEntityType) ((JoinProperty) found)
						.getDynamicComplexPropertyType();
				found = mainEntityType.findProperty(keys[1]);
				if (found instanceof BasedataProp && keys.length > 2) {
					found = ((BasedataProp) found).getComplexType().getProperties().get(keys[2]);
				} else if (found instanceof EntryProp && keys.length > 2) {
					EntryProp entryProp = (EntryProp) found;
					EntryType entryType = (EntryType) entryProp
							.getDynamicCollectionItemPropertyType();
					// An entry's "id" is resolved on the main entity as "entryName.id" rather than
					// inside the entry type.
					if ("id".equals(keys[2])) {
						found = mainEntityType.findProperty(entryType.getName() + ".id");
					} else {
						found = entryType.findProperty(keys[2]);
					}
				}
			}
			if (found == null) {
				found = type.findProperty(key);
			}
		} else if (type.getPrimaryKey().getName().equals(key)) {
			found = type.getPrimaryKey();
		} else {
			found = type.findProperty(key);
		}
		return found;
	}

}
