/*
 * Shared helpers for HR history-model entities, exposed as one lazily created instance. The code
 * sorts an entity into a plain, non-timeline or timeline history template by checking which of
 * boid, iscurrentversion and bsed it declares. That result, plus a referencing field's SelData
 * setting, decides the version filter used when a base-data field is imported. Other methods read
 * field attributes from designer metadata, compare old and new field values deeply to spot
 * changes, recompute version status from effective dates, group rows by boid, and look up version
 * ids, first effective dates, data-rule rights and the initstatus field. Apart from the cached
 * instance, no state is kept between calls.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.application.impl.common.HrEntityCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseDataInfoBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.domain.service.newhismodel.IHisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * The unqualified originalTpl used in isOriginalTpl comes from an implemented interface. The only
 * field is the shared instance.
 */
public class HisCommonService implements IHisCommonService, HisSysConstants {
    /**
     * volatile is needed for the double-checked locking below, so that another thread never sees a
     * reference to a half-built instance.
     */
    private static volatile HisCommonService hisCommonService = null;

    /**
     * @return
     */
    public static HisCommonService getInstance() {
        // This first check skips the lock once the instance exists. The second check inside the
        // lock stops two threads that both passed the first check from each creating an instance.
        if (hisCommonService == null) {
            // 初始化 hisCommonService
            synchronized (HisCommonService.class) {
                if (hisCommonService == null) {
                    hisCommonService = new HisCommonService();
                }
            }
        }
        return hisCommonService;
    }

    /**
     * 查询实体继承关系
     *
     * @param entityNumber
     * @return
     */
    @Override
    public String entityInhRelation(String entityNumber) {
        // Classifies by field presence alone. An entity lacking either boid or iscurrentversion is
        // plain even if it has bsed. With both fields present, bsed picks the timeline template.
        // For example, boid + iscurrentversion without bsed gives the non-timeline template.
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fieldMap = dynamicObjectType.getAllFields();
        boolean hasBoIdField = fieldMap.containsKey("boid");
        boolean hasIsCurrentVersionField = fieldMap.containsKey("iscurrentversion");
        boolean hasBsedField = fieldMap.containsKey("bsed");
        if (!hasBoIdField || !hasIsCurrentVersionField) {
            // 查询平铺单据
            return EnumEntityTpl.COMMON_TPL.getNumber();
        } else {
            if (hasBsedField) {
                // 查询历史表(有效期管理)对象
                // 线性有效期管理模板
                return EnumEntityTpl.LINETIMESEQ_TPL.getNumber();
            } else {
                // 查询历史表(非有效期管理)对象
                // 非线性有效期管理模板
                return EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber();
            }
        }
    }

