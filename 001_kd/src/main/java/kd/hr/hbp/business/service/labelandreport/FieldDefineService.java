/*
 * Builds field trees for joined entities and a cloud, app and entity tree of data sources.
 * getEntityAllFields calls getEntityFiledBo once per join. That method lists the main entity's
 * fields, then entry and sub-entry nodes, through collectPropBo, getPropBo and getBaseDataPropBo,
 * which recurse into base data for up to three levels. Saved query fields, matched by alias,
 * rename, select or disable nodes and can fix their complex type. The setComplexType flag and the
 * baseDataMap cache are instance state shared by every tree built on one instance.
 * getDataSourceTree reads three platform tables, and the getAllEntities methods flatten such a
 * tree back into entity keys.
 */
package kd.hr.hbp.business.service.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceAppBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceEntityBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

public class FieldDefineService {

    /**
     * Used only by getDataSourceTree, to log its elapsed time and its full result as JSON.
     */
    private static final Log LOGGER = LogFactory.getLog(FieldDefineService.class);
    /**
     * Cloud entity, read for id and name and ordered by its index field.
     */
    private static final String HBSS_CLOUD = "hbss_cloud";
    private static final String CLOUD_ID = "cloud.id";
    private static final String CLOUD_NAME = "cloud.name";
    /**
     * App entity; its type and inheritpath fields separate apps tied directly to a cloud (type
     * "0") from apps that extend them (type "2").
     */
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * Entity metadata table, filtered by app, model type and table name to list the entities
     * offered as data sources.
     */
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";
    private static final String BIZCLOUD_ID = "bizcloud.id";
    private static final String BIZAPPID_ID = "bizappid.id";

    /**
     * 基础资料缓存，供复杂类型解析使用
     */
    private final Map<String, String> baseDataMap = com.google.common.collect.Maps.newHashMapWithExpectedSize(16);

