/*
 * Checks whether a revision of time-sequenced history data may be saved, and provides helpers that
 * inspect entity metadata, organisations and users. saveValidate is the entry point. It rejects
 * empty input and any template other than the line-time-sequence one, and loads the stored end
 * dates. Per row it then runs the personalized-date check (saveTimeValidate, which relies on
 * isCtrlBaseData and hasOnlyOneVersion), compares end dates, and runs the no-deleted-rows check
 * (saveDataValidate, which descends into validateSubEntry). Failures are gathered into one result
 * object with counts, and the service is one lazily created shared instance.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseFailDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 修订验证服务
 */
public class HisReviseValidateService {

    private static final Log LOGGER = LogFactory.getLog(HisReviseValidateService.class);

    /**
     * Prefix used to find the business-id column of an entry row; when no BigIntProp name starts
     * with it, the prefix itself is used as the column name.
     */
    private final String ENTRY_BOID = "entryboid";

    /**
     * volatile so that the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private  static volatile HisReviseValidateService hisReviseValidateService = null;

    public static HisReviseValidateService getInstance() {
        if (hisReviseValidateService == null) {
            // The lock is taken on HisVersionNumberService's class object, and the second null
            // test inside it keeps two racing first callers from each creating an instance.
            synchronized (HisVersionNumberService.class) {
                if (hisReviseValidateService == null) {
                    hisReviseValidateService = new HisReviseValidateService();
                }
            }
        }
        return hisReviseValidateService;
    }

    /**
     * 是否是管控基础数据
     * @param number
     * @return
     */
    public boolean isCtrlBaseData(String number) {
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(number).getAllFields();
        // True only when all four organisation-control fields exist on the entity; any three of
        // them alone give false.
        return allFields.keySet().containsAll(Stream.of("createorg", "org", "useorg", "ctrlstrategy").collect(Collectors.toSet()));
    }

