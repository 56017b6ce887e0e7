/*
 * Compares two stored versions of one entity record and returns their differences in a
 * HisVersionDifferenceBo. contrast loads both rows by id and, when the caller lacks attachment
 * permission, blanks their attachment fields. It then fills the shared fields mainEntityType,
 * monitorFields and ignoreProps, and buildModifyInfo walks header fields, multi-select basedata
 * fields, entries and nested sub-entries. Entry rows are paired across versions by a long column
 * whose name starts with entryboid: an unmatched new row is flagged "+" and an unmatched old row
 * "-". Field values are turned into display text, compared as text and masked through the privacy
 * service. buildModifyInfo reads the fields that contrast sets, so without contrast no header or
 * row field is compared.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.attach.IAttachmentFieldModelProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.log.EntityModifyInfo;
import kd.hr.hbp.business.log.FieldModifyInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.hismodel.HisVersionDifferenceBo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 纵向历史数据版本对比
 */
public class HisVersionContrastService {

    private static final Log LOGGER = LogFactory.getLog(HisVersionContrastService.class);

    /**
     * Type of the loaded new record, set in contrast; getBillNo reads it to find the number or
     * bill-number property.
     */
    private MainEntityType mainEntityType;

    /**
     * Only compared with "delete" in isDeleteOperate; its initial value "save" makes
     * isDeleteOperate false.
     */
    private String operate = "save";

    /**
     * Every field of the entity by key, taken from the metadata cache. setContrastProps uses it as
     * the candidate list and compares nothing while it is null or empty.
     */
    private Map<String, IDataEntityProperty> monitorFields;

    /**
     * Field keys that setContrastProps skips even when they are monitored fields; filled in
     * contrast.
     */
    private List<String> ignoreProps;

    /**
     * Each call returns a new instance, so the fields that contrast fills are not shared between
     * callers that use this method.
     */
    public static HisVersionContrastService getInstance() {
        return new HisVersionContrastService();
    }