    /**
     * True sends base data nodes through AnalyseObjectUtil.getFieldComplexType with the
     * baseDataMap cache; false uses getFieldComplexTypeForNormal. In both cases a complex type
     * stored on a matching saved query field takes precedence.
     */
    private boolean setComplexType = true;

    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities,
                                                   List<QueryFieldCommonBo> queryFields) {
        // Builds one root node per join with no forced locking, so only the reference set (null
        // here) could disable fields, and it disables none.
        return getEntityAllFields(joinEntities, queryFields, false);
    }

    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities,
                                                   List<QueryFieldCommonBo> queryFields, boolean lockSelectedField) {
        List<FieldTreeNode> fieldTreeNodeList = Lists.newArrayListWithCapacity(10);
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            boolean isMainEntity = HRStringUtils.equals(joinEntity.getType(), "main");
            FieldTreeNode entityFiledBo = getEntityFiledBo(joinEntity.getEntityNumber(),
                    joinEntity.getEntityAlias(), isMainEntity, queryFields, lockSelectedField, null);
            replaceTitle(joinEntity, entityFiledBo);
            fieldTreeNodeList.add(entityFiledBo);
        }
        return fieldTreeNodeList;
    }

    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities,
                                                  List<QueryFieldCommonBo> queryFields, Set<String> refByReportFieldAliasList) {
        List<FieldTreeNode> fieldTreeNodeList = Lists.newArrayListWithCapacity(10);
        for (JoinEntityCommonBo joinEntity : joinEntities) {
            boolean isMainEntity = HRStringUtils.equals(joinEntity.getType(), "main");
            FieldTreeNode entityFiledBo = getEntityFiledBo(joinEntity.getEntityNumber(),
                    joinEntity.getEntityAlias(), isMainEntity, queryFields, false, refByReportFieldAliasList);
            replaceTitle(joinEntity, entityFiledBo);
            fieldTreeNodeList.add(entityFiledBo);
        }
        return fieldTreeNodeList;
    }

    public FieldTreeNode getEntityFiledBo(String entityNum, String entityAlias, boolean isMainEntity,
                                           List<QueryFieldCommonBo> queryFields) {
        // Single-entity form with no locking and no reference set.
        return getEntityFiledBo(entityNum, entityAlias, isMainEntity, queryFields, false, null);
    }

    public FieldTreeNode getEntityFiledBo(String entityNum, String entityAlias, boolean isMainEntity,
                                          List<QueryFieldCommonBo> queryFields, boolean lockSelectedField,
                                          Set<String> refByReportFieldAliasList) {
        // Stays an empty map when there are no saved fields, so every later lookup misses.
        // Collectors.toMap throws IllegalStateException if two saved fields share an alias.
        Map<String, QueryFieldCommonBo> fieldMap = Collections.emptyMap();
        if (queryFields != null && !queryFields.isEmpty()) {
            fieldMap = queryFields.stream().collect(
                    Collectors.toMap(QueryFieldCommonBo::getFieldAlias, field -> field));
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String entityName = dataEntityType.getDisplayName().getLocaleValue();
        // Only the part after the first δ becomes the suffix: alias "xδ2" gives suffix "2", and
        // entityName becomes the display name followed by "2". An alias with no δ leaves the
        // suffix empty.
        String[] split = entityAlias.split("δ");
        String suffix = "";
        if (split.length > 1) {
            suffix = split[1];
            entityName += suffix;
        }
        // The root keeps the plain display name and gets the suffix separately, while each field
        // node receives entityName with the suffix already appended.
        FieldTreeNode fieldTreeNode = new FieldTreeNode(dataEntityType.getDisplayName(), suffix, entityAlias, false, false);
        // 获取主实体及分录实体
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // The main entity is looked up under the entity number itself. Its fields go straight
        // under the root, ahead of any entry node, with no entry alias.
        EntityType mainEntityType = allEntities.get(entityNum);
        collectPropBo(mainEntityType, fieldTreeNode.getChildren(), entityName, entityNum, entityAlias,
                isMainEntity, fieldMap, lockSelectedField, refByReportFieldAliasList, false, false, null);

        //按entity组织props，为了分别放入根字段数据包和分录字段数据包
        Map<String, FieldTreeNode> entryProps = Maps.newHashMapWithExpectedSize(16);
        // 封装树节点
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            EntityType entityType = entityTypeEntry.getValue();
            // Only entries that have an alias get a node here, and sub-entries are excluded;
            // entryProps keeps these nodes by name so the next loop can find each sub-entry's
            // parent.
            if (HRStringUtils.isNotEmpty(entityType.getAlias()) && entityType instanceof EntryType
                    && !(entityType instanceof SubEntryType)) {
                FieldTreeNode entryBo = new FieldTreeNode(entityType.getDisplayName(), "", entityAlias + "@" + entityType.getName(),
                        true, false);
                //构造分录的子属性组成的树
                collectPropBo(entityType, entryBo.getChildren(), entityName, entityNum, entityAlias, isMainEntity,
                        fieldMap, lockSelectedField, refByReportFieldAliasList, true, false, entryBo.getNumber());

                // If two entries share a name, the first node is kept for parent lookup, but both
                // are still added to the root.
                entryProps.putIfAbsent(entityType.getName(), entryBo);
                fieldTreeNode.getChildren().add(entryBo);
            }
        }
        // 封装树节点
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            EntityType entityType = entityTypeEntry.getValue();
            // This loop must run after the entry loop, because each sub-entry is attached under
            // the entry node built there, not under the root.
            if (HRStringUtils.isNotEmpty(entityType.getAlias()) && entityType instanceof SubEntryType) {

                IDataEntityType parent = entityType.getParent();

                FieldTreeNode parentBo = entryProps.get(parent.getName());

                FieldTreeNode subEntryBo = new FieldTreeNode(entityType.getDisplayName(), "", entityAlias + "@" + entityType.getName(),
                        false, true);
                collectPropBo(entityType, subEntryBo.getChildren(), entityName, entityNum, entityAlias, isMainEntity,
                        fieldMap, lockSelectedField, refByReportFieldAliasList, false, true, subEntryBo.getNumber());

                parentBo.getChildren().add(subEntryBo);
            }
        }

        return fieldTreeNode;
    }

    private boolean fieldIsLock(QueryFieldCommonBo field, boolean lockSelectedField, Set<String> refByReportFieldAliasList) {
        // Fields with no saved counterpart are never locked, and a true lockSelectedField locks
        // every saved field. Otherwise a field is locked when the set holds its alias or its HR
        // filter parameter; a null set locks nothing.
        if (field == null) {
            return false;
        }
        if (lockSelectedField) {
            return true;
        }
        return (refByReportFieldAliasList != null) && (refByReportFieldAliasList.contains(field.getFieldAlias()) ||
                refByReportFieldAliasList.contains(field.getHRFilterParam()));
    }

    private void collectPropBo(EntityType entityType, List<FieldTreeNode> children, String entityName,
                               String entityNum, String entityAlias, boolean isMainEntity,
                               Map<String, QueryFieldCommonBo> fieldMap, boolean lockSelectedField,
                               Set<String> refByReportFieldAliasList, Boolean isEntryField,
                               Boolean isSubEntryField, String entryAlias) {
        // Adds one node per field in getFields order. Multi-select base data, fields without an
        // alias and query props are skipped.
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
            IDataEntityProperty property = propertyEntry.getValue();
            // 过滤多选基础资料、无别名及查询字段
            if (property instanceof MulBasedataProp || HRStringUtils.isEmpty(property.getAlias()) || property instanceof QueryProp) {
                continue;
            }

            // The path is built from the entity number and the alias from the join alias; only the
            // alias is used as the key against saved query fields. The base data layer starts at
            // 0.
            String fieldPath = AnalyseObjectUtil.getFiledPath(entityNum, isMainEntity, property);
            String fieldAlias = AnalyseObjectUtil.getFiledPath(entityAlias, isMainEntity, property);
            FieldTreeNode propBo = getPropBo(entityName, entityNum, fieldAlias, fieldPath, property, fieldMap, lockSelectedField, refByReportFieldAliasList, null, isEntryField, isSubEntryField, entryAlias, 0);
            children.add(propBo);
        }
    }

    private FieldTreeNode getPropBo(String entityName, String entityNum, String fieldAlias, String fieldPath, IDataEntityProperty property,
                                    Map<String, QueryFieldCommonBo> fieldMap, boolean lockSelectedField,
                                    Set<String> refByReportFieldAliasList, LocaleString parentName,
                                    Boolean isEntryField, Boolean isSubEntryField, String entryAlias, int baseDataLayer) {
        FieldTreeNode propBo;

        if (property instanceof BasedataProp) {
            // The pre-increment means a top-level base data field is layer 1, a base data field
            // inside it is layer 2, and so on.
            propBo = getBaseDataPropBo(entityName, entityNum, fieldAlias, fieldPath, (BasedataProp) property,
                    fieldMap, lockSelectedField, refByReportFieldAliasList, parentName, isEntryField, isSubEntryField, entryAlias, ++baseDataLayer);
        } else {
            String valueType = AnalyseObjectUtil.getFieldValueType(property);
            LocaleString displayName = property.getDisplayName();
            displayName = concatFieldDisplayName(parentName, displayName);
            propBo = new FieldTreeNode(entityName, entityNum, displayName, property.getName(),
                    fieldAlias, fieldPath, valueType, isEntryField, isSubEntryField, entryAlias);
            // Leaf nodes start as NORMAL; when this node is a child of base data,
            // getBaseDataPropBo overwrites the value afterwards.
            propBo.setComplexType(FieldComplexType.NORMAL.getValue());

            QueryFieldCommonBo field = fieldMap.get(fieldAlias);
            if (field != null) {
                propBo.setName(field.getFieldName());
                // A saved field whose selected flag is null still counts as selected.
                propBo.setSelected(field.getSelectedField() == null || field.getSelectedField());
                if (fieldIsLock(field, lockSelectedField, refByReportFieldAliasList)) {
                    propBo.setDisabled(true);
                }
            }

            if (property instanceof ComboProp) {
                String enumEntityNum;
                // An enum field inside an entry takes its enum entity from the entry's parent
                // entity, for example the main entity; outside an entry it takes the owning
                // entity.
                if (property.getParent() instanceof EntryType) {
                    // 在分录中属性
                    enumEntityNum = property.getParent().getParent().getName();
                } else {
                    // 在表单或基础资料中属性
                    enumEntityNum = property.getParent().getName();
                }
                propBo.setEnumEntityNum(enumEntityNum);
            }

            // 图片字段默认设置为忽略类型
            if (property instanceof PictureProp) {
                propBo.setLabelIgnore(true);
            }
            // The control prop is the property's runtime class name, letting consumers tell
            // property kinds apart.
            propBo.setControlProp(property.getClass().getName());
        }
        return propBo;
    }

    private FieldTreeNode getBaseDataPropBo(String entityName, String entityNum, String fieldAlias, String fieldPath, BasedataProp property,
                                            Map<String, QueryFieldCommonBo> fieldMap, boolean lockSelectedField,
                                            Set<String> refByReportFieldAliasList, LocaleString parentName,
                                            Boolean isEntryField, Boolean isSubEntryField, String entryAlias, int baseDataLayer) {
        // For field "dept" with alias "a.dept", the node number becomes "dept.id", the alias
        // "a.dept.id" and the path ends in ".id"; the saved-field lookup uses the same ".id"
        // alias.
        String fieldNum = property.getName() + ".id";
        QueryFieldCommonBo field = fieldMap.get(fieldAlias + ".id");

        String baseDataAlias = fieldAlias + ".id";
        String baseDataPath = fieldPath + ".id";
        String valueType = AnalyseObjectUtil.getFieldValueType(property);
        LocaleString displayName = property.getDisplayName();
        displayName = concatFieldDisplayName(parentName, displayName);
        FieldTreeNode propBo = new FieldTreeNode(entityName, entityNum, displayName, fieldNum,
                baseDataAlias, baseDataPath, valueType, isEntryField, isSubEntryField, entryAlias);
        if (field != null) {
            propBo.setName(field.getFieldName());
            propBo.setSelected(field.getSelectedField() == null || field.getSelectedField());
            if (fieldIsLock(field, lockSelectedField, refByReportFieldAliasList)) {
                propBo.setDisabled(true);
            }
        }

        // A non-empty complex type stored on the saved field wins; otherwise it is derived from
        // the property according to setComplexType.
        if (field != null && !HRStringUtils.isEmpty(field.getComplexType())) {
            propBo.setComplexType(field.getComplexType());
        } else {
            if (setComplexType) {
                propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, baseDataMap));
            } else {
                propBo.setComplexType(AnalyseObjectUtil.getFieldComplexTypeForNormal(property));
            }
        }

        propBo.setBaseDataNum(property.getBaseEntityId());
        // The id type is "long" only when the referenced id property is a LongProp; any other id
        // type is reported as "string".
        String baseDataIdType = (property.getRefIdProp() instanceof LongProp) ? "long" : "string";
        propBo.setBaseDataIdType(baseDataIdType);
        propBo.setControlProp(property.getClass().getName());

        // 基础资料最多展开三层
        if (baseDataLayer == 3) {
            return propBo;
        }

        List<IDataEntityProperty> relProps = property.getComplexType().getProperties();
        List<FieldTreeNode> childrenProps = Lists.newArrayListWithCapacity(relProps.size());
        for (IDataEntityProperty relProp : relProps) {
            String propNum = relProp.getName();
            // Skips properties without a name or alias, the id, masterid and multilanguagetext
            // properties, names ending in "_id", entry props and multi-select base data.
            if (HRStringUtils.isEmpty(propNum) || HRStringUtils.equals("id", propNum) || HRStringUtils.equals("masterid", propNum)
                    || HRStringUtils.equals("multilanguagetext", propNum)
                    || propNum.endsWith("_id") || relProp instanceof EntryProp || relProp instanceof MulBasedataProp
                    || HRStringUtils.isEmpty(relProp.getAlias())) {
                continue;
            }
            // 属性路径及别名
            String relPropPath = fieldPath + "." + propNum;
            // Children extend the path and alias without ".id": under alias "a.dept", property
            // "name" becomes "a.dept.name".
            String relPropAlias = fieldAlias + "." + propNum;
            // The parent's current name, which may already be the saved field name set above,
            // becomes the prefix of the child's display name. The layer is passed unchanged, and
            // getPropBo raises it if the child is itself base data.
            FieldTreeNode refPropBo = getPropBo(entityName, entityNum, relPropAlias, relPropPath, relProp,
                    fieldMap, lockSelectedField, refByReportFieldAliasList, propBo.getName(), isEntryField, isSubEntryField, entryAlias, baseDataLayer);

            // 图片字段默认设置为忽略类型
            if (relProp instanceof PictureProp) {
                refPropBo.setLabelIgnore(true);
            }

            // 获取复杂类型
            QueryFieldCommonBo refQueryFieldBo = fieldMap.get(refPropBo.getFieldAlias());
            // Overrides whatever complex type getPropBo gave the child, with the same precedence
            // as for the parent: the saved value first, then derivation according to
            // setComplexType.
            if (refQueryFieldBo != null && !HRStringUtils.isEmpty(refQueryFieldBo.getComplexType())) {
                refPropBo.setComplexType(refQueryFieldBo.getComplexType());
            } else {
                if (setComplexType) {
                    refPropBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(relProp, baseDataMap));
                } else {
                    refPropBo.setComplexType(AnalyseObjectUtil.getFieldComplexTypeForNormal(relProp));
                }
            }

            // Children report the parent's base data entity and id type rather than their own.
            refPropBo.setBaseDataNum(property.getBaseEntityId());
            baseDataIdType = (property.getRefIdProp() instanceof LongProp) ? "long" : "string";
            refPropBo.setBaseDataIdType(baseDataIdType);
            refPropBo.setControlProp(relProp.getClass().getName());

            childrenProps.add(refPropBo);
        }
        propBo.setChildren(childrenProps);

        return propBo;
    }

    private LocaleString concatFieldDisplayName(LocaleString parentName, LocaleString displayName) {
        // A missing display name or missing locale value yields a LocaleString whose value is the
        // text "null", and no prefixing happens.
        if (displayName == null || displayName.getLocaleValue() == null) {
            return new LocaleString("null");
        } else if (parentName != null && !displayName.getLocaleValue().startsWith(parentName.getLocaleValue())) {
            displayName = HRObjectUtils.clone(displayName);
            // The Chinese value is always prefixed; English and Traditional Chinese are prefixed
            // only when both the parent and the child have a value.
            displayName.setLocaleValue_zh_CN(parentName.getLocaleValue_zh_CN() + displayName.getLocaleValue_zh_CN());
            if (parentName.getLocaleValue_en() != null && displayName.getLocaleValue_en() != null) {
                displayName.setLocaleValue_en(parentName.getLocaleValue_en() + displayName.getLocaleValue_en());
            }
            if (parentName.getLocaleValue_zh_TW() != null && displayName.getLocaleValue_zh_TW() != null) {
                displayName.setLocaleValue_zh_TW(parentName.getLocaleValue_zh_TW() + displayName.getLocaleValue_zh_TW());
            }
        }
        return displayName;
    }

    /**
     * 获取所有数据源
     * @return 数据源的树结构
     */
    public List<DataSourceCloudBo> getDataSourceTree() {
        // Start time, used only for the elapsed-time log at the end.
        long startTime = System.currentTimeMillis();
        HRBaseServiceHelper hrCloudServiceHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        // 查询所有的云
        DynamicObject[] cloudDys = hrCloudServiceHelper.query(CLOUD_ID + "," + CLOUD_NAME, new QFilter[]{QFilter.of("1=1")}, "index asc");
        Set<String> cloudIds = Arrays.stream(cloudDys).map(cloudDy -> cloudDy.getString(CLOUD_ID)).collect(Collectors.toSet());

        HRBaseServiceHelper hrCloudAppServiceHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
        // 查询云关联的所有的应用（含type和inheritpath字段）
        DynamicObject[] cloudToAppsDys = hrCloudAppServiceHelper.query("bizcloud.id, bizcloud.name, id, name, type, inheritpath", new QFilter[]{new QFilter(BIZCLOUD_ID, "in", cloudIds)});
        // 获取与云建立直接关系的应用（type=0）
        Map<String, List<DynamicObject>> cloudToOriginalAppsMap = Arrays.stream(cloudToAppsDys).filter(cloudToAppsDy -> HRStringUtils.equals("0", cloudToAppsDy.getString("type")))
                .collect(Collectors.groupingBy(cloudToAppsDy -> cloudToAppsDy.getString(BIZCLOUD_ID)));

        // 获取所有云关联的应用（与云建立直接关系的应用+通过该应用扩展的应用）
        Map<String, List<DynamicObject>> cloudToAllAppsMap = Arrays.stream(cloudToAppsDys).filter(cloudToAppsDy -> HRStringUtils.isNotEmpty(cloudToAppsDy.getString(BIZCLOUD_ID)))
                .collect(Collectors.groupingBy(cloudToAppsDy -> cloudToAppsDy.getString(BIZCLOUD_ID)));

        // 最终结果：云与其关联的应用（存在扩展应用时取继承路径最长的扩展应用）
        Map<String, List<DynamicObject>> cloudToFinalNewExtendedAppsMap = new HashMap<>(cloudToAllAppsMap.size());

        // For each cloud that has apps, every type "0" app yields exactly one entry: its extension
        // with the longest inheritpath, or the app itself when it has no extension.
        cloudToAllAppsMap.forEach((cloudId, allAppDys) -> {
            List<DynamicObject> finalNewExtendedAppIds = new ArrayList<>();
            List<DynamicObject> originalAppidDys = cloudToOriginalAppsMap.getOrDefault(cloudId, Collections.emptyList());
            // A cloud that has apps but no type "0" app has no entry here, so an empty list is
            // used instead.
            originalAppidDys.forEach(originalAppidDy -> {
                // 通过该应用扩展的应用，按继承路径长度排序
                List<DynamicObject> extendedAppDys = allAppDys.stream().filter(allAppDy -> HRStringUtils.equals("2", allAppDy.getString("type")) && allAppDy.getString("inheritpath").contains(originalAppidDy.getString("id")))
                        .sorted(Comparator.comparing(allAppDy -> allAppDy.getString("inheritpath").length())).collect(Collectors.toList());
                // The extensions are type "2" apps whose inheritpath contains the original app's
                // id, sorted by path length. With paths "100" and "100,200", the last element,
                // "100,200", is chosen.
                if (CollectionUtils.isNotEmpty(extendedAppDys)) {
                    // 取继承路径最长的扩展应用
                    DynamicObject finalNewExtendedAppDy = extendedAppDys.get(extendedAppDys.size() - 1);
                    finalNewExtendedAppIds.add(finalNewExtendedAppDy);
                } else {
                    finalNewExtendedAppIds.add(originalAppidDy);
                }
            });
            cloudToFinalNewExtendedAppsMap.put(cloudId, finalNewExtendedAppIds);
        });

        // Entities are loaded for every app found, not only the chosen ones, so an extension can
        // also list the entities of the apps on its inheritance path.
        Set<String> appIds = Arrays.stream(cloudToAppsDys).map(dy -> dy.getString("id")).collect(Collectors.toSet());
        HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper(BOS_ENTITYOBJECT);
        QFilter appidFilter = new QFilter(BIZAPPID_ID, "in", appIds);
        QFilter modelTypeFilter = new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"});
        // Excludes entities whose table name is a single space; only bill and base form models are
        // kept.
        QFilter tableNameFilter = new QFilter("tablename", "!=", " ");
        DynamicObject[] entityDys = entityServiceHelper.query("id, name, bizappid.id, tablename", new QFilter[]{appidFilter, modelTypeFilter, tableNameFilter});
        Map<String, List<DynamicObject>> appToEntitiesMaps = Arrays.stream(entityDys).collect(Collectors.groupingBy(dy -> dy.getString(BIZAPPID_ID)));

        // 构建树状结构
        List<DataSourceCloudBo> dataSourceClouds = new ArrayList<>(4);
        // Clouds keep their query order. A cloud with no chosen apps, including a cloud with no
        // apps at all, is still added, just without children.
        Arrays.stream(cloudDys).forEach(cloudDy -> {
            // 云
            DataSourceCloudBo dataSourceCloudBo = new DataSourceCloudBo();
            dataSourceCloudBo.setKey(cloudDy.getString(CLOUD_ID));
            dataSourceCloudBo.setTitle(cloudDy.getString(CLOUD_NAME));
            List<DynamicObject> appDys = cloudToFinalNewExtendedAppsMap.get(cloudDy.getString(CLOUD_ID));
            if (CollectionUtils.isEmpty(appDys)) {
                dataSourceClouds.add(dataSourceCloudBo);
                return;
            }
            List<DataSourceAppBo> apps = new ArrayList<>(16);
            appDys.forEach(appDy -> {
                List<String> allAppids = new ArrayList<>();
                // For an extension app with inheritpath "100,200" and id "300", entities are
                // gathered from apps 100, 200 and 300 in that order; an original app uses only its
                // own id.
                if (HRStringUtils.equals("2", appDy.getString("type"))) {
                    // 应用扩展的应用
                    String inheritpath = appDy.getString("inheritpath");
                    String[] inheritpaths = inheritpath.split(",");
                    // 加上继承路径上的应用
                    allAppids.addAll(Arrays.asList(inheritpaths));
                }
                allAppids.add(appDy.getString("id"));
                // 应用
                DataSourceAppBo dataSourceAppBo = new DataSourceAppBo();
                dataSourceAppBo.setKey(appDy.getString("id"));
                dataSourceAppBo.setTitle(appDy.getString("name"));
                // Ids without entities are skipped. All remaining entities are appended to one
                // list on the app node, so an app with none keeps whatever children the node
                // started with.
                allAppids.forEach(appid -> {
                    List<DynamicObject> appToEntityDys = appToEntitiesMaps.get(appid);
                    if (CollectionUtils.isEmpty(appToEntityDys)) {
                        return;
                    }
                    List<DataSourceEntityBo> entities = dataSourceAppBo.getChildren();
                    if (CollectionUtils.isEmpty(entities)) {
                        entities = new ArrayList<>(16);
                    }
                    List<DataSourceEntityBo> finalEntities = entities;
                    appToEntityDys.forEach(appToEntityDy -> {
                        // 实体
                        DataSourceEntityBo dataSourceEntityBo = new DataSourceEntityBo();
                        dataSourceEntityBo.setKey(appToEntityDy.getString("id"));
                        dataSourceEntityBo.setTitle(appToEntityDy.getString("name"));
                        finalEntities.add(dataSourceEntityBo);
                    });
                    dataSourceAppBo.setChildren(finalEntities);
                });
                apps.add(dataSourceAppBo);
            });
            dataSourceCloudBo.setChildren(apps);
            dataSourceClouds.add(dataSourceCloudBo);
        });
        // Serialized only so the full tree can be logged; the returned value is the list itself.
        String result = SerializationUtils.toJsonString(dataSourceClouds);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("getAllDataSource-consume-time:%s", endTime - startTime));
        LOGGER.info(String.format("getAllDataSource-result:%s", result));
        return dataSourceClouds;
    }

    public List<String> getAllEntitiesForVirtual(List<DataSourceAppBo> dataSourceAppBos) {
        // Returns an empty list for a null or empty input; apps without children add nothing. Keys
        // are collected in app order and may repeat.
        List<String> entities = new ArrayList<>(16);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceAppBos)) {
            return entities;
        }
        dataSourceAppBos.forEach(dataSourceAppBo -> {
            List<DataSourceEntityBo> dataSourceEntityBos = dataSourceAppBo.getChildren();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceEntityBos)) {
                return;
            }
            dataSourceEntityBos.forEach(dataSourceEntityBo -> {
                entities.add(dataSourceEntityBo.getKey());
            });
        });
        return entities;
    }

    public List<String> getAllEntities(List<DataSourceCloudBo> dataSourceCloudBos) {
        // Flattens clouds, then apps, then entities into entity keys in tree order; levels without
        // children are skipped and repeated keys are kept.
        List<String> entities = new ArrayList<>(16);
        dataSourceCloudBos.forEach(dataSourceCloudBo -> {
            List<DataSourceAppBo> dataSourceAppBos = dataSourceCloudBo.getChildren();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceAppBos)) {
                return;
            }
            dataSourceAppBos.forEach(dataSourceAppBo -> {
                List<DataSourceEntityBo> dataSourceEntityBos = dataSourceAppBo.getChildren();
                if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceEntityBos)) {
                    return;
                }
                dataSourceEntityBos.forEach(dataSourceEntityBo -> {
                    entities.add(dataSourceEntityBo.getKey());
                });
            });
        });
        return entities;
    }

    public boolean isSetComplexType() {
        // Reads the flag that selects how base data complex types are derived for trees built
        // afterwards on this instance.
        return setComplexType;
    }

    public void setSetComplexType(boolean setComplexType) {
        // Affects only trees built after the call; nodes already built keep their complex types.
        this.setComplexType = setComplexType;
    }

    //替换标签名称用于显示
    public void replaceTitle(JoinEntityCommonBo joinEntity, FieldTreeNode entityFiledBo){
        // Acts only when the relation type is "2" and the relation's display name is non-empty;
        // the root title and the entity name of every node below it then take that display name.
        // Any other relation, or a null one, leaves the tree unchanged.
        EntityRelationCommonBo entityRelation = joinEntity.getEntityRelation();
        if (entityRelation != null) {
            LocaleString displayName = entityRelation.getDisplayName();
            //关联类型为2时
            if("2".equals(entityRelation.getRelationType())){
                //若取到关联显示名
                if(displayName != null && !displayName.isEmpty()){
                    entityFiledBo.setTitle(displayName.getLocaleValue());
                    //同步到子字段
                    setEntityName(entityFiledBo, displayName.getLocaleValue());
                }

            }
        }
    }

    private void setEntityName(FieldTreeNode entityFiledBo, String name) {
        // Recurses depth-first through the whole subtree, so entry, sub-entry and base data child
        // nodes all receive the same entity name.
        entityFiledBo.setEntityName(name);
        List<FieldTreeNode> children = entityFiledBo.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (FieldTreeNode child : children) {
                setEntityName(child, name);
            }
        }
    }
}
