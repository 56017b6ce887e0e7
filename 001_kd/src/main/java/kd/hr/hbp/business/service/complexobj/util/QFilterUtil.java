/*
 * Rewrites the QFilter conditions of a composite-object query and renders them as SQL text. The
 * query is one main entity plus joined sub-entities, each known by an alias in
 * HRComplexObjContext. A property path is split on dots, and its first segment is checked against
 * the join-relation aliases to decide whether it belongs to the main entity or a sub-entity. The
 * number of segments then decides whether it is a plain basedata attribute (field.attr) or a
 * two-level one (field.field.attr). Basedata and encrypted conditions are resolved by querying the
 * referenced entity through HRBaseServiceHelper and replacing the condition with an id "in"
 * filter. toQFilterString then renders each filter and its and/or chain, moving large in-lists
 * into temporary tables.
 */
package kd.hr.hbp.business.service.complexobj.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.xdb.XDBConfig;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlParser;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.query.vo.NestedBasicDataPropertyVO;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class QFilterUtil {

    /**
     * Custom compare-operator names that toQFilterString matches case-insensitively besides the
     * standard ones. A filter with cp hrEmptyDecimal renders as "(p is null or p = 0)". One with
     * hrEmptyText renders as "(p is null or p =' ')", plus "or p =''" when XDB does not treat a
     * space as an empty string. These fields are public and non-final, so reassigning one changes
     * what the renderer matches.
     */
    public static String hrEmptyDecimal = "hrEmptyDecimal";
    public static String hrEmptyText = "hrEmptyText";
    public static String hrEmptyFieldText = "hrEmptyFieldText";
    public static String hrEmptyOther = "hrEmptyOther";

    /**
     * Value used in an "=" filter by changeFirstLvBDFromSecondLvBDSub when its lookup returns no
     * ids, so a filter is still produced instead of an "in" over an empty set.
     */
    public static Long NOT_EXTID = -9999L;

    /*
     * 转换基础资料类型字段的filter property, 对于不同实体，相同基础资料的filter property, 要转换为对应基础资料的子实体的property
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter changeBasicDataToSubEntityFilterEx(QFilter qFilter, HRComplexObjContext context,
            MainEntityTypeUtil mainEntityTypeUtil) {

        // The filter is changed in place and the same instance is returned. Nothing changes unless
        // the basedata field in the path points at an entity that is itself one of the joins.
        String fullPropertyName = qFilter.getProperty();
        String subEntityName = QFilterUtil.getSubEntityNameByBasicData(fullPropertyName, context, mainEntityTypeUtil);
        if (subEntityName != null) {
            // hr_cbs_structure.company.number
            String[] nameKeys = fullPropertyName.split("\\.");
            // A path counts as main-entity here when its first segment is not a join alias.
            // getSubEntityNameByBasicData only returns non-null for two segments on this branch
            // and three on the other, so the inner length checks mirror that.
            if (isMainEntityPropery(fullPropertyName, context)) {
                if (nameKeys.length == 2) {
                    // aid.basedatafield
                    String basicDataName = nameKeys[0];
                    // Example: "aid.number", where aid refers to base entity "bd_x" that also
                    // appears as a join, becomes "bd_x.number". The rewritten prefix is the entity
                    // number, not an alias.
                    String newPropertyName = fullPropertyName.replace(basicDataName, subEntityName);
                    qFilter.__setProperty(newPropertyName);
                }
            } else {
                if (nameKeys.length == 3) {
                    // Sub-entity path "e2.company.number": the alias and the field are both
                    // dropped and only the last segment is kept, giving "<company's base
                    // entity>.number".
                    String attributeString = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);

                    StringBuilder newPropertyNameBuilder = new StringBuilder();
                    newPropertyNameBuilder.append(subEntityName).append('.').append(attributeString);
                    String newPropertyName = newPropertyNameBuilder.toString();
                    qFilter.__setProperty(newPropertyName);
                }
            }
        }
        return qFilter;
    }

    /**
     * Returns false as soon as the first segment resolves to a joined entity number, and true
     * otherwise. This includes a path prefixed by the main entity number, unless that number is
     * also used as a join alias.
     */
    public static Boolean isMainEntityPropery(String fullPropertyName, HRComplexObjContext context) {
        String subEntityName = getSubEntityName(fullPropertyName, context);
        if (subEntityName != null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 找到该基础资料字段的在对象中对应的子实体的实体名称
     * 
     * @param fullPropertyName
     * @param context
     * @param mainEntityTypeUtil
     * @return 子实体名称(不带别名)
     */
    @ExcludeFromJacocoGeneratedReport
    public static String getSubEntityNameByBasicData(String fullPropertyName, HRComplexObjContext context,
            MainEntityTypeUtil mainEntityTypeUtil) {
        // Sub-entity paths must have exactly three segments (alias.field.attr), with the field
        // second. Main-entity paths must have exactly two (field.attr), with the field first. Any
        // other shape yields null, including a main path written with the main-entity prefix.
        String subEntityNumber = getSubEntityName(fullPropertyName, context);
        if (subEntityNumber != null) {
            String[] nameKeys = fullPropertyName.split("\\.");
            if (nameKeys.length != 3) {
                return null;
            }
            return getSubEntityNameBySameBasicData(subEntityNumber, nameKeys[1], context, mainEntityTypeUtil);
        } else {
            String[] nameKeys = fullPropertyName.split("\\.");
            if (nameKeys.length != 2) {
                return null;
            }
            return getSubEntityNameBySameBasicData(context.getEntityNumber(), nameKeys[0], context, mainEntityTypeUtil);
        }
    }

    /**
     * 转换权限Qfilter，基础资料字段改为按id过滤
     * 
     * @param filter
     * @return
     */
    public static QFilter convertPermQFilterEx(QFilter filter, HRComplexObjContext context,
            MainEntityTypeUtil mainEntityTypeUtil) {
        // Only single-level paths are touched: "company" on the main entity or "e2.company" on a
        // joined alias. Deeper paths are returned as they are. For a sub-entity the metadata is
        // loaded by the join's entity number, not by its alias.
        Boolean bSubEntity = true;
        String entityName = getSubEntityName(filter.getProperty(), context);
        if (entityName == null) {
            entityName = context.getEntityNumber();
            bSubEntity = false;
        }

        String propertyName = filter.getProperty();
        String[] nameKeys = propertyName.split("\\.");
        String attributeName = null;
        if (bSubEntity) {
            // e2.company
            if (nameKeys.length != 2) {
                return filter;
            }
            attributeName = nameKeys[1];
        } else {
            // company
            if (nameKeys.length != 1) {
                return filter;
            }
            attributeName = nameKeys[0];
        }

        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(attributeName);
        // A complex (basedata) field is compared by key, so ".id" is appended in place. For
        // example "e2.company" becomes "e2.company.id". Scalar fields are left alone.
        if (dynamicProperty instanceof DynamicComplexProperty) {
            // 如果是基础资料,则按id过滤
            StringBuilder builder = new StringBuilder();
            builder.append(propertyName).append(".id");
            filter.__setProperty(builder.toString());
        }
        return filter;
    }

    /**
     * 通过查询条件找到该字段在对象中对应的子实体的实体名称
     * 
     * @param fullPropertyName
     * @param context
     * @return 子实体名称(不带别名)
     */
    public static String getSubEntityName(String fullPropertyName, HRComplexObjContext context) {
        // String.split drops trailing empty strings, so a path such as "." yields an empty array.
        // The guard then keeps the whole string as the alias.
        String[] nameKeys = fullPropertyName.split("\\.");
        String subEntityAlias = fullPropertyName;
        if (nameKeys.length > 0) {
            subEntityAlias = nameKeys[0];
        }

        // The alias-to-number map is rebuilt on every call. Collectors.toMap throws
        // IllegalStateException if two join relations share an alias. Example: with a join "e2" to
        // "hr_cbs_structure", "e2.company.number" gives "hr_cbs_structure", while "company.number"
        // gives null.
        Map<String, String> relEntityMap = context.getJoinRelationList().stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias,
                        HRComplexObjJoinRelation::getRelEntityNumber));
        return relEntityMap.get(subEntityAlias);
    }

    // 获取该属性字段的实体别名,子实体返回属性字段子实体别名,主实体返回主实体别名
    public static String getFieldEntityAlias(String fullPropertyName, HRComplexObjContext context) {
        // Same first-segment test as getSubEntityName, but this returns the alias itself rather
        // than the entity number, falling back to the main entity number. Example: "e2.company"
        // gives "e2"; "company" gives the main entity number.
        String[] nameKeys = fullPropertyName.split("\\.");
        String subEntityAlias = fullPropertyName;
        if (nameKeys.length > 0) {
            subEntityAlias = nameKeys[0];
        }
        Set<String> relEntityAlias = context.getJoinRelationList().stream()
                .map(HRComplexObjJoinRelation::getRelEntityAlias).collect(Collectors.toSet());
        String entityAlias = context.getEntityNumber();
        if (relEntityAlias.contains(subEntityAlias)) {
            entityAlias = subEntityAlias;
        }
        return entityAlias;
    }

    /**
     * 通过实体及基础资料名称找到得子实体名称
     * 
     * @param entityName
     * @param basicDataName
     * @return 子实体名称(不带别名)
     */
    @ExcludeFromJacocoGeneratedReport
    public static String getSubEntityNameBySameBasicData(String entityName, String basicDataName,
            HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        // The field is read from the given entity's metadata. A complex field is expected to be a
        // BasedataProp.
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(basicDataName);
        if (dynamicProperty instanceof DynamicComplexProperty) {
            DynamicComplexProperty dynamicComplexProperty = (DynamicComplexProperty)dynamicProperty;
            BasedataProp firstdataProp = (BasedataProp)dynamicComplexProperty;
            String basicDataEntityName = firstdataProp.getBaseEntityId();

            List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
            for (HRComplexObjJoinRelation joinRelation : joinRelationList) {
                // The base entity id is returned, as spelled in the metadata, only when some join
                // relation's entity number matches it ignoring case. A basedata field whose entity
                // is not joined gives null.
                if (basicDataEntityName.equalsIgnoreCase(joinRelation.getRelEntityNumber())) {
                    return basicDataEntityName;
                }
            }
        }
        return null;
    }

    /**
     * Every element is copied, so a null element in the list fails. The array overload below
     * instead leaves null slots as null.
     */
    public static List<QFilter> copyQFilters(List<QFilter> qFilterList) {
        List<QFilter> copyQFilterList = new ArrayList<>(qFilterList.size());
        for (QFilter qFilter : qFilterList) {
            copyQFilterList.add(qFilter.copy());
        }
        return copyQFilterList;
    }

    public static QFilter[] copyQFilters(QFilter[] filterArray) {
        QFilter[] filterArrayCopy = new QFilter[filterArray.length];
        for (int j = 0; j < filterArray.length; j++) {
            if (filterArray[j] != null) {
                filterArrayCopy[j] = filterArray[j].copy();
            }
        }
        return filterArrayCopy;
    }

    /**
     * 转换基础资料Qfilter
     * 
     * @param filter
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static NestedBasicDataPropertyVO changeSecondLvBDToFirstLvBDByFilterEx(String fullPropertyName,
            QFilter filter, HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        // Checks the two-level shape before the one-level shape. A path fitting neither returns
        // null. Both checks read fullPropertyName, while the conversion methods read
        // filter.getProperty() again, so the two are expected to hold the same path.
        if (QFilterUtil.isNestedBasicData(fullPropertyName, context)) {
            String subEntityNumber = QFilterUtil.getSubEntityName(fullPropertyName, context);
            if (subEntityNumber != null) {
                // hr_cbs_structure.company.parent.number
                String[] nameKeys = fullPropertyName.split("\\.");
                // Example: "e2.company.parent.number" gives first level "company", second level
                // "parent", resolved on the entity joined as "e2".
                return changeFirstLvBDFromSecondLvBDEx(nameKeys[1], nameKeys[2], subEntityNumber, filter, context,
                        mainEntityTypeUtil);
            } else {
                // hr_cbs_assignorg.aid.jobgrade.number
                String[] nameKeys = fullPropertyName.split("\\.");
                String firstBDName = null;
                String secondBDName = null;
                String mainEntityName = context.getEntityNumber();
                // The main-entity prefix is optional. "hr_cbs_assignorg.aid.jobgrade.number" and
                // "aid.jobgrade.number" both give first level "aid" and second level "jobgrade"
                // when the main entity number is "hr_cbs_assignorg".
                if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                    firstBDName = nameKeys[1];
                    secondBDName = nameKeys[2];
                } else {
                    firstBDName = nameKeys[0];
                    secondBDName = nameKeys[1];
                }
                return changeFirstLvBDFromSecondLvBDEx(firstBDName, secondBDName, context.getEntityNumber(), filter,
                        context, mainEntityTypeUtil);
            }
        } else if (QFilterUtil.isNormalBasicData(fullPropertyName, context)) {
            String subEntityNumber = QFilterUtil.getSubEntityName(fullPropertyName, context);
            if (subEntityNumber != null) {
                // hr_cbs_structure.company.parent
                String[] nameKeys = fullPropertyName.split("\\.");
                // Example: "e2.company.number" resolves field "company" on the entity joined as
                // "e2".
                return changeNoramlBDEx(nameKeys[1], subEntityNumber, filter, context, mainEntityTypeUtil);
            } else {
                // hr_cbs_assignorg.aid.number
                String[] nameKeys = fullPropertyName.split("\\.");
                String basicDataName = null;
                String mainEntityName = context.getEntityNumber();
                if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                    basicDataName = nameKeys[1];
                } else {
                    basicDataName = nameKeys[0];
                }
                return changeNoramlBDEx(basicDataName, context.getEntityNumber(), filter, context, mainEntityTypeUtil);
            }
        }

        return null;
    }

    @ExcludeFromJacocoGeneratedReport
    public static NestedBasicDataPropertyVO getNestedBasicDataPropertyVO(QFilter filter, String entityName,
            Boolean isMainEntity, HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        // Resolves the metadata property for a filter into a VO holding the entity type, property,
        // filter and a multi-language flag.
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();

        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityName);
        vo.mainEntityType = dataEntityType;
        String propertyname = null;
        // 处理ksql试算表特别情况 勾稽公式里面有：aid!y这种，即分期查询
        String propAlias = filter.getProperty();
        // 如果含有字符!需要特殊处理
        if (propAlias.contains("!")) {
            String[] propAliaSplit = propAlias.split("!");
            propAlias = propAliaSplit[0];
        }
        String[] nameKeys = propAlias.split("\\.");
        // On the main entity the field is the first segment, or the second when the path starts
        // with the main entity number. On a sub-entity it is always the second segment.
        if (isMainEntity) {
            String mainEntityName = context.getEntityNumber();
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                propertyname = nameKeys[1];
            } else {
                propertyname = nameKeys[0];
            }
        } else {
            // 如果只传递了实体别名没有属性名，视为实体本身 hr_cbs_assignorg.=.null
            if (nameKeys.length < 2 && filter.getCP().equals("=") && filter.getValue() instanceof QEmptyValue) {
                propertyname = "id";
                filter.__setProperty(propAlias + ".id");
            } else {
                propertyname = nameKeys[1];
            }
        }

        DynamicProperty dynamicProperty = dataEntityType.getProperty(propertyname);
        if (dynamicProperty == null) {
            // An unknown field stops the query with KDBizException rather than returning an empty
            // VO.
            throw new KDBizException(context.getEntityNumber() + " not exists property:" + propertyname);
        }
        if (dynamicProperty instanceof ILocaleProperty) {
            vo.mutileLang = true;
        }

        /** 处理隐私字段 */
        if (ORMConfig.PRIVACY_ENABLE.getBoolean() && PrivacyCenterServiceHelper.isEncryptField(dynamicProperty)) {
            handlePrivacyProperty(dynamicProperty, filter, context);
            // 因为handlePrivacyProperty对filter进行了修改，所以需要重新获取所有的内容
            return getNestedBasicDataPropertyVO(filter, entityName, isMainEntity, context, mainEntityTypeUtil);
        }

        vo.dataEntityProperty = dynamicProperty;
        vo.filter = filter;

        return vo;
    }

    /**
     * 通过查询条件找到该实体字段为普通基础资料字段
     * 
     * @param fullPropertyName
     * @param context
     * @return
     */
    public static Boolean isNormalBasicData(String fullPropertyName, HRComplexObjContext context) {
        // Main-entity path: 2 segments (field.attr), or 3 when prefixed by the main entity number.
        // Sub-entity path: exactly 3 (alias.field.attr). Example: "aid.number",
        // "hr_cbs_assignorg.aid.number" and "e2.company.number" all count.
        if (isMainEntityPropery(fullPropertyName, context)) {
            String[] nameKeys = fullPropertyName.split("\\.");
            String mainEntityName = context.getEntityNumber();
            int nLevel = 2;
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                nLevel = 3;
            }
            if (nameKeys.length == nLevel) {
                return true;
            } else {
                return false;
            }
        } else {
            if (getSubEntityName(fullPropertyName, context) != null) {
                String[] nameKeys = fullPropertyName.split("\\.");
                if (nameKeys.length == 3) {
                    return true;
                }
            }
            return false;

        }
    }

    /**
     * 通过查询条件找到该实体的字段为两级基础资料
     * 
     * @param fullPropertyName
     * @param context
     * @return
     */
    public static Boolean isNestedBasicData(String fullPropertyName, HRComplexObjContext context) {
        // Each shape here is exactly one segment longer than in isNormalBasicData. Main: 3, or 4
        // with the main-entity prefix. Sub: 4. The two checks therefore never both hold for one
        // path.
        if (isMainEntityPropery(fullPropertyName, context)) {
            String[] nameKeys = fullPropertyName.split("\\.");
            // hr_cbs_assignorg.aid.jobgrade.number
            // aid.jobgrade.number
            String mainEntityName = context.getEntityNumber();
            int nLevel = 3;
            if (nameKeys[0].equalsIgnoreCase(mainEntityName)) {
                nLevel = 4;
            }
            if (nameKeys.length == nLevel) {
                return true;
            } else {
                return false;
            }
        } else {
            String subEntityName = getSubEntityName(fullPropertyName, context);
            if (subEntityName != null) {
                // hr_cbs_structure.company.parent.name
                String[] nameKeys = fullPropertyName.split("\\.");
                if (nameKeys.length == 4) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 用于对二级基础资料转换为一级基础资料的filter property
     * 
     * @param firstBDName
     * @param secondBDName
     * @param entityName
     * @param filter
     * @param context
     * @param mainEntityTypeUtil
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private static NestedBasicDataPropertyVO changeFirstLvBDFromSecondLvBDEx(String firstBDName, String secondBDName,
            String entityName, QFilter filter, HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {

        // Converts in two lookups. The condition on the last attribute is first run against the
        // second-level basedata to get its ids. Then the first-level basedata is searched for rows
        // referencing those ids. Example: "e2.company.parent.number = '001'" finds parent ids {5},
        // then company ids {11,12}, giving "e2.company.id in (11,12)".
        String fullPropertyName = filter.getProperty();
        NestedBasicDataPropertyVO netstedBDVo = convertNestedBasicDataName(firstBDName, secondBDName, entityName,
                mainEntityTypeUtil);

        String attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(netstedBDVo.secondBDEntityName);

        // Only the last segment is kept as the property. The original operator and value are
        // applied directly on the second-level entity.
        QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue());
        // 查询满足条件的二级基础资料id
        Set<Object> secondIDSets = Sets.newHashSetWithExpectedSize(16);
        DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
        for (DynamicObject row : baseDataList) {
            secondIDSets.add(row.get("id"));
        }

        // convertNestedBasicDataName sets dataEntityProperty only when the first field is an
        // entry. This check therefore picks the entry case, where the second-level ids filter the
        // entry's own field directly and no first-level lookup is needed.
        if (netstedBDVo.getDataEntityProperty() instanceof EntryProp) {
            netstedBDVo.filter = new QFilter(secondBDName, "in", secondIDSets);
            netstedBDVo.mainEntityType = mainEntityTypeUtil.getMainEntityType(entityName);
            return netstedBDVo;

        }

        QFilter filterNew = changeFirstLvBDFromSecondLvBDSub(firstBDName, secondBDName, entityName, secondIDSets,
                netstedBDVo.firstBDEntityName, netstedBDVo.secondBDEntityName, context);

        // The helper prefixes only when the entity number is itself a join alias. For sub-entity
        // paths the property is therefore set again here using the real alias from the path.
        if (filterNew != null && getSubEntityName(fullPropertyName, context) != null) {
            filterNew.__setProperty(getFieldEntityAlias(fullPropertyName, context) + "." + firstBDName + ".id");
        }
        netstedBDVo.filter = filterNew;
        if (filterNew != null) {
            MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityName);
            netstedBDVo.mainEntityType = dataEntityType;
            DynamicProperty dynamicProperty = dataEntityType.getProperty(firstBDName);
            netstedBDVo.dataEntityProperty = dynamicProperty;
        }

        return netstedBDVo;
    }

    /**
     * 获取基础资料相关信息
     * 
     * @param firstBDName
     * @param secondBDName
     * @param entityName
     * @param mainEntityTypeUtil
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static NestedBasicDataPropertyVO convertNestedBasicDataName(String firstBDName, String secondBDName,
            String entityName, MainEntityTypeUtil mainEntityTypeUtil) {
        // Reads the second field from the first field's own type. For basedata this is the
        // referenced MainEntityType. For an entry it is the entry row type, and firstBDEntityName
        // then holds the entry name instead of an entity id.
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(firstBDName);
        NestedBasicDataPropertyVO vo = new NestedBasicDataPropertyVO();
        if (dynamicProperty instanceof DynamicComplexProperty) {
            DynamicComplexProperty dynamicComplexProperty = (DynamicComplexProperty)dynamicProperty;
            MainEntityType subEntityType = (MainEntityType)dynamicComplexProperty.getComplexType();
            BasedataProp firstdataProp = (BasedataProp)dynamicComplexProperty;
            String firstBDEntityName = firstdataProp.getBaseEntityId();
            vo.firstBDEntityName = firstBDEntityName;

            DynamicProperty dynamicProperty2 = subEntityType.getProperty(secondBDName);
            // If the second field is not basedata, secondBDEntityName stays null. If the first
            // field is neither basedata nor an entry, only the names are filled in.
            if (dynamicProperty2 instanceof DynamicComplexProperty) {
                DynamicComplexProperty dynamicComplexProperty2 = (DynamicComplexProperty)dynamicProperty2;
                BasedataProp basedataProp2 = (BasedataProp)dynamicComplexProperty2;
                String secondBDEntityName = basedataProp2.getBaseEntityId();
                vo.secondBDEntityName = secondBDEntityName;
            }
        } else if (dynamicProperty instanceof EntryProp) {
            EntryProp entryProp = (EntryProp)dynamicProperty;
            vo.firstBDEntityName = entryProp.getName();
            DynamicProperty property2 = entryProp.getDynamicCollectionItemPropertyType().getProperty(secondBDName);
            if (property2 instanceof DynamicComplexProperty) {
                DynamicComplexProperty dynamicComplexProperty2 = (DynamicComplexProperty)property2;
                BasedataProp basedataProp2 = (BasedataProp)dynamicComplexProperty2;
                String secondBDEntityName = basedataProp2.getBaseEntityId();
                vo.secondBDEntityName = secondBDEntityName;
            }
            vo.dataEntityProperty = dynamicProperty;
        }
        vo.entityName = entityName;
        vo.firstBDName = firstBDName;
        vo.secondBDName = secondBDName;
        return vo;
    }

    /**
     * 根据二级基础资料id查出一级基础资料id，生成一级基础资料的filter
     * 
     * @param firstBDName
     * @param secondBDName
     * @param entityName
     * @param secondIDSets
     * @param firstBDEntityName
     * @param secondBDEntityName
     * @param context
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static QFilter changeFirstLvBDFromSecondLvBDSub(String firstBDName, String secondBDName, String entityName,
            Set<Object> secondIDSets, String firstBDEntityName, String secondBDEntityName,
            HRComplexObjContext context) {

        // An empty secondIDSets is passed on as an "in" over an empty set. Example: firstBDName
        // "company" on the main entity with ids {11,12} gives "company.id in (11,12)".
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(firstBDEntityName);
        QFilter qFilter = new QFilter(secondBDName, "in", secondIDSets);
        // 查询引用了这些二级基础资料的一级基础资料id
        Set<Object> firstIDSets = Sets.newHashSetWithExpectedSize(16);
        DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
        for (DynamicObject row : baseDataList) {
            firstIDSets.add(row.get("id"));
        }

        // hr_cbs_structure.company.id 的形式
        StringBuilder fullFilterName = new StringBuilder();

        // entityName is an entity number split on dots, so the prefix is added only when that
        // number's first segment is also a join alias.
        if (getSubEntityName(entityName, context) != null) {
            fullFilterName.append(entityName).append(".");
        }
        fullFilterName.append(firstBDName).append(".id");
        QFilter firstBDFilter = null;
        if (firstIDSets.size() > 0) {
            firstBDFilter = new QFilter(fullFilterName.toString(), "in", firstIDSets);
        } else {
            // 若查不到数据, 加一个不存在的Id
            firstBDFilter = new QFilter(fullFilterName.toString(), "=", NOT_EXTID);
        }

        return firstBDFilter;
    }

    /**
     * 将普通基础资料属性的filter转换为基础资料id的filter
     */
    public static NestedBasicDataPropertyVO changeNoramlBDEx(String BasicDataName, String entityName, QFilter filter,
            HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        // Returns null when the field is not complex (basedata). A condition already on "id" (any
        // case) is passed through unchanged. Otherwise the attribute condition runs against the
        // base entity and becomes "[alias.]field.id in (ids)". Example: "e2.company.name = 'A'"
        // with ids {7} gives "e2.company.id in (7)".
        String fullPropertyName = filter.getProperty();
        NestedBasicDataPropertyVO vo = null;
        String attributeName = fullPropertyName.substring(fullPropertyName.lastIndexOf('.') + 1);

        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityName);
        DynamicProperty dynamicProperty = dataEntityType.getProperty(BasicDataName);
        if (dynamicProperty instanceof DynamicComplexProperty) {
            vo = new NestedBasicDataPropertyVO();
            if (attributeName.equalsIgnoreCase("id")) {
                vo.filter = filter;
                vo.mainEntityType = dataEntityType;
                vo.dataEntityProperty = dynamicProperty;
                return vo;
            }

            BasedataProp firstdataProp = (BasedataProp)dynamicProperty;
            String BasicDataEntityName = firstdataProp.getBaseEntityId();

            // The key type decides how ids are read: String keys go through getString, any other
            // key type through getLong. The same choice picks the literals used below.
            ISimpleProperty primaryKey = mainEntityTypeUtil.getMainEntityType(BasicDataEntityName).getPrimaryKey();
            String pkType = "bigint";
            if (primaryKey.getPropertyType() == String.class) {
                pkType = "string";
            }
            QFilter qFilter = new QFilter(attributeName, filter.getCP(), filter.getValue());
            Set<Object> basicDataIDSets = Sets.newHashSetWithExpectedSize(16);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BasicDataEntityName);
            DynamicObjectCollection baseDataList = serviceHelper.queryOriginalCollection("id", new QFilter[] {qFilter});
            for (DynamicObject row : baseDataList) {
                if (HRStringUtils.equals(pkType, "string")) {
                    basicDataIDSets.add(row.getString("id"));
                } else {
                    basicDataIDSets.add(row.getLong("id"));
                }
            }

            // 处理空值的情况
            if (filter.getCP().equalsIgnoreCase("<>")) {
                if (HRStringUtils.equals(pkType, "string")) {
                    basicDataIDSets.add(" ");
                } else {
                    basicDataIDSets.add(0L);
                }
            }

            // hrobjid1.bp1.id 的形式
            StringBuilder fullFilterName = new StringBuilder();

            // Only sub-entity paths get the alias prefix. A main path loses any main-entity
            // prefix, so "hr_x.aid.number" on main entity "hr_x" gives "aid.id".
            if (getSubEntityName(fullPropertyName, context) != null) {
                fullFilterName.append(getFieldEntityAlias(fullPropertyName, context)).append(".");
            }
            fullFilterName.append(BasicDataName).append(".id");
            QFilter firstBDFilter = null;
            if (basicDataIDSets.size() > 0) {
                firstBDFilter = new QFilter(fullFilterName.toString(), "in", basicDataIDSets);
            } else {
                // 若查不到数据, 加一个不存在的Id
                Object value;

                if (HRStringUtils.equals(pkType, "string")) {
                    value = "'-1'";
                } else {
                    value = -1L;
                }
                // When nothing matched, "is null" compares the key with "" or 0L. Every other
                // operator compares with "'-1'" or -1L.
                if (filter.getCP().equalsIgnoreCase("is null")) {
                    if (HRStringUtils.equals(pkType, "string")) {
                        value = "";
                    } else {
                        value = 0L;
                    }
                }
                firstBDFilter = new QFilter(fullFilterName.toString(), "=", value);
            }
            vo.filter = firstBDFilter;
            vo.mainEntityType = dataEntityType;
            vo.dataEntityProperty = dynamicProperty;
        }
        return vo;
    }

    /**
     * 隐私字段的filter处理
     * 
     * @param prop
     */
    @ExcludeFromJacocoGeneratedReport
    public static void handlePrivacyProperty(DynamicProperty prop, QFilter filter, HRComplexObjContext context) {
        // The encrypted field's parent is cast to BasedataEntityType. A null parent leaves the
        // filter untouched.
        BasedataEntityType parent = (BasedataEntityType)prop.getParent();
        if (parent == null) {
            return;
        }
        String privacyEntityName = parent.getName();
        // The filter's full property, operator and value are run against the parent entity to
        // collect the ids of matching rows.
        QFilter privacyQfilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
        // 隐私字段属于基础资料，先按条件查出基础资料id

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(privacyEntityName);
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray("id", privacyQfilter.toArray());

        Set<Object> ids =
            Arrays.stream(dynamicObjects).map(dyo -> {
                return dyo.get("id");
            }).collect(Collectors.toSet());
        boolean isMainEntity = false;
        String entityName = getSubEntityName(filter.getProperty(), context);
        // 这里子实体用id,主实体用property
        if (entityName == null) {
            isMainEntity = true;
        }
        String property = filter.getProperty();
        // Main "phone" gives "id". Main "aid.phone" gives "aid", meaning the reference field
        // itself. Sub "e2.phone" gives "e2.id". The value becomes the collected id set.
        int dotIndex = property.lastIndexOf(".");
        String idProperty;
        if (dotIndex == -1) {
            idProperty = "id";
        } else {
            idProperty = property.substring(0, dotIndex);
        }
        if (dotIndex >= 0 && !isMainEntity) {
            idProperty = idProperty + ".id";
        }
        filter.__setProperty(idProperty);
        // "=" and "in" become "in", and so do "!=" and "not in", because the ids already match the
        // negated condition. Every other operator falls back to "in" on the matching ids.
        if (filter.getCP().equalsIgnoreCase("=") || filter.getCP().equalsIgnoreCase("in")) {
            filter.__setCP("in");
        } else if (filter.getCP().equalsIgnoreCase("!=") || filter.getCP().equalsIgnoreCase("not in")) {
            filter.__setCP("in");
        } else {
            filter.__setCP("in");
        }
        filter.__setValue(ids);

    }

    /**
     * Renders one filter as SQL text. When recursive is true, it also renders its chained nests.
     */
    @ExcludeFromJacocoGeneratedReport
    public static String toQFilterString(QFilter qFilter, boolean recursive, boolean bTmpTable,
        Map<String, PKTempTable> tmpTableMap, KSqlParser kSqlParser, int tmpTableThresh) {
        StringBuilder s = new StringBuilder(128);
        String property = qFilter.getProperty();
        Object value = qFilter.getValue();
        String cp = qFilter.getCP();
        // 处理ksql试算表特别情况 勾稽公式里面有：aid!y这种，即分期查询
        if (property.contains("!")) {
            // hr_cbs_assignorg_text.aid!m
            String[] propAliaSplit = property.split("!");
            property = KSqlFuncUtil.substitutionFunc(propAliaSplit[0], SplitDateTypeEnum.getEnum(propAliaSplit[1]));
        }
        // Nests are read up front but used only when recursive is true. Otherwise the chain is
        // silently left out of the text.
        List<QFilter.QFilterNest> nests = qFilter.getNests(false);

        if (cp.equalsIgnoreCase(hrEmptyDecimal)) {
            s.append("(");
            s.append(property).append(' ').append("is null").append(" or ").append(property).append(' ').append("= 0");
            s.append(")");
        } else if (cp.equalsIgnoreCase(hrEmptyText)) {
            s.append("(");
            s.append(property).append(' ').append("is null").append(" or ").append(property).append(' ').append("=' '");
            if (!XDBConfig.get().isSpaceAsEmptyString()) {
                s.append(" or ").append(property).append(' ').append("=''");// 空格不视为空串时，还需判断空串
            }
            s.append(")");
        } else if (cp.equalsIgnoreCase("is null") || cp.equalsIgnoreCase("is not null")) {
            // Null checks carry no value, so the filter's value is not written.
            s.append(property).append(' ').append(cp);
            // 去掉值
        } else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
            /*
             * 值个数达到阈值时使用临时表；超过临时表字符串长度的值直接拼接在in条件中。
             */
            StringBuilder inSql = new StringBuilder();
            DBRoute route = kSqlParser.getDBRoute();
            // A temporary table is used only when bTmpTable is set, the value count reaches
            // tmpTableThresh, and the first value is a String, Integer or Long. Only that first
            // value's type is checked.
            Object[] params = QFilterUtilHR.getWithoutDuplicateInValues(value);
            // PKTempTable 不支持Date
            if (params != null && bTmpTable && params.length >= tmpTableThresh && (params[0] instanceof String
                || params[0] instanceof Integer || params[0] instanceof Long)) {
                Object param1 = params[0];
                if (param1 instanceof String) {
                    // 处理日期
                    Date date = null;
                    // Only the first value is tried as a date. A parse failure just leaves date
                    // null, and the resulting flag is passed to createTmpTableAndSQL.
                    try {
                        date = HRDateTimeUtils.parseDate(param1.toString());
                    } catch (Exception ignored) {

                    }
                    int bigStringLength = PKTempTableConfig.getBigStringLength();
                    // Strings longer than the temp table's big-string length are written inline.
                    // The remaining values go to the temporary table, and the two parts are
                    // OR-joined inside parentheses.
                    Set<Object> tooLongValSet = Arrays.stream(params).filter(Objects::nonNull).map(param -> (String)param)
                        .filter(param -> param.length() > bigStringLength).collect(Collectors.toSet());
                    if (tooLongValSet.size() > 0) {
                        inSql.append(" ( ").append(property).append(' ').append(cp);
                        inSql.append(" (").append(QFilterUtilHR.parametertoString(tooLongValSet)).append(")");
                        final Object[] otherVals =
                            Arrays.stream(params).filter(param -> !tooLongValSet.contains(param)).toArray();
                        if (otherVals.length > 0) {
                            inSql.append(" OR ").append(property).append(' ').append(cp);
                            String tmpTableName = QFilterUtilHR.createTmpTableAndSQL(route, otherVals, tmpTableMap, date != null);
                            inSql.append(tmpTableName);
                        }
                        inSql.append(" ) ");
                    } else {
                        // 生成临时表
                        String tmpTableName = QFilterUtilHR.createTmpTableAndSQL(route, params, tmpTableMap, date != null);
                        inSql.append(property).append(' ').append(cp);
                        inSql.append(tmpTableName);
                    }
                } else {
                    // 生成临时表
                    String tmpTableName = QFilterUtilHR.createTmpTableAndSQL(route, params, tmpTableMap);
                    inSql.append(property).append(' ').append(cp);
                    inSql.append(tmpTableName);
                }
            } else {
                // Below the threshold or for other value types, the original value (not params) is
                // written inline as a parenthesised list.
                inSql.append(property).append(' ').append(cp);
                inSql.append(" (").append(QFilterUtilHR.parametertoString(value)).append(')');
            }
            s.append(inSql);
        } else {
            s.append(property).append(' ').append(cp);
            s.append(' ').append(QFilterUtilHR.parametertoString(value));
        }

        if (recursive) {
            for (QFilter.QFilterNest nest : nests) {
                // Each nest wraps everything built so far. For base "a = 1" with nests [and b = 2,
                // or c = 3], the first pass gives "(a = 1 and b = 2)" and the second "((a = 1 and
                // b = 2) or c = 3)". Each nested filter is rendered with its own chain through the
                // recursive call.
                s.insert(0, '(');
                if (nest.isAnd()) {
                    s.append(' ').append("and").append(' ');
                } else {
                    s.append(' ').append("or").append(' ');
                }
                s.append(toQFilterString(nest.getFilter(), true, bTmpTable, tmpTableMap, kSqlParser, tmpTableThresh));
                s.append(')');
            }
        }
        return s.toString();
    }

}