    /**
     * Loads both ids with one OR filter and indexes the rows by id. A comparison needs both rows;
     * otherwise the result is built with success false and a message naming the missing id. For
     * example, newId 10 and oldId 9 with only row 10 stored report id 9. If newId equals oldId,
     * both lookups return the same object.
     */
    public HisVersionDifferenceBo contrast(String entity, Long newId, Long oldId, boolean hasAttachSearchPerm) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entity);
        QFilter qFilter = new QFilter("id", "=", newId).or("id", "=", oldId);
        DynamicObject[] dys = serviceHelper.loadDynamicObjectArray(qFilter.toArray());
        Map<Long, DynamicObject> map = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));
        DynamicObject newDyn = map.get(newId);

        DynamicObject oldDyn = map.get(oldId);
        if (newDyn != null && oldDyn != null) {
            // Attachment fields are blanked before any comparison reads the records, so both
            // versions hold null there when permission is missing.
            processAttachField(newDyn, oldDyn, hasAttachSearchPerm);
            mainEntityType = (MainEntityType) newDyn.getDataEntityType();
            // Candidate fields come from the metadata cache by entity name; setContrastProps later
            // resolves each key against the loaded record's own property collection.
            monitorFields = EntityMetadataCache.getDataEntityType(mainEntityType.getName()).getAllFields();
            ignoreProps = Stream.of("entryboid", "sourcevid", "datastatus", "hisversion", "versionsource", "firstbsed", "bred", "brled", "ismodify").collect(Collectors.toList());
            EntityModifyInfo info = buildModifyInfo(newDyn, oldDyn);
            return buildRetureData(entity, newId, oldId, newDyn, oldDyn, info, true, hasAttachSearchPerm);
        }
        return buildRetureData(entity, newId, oldId, newDyn, oldDyn, null, false, hasAttachSearchPerm);
    }

    /**
     * Without attachment search permission, nulls attachment fields in both records at header
     * level, in each entry row and in each row of sub-entries of those entries. With permission it
     * returns at once. Attachment fields nested deeper than a sub-entry are left as loaded.
     */
    private void processAttachField(DynamicObject newDyn, DynamicObject oldDyn, boolean hasAttachSearchPerm) {
        if (hasAttachSearchPerm) {
            return;
        }
        IDataEntityType mainEntityType = newDyn.getDataEntityType();
        DataEntityPropertyCollection collection = mainEntityType.getProperties();
        // An entity type with no properties has nothing to clear.
        if (null == collection || collection.size() == 0) {
            return;
        }
        for (IDataEntityProperty property : collection) {
            if (property instanceof AttachmentProp) {
                newDyn.set(property, null);
                oldDyn.set(property, null);
            } else if (property instanceof EntryProp) {
                DataEntityPropertyCollection dpEntry = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
                for (IDataEntityProperty entryProperty : dpEntry) {
                    if (entryProperty instanceof AttachmentProp) {
                        // Both versions are cleared with the same property object, which comes
                        // from the new record's type.
                        setEntryValueNull(newDyn, property, entryProperty);
                        setEntryValueNull(oldDyn, property, entryProperty);
                    } else if (entryProperty instanceof SubEntryProp) {
                        DataEntityPropertyCollection dpSubEntry = ((SubEntryProp) entryProperty).getDynamicCollectionItemPropertyType().getProperties();
                        for (IDataEntityProperty subEntryProperty : dpSubEntry) {
                            if (subEntryProperty instanceof AttachmentProp) {
                                setSubEntryValueNull(newDyn, property, entryProperty, subEntryProperty);
                                setSubEntryValueNull(oldDyn, property, entryProperty, subEntryProperty);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Nulls one column in every row of an entry collection; a missing collection or a null row is
     * skipped.
     */
    private void setEntryValueNull(DynamicObject dynamicObject, IDataEntityProperty property, IDataEntityProperty entryProperty) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(property);
        if (null == dynamicObjectCollection) {
            return;
        }
        for (DynamicObject dyRow : dynamicObjectCollection) {
            if (null == dyRow) {
                continue;
            }
            dyRow.set(entryProperty, null);
        }
    }

    /**
     * Works like setEntryValueNull one level deeper: for each entry row, nulls the column in every
     * row of that row's sub-entry collection. Null collections and null rows at either level are
     * skipped.
     */
    private void setSubEntryValueNull(DynamicObject dynamicObject, IDataEntityProperty property, IDataEntityProperty entryProperty, IDataEntityProperty subEntryProperty) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(property);
        if (null == dynamicObjectCollection) {
            return;
        }
        for (DynamicObject dyRow : dynamicObjectCollection) {
            if (null == dyRow) {
                continue;
            }

            DynamicObjectCollection subDyCol = dyRow.getDynamicObjectCollection(entryProperty);
            if (null == subDyCol) {
                continue;
            }
            for (DynamicObject dySubRow : subDyCol) {
                if (null == dySubRow) {
                    continue;
                }
                dySubRow.set(subEntryProperty, null);
            }

        }
    }

    /**
     * Assembles the result object. Attachment lists are fetched only with permission and are keyed
     * by the id as a string, so each version gets its own list, or null when it has none. On
     * success the EntityModifyInfo tree is written as JSON; a Jackson failure is logged and leaves
     * the difference info unset. On failure the message names the id whose row was missing.
     */
    @ExcludeFromJacocoGeneratedReport
    private HisVersionDifferenceBo buildRetureData(String entity, Long newId, Long oldId,
                                                   DynamicObject newDyn, DynamicObject oldDyn, EntityModifyInfo info, boolean isSuccess, boolean hasAttachSearchPerm) {
        ObjectMapper mapper = new ObjectMapper();

        Map<String, List<Map<String, Object>>> attachment = null;
        if (hasAttachSearchPerm) {
            attachment = getAttachmentById(newId, oldId, entity);
        }

        IAttachmentFieldModelProxy attachmentFieldModel =ServiceFactory.getService(IAttachmentFieldModelProxy.class);
        attachmentFieldModel.checkIfHasAttProp(entity);

        HisVersionDifferenceBo bo = new HisVersionDifferenceBo();
        bo.setEntityNumber(entity);
        bo.setEntityName(getEntityNameByNumber(entity));
        bo.setNewId(newId);
        bo.setOldId(oldId);
        bo.setNewDyn(newDyn);
        bo.setOldDyn(oldDyn);
        bo.setSuccess(isSuccess);

        if (attachment != null) {
            bo.setOldAttachments(attachment.get(String.valueOf(oldId)));
            bo.setNewAttachments(attachment.get(String.valueOf(newId)));
        }

        if (isSuccess) {
            try {
                bo.setDifferenceInfo(mapper.writeValueAsString(info));
            } catch (JsonProcessingException e) {
                LOGGER.error("HisVersionContrastService.buildRetureData is error ", e);
            }
        } else {
            // Reached only when at least one row is missing. When both are missing, the new id is
            // the one reported.
            Long nullId = newDyn == null ? newId : oldId;
            bo.setErrorMsg(String.format(ResManager.loadKDString("ID为 %1$s 的对象为空", "HisVersionContrastService_0", "hrmp-hbp-business", new Object[0]), nullId));
        }

        return bo;
    }
    /**
     * Converts the ids to strings because attachment maps carry a string pk, then groups the
     * returned maps by that pk. The set drops the duplicate when both ids are equal. It returns
     * null when no attachment is found, which leaves both attachment lists in the result unset.
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, List<Map<String, Object>>> getAttachmentById(Long newId, Long oldId, String entityNumber) {
        Set<Long> ids = Stream.of(newId, oldId).collect(Collectors.toSet());
        Set<Object> idSet = ids.stream().map(dy -> String.valueOf(dy)).collect(Collectors.toSet());
        List<Map<String, Object>> list = HisAttachmentService.generateAttachmentMapById(idSet, entityNumber);
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<>(2);
        for (Map<String, Object> map : list) {
            if (map.containsKey("pk")) {
                // Maps without a pk are dropped. The cast requires the pk value to be a String.
                String pk = (String) map.get("pk");
                result.computeIfAbsent(pk, key -> new ArrayList<>(16)).add(map);
            }
        }

        return result;
    }

    /**
     * Reads the entity's localized display name from the entity metadata table by its number.
     */
    private ILocaleString getEntityNameByNumber(String entity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_devpn_entitymeta");
        QFilter qFilter = new QFilter("number", "=", entity);
        DynamicObject dy = helper.queryOne("name", qFilter.toArray());
        return dy.getLocaleString("name");
    }

    /**
     * 构造主实体变更信息
     *
     * @param newDyn 新单据数据包
     * @param oldDyn 旧单据数据包
     * @return EntityModifyInfo
     */
    public EntityModifyInfo buildModifyInfo(DynamicObject newDyn, DynamicObject oldDyn) {
        // A record without a primary key gives null, which Jackson writes as the JSON literal null
        // in contrast.
        Object pkValObj = newDyn.getPkValue();
        if (pkValObj == null) {
            return null;
        }
        boolean isDeleteOperate = isDeleteOperate();
        // A record counts as new when it was not read from the database and no delete is in
        // progress. New and delete exclude each other; when both are false the comparison is an
        // update.
        boolean isNewOperate = !(newDyn.getDataEntityState().getFromDatabase()) && !isDeleteOperate;
        return buildEntityModifyInfo(newDyn, oldDyn, isDeleteOperate, isNewOperate);
    }
    /**
     * Takes the number property for basedata types or the bill-number property for bill types from
     * mainEntityType and reads its value from the given record. Any other type, or a basedata type
     * with no number property, gives an empty string. The cast requires that property to hold a
     * String.
     */
    @ExcludeFromJacocoGeneratedReport
    private String getBillNo(DynamicObject dynamicObject) {
        IDataEntityProperty billNoProp = null;
        if (mainEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) mainEntityType;
            if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
                billNoProp = mainEntityType.findProperty(bdType.getNumberProperty());
            }
        } else if (mainEntityType instanceof BillEntityType) {
            billNoProp = mainEntityType
                    .findProperty(((BillEntityType) mainEntityType).getBillNo());
        }

        if (billNoProp != null) {
            return (String) billNoProp.getValue(dynamicObject);
        }
        return "";
    }

    /**
     * Builds the change tree for one record. Header field changes come first. Then each collection
     * property yields either one multi-select basedata field change or child nodes for its changed
     * rows. Rows are matched across versions by their entryboid column, not by position or primary
     * key, so a row that moved still pairs with its old version.
     */
    private EntityModifyInfo buildEntityModifyInfo(DynamicObject newDyn, DynamicObject oldDyn,
                                                   boolean isDeleteOperate, boolean isNewOperate) {
        IDataEntityType mainEntityType = newDyn.getDataEntityType();
        if (isDeleteOperate) {
            // For a delete, the old record's type decides which collection properties are walked.
            mainEntityType = oldDyn.getDataEntityType();
        }
        // The node key comes from the new record here, including for a delete.
        String pkValueStr = newDyn.getPkValue().toString();

        boolean isUpdateOperate = !isDeleteOperate && !isNewOperate;
        EntityModifyInfo mainModifyInfo = new EntityModifyInfo();
        mainModifyInfo.setKeyID(pkValueStr);
        // A blank number leaves the caption unset.
        String billNo = getBillNo(newDyn);
        if (!StringUtils.isBlank(billNo)) {
            mainModifyInfo.setCaption(billNo);
        }

        //  添加主要信息变化字段
        buildHeaderPropsInfo(newDyn, oldDyn, isDeleteOperate, isNewOperate, mainModifyInfo);
        // 循环处理实体属性
        for (ICollectionProperty subEntryProperty : mainEntityType.getProperties().getCollectionProperties(
                false)) {
            // The lower-cased name is the child key under which row nodes are added to the parent.
            String subEntryName = subEntryProperty.getName().toLowerCase();
            // 国际化实体过滤
            if (subEntryProperty instanceof DynamicLocaleProperty
                    || HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                continue;
            }
            // 多选基础资料新增或者删除，需要更新对应的字段信息
            if (subEntryProperty instanceof MulBasedataProp) {
                handleMulBasedata(newDyn, oldDyn, isDeleteOperate, isNewOperate, mainModifyInfo,
                        subEntryProperty);
                // Multi-select basedata is summarized as one field change on the parent, not as
                // child rows.
                continue;
            }
            // The default matching column. It is replaced below by the first BigIntProp of the row
            // type whose name starts with entryboid, and that choice is kept for later rows and
            // for the delete pass.
            String entryBoidProperty = "entryboid";
            //  newEntry和oldEntry分别是新旧版本的数据行的集合
            DynamicObjectCollection newEntry =
                    newDyn != null ? (DynamicObjectCollection) subEntryProperty.getValueFast(newDyn)
                            : null;
            DynamicObjectCollection oldEntry =
                    oldDyn != null ? (DynamicObjectCollection) subEntryProperty.getValueFast(oldDyn)
                            : null;

            // 处理新增
            if (newEntry != null) {
                // Rows with an empty primary key are skipped by the check below and never produce
                // a change node.
                for (int index = 0; index < newEntry.size(); index++) {
                    //  一行新数据
                    DynamicObject newRowData = newEntry.get(index);
                    //  一行新数据的pk
                    Object pkValue = newRowData.getPkValue();
                    //  按分录boid判断该行是否存在于旧数据行中：
                    //  如果不存在，则该行为新增的明细数据
                    //  如果存在则该行为更新的明细信息
                    if (!HRObjectUtils.isEmpty(pkValue)) {
                        for (IDataEntityProperty subProperty : newEntry.getDynamicObjectType().getProperties()) {
                            if (subProperty.getName().startsWith("entryboid") && subProperty instanceof BigIntProp) {
                                entryBoidProperty = subProperty.getName();
                                break;
                            }
                        }
                        DynamicObject oldRowData = null;
                        // Example: a new row whose entryboid is 501 pairs with the old row whose
                        // entryboid is 501. If no old row has 501, or there is no old collection,
                        // the row counts as added.
                        long entryBoid = newRowData.getLong(entryBoidProperty);
                        String finalEntryBoidProperty = entryBoidProperty;
                        boolean isNewRow = oldEntry == null || oldEntry.stream().noneMatch(
                                y -> y.getLong(finalEntryBoidProperty) == entryBoid);
                        // 不是新行，已有老数据，则取老数据进行比较查看是否有变化的字段
                        if (!isNewRow && oldEntry != null) {
                            oldRowData = oldEntry.stream()
                                                 .filter(o -> o.getLong(
                                                         finalEntryBoidProperty) == entryBoid)
                                                 .findFirst().orElse(null);
                        }
                        // isNewOperate is passed down so that rows of a new record are flagged as
                        // added. index is the position in the new collection and only shapes the
                        // caption when the row has no sequence value.
                        EntityModifyInfo subModifyInfo = buildSubEntry(false, isNewOperate, isNewRow,
                                false, subEntryProperty, index, newRowData, oldRowData,
                                subEntryProperty.getName());
                        // Rows with no field change and no changed child are dropped, so unchanged
                        // rows do not appear.
                        if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                            mainModifyInfo.addChild(subEntryName, subModifyInfo);
                        }
                    }
                }
            }

            // 处理删除
            if (isUpdateOperate && oldEntry != null) {
                String finalEntryBoidProperty = entryBoidProperty;
                // Old rows whose matching column value appears in no new row count as removed and
                // are built with no new row data. Example: old rows 501 and 502 with only 501 left
                // in the new collection make 502 a removed row. The matching column is the one
                // found in the pass above, or entryboid when no new row had a primary key.
                List<DynamicObject> deletedSubObjs = oldEntry.stream().filter(s -> {
                    assert newEntry != null;
                    return newEntry.stream().noneMatch(y -> y.getLong(
                                        finalEntryBoidProperty) == s.getLong(
                                        finalEntryBoidProperty));
                }).collect(Collectors.toList());
                for (DynamicObject deletedSubObj : deletedSubObjs) {
                    EntityModifyInfo subModifyInfo = buildSubEntry(false, false, false, true,
                            subEntryProperty, oldEntry.indexOf(deletedSubObj), null, deletedSubObj,
                            subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        }
        return mainModifyInfo;
    }
    /**
     * Summarizes a multi-select basedata field as one comma-joined text per version and records
     * one field change. A delete records old text to null, a new record null to new text, and an
     * update compares both texts. Example: old "A,B" and new "A,C" records the pair ("A,B",
     * "A,C"). Texts follow collection order, so the same items in another order also count as a
     * change.
     */
    @ExcludeFromJacocoGeneratedReport
    private void handleMulBasedata(DynamicObject newDyn, DynamicObject oldDyn,
                                   boolean isDeleteOperate, boolean isNewOperate, EntityModifyInfo mainModifyInfo,
                                   ICollectionProperty subEntryProperty) {
        if (subEntryProperty == null) {
            return;
        }
        MulBasedataProp mulbdProp = (MulBasedataProp) subEntryProperty;
        if (isDeleteOperate) {
            DynamicObjectCollection mulSelObjs =
                    oldDyn == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(oldDyn);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            //  删除整个字段变更信息
            if (!StringUtils.isBlank(mulBasedataPropValue)) {
                FieldModifyInfo fieldModifyInfo =
                        new FieldModifyInfo(mulBasedataPropValue, null,
                                subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else if (isNewOperate) {
            // 整体新增，整个字段信息的变更记录也为新增
            DynamicObjectCollection mulSelObjs =
                    newDyn == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(newDyn);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            if (!StringUtils.isBlank(mulBasedataPropValue)) {
                FieldModifyInfo fieldModifyInfo =
                        new FieldModifyInfo(null, mulBasedataPropValue,
                                subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else {
            // 更新
            DynamicObjectCollection mulSelObjs =
                    newDyn == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(newDyn);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            DynamicObjectCollection mulSelObjsOld =
                    oldDyn == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(oldDyn);
            String mulBasedataPropValueOld = getMulBasedataPropValue(mulSelObjsOld, mulbdProp);
            // 多选基础资料字段进行比较
            if ((!StringUtils.isBlank(mulBasedataPropValue)
                    && !mulBasedataPropValue.equals(mulBasedataPropValueOld)) || (
                    !StringUtils.isBlank(mulBasedataPropValueOld) && !mulBasedataPropValueOld.equals(
                            mulBasedataPropValue))) {
                FieldModifyInfo fieldModifyInfo =
                        new FieldModifyInfo(mulBasedataPropValueOld, mulBasedataPropValue,
                                subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        }
    }

    /**
     * 添加主要信息变化字段
     */
    private void buildHeaderPropsInfo(DynamicObject newDyn, DynamicObject oldDyn,
                                      boolean isDeleteOperate, boolean isNewOperate, EntityModifyInfo mainModifyInfo) {
        // 比较字段
        List<IDataEntityProperty> headerProps = new ArrayList<>();
        // Header fields are the monitored fields resolved against the records' own type, in
        // ordinal order. buildFieldModifyInfo returns null for unchanged fields, and those are
        // skipped.
        setContrastProps(oldDyn, newDyn, headerProps);
        for (IDataEntityProperty headerProp : headerProps) {
            FieldModifyInfo fieldModifyInfo =
                    buildFieldModifyInfo(newDyn, oldDyn, headerProp, false);
            if (Objects.isNull(fieldModifyInfo)) {
                continue;
            }
            mainModifyInfo.addField(headerProp.getName(), fieldModifyInfo);
        }
        // 修改标记字段
        if (isDeleteOperate) {
            // The flag marks the whole record as removed or added; an update leaves it unset.
            mainModifyInfo.setFlag("-");
        } else if (isNewOperate) {
            mainModifyInfo.setFlag("+");
        }

    }

    /**
     * Builds the node for one row. The key is the new row's primary key, or the old row's for a
     * removed row; with neither, the row gives null. The caption is the entry display name, a dot
     * and the row's sequence value, falling back to position plus one, so index 2 without a
     * sequence value gives suffix 3. It then compares the row's fields, sets the add or remove
     * flag and recurses into the row's own collections.
     */
    private EntityModifyInfo buildSubEntry(boolean isDeleteOperate, boolean isNewOperate,
                                           boolean isNewRow, boolean isDeleteRow, ICollectionProperty collectionProperty, int indexOfEntry,
                                           DynamicObject newRowData, DynamicObject oldRowData, String parentPropertyPath) {
        Object newRowPkValue = newRowData != null ? newRowData.getPkValue() : null;
        Object oldRowPkValue = oldRowData != null ? oldRowData.getPkValue() : null;
        String oldPkValueStr = oldRowPkValue != null ? oldRowPkValue.toString() : null;
        // A removed row has no new data, so the old key becomes the node key.
        String newPkValueStr = newRowPkValue != null ? newRowPkValue.toString() : oldPkValueStr;

        if (StringUtils.isBlank(newPkValueStr)) {
            return null;
        }
        DynamicObjectType oldRowDynamicType =
                (oldRowData != null ? oldRowData.getDynamicObjectType() : null);
        DynamicObjectType newRowDynamicType =
                (newRowData != null ? newRowData.getDynamicObjectType() : oldRowDynamicType);
        String entryDisplayName = collectionProperty.getDisplayName().getLocaleValue();
        if (newRowDynamicType == null) {
            return null;
        }
        // One-based position used when no sequence value can be read.
        String seqStr = ("" + (indexOfEntry + 1));
        if (newRowDynamicType instanceof IEntryType) {
            IDataEntityProperty entrySeq = ((IEntryType) newRowDynamicType).getSeqProperty();
            if (entrySeq != null) {
                try {
                    // The sequence is read from the new row, or from the old row for a removed
                    // row. An ORMArgInvalidException is logged and keeps the position fallback.
                    Object seqVal = entrySeq.getValue(newRowData != null ? newRowData : oldRowData);
                    if (seqVal != null) {
                        seqStr = seqVal.toString();
                    }
                } catch (ORMArgInvalidException e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }
        String caption = entryDisplayName + "." + seqStr;
        EntityModifyInfo entityModifyInfo = new EntityModifyInfo(newPkValueStr, caption);
        // Field comparison runs first. handleMainEntry may set a flag, and the removed or added
        // flags set below then take precedence.
        handleMainEntry(isDeleteOperate, isNewOperate, newRowData, oldRowData, entityModifyInfo);
        if (isDeleteRow || isDeleteOperate) {
            entityModifyInfo.setFlag("-");
        } else if (isNewOperate || isNewRow) {
            entityModifyInfo.setFlag("+");
        }
        // For a delete, the old row's type drives the recursion into nested collections.
        if (isDeleteOperate && oldRowData != null) {
            newRowDynamicType = oldRowDynamicType;
        }
        if (newRowDynamicType != null) {
            if (newRowDynamicType.getProperties() != null) {
                for (ICollectionProperty subEntryProperty : newRowDynamicType.getProperties()
                                                                             .getCollectionProperties(false)) {
                    // parentPropertyPath grows by one dotted segment per level, for example entry
                    // then entry.subentry.
                    handleSubEntry(isDeleteOperate, isNewOperate, newRowData, oldRowData, parentPropertyPath,
                            entityModifyInfo, subEntryProperty);
                }
            }
        }
        return entityModifyInfo;
    }

    /**
     * Compares one nested collection of a row with the same collection of its matched old row,
     * matching rows by entryboid as the top level does. A removed row has no new data, which gives
     * an empty new collection, so every old nested row becomes a removed child. An added row has
     * no old row, so every nested row with a key counts as added.
     */
    private void handleSubEntry(boolean isDeleteOperate, boolean isNewOperate, DynamicObject newDyn,
                                DynamicObject oldDyn, String parentPropertyPath, EntityModifyInfo entityModifyInfo,
                                ICollectionProperty subEntryProperty) {
        String subEntryName = subEntryProperty.getName().toLowerCase();
        if (subEntryProperty instanceof DynamicLocaleProperty) {
            return;
        }
        if (subEntryProperty instanceof MulBasedataProp) {
            handleMulBasedata(newDyn, oldDyn, isDeleteOperate, isNewOperate, entityModifyInfo,
                    subEntryProperty);
        } else {
            String entryBoidProperty = "entryboid";
            DynamicObjectCollection newSubEntry =
                    newDyn == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(newDyn);
            DynamicObjectCollection oldSubEntry =
                    oldDyn != null ? (DynamicObjectCollection) subEntryProperty.getValueFast(oldDyn)
                            : null;
            // 处理新增
            for (int index = 0; index < newSubEntry.size(); index++) {
                DynamicObject newSubRowData = newSubEntry.get(index);
                Object pkValue = newSubRowData.getPkValue();
                if (pkValue == null) {
                    continue;
                }
                // The matching column is looked up on the old collection's type when one exists,
                // otherwise on the new one.
                DynamicObjectCollection entry = oldSubEntry == null ? newSubEntry : oldSubEntry;
                for (IDataEntityProperty subProperty : entry.getDynamicObjectType().getProperties()) {
                    if (subProperty.getName().startsWith("entryboid") && subProperty instanceof BigIntProp) {
                        entryBoidProperty = subProperty.getName();
                        break;
                    }
                }
                long entryBoid = newSubRowData.getLong(entryBoidProperty);
                DynamicObject oldSubRowData = null;
                String finalEntryBoidProperty = entryBoidProperty;
                boolean isSubNewRow = oldSubEntry == null || oldSubEntry.stream().noneMatch(
                        y -> y.getLong(finalEntryBoidProperty) == entryBoid);
                if (!isSubNewRow && oldSubEntry != null) {
                    oldSubRowData = oldSubEntry.stream().filter(
                                                       o -> o.getLong(
                                                               finalEntryBoidProperty) == entryBoid)
                                               .findFirst().orElse(null);
                }
                EntityModifyInfo subEntryModifyInfo =
                        buildSubEntry(false, isNewOperate, isSubNewRow, false, subEntryProperty, index,
                                newSubRowData, oldSubRowData, parentPropertyPath + "." + subEntryProperty.getName());
                if (subEntryModifyInfo != null && !subEntryModifyInfo.isEmpty()) {
                    entityModifyInfo.addChild(subEntryName, subEntryModifyInfo);
                }
            }
            // 处理删除
            if (!isNewOperate && oldSubEntry != null) {
                String finalEntryBoidProperty = entryBoidProperty;
                List<DynamicObject> deletedSubRowData = oldSubEntry.stream().filter(
                                s -> newSubEntry.stream().noneMatch(y -> y.getLong(
                                        finalEntryBoidProperty) == s.getLong(
                                        finalEntryBoidProperty)))
                                                                   .collect(Collectors.toList());
                for (DynamicObject deletedSubDyn : deletedSubRowData) {
                    EntityModifyInfo subEntryModifyInfo =
                            buildSubEntry(false, false, false, true, subEntryProperty,
                                    oldSubEntry.indexOf(deletedSubDyn), null, deletedSubDyn,
                                    parentPropertyPath + "." + subEntryProperty.getName());
                    if (subEntryModifyInfo != null && !subEntryModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subEntryModifyInfo);
                    }
                }
            }
        }
    }

    /**
     * Compares the fields of one row and adds a change for each field whose text differs. When
     * isDeleteOperate is true the new value is not read, so each non-null old value is reported
     * against null.
     */
    private void handleMainEntry(boolean isDeleteOperate, boolean isNewOperate, DynamicObject newDyn,
                                 DynamicObject oldDyn, EntityModifyInfo entityModifyInfo) {
        //  比较字段
        List<IDataEntityProperty> entryProps = new ArrayList<>();
        setContrastProps(oldDyn, newDyn, entryProps);
        for (IDataEntityProperty entryProp : entryProps) {
            FieldModifyInfo fieldModifyInfo =
                    buildFieldModifyInfo(newDyn, oldDyn, entryProp, isDeleteOperate);
            if (Objects.isNull(fieldModifyInfo)) {
                continue;
            }
            entityModifyInfo.addField(entryProp.getName(), fieldModifyInfo);
        }

        if (isDeleteOperate) {
            entityModifyInfo.setFlag("-");
        } else if (isNewOperate) {
            entityModifyInfo.setFlag("+");
        }
    }

    /**
     * Turns a field into comparable text. Simple fields with a field handle use their display
     * value and other simple fields their raw string. Complex fields use the referenced object's
     * name or a flex field's aliases. Any error on a complex field gives null, as does any other
     * kind of property.
     */
    private String getPropertyValue(DynamicObject dynamicObject,
                                    IDataEntityProperty dynamicProperty) {
        if (dynamicProperty instanceof DynamicSimpleProperty) {
            //  IFieldHandle 字段取展示值
            if (dynamicProperty instanceof IFieldHandle) {
                return getFieldHandle(dynamicObject, dynamicProperty);
            }
            //  非IFieldHandle 属性值
            return dynamicObject.getString(dynamicProperty.getName());

        } else if (dynamicProperty instanceof DynamicComplexProperty) {
            try {
                return getComplexProp(dynamicObject, dynamicProperty);
            }catch(Exception e){
                return null;
            }
        }
        return null;
    }
    /**
     * Flex fields become their non-blank aliases joined by "; ", so aliases x and y give "x; y".
     * Other complex fields give the name of the referenced object.
     */
    @ExcludeFromJacocoGeneratedReport
    @NotNull
    private String getComplexProp(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        if (dynamicProperty instanceof FlexProp) {
            List<Map<String, Object>> flexValues =
                    FlexValueFormatUtils.getListDisplayValue(
                            dynamicObject, (FlexProp) dynamicProperty,
                            ((FlexProp) dynamicProperty).getBasePropertyKey());
            List<String> displayValues = new ArrayList<>();
            for (Map<String, Object> item : flexValues) {
                String alias = (String) item.get("alias");
                if (StringUtils.isNotBlank(alias)) {
                    displayValues.add(alias);
                }
            }
            return String.join("; ", displayValues);
        }
        DynamicObject obj = dynamicObject.getDynamicObject(dynamicProperty);
        // An unset reference makes requireNonNull throw here, and getPropertyValue catches that
        // and returns null.
        return Objects.requireNonNull(Optional.ofNullable(obj).map(s -> s.getString("name"))
                                              .orElse(null));
    }
    /**
     * Gets a field's display text with fallbacks. Time fields use their base display value. Other
     * fields go through a list column built for the field, and if that throws, through the field's
     * base display value. If an outer step throws, the raw string of the field is used.
     */
    @ExcludeFromJacocoGeneratedReport
    @Nullable
    private String getFieldHandle(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        try {
            if (dynamicProperty instanceof TimeProp) {
                TimeProp timeProp = (TimeProp) dynamicProperty;
                Object timePropObj = timeProp.getBasePropDisplayValue(dynamicObject);
                return timePropObj != null ? timePropObj.toString() : null;
            } else {
                try {
                    IFieldHandle fldHandle = (IFieldHandle) dynamicProperty;
                    ListField listField = new ListField(dynamicProperty.getName());
                    listField.setSrcFieldProp(dynamicProperty);
                    listField.setFieldProp(dynamicProperty);
                    AbstractColumnDesc listColumnDesc = fldHandle.getListColumnDesc(listField);
                    listColumnDesc.setFormaType(2);
                    Object valueObj = listColumnDesc.getValue(dynamicObject);
                    // An array value yields its first element. An empty array falls through to the
                    // array's own toString.
                    if (valueObj instanceof Object[]) {
                        Object[] val = (Object[]) valueObj;
                        if (val.length > 0) {
                            Object o = val[0];
                            return o != null ? o.toString() : null;
                        }
                    }
                    return valueObj != null ? valueObj.toString() : null;
                } catch (Exception e1) {
                    //  抛错后尝试获取字段展示值
                    IFieldHandle fldHandle = (IFieldHandle) dynamicProperty;
                    Object dispValueObj = fldHandle.getBasePropDisplayValue(dynamicObject);
                    return dispValueObj != null ? dispValueObj.toString() : null;
                }
            }
        } catch (Exception e) {
            // 都出异常就当它是简单类型字段
            return dynamicObject.getString(dynamicProperty.getName());
        }
    }
    /**
     * Joins the display property of each referenced basedata row with commas, skipping null
     * references, null values and blank text. Example: display values "A", blank and "C" give
     * "A,C". A null or empty collection, or a null field, gives an empty string.
     */
    @ExcludeFromJacocoGeneratedReport
    private String getMulBasedataPropValue(DynamicObjectCollection mulSelObjs,
                                           MulBasedataProp mulbdProp) {
        if (mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject mulSelObj : mulSelObjs) {
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            DynamicObject refBaseObj = (DynamicObject) refBaseProp.getValue(mulSelObj);
            // getRefBaseProp is read once per selected row. A null referenced object is skipped.
            if (refBaseObj == null) {
                continue;
            }
            Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
            if (displayPropObj == null) {
                continue;
            }
            String value = displayPropObj.toString();
            if (!StringUtils.isBlank(value)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(value);
            }
        }

        return sb.toString();
    }

    /**
     * Returns null when the unmasked texts of both versions are equal under HRStringUtils.equals.
     * Otherwise it returns a change holding the masked old and new values and the field's display
     * name. Because the check uses unmasked text, two values that mask alike but differ still
     * count as a change. With isDelete the new value stays null.
     */
    private FieldModifyInfo buildFieldModifyInfo(DynamicObject newDyn, DynamicObject oldDyn,
                                                 IDataEntityProperty property, boolean isDelete) {
        LocaleString name = property.getDisplayName();
        String displayName;
        // Falls back to the field key when the field has no display name.
        if (name != null) {
            displayName = name.toString();
        } else {
            displayName = property.getName();
        }
        String newValue = null;
        if (newDyn != null && !isDelete) {
            newValue = getPropertyValue(newDyn, property);
        }
        Object desensitizeNewValue = PrivacyCenterServiceHelper.getDesensitizeValue(property,
                Lang.get().toString(), "FORM", newDyn, newValue);
        String oldValue = null;
        if (oldDyn != null) {
            oldValue = getPropertyValue(oldDyn, property);
        }
        Object desensitizeOldValue = PrivacyCenterServiceHelper.getDesensitizeValue(property,
                Lang.get().toString(), "FORM", newDyn, oldValue);
        if (HRStringUtils.equals(newValue, oldValue)) {
            return null;
        }
        return new FieldModifyInfo(desensitizeOldValue, desensitizeNewValue, displayName);
    }

    /**
     * Fills contrastProps with the fields to compare. A monitored field is kept when it is not in
     * ignoreProps, is not a creator, create-date, modifier or modify-date field, has an alias and
     * is not an encrypted simple field. It is then replaced by the property with the same key on
     * the record's own type, and keys that type lacks are dropped. For entry rows, only monitored
     * keys that exist on the row type are compared.
     */
    private void setContrastProps(DynamicObject oldDyn, DynamicObject newDyn,
                                  List<IDataEntityProperty> contrastProps) {

        // 无监控字段时不做比较
        if (monitorFields != null && monitorFields.size() != 0) {
            // A removed row has no new side, so the old record supplies the type.
            newDyn = newDyn == null ? oldDyn : newDyn;
            DataEntityPropertyCollection properties = newDyn.getDataEntityType().getProperties();
            for (Map.Entry<String, IDataEntityProperty> stringIDataEntityPropertyEntry : monitorFields.entrySet()) {
                String key = stringIDataEntityPropertyEntry.getKey();
                IDataEntityProperty property = stringIDataEntityPropertyEntry.getValue();
                if (ignoreProps.contains(key)) {
                    continue;
                }
                if (property instanceof CreaterProp) {
                    continue;
                }
                if (property instanceof CreateDateProp) {
                    continue;
                }
                if (property instanceof ModifierProp) {
                    continue;
                }
                if (property instanceof ModifyDateProp) {
                    continue;
                }
                if (HRStringUtils.isEmpty(property.getAlias())) {
                    continue;
                }
                if ((property instanceof ISimpleProperty) && ((ISimpleProperty) property).isEncrypt()) {
                    continue;
                }
                IDataEntityProperty prop = properties.get(key);
                if (prop == null) {
                    continue;
                }
                contrastProps.add(prop);
            }
            // Sorting by ordinal keeps changes in the order the properties have on the type.
            contrastProps.sort(Comparator.comparingInt(IDataEntityProperty::getOrdinal));
        }
    }

    /**
     * With operate left at "save", every comparison is treated as either new or update.
     */
    private boolean isDeleteOperate() {
        return "delete".equals(operate);
    }
}
