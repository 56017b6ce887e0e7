/*
 * Builds the composite key used to check that a combination of fields is unique. The constructor
 * checks the requested field keys with FieldChecker; on failure it records `error` and `errMsg`
 * and returns early. Otherwise it collects each field's property and caption, joins the captions
 * into `fldNames`, and binds a RowDataModel to the entity reported by the checker. `build` then
 * points that row model at one data entity, reads every field and passes it through `formatValue`,
 * which gives a comparison value and a display text. It returns a GroupKey, or null when a blank
 * field is ignored. `build` needs `rowModel`, which is set only on the success path, so callers
 * should check `error` first.
 */
package kd.hr.hbp.opplugin.web.hismodel.uniquevolidator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.service.InteTimeZone;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

final class GroupKeyBuilder {

    static final String GROUP_KEY_BUILDER_2 = "GroupKeyBuilder_2";
    /**
     * When true, `build` keys each row by its data-entity index; otherwise every key gets index 0.
     */
    boolean ignoreDB = false;
    /**
     * When true, `build` returns null for any row in which at least one field counts as blank by
     * its property's value comparator.
     */
    boolean ignoreBlank = false;
    /**
     * Read only in `formatValue`, where it makes multilingual text compare the whole
     * OrmLocaleValue instead of the value read for the row.
     */
    boolean checkMultilang = false;

    RowDataModel rowModel = null;

    String entryKey = "";
    String subEntryKey = "";
    String entityKey = "";

    /**
     * These four lists run in parallel: the same index refers to the same field, and `addProperty`
     * appends to all of them together.
     */
    List<IDataEntityProperty> props = new ArrayList<>();
    List<String> propNames = new ArrayList<>();
    List<String> fullPropNames = new ArrayList<>();
    List<String> fldCaptions = new ArrayList<>();
    /**
     * Captions joined with "+", for example "Name+Number".
     */
    String fldNames = null;
    /**
     * Set only for a submit operation that carries both a "statusProp" and a "value" parameter,
     * and only when that field is not itself one of the combined fields.
     */
    IDataEntityProperty statusProp;
    String statusDefValue;

    /**
     * The constructor sets these instead of throwing; when it does, the remaining state keeps its
     * defaults.
     */
    boolean error = false;
    String errMsg = null;

    public GroupKeyBuilder(MainEntityType mainType, Map<String, Object> operationMeta, List<String> fieldKeys, boolean ignoreDB, boolean ignoreBlank, boolean checkMultilang) {
        // `checkMultilang` is first read during `build`, so setting it after delegating is enough.
        this(mainType, operationMeta, fieldKeys, ignoreDB, ignoreBlank);
        this.checkMultilang = checkMultilang;
    }

    @ExcludeFromJacocoGeneratedReport
    public GroupKeyBuilder(MainEntityType mainType, Map<String, Object> operationMeta, List<String> fieldKeys, boolean ignoreDB, boolean ignoreBlank) {
        FieldChecker fieldChecker = new FieldChecker(mainType);
        fieldChecker.check(fieldKeys);
        if (fieldChecker.isNotExistsFields()) {
            this.error = true;
            // Lists the missing field keys separated by commas.
            this.errMsg = String.format(ResManager.loadKDString("字段%s已不存在，不能参与组合值唯一性校验。", "GroupKeyBuilder_0", "hrmp-hbp-opplugin", new Object[0]), StringUtils.join(fieldChecker.getNotExistsFields().toArray(), ","));
            return;
        }

        // Combined fields must all come from one entry; the message joins the entry names involved
        // with "+".
        if (fieldChecker.isOverEntry()) {
            this.error = true;
            this.errMsg = String.format(ResManager.loadKDString("组合字段不允许来自于多个单据体(%s)", "GroupKeyBuilder_1", "hrmp-hbp-opplugin", new Object[0]), fieldChecker.getOverEntryNames("+"));
            return;
        }

        for (IDataEntityProperty prop : fieldChecker.getFieldProps()) {
            this.addProperty(prop);
        }
        this.entityKey = fieldChecker.getEntityKey();
        this.rowModel = new RowDataModel(this.entityKey, mainType);
        this.ignoreDB = ignoreDB;
        this.ignoreBlank = ignoreBlank;
        this.fldNames = StringUtils.join(this.fldCaptions.toArray(), "+");
        initStatusProp(mainType, operationMeta);
    }

