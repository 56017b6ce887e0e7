/*
 * Static helpers for label and report analysis that turn field aliases and entity metadata into
 * the type strings the analysis layer stores. Alias helpers cut a field alias at its last
 * union-key or drilling separator. Other helpers map a property to a data type key, a complex
 * type, a dotted field path or a control type. Several helpers walk a dotted alias from the main
 * entity through base data properties to find the target property, base data number or primary key
 * type. Metadata reads and base data classification go through maps the caller passes in, which
 * act as caches for one batch. In setFieldControlType those caches are created once and shared by
 * every field in the list.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AddressField;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;

/*******************************************************************************
 * 标签和报表 分析相关工具类
 *******************************************************************************/
public class AnalyseObjectUtil {

    /**
     * 字段alias中联合主键与字段名之间的分隔符
     */
    public static final char SEPARATOR_UNIONKEY_ALIAS_KEY_CHAR = '\u03b4';

    /**
     * 字段alias中前缀与字段名之间的钻取分隔符
     */
    public static final String SEPARATOR_DRILLING_KEY = "\u03b6";

    /**
     * 获取原始字段alias名
     * 
     * @param fieldAlias
     * @return
     */
    public static String getOriginFieldAlias(String fieldAlias) {
        // The split index is the last union-key separator, but only if it sits after the last dot.
        // For "entry.field" followed by the separator and "key", it is 11, so "entry.field" is
        // kept.
        int fieldAliasSplitIndex = getFieldAliasSplitIndex(fieldAlias);
        // No usable union-key separator, so the alias may instead carry a drilling suffix.
        if (fieldAliasSplitIndex == -1) {
            // 可能是跨实体字段
            if (fieldAlias.contains(SEPARATOR_DRILLING_KEY)) {
                // Keeps everything before the last drilling separator, so only the final drilling
                // segment is removed.
                return fieldAlias.substring(0, fieldAlias.lastIndexOf(SEPARATOR_DRILLING_KEY));
            } else {
                // 不含分隔符，不拆分字段
                return fieldAlias;
            }
        }
        return fieldAlias.substring(0, fieldAliasSplitIndex);
    }

    /**
     * 获取字段alias名拆分的index
     * 
     * @param fieldAlias
     * @return
     */
    public static int getFieldAliasSplitIndex(String fieldAlias) {
        // Compares the last dot with the last union-key separator, so a separator that only
        // appears in an earlier dotted segment is ignored.
        int lastDotIdx = fieldAlias.lastIndexOf(".");
        int lastSplitIdx = fieldAlias.lastIndexOf(SEPARATOR_UNIONKEY_ALIAS_KEY_CHAR);
        // Without a dot the separator position is returned as is, which is -1 when the separator
        // is absent too.
        if (lastDotIdx == -1) {
            return lastSplitIdx;
        }
        // For "aSEPb.c" the separator is at 1 and the dot at 3, so -1 is returned and the alias is
        // not split.
        if (lastSplitIdx < lastDotIdx) {
            return -1;
        }
        return lastSplitIdx;
    }