    /**
     * Returns true as soon as any entry of originalTpl appears among the parent entities of
     * entityId. It returns false if none do, or if the array is empty.
     */
    public boolean isOriginalTpl(String entityId) {
        List<String> fatherList = HrEntityCommonService.getInstance().getParentEntity(entityId);
        List<String> originalTplList = Arrays.stream(originalTpl).collect(Collectors.toList());
        for (String originalTpl : originalTplList) {
            if (fatherList.contains(originalTpl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBuBaseData(String entityNum) {
        // All four organisation-control fields must be present. An entity lacking any one of them,
        // such as ctrlstrategy, is not treated as business-unit base data.
        Set<String> allFieldNums = EntityMetadataCache.getDataEntityType(entityNum).getAllFields().keySet();
        return allFieldNums.containsAll(Stream.of("createorg", "org", "useorg", "ctrlstrategy").collect(Collectors.toSet()));
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public HisInitReturnBo buildImportFilter(String mainEntityNumber, String f7FieldName, String baseEntityNumber) {
        // Only the field name and the referenced entity are checked here. mainEntityNumber is used
        // only on the timeline path.
        if(StringUtils.isEmpty(f7FieldName) || StringUtils.isEmpty(baseEntityNumber)) return null;
        // The template of the referenced (base) entity, not of the form holding the field, decides
        // the filter. Plain entities get no filter. Non-timeline entities get current versions
        // only. Timeline entities depend on the field's own configuration.
        String inhRelation = HisCommonService.getInstance().entityInhRelation(baseEntityNumber);
        HisInitReturnBo hisInitReturnBo = new HisInitReturnBo();
        if (EnumEntityTpl.COMMON_TPL.getNumber().equals(inhRelation)) {
            hisInitReturnBo.setF7Version(false);
            hisInitReturnBo.setHisModel(false);
            return hisInitReturnBo;
        } else if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(inhRelation)) {
            hisInitReturnBo.setF7Version(false);
            hisInitReturnBo.setHisModel(true);
            hisInitReturnBo.setqFilter(new QFilter("iscurrentversion", "=", "1"));
            return hisInitReturnBo;
        } else if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(inhRelation)) {
            // 线性有效期管理模板需要根据对应字段是否是历史表查询字段
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
            // 非查询单据直接按主实体处理
            if (!(dataEntityType instanceof QueryEntityType)) {
                // For an ordinary form, the field configuration is read straight from that form's
                // runtime metadata.
                return getHisInitReturnBo(mainEntityNumber, f7FieldName);
            } else {
                // For a query entity, the field may belong to the main entity or to any joined
                // entity. Each entity is checked for a field with this key. The set is a HashSet,
                // so if several entities declare the key, which one is tried first is not fixed.
                Set<String> entityNums = Sets.newHashSetWithExpectedSize(16);
                String mainEntityNum = ((QueryEntityType) dataEntityType).getEntityName();
                entityNums.add(mainEntityNum);
                entityNums.addAll(((QueryEntityType) dataEntityType).getAllJoinEntityType().stream().map(DynamicObjectType::getName).collect(Collectors.toSet()));
                for (String entityNum : entityNums) {
                    if (!EntityMetadataCache.getDataEntityType(entityNum).getAllFields().containsKey(f7FieldName)) {
                        continue;
                    }
                    HisInitReturnBo hisInitReturnBo1 = getHisInitReturnBo(entityNum, f7FieldName);
                    // getHisInitReturnBo never returns null, so the first entity that declares the
                    // field decides the result.
                    if (hisInitReturnBo1 != null) return hisInitReturnBo1;
                }
                // Reached only when no entity in the set declares the field. The main entity is
                // then used, which normally ends in the bd handling.
                return getHisInitReturnBo(mainEntityNum, f7FieldName);
            }
        }
        // Reached when the classification matches none of the three templates.
        return null;
    }

    /**
     * 获取对应实体中F7字段的对象
     *
     * @param mainEntityNumber   主实体
     * @param f7FieldName        F7字段名称
     * @return 有效期过滤条件
     */
    private HisInitReturnBo getHisInitReturnBo(String mainEntityNumber, String f7FieldName) {
        // Scans the entity's runtime metadata items for a HisModelBasedataField whose key equals
        // f7FieldName, and builds the filter from its SelData. Items of other field types are
        // ignored, even with a matching key. All three filters allow the effective, pending and
        // invalidated data statuses.
        HisInitReturnBo hisInitReturnBo = new HisInitReturnBo();
        hisInitReturnBo.setHisModel(true);
        // 获取表单元数据
        String entityId = MetadataDao.getIdByNumber(mainEntityNumber, MetaCategory.Form);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<EntityItem<?>> entityItemList = entityMetadata.getItems();
        List<String> dataStatusList = new ArrayList<>(10);
        dataStatusList.add(EnumHisDataVersionStatus.EFFECTING.getStatus());
        dataStatusList.add(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
        dataStatusList.add(EnumHisDataVersionStatus.INVALIDED.getStatus());
        for (EntityItem<?> entityItem : entityItemList) {
            // Non-matching history fields are skipped with continue, so the scan goes on until the
            // key matches or the items run out.
            if (entityItem instanceof HisModelBasedataField) {
                HisModelBasedataField hisModelBasedataField = (HisModelBasedataField) entityItem;
                if (!hisModelBasedataField.getKey().equals(f7FieldName)) {
                    continue;
                }
                setHisInitReturnBo(hisModelBasedataField.getSelData(), hisInitReturnBo, dataStatusList);
                return hisInitReturnBo;
            }
        }
        // 未找到对应字段时按bd数据源处理
        setHisInitReturnBo("bd", hisInitReturnBo, dataStatusList);
        return hisInitReturnBo;
    }

    @ExcludeFromJacocoGeneratedReport
    private void setHisInitReturnBo(String selData, HisInitReturnBo hisInitReturnBo, List<String> dataStatusList) {
        // An empty or "bd" SelData selects rows with iscurrentversion = 1 and marks the field as
        // not versioned. Any other SelData selects history version rows (iscurrentversion = 0) and
        // marks it as versioned. Both add the same datastatus restriction.
        if (StringUtils.isEmpty(selData) || selData.equals("bd")) {
            // bd数据源只取当前版本
            hisInitReturnBo.setF7Version(false);
            hisInitReturnBo.setqFilter(new QFilter("iscurrentversion", "=", "1")
                    .and(new QFilter("datastatus", "in", dataStatusList)));
        } else {
            QFilter qFilter = new QFilter("iscurrentversion", "=", "0")
                    .and(new QFilter("datastatus", "in", dataStatusList));
            hisInitReturnBo.setqFilter(qFilter);
            hisInitReturnBo.setF7Version(true);
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public HisBaseDataInfoBo getHisControlAttribute(String billFormId, String f7FieldName) {
        // Returns an empty bo when the designer metadata cannot be loaded. Only the first designer
        // item whose Key equals f7FieldName is used. If none matches, the bo keeps its defaults
        // and the bsed lookup below is skipped.
        HisBaseDataInfoBo bo = new HisBaseDataInfoBo();
        List<HashMap<String, Object>> list = findFormMeta(billFormId);
        if (list == null) {
            return bo;
        }
        for (Map<String, Object> map : list) {
            if (map.containsKey("Key") && map.get("Key").equals(f7FieldName)) {
                bo.setFieldName(f7FieldName);
                setHisBaseDataInfo(map, bo);
                break;
            }
        }
        // In designer metadata bsedField holds the Id of another item. This pass swaps it for that
        // item's Key. For example, a bsedField "x1" whose item has Key "effdate" ends as
        // "effdate".
        String basedField = bo.getBsedField();
        if (StringUtils.isNotEmpty(basedField)) {
            for (HashMap<String, Object> map : list) {
                if (map.get("Id").equals(basedField)) {
                    bo.setBsedField((String) map.get("Key"));
                    break;
                }
            }
        }
        return bo;
    }

    @Override
    public List<HisBaseDataInfoBo> getHisControlAttributeBatch(String billFormId, Set<String> f7FieldNames) {
        // Unlike the single version, every designer item with a matching Key yields its own bo.
        // The list follows designer item order, not set order, and names with no item produce no
        // bo.
        List<HisBaseDataInfoBo> boList = Lists.newArrayListWithExpectedSize(f7FieldNames.size());
        List<HashMap<String, Object>> list = findFormMeta(billFormId);
        if (list == null) {
            return boList;
        }
        for (Map<String, Object> map : list) {
            for (String f7FieldName : f7FieldNames) {
                if (map.containsKey("Key") && map.get("Key").equals(f7FieldName)) {
                    HisBaseDataInfoBo bo = new HisBaseDataInfoBo();
                    bo.setFieldName(f7FieldName);
                    setHisBaseDataInfo(map, bo);
                    boList.add(bo);
                }
            }
        }
        // Runs after all bos exist. It turns each bsedField from a designer item Id into that
        // item's Key, as in getHisControlAttribute.
        for (HashMap<String, Object> map : list) {
            for (HisBaseDataInfoBo hisBaseDataInfoBo : boList) {
                if (map.get("Id").equals(hisBaseDataInfoBo.getBsedField())) {
                    hisBaseDataInfoBo.setBsedField((String) map.get("Key"));
                }
            }
        }
        return boList;
    }

    private List<HashMap<String, Object>> findFormMeta(String billFormId) {
        // Designer metadata belongs to a form, so a query entity is swapped for its main entity
        // before the form id is resolved.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        if (dataEntityType instanceof QueryEntityType) {
            MainEntityType mainEntityType = ((QueryEntityType) dataEntityType).getMainEntityType();
            billFormId = mainEntityType.getName();
        }
        String formId = MetadataDao.getIdByNumber(billFormId, MetaCategory.Form);
        // The designer metadata is loaded for the language of the current request.
        Map<String, Object> designMeta = MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang().toString());
        if (designMeta == null) {
            return null;
        }
        final Map<String, Object> entitymeta = (Map<String, Object>) designMeta.get("entitymeta");
        if (entitymeta == null) {
            return null;
        }
        // Returns the items list under entitymeta. It returns null when either the metadata or its
        // entitymeta part is missing, and both callers check for that null.
        return (ArrayList<HashMap<String, Object>>) entitymeta.get("Items");
    }

    private void setHisBaseDataInfo(Map<String, Object> map, HisBaseDataInfoBo bo) {
        String selData = (String) map.get("SelData");
        // A missing SelData counts as "bd", matching the empty-SelData rule in setHisInitReturnBo.
        boolean flag = selData == null || "bd".equals(selData);
        bo.setSelData(flag);
        Object isShowUsed = map.get("isShowUsed");
        // The boolean flags are copied only when present, so absent keys leave the bo's defaults
        // untouched. bsedField and effDateFieldType are copied even when null.
        if (isShowUsed != null) {
            bo.setShowUsed((Boolean) isShowUsed);
        }
        Object isShowDisableData = map.get("isShowDisableData");
        if (isShowDisableData != null) {
            bo.setShowDisableData((Boolean) isShowDisableData);
        }
        String bsedField = (String) map.get("bsedField");
        bo.setBsedField(bsedField);
        String effDateFieldType = (String) map.get("effDateFieldType");
        bo.setEffDateFieldType(effDateFieldType);
        Object isShowEffDateControl = map.get("isShowEffDateControl");
        if (isShowEffDateControl != null) {
            bo.setShowEffDateControl((Boolean) isShowEffDateControl);
        }
        Object isShowCurrentNumAndName = map.get("isShowCurrentNumAndName");
        if (isShowCurrentNumAndName != null) {
            bo.setShowCurrentNumAndName((Boolean) isShowCurrentNumAndName);
        }

    }

    // 这个方法要求d1的多语文本全部符合才返回true
    @ExcludeFromJacocoGeneratedReport
    public boolean equalsValue(Object v1, Object v2, boolean stringIgnoreCase, boolean checkMultiLang) {
        // 这个方法要求d1的多语文本全部符合才返回true
        return equalsValueWhitMultiLangAllItem(v1, v2, stringIgnoreCase, checkMultiLang, true);
    }

    // 这个方法只要有d1的一个多语文本有一条符合就返回true
    public boolean equalsValueMultiLangHasEqualItem(Object v1, Object v2, boolean stringIgnoreCase, boolean checkMultiLang) {
        // 这个方法只要有d1的一个多语文本有一条符合就返回true
        return equalsValueWhitMultiLangAllItem(v1, v2, stringIgnoreCase, checkMultiLang, false);
    }

    /**
     * Compares values by runtime type, checking branches in order, so the first matching pair of
     * types wins. Integer and Long compare numerically, so 5 and 5L are equal where plain equals
     * would not be. BigDecimal uses compareTo, so 1.0 and 1.00 are equal.
     */
    private boolean equalsValueWhitMultiLangAllItem(Object v1, Object v2, boolean stringIgnoreCase, boolean checkMultiLang, boolean checkAllMultiItem) {
        // 为避免null值的强转，这里先判断v1为空
        if (v1 == null) {
            return v2 == null;
        } else {
            if (v1 instanceof Integer && v2 instanceof Long) {
                return ((Integer) v1).longValue() == ((Long) v2).longValue();
            } else if (v1 instanceof Long && v2 instanceof Integer) {
                return ((Long) v1).longValue() == ((Integer) v2).longValue();
            } else if (v1 instanceof BigDecimal && v2 instanceof BigDecimal) {
                return ((BigDecimal) v1).compareTo((BigDecimal) v2) == 0;
            } else if (v1 instanceof String && v2 instanceof String && stringIgnoreCase) {
            /*
              stringIgnoreCase:字符忽略大小写
             */
                if (stringIgnoreCase) {
                    // Both sides are trimmed, so " Abc" and "abc " are equal. With
                    // stringIgnoreCase false, two strings skip this branch and reach the final
                    // equals untrimmed and case-sensitive.
                    return ((String) v1).trim().equalsIgnoreCase(((String) v2).trim());
                }
                return ((String) v1).trim().equals(((String) v2).trim());
            } else if (v1 instanceof OrmLocaleValue && v2 instanceof OrmLocaleValue) {
                /*
                  多语文本需要忽略大小写的话理论上
                  只要有【一条】语言相等就是相等
                 */
                if (checkAllMultiItem) {
                    // checkAllMultiItem decides whether every compared language must match or just
                    // one.
                    return checkMultiLangAllItemEqual((OrmLocaleValue) v1, (OrmLocaleValue) v2, checkMultiLang, stringIgnoreCase);
                } else {
                    return checkMultiLangHasEqualItem((OrmLocaleValue) v1, (OrmLocaleValue) v2, checkMultiLang, stringIgnoreCase);
                }
            } else if (v1 instanceof DynamicObjectCollection && v2 instanceof DynamicObjectCollection) {
                // 增加分录、单据体比较
                DynamicObjectCollection originalEntity = (DynamicObjectCollection) v1;
                // Entry and sub-entry collections are matched row by row on the entry boid.
                // Multi-basedata collections are compared by position.
                DynamicObjectType entityType = originalEntity.getDynamicObjectType();
                if (entityType instanceof EntryType || entityType instanceof SubEntryType) {
                    return compareEntryEntityValues(v1, v2);
                } else if (v1 instanceof MulBasedataDynamicObjectCollection && v2 instanceof MulBasedataDynamicObjectCollection) {
                    /*
                     如果还有其他dy格式的情况，再增加类型判断
                     等于多条基础数据字段比较大小
                    */
                    return compareMulBaseDataValues((MulBasedataDynamicObjectCollection) v1, (MulBasedataDynamicObjectCollection) v2, stringIgnoreCase, checkMultiLang);
                }
                return true;
            } else if (v1 instanceof DynamicObject && v2 instanceof DynamicObject) {
                // Two referenced objects count as equal when their id values are equal. No other
                // property is compared.
                Object originalPkValue = ((DynamicObject) v1).get("id");
                Object newPkValue = ((DynamicObject) v2).get("id");

                return originalPkValue.equals(newPkValue);
            } else if (!(v1 instanceof DynamicObject) && v2 instanceof DynamicObject) {
                // Lets a raw key stand in for a referenced object. For example, 100L equals an
                // object whose id is 100L.
                Object newPkValue = ((DynamicObject) v2).get("id");
                return ObjectUtils.nullSafeEquals(v1, newPkValue);
            } else if (!(v2 instanceof DynamicObject) && v1 instanceof DynamicObject) {
                Object originalPkValue = ((DynamicObject) v1).get("id");
                return ObjectUtils.nullSafeEquals(v2, originalPkValue);
            } else {
                // Fallback for all other type pairs, including two strings when stringIgnoreCase
                // is false.
                return v1.equals(v2);
            }
        }
    }

    /**
     * 只要有d1的一个多语文本有一条符合就返回true
     *
     * @param currentValue
     * @param dbValue
     * @param checkMultiLang
     * @param ignoreCase
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean checkMultiLangHasEqualItem(OrmLocaleValue currentValue, OrmLocaleValue dbValue, boolean checkMultiLang, boolean ignoreCase) {
        // checkMultiLang 是否按多语种来判断，否则只比较当前用户语种
        boolean equal = false;
        if (currentValue == null && dbValue == null) {
            equal = false;
        } else if (currentValue != null && dbValue != null) {
            // Two empty values are equal.
            if (currentValue.size() == 0 && dbValue.size() == 0) {
                equal = true;
                return equal;
            }
            // Only languages present in currentValue are examined. When checkMultiLang is false,
            // only the current user's language is compared. The first equal language returns true.
            // For example, current {zh_CN:"A", en_US:"B"} against db {zh_CN:"X", en_US:"B"} with
            // checkMultiLang true is true at en_US.
            for (String currentKey : currentValue.keySet()) {
                if (checkMultiLang || currentKey.equals(Lang.get().name())) {
                    if (ignoreCase) {
                        equal = StringUtils.equalsIgnoreCase(currentValue.get(currentKey), dbValue.get(currentKey));
                    } else {
                        equal = StringUtils.equals(currentValue.get(currentKey), dbValue.get(currentKey));
                    }
                    if (equal) {
                        return equal;
                    }
                }
            }
            // Also false when no language qualified, for example when checkMultiLang is false and
            // currentValue lacks the user's language.
            return equal;
        } else {
            equal = true;
        }
        return equal;
    }


    /**
     * 只要有d1的全部多语文本有一条不符合就返回false
     *
     * @param currentValue
     * @param dbValue
     * @param checkMultiLang
     * @param ignoreCase
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean checkMultiLangAllItemEqual(OrmLocaleValue currentValue, OrmLocaleValue dbValue, boolean checkMultiLang, boolean ignoreCase) {
        // checkMultiLang 是否按多语种来判断，否则只比较当前用户语种
        boolean equal = false;
        if (currentValue == null && dbValue == null) {
            equal = false;
        } else if (currentValue != null && dbValue != null) {
            // Two empty values are equal.
            if (currentValue.size() == 0 && dbValue.size() == 0) {
                equal = true;
                return equal;
            }
            // The first qualifying language that differs returns false. The example {zh_CN:"A",
            // en_US:"B"} against {zh_CN:"X", en_US:"B"} is false here.
            for (String currentKey : currentValue.keySet()) {
                if (checkMultiLang || currentKey.equals(Lang.get().name())) {
                    if (ignoreCase) {
                        equal = StringUtils.equalsIgnoreCase(currentValue.get(currentKey), dbValue.get(currentKey));
                    } else {
                        equal = StringUtils.equals(currentValue.get(currentKey), dbValue.get(currentKey));
                    }
                    if (!equal) {
                        return false;
                    }
                }
            }
        } else {
            equal = true;
        }
        // When both are non-empty and no language qualified, equal is still false at this point,
        // so the result is false.
        return equal;
    }

    /**
     * 根据天数获取第N天的日期
     *
     * @param date 日期
     * @param days N天
     * @return 返回日期
     */
    public Date getCalcDay(Date date, int days) {
        // 添加或减少天数
        Calendar calendar = Calendar.getInstance();
        // Calendar uses the default time zone and carries across month and year ends. Jan 31 plus
        // 1 gives Feb 1, and a negative days value moves backwards.
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    @ExcludeFromJacocoGeneratedReport
    public void calcVersionStatus(List<DynamicObject> dynamicObjectList) {
        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            // datastatus is overwritten in place from the bsed/bsled range, so the caller's
            // objects change and nothing is saved here.
            dynamicObject.set("datastatus", HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public void calcVersionStatusByArray(DynamicObject[] dynamicObjects) {
        // Array form of calcVersionStatus, with the same in-place update. A null or empty array
        // does nothing.
        if(dynamicObjects == null || dynamicObjects.length == 0) return;
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            dynamicObject.set("datastatus", HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate));
        }
    }

    public Map<Long, List<DynamicObject>> groupByBoIdDyMap(DynamicObject[] allDynamicObjects) {
        // Each list keeps the input order of the objects sharing a boid.
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : allDynamicObjects) {
            Long boId = dynamicObject.getLong("boid");
            List<DynamicObject> dynamicObjectList = map.get(boId);
            if (dynamicObjectList == null) {
                dynamicObjectList = new ArrayList<>();
                map.put(boId, dynamicObjectList);
            }
            dynamicObjectList.add(dynamicObject);
        }
        return map;
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<Long, DynamicObject> groupByBoIdCurrentDyMap(DynamicObject[] dynamicObjects) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        // Keeps the first object seen for each boid and ignores later ones. iscurrentversion is
        // not read, so which object is kept depends only on array order.
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long boId = dynamicObject.getLong("boid");
            if (map.get(boId) == null) {
                map.put(boId, dynamicObject);
            }
        }
        return map;
    }

    /**
     * 比较多条基础数据字段比较大小
     *
     * @param v1             原始值
     * @param v2             现值
     * @param stringIgnoreCase
     * @param checkMultiLang
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean compareMulBaseDataValues(MulBasedataDynamicObjectCollection v1, MulBasedataDynamicObjectCollection v2, boolean stringIgnoreCase, boolean checkMultiLang) {
        // Null and empty count as the same. Otherwise sizes must match and rows are compared by
        // position, so the same values in a different order are not equal.
        if (Objects.isNull(v1) || v1.size() == 0) {
            if (Objects.isNull(v2) || v2.size() == 0) {
                return true;
            } else {
                return false;
            }
        }
        if (Objects.isNull(v2) || v2.size() == 0) {
            return false;
        }
        if (v1.size() != v2.size()) {
            return false;
        }
        int size = v1.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dy1 = v1.get(i);
            DynamicObject dy2 = v2.get(i);
            // A row whose type lacks fbasedataid makes the collections unequal.
            if (!dy1.getDynamicObjectType().getProperties().containsKey("fbasedataid") || !dy2.getDynamicObjectType().getProperties().containsKey("fbasedataid")) {
                return false;
            }
            DynamicObject dynamicObject1 = dy1.getDynamicObject("fbasedataid");
            DynamicObject dynamicObject2 = dy2.getDynamicObject("fbasedataid");
            // Attachment references are compared by name and url. Any other base data is compared
            // only by primary key.
            if (HRStringUtils.equals(dynamicObject1.getDynamicObjectType().getName(), "bd_attachment")) {
                if (!compareAttachFieldValues(dynamicObject1, dynamicObject2, stringIgnoreCase, checkMultiLang)) {
                    return false;
                }
            } else {
                if (!HRObjectUtils.equals(dynamicObject1.getPkValue(), dynamicObject2.getPkValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 比较附件类型
     *
     * @param dynamicObject1
     * @param dynamicObject2
     * @param stringIgnoreCase
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean compareAttachFieldValues(DynamicObject dynamicObject1, DynamicObject dynamicObject2, boolean stringIgnoreCase, boolean checkMultiLang) {
        // Attachments whose type lacks name or url are treated as equal.
        if (dynamicObject1.getDynamicObjectType().getProperties().containsKey("name") && dynamicObject1.getDynamicObjectType().getProperties().containsKey("url")) {
            if (dynamicObject2 == null) {
                return false;
            }
            Object v1 = dynamicObject1.get("name");
            Object v2 = dynamicObject2.get("name");
            if (v1 instanceof OrmLocaleValue && v2 instanceof OrmLocaleValue) {
                // Names pass when any one compared language matches; then the urls must also be
                // equal.
                if (!checkMultiLangHasEqualItem((OrmLocaleValue) v1, (OrmLocaleValue) v2, checkMultiLang, stringIgnoreCase)) {
                    return false;
                }
                String url1 = dynamicObject1.getString("url");
                String url2 = dynamicObject2.getString("url");
                return HRStringUtils.equals(url1, url2);

            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * 比较分录、单据体
     *
     * @param v1 原始值
     * @param v2 现值
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean compareEntryEntityValues(Object v1, Object v2) {
        DynamicObjectCollection originalEntity = (DynamicObjectCollection) v1;
        DynamicObjectCollection personalEntity = (DynamicObjectCollection) v2;
        // Null and empty count as the same, and otherwise row counts must match.
        if (Objects.isNull(originalEntity) || originalEntity.size() == 0) {
            if (Objects.isNull(personalEntity) || personalEntity.size() == 0) {
                return true;
            } else {
                return false;
            }
        }
        if (Objects.isNull(personalEntity) || personalEntity.size() == 0) {
            return false;
        }
        if (originalEntity.size() != personalEntity.size()) {
            return false;
        }
        // Rows are keyed by the entry's boid field, so reordered rows still match. For example,
        // rows boid 1,2 against 2,1 with the same fields are equal.
        String entryBoIdFiledName = HRHisEntryObjectUtils.getEntryBoIdFiledName(originalEntity);
        Map<Long, DynamicObject> originalBoidToDyMaps = originalEntity.stream().collect(Collectors.toMap(dy -> dy.getLong(entryBoIdFiledName), Function.identity(), (a, b) -> a));
        Map<Long, DynamicObject> personalBoidToDyMaps = personalEntity.stream().collect(Collectors.toMap(dy -> dy.getLong(entryBoIdFiledName), Function.identity(), (a, b) -> a));
        // A duplicate boid on either side shrinks its map below the row count. The merge keeps the
        // first row for that boid, and the collections are then reported unequal.
        if (originalBoidToDyMaps.size() != originalEntity.size() || personalBoidToDyMaps.size() != personalEntity.size()) {
            return false;
        }
        Long entryBoid;
        for (Map.Entry<Long, DynamicObject> entry : originalBoidToDyMaps.entrySet()) {
            entryBoid = entry.getKey();
            DynamicObject personalBoDy = personalBoidToDyMaps.get(entryBoid);
            if (HRObjectUtils.isEmpty(personalBoDy)) {
                return false;
            }
            DynamicObject originalBoDy = entry.getValue();
            DataEntityPropertyCollection properties = originalBoDy.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String fieldName = property.getName();
                // id and seq are skipped, since they can differ between versions of the same row.
                if (HRStringUtils.isEmpty(fieldName) || HRStringUtils.equals("id", fieldName)
                        || HRStringUtils.equals("seq", fieldName)) {
                    continue;
                }
                // Each field goes through equalsValue with case ignored and all languages checked,
                // so nested entries are compared recursively.
                if (!this.equalsValue(originalBoDy.get(fieldName), personalBoDy.get(fieldName), true, true)) {
                    return false;
                }
            }
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    public Object getVersionId(Object focusRowPkId, String entityNumber) {
        /*
         * 若传入的id对应当前版本记录，则返回其sourcevid，
         * 否则保持原样返回
         */
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Returns the input id unchanged when no row has it, or when that row is not a current
        // version. Otherwise it returns the current version's sourcevid.
        QFilter qFilter = new QFilter("id", "=", focusRowPkId);
        DynamicObject dy = serviceHelper.queryOriginalOne("id,iscurrentversion,sourcevid", qFilter.toArray());
        if (dy == null) {
            return focusRowPkId;
        }
        if (dy.getBoolean("iscurrentversion")) {
            return dy.get("sourcevid");
        } else {
            return focusRowPkId;
        }
    }

    /**
     * 获取对象的第一生效日期
     *
     * @param entityNumber
     * @param boIds
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<Long, Date> getFirstEffDateMap(String entityNumber, Set<Long> boIds) {
        // Returns null, not an empty map, for null or empty input.
        if (CollectionUtils.isEmpty(boIds)) {
            return null;
        }
        Map<Long, Date> firstEffDateMap = Maps.newHashMapWithExpectedSize(boIds.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Ids in boIds that match no row are simply absent from the result map.
        DynamicObjectCollection effDys = helper.queryOriginalCollection("id,firstbsed", new QFilter[]{new QFilter("id", "in", boIds)});
        for (DynamicObject effDy : effDys) {
            firstEffDateMap.put(effDy.getLong("id"), effDy.getDate("firstbsed"));
        }
        return firstEffDateMap;
    }

    public boolean hasDataRuleRight(Object id, String entityNumber) {
        Boolean hasRight = null;
        QFilter filter = new QFilter("id", "in", new Object[]{id});
        String appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        // Asks the remote data-permission service whether the current user's data rules, for the
        // entity's app and the fixed permission item string, match this single id. The result map
        // is keyed by id.
        Map result = (Map) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "matchDataRule", RequestContext.get().getCurrUserId(), appId, entityNumber, "4715a0df000000ac", new QFilter[]{filter}, Maps.newHashMapWithExpectedSize(16));
        if (result != null) {
            hasRight = (Boolean) result.get(id);
        }

        // Access is denied only when the service explicitly returns false for the id. A null
        // result or a missing entry counts as allowed.
        return hasRight == null || hasRight;
    }

    public boolean hasInitStatusFiled(IDataEntityType dataEntityType, String entityNumber) {
        // The entity number is used only when no type is passed in. If both are null, the result
        // is false.
        if (dataEntityType == null) {
            if (entityNumber == null) {
                return false;
            }
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        if (dataEntityType == null) {
            return false;
        }
        boolean hasInitStatus = dataEntityType.getProperties().containsKey("initstatus");
        if (hasInitStatus) {
            // The property must also have a non-blank alias. A declared initstatus without an
            // alias counts as absent.
            hasInitStatus = StringUtils.isNotBlank(dataEntityType.getProperties().get("initstatus").getAlias());
        }
        return hasInitStatus;
    }
}