    public GroupKey build(ExtendedDataEntity dataEntity) {
        // With ignoreDB, rows in the same batch are told apart by their position in the batch.
        int dataIndex = this.ignoreDB ? dataEntity.getDataEntityIndex() : 0;
        Object[] values = new Object[this.propNames.size()];
        Object[] valuesDesc = new Object[this.propNames.size()];
        // The row context must be set before any `getValue` call, because every read below is
        // relative to this entity.
        this.rowModel.setRowContext(dataEntity.getDataEntity());
        Object pkValue = this.rowModel.getValue("id");
        boolean isBlank = false;
        for (int i = 0; i < this.propNames.size(); i++) {
            String key = this.propNames.get(i);
            Object value = this.rowModel.getValue(key);
            Object[] formatValues = this.formatValue(this.props.get(i), value);
            // The value is replaced by its normalized form so the blank test sees it. For example,
            // a null basedata value becomes 0L or "", and the comparator then decides whether that
            // is blank.
            value = formatValues[0];
            values[i] = formatValues[0];
            valuesDesc[i] = formatValues[1];
            if (this.ignoreBlank) {
                IDataEntityProperty prop = this.props.get(i);
                // Only properties that implement IValidatorHanlder can mark a row as blank. The
                // loop does not stop at the first blank field, so every slot is still filled.
                if (prop instanceof IValidatorHanlder && ((IValidatorHanlder) prop).getValueComparator().compareValue(value)) {
                    isBlank = true;
                }
            }
        }

        if (isBlank && this.ignoreBlank) {
            return null;
        }

        return new GroupKey(dataIndex, pkValue, values, valuesDesc);
    }

    @ExcludeFromJacocoGeneratedReport
    private void addProperty(IDataEntityProperty prop) {
        String propName = prop.getName();
        // A field listed twice is kept once, at the position of its first occurrence.
        if (this.propNames.contains(propName)) {
            return;
        }

        // For example, field "qty" becomes "entry.sub.qty" in a sub-entry, "entry.qty" in an
        // entry, and stays "qty" on the header.
        String fullPropName = propName;
        if (prop.getParent() instanceof SubEntryType) {
            SubEntryType subEntryType = (SubEntryType) prop.getParent();
            EntryType entryType = (EntryType) subEntryType.getParent();
            fullPropName = String.format("%s.%s.%s", entryType.getName(), subEntryType.getName(), propName);
        } else if (prop.getParent() instanceof EntryType) {
            fullPropName = String.format("%s.%s", prop.getParent().getName(), propName);
        }

        // Falls back to the field name when the property has no display name.
        String caption = prop.getName();
        if (prop instanceof DynamicProperty) {
            caption = ((DynamicProperty) prop).getDisplayName().toString();
        }

        this.props.add(prop);
        this.propNames.add(propName);
        this.fullPropNames.add(fullPropName);
        this.fldCaptions.add(caption);
    }

