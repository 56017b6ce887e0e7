/*
 * Checks whether a change to a base-data row touches fields that the control strategy of its
 * creating organization does not let it update. fieldStrtgyVerify first finds the creating
 * organization through the master row. It then loads the share and update maps from
 * BdCtrlStrtgyUtils. It compares the dirty properties with the cached stored row and removes
 * organization, status and multi-language names from the result. What remains is checked against
 * the update map, and the display names of offending fields go into errorMsg.
 */
package kd.hr.hbp.opplugin.web.hismodel.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.bdctrl.BdCtrlStrtgyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 字段属性同步规则验证service
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HisBdStrtgyVerifyService {

    /**
     * 校验字段是否超出“可更新字段”的范围
     *
     * @param obj      变动数据对象
     * @param errorMsg 错误信息
     * @return 校验结果
     */
    public static boolean fieldStrtgyVerify(DynamicObject obj, StringBuilder errorMsg) {
        Set<String> invalidFields = Sets.newHashSetWithExpectedSize(16);
        Set<String> changePropNames = Sets.newHashSetWithExpectedSize(16);
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        String entityId = obj.getDataEntityType().getName();
        Long createOrgId = getCreateOrgId(obj);
        Map<String, Boolean> mapShare = Maps.newHashMapWithExpectedSize(16);
        Map<String, Boolean> mapUpdate = Maps.newHashMapWithExpectedSize(16);
        BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(entityId, createOrgId, mapShare, mapUpdate);
        // changePropNames is passed twice, so changed entry collections land in the same set as
        // changed header fields. The "individuation" scene keeps only names the update map does
        // not mark updatable.
        getChangedProperties(obj, changePropNames, changePropNames, mapUpdate, "individuation");
        // 排除多语言、组织及状态字段
        changePropNames.remove("multilanguagetext");
        changePropNames.remove("createorg");
        changePropNames.remove("createorg_id");
        changePropNames.remove("useorg");
        changePropNames.remove("useorg_id");
        changePropNames.remove("org");
        changePropNames.remove("org_id");
        changePropNames.remove("status");
        // 没有更新规则时，编码不允许修改
        if (mapUpdate.isEmpty()) {
            if (changePropNames.contains("number")) {
                invalidFields.add(properties.get("number").getDisplayName().getLocaleValue());
            }
        } else {
            // 只要存在不支持更新的字段，前端就提示不允许进行修改
            for (String changePropName : changePropNames) {
                LocaleString displayName = properties.get(changePropName).getDisplayName();
                if (Objects.nonNull(displayName)) {
                    invalidFields.add(displayName.getLocaleValue());
                }
            }
        }
        // 结果处理
        if (!invalidFields.isEmpty()) {
            errorMsg.append(
                    String.format(ResManager.loadKDString("[%1$s]不允许修改", "HisBdStrtgyVerifyService_1", "hrmp-hbp-opplugin"), String.join("、", invalidFields)));
            return false;
        }
        return true;
    }

    /**
     * 获取创建组织
     *
     * @param dataEntity 变更数据对象
     * @return 组织id
     */
    private static Long getCreateOrgId(DynamicObject dataEntity) {
        // Stays 0 when no master row is found or it has no createorg.
        Long createOrgId = 0L;
        String entityName = dataEntity.getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entityName);
        long masterid = dataEntity.getLong(masterIdPropName);
        // The creating organization is read from the row whose id equals the master id, not from
        // this row.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "createorg",
                new QFilter[] {new QFilter("id", "=", masterid)});
        if (!Objects.isNull(dynamicObject)) {
            DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
            if (Objects.nonNull(createOrg)) {
                createOrgId = (Long)createOrg.getPkValue();
            }
        }
        return createOrgId;
    }

    /**
     * 获取变化的字段
     *
     * @param obj               数据对象
     * @param changedProperties 变化的属性
     */
    private static void getChangedProperties(DynamicObject obj, Set<String> changedProperties, Set<String> changedColProperties,
                                             Map<String, Boolean> mapUpdate, String scene) {
        // The stored copy comes from the cache and is the baseline both header and entry
        // comparisons use.
        DynamicObject oldObj = BusinessDataServiceHelper.loadSingleFromCache(obj.getDataEntityType().getName(),
                new QFilter[] {new QFilter("id", "=", obj.getPkValue())});
        List<IDataEntityProperty> dirtyProperties = obj.getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty property : dirtyProperties) {
            String name = property.getName();
            String alias = property.getAlias();
            // Only dirty properties with a non-empty alias whose value differs from the stored one
            // count as changes.
            if (!StringUtils.isEmpty(alias) && isMultiLangPropChanged(oldObj, obj, name)) {
                String tempName = name;
                // "org_id" is looked up in the update map as "org", but the set keeps the original
                // "org_id" name.
                if (name.endsWith("_id")) {
                    tempName = name.substring(0, name.lastIndexOf("_id"));
                }
                if (ctrlStrtgyCondition(scene, tempName, mapUpdate)) {
                    changedProperties.add(name);
                }
            }
        }
        // 分录变化
        for (ICollectionProperty colproperty : obj.getDataEntityType().getProperties().getCollectionProperties(false)) {
            DynamicObjectCollection entrys = (DynamicObjectCollection) colproperty.getValueFast(obj);
            DynamicObjectCollection oldEntry = oldObj.getDynamicObjectCollection(colproperty.getName());
            // Old entries are keyed by pk so each current entry can be matched. A new entry has no
            // match, so isMultiLangPropChanged gets null and does not count it.
            Map oldEntryMap = oldEntry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, entry -> entry));
            for (DynamicObject item : entrys) {
                List<IDataEntityProperty> changeItemProperties = item.getDataEntityState().GetDirtyProperties();
                for (IDataEntityProperty property : changeItemProperties) {
                    String alias = property.getAlias();
                    if (!StringUtils.isEmpty(alias) && isMultiLangPropChanged(
                            (DynamicObject)oldEntryMap.get(item.getPkValue()), item, property.getName())) {
                        // A changed entry field records the collection name, not the field name,
                        // and is filtered by the collection's rule.
                        if (ctrlStrtgyCondition(scene, colproperty.getName(), mapUpdate)) {
                            changedColProperties.add(colproperty.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断字段是否改变，多语言字段逐个语言比较
     *
     * @param oldObj   旧对象
     * @param newObj   新对象
     * @param propName 字段名
     * @return 是否改变
     */
    private static boolean isMultiLangPropChanged(DynamicObject oldObj, DynamicObject newObj, String propName) {
        // A missing old or new object means no change is reported.
        if (Objects.isNull(oldObj) || Objects.isNull(newObj)) {
            return false;
        }
        Object oldProp = oldObj.get(propName);
        Object newProp = newObj.get(propName);
        // Only OrmLocaleValue pairs are compared language by language, and only for languages
        // present in the old value; a language added only in the new value does not count.
        if (!Objects.isNull(oldProp) && !Objects.isNull(newProp) && newProp instanceof OrmLocaleValue) {
            OrmLocaleValue oldMultiLangProp = (OrmLocaleValue)oldProp;
            OrmLocaleValue newMultiLangProp = (OrmLocaleValue)newProp;
            for (Map.Entry<String, String> entry : oldMultiLangProp.entrySet()) {
                String newValue = newMultiLangProp.get(entry.getKey());
                if (!entry.getValue().equals(newValue)) {
                    return true;
                }
            }
            return false;
        }
        // Plain values, or a null on either side, count as changed, leaving the dirty flag to
        // decide.
        return true;
    }

    /**
     * 判断是否符合控制策略条件
     *
     * @param scene    场景
     * @param propName 字段名
     * @return 是否符合条件
     */
    private static boolean ctrlStrtgyCondition(String scene, String propName, Map<String, Boolean> mapUpdate) {
        // "sync" picks fields explicitly marked not updatable (an entry that is not TRUE).
        // "individuation" also picks fields with no entry at all. Any other scene picks nothing.
        switch (scene) {
            case "sync":
                return mapUpdate.get(propName) != null && !Boolean.TRUE.equals(mapUpdate.get(propName));
            case "individuation":
                return mapUpdate.get(propName) == null || !mapUpdate.get(propName);
            default:
                return false;
        }
    }
}