    /**
     * 根据字段类型，获取字段对应的数据类型
     *
     * @param property
     * @return
     */
    public static String getFieldValueType(IDataEntityProperty property) {
        // Maps the property's Java type to a DataTypeEnum key, and falls back to STRING for
        // anything not matched below.
        Class<?> propertyType = property.getPropertyType();
        // A property without a type is reported as STRING rather than failing.
        if (propertyType == null) {
            return DataTypeEnum.STRING.getDataTypeKey();
        }
        // Reference properties hold a DynamicObject, so their data type is taken from the
        // referenced entity's primary key; a base data with a long id reports LONG. Other
        // DynamicObject properties keep that type and end up as STRING.
        if (propertyType.equals(DynamicObject.class)) {
            if (property instanceof BasedataProp) {
                propertyType = ((BasedataProp)property).getComplexType().getPrimaryKey().getPropertyType();
            } else if (property instanceof RefBillProp) {
                propertyType = ((RefBillProp)property).getComplexType().getPrimaryKey().getPropertyType();
            }
        }
        if (propertyType.equals(Integer.class) || propertyType.equals(int.class)) {
            return DataTypeEnum.INTEGER.getDataTypeKey();
        } else if (propertyType.equals(Long.class) || propertyType.equals(long.class)) {
            return DataTypeEnum.LONG.getDataTypeKey();
        } else if (propertyType.equals(BigDecimal.class)) {
            return DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        } else if (propertyType.equals(String.class)) {
            return DataTypeEnum.STRING.getDataTypeKey();
        } else if (propertyType.equals(Date.class)) {
            return DataTypeEnum.DATETIME.getDataTypeKey();
        } else if (propertyType.equals(Boolean.class) || propertyType.equals(boolean.class)) {
            return DataTypeEnum.BOOLEAN.getDataTypeKey();
        } else if (propertyType.equals(ILocaleString.class)) {
            // 多语言字段，先处理为字符类型
            return DataTypeEnum.STRING.getDataTypeKey();
        }
        // Any other type, including an unresolved DynamicObject, is treated as STRING.
        return DataTypeEnum.STRING.getDataTypeKey();
    }

    /**
     * 判断是否为基础资料类型
     * 
     * @param fieldComplexType
     * @return
     */
    public static boolean isBaseDataType(String fieldComplexType) {
        // Admin org and historical base data count as base data too, which is what sends
        // getFieldControlType down its base data path.
        return FieldComplexType.BASE_DATA.getValue().equals(fieldComplexType)
            || FieldComplexType.ADMIN_ORG.getValue().equals(fieldComplexType)
            || FieldComplexType.HIS_BASE_DATA.getValue().equals(fieldComplexType);
    }

    /**
     * 字段控件类型是否为枚举类型
     * 
     * @param controlType
     * @return
     */
    public static boolean isEnumType(String controlType) {
        return FieldControlType.COMBO.getValue().equals(controlType)
            || FieldControlType.MUL_COMBO.getValue().equals(controlType);
    }

    /***
     * 获取字段对应的字段类型，只处理普通字段
     * 
     * @param property
     * @return
     */
    public static String getFieldComplexTypeForNormal(IDataEntityProperty property) {
        // Only plain fields get NORMAL here; base data properties and fields inside a referenced
        // entity type return null so the caller can classify them through getFieldComplexType.
        if (property instanceof BasedataProp) {
            // 基础资料查找另外的地方判断
            return null;
        }
        if (property.getParent() instanceof RefEntityType) {
            // 不处理字段类型引用类型下的字段（如基础资料中的其他字段）
            return null;
        }
        return FieldComplexType.NORMAL.getValue();
    }

    /***
     * 获取字段对应的字段类型
     * 
     * @param property
     * @param baseDataMap
     * @return
     */
    public static String getFieldComplexType(IDataEntityProperty property, Map<String, String> baseDataMap) {
        // Base data properties are classified by their referenced entity number, and the result is
        // cached in baseDataMap under that number.
        if (property instanceof BasedataProp) {
            String baseEntityId = ((BasedataProp)property).getBaseEntityId();
            String complexType = baseDataMap.get(baseEntityId);
            // An empty or absent cached value triggers a fresh lookup, so the map fills lazily as
            // properties are met.
            if (HRStringUtils.isEmpty(complexType)) {
                complexType = getBaseDataType(baseEntityId);
                baseDataMap.put(baseEntityId, complexType);
            }
            return complexType;
        }
        // A field inside a referenced entity type takes the complex type of the base data it
        // belongs to, keyed by the parent type's name.
        if (property.getParent() instanceof RefEntityType) {
            // 引用类型下的字段（如基础资料中的其他字段），按所属基础资料判断类型
            String parentBaseDataId = property.getParent().getName();
            String complexType = baseDataMap.get(parentBaseDataId);
            if (HRStringUtils.isEmpty(complexType)) {
                complexType = getBaseDataType(parentBaseDataId);
                baseDataMap.put(parentBaseDataId, complexType);
            }
            return complexType;
        }
        return FieldComplexType.NORMAL.getValue();
    }