    private void initStatusProp(MainEntityType mainType, Map<String, Object> operationMeta) {
        // The status field is resolved only when operationMeta exists, its type is "submit" and a
        // parameter map is present; any other case leaves `statusProp` and `statusDefValue` null.
        if (operationMeta == null) {
            return;
        }
        String opType = (String) operationMeta.get("type");
        if (!StringUtils.equals("submit", opType)) {
            return;
        }
        Map<String, Object> parameter = (Map) operationMeta.get("parameter");
        if (parameter == null) {
            return;
        }
        String statusFieldKey = (String) parameter.get("statusProp");
        String value = (String) parameter.get("value");
        if (StringUtils.isNotBlank(statusFieldKey) && StringUtils.isNotBlank(value)) {
            if (!this.propNames.contains(statusFieldKey)) {
                this.statusProp = mainType.getProperty(statusFieldKey);
                if (this.statusProp != null && this.statusProp instanceof IFieldHandle) {
                    this.statusDefValue = (String) ((IFieldHandle) this.statusProp).getDefValue();
                }
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private Object[] formatValue(IDataEntityProperty property, Object value) {
        // Default pair: the value as read, and its String.valueOf text, or the localized
        // empty-value text when the value is null.
        Object[] values = new Object[]{value, value == null ? ResManager.loadKDString("空值", "GroupKeyBuilder_2", "hrmp-hbp-opplugin", new Object[0]) : String.valueOf(value)};
        if (property instanceof MuliLangTextProp) {
            boolean head = property.getParent() instanceof MainEntityType;
            DynamicObject data = null;
            // A header field read while the row model sits on an entry row must be taken from that
            // row's parent object.
            if (head && !(this.rowModel.getEntityType() instanceof MainEntityType)) {
                data = (DynamicObject) ((DynamicObject) this.rowModel.getActiveRow()).getParent();
            } else {
                data = (DynamicObject) this.rowModel.getActiveRow();
            }

            // Only with `checkMultilang` and an OrmLocaleValue does the key hold all language
            // texts. Otherwise it holds the value read through the row model.
            if (!checkMultilang || !(property.getValueFast(data) instanceof OrmLocaleValue)) {
                values[0] = value;
            } else {
                values[0] = property.getValueFast(data);
            }

            values[1] = value == null ? ResManager.loadKDString("空值", "GroupKeyBuilder_2", "hrmp-hbp-opplugin", new Object[0]) : value.toString();
        }

        if (property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp) property;
            // A null reference becomes 0L or "", matching the type of the referenced id, so empty
            // references compare equal to each other.
            if (value == null) {
                if (bdProp.getRefIdProp() instanceof LongProp) {
                    values[0] = 0L;
                } else {
                    values[0] = "";
                }

                values[1] = ResManager.loadKDString("空值", "GroupKeyBuilder_2", "hrmp-hbp-opplugin", new Object[0]);
            } else if (value instanceof DynamicObject) {
                // The key compares basedata by primary key, while the description uses the
                // property's display value.
                values[0] = ((DynamicObject) value).getPkValue();
                values[1] = bdProp.getDisplayValue(value);
            }
        } else {
            InteTimeZone zone;
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                values[1] = comboProp.getItemByName((String) value);
            } else if (property instanceof IntegerProp) {
                // Pattern "0" prints whole numbers without grouping, for example 1234 gives
                // "1234". An empty value is printed as 0.
                DecimalFormat format = new DecimalFormat("0");
                if (ObjectUtils.isEmpty(value)) {
                    value = 0;
                }

                values[1] = format.format(value);
            } else if (property instanceof DecimalProp) {
                StringBuilder sBuilder = new StringBuilder();
                // The pattern gets one '0' per decimal place of the property's scale. For example,
                // scale 2 gives ",###.00", so 1234.5 prints as "1,234.50".
                sBuilder.append(",###.");

                for (int i = 1; i <= ((DecimalProp) property).getScale(); ++i) {
                    sBuilder.append('0');
                }

                DecimalFormat format = new DecimalFormat(sBuilder.toString());
                if (ObjectUtils.isEmpty(value)) {
                    value = 0;
                }

                values[1] = format.format(value);
            } else if (property instanceof DateProp) {
                // DateProp is tested before DateTimeProp and cast to it, so date fields get the
                // date-only pattern rather than the date-time one.
                if (value != null) {
                    zone = ((DateTimeProp) property).getTimeZone(0L);
                    values[1] = zone.format((Date) value, new SimpleDateFormat("yyyy-MM-dd"));
                }
            } else if (property instanceof TimeProp) {
                if (value != null) {
                    // For time fields, -1 is shown as the empty-value text; other integers are
                    // seconds formatted by `getTimeFormat`.
                    if (value instanceof Integer && value.equals(-1)) {
                        values[1] = ResManager.loadKDString("空值", "GroupKeyBuilder_2", "hrmp-hbp-opplugin", new Object[0]);
                    } else if (value instanceof Integer) {
                        values[1] = getTimeFormat((Integer) value);
                    }
                }
            } else if (property instanceof DateTimeProp) {
                if (value != null) {
                    zone = ((DateTimeProp) property).getTimeZone(0L);
                    values[1] = zone.format((Date) value, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
                }
            } else if (property instanceof BooleanProp) {
                values[1] = (Boolean) value ? ResManager.loadKDString("是", "GroupKeyBuilder_3", "hrmp-hbp-opplugin", new Object[0]) : ResManager.loadKDString("否", "GroupKeyBuilder_4", "hrmp-hbp-opplugin", new Object[0]);
            } else if (property instanceof TextProp && StringUtils.isBlank(value)) {
                value = "";
                values[1] = StringUtils.isBlank(value) ? ResManager.loadKDString("空值", "GroupKeyBuilder_2", "hrmp-hbp-opplugin", new Object[0]) : value;
            }
        }

        return values;
    }

    @ExcludeFromJacocoGeneratedReport
    public static String getTimeFormat(int time) {
        // Splits seconds into zero-padded hours, minutes and seconds. For example, 3725 gives
        // "01:02:05". Hours are not capped, so 90000 gives "25:00:00".
        int hh = time / 3600;
        int mm = (time % 3600) / 60;
        int ss = (time % 3600) % 60;
        return (hh < 10 ? "0" + hh : hh) + ":"
                + (mm < 10 ? "0" + mm : mm) + ":"
                + (ss < 10 ? "0" + ss : ss);
    }
}
