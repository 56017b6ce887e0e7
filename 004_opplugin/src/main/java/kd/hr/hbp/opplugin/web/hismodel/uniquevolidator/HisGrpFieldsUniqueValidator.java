/*
 * Refuses data entities whose values for a configured group of fields repeat within the batch and,
 * unless ignoreDB is set, in stored data. initializeConfiguration reads the groups from the
 * operation metadata into the groups list, and validate then walks that list. For each group a
 * GroupKeyBuilder turns a row into a GroupKey of its field values, or reports an error that
 * refuses every entity. Keys from the batch are collected in an insertion-ordered map so
 * duplicates can be reported by row number. The database pass then loads stored entities that
 * match the batch values. Both passes share a refused set, so the database pass skips entities the
 * batch pass already refused.
 */
package kd.hr.hbp.opplugin.web.hismodel.uniquevolidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.GroupFieldsUniqueValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分组字段唯一性校验器：同一组字段的组合值不允许重复
 * <p>
 * The groups come from the operation definition, key "groupfieldsunique": one object or a list of
 * objects {"fields": ["number", "org"] or "number,org", "ignoreBlank": true, "ignoreDB": false,
 * "checkMultilang": false}. Rows of the batch that share the values of a group are refused with
 * one message naming the group; unless ignoreDB, the values must not exist in stored data either.
 * With ignoreDB, entry fields are only compared within the same data entity. Errors go into a
 * GroupFieldsUniqueValidateResult that HisGrpFieldsUniqueValidatorLast merges.
 */
public class HisGrpFieldsUniqueValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(HisGrpFieldsUniqueValidator.class);

    static final String CONFIG_KEY = "groupfieldsunique";

    private static final String RES_APP = "hrmp-hbp-opplugin";

    /**
     * Filled by initializeConfiguration and read by validate; it is cleared first so a reused
     * instance does not keep groups from an earlier operation.
     */
    private final List<Map<String, Object>> groups = new ArrayList<>();

    @Override
    protected void initValidateResult() {
        // validateGroup casts validateResult to this type to record the failing field keys, so it
        // must be created here.
        validateResult = new GroupFieldsUniqueValidateResult();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initializeConfiguration() {
        super.initializeConfiguration();
        groups.clear();
        // The config may be one map or a collection of maps; any other value, and any non-map item
        // in a collection, adds no group.
        Object config = getValidateContext().getOperateMetaMap().get(CONFIG_KEY);
        if (config instanceof Map) {
            groups.add((Map<String, Object>) config);
        } else if (config instanceof Collection) {
            for (Object group : (Collection<?>) config) {
                if (group instanceof Map) {
                    groups.add((Map<String, Object>) group);
                }
            }
        }
    }

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        for (Map<String, Object> group : groups) {
            // A group with no usable field names is skipped without any message.
            List<String> fieldKeys = fieldKeys(group.get("fields"));
            if (!fieldKeys.isEmpty()) {
                // The defaults are ignoreDB false, ignoreBlank true and checkMultilang false; a
                // string such as "true" counts the same as the boolean.
                validateGroup(fieldKeys, flag(group.get("ignoreDB"), false), flag(group.get("ignoreBlank"), true),
                        flag(group.get("checkMultilang"), false));
            }
        }
        LOGGER.info("HisGrpFieldsUniqueValidator, time: {}, dataCount: {}", (System.currentTimeMillis() - startTime),
                getDataEntities().length);
    }

    private void validateGroup(List<String> fieldKeys, boolean ignoreDB, boolean ignoreBlank, boolean checkMultilang) {
        MainEntityType mainType = getValidateContext().getSubEntityType();
        GroupKeyBuilder builder = new GroupKeyBuilder(mainType, getValidateContext().getOperateMetaMap(), fieldKeys,
                ignoreDB, ignoreBlank, checkMultilang);
        // A builder error puts its message on every data entity of the batch, and the group is
        // checked no further.
        if (builder.error) {
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                addErrorMessage(dataEntity, builder.errMsg);
            }
            return;
        }

        // On the header, rows are data entities numbered by batch position (index 2 gives 3); on
        // an entry, rows are numbered within their entity (the second row gives 2).
        boolean isMain = builder.entityKey.equals(mainType.getName());
        Map<GroupKey, List<Hit>> batchKeys = new LinkedHashMap<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            List<DynamicObject> rows = rowsOf(dataEntity.getDataEntity(), builder.entityKey, mainType);
            for (int i = 0; i < rows.size(); i++) {
                // Each row is wrapped with its owner's index; a null key leaves the row out of
                // both the batch and the database check.
                GroupKey key = builder.build(new ExtendedDataEntity(rows.get(i), dataEntity.getDataEntityIndex()));
                if (key != null) {
                    key.setCheckMultilang(checkMultilang);
                    int rowNo = isMain ? dataEntity.getDataEntityIndex() + 1 : i + 1;
                    // Rows with equal keys land in the same list in batch order, which is what
                    // makes a list of two or more a duplicate.
                    batchKeys.computeIfAbsent(key, k -> new ArrayList<>()).add(new Hit(dataEntity, rowNo, key));
                }
            }
        }

        boolean failed = false;
        Set<ExtendedDataEntity> refused = new LinkedHashSet<>();
        for (List<Hit> hits : batchKeys.values()) {
            if (hits.size() < 2) {
                continue;
            }
            failed = true;
            // For example, rows 1 and 3 both holding E1 give the row list "1,3".
            String rowNos = hits.stream().map(h -> String.valueOf(h.rowNo)).collect(Collectors.joining(","));
            String msg = isMain
                    ? ResManager.loadKDString("“%1$s”的值“%2$s”在本次数据中重复（第%3$s条）。", "HisGrpFieldsUniqueValidator_0", RES_APP, new Object[0])
                    : ResManager.loadKDString("“%1$s”的值“%2$s”在分录中重复（第%3$s行）。", "HisGrpFieldsUniqueValidator_1", RES_APP, new Object[0]);
            ExtendedDataEntity first = hits.get(0).owner;
            // The message, built from the group's field names, the shared value and the row list,
            // goes on the first owner only; the other owners are marked false once each through
            // refused.
            addErrorMessage(first, String.format(msg, builder.fldNames, hits.get(0).key, rowNos));
            refused.add(first);
            for (Hit hit : hits) {
                if (refused.add(hit.owner)) {
                    getFalseDataEntities().add(hit.owner);
                }
            }
        }

        // The database check runs only when the batch produced at least one key.
        if (!ignoreDB && !batchKeys.values().isEmpty()) {
            failed |= validateWithDB(builder, mainType, batchKeys, refused);
        }
        if (failed) {
            // The failing group's field keys are added without duplicates, so the merged result
            // can name the fields involved.
            List<String> keys = ((GroupFieldsUniqueValidateResult) validateResult).getFieldKeys();
            builder.propNames.stream().filter(k -> !keys.contains(k)).forEach(keys::add);
        }
    }

    /**
     * Loads the stored data entities whose values may match (the rows of this batch left out, since
     * they are being rewritten) and refuses each row whose group values already exist.
     */
    private boolean validateWithDB(GroupKeyBuilder builder, MainEntityType mainType, Map<GroupKey, List<Hit>> batchKeys,
                                   Set<ExtendedDataEntity> refused) {
        List<QFilter> filters = new ArrayList<>();
        // Each group field gets one "in" filter with the distinct batch values, strings trimmed;
        // if any value is not a String, Number, Date or Boolean, including null, that field gets
        // no filter, which only widens the query because keys decide later.
        for (int i = 0; i < builder.props.size(); i++) {
            Set<Object> values = new LinkedHashSet<>();
            boolean plain = true;
            for (List<Hit> hits : batchKeys.values()) {
                GroupKey key = hits.get(0).key;
                Object value = key.getFldValues()[i];
                plain &= value instanceof String || value instanceof Number || value instanceof Date || value instanceof Boolean;
                values.add(value instanceof String ? ((String) value).trim() : value);
            }
            if (plain) {
                // Reference fields are matched on their id, so a field org gives the path "<full
                // name>.id".
                String path = builder.fullPropNames.get(i) + (builder.props.get(i) instanceof BasedataProp ? ".id" : "");
                filters.add(new QFilter(path, "in", values));
            }
        }
        // Keys that are null, empty or 0L count as unsaved and are not excluded from the query.
        Set<Object> batchPks = new LinkedHashSet<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Object pk = dataEntity.getBillPkId();
            if (pk != null && !"".equals(pk) && !Long.valueOf(0L).equals(pk)) {
                batchPks.add(pk);
            }
        }
        if (!batchPks.isEmpty()) {
            filters.add(new QFilter("id", "not in", batchPks));
        }
        if (builder.statusProp != null && StringUtils.isNotBlank(builder.statusDefValue)) {
            // On submit, stored data still at the status field's default value does not count yet.
            filters.add(new QFilter(builder.statusProp.getName(), "!=", builder.statusDefValue));
        }

        Set<Object> storedPks = new LinkedHashSet<>();
        // Only ids are queried at first; the full entities are then loaded so their rows can be
        // keyed by the same builder as the batch.
        for (DynamicObject row : QueryServiceHelper.query(mainType.getName(), "id", filters.toArray(new QFilter[0]))) {
            storedPks.add(row.get("id"));
        }
        if (storedPks.isEmpty()) {
            return false;
        }
        Set<GroupKey> storedKeys = new HashSet<>();
        for (DynamicObject stored : BusinessDataServiceHelper.load(storedPks.toArray(), mainType)) {
            for (DynamicObject row : rowsOf(stored, builder.entityKey, mainType)) {
                // Stored rows get index 0 because they only feed the storedKeys set and never
                // receive messages.
                GroupKey key = builder.build(new ExtendedDataEntity(row, 0));
                if (key != null) {
                    // The builder's multilang setting is applied, as it is for the batch keys, so
                    // both sides compare by the same rule.
                    key.setCheckMultilang(builder.checkMultilang);
                    storedKeys.add(key);
                }
            }
        }

        boolean failed = false;
        String msg = ResManager.loadKDString("“%1$s”的值“%2$s”已存在。", "HisGrpFieldsUniqueValidator_2", RES_APP, new Object[0]);
        for (List<Hit> hits : batchKeys.values()) {
            // The match relies on GroupKey equality and hashing, as batchKeys does.
            if (!storedKeys.contains(hits.get(0).key)) {
                continue;
            }
            failed = true;
            for (Hit hit : hits) {
                // An entity refused in the batch pass, or earlier in this loop, gets no second
                // message here.
                if (refused.add(hit.owner)) {
                    addErrorMessage(hit.owner, String.format(msg, builder.fldNames, hit.key));
                }
            }
        }
        return failed;
    }

    /** The rows that hold the group's fields: the data entity itself, or its entry or sub-entry rows. */
    private static List<DynamicObject> rowsOf(DynamicObject data, String entityKey, MainEntityType mainType) {
        if (entityKey.equals(mainType.getName())) {
            return Collections.singletonList(data);
        }
        List<DynamicObject> rows = new ArrayList<>();
        EntityType entityType = mainType.getAllEntities().get(entityKey);
        // A sub-entry's rows are gathered under each row of its parent entry, in entry order.
        if (entityType instanceof SubEntryType) {
            String entryKey = entityType.getParent().getName();
            for (DynamicObject entryRow : data.getDynamicObjectCollection(entryKey)) {
                rows.addAll(entryRow.getDynamicObjectCollection(entityKey));
            }
        } else {
            rows.addAll(data.getDynamicObjectCollection(entityKey));
        }
        return rows;
    }

    /**
     * True when the two multi-language values have an equal item: only the current language's
     * text unless checkMultilang, else any language present in both. With ignoreBlankItem, blank
     * texts never count as equal.
     */
    static boolean checkMultilangHasEqualItem(OrmLocaleValue value1, OrmLocaleValue value2, boolean checkMultilang,
                                              boolean ignoreBlankItem) {
        // Two nulls count as equal, and one null against a value never does.
        if (value1 == null || value2 == null) {
            return value1 == value2;
        }
        if (!checkMultilang) {
            return equalItem(value1.getLocaleValue(), value2.getLocaleValue(), ignoreBlankItem);
        }
        // For example, {zh_CN: A, en_US: B} and {en_US: B} share en_US with equal text and match;
        // a language present in only one value is never compared.
        for (Map.Entry<String, String> item : value1.entrySet()) {
            if (value2.containsKey(item.getKey()) && equalItem(item.getValue(), value2.get(item.getKey()), ignoreBlankItem)) {
                return true;
            }
        }
        return false;
    }

    private static boolean equalItem(String text1, String text2, boolean ignoreBlankItem) {
        // Blank against blank is equal only when blanks are not ignored, and blank against
        // non-blank never is; other texts are compared after trimming, so "A " equals "A".
        if (StringUtils.isBlank(text1) || StringUtils.isBlank(text2)) {
            return !ignoreBlankItem && StringUtils.isBlank(text1) && StringUtils.isBlank(text2);
        }
        return text1.trim().equals(text2.trim());
    }

    private static List<String> fieldKeys(Object fields) {
        List<String> keys = new ArrayList<>();
        // fields may be a collection or a comma-separated string; for example " number, org ,"
        // gives [number, org], with blank items dropped.
        Collection<?> items = fields instanceof Collection ? (Collection<?>) fields
                : fields == null ? Collections.emptyList() : Arrays.asList(fields.toString().split(","));
        for (Object item : items) {
            if (item != null && StringUtils.isNotBlank(item.toString())) {
                keys.add(item.toString().trim());
            }
        }
        return keys;
    }

    private static boolean flag(Object value, boolean defValue) {
        // Any non-null value is read through toString, so only "true" in any letter case gives
        // true, and "yes" or 1 give false.
        return value == null ? defValue : Boolean.parseBoolean(value.toString());
    }

    /** One row of the batch with the data entity it belongs to and its row number for messages. */
    private static final class Hit {
        private final ExtendedDataEntity owner;
        private final int rowNo;
        private final GroupKey key;

        private Hit(ExtendedDataEntity owner, int rowNo, GroupKey key) {
            this.owner = owner;
            this.rowNo = rowNo;
            this.key = key;
        }
    }
}