    /***
     * 获取字段对应的基础资料类型
     * 
     * @param baseDataNumber
     * @return
     */
    public static String getBaseDataType(String baseDataNumber) {
        // The admin org entity is classified directly, without asking the history service.
        if (HRStringUtils.equals(baseDataNumber, "haos_adminorghr")) {
            // 行政组织特殊处理
            return FieldComplexType.ADMIN_ORG.getValue();
        }
        // The entity's template number decides the type; both the linear and the non-linear
        // time-sequence templates count as historical base data, and every other template counts
        // as plain base data.
        String entityType = HisCommonService.getInstance().entityInhRelation(baseDataNumber);
        if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType)
            || EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(entityType)) {
            return FieldComplexType.HIS_BASE_DATA.getValue();
        }
        return FieldComplexType.BASE_DATA.getValue();
    }

    /**
     * 获取字段的路径
     * 
     * @param entityAlias
     * @param isMainEntity
     * @param property
     * @return
     */
    public static String getFiledPath(String entityAlias, boolean isMainEntity, IDataEntityProperty property) {
        // Builds the dotted path for a property. For a non-main entity with alias "t", a field
        // "amount" in entry "entryentity" gives "t.entryentity.amount". Under a subentry "sub" it
        // gives "t.entryentity.sub.amount". For the main entity the alias prefix is left out.
        String fieldNum = property.getName();
        String fieldPath = "";
        if (!isMainEntity) {
            fieldPath = entityAlias + '.';
        }
        IDataEntityType parent = property.getParent();
        if (parent instanceof SubEntryType) {
            // 子分录节点处理
            String subEntryName = parent.getName();
            // A subentry's own parent is its entry, so both names go into the path, outermost
            // first.
            String entryName = parent.getParent().getName();
            fieldPath = fieldPath + entryName + '.' + subEntryName + '.' + fieldNum;
        } else if (parent instanceof EntryType) {
            // 分录节点处理
            String entryName = parent.getName();
            fieldPath = fieldPath + entryName + '.' + fieldNum;
        } else {
            fieldPath = fieldPath + fieldNum;
        }
        return fieldPath;
    }

    /**
     * 获取多语言对象
     * 
     * @param value
     * @return
     */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        // Copies each locale id and its text into a plain map, then builds a LocaleString from
        // that map.
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        for (String loId : value.keySet()) {
            map.put(loId, value.get(loId));
        }
        return LocaleString.fromMap(map);
    }

    /**
     * 赋值字段的控件类型
     *
     * @param queryFieldBoList
     */
    public static void setFieldControlType(List<QueryFieldCommonBo> queryFieldBoList) {
        // Created once per call, so metadata for each entity number is read at most once for the
        // whole list.
        Map<String, EntityMetadata> entityMetadataMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> metadataNumberToIdMap = Maps.newHashMapWithExpectedSize(16);
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (QueryFieldCommonBo queryFieldBo : queryFieldBoList) {
            // 查询条件记录没有赋值类型的，需为其赋值控件类型
            if (HRStringUtils.isNotEmpty(queryFieldBo.getControlType())) {
                continue;
            }
            String entityNumber = queryFieldBo.getEntityNumber();
            MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
            // 获取字段对应的元数据实体
            getEntityMetadata(entityNumber, entityMetadataMap, metadataNumberToIdMap);

            // Normal fields are resolved against the entity's own metadata; base data types follow
            // the alias into the referenced base data.
            String fieldControlType = getFieldControlType(mainEntityType, entityMetadataMap, metadataNumberToIdMap,
                queryFieldBo.getFieldAlias(), queryFieldBo.getComplexType(), mainEntityTypeUtil);
            queryFieldBo.setControlType(fieldControlType);
        }
    }

    /**
     * 获取字段的控件类型
     *
     * @param dataEntityType
     *            标签对应实体
     * @param entityMetadataMap
     * @param metadataNumberToIdMap
     * @param fieldAlias
     *            字段别名
     * @param fieldComplexType
     * @param mainEntityTypeUtil
     * @return
     */
    public static String getFieldControlType(MainEntityType dataEntityType, Map<String, EntityMetadata> entityMetadataMap,
        Map<String, String> metadataNumberToIdMap, String fieldAlias, String fieldComplexType, MainEntityTypeUtil mainEntityTypeUtil) {
        // An alias ending in ".id" points at a base data's key, so it is reported as a base data
        // control without any metadata read.
        if (fieldAlias.endsWith(".id")) {
            return FieldControlType.BASE_DATA.getValue();
        }
        // 从主实体开始逐层查找获取到字段属性
        IDataEntityProperty property = null;
        // The last dotted segment is the field key looked up in the entity metadata.
        String[] aliasArr = fieldAlias.split("\\.");
        String fieldName = aliasArr[aliasArr.length - 1];

        Field<?> field;
        // The base data path needs at least two segments and a BasedataProp for the second-to-last
        // one; otherwise the indexing or the cast below throws.
        if (isBaseDataType(fieldComplexType)) {
            // 获取关联的基础资料实体
            String parentFieldName = aliasArr[aliasArr.length - 2];
            // 如果是基础资料字段的下级基础资料，需特殊处理
            if (aliasArr.length > 2) {
                // For "org.parent.name", "org" is looked up on the main entity. If it is base
                // data, "parent" is resolved inside org's entity type, and "name" is then read
                // from parent's base data metadata.
                String grandParentFieldName = aliasArr[aliasArr.length - 3];
                IDataEntityProperty grandParentProp = dataEntityType.getAllFields().get(grandParentFieldName);
                if (grandParentProp instanceof BasedataProp) {
                    // 获取父级的基础资料实体
                    String grandParentEntityNum = ((BasedataProp)grandParentProp).getBaseEntityId();
                    // 获取父级基础资料实体对应的元数据实体
                    MainEntityType grandParentBaseDataEntityType = mainEntityTypeUtil.getMainEntityType(grandParentEntityNum);
                    // 获取基础资料字段
                    property = grandParentBaseDataEntityType.getAllFields().get(parentFieldName);
                }
            }
            // Falls back to treating the second-to-last segment as a direct field of the main
            // entity, either for two-segment aliases or when the grandparent is not base data.
            if (property == null) {
                property = dataEntityType.getAllFields().get(parentFieldName);
            }
            // 获取关联的基础资料实体
            String baseEntityId = ((BasedataProp)property).getBaseEntityId();
            // 获取基础资料实体对应的元数据实体
            EntityMetadata entityMetadata = getEntityMetadata(baseEntityId, entityMetadataMap, metadataNumberToIdMap);
            // A key missing from the metadata yields no field, and getControlType then returns
            // TEXT.
            field = entityMetadata.getFieldByKey(fieldName);
        } else {
            // 获取字段对应的元数据实体
            EntityMetadata entityMetadata = getEntityMetadata(dataEntityType.getName(), entityMetadataMap, metadataNumberToIdMap);
            field = entityMetadata.getFieldByKey(fieldName);
        }
        return getControlType(field);
    }

    /**
     * 根据标签编号以及字段别名获取对应字段属性
     *
     * @param entityNumber
     * @param fieldAlias
     * @param entityTypeUtil
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNumber, String fieldAlias, MainEntityTypeUtil entityTypeUtil) {
        // Resolves an alias against the main entity's fields; only the last three segments are
        // examined, and the fallback is the last segment on the main entity.
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityNumber);
        // When the alias starts with the entity number, everything up to and including the first
        // dot is dropped so the walk starts at the first field.
        if (fieldAlias.startsWith(entityNumber)) {
            fieldAlias = fieldAlias.substring(fieldAlias.indexOf(".") + 1);
        }

        // 从主实体开始逐层查找获取到基础资料
        String[] aliasArr = fieldAlias.split("\\.");
        // A single segment is a field of the main entity itself.
        if (aliasArr.length == 1) {
            return dataEntityType.getAllFields().get(fieldAlias);
        }
        String fieldName = aliasArr[aliasArr.length - 1];
        // 如果是基础资料 下级基础资料 下下级基础资料
        if (aliasArr.length > 2) {
            String lastThird = aliasArr[aliasArr.length - 3];
            String lastSecond = aliasArr[aliasArr.length - 2];

            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(lastThird);
            if (parentProp instanceof BasedataProp) {
                // 获取父级的子基础资料属性字段
                Optional<IDataEntityProperty> anyRefProp = getBaseRefProp(parentProp, lastSecond, true);
                if (anyRefProp.isPresent()) {
                    IDataEntityProperty lastSecondProp = anyRefProp.get();
                    if (lastSecondProp instanceof BasedataProp) {
                        // 子基础资料属性字段的属性字段
                        anyRefProp = getBaseRefProp(lastSecondProp, fieldName, false);
                        if (anyRefProp.isPresent()) {
                            return anyRefProp.get();
                        }
                    }
                }
            } else {
                IDataEntityProperty lastSecondProp = dataEntityType.getAllFields().get(lastSecond);
                // 是基础资料，但是父级不是基础资料
                if (lastSecondProp instanceof BasedataProp) {
                    // Looks up the same property as lastSecondProp; the leaf is then searched
                    // among that base data's own properties.
                    parentProp = dataEntityType.getAllFields().get(lastSecond);
                    // 从第二个属性字段下查找第三个属性字段
                    Optional<IDataEntityProperty> anyRefProp = getBaseRefProp(parentProp, fieldName, false);
                    if (anyRefProp.isPresent()) {
                        return anyRefProp.get();
                    }
                }
            }
        } else {
            // 是基础资料, 父级就是基础资料
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(aliasArr[0]);
            if (parentProp instanceof BasedataProp) {
                // 获取父级的子基础资料属性字段
                List<IDataEntityProperty> relProps = ((BasedataProp)parentProp).getComplexType().getProperties();
                String subBaseDataPropNum = aliasArr[1];
                Optional<IDataEntityProperty> anyRefProp =
                    relProps.stream().filter(relProp -> subBaseDataPropNum.equals(relProp.getName())).findAny();
                if (anyRefProp.isPresent()) {
                    return anyRefProp.get();
                }
            }
        }
        // When no base data walk succeeds, the last segment is looked up directly on the main
        // entity, which may return null.
        return dataEntityType.getAllFields().get(fieldName);
    }
    
    private static Optional<IDataEntityProperty> getBaseRefProp(IDataEntityProperty parentPop,
            String refPropField, boolean needBaseProp) {
        // The parent must be a BasedataProp or the cast throws. Properties are matched by name,
        // and findAny returns one of them if several share the name.
        List<IDataEntityProperty> relProps = ((BasedataProp)parentPop).getComplexType().getProperties();
        return relProps.stream().filter(relProp -> {
            // When needBaseProp is set, a same-named property that is not base data does not
            // count, so the caller can keep descending.
            if (needBaseProp) {
                // 如果需要基础资料属性字段，则进行验证
                return refPropField.equals(relProp.getName()) && relProp instanceof BasedataProp;
            }
            return refPropField.equals(relProp.getName());
        }).findAny();
    }

    /**
     * 根据标签编号以及字段别名获取对应基础资料的实体编号
     * 
     * @param entityNumber
     * @param fieldAlias
     * @param entityTypeUtil
     * @return
     */
    public static String parseFieldAliasGetBaseDataNum(String entityNumber, String fieldAlias, MainEntityTypeUtil entityTypeUtil) {
        // Returns null when no base data was resolved, because the map is then empty.
        Map<String, String> baseDataNumAndPkType = parseFieldAliasGetBaseDataNumAndPkType(entityNumber, fieldAlias, entityTypeUtil);
        return baseDataNumAndPkType.get("baseDataNum");
    }

    /**
     * 根据标签编号以及字段别名获取对应基础资料实体编号与主键类型
     * 
     * @param entityNumber
     * @param fieldAlias
     * @param entityTypeUtil
     * @return 返回基础资料实体编号以及主键类型
     */
    public static Map<String, String> parseFieldAliasGetBaseDataNumAndPkType(String entityNumber, String fieldAlias, MainEntityTypeUtil entityTypeUtil) {
        // Filled under the keys "baseDataNum" and "pkType". The type is "string" for a String key
        // and "long" for any other key type.
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(2);
        String baseDataNum = "";
        String pkType = "";
        MainEntityType dataEntityType = entityTypeUtil.getMainEntityType(entityNumber);
        // Strips the entity number prefix the same way as parseFieldAliasGetProperty.
        if (fieldAlias.startsWith(entityNumber)) {
            fieldAlias = fieldAlias.substring(fieldAlias.indexOf(".") + 1);
        }

        // 从主实体开始逐层查找获取到基础资料
        String[] aliasArr = fieldAlias.split("\\.");
        // A bare field on the entity resolves to the entity itself, using its own primary key
        // type.
        if (aliasArr.length == 1) {
            pkType = dataEntityType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";
            resultMap.put("pkType", pkType);
            resultMap.put("baseDataNum", entityNumber);
            return resultMap;
        }
        // The second-to-last segment is the base data that holds the leaf field; for "org.name"
        // this is "org".
        String fieldName = aliasArr[aliasArr.length - 2];
        if (aliasArr.length > 2) {
            // 如果是基础资料字段的下级基础资料，需特殊处理
            String parentFieldName = aliasArr[aliasArr.length - 3];
            IDataEntityProperty parentProp = dataEntityType.getAllFields().get(parentFieldName);
            // Starts from the outer base data's values and overrides them when the middle segment
            // is base data inside it. The map is returned either way, so the direct lookup below
            // is skipped.
            if (parentProp instanceof BasedataProp) {
                baseDataNum = ((BasedataProp)parentProp).getBaseEntityId();
                pkType = parentProp.getPropertyType() == String.class ? "string" : "long";
                // 获取父级的子基础资料属性字段
                List<IDataEntityProperty> relProps = ((BasedataProp)parentProp).getComplexType().getProperties();
                String subBaseDataPropNum = aliasArr[aliasArr.length - 2];
                Optional<IDataEntityProperty> anyRefProp =
                    relProps.stream().filter(relProp -> subBaseDataPropNum.equals(relProp.getName()) && relProp instanceof BasedataProp).findAny();
                if (anyRefProp.isPresent()) {
                    baseDataNum = ((BasedataProp)anyRefProp.get()).getBaseEntityId();
                    // The key type comes from the reference id property, which reflects how the
                    // referenced base data's id is stored.
                    pkType = ((BasedataProp)anyRefProp.get()).getRefIdProp().getPropertyType() == String.class ? "string" : "long";
                }
                resultMap.put("pkType", pkType);
                resultMap.put("baseDataNum", baseDataNum);
                return resultMap;
            }
        }
        // If the second-to-last segment is not base data on the main entity, the map stays empty.
        IDataEntityProperty property = dataEntityType.getAllFields().get(fieldName);
        if (property instanceof BasedataProp) {
            baseDataNum = ((BasedataProp)property).getBaseEntityId();
            pkType = ((BasedataProp)property).getRefIdProp().getPropertyType() == String.class ? "string" : "long";
            resultMap.put("pkType", pkType);
            resultMap.put("baseDataNum", baseDataNum);
        }
        return resultMap;
    }

    /**
     * 获取字段对应的元数据实体
     *
     * @param entityNum
     * @param entityMetadataMap
     * @param metadataNumberToIdMap
     * @return
     */
    private static EntityMetadata getEntityMetadata(String entityNum, Map<String, EntityMetadata> entityMetadataMap,
        Map<String, String> metadataNumberToIdMap) {
        // A two-level cache, mapping number to runtime metadata and number to metadata id, so
        // repeated numbers avoid both metadata reads.
        EntityMetadata entityMetadata = entityMetadataMap.get(entityNum);
        if (entityMetadata == null) {
            String metadataId = metadataNumberToIdMap.get(entityNum);
            if (metadataId == null) {
                // The id is cached before the metadata read, so a later miss on the metadata map
                // skips this lookup.
                metadataId = MetadataDao.getIdByNumber(entityNum, MetaCategory.Entity);
                metadataNumberToIdMap.put(entityNum, metadataId);
            }
            entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(metadataId, MetaCategory.Entity);
            entityMetadataMap.put(entityNum, entityMetadata);
        }
        return entityMetadata;
    }

    /**
     * 根据字段获取对应的控件类型
     *
     * @param field
     * @return
     */
    public static String getControlType(Field<?> field) {
        // TEXT is the default, including for a null field. The first matching instanceof wins, so
        // if any of these field classes extends another, the more specific check has to stay above
        // it.
        String controlType = FieldControlType.TEXT.getValue();
        if (field instanceof MuliLangTextField) {
            controlType = FieldControlType.MUL_LANG_TEXT.getValue();
        } else if (field instanceof BigIntField) {
            controlType = FieldControlType.BIGINT.getValue();
        } else if (field instanceof IntegerField) {
            controlType = FieldControlType.INTEGER.getValue();
        } else if (field instanceof DateField) {
            controlType = FieldControlType.DATE.getValue();
        } else if (field instanceof DateTimeField) {
            controlType = FieldControlType.DATE_TIME.getValue();
        } else if (field instanceof DateRangeField) {
            controlType = FieldControlType.DATE_RANGE.getValue();
        } else if (field instanceof TimeField) {
            controlType = FieldControlType.TIME.getValue();
        } else if (field instanceof TimeRangeField) {
            controlType = FieldControlType.TIME_RANGE.getValue();
        } else if (field instanceof StepperField) {
            controlType = FieldControlType.STEPPER.getValue();
        } else if (field instanceof MulComboField) {
            controlType = FieldControlType.MUL_COMBO.getValue();
        } else if (field instanceof ComboField) {
            controlType = FieldControlType.COMBO.getValue();
        } else if (field instanceof AmountField) {
            controlType = FieldControlType.AMOUNT.getValue();
        } else if (field instanceof DecimalField) {
            controlType = FieldControlType.DECIMAL.getValue();
        } else if (field instanceof CheckBoxField) {
            controlType = FieldControlType.CHECKBOX.getValue();
        } else if (field instanceof LargeTextField) {
            controlType = FieldControlType.LARGE_TEXT.getValue();
        } else if (field instanceof AdminDivisionField) {
            controlType = FieldControlType.ADMIN_DIVISION.getValue();
        } else if (field instanceof AddressField) {
            controlType = FieldControlType.ADDRESS.getValue();
        } else if (field instanceof UserField) {
            controlType = FieldControlType.USER.getValue();
        } else if (field instanceof OrgField) {
            controlType = FieldControlType.ORG.getValue();
        } else if (field instanceof BasedataField) {
            controlType = FieldControlType.BASE_DATA.getValue();
        } else if (field instanceof TextField) {
            controlType = FieldControlType.TEXT.getValue();
        }
        return controlType;
    }

}
