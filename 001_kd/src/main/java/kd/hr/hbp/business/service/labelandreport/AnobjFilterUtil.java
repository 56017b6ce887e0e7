/*
 * Turns query field descriptions into the parameter tree that a filter dimension uses. Each
 * supported field becomes a string map holding id, number, text and name, plus a type, a type
 * detail and, when they apply, an entity number or a JSON list of options. These maps are grouped
 * under one root node per entity name, and each root stores its children as a JSON string. The
 * control-type table decides which fields get a parameter and what type it has, and base-data name
 * or number columns are raised to dynamic-object parameters. Combo options come from a list the
 * caller supplies for the field alias, or else from entity metadata, found by walking the dotted
 * alias through base-data and entry properties until a combo property is reached.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class AnobjFilterUtil {

    private static final String ID = "id";
    private static final String TEXT = "text";
    private static final String CHILDREN = "children";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String TYPE = "type";
    private static final String TYPE_DETAIL = "typeDetail";
    private static final String DATE_FORMAT = "dateFormat";
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String ENUM_LIST = "enumList";
    private static final String PARAM_MULTIPLE = "multiple";
    private static final String MULTIPLE_TRUE = "1";
    private static final String ORG_FUNID = "orgFunId";
    private static final String ORG_VIEW_SCHEME_NUMBER= "orgViewSchemeNumber";

    /**
     * 控件类型与参数类型映射关系，暂未覆盖全部类型
     */
    private static final Map<String, String> typeMap = Maps.newHashMapWithExpectedSize(16);

    static {
        // Any control type that is not a key here is skipped by getParamList. COMBO maps to ENUM
        // and MUL_COMBO to MUL_ENUM, and getParamList later turns both into a STRING type that
        // carries an enum list.
        typeMap.put(FieldControlType.TEXT.getValue(), ParamTypeEnum.STRING.getValue());
        typeMap.put(FieldControlType.MUL_LANG_TEXT.getValue(), ParamTypeEnum.STRING.getValue());
        typeMap.put(FieldControlType.LARGE_TEXT.getValue(), ParamTypeEnum.STRING.getValue());
        typeMap.put(FieldControlType.INTEGER.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.BIGINT.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.DECIMAL.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.STEPPER.getValue(), ParamTypeEnum.NUMBER.getValue());
        typeMap.put(FieldControlType.DATE.getValue(), ParamTypeEnum.DATE.getValue());
        typeMap.put(FieldControlType.DATE_TIME.getValue(), ParamTypeEnum.DATE.getValue());
        typeMap.put(FieldControlType.COMBO.getValue(), ParamTypeEnum.ENUM.getValue());
        typeMap.put(FieldControlType.MUL_COMBO.getValue(), ParamTypeEnum.MUL_ENUM.getValue());
        typeMap.put(FieldControlType.BASE_DATA.getValue(), ParamTypeEnum.DYNAMICOBJECT.getValue());
        typeMap.put(FieldControlType.USER.getValue(), ParamTypeEnum.DYNAMICOBJECT.getValue());
        typeMap.put(FieldControlType.ORG.getValue(), ParamTypeEnum.DYNAMICOBJECT.getValue());
        typeMap.put(FieldControlType.CHECKBOX.getValue(), ParamTypeEnum.BOOLEAN.getValue());
    }

    /**
     * 字段转成过滤器维度需要的参数
     *
     * @param queryFieldCommonBos queryFieldCommonBos
     * @return List Map
     */
    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> queryFieldCommonBos) {
        // Passes an empty map that can still be written to, so every combo field falls back to
        // looking up its options in entity metadata.
        return getParamList(queryFieldCommonBos, Maps.newHashMapWithExpectedSize(16));
    }

    /**
     * 字段转成过滤器维度需要的参数
     *
     * @param queryFieldCommonBos queryFieldCommonBos
     * @param fileSourceEnumItemMap fileSourceEnumItemMap
     * @return List Map
     */
    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> queryFieldCommonBos,
        Map<String, List<String>> fileSourceEnumItemMap) {
        List<Map<String, String>> paramList = Lists.newArrayListWithExpectedSize(queryFieldCommonBos.size());
        // Keyed by entity name. The root nodes come out in HashMap iteration order, not in the
        // order of the input fields.
        Map<String, List<Map<String, String>>> entityPropMap = Maps.newHashMapWithExpectedSize(2);
        for (QueryFieldCommonBo queryFieldBo : queryFieldCommonBos) {
            // A field whose filter parameter ends in ".id" is dropped before anything else is done
            // with it; for example "dept.id" produces no entry.
            if (queryFieldBo.getHRFilterParam().endsWith(".id")) {
                continue;
            }
            String controlType = queryFieldBo.getControlType();
            Map<String, String> paramMap = Maps.newHashMapWithExpectedSize(5);
            // id and number both hold the filter parameter, and text and name both hold the
            // localized field name.
            paramMap.put(ID, queryFieldBo.getHRFilterParam());
            paramMap.put(NUMBER, queryFieldBo.getHRFilterParam());
            paramMap.put(TEXT, queryFieldBo.getFieldName().getLocaleValue());
            paramMap.put(NAME, queryFieldBo.getFieldName().getLocaleValue());

            String type = typeMap.get(controlType);
            // 无法匹配的字段暂不支持参数化
            if (StringUtils.isEmpty(type)) {
                // The type lookup runs after the map has been filled, so a control type with no
                // mapping throws that filled map away.
                continue;
            }
            // Example: a text control (STRING) whose path is "org.name" and whose complex type is
            // base data becomes a DYNAMICOBJECT parameter that names the base-data entity, instead
            // of a plain string.
            if (isBaseData(type, queryFieldBo)) {
                // 按动态对象过滤
                paramMap.put(TYPE, ParamTypeEnum.DYNAMICOBJECT.getValue());
                paramMap.put(TYPE_DETAIL, ParamTypeEnum.DYNAMICOBJECT.getValue());
                if (StringUtils.isNotEmpty(queryFieldBo.getBaseDataNum())) {
                    paramMap.put(ENTITY_NUMBER, queryFieldBo.getBaseDataNum());
                }
            } else {
                paramMap.put(TYPE, type);
                paramMap.put(TYPE_DETAIL, type);
            }
            // 虚拟字段的实体编码设为基础资料编码
            if (queryFieldBo.isVirtualEntityField()){
                // For virtual fields this replaces any entity number set above, and it is written
                // even when the base-data number is empty.
                paramMap.put(ENTITY_NUMBER, queryFieldBo.getBaseDataNum());
            }
            // This is null when the caller gave no list for this alias, and a null makes
            // getComboItems read the options from metadata.
            List<String> fileSourceEnumItems = fileSourceEnumItemMap.get(queryFieldBo.getFieldAlias());
            if (type.equals(ParamTypeEnum.ENUM.getValue())) {
                paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
                List<ValueMapItem> mapItemList = getComboItems(queryFieldBo, fileSourceEnumItems);
                paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(mapItemList));
            } else if (type.equals(ParamTypeEnum.MUL_ENUM.getValue())) {
                // A multi combo also sets multiple to "1" and writes MUL_ENUM back into
                // typeDetail.
                paramMap.put(TYPE, ParamTypeEnum.STRING.getValue());
                paramMap.put(PARAM_MULTIPLE, MULTIPLE_TRUE);
                paramMap.put(TYPE_DETAIL, ParamTypeEnum.MUL_ENUM.getValue());
                List<ValueMapItem> mapItemList = getComboItems(queryFieldBo, fileSourceEnumItems);
                paramMap.put(ENUM_LIST, SerializationUtils.toJsonString(mapItemList));
            }
            // getOrDefault followed by put gathers the maps for each entity name, and input order
            // is kept inside each group.
            List<Map<String, String>> propList = entityPropMap.getOrDefault(queryFieldBo.getEntityName(),
                Lists.newArrayListWithExpectedSize(10));
            propList.add(paramMap);
            entityPropMap.put(queryFieldBo.getEntityName(), propList);
        }
        for (Map.Entry<String, List<Map<String, String>>> entry : entityPropMap.entrySet()) {
            Map<String, String> rootMap = Maps.newHashMapWithExpectedSize(2);
            // A root node holds only text, which is the entity name, and children. The children
            // are serialized to a JSON string because the map can hold only strings.
            rootMap.put(TEXT, entry.getKey());
            rootMap.put(CHILDREN, SerializationUtils.toJsonString(entry.getValue()));
            paramList.add(rootMap);
        }
        return paramList;
    }

    /**
     * True only when all three conditions hold: the path ends in ".name" or ".number", the mapped
     * type is STRING, and the complex type is base data, admin org or historical base data.
     */
    private static boolean isBaseData(String type, QueryFieldCommonBo queryFieldBo) {
        return (queryFieldBo.getFieldPath().endsWith(".name") || queryFieldBo.getFieldPath().endsWith(".number"))
            && ParamTypeEnum.STRING.getValue().equals(type)
            && (FieldComplexType.BASE_DATA.getValue().equals(queryFieldBo.getComplexType())
            || FieldComplexType.ADMIN_ORG.getValue().equals(queryFieldBo.getComplexType())
            || FieldComplexType.HIS_BASE_DATA.getValue().equals(queryFieldBo.getComplexType()));
    }

    /**
     * A supplied list, even an empty one, wins over metadata, and each string in it becomes one
     * item with that string as its label. Without a list, the options are found through the
     * field's entity and alias, and null is returned if the entity or the path cannot be resolved.
     */
    private static List<ValueMapItem> getComboItems(QueryFieldCommonBo queryFieldBo, List<String> fileSourceEnumItems) {
        if (fileSourceEnumItems != null) {
            return fileSourceEnumItems.stream()
                .map(item -> new ValueMapItem(null, item, new LocaleString(item)))
                .collect(Collectors.toList());
        }

        String entityNumber = queryFieldBo.getEntityNumber();
        String fieldAlias = queryFieldBo.getFieldAlias();
        // 虚拟实体字段从字段路径中取实体编码和字段别名
        if (queryFieldBo.isVirtualEntityField()){
            // Example: the path "entA.fieldB.comboC" gives the entity number "entA" and uses the
            // whole path as the alias, so the first segment is the entity itself.
            entityNumber = queryFieldBo.getFieldPath().split("\\.")[0];
            fieldAlias = queryFieldBo.getFieldPath();
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (mainEntityType == null) {
            return null;
        }
        String[] props = fieldAlias.split("\\.");
        // If the first segment is a property, the walk starts at index 0. If it is not, but the
        // second segment is, the walk starts at index 1 and treats the first segment as an entity
        // prefix; for example ["entA","dept","type"] starts at "dept".
        DynamicProperty property = mainEntityType.getProperty(props[0]);
        if (property == null) {
            property = props.length > 1 ? mainEntityType.getProperty(props[1]) : null;
            if (property != null) {
                return getComboItems(mainEntityType,props,1);
            }
            return null;
        }
        return getComboItems(mainEntityType,props,0);
    }


    /**
     * Returns null when the entity is missing or when index has run past the last segment.
     * Otherwise it returns the items of the combo property that the walk reaches.
     */
    private static List<ValueMapItem> getComboItems(MainEntityType mainEntityType, String[] props, int index) {
        if (mainEntityType == null || index ==props.length) {
            return null;
        }
        DynamicProperty dynamicProperty = getComboProp(mainEntityType.getProperty(props[index]),props,index);
        if (null != dynamicProperty) {
            return ((ComboProp) dynamicProperty).getComboItems();
        }
        return null;
    }

    /**
     * Walks the path recursively. A combo property is returned as it is. A base-data property
     * switches to the referenced entity's metadata and looks up the next segment, and an entry
     * property looks up the next segment in its row type. Any other value, null included, gives
     * null. A base-data or entry segment must be followed by another segment in props.
     */
    public static DynamicProperty getComboProp(DynamicProperty property, String[] props, int index) {
        if (property instanceof ComboProp) {
            return property;
        } else if (property instanceof BasedataProp) {
            MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            return getComboProp(baseEntityType.getProperty(props[index + 1]), props, index + 1);
        } else if (property instanceof EntryProp){
            return getComboProp(((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(props[index+1]),props,index+1);
        }
        return null;
    }


}
