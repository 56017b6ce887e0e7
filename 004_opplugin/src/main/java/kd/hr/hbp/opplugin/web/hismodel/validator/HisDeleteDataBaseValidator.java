/*
 * Blocks deletion of history-versioned base data while any version of a business object is still
 * referenced elsewhere. On the "delete" operation, validate gathers the entities that have not
 * already failed, keyed by bill primary key, and treats those keys as business-object ids. It
 * loads every version row for those ids and runs a reference check on the version ids. Operation
 * options, the draft-reference parameter, assistant-data groups and a recent earliest creation
 * date all tune the checker first. Each referenced business object gets one error naming the
 * referencing entity and field.
 */
package kd.hr.hbp.opplugin.web.hismodel.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDeleteDataBaseValidator extends AbstractValidator {
    private static final String ENTITY_NUMBER_ASSISTANT = "bos_assistantdata_detail";

    private static final String KEY_ASSISTANT_GROUP = "group";

    /**
     * Milliseconds in one day: 1000 * 60 * 60 * 24 = 86,400,000.
     */
    private static final long ONEDAY = 1000L * 60L * 60L * 24L;

    /**
     * Set through setEntityType and read only to find the creation-date property; if it is never
     * set, no creation date reaches the checker.
     */
    BasedataEntityType entityType;

    OperateOption option;

    /**
     * Stays false unless the operation's "DraftValidReference" parameter sets it in
     * initializeConfiguration.
     */
    boolean draftValidReference;

    /**
     * Filled lazily by getCreateDateProp and then reused.
     */
    private CreateDateProp createDateProp;

    @Override
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void setEntityType(BasedataEntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * 添加需要预加载的字段（创建日期字段、辅助资料分组字段）
     */
    @Override
    public Set<String> preparePropertys() {
        // The extra fields are requested here so that getCreateDate and getAsstTypeIds can read
        // them from the loaded entities.
        Set<String> fields = super.preparePropertys();
        CreateDateProp prop = getCreateDateProp();
        if (prop != null) {
            fields.add(prop.getName());
        }
        if(isAssistant()) {
            fields.add(KEY_ASSISTANT_GROUP);
        }
        return fields;
    }

    /**
     * 初始化验证配置，设置草稿是否验证引用，从操作参数中获取
     */
    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // If there is no "parameter" entry, an empty map takes its place, so the lookup below
        // yields null and the flag keeps its default.
        Map<String, Object> opParameter = (Map<String, Object>) this.validateContext.getOperateMetaMap().get("parameter");
        if (opParameter == null) {
            opParameter = new HashMap(16);
        }
        Object obj = opParameter.get("DraftValidReference");
        if (obj != null) {
            // The parameter value must be a Boolean, or the cast throws ClassCastException.
            this.draftValidReference = (Boolean) obj;
        }
    }

    public void validate() {
        String operateKey = getOperateKey();
        // Any other operation key passes without a check.
        if (!"delete".equals(operateKey)) {
            return;
        }
        Map<Object, ExtendedDataEntity> objMap = getCheckDataEntities();
        if (objMap.isEmpty()) {
            return;
        }
        Object[] boIds = objMap.keySet().toArray();
        if (boIds == null || boIds.length < 1) {
            return;
        }
        String entityNumber = this.entityKey;
        //引用检查工具类
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        //忽略引用实体ids
        addIgnoreRefEntityIds(checker);
        //是否校验草稿引用
        checker.setDraftValidReference(this.draftValidReference);
        //设置校验的辅助资料类型
        checker.getAsstTypeIds().addAll(getAsstTypeIds(objMap));
        //设置校验资料创建时间
        checker.setBdCreateTime(getCreateDate(objMap));

        // The map keys must be Long values; keys of any other type make the array copy throw
        // ArrayStoreException.
        Long[] longBoIds = Arrays.stream(boIds).toArray(Long[]::new);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // Each returned row carries its version "id" and its "boid", which are read below.
        DynamicObject[] dynamicObjects = HisCommonEntityRepository.getVersionIdsByBoId(serviceHelper, longBoIds);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        //id -> boid 的map集合
        Map<Long, Long> mapIdAndBoId = Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("id")
                , dy -> dy.getLong("boid")));
        // toMap throws if a version id appears twice. For example, versions 11 and 12 of object 5
        // give {11→5, 12→5}, and the reference check runs on [11, 12].
        Long[] versionIds = mapIdAndBoId.keySet().toArray(new Long[mapIdAndBoId.size()]);
        //进行资料引用检测
        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType) this.validateContext.getSubEntityType(), versionIds);
        // Records which business objects already got an error message, so each one gets at most
        // one even when several of its versions are referenced.
        Set<Long> boIdSetNew = new HashSet(8);
        // Results are keyed by version id, so they are mapped back to the business object through
        // mapIdAndBoId.
        for (Map.Entry<Object, BaseDataCheckRefrenceResult> entry : checkResult.entrySet()) {
            //行ID
            Long id = (Long) entry.getKey();
            //BOID
            Long boId = mapIdAndBoId.get(id);

            ExtendedDataEntity dataObj = objMap.get(boId);

            // A version whose boid is not among the entities being checked is skipped.
            if (dataObj == null) {
                continue;
            }
            // If versions 11 and 12 of object 5 are both referenced, only the first one met adds
            // an error.
            if (!boIdSetNew.contains(boId)) {
                //获取引用检查的结果
                BaseDataCheckRefrenceResult referenceResult = entry.getValue();
                // The boid is recorded only when an error is added, so an unreferenced version
                // does not stop a later referenced version of the same object from reporting.
                if (entry.getValue().isRefence()) {
                    String msg = buildRefMessage(referenceResult);
                    addErrorMessage(dataObj, msg);
                    boIdSetNew.add(boId);
                }
            }
        }
    }

    /**
     * 获得创建日期字段
     */
    private CreateDateProp getCreateDateProp() {
        // The first CreateDateProp found wins. If the entity has none, the field stays null and
        // the scan repeats on every call.
        if (createDateProp == null && entityType != null) {
            for (IDataEntityProperty prop : entityType.getProperties()) {
                if (prop instanceof CreateDateProp) {
                    this.createDateProp = (CreateDateProp) prop;
                    break;
                }
            }
        }
        return createDateProp;
    }

    /**
     * 获得资料创建最早时间和当前时间相差不能超过1天
     */
    private Date getCreateDate(Map<Object, ExtendedDataEntity> objMap) {
        Date createDate = null;
        CreateDateProp prop = getCreateDateProp();
        if (prop != null) {
            for (Map.Entry<Object, ExtendedDataEntity> entry : objMap.entrySet()) {
                ExtendedDataEntity obj = entry.getValue();
                Date date = obj.getDataEntity().getDate(prop.getName());
                // Null dates keep being replaced until one is found; after that, nulls are
                // skipped, so the result is the earliest non-null date.
                if (createDate == null) {
                    createDate = date;
                    continue;
                }
                if (date != null && createDate.getTime() > date.getTime()) {
                    createDate = date;
                }
            }
        }
        // The earliest date is passed only if it is under a day old. A record created 25 hours ago
        // gives null, one created 2 hours ago is kept.
        if (createDate != null && (createDate.getTime() + ONEDAY) < System.currentTimeMillis()) {
            createDate = null;
        }
        return createDate;
    }


    private boolean isAssistant() {
        // Assistant-data handling applies only when the entity key equals the assistant-data
        // detail entity number.
        return StringUtils.equals(this.getEntityKey(), ENTITY_NUMBER_ASSISTANT);
    }

    private Set<String> getAsstTypeIds(Map<Object, ExtendedDataEntity> objMap) {
        Set<String> set = new HashSet(1);
        if (isAssistant()) {
            for (Map.Entry<Object, ExtendedDataEntity> entry : objMap.entrySet()) {
                ExtendedDataEntity obj = entry.getValue();
                DynamicObject asstTypeObj = obj.getDataEntity().getDynamicObject(KEY_ASSISTANT_GROUP);
                // Starts empty so that a missing group is dropped by the blank check. A group with
                // a null primary key still becomes the string "null".
                String asstTypeId = "";
                if (asstTypeObj != null) {
                    asstTypeId = String.valueOf(asstTypeObj.getPkValue());
                }
                if (StringUtils.isNotBlank(asstTypeId)) {
                    set.add(asstTypeId);
                }
            }
        }
        return set;
    }

    private Map<Object, ExtendedDataEntity> getCheckDataEntities() {
        // An empty map makes validate return early.
        if (this.dataEntities == null || this.dataEntities.length == 0) {
            return new HashMap(0);
        }
        PKFieldProp pkProp = (PKFieldProp) this.getValidateContext().getSubEntityType().getPrimaryKey();
        if (pkProp == null) {
            return new HashMap(0);
        }
        Map<Object, ExtendedDataEntity> dataEntityMap = new HashMap(this.dataEntities.length);
        for (ExtendedDataEntity dataObj : this.dataEntities) {
            // Entities already marked as errors by earlier validators are left out.
            if (!this.validateContext.getValidateResults().getErrorDataIndexs().contains(dataObj.getDataEntityIndex())) {
                Object idValue = dataObj.getBillPkId();
                // Only ids for which the primary key's value comparator returns false are kept.
                if (!pkProp.getValueComparator().compareValue(idValue)) {
                    dataEntityMap.put(idValue, dataObj);
                }
            }
        }
        return dataEntityMap;
    }

    /**
     * Each option holds comma-separated entity ids. For example, "a,,b" adds a and b, and blank
     * pieces are skipped.
     */
    private void addIgnoreRefEntityIds(BaseDataCheckRefrence checker) {
        RefObject<String> opValue = new RefObject<>();
        // This needs setOption to have been called first.
        if (this.option.tryGetVariableValue("ignorerefentityids", opValue)) {
            if (StringUtils.isNotBlank(opValue.getValue())) {
                String[] entityIds = StringUtils.split(opValue.getValue(), ",");
                for (String entityId : entityIds) {
                    if (StringUtils.isNotBlank(entityId)) {
                        checker.getIgnoreRefEntityIds().add(entityId);
                    }
                }
            }
        }
        // A fresh holder keeps the first lookup's value from carrying over when the second
        // variable is absent.
        opValue = new RefObject<>();
        if (this.option.tryGetVariableValue("checkrefentityids", opValue)) {
            if (StringUtils.isNotBlank(opValue.getValue())) {
                String[] entityIds = StringUtils.split(opValue.getValue(), ",");
                for (String entityId : entityIds) {
                    if (StringUtils.isNotBlank(entityId)) {
                        checker.getCheckRefEntityIds().add(entityId);
                    }
                }
            }
        }
    }

    /**
     * 通过BaseDataCheckRefrenceResult中的KD_RefenceKey实体来组装错误信息
     */
    private String buildRefMessage(BaseDataCheckRefrenceResult refrenceResult) {
        // The referencing entity is resolved from the metadata cache using the key stored in the
        // result.
        MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
        String billName = refMainType.getDisplayName().toString();
        String tableName = refrenceResult.getRefenceKey().getRefTable();
        String fieldName = refrenceResult.getRefenceKey().getRefCol();
        // If no property matches, the message shows the raw column name.
        for (IDataEntityProperty property : refMainType.getAllFields().values()) {
            // Ordinary fields are tried first, then multi-select base-data fields, and the first
            // match supplies the display name.
            if (equalsFieldname(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
            if (equalsMulBasedataFieldname(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
        }
        // The localized text takes the referencing entity's display name as %1$s and the field
        // name as %2$s.
        return String.format(ResManager.loadKDString("存在引用不能被删除，“%1$s”的字段“%2$s”引用了此资料数据", "HisDeleteDataBaseValidator_1", "bos-mservice-operation", new Object[0]), billName, fieldName);
    }

    /**
     * 比较字段是否同一个
     */
    private boolean equalsFieldname(IDataEntityProperty property, String tableName, String fieldname) {
        // Only field properties whose parent entity has a table alias can match. All others give
        // false.
        if ((property instanceof IFieldHandle) && property.getParent() != null && property.getParent().getAlias() != null) {
            if (!StringUtils.equalsIgnoreCase(property.getAlias(), fieldname)) {
                return false;
            }
            String propTableName = property.getParent().getAlias();
            // A table group extends the table name. For example, parent alias t_x with group a
            // becomes t_x_a before the case-insensitive comparison.
            if (StringUtils.isNotBlank(property.getTableGroup())) {
                propTableName = propTableName + "_" + property.getTableGroup();
            }
            return StringUtils.equalsIgnoreCase(propTableName, tableName);
        }
        return false;
    }

    /**
     * 比较属性是否一致
     */
    private boolean equalsMulBasedataFieldname(IDataEntityProperty property, String tableName, String fieldname) {
        if (!(property instanceof MulBasedataProp)) {
            return false;
        }
        MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
        if (mulBasedataProp.getItemType() != null && mulBasedataProp.getItemType().getAlias() != null) {
            // A multi-select base-data reference matches when the column is "fbasedataid" and the
            // table is the alias of the property's item type.
            return StringUtils.equalsIgnoreCase(fieldname, "fbasedataid") && StringUtils.equalsIgnoreCase(tableName, mulBasedataProp.getItemType().getAlias());
        }
        return false;
    }
}
