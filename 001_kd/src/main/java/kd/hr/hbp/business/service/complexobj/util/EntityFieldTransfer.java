/*
 * Turns the display, filter, sort and primary-key fields of a complex object query into
 * EntityFieldInfo records. Each record says which table, column and key an alias resolves to, and
 * which storage applies: entry, sub-entry, multi-language, split table or privacy. transfer drives
 * the work: it walks display fields, then filter fields, then sort fields, then primary keys, and
 * resolves each through getEntityFieldInfo. getEntityFieldInfo picks the main or related entity
 * and hands off to parseProp, which recurses through setMulOrGroupProp into entry types. The
 * instance keeps transCacheSet, pkDataTypeMap and the lazily fetched sort table names across these
 * calls, and it fills the caller's tablePk map as it goes.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.ExtendSortService;
import kd.hr.hbp.business.service.complexobj.enums.ReportSortTypeEnum;
import kd.hr.hbp.business.service.complexobj.ksql.KSqlParser;
import kd.hr.hbp.business.service.complexobj.model.CustomSortInfo;
import kd.hr.hbp.business.service.complexobj.model.EntityFieldInfo;
import kd.hr.hbp.business.service.complexobj.model.FieldStoreInfo;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.report.SplitDateTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryKSqlUtil;

public class EntityFieldTransfer {
    private final HRComplexObjContext complexObjCont;
    private final KSqlParser kSqlParser;
    /**
     * Sort settings keyed by field alias, built from the parser's context; when two entries share
     * an alias the first one wins.
     */
    private final Map<String, SortFieldInfo> sortFieldInfoMap;
    /**
     * Aliases flagged as SQL sort; parseProp gives these store info through genFieldStoreInfo.
     */
    private final Set<String> sortFieldAliasSet;
    /**
     * Aliases flagged as custom sort; parseProp gives these a CustomSortInfo built from report and
     * field ids.
     */
    private final Set<String> customSortFieldAliasSet;
    private final ExtendSortService extendSortService;

    /**
     * Primary-key aliases mapped to their data type. transfer fills it for the main and related
     * entities, and setMulOrGroupProp adds entry ids; at the end of transfer it supplies any key
     * not yet loaded.
     */
    private final Map<String, DataTypeEnum> pkDataTypeMap = new HashMap<>(16);

    /**
     * Aliases already turned into EntityFieldInfo; it lives as long as the instance, so a second
     * transfer call skips aliases handled by the first.
     */
    private final Set<String> transCacheSet = new HashSet<>(16);
    /**
     * Cached sort table names, fetched on first use by the two getters at the end.
     */
    private String customSortTable;
    private String commonSortTable;


    /**
     * Sort information is read from the parser's own context, not from the complexObjCont
     * argument, which supplies only display fields, join relations and the entity number.
     */
    public EntityFieldTransfer(KSqlParser kSqlParser, HRComplexObjContext complexObjCont) {
        this.kSqlParser = kSqlParser;
        List<SortFieldInfo> sortFieldInfoList = kSqlParser.getComplexObjCont().getSortFieldInfoList();
        this.sortFieldInfoMap = sortFieldInfoList.stream().collect(Collectors.toMap(SortFieldInfo::getFieldAlias, Function.identity(), (x, y) -> x));

        this.sortFieldAliasSet = sortFieldInfoList.stream().filter(SortFieldInfo::isSqlSort).map(SortFieldInfo::getFieldAlias).collect(Collectors.toSet());
        this.customSortFieldAliasSet = sortFieldInfoList.stream().filter(SortFieldInfo::isCustomSort).map(SortFieldInfo::getFieldAlias).collect(Collectors.toSet());
        this.extendSortService = new ExtendSortService();
        this.complexObjCont = complexObjCont;
    }


    /**
     * Returns one EntityFieldInfo per distinct alias in this order: display fields, filter fields,
     * sort fields, then missing primary keys. tablePk receives table-to-key-column pairs;
     * extraFieldAliasSet receives aliases loaded only for sorting or as keys.
     */
    public List<EntityFieldInfo> transfer(Map<String, String> tablePk, Set<String> extraFieldAliasSet,
                                          Set<String> filterFieldSet) {
        // 显示字段
        List<HRComplexObjFieldInfo> fieldInfoList = complexObjCont.getComplexObjFieldInfoList()
                .stream()
                .filter(fi -> "1".equals(fi.getFieldType()))
                .collect(Collectors.toList());

        // Maps related entity alias to entity number; Collectors.toMap has no merge function here,
        // so a duplicate alias throws IllegalStateException.
        Map<String, String> relEntityMap = complexObjCont.getJoinRelationList()
                .stream()
                .collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));

        List<EntityFieldInfo> entityFieldInfoList = new ArrayList<>(fieldInfoList.size());
        String entityNumber = complexObjCont.getEntityNumber();
        MainEntityType mainEntityType = this.kSqlParser.entityTypeUtil.getMainEntityType(entityNumber);


        // Hands the report and field ids of every custom sort field to the sort service in one
        // call, before any field is parsed.
        preLoadCustomConf();

        for (HRComplexObjFieldInfo fieldInfo : fieldInfoList) {
            String fieldAlias = fieldInfo.getAlias();
            // Skips aliases seen before, so an alias listed twice yields one record.
            if (transCacheSet.contains(fieldAlias)) {
                continue;
            }
            transCacheSet.add(fieldAlias);
            EntityFieldInfo entityFieldInfo = getEntityFieldInfo(tablePk, relEntityMap, entityNumber, mainEntityType, fieldInfo);
            entityFieldInfoList.add(entityFieldInfo);
        }

        // 用作接口过滤字段值过滤
        // 相同字段不在进行翻译
        Iterator<String> iterator = filterFieldSet.iterator();
        while (iterator.hasNext()) {
            String fieldAlias = iterator.next();
            if (transCacheSet.contains(fieldAlias)) {
                // Drops already translated aliases from the caller's set, so afterwards it holds
                // only aliases this call added as filter fields.
                iterator.remove();
                continue;
            }
            transCacheSet.add(fieldAlias);
            // Filter fields are typed as STRING and get no sort metadata, since parseSortField is
            // false.
            EntityFieldInfo entityFieldInfo = getEntityFieldInfo(tablePk, relEntityMap, entityNumber, mainEntityType, fieldAlias, DataTypeEnum.STRING, false);
            entityFieldInfoList.add(entityFieldInfo);
        }

        List<SortFieldInfo> sortFieldInfoList = this.kSqlParser.getComplexObjCont().getSortFieldInfoList();
        // 获取排序字段
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            String fieldAlias = sortFieldInfo.getFieldAlias();
            if (transCacheSet.contains(fieldAlias)) {
                continue;
            }
            transCacheSet.add(fieldAlias);
            // Sort fields that were not display or filter fields are loaded without sort metadata
            // of their own and are reported back as extra fields.
            EntityFieldInfo entityFieldInfo = getEntityFieldInfo(tablePk, relEntityMap, entityNumber, mainEntityType, fieldAlias, sortFieldInfo.getDataType(), false);
            entityFieldInfoList.add(entityFieldInfo);
            extraFieldAliasSet.add(fieldAlias);
        }
        // 获取主实体主键
        ISimpleProperty primaryKey = mainEntityType.getPrimaryKey();
        // The key type is LONG unless the primary key's Java type name equals java.lang.String,
        // compared ignoring case.
        DataTypeEnum pkDataType = DataTypeEnum.LONG;
        if ("java.lang.String".equalsIgnoreCase(primaryKey.getPropertyType().getName())) {
            pkDataType = DataTypeEnum.STRING;
        }
        this.pkDataTypeMap.put(primaryKey.getName(), pkDataType);
        for (Map.Entry<String, String> entry : relEntityMap.entrySet()) {
            String entityAlias = entry.getKey();
            String relEntityNumber = entry.getValue();
            MainEntityType relEntityType = this.kSqlParser.entityTypeUtil.getMainEntityType(relEntityNumber);
            ISimpleProperty relEntityTypePrimaryKey = relEntityType.getPrimaryKey();
            pkDataType = DataTypeEnum.LONG;
            if ("java.lang.String".equalsIgnoreCase(relEntityTypePrimaryKey.getPropertyType().getName())) {
                pkDataType = DataTypeEnum.STRING;
            }
            // Related keys are stored as relationAlias.pkName, the same prefix form used by
            // related field aliases; for example relation dept with key id gives dept.id.
            this.pkDataTypeMap.put(entityAlias + "." + relEntityTypePrimaryKey.getName(), pkDataType);
        }
        // A key that was already a display, filter or sort field is not added a second time.
        Set<String> loadAliasSet = entityFieldInfoList.stream().map(EntityFieldInfo::getAlias).collect(Collectors.toSet());
        // 加载pk
        for (Map.Entry<String, DataTypeEnum> entry : pkDataTypeMap.entrySet()) {
            if (!loadAliasSet.contains(entry.getKey())) {
                EntityFieldInfo entityFieldInfo = getEntityFieldInfo(tablePk, relEntityMap, entityNumber, mainEntityType, entry.getKey(), entry.getValue(), false);
                loadAliasSet.add(entry.getKey());
                entityFieldInfoList.add(entityFieldInfo);
                extraFieldAliasSet.add(entry.getKey());
            }
        }

        return entityFieldInfoList;
    }


    /**
     * 自定义排序预加载 ,预热拿到相关结果
     */
    private void preLoadCustomConf() {
        // There is nothing to preload when no field uses a custom sort.
        if (this.customSortFieldAliasSet.isEmpty()) {
            return;
        }
        Set<Long> rptPks = new HashSet<>(16);
        Set<Long> rptFieldPks = new HashSet<>(16);
        for (String customFieldAlias : this.customSortFieldAliasSet) {
            // The lookup never misses, because the alias set and the map were built from the same
            // list.
            SortFieldInfo sortFieldInfo = sortFieldInfoMap.get(customFieldAlias);
            rptPks.add(sortFieldInfo.getReportId());
            rptFieldPks.add(sortFieldInfo.getFieldId());
        }

        extendSortService.initAllPK4Cache(rptPks, rptFieldPks);
    }

    /**
     * Display-field form: takes the alias and data type from the field info and turns sort parsing
     * on.
     */
    private EntityFieldInfo getEntityFieldInfo(Map<String, String> tablePk, Map<String, String> relEntityMap,
                                               String entityNumber, MainEntityType mainEntityType, HRComplexObjFieldInfo fieldInfo) {
        return getEntityFieldInfo(tablePk, relEntityMap, entityNumber,
                mainEntityType, fieldInfo.getAlias(), fieldInfo.getDataType(), true);
    }

    /**
     * Builds the record for one alias. The stored alias keeps any date split suffix; the stripped
     * alias is what gets looked up in the entity and in the sort sets.
     */
    private EntityFieldInfo getEntityFieldInfo(Map<String, String> tablePk, Map<String, String> relEntityMap,
                                               String entityNumber, MainEntityType mainEntityType,
                                               String fieldAlias, DataTypeEnum dataType, boolean parseSortField) {
        EntityFieldInfo entityFieldInfo = new EntityFieldInfo();
        entityFieldInfo.setAlias(fieldAlias);
        entityFieldInfo.setDataType(dataType);

        // An alias of the form field!type names a date split. The suffix is dropped only when
        // SplitDateTypeEnum recognises it; otherwise the whole alias is used as is.
        if (fieldAlias.contains("!")) {
            String[] fieldAliasSplit = fieldAlias.split("!");
            SplitDateTypeEnum splitDateTypeEnum = SplitDateTypeEnum.getEnum(fieldAliasSplit[1]);
            if (splitDateTypeEnum != null) {
                fieldAlias = fieldAliasSplit[0];
                entityFieldInfo.setSplitDateType(splitDateTypeEnum);
            }
        }

        // 获取属性关联的实体
        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
        // An empty result means the alias belongs to the main entity.
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            // 属性不是关联实体，当前实体主表
            if (fieldAlias.startsWith(entityNumber + ".")) {
                // The main entity prefix is optional; with entity number emp, both emp.name and
                // name resolve to property name.
                fieldAlias = fieldAlias.replaceFirst(entityNumber + "\\.", "");
            }
            entityFieldInfo.setFieldEntityNumber(entityNumber);
            entityFieldInfo.setFieldEntityAlias(entityNumber);
            // For the main entity, the alias passed on has lost its entity prefix, so the sort-set
            // lookups in parseProp use the short form; the prefix is empty.
            parseProp(mainEntityType, fieldAlias, fieldAlias, entityFieldInfo, "", tablePk, parseSortField);
        } else {
            entityFieldInfo.setFieldEntityNumber(relEntityNumber);
            MainEntityType joinEntityType = this.kSqlParser.entityTypeUtil.getMainEntityType(relEntityNumber);
            // The first dotted segment is the relation alias: dept.name gives alias dept, real
            // field name and prefix dept. with its dot.
            String[] fieldAliasArr = fieldAlias.split("\\.");
            String relEntityAlias = fieldAliasArr[0];
            entityFieldInfo.setFieldEntityAlias(relEntityAlias);
            String fieldPrex = relEntityAlias + ".";
            String realField = fieldAlias.replaceFirst(relEntityAlias + "\\.", "");
            parseProp(joinEntityType, fieldAlias, realField, entityFieldInfo, fieldPrex, tablePk, parseSortField);
        }
        return entityFieldInfo;
    }

    /**
     * 解析属性
     */
    private void parseProp(DynamicObjectType dynamicObjectType, String fieldAlias, String originField,
                           EntityFieldInfo entityFieldInfo, String fieldPrex, Map<String, String> tablePk, boolean parseSortField) {
        // Tries the full dotted path first, then falls back to the first segment, so dept.name
        // resolves to the base data property dept. If neither exists, the record keeps only the
        // alias, data type and entity set earlier.
        String[] fieldAliasArr = originField.split("\\.");
        DynamicProperty property = dynamicObjectType.getProperty(originField);
        if (property == null) {
            property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        }
        if (property == null) {
            return;
        }

        // Table and key come from the type passed in. When setMulOrGroupProp calls this for an
        // entry type, they overwrite the outer values with the entry table and its key.
        String mainTable = dynamicObjectType.getAlias();
        String mainTablePk = dynamicObjectType.getPrimaryKey().getAlias();
        String prefixNoDot = fieldPrex;
        if (fieldPrex.endsWith(".")) {
            prefixNoDot = fieldPrex.substring(0, fieldPrex.length() - 1);
        }
        // The prefix is passed without its trailing dot, so dept. becomes dept.
        String convertFieldAlias = QueryKSqlUtil.convertFieldAlias(dynamicObjectType, prefixNoDot, originField);
        entityFieldInfo.setDbField(property.getAlias());
        entityFieldInfo.setConvertField(convertFieldAlias);
        entityFieldInfo.setOriginField(originField);
        entityFieldInfo.setTable(mainTable);
        entityFieldInfo.setPkDbField(mainTablePk);
        entityFieldInfo.setPkField(dynamicObjectType.getPrimaryKey().getName());
        // Records each table touched, keyed by table name, with its key column.
        tablePk.put(mainTable, mainTablePk);
        // Only simple properties are checked with the privacy center for encryption.
        if (property instanceof ISimpleProperty && PrivacyCenterServiceHelper.isEncryptField(property)) {
            entityFieldInfo.setPrivacyField(true);
        }
        // An alias in both sort sets gets only SQL sort handling.
        if (parseSortField) {
            if (this.sortFieldAliasSet.contains(fieldAlias)) {
                genFieldStoreInfo(property, originField, fieldAlias, entityFieldInfo);
            } else if (this.customSortFieldAliasSet.contains(fieldAlias)) {
                entityFieldInfo.setCustomSortInfo(genFieldCustomSort(fieldAlias));
            }
        }
        // Runs for every resolved property; for entries it recurses back into this method with the
        // entry type.
        setMulOrGroupProp(property, fieldAlias, entityFieldInfo, mainTable, fieldPrex, tablePk, parseSortField);
    }

    /**
     * 生成客户化信息
     */
    private CustomSortInfo genFieldCustomSort(String fieldAlias) {
        // Combines the sort field's value type and sequence with the custom sort key from the
        // service and the custom sort table for the current database route; the table lookup
        // throws KDBizException when the app has none.
        CustomSortInfo customSortInfo = new CustomSortInfo();
        SortFieldInfo sortFieldInfo = sortFieldInfoMap.get(fieldAlias);
        customSortInfo.setValueType(sortFieldInfo.getValueType());
        Long customSortPk = extendSortService.getCustomSortPk(sortFieldInfo.getReportId(), sortFieldInfo.getFieldId());
        customSortInfo.setCustomSortPk(customSortPk);
        customSortInfo.setSeq(sortFieldInfo.getSeq());
        customSortInfo.setDbRouteKey(kSqlParser.getDBRoute().getRouteKey());
        customSortInfo.setSortTable(getCustomSortTable());
        return customSortInfo;
    }

    /**
     * 生成通用配置的客户化信息
     */
    private CustomSortInfo genFieldExtSort(String fieldAlias, String valueType, Long extSortPk) {
        // Works like genFieldCustomSort, but the key and value type come from the caller and the
        // table is the common sort table. The alias is in sortFieldInfoMap because this is reached
        // only for SQL sort aliases.
        SortFieldInfo sortFieldInfo = sortFieldInfoMap.get(fieldAlias);
        CustomSortInfo commonSortInfo = new CustomSortInfo();
        commonSortInfo.setValueType(valueType);
        commonSortInfo.setCustomSortPk(extSortPk);
        commonSortInfo.setSeq(sortFieldInfo.getSeq());
        commonSortInfo.setDbRouteKey(kSqlParser.getDBRoute().getRouteKey());
        commonSortInfo.setSortTable(getCommonSortTable());
        return commonSortInfo;
    }

    /**
     * 生成排序字段缓存信息
     */
    private FieldStoreInfo genFieldStoreInfo(DynamicProperty property, String originField,
                                             String fieldAlias, EntityFieldInfo entityFieldInfo) {
        // Returns null unless the property is base data on the parser's database route. Only the
        // top-level call, which passes a non-null record, attaches store info or sets custom sort
        // info.
        FieldStoreInfo fieldStoreInfo = null;
        String[] fieldAliasArr = originField.split("\\.");
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            DynamicObjectType complexPropertyType = basedataProp.getDynamicComplexPropertyType();
            String dbRouteKey = complexPropertyType.getDBRouteKey();
            String routeKey = this.kSqlParser.getDBRoute().getRouteKey();
            // 基础资料跟主实体在同一路由库
            if (routeKey.equals(dbRouteKey)) {
                String bdTable = complexPropertyType.getAlias();
                String bdTablePk = complexPropertyType.getPrimaryKey().getAlias();
                fieldStoreInfo = new FieldStoreInfo(bdTable, bdTablePk, basedataProp.getAlias());
                fieldStoreInfo.setFieldAlias(fieldAlias);
                // With three segments, for example dept.org.name, it recurses on property org of
                // the base data type with path org.name and no record, then chains the result as
                // the reference; if org is not base data on this route, the reference is null.
                if (fieldAliasArr.length == 3) {
                    // 暂时只支持二级基础资料
                    DynamicProperty secondBdProp = complexPropertyType.getProperty(fieldAliasArr[1]);
                    fieldStoreInfo.setReference(genFieldStoreInfo(secondBdProp, originField.replaceFirst(fieldAliasArr[0] + "\\.", ""), fieldAlias, null));
                } else if (fieldAliasArr.length == 2) {
                    // 基础资料主表字段
                    DynamicProperty ultimateProp = complexPropertyType.getProperty(fieldAliasArr[1]);
                    // With two segments, for example dept.name, the final column is the alias of
                    // name in the base data table.
                    fieldStoreInfo.setRealDbField(ultimateProp.getAlias());
                    //如果是多语基础资料
                    if (ultimateProp instanceof MuliLangTextProp) {
                        // Multi-language values sit in the same table name plus _L, with the same
                        // key and store field, so a copy flagged multilingual is chained as the
                        // reference.
                        FieldStoreInfo mulField = new FieldStoreInfo(fieldStoreInfo.getTable() + "_L",
                                fieldStoreInfo.getTablePk(), fieldStoreInfo.getStoreField());
                        mulField.setMultilingual(true);
                        mulField.setFieldAlias(fieldStoreInfo.getFieldAlias());
                        mulField.setRealDbField(fieldStoreInfo.getRealDbField());
                        fieldStoreInfo.setReference(mulField);
                    }
                }
            } else {
                // 基础资料跟主实体不在同一路由库
                if (entityFieldInfo != null) {
                    if (fieldAliasArr.length == 3) {
                        // 暂时不支持多级字段排序
                    } else if (fieldAliasArr.length == 2) {
                        // 基础资料主表字段
                        DynamicProperty ultimateProp = complexPropertyType.getProperty(fieldAliasArr[1]);
                        Long customSortPk;
                        // The current request language is passed for multi-language properties and
                        // null otherwise.
                        if (ultimateProp instanceof MuliLangTextProp) {
                            customSortPk = extendSortService.getCommonSortPk(
                                    complexPropertyType.getName(), ultimateProp.getName(), RequestContext.get().getLang().toString());
                        } else {
                            customSortPk = extendSortService.getCommonSortPk(complexPropertyType.getName(), ultimateProp.getName(), null);
                        }

                        // The value type follows the base data primary key: long when its type
                        // name is long, otherwise string.
                        CustomSortInfo customSortInfo = genFieldExtSort(fieldAlias,
                                getValueType(complexPropertyType.getPrimaryKey().getPropertyType().getTypeName()), customSortPk);
                        entityFieldInfo.setCustomSortInfo(customSortInfo);
                    }
                }
            }
        } else if (property instanceof ComboProp) {
            if (entityFieldInfo != null) {
                // Combo values are keyed by the owning entity name, the property name and the
                // current language, and are always sorted as strings.
                Long customSortPk = extendSortService.getCommonSortPk(property.getParent().getName(),
                        property.getName(), RequestContext.get().getLang().toString());
                CustomSortInfo customSortInfo = genFieldExtSort(fieldAlias, "string", customSortPk);
                entityFieldInfo.setCustomSortInfo(customSortInfo);
            }
        }

        // Nested calls pass a null record and only return their result so the caller can chain it.
        if (entityFieldInfo != null && fieldStoreInfo != null) {
            entityFieldInfo.setFieldStoreInfo(fieldStoreInfo);
        }

        return fieldStoreInfo;
    }

    private String getValueType(String type){
        return "long".equals(type) ? "long" : "string";
    }

    /**
     * 设置单据体、多语或分表字段
     */
    private void setMulOrGroupProp(DynamicProperty property, String fieldAlias, EntityFieldInfo entityFieldInfo, String mainTable,
                                   String fieldPrex, Map<String, String> tablePk, boolean parseSortField) {
        if (Objects.isNull(entityFieldInfo)) {
            return;
        }

        // Entry field: the first segment names the entry property. For example, entryentity.qty
        // gives entityAlias entryentity., remaining path qty, and the entry type's alias as the
        // table.
        if (property instanceof EntryProp) {
            entityFieldInfo.setEntryField(true);
            String originField = entityFieldInfo.getOriginField();
            String[] split = originField.split("\\.");
            String entityAlias = split[0] + ".";
            // 单据体表
            DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            String entryTable = entryProp.getAlias();
            originField = originField.replaceFirst(split[0] + "\\.", "");
            entityFieldInfo.setTable(entryTable);
            // Registers the entry table with the parser under the field's entity alias.
            kSqlParser.addUnIgnoreTable(entityFieldInfo.getFieldEntityAlias(), entryTable);
            tablePk.put(entryTable, entryProp.getPrimaryKey().getAlias());
            if (split.length >= 2) {
                DynamicProperty tempProp = entryProp.getProperty(split[1]);
                // When the second segment is a sub-entry, the field moves one level deeper. It is
                // flagged sub-entry instead of entry, the parent entry table and key are recorded,
                // and the alias prefix grows to entry.subentry.
                if (tempProp instanceof SubEntryProp) {
                    // 单据子分录
                    String subEntryAlias = split[1] + ".";
                    entryProp = ((SubEntryProp) tempProp).getDynamicCollectionItemPropertyType();
                    kSqlParser.addUnIgnoreTable(entityFieldInfo.getFieldEntityAlias(), entryProp.getAlias());
                    originField = originField.replaceFirst(split[1] + "\\.", "");
                    entityFieldInfo.setEntryField(false);
                    entityFieldInfo.setSubEntryField(true);
                    entityFieldInfo.setSubEntryParentTb(entryProp.getParent().getAlias());
                    entityFieldInfo.setSubEntryParentTbPk(entryProp.getParent().getPrimaryKey().getAlias());
                    entityAlias = entityAlias + subEntryAlias;

                }
            }

            // The prefix now covers the relation alias and the entry path: entryentity. for the
            // main entity, or rel.entryentity. for relation rel.
            fieldPrex = fieldPrex + entityAlias;
            // id 的数据类型默认是long

            String alias = fieldPrex + "id";

            // Registers the entry row id as a LONG key, so transfer later loads it as an extra
            // field if it is not already present.
            this.pkDataTypeMap.put(alias, DataTypeEnum.LONG);
            // The recursion resolves the remaining path against the entry type. It replaces table,
            // column and key with entry-level values and applies multi-language or split-table
            // handling at that level.
            parseProp(entryProp, fieldAlias, originField, entityFieldInfo, fieldPrex, tablePk, parseSortField);
            // Runs after the recursion has set the bare key name, and prefixes it with the entry
            // path, for example entryentity. followed by the key name.
            entityFieldInfo.setPkField(entityAlias + entityFieldInfo.getPkField());
        } else if (property instanceof MuliLangTextProp) {
            // 多语言字段
            entityFieldInfo.setMultiLangField(true);
            entityFieldInfo.setTable(mainTable);
            // Multi-language text sits in the owning table plus _L; for an entry, that is the
            // entry table.
            entityFieldInfo.setMultiLanguageTb(mainTable + "_L");
        } else {
            // 分表字段
            String tableGroup = property.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                entityFieldInfo.setSplitField(true);
                entityFieldInfo.setTable(mainTable + "_" + tableGroup);
            }
        }

    }

    /**
     * 获取客户化分库排序表
     * 自定义
     */
    private String getCustomSortTable() {
        // Fetched once per instance for the app and route, then cached; an empty result throws
        // KDBizException, so no custom sort proceeds without a table.
        if (HRStringUtils.isEmpty(customSortTable)) {

            customSortTable = extendSortService.getBizSortTableByDbRouteKey(
                    this.kSqlParser.getMainEntityAppNumber(), this.kSqlParser.getDBRoute().getRouteKey(),
                    ReportSortTypeEnum.SELF_SORT.getSortType()
            );
            if (HRStringUtils.isEmpty(customSortTable)) {
                throw new KDBizException(ResManager.loadKDString("当前应用不支持自定义排序", "EntityFieldTransfer_0", "hrmp-hbp-business", new Object[0]));
            }
        }
        return customSortTable;
    }

    /**
     * 获取客户化分库排序表
     * 通用配置
     */
    public String getCommonSortTable() {
        // Same caching as getCustomSortTable, but for the common sort type; a failed lookup is not
        // cached and throws again on each call.
        if (HRStringUtils.isEmpty(commonSortTable)) {

            commonSortTable = extendSortService.getBizSortTableByDbRouteKey(
                    this.kSqlParser.getMainEntityAppNumber(), this.kSqlParser.getDBRoute().getRouteKey(),
                    ReportSortTypeEnum.COMMON_SORT.getSortType()
            );
            if (HRStringUtils.isEmpty(commonSortTable)) {
                throw new KDBizException(ResManager.loadKDString("当前应用不支持通用排序", "EntityFieldTransfer_1", "hrmp-hbp-business", new Object[0]));
            }
        }
        return commonSortTable;
    }
}