    /**
     * 是否恰好有两个版本的数据
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean hasOnlyOneVersion(String number, Object boid) {
        // Rows of the business object in any of these five statuses are counted, and the result is
        // true exactly when two such rows exist, so one or three give false.
        List<String> dateStatus = Stream.of(EnumHisDataVersionStatus.DELETED.getStatus(), EnumHisDataVersionStatus.DISCARDED.getStatus(),
                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()).collect(Collectors.toList());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(number);
        QFilter qFilter = new QFilter("boid", "=", boid).and("datastatus", "in", dateStatus);
        DynamicObject[] dys = helper.queryOriginalArray("id,datastatus", qFilter.toArray());
        return dys.length == 2;
    }

    /**
     * 是否树模型
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean isTreeModel(String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_entitymeta");
        // First collects the metadata ids of the tree templates; the entity is a tree model when
        // any id in its comma-separated inheritpath is one of them, e.g. an inheritpath of a,b,c
        // counts when b is a tree template id.
        QFilter treeTplFilter = new QFilter("number", "in", HisSysConstants.Tree_TPL);
        DynamicObject[] dys = helper.queryOriginalArray("id", treeTplFilter.toArray());
        List<String> parentIds = Arrays.stream(dys).map(dy -> dy.getString("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("number", "=", number);
        // The entity number must exist in the metadata with an inheritpath, since the next lines
        // dereference both without checks.
        DynamicObject object = helper.queryOriginalOne("id,inheritpath", qFilter.toArray());
        String inheritpath = object.getString("inheritpath");
        String[] inheritpathArray = inheritpath.split(",");
        for (String inheritId: inheritpathArray) {
            if (parentIds.contains(inheritId)) {
                return true;
            }
        }
        return false;
    }

    public Map<Long, String> getUserAvatarPath(List<Long> userIds) {
        return UserServiceHelper.getUserAvatarPath(userIds,true);
    }

    @ExcludeFromJacocoGeneratedReport
    public String getNameByUserId(Long userId) {
        String selectFields = "id, name";
        QFilter idFilter = new QFilter("id", "=", userId);
        // Only enabled users match, and the lookup goes through the cache; a disabled or unknown
        // user falls back to the id text, e.g. 1001 becomes "1001" and a null id becomes "null".
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{idFilter, enableFilter};
        DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
        if (userObj != null) {
            return userObj.getString("name");
        }
        return String.valueOf(userId);
    }

    /**
     * 做管控基础数据校验
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean reviseOrgValidate(IFormView view, Object pkId, String billFormId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(billFormId);
        DynamicObject rowData = helper.queryOne(pkId);
        // Tests property presence on the loaded row rather than calling isCtrlBaseData; rows
        // without all four control fields pass with no further checks.
        boolean isCtrlBaseData = rowData.containsProperty("createorg") && rowData.containsProperty("org") && rowData.containsProperty("useorg")
                && rowData.containsProperty("ctrlstrategy");
        if (!isCtrlBaseData) {
            return true;
        }
        // The form's useorgId parameter takes precedence; the row's own useorg is used only when
        // the parameter is absent.
        String useOrgID = (String)view.getFormShowParameter().getCustomParam("useorgId");
        DynamicObject createorg = rowData.getDynamicObject("createorg");
        if (null == useOrgID && null != rowData.getDynamicObject("useorg")) {
            useOrgID = rowData.getDynamicObject("useorg").getPkValue().toString();
        }

        String createorgId = String.valueOf(createorg.getPkValue());
        // Revision is allowed only when the use organisation is the creating organisation; if no
        // use-org id is found at all, equals(null) yields false.
        return createorgId.equals(useOrgID);
    }

    /**
     * 保存验证
     */
    @ExcludeFromJacocoGeneratedReport
    public HrApiResponse<HisVersionReviseResultBo> saveValidate(DynamicObject[] dataEntitys) {
        HrApiResponse<HisVersionReviseResultBo> apiResponse = new HrApiResponse<>();
        // Empty input gives a failure response carrying no result data, so callers cannot assume
        // getData is set.
        if (dataEntitys == null || dataEntitys.length < 1) {
            apiResponse.setErrorMessage(ResManager.loadKDString("参数不允许为空。", "HisReviseValidateService_1", "hrmp-hbp-business", new Object[0]));
            apiResponse.setSuccess(false);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }
        // The first entity decides the template and repository for the whole array, so all entries
        // are expected to belong to the same entity.
        String entityNumber = dataEntitys[0].getDataEntityType().getName();
        String inhRelation = HisCommonService.getInstance().entityInhRelation(entityNumber);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        if (!HRStringUtils.equals(inhRelation, EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
            apiResponse.setErrorMessage(ResManager.loadKDString("只支持时序性历史使用修订功能。", "HisReviseValidateService_5", "hrmp-hbp-business", new Object[0]));
            apiResponse.setSuccess(false);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }

        Set<Long> idSet = Arrays.stream(dataEntitys).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Stored end dates are keyed by id; an empty map means none of the ids were found, and the
        // whole call fails before any per-row check.
        Map<Long, Date> mapEffEndDate = HisCommonEntityRepository.getEffEndDateByIds(serviceHelper, idSet);
        if (mapEffEndDate == null || mapEffEndDate.isEmpty()) {
            apiResponse.setErrorMessage(ResManager.loadKDString("传递的数据无法查询到失效日期。", "HisReviseValidateService_4", "hrmp-hbp-business", new Object[0]));
            apiResponse.setSuccess(false);
            apiResponse.setCode(EnumResponseCode.FAIL.getCode());
            return apiResponse;
        }

        HisVersionReviseResultBo resultBo = new HisVersionReviseResultBo();
        List<HisVersionReviseFailDataBo> failDataBoList = new ArrayList<>(dataEntitys.length);

        // A row can collect several messages, and the last failing check sets the error level, so
        // a deleted entry makes the row FatalError even after Error-level messages.
        for (DynamicObject dataEntity : dataEntitys) {
            HisVersionReviseFailDataBo failDataBo = new HisVersionReviseFailDataBo();
            List<String> errorMsgList = new ArrayList<>(2);
            // The template check at the top has already returned for every other template, so this
            // block and the next one run for every row.
            if (HRStringUtils.equals(inhRelation, EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
                String errorMsg = saveTimeValidate(dataEntity);
                if (HRStringUtils.isNotEmpty(errorMsg)) {
                    failDataBo.setId(dataEntity.getLong("id"));
                    failDataBo.setErrorLevel(ErrorLevel.Error);
                    errorMsgList.add(errorMsg);
                }
            }

            if (HRStringUtils.equals(inhRelation, EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
                Long id = dataEntity.getLong("id");
                Date effEndDate = dataEntity.getDate("bsled");
                // The submitted end date must equal the stored one to the millisecond; a null
                // submitted date, an id missing from the database and a differing date each add a
                // message.
                if (effEndDate == null) {
                    failDataBo.setId(dataEntity.getLong("id"));
                    failDataBo.setErrorLevel(ErrorLevel.Error);
                    errorMsgList.add(ResManager.loadKDString("不允许修改失效时间。", "HisReviseValidateService_2", "hrmp-hbp-business", new Object[0]));
                } else {
                    Date effEndDateFromDB = mapEffEndDate.get(id);
                    if (effEndDateFromDB == null) {
                        failDataBo.setId(dataEntity.getLong("id"));
                        failDataBo.setErrorLevel(ErrorLevel.Error);
                        errorMsgList.add(ResManager.loadKDString("不允许用数据库不存在的版本来修订。", "HisReviseValidateService_3", "hrmp-hbp-business", new Object[0]));
                    } else if (effEndDate.getTime() != effEndDateFromDB.getTime()){
                        failDataBo.setId(dataEntity.getLong("id"));
                        failDataBo.setErrorLevel(ErrorLevel.Error);
                        errorMsgList.add(ResManager.loadKDString("不允许修改失效时间。", "HisReviseValidateService_2", "hrmp-hbp-business", new Object[0]));
                    }
                }
            }

            // 分录不允许被删除。
            boolean dataValidate = saveDataValidate(dataEntity);
            if (!dataValidate) {
                failDataBo.setId(dataEntity.getLong("id"));
                failDataBo.setErrorLevel(ErrorLevel.FatalError);
                errorMsgList.add(ResManager.loadKDString("不允许删除分录。", "HisReviseValidateService_0", "hrmp-hbp-business", new Object[0]));
            }
            failDataBo.setErrorMsgs(errorMsgList);
            // Rows that passed keep a null id and are not listed; a failing row whose id is 0 is
            // also left out, so it counts as a success.
            if (failDataBo.getId() != null && failDataBo.getId().longValue() != 0) {
                failDataBoList.add(failDataBo);
            }
        }
        // The filter repeats the list's own admission test, so failCount equals the list size;
        // e.g. three rows with one failure give failCount 1, successCount 2, success false and the
        // FAIL code.
        long failCount = failDataBoList.stream().filter(e -> e != null && e.getId() != null && e.getId().longValue() != 0).count();
        long successCount = dataEntitys.length - failCount;
        resultBo.setFailDataBos(failDataBoList);
        resultBo.setFailtCount(failCount);
        resultBo.setSuccessCount(successCount);
        apiResponse.setSuccess(failCount == 0L);
        apiResponse.setCode(failCount == 0L ? EnumResponseCode.SUCCESS.getCode() : EnumResponseCode.FAIL.getCode());
        apiResponse.setData(resultBo);
        return apiResponse;
    }

    /**
     * Compares the submitted object with the stored copy loaded by primary key. It returns false
     * as soon as any stored entry row, or nested sub-entry row, has no partner with the same entry
     * business id in the submitted data. An object with no stored copy passes.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean saveDataValidate(DynamicObject newDyn) {
        Object pkId = newDyn.getPkValue();
        String entity = newDyn.getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject oldDyn = helper.loadSingle(pkId);
        List<ICollectionProperty> collectionProperties = newDyn.getDataEntityType().getProperties().getCollectionProperties(false);
        for (ICollectionProperty subEntryProperty: collectionProperties) {
            String subEntryName = subEntryProperty.getName().toLowerCase();
            if (subEntryProperty instanceof DynamicLocaleProperty) {
                continue;
            }
            // Collections whose item type has no alias are skipped, as are locale and
            // multi-basedata collections.
            if (HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                continue;
            }
            if (subEntryProperty instanceof MulBasedataProp) {
                continue;
            }
            DynamicObjectCollection newEntry = newDyn.getDynamicObjectCollection(subEntryName);
            DynamicObjectCollection oldEntry = oldDyn != null ? (DynamicObjectCollection)subEntryProperty.getValueFast(oldDyn) : null;

            if (oldEntry == null) {
                continue;
            }

            // Only stored rows are iterated, so rows added in the submission are never rejected
            // here.
            for (int i = 0; i < oldEntry.size(); i++) {
                DynamicObject oldRowData = oldEntry.get(i);
                Object pkValue = oldRowData.getPkValue();
                if (HRObjectUtils.isEmpty(pkValue)) {
                    // 没有主键的分录行跳过
                    continue;
                }
                // The business-id column is the first BigIntProp whose name starts with entryboid,
                // falling back to the plain name; rows are matched by this value, not by position
                // or primary key.
                String entryBoidProperty = ENTRY_BOID;
                for (IDataEntityProperty property : oldEntry.getDynamicObjectType().getProperties()) {
                    if (property.getName().startsWith(ENTRY_BOID) && property instanceof BigIntProp) {
                        entryBoidProperty = property.getName();
                        break;
                    }
                }
                long entryBoid = oldRowData.getLong(entryBoidProperty);
                String finalEntryBoidProperty = entryBoidProperty;
                boolean noneMatch = newEntry.stream().noneMatch(y -> y.getLong(finalEntryBoidProperty) == entryBoid);
                // 删除行
                if (noneMatch) {
                    return false;
                }

                // The child comparison pairs each old row with the new row that carries the same
                // entry boid, so the new entry may reorder or insert rows.
                DynamicObject newRowData = newEntry.stream().filter(y -> y.getLong(finalEntryBoidProperty) == entryBoid).findFirst().orElse(null);

                // newRowData is the matched row at this point, because the no-match case has
                // already returned.
                boolean flag = validateSubEntry(oldRowData, newRowData);
                if (!flag) {
                    return false;
                }
            }
        }
        return true;

    }

    /**
     * Checks one level deeper. For each nested collection of the stored row, every stored sub-row
     * with a primary key needs a sub-row in the matched new row with the same entry business id.
     * Sub-rows are not examined any further down, so deeper nesting goes unchecked.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateSubEntry(DynamicObject oldRowData, DynamicObject newRowData) {
        List<ICollectionProperty> properties = oldRowData.getDataEntityType().getProperties().getCollectionProperties(false);
        DynamicObjectCollection emptyCol = new DynamicObjectCollection();
        for (ICollectionProperty property: properties) {
            if (property instanceof DynamicLocaleProperty) {
                // Locale and multi-basedata collections are skipped; any sub-entries after them
                // are still checked.
                continue;
            }
            if (property instanceof MulBasedataProp) {
                continue;
            }
            // With a null new row, every stored keyed sub-row counts as deleted, because the empty
            // collection has nothing to match.
            DynamicObjectCollection newSubEntry = newRowData == null ? emptyCol : (DynamicObjectCollection)property.getValueFast(newRowData);
            DynamicObjectCollection oldSubEntry = (DynamicObjectCollection)property.getValueFast(oldRowData);
            for (int index = 0; index < oldSubEntry.size(); index++) {
                DynamicObject oldSubRowData = oldSubEntry.get(index);
                Object pkValue = oldSubRowData.getPkValue();
                // Sub-rows whose primary key is null are skipped and never count as deleted.
                if (pkValue != null) {
                    String entryBoidProperty = ENTRY_BOID;
                    for (IDataEntityProperty subProperty: oldSubEntry.getDynamicObjectType().getProperties()) {
                        if (subProperty.getName().startsWith(ENTRY_BOID) && subProperty instanceof BigIntProp) {
                            entryBoidProperty = subProperty.getName();
                            break;
                        }
                    }
                    long entryBoid = oldSubRowData.getLong(entryBoidProperty);
                    String finalEntryBoidProperty = entryBoidProperty;
                    boolean noneMatch = newSubEntry.stream().noneMatch(y -> y.getLong(finalEntryBoidProperty) == entryBoid);
                    // 删除行
                    if (noneMatch) {
                        return false;
                    }
                }
            }
        }
        return true;
    }



    /**
     * Applies only to controlled base data whose business object has exactly two rows in the
     * counted statuses. It finds the current version, then every other row whose masterid points
     * to it, which is its personalized data. It returns a message when the revised bsed falls
     * after the earliest firstbsed among those rows, and null otherwise, which saveValidate reads
     * as no error.
     */
    @ExcludeFromJacocoGeneratedReport
    private String saveTimeValidate(DynamicObject dataEntity) {
        boolean isCtrlBaseData = isCtrlBaseData(dataEntity.getDataEntityType().getName());
        if (!isCtrlBaseData) {
            return null;
        }
        boolean hasOnlyOneVersion = HisReviseValidateService.getInstance().hasOnlyOneVersion(dataEntity.getDataEntityType().getName(), dataEntity.get("boid"));
        if (!hasOnlyOneVersion) {
            return null;
        }
        Object boid = dataEntity.get("boid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(dataEntity.getDataEntityType().getName());
        // iscurrentversion is compared with the text 1; when no current version is found, the
        // check passes.
        QFilter boidFilter = new QFilter("boid", "=", boid).and("iscurrentversion", "=", "1");
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("id,masterid", boidFilter.toArray());
        if (dynamicObject == null) {
            return null;
        }
        long id = dynamicObject.getLong("id");
        QFilter qFilter = new QFilter("masterid", "=", id).and("id", "!=", id);
        // 该master下的所有个性化数据
        DynamicObject[] dys = serviceHelper.queryOriginalArray("id,firstbsed", qFilter.toArray());
        boolean isPersionalized = dys.length > 0;
        if (isPersionalized) {
            //当前行要修订的生效日期
            Date bsed = dataEntity.getDate("bsed");
            //最小个性化行的日期
            List<Date> firstbseds = Arrays.stream(dys).map(dy -> dy.getDate("firstbsed")).sorted(Date::compareTo).collect(Collectors.toList());
            // Sorted ascending, so index 0 is the earliest personalized start; a bsed equal to it
            // is still allowed, because only after() fails the check.
            Date firstbsed = firstbseds.get(0);
            if (bsed.after(firstbsed)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String firstbsedStr = sdf.format(firstbsed);
                return String.format(ResManager.loadKDString("生效日期不允许晚于其个性化数据的生效日期：%s。", "HisReviseValidateService_6", "hrmp-hbp-business", new Object[0]), firstbsedStr);
            }
        }
        return null;
    }

}
