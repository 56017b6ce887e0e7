/*
 * Helpers for importing several entities from one workbook. Sheet names are split on "#": the last
 * segment marks the main-entity sheet through a localized suffix, and other segments are read as
 * entity ids. loadImportField4Combo builds the choices for a key-field dropdown. It reads the
 * form's runtime entity type and its entity metadata, keeps metadata fields that pass isValid,
 * matches them to entity properties through isPropertyImport, and keeps only properties the
 * caller's importField map marks true. It then places the main org item at index 1 and billno
 * right after it.
 */
package kd.hr.hbp.common.util;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.ModifierField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.UserAvatarField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IconField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;

/**
 * 多实体导入工具类
 *
 */
public class HRMultiEntityImptUtil {

    /**
     * Resource project passed to ResManager for localized text.
     */
    private final static String HRMP_HBP_COMMON = "hrmp-hbp-common";
    private final static String SEPARATOR = "#";

    /**
     * 主实体导入sheet名称后缀
     */
    public static String getMainEntitySuffix() {
        // The suffix is localized text, so isMainEntity compares against the text for the current
        // language.
        return ResManager.loadKDString("主实体", "HRMultiEntityImptUtil_0", HRMP_HBP_COMMON,
            new Object[0]);
    }

    /**
     * 是否为主实体sheet名
     */
    public static boolean isMainEntity(String sheetName) {
        if (HRStringUtils.isEmpty(sheetName)) {
            return false;
        }
        // Example: "a#b#" plus the suffix splits into three tags, and the last one matches. A name
        // without "#" is compared whole.
        String[] tags = sheetName.split(SEPARATOR);
        return HRStringUtils.equals(tags[tags.length - 1], getMainEntitySuffix());
    }

    /**
     * 属性是否在可导入字段中
     */
    public static boolean isPropertyImport(List<EntityItem<?>> newItems, IDataEntityProperty prop) {
        for (EntityItem<?> entityItem : newItems) {
            if (entityItem instanceof DateRangeField) {
                // 日期范围字段按起止日期字段匹配
                DateRangeField field = (DateRangeField) entityItem;
                // A date range field matches a property named after either its start or its end
                // date key.
                if (HRStringUtils.equals(field.getStartDateFieldKey(), prop.getName())
                    || HRStringUtils.equals(field.getEndDateFieldKey(), prop.getName())) {
                    return true;
                }
            }
            if (HRStringUtils.equals(prop.getName(), entityItem.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取sheetName字符串中的实体id
     */
    public static String getEntityId(String sheetName, int index) {
        // A null name gives null. An index outside the split array throws
        // ArrayIndexOutOfBoundsException. Example: "x#y#z" with index 1 gives "y".
        return Optional.ofNullable(sheetName).map(name -> {
            String[] split = sheetName.split(SEPARATOR);
            return split[index];
        }).orElse(null);
    }

    /**
     * 加载标识对应combo
     */
    public static void loadImportField4Combo(String billFormId, ComboEdit combo, HashMap<String, Boolean> importField) {
        List<ComboItem> items = Lists.newArrayListWithCapacity(16);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billFormId);
        // Two metadata sources are used: the entity type supplies properties and display names,
        // and the entity metadata supplies field items with their classes and import features.
        EntityMetadata entityMetadata =
                (EntityMetadata) MetadataDao.readRuntimeMeta(
                        MetadataDao.getIdByNumber(billFormId, MetaCategory.Entity), MetaCategory.Entity);
        List<EntityItem<?>> entityItems = entityMetadata.getItems();
        List<EntityItem<?>> newItems =
                entityItems.stream()
                        .filter(
                                (item) -> {
                                    boolean valid = item instanceof Field;
                                    if (valid) {
                                        valid = isValid((Field) item);
                                    }

                                    return valid;
                                })
                        .collect(Collectors.toList());
        for (IDataEntityProperty prop : entityType.getProperties()) {
            // A property missing from importField, or mapped to null or false, is left out.
            if (isPropertyImport(newItems, prop) && Objects.nonNull(importField.get(prop.getName()))
                    && importField.get(prop.getName())) {
                items.add(new ComboItem(prop.getDisplayName(), prop.getName()));
            }
        }
        // With nothing importable, the combo's existing items are left unchanged.
        if (!items.isEmpty()) {
            sortKeyFieldItems(items, entityType);
            combo.setComboItems(items);
        }
    }

    /**
     * 是否支持提数
     */
    public static boolean isValid(final Field field) {
        // A field needs a non-empty field name and the importable feature, and must not be one of
        // the listed field kinds.
        return HRStringUtils.isNotEmpty(field.getFieldName())
                && field.getFeatures().isImportable()
                && !(field instanceof BillStatusField)
                && !(field instanceof CheckBoxField)
                && !(field instanceof RadioField)
                && !(field instanceof RadioGroupField)
                && !(field instanceof ModifierField)
                && !(field instanceof PictureField)
                && !(field instanceof UserAvatarField)
                && !(field instanceof IconField)
                && !(field instanceof AttachmentCountField)
                && !(field instanceof AttachmentField)
                && !(field instanceof PrintCountField);
    }

    /**
     * 提数下拉框自定义排序
     * org>billno
     */
    private static void sortKeyFieldItems(List<ComboItem> comboItems, MainEntityType entityType) {
        String orgKey = "";
        if (entityType != null && entityType.getMainOrg() != null) {
            orgKey = entityType.getMainOrg();
        }
        int orgIndex = 0;
        int billNoIndex = 0;
        boolean hasOrg = false;
        boolean hasBillNo = false;

        // The else-if means an item matching the org key is never taken as billno. If several
        // items match, the last index wins.
        for (int i = 0; i < comboItems.size(); i++) {
            ComboItem comboItem = comboItems.get(i);
            if (HRStringUtils.isNotEmpty(orgKey) && HRStringUtils.equals(orgKey, comboItem.getValue())) {
                orgIndex = i;
                hasOrg = true;
            } else if (HRStringUtils.equals("billno", comboItem.getValue())) {
                billNoIndex = i;
                hasBillNo = true;
            }
        }
        // org>billno
        if (hasOrg) {
            // Inserting at 1 shifts the old org entry one place right when orgIndex >= 1, hence
            // the remove at orgIndex + 1. Example: [a, b, org, c] becomes [a, org, b, org, c],
            // then [a, org, b, c]. With orgIndex 0, the insert and remove undo each other.
            comboItems.add(1, comboItems.get(orgIndex));
            comboItems.remove(orgIndex + 1);
        }
        if (hasBillNo) {
            // billno goes after org when org was moved. billNoIndex was recorded before the org
            // move, so it is shifted by one when billno sat between the first item and org.
            int currentBillNoIndex = (hasOrg && billNoIndex >= 1 && billNoIndex < orgIndex) ? billNoIndex + 1 : billNoIndex;
            int billNoTarget = hasOrg ? 2 : 1;
            comboItems.add(billNoTarget, comboItems.get(currentBillNoIndex));
            // Inserting at the target shifts the old entry right if it sat at or after the target.
            // Example: [a, b, billno, org] becomes [a, org, b, billno] after the org move, billno
            // moves from 3 to 3 + 1 = 4, and removing index 4 leaves [a, org, billno, b].
            comboItems.remove(currentBillNoIndex >= billNoTarget ? currentBillNoIndex + 1 : currentBillNoIndex);
        }
    }

}
