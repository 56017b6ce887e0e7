/*
 * Records field-level changes made by an operation and saves them as log rows. init takes the
 * entity type, the objects the operation succeeded on and the operation name, then build pairs
 * each object with a reference copy: a fresh load for "delete", loadFromCache otherwise.
 * buildMainEntry walks header fields, multi-select base data and entry rows, recursing through
 * buildSubEntry and handleSubEntity, and stores one EntityModifyInfo tree per primary key in
 * modifyInfoMap. batchInsertLog later reads that map, serializes each tree to JSON and saves the
 * rows to hbss_logview, so init must run first on the same instance.
 */
package kd.hr.hbp.business.log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModifyDirtyManager {
    private static final Log LOG = LogFactory.getLog(ModifyDirtyManager.class);
    /**
     * Set by init through a cast of the passed type; getBillNo reads it to find the number or
     * bill-number property.
     */
    private MainEntityType mainEntityType;
    /**
     * The objects the operation succeeded on; build walks them in array order and pairs each with
     * its reference copy.
     */
    private DynamicObject[] successObjs;
    /**
     * Maps the primary key, as a string, to the change tree built for that object; init replaces
     * it with a fresh map, so each init discards the trees of earlier calls.
     */
    private Map<String, EntityModifyInfo> modifyInfoMap = new HashMap<>();
    /**
     * The operation name; compared to "delete", "enable" and "disable", and copied into each
     * AppLogInfo as its operation name.
     */
    private String operate;
    /**
     * All fields of the entity type, keyed by name, as returned by the metadata cache; they are
     * the field list for new and deleted objects and rows, where every monitored field is logged
     * instead of only the changed ones.
     */
    private Map<String, IDataEntityProperty> monitorFields;

    /**
     * Turns the trees in modifyInfoMap into one AppLogInfo per object. An object is skipped when
     * its primary key is null, when no tree or only an empty tree exists for it, or when JSON
     * serialization fails. All rows from one call share the same timestamp.
     */
    protected List<AppLogInfo> buildLogInfo(DynamicObject[] dys) {
        List<AppLogInfo> list = Lists.newArrayListWithExpectedSize(dys.length);
        // Read once before the loop, so every row in this batch carries the same operation time.
        Date now = TimeServiceHelper.now();
        for (DynamicObject mainObj : dys) {
            Object pkValObj = mainObj.getPkValue();
            if (pkValObj == null) {
                continue;
            }
            String pkValStr = pkValObj.toString();
            EntityModifyInfo entityModifyInfo = this.getEntityModifyInfo(pkValStr);
            AppLogInfo logInfo = new AppLogInfo();
            // The user, app and form fields are filled before the empty-tree check; when that
            // check skips the object, this AppLogInfo is simply dropped.
            logInfo.setUserID(RequestContext.get().getCurrUserId());
            String formId = mainObj.getDynamicObjectType().getName();
            // Looked up again for every object, even when all objects share one form.
            String appId = BizAppServiceHelp.getAppIdByFormNum(formId);
            logInfo.setBizAppID(appId);
            logInfo.setBizObjID(formId);
            logInfo.setOpTime(now);
            logInfo.setOpName(this.operate);
            if (entityModifyInfo == null || entityModifyInfo.isEmpty()) {
                continue;
            }
            // Only delete (-) and new (+) trees carry a flag; updated objects have none, so their
            // flag becomes "".
            String flag = entityModifyInfo.getFlag() == null ? "" : entityModifyInfo.getFlag();
            // The primary key plus the flag; for example key 1001 gives "1001-" when deleted,
            // "1001+" when new and "1001" when updated.
            logInfo.setModifyBillID(pkValObj + flag);
            logInfo.setModifyBillNo(entityModifyInfo.getCaption());
            ObjectMapper mapper = new ObjectMapper();
            String modifyContentStr = null;
            try {
                // The whole tree is serialized, nested entry rows included; on IOException the
                // message is logged and modifyContentStr stays null.
                modifyContentStr = mapper.writeValueAsString(entityModifyInfo);
            } catch (IOException e) {
                LOG.error(e.getMessage());
            }
            // A failed serialization leaves the string null, so the object is skipped here rather
            // than saved without content.
            if (StringUtils.isBlank(modifyContentStr)) {
                continue;
            }
            logInfo.setModifyContent(modifyContentStr);
            list.add(logInfo);
        }
        return list;
    }

    /**
     * Returns null when build produced no tree for this key, for example when the primary key was
     * null or init failed before reaching it.
     */
    public EntityModifyInfo getEntityModifyInfo(String pkValue) {
        return modifyInfoMap.get(pkValue);
    }

    /**
     * Must run before batchInsertLog. The cast to MainEntityType is outside the try, so a
     * ClassCastException reaches the caller. Any exception thrown by the metadata lookup or by
     * build is only logged at info level, leaving modifyInfoMap partly filled or empty.
     */
    public void init(DynamicObjectType dynamicObjectType, DynamicObject[] successObjs, String operate) {
        mainEntityType = (MainEntityType) dynamicObjectType;
        this.successObjs = successObjs;
        this.operate = operate;
        modifyInfoMap = new HashMap<>();
        try {
            // The fields are looked up by the type's name in the metadata cache, not taken from
            // the passed type, so they follow the cached metadata.
            monitorFields = EntityMetadataCache.getDataEntityType(dynamicObjectType.getName()).getAllFields();
            build();
        } catch (Exception e) {
            LOG.info(e.getMessage(), e);
        }

    }

    /**
     * Builds the change tree for each object and stores it in modifyInfoMap. The distinct primary
     * keys are loaded once as a batch. The result is a map from key to reference object, which
     * buildMainEntry compares against.
     */
    private void build() {
        List<Object> pks =
                Stream.of(successObjs).map(successObj -> successObj.getPkValue()).distinct().collect(Collectors.toList());
        boolean isDeleteMainObj = isDeleteOperate();
        Map<Object, DynamicObject> objectDynamicObjectMap = null;
        // For delete, the reference copies come from BusinessDataServiceHelper.load with the
        // cached metadata type, and Collectors.toMap turns them into a key-to-object map. For
        // other operations, loadFromCache returns that map directly.
        if (isDeleteMainObj) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityType.getName());
            DynamicObject[] load = BusinessDataServiceHelper.load(pks.toArray(), dataEntityType);
            objectDynamicObjectMap =
                    Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
        } else {
            objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(pks.toArray(), mainEntityType);
        }

        // The loop runs over successObjs, not the distinct keys. When two objects share a key, the
        // later tree overwrites the earlier one in modifyInfoMap.
        for (DynamicObject mainObj : successObjs) {
            Object pkValObj = mainObj.getPkValue();
            if (pkValObj == null) {
                continue;
            }
            String pkValStr = pkValObj.toString();
            // An object counts as new only if it was not read from the database and the operation
            // is not delete.
            boolean isNewMainObj = !mainObj.getDataEntityState().getFromDatabase() && !isDeleteMainObj;
            // May be null when no reference copy exists for the key. buildMainEntry then gets a
            // null old object.
            DynamicObject cacheObj = objectDynamicObjectMap.get(pkValObj);
            if (cacheObj != null) {
                // The enable value is adjusted only on the reference copy, so the object being
                // saved stays unchanged.
                String enable = cacheObj.containsProperty("enable") ? cacheObj.getString("enable") : null;
                if (enable != null) {
                    // For operation "enable" with cached "1", the reference is set to "0". For
                    // "disable" with cached "0", it is set to "1". In both cases the comparison in
                    // buildFieldModifyInfo sees the old and new enable values as different.
                    if (HRStringUtils.equals(operate, "enable") && HRStringUtils.equals(enable, "1")) {
                        cacheObj.set("enable", "0");
                    } else if (HRStringUtils.equals(operate, "disable") && HRStringUtils.equals(enable, "0")) {
                        cacheObj.set("enable", "1");
                    }
                }

            }
            EntityModifyInfo info = buildMainEntry(mainObj, cacheObj, isDeleteMainObj, isNewMainObj);
            modifyInfoMap.put(pkValStr, info);
        }
    }

    /**
     * Returns the number property value for base data types, or the bill-number property value for
     * bill types. It returns "" when the type is neither or when no such property is found. The
     * value is cast to String.
     */
    protected String getBillNo(DynamicObject dynamicObject) {
        IDataEntityProperty billNoProp = null;
        if (mainEntityType instanceof BasedataEntityType) {
            BasedataEntityType bdType = (BasedataEntityType) mainEntityType;
            if (StringUtils.isNotBlank(bdType.getNumberProperty())) {
                billNoProp = mainEntityType.findProperty(bdType.getNumberProperty());
            }
        } else if (mainEntityType instanceof BillEntityType) {
            billNoProp = mainEntityType.findProperty(((BillEntityType) mainEntityType).getBillNo());
        }
        if (billNoProp != null) {
            return (String) billNoProp.getValue(dynamicObject);
        }
        return "";
    }

    /**
     * Builds the tree for one object. The key and caption come first, then header fields through
     * handleMainEntity, then one child per changed row of every eligible entry collection. Flags
     * on the children follow the same new, delete and update rules as the header.
     */
    protected EntityModifyInfo buildMainEntry(DynamicObject mainObj,
                                              DynamicObject oldMainObj,
                                              boolean isDeleteMainObj,
                                              boolean isNewMainObj) {
        // A local variable that shadows the field of the same name; it holds the object's own
        // type, and for deletes it is later replaced with the reference copy's type.
        IDataEntityType mainEntityType = mainObj.getDataEntityType();
        String pkValueStr = mainObj.getPkValue().toString();
        List<IDataEntityProperty> mainDirtyProps = new ArrayList<>();
        boolean isUpdateMainObj = !isDeleteMainObj && !isNewMainObj;
        EntityModifyInfo mainModifyInfo = new EntityModifyInfo();
        mainModifyInfo.setKeyID(pkValueStr);
        // The caption stays unset when the number is blank; buildLogInfo then passes whatever
        // getCaption returns as the bill number.
        String billNo = getBillNo(mainObj);
        if (!StringUtils.isBlank(billNo)) {
            mainModifyInfo.setCaption(billNo);
        }
        handleMainEntity(mainObj,
                oldMainObj,
                isDeleteMainObj,
                isNewMainObj,
                mainDirtyProps,
                mainModifyInfo);
        // For deletes, the field values come from the reference copy, so its type decides which
        // collections are walked.
        if (isDeleteMainObj) {
            mainEntityType = oldMainObj.getDataEntityType();
        }
        for (ICollectionProperty subEntryProperty : mainEntityType.getProperties()
                .getCollectionProperties(false)) {
            String subEntryName = subEntryProperty.getName().toLowerCase();
            // Locale properties hold multilingual text, not entry rows, so they are not walked as
            // collections.
            if (!(subEntryProperty instanceof DynamicLocaleProperty)) {
                // Collections whose item type has an empty alias are skipped entirely.
                if (HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                    continue;
                }
                // A multi-select base data collection is logged as one comma-joined field on the
                // parent, not as child rows.
                if (subEntryProperty instanceof MulBasedataProp) {
                    handleMulBasedata(mainObj,
                            oldMainObj,
                            isDeleteMainObj,
                            isNewMainObj,
                            mainModifyInfo,
                            subEntryProperty);
                    continue;
                }
                // Deleted object: every row of the reference copy becomes a child marked "-", and
                // its index is used when the row has no sequence value.
                if (isDeleteMainObj) {
                    DynamicObjectCollection oldSubObjs =
                            (DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj);
                    if (oldSubObjs != null) {
                        for (int index = 0; index < oldSubObjs.size(); index++) {
                            DynamicObject oldSubObj = oldSubObjs.get(index);
                            EntityModifyInfo subModifyInfo = buildSubEntry(true,
                                    isNewMainObj,
                                    false,
                                    true,
                                    subEntryProperty,
                                    index,
                                    null,
                                    oldSubObj,
                                    subEntryProperty.getName());
                            if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                                mainModifyInfo.addChild(subEntryName, subModifyInfo);
                            }
                        }
                    }
                } else {
                    DynamicObjectCollection subObjs =
                            (DynamicObjectCollection) subEntryProperty.getValueFast(
                                    mainObj);
                    DynamicObjectCollection oldSubObjs = oldMainObj != null ?
                            (DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj) : null;
                    // Each current row is matched to a reference row by primary key. With no
                    // match, the row is new, and its fields are compared against a null old row.
                    // Rows with a null key are skipped.
                    if (subObjs != null) {
                        for (int index = 0; index < subObjs.size(); index++) {
                            DynamicObject subObj = subObjs.get(index);
                            Object subObjPkValue = subObj.getPkValue();
                            if (subObjPkValue == null) {
                                continue;
                            }
                            DynamicObject oldSubObj = null;
                            // Linear scan of the reference rows for each current row, so the cost
                            // grows with the product of the two row counts.
                            boolean isNewRow = oldSubObjs == null || oldSubObjs.stream()
                                    .noneMatch(y -> y.getPkValue()
                                            .equals(subObjPkValue));
                            // The reference row is searched a second time to fetch the match found
                            // by noneMatch above.
                            if (!isNewRow && oldSubObjs != null) {
                                oldSubObj = oldSubObjs.stream().filter(o -> o.getPkValue().equals(subObjPkValue)).findFirst().orElse(null);
                            }
                            EntityModifyInfo subModifyInfo = buildSubEntry(false,
                                    isNewMainObj,
                                    isNewRow,
                                    false,
                                    subEntryProperty,
                                    index,
                                    subObj,
                                    oldSubObj,
                                    subEntryProperty.getName());
                            // Rows whose tree has no fields and no children are dropped, so
                            // unchanged rows leave no trace.
                            if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                                mainModifyInfo.addChild(subEntryName, subModifyInfo);
                            }
                        }
                    }
                    // Only for updates: reference rows whose key is missing from the current rows
                    // become deleted children. For example, reference keys [1,2,3] and current
                    // keys [1,3] mark row 2 as deleted at index 1.
                    if (isUpdateMainObj && oldSubObjs != null) {
                        List<DynamicObject> deletedSubObjs = oldSubObjs.stream().filter(s -> {
                            assert subObjs != null;
                            return subObjs.stream().noneMatch(y -> y.getPkValue().equals(s.getPkValue()));
                        }).collect(Collectors.toList());
                        for (DynamicObject deletedSubObj : deletedSubObjs) {
                            EntityModifyInfo subModifyInfo = buildSubEntry(false,
                                    false,
                                    false,
                                    true,
                                    subEntryProperty,
                                    oldSubObjs.indexOf(deletedSubObj),
                                    null,
                                    deletedSubObj,
                                    subEntryProperty.getName());
                            if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                                mainModifyInfo.addChild(subEntryName, subModifyInfo);
                            }
                        }
                    }
                }
            }
        }
        return mainModifyInfo;
    }

    /**
     * Logs a multi-select base data collection as a single field, comparing the comma-joined
     * display values. Delete logs only the old text, new logs only the new text, and update logs
     * both. A missing object is treated as an empty selection.
     */
    private void handleMulBasedata(DynamicObject mainObj,
                                   DynamicObject oldMainObj,
                                   boolean isDeleteMainObj,
                                   boolean isNewMainObj,
                                   EntityModifyInfo mainModifyInfo,
                                   ICollectionProperty subEntryProperty) {
        if (subEntryProperty == null) {
            return;
        }
        MulBasedataProp mulbdProp = (MulBasedataProp) subEntryProperty;
        if (isDeleteMainObj) {
            DynamicObjectCollection mulSelObjs =
                    oldMainObj == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            // Nothing is logged when the deleted object had no selection; the same holds for a new
            // object below.
            if (!StringUtils.isBlank(mulBasedataPropValue)) {
                FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(mulBasedataPropValue,
                        null,
                        subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else if (isNewMainObj) {
            DynamicObjectCollection mulSelObjs =
                    mainObj == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(mainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            if (!StringUtils.isBlank(mulBasedataPropValue)) {
                FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(null,
                        mulBasedataPropValue,
                        subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else {
            DynamicObjectCollection mulSelObjs =
                    mainObj == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(mainObj);
            String mulBasedataPropValue = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            DynamicObjectCollection mulSelObjsOld =
                    oldMainObj == null ? new DynamicObjectCollection()
                            : (DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj);
            String mulBasedataPropValueOld = getMulBasedataPropValue(mulSelObjsOld, mulbdProp);
            // getMulBasedataPropValue never returns null, so this condition amounts to the two
            // strings differing. For example, old "A,B" and new "A" log one field; "" and "" log
            // nothing.
            if ((!StringUtils.isBlank(mulBasedataPropValue) && !mulBasedataPropValue.equals(mulBasedataPropValueOld))
                    || (!StringUtils.isBlank(mulBasedataPropValueOld) && !mulBasedataPropValueOld.equals(
                    mulBasedataPropValue))) {
                // These texts go into the log as joined, with no desensitization step, unlike
                // values passed through buildFieldModifyInfo.
                FieldModifyInfo fieldModifyInfo = new FieldModifyInfo(mulBasedataPropValueOld,
                        mulBasedataPropValue,
                        subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        }
    }

    /**
     * Fills the header fields of the object's tree. Delete reads all monitored fields from the
     * reference copy with the new value suppressed, and flags "-". New reads all monitored fields
     * from the object and flags "+". Update reads only the business-changed properties and sets no
     * flag.
     */
    private void handleMainEntity(DynamicObject mainObj,
                                  DynamicObject oldMainObj,
                                  boolean isDeleteMainObj,
                                  boolean isNewMainObj,
                                  List<IDataEntityProperty> mainDirtyProps,
                                  EntityModifyInfo mainModifyInfo) {
        if (isDeleteMainObj) {
            // The monitored fields are resolved against the reference copy's type, because that
            // copy supplies the old values.
            parseDirtyProp(oldMainObj, mainDirtyProps, false);
            for (IDataEntityProperty mainDirtyProp : mainDirtyProps) {
                FieldModifyInfo fieldModifyInfo =
                        buildFieldModifyInfo(mainObj, oldMainObj, mainDirtyProp, true);
                if (!Objects.isNull(fieldModifyInfo)) {
                    mainModifyInfo.addField(mainDirtyProp.getName(), fieldModifyInfo);
                }
            }
            mainModifyInfo.setFlag("-");
        } else if (isNewMainObj) {
            parseDirtyProp(mainObj, mainDirtyProps, false);
            for (IDataEntityProperty mainDirtyProp : mainDirtyProps) {
                FieldModifyInfo fieldModifyInfo =
                        buildFieldModifyInfo(mainObj, oldMainObj, mainDirtyProp, false);
                if (!Objects.isNull(fieldModifyInfo)) {
                    mainModifyInfo.addField(mainDirtyProp.getName(), fieldModifyInfo);
                }
            }
            mainModifyInfo.setFlag("+");
        } else {
            // Update mode uses the object's changed-property state, so a field changed outside
            // that state is not logged.
            parseDirtyProp(mainObj, mainDirtyProps, true);
            for (IDataEntityProperty mainDirtyProp : mainDirtyProps) {
                FieldModifyInfo fieldModifyInfo =
                        buildFieldModifyInfo(mainObj, oldMainObj, mainDirtyProp, false);
                if (!Objects.isNull(fieldModifyInfo)) {
                    mainModifyInfo.addField(mainDirtyProp.getName(), fieldModifyInfo);
                }
            }
        }
    }

    /**
     * Builds the tree for one entry row, or returns null when neither row has a primary key or no
     * row type can be found. The key comes from the current row, or from the reference row when
     * the current row is absent. The caption is the collection's display name and the sequence,
     * for example "Details.3" for index 2 when there is no sequence value.
     */
    private EntityModifyInfo buildSubEntry(boolean isDeleteMainObj,
                                           boolean isNewMainObj,
                                           boolean isNewRow,
                                           boolean isDeleteRow,
                                           ICollectionProperty collectionProperty,
                                           int indexOfEntry,
                                           DynamicObject obj,
                                           DynamicObject oldObj,
                                           String parentPropertyPath) {
        Object newRowPkValue = obj != null ? obj.getPkValue() : null;
        Object oldRowPkValue = oldObj != null ? oldObj.getPkValue() : null;
        String pkValueOldStr = oldRowPkValue != null ? oldRowPkValue.toString() : null;

        String pkValueStr =
                newRowPkValue != null ? newRowPkValue.toString() : pkValueOldStr;
        if (StringUtils.isBlank(pkValueStr)) {
            return null;
        }

        DynamicObjectType dynamicObjectType = oldObj != null ? oldObj.getDynamicObjectType() : null;
        String entryDisplayName = collectionProperty.getDisplayName().getLocaleValue();

        // The current row's type is preferred; a deleted row, which has no current row, uses the
        // reference row's type.
        DynamicObjectType subObjectType = obj != null ? obj.getDynamicObjectType() : dynamicObjectType;

        if (subObjectType == null) {
            return null;
        }
        // The default is a 1-based position, replaced by the row's sequence field value when that
        // value is non-null.
        String seqStr = (indexOfEntry + 1) + "";
        if (subObjectType instanceof IEntryType) {
            IDataEntityProperty entrySeq = ((IEntryType) subObjectType).getSeqProperty();
            if (entrySeq != null) {
                try {
                    // Reads the sequence from whichever row exists. An ORMArgInvalidException is
                    // logged, and the index-based default is kept.
                    Object seqVal = entrySeq.getValue(obj != null ? obj : oldObj);
                    if (seqVal != null) {
                        seqStr = seqVal.toString();
                    }
                } catch (ORMArgInvalidException e) {
                    LOG.error(e.getMessage());
                }
            }
        }
        String caption = entryDisplayName + "." + seqStr;
        EntityModifyInfo entityModifyInfo = new EntityModifyInfo(pkValueStr, caption);
        List<IDataEntityProperty> dirtyProps = new ArrayList<>();
        // Receives the delete and new flags of the top object but not isNewRow. A new row inside
        // an updated object is therefore read through its changed-property state, with a null old
        // row.
        handleSameEntity(isDeleteMainObj,
                isNewMainObj,
                isDeleteRow,
                obj,
                oldObj,
                entityModifyInfo,
                dirtyProps);

        // Overrides any flag set by handleSameEntity: deleted rows, or rows of a deleted object,
        // get "-", and new rows, or rows of a new object, get "+". Updated rows keep whatever flag
        // they already had.
        if (isDeleteRow || isDeleteMainObj) {
            entityModifyInfo.setFlag("-");
        } else if (isNewMainObj || isNewRow) {
            entityModifyInfo.setFlag("+");
        }

        // For deleted objects, nested collections are taken from the reference row's type,
        // matching where the values are read.
        if (isDeleteMainObj && oldObj != null) {
            subObjectType = oldObj.getDynamicObjectType();
        }

        // Each nested collection of the row is walked with the same rules, so trees grow as deep
        // as the entry nesting.
        for (ICollectionProperty subEntryProperty : subObjectType.getProperties()
                .getCollectionProperties(false)) {
            handleSubEntity(isDeleteMainObj,
                    isNewMainObj,
                    obj,
                    oldObj,
                    parentPropertyPath,
                    entityModifyInfo,
                    subEntryProperty);
        }
        return entityModifyInfo;
    }

    /**
     * Walks one nested collection under a row and adds changed sub-rows as children, mirroring the
     * entry loop of buildMainEntry. Unlike that loop, it does not skip item types with an empty
     * alias. A deleted parent row arrives with a null current row, so the empty collection below
     * turns all its reference sub-rows into deleted children. A new parent row has a null
     * reference row, so all its sub-rows become new.
     */
    private void handleSubEntity(boolean isDeleteMainObj,
                                 boolean isNewMainObj,
                                 DynamicObject obj,
                                 DynamicObject oldObj,
                                 String parentPropertyPath,
                                 EntityModifyInfo entityModifyInfo,
                                 ICollectionProperty subEntryProperty) {
        String subEntryName = subEntryProperty.getName().toLowerCase();
        if (subEntryProperty instanceof DynamicLocaleProperty) {
            return;
        }
        if (subEntryProperty instanceof MulBasedataProp) {
            // The row and its reference copy play the roles of the main object and its old copy
            // here.
            handleMulBasedata(obj, oldObj, isDeleteMainObj, isNewMainObj, entityModifyInfo, subEntryProperty);

        } else {
            // Deleted object: isDeleteRow is passed as false, but buildSubEntry still flags the
            // row "-" because isDeleteMainObj is true.
            if (isDeleteMainObj) {
                DynamicObjectCollection oldSubObjs =
                        oldObj != null ?
                                (DynamicObjectCollection) subEntryProperty.getValueFast(oldObj) : null;
                if (oldSubObjs != null) {
                    for (int index = 0; index < oldSubObjs.size(); index++) {
                        DynamicObject oldSubObj = oldSubObjs.get(index);
                        EntityModifyInfo subModifyInfo = buildSubEntry(true,
                                isNewMainObj,
                                false,
                                false,
                                subEntryProperty,
                                index,
                                null,
                                oldSubObj,
                                parentPropertyPath + "." + subEntryProperty.getName());
                        if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                            entityModifyInfo.addChild(subEntryName, subModifyInfo);
                        }
                    }
                }
            } else {
                // A null current row is replaced by an empty collection, so the loop adds nothing
                // and the deleted-row check below catches every reference sub-row.
                DynamicObjectCollection subObjs = obj == null ? new DynamicObjectCollection()
                        : (DynamicObjectCollection) subEntryProperty.getValueFast(obj);
                DynamicObjectCollection oldSubObjs = oldObj != null ?
                        (DynamicObjectCollection) subEntryProperty.getValueFast(oldObj) : null;
                for (int index = 0; index < subObjs.size(); index++) {
                    DynamicObject subObj = subObjs.get(index);
                    Object subObjPkValue = subObj.getPkValue();
                    if (subObjPkValue == null) {
                        continue;
                    }
                    DynamicObject oldSubObj = null;
                    boolean isSubObjNewRow = oldSubObjs == null || oldSubObjs.stream()
                            .noneMatch(y -> y.getPkValue().equals(subObjPkValue));
                    if (!isSubObjNewRow && oldSubObjs != null) {
                        oldSubObj = oldSubObjs.stream().filter(o -> o.getPkValue().equals(subObjPkValue)).findFirst().orElse(null);
                    }
                    EntityModifyInfo subModifyInfo = buildSubEntry(false,
                            isNewMainObj,
                            isSubObjNewRow,
                            false,
                            subEntryProperty,
                            index,
                            subObj,
                            oldSubObj,
                            parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
                // Reference sub-rows with no current match are recorded as deleted children unless
                // the top object is new. Deleted top objects never reach this branch.
                if (!isNewMainObj && oldSubObjs != null) {
                    List<DynamicObject> deletedSubObjs = oldSubObjs.stream()
                            .filter(s -> subObjs.stream()
                                    .noneMatch(y -> y.getPkValue().equals(s.getPkValue()))).collect(
                                    Collectors.toList());
                    for (DynamicObject deletedSubObj : deletedSubObjs) {
                        EntityModifyInfo subModifyInfo = buildSubEntry(false,
                                false,
                                false,
                                true,
                                subEntryProperty,
                                oldSubObjs.indexOf(deletedSubObj),
                                null,
                                deletedSubObj,
                                parentPropertyPath + "." + subEntryProperty.getName());
                        if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                            entityModifyInfo.addChild(subEntryName, subModifyInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the field entries of one row and may set its flag. Delete of the top object reads
     * monitored fields from the reference row with new values suppressed. New top object reads
     * monitored fields from the row. Otherwise a deleted row reads monitored fields from the
     * reference row, and an existing or new row reads only its changed properties.
     */
    private void handleSameEntity(boolean isDeleteMainObj,
                                  boolean isNewMainObj,
                                  boolean isDeleteRow,
                                  DynamicObject obj,
                                  DynamicObject oldObj,
                                  EntityModifyInfo entityModifyInfo,
                                  List<IDataEntityProperty> dirtyProps) {
        if (isDeleteMainObj) {
            parseDirtyProp(oldObj, dirtyProps, false);
            for (IDataEntityProperty dirtyProp : dirtyProps) {
                FieldModifyInfo fieldModifyInfo =
                        buildFieldModifyInfo(obj, oldObj, dirtyProp, isDeleteMainObj);
                if (!Objects.isNull(fieldModifyInfo)) {
                    entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
                }
            }
            entityModifyInfo.setFlag("-");
        } else if (isNewMainObj) {
            parseDirtyProp(obj, dirtyProps, false);
            for (IDataEntityProperty dirtyProp : dirtyProps) {
                FieldModifyInfo fieldModifyInfo =
                        buildFieldModifyInfo(obj, oldObj, dirtyProp, isDeleteRow);
                if (!Objects.isNull(fieldModifyInfo)) {
                    entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
                }
            }
            entityModifyInfo.setFlag("+");
        } else {
            if (isDeleteRow) {
                // A deleted row has no current object, so its fields come from the reference row's
                // type, and the new value is suppressed.
                parseDirtyProp(oldObj, dirtyProps, false);
            } else {
                parseDirtyProp(obj, dirtyProps, true);
            }
            for (IDataEntityProperty dirtyProp : dirtyProps) {
                FieldModifyInfo fieldModifyInfo =
                        buildFieldModifyInfo(obj, oldObj, dirtyProp, isDeleteRow);
                if (!Objects.isNull(fieldModifyInfo)) {
                    entityModifyInfo.addField(dirtyProp.getName(), fieldModifyInfo);
                }
            }
        }
    }

    /**
     * Returns a display string for one property. Simple field-handle properties are formatted
     * through getFieldHandle, other simple properties as their raw string, and complex properties
     * through getComplexProp with any exception turned into null. Every other property kind
     * returns null.
     */
    private String getPropertyValue(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        if (dynamicProperty instanceof DynamicSimpleProperty) {
            if (dynamicProperty instanceof IFieldHandle) {
                return getFieldHandle(dynamicObject, dynamicProperty);
            } else {
                return dynamicObject.getString(dynamicProperty.getName());
            }
        } else if (dynamicProperty instanceof DynamicComplexProperty) {
            try {
                return getComplexProp(dynamicObject, dynamicProperty);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Flex properties return their non-blank aliases joined with "; ". Any other complex property
     * returns the referenced object's "name". requireNonNull throws NullPointerException when the
     * reference or its name is null, and getPropertyValue catches it and returns null.
     */
    @NotNull
    private String getComplexProp(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        if (dynamicProperty instanceof FlexProp) {
            List<Map<String, Object>> flexValues =
                    (List) FlexValueFormatUtils.getListDisplayValue(dynamicObject,
                            (FlexProp) dynamicProperty,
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
        return Objects.requireNonNull(Optional.ofNullable(obj).map(s -> s.getString("name")).orElse(null));
    }

    /**
     * Time properties use their base display value. Other field handles are rendered through a
     * list column description with format type 2, and the first element is taken when an array
     * comes back. If that fails, the base display value is used, and if that also fails, the raw
     * string.
     */
    @Nullable
    private String getFieldHandle(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        try {
            if (dynamicProperty instanceof TimeProp) {
                TimeProp timeProp = (TimeProp) dynamicProperty;
                Object timePropObj = timeProp.getBasePropDisplayValue(dynamicObject);
                if (timePropObj != null) {
                    return timePropObj.toString();
                } else {
                    return null;
                }
            }
            try {
                // The cast cannot fail here, because getPropertyValue calls this only for
                // IFieldHandle properties.
                IFieldHandle fldHandle = (IFieldHandle) dynamicProperty;
                ListField listField = new ListField(dynamicProperty.getName());
                listField.setSrcFieldProp(dynamicProperty);
                listField.setFieldProp(dynamicProperty);
                AbstractColumnDesc listColumnDesc = fldHandle.getListColumnDesc(listField);
                listColumnDesc.setFormaType(2);
                Object valueObj = listColumnDesc.getValue(dynamicObject);
                if (valueObj instanceof Object[]) {
                    Object[] val = (Object[]) valueObj;
                    if (val.length > 0) {
                        Object o = val[0];
                        return o != null ? o.toString() : null;
                    }
                }
                return valueObj != null ? valueObj.toString() : null;
            } catch (Exception e1) {
                // An exception thrown here is caught by the outer handler, which falls back to the
                // raw string value.
                IFieldHandle fldHandle = (IFieldHandle) dynamicProperty;
                Object dispValueObj = fldHandle.getBasePropDisplayValue(dynamicObject);
                return dispValueObj != null ? dispValueObj.toString() : null;
            }
        } catch (Exception e) {
            return dynamicObject.getString(dynamicProperty.getName());
        }
    }

    /**
     * Joins the display-property values of the selected base data with commas, skipping null and
     * blank values. For example, selections named "HR" and "Finance" give "HR,Finance". A null or
     * empty selection, or a null property, gives "", never null.
     */
    private String getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp) {
        if (mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject mulSelObj : mulSelObjs) {
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            DynamicObject refBaseObj = (DynamicObject) refBaseProp.getValue(mulSelObj);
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
     * Returns null when the raw new and old strings are equal, including both null. Otherwise it
     * returns a FieldModifyInfo of the desensitized old value, the desensitized new value and the
     * display name. The new value is read only when a current object exists and isDelete is false.
     * For example, a new object with field value "abc" and no old object gives old null and new
     * "abc".
     */
    private FieldModifyInfo buildFieldModifyInfo(DynamicObject obj,
                                                 DynamicObject oldObj,
                                                 IDataEntityProperty property,
                                                 boolean isDelete) {
        LocaleString name = property.getDisplayName();
        String displayName;
        // Falls back to the property name when the property has no display name.
        if (name != null) {
            displayName = name.toString();
        } else {
            displayName = property.getName();
        }
        String newValue = null;
        if (obj != null && !isDelete) {
            newValue = getPropertyValue(obj, property);
        }
        String oldValue = null;
        if (oldObj != null) {
            oldValue = getPropertyValue(oldObj, property);
        }
        // Both values pass through the privacy center with the current language and "FORM", so
        // logged content may be masked. Equality below is still checked on the unmasked strings.
        Object desensitizeNewValue = PrivacyCenterServiceHelper.getDesensitizeValue(property,
                Lang.get().toString(),
                "FORM",
                obj,
                newValue);
        Object desensitizeOldValue = PrivacyCenterServiceHelper.getDesensitizeValue(property,
                Lang.get().toString(),
                "FORM",
                oldObj,
                oldValue);
        if (HRStringUtils.equals(newValue, oldValue)) {
            return null;
        } else {
            return new FieldModifyInfo(desensitizeOldValue, desensitizeNewValue, displayName);
        }
    }

    /**
     * Fills dirtyProps with the properties to log. In update mode it uses the changed-property
     * state, dropping creator, creation date, alias-less and encrypted simple properties, and
     * returns without sorting when nothing changed. Otherwise it uses every monitored field found
     * on the object's type. The result is sorted by property ordinal, so fields are logged in
     * metadata order.
     */
    private void parseDirtyProp(DynamicObject obj, List<IDataEntityProperty> dirtyProps, boolean isUpdate) {
        List<IDataEntityProperty> monitorProps = new ArrayList<>();
        parseDirtyPropByMonitor(obj, monitorProps);
        if (isUpdate) {
            List<IDataEntityProperty> dirtyStateProps = new ArrayList<>();
            parseDirtyPropByState(obj, dirtyStateProps);
            if (dirtyStateProps.size() == 0) {
                return;
            }
            for (IDataEntityProperty dirtyStateProp : dirtyStateProps) {
                if ((dirtyStateProp instanceof CreaterProp) || (dirtyStateProp instanceof CreateDateProp) ||
                        HRStringUtils.isEmpty(dirtyStateProp.getAlias()) || (dirtyStateProp instanceof ISimpleProperty && ((ISimpleProperty) dirtyStateProp).isEncrypt())) {
                    continue;
                }
                dirtyProps.add(dirtyStateProp);
            }
        } else {
            dirtyProps.addAll(monitorProps);
        }
        dirtyProps.sort(Comparator.comparingInt(IDataEntityProperty::getOrdinal));
    }

    /**
     * Resolves each monitored field by key against the object's own type, skipping keys that type
     * lacks. An entry row therefore gets only the monitored fields whose keys exist on the row's
     * type. Creator, creation date, alias-less and encrypted simple fields are excluded, as in
     * update mode.
     */
    private void parseDirtyPropByMonitor(DynamicObject obj, List<IDataEntityProperty> dirtyProps) {
        if (monitorFields == null || monitorFields.size() == 0) {
            return;
        }
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for (Map.Entry<String, IDataEntityProperty> entry : monitorFields.entrySet()) {
            String key = entry.getKey();
            IDataEntityProperty property = entry.getValue();
            if ((property instanceof CreaterProp) || (property instanceof CreateDateProp) ||
                    HRStringUtils.isEmpty(property.getAlias()) || (property instanceof ISimpleProperty && ((ISimpleProperty) property).isEncrypt())) {
                continue;
            }
            IDataEntityProperty prop = properties.get(key);
            if (prop == null) {
                continue;
            }
            dirtyProps.add(prop);
        }
    }

    /**
     * Collects the properties the object's state marks as business-changed, in the order the state
     * returns them. parseDirtyProp sorts them afterwards.
     */
    private void parseDirtyPropByState(DynamicObject obj, List<IDataEntityProperty> dirtyProps) {
        for (IDataEntityProperty property : obj.getDataEntityState().getBizChangedProperties()) {
            IDataEntityProperty realProperty = property;
            // a "_id" PK field stands for its base data property; log that one instead
            if (property instanceof PKFieldProp && property.getName().endsWith("_id")) {
                // Strips the three-character "_id" suffix, so "dept_id" is looked up as "dept" on
                // the parent type. If no such property exists, the key field itself is kept.
                String bdPropName = property.getName().substring(0, property.getName().length() - 3);
                realProperty = property.getParent().getProperties().get(bdPropName);
                if (realProperty == null) {
                    realProperty = property;
                }
            }
            dirtyProps.add(realProperty);
        }

    }

    /**
     * Only the exact, case-sensitive name "delete" counts as a delete.
     */
    private boolean isDeleteOperate() {
        return "delete".equals(operate);
    }

    /**
     * Writes one hbss_logview row per object that has a non-empty tree, looking up trees by
     * primary key in the map built by init. The save runs in a new transaction opened by
     * TX.requiresNew, separate from any caller transaction. Any exception is logged and swallowed,
     * so a failed log write never reaches the caller.
     */
    public void batchInsertLog(DynamicObject[] dys) {
        try {
            List<AppLogInfo> appLogInfos = buildLogInfo(dys);
            DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
            HRBaseServiceHelper logview = new HRBaseServiceHelper("hbss_logview");
            for (AppLogInfo appLogInfo : appLogInfos) {
                DynamicObject dyn = logview.generateEmptyDynamicObject();
                dyn.set("user", appLogInfo.getUserID());
                dyn.set("bizapp", appLogInfo.getBizAppID());
                dyn.set("bizobj", appLogInfo.getBizObjID());
                dyn.set("optime", appLogInfo.getOpTime());
                dyn.set("modifybillid", appLogInfo.getModifyBillID());
                dyn.set("modifybillno", appLogInfo.getModifyBillNo());
                dyn.set("modifyContent", appLogInfo.getModifyContent());
                dynamicObjectCollection.add(dyn);
            }
            // try-with-resources closes the transaction handle once save returns or throws.
            try (TXHandle txHandle = TX.requiresNew()) {
                logview.save(dynamicObjectCollection);
            }
        } catch (Exception e) {
            LOG.error(e);
        }

    }
}
