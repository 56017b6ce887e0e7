/*
 * Validates effective-dated business rows before they are saved. validateAndProcessTempVersion and
 * validateEffVersion both pass each row through commonValidate. commonValidate rejects a missing
 * start date or one beyond 2999-12-31, fills a missing end date with that bound, and rejects a
 * start that falls after the end. validateAndProcessTempVersion also assigns ids and decides
 * whether each row is a current version or a temporary version of an existing business id; it
 * marks every row as temporary and can send the grouped date ranges to HisEffDateCommonService for
 * an overlap check. saveValidate separately walks entry collections recursively to reject
 * duplicated entry boid values, and the stateless class is reached through a lazily created
 * singleton.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.newhismodel.IHisValidateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 描述：业务层时态逻辑检查服务类
 *
 */
public class HisValidateService implements IHisValidateService {
    private final static Log LOGGER = LogFactory.getLog(HisValidateService.class);
    //单例模式，双重检验
    private volatile static HisValidateService hisValidateService = null;

    /**
     * 单例
     *
     * @return
     */
    public static HisValidateService getInstance() {
        // The volatile field and the second null check inside the lock together ensure that
        // concurrent first calls create only one instance, and that other threads see it fully
        // constructed.
        if (hisValidateService == null) {
            synchronized (HisValidateService.class) {
                if (hisValidateService == null) {
                    hisValidateService = new HisValidateService();
                }
            }
        }
        return hisValidateService;
    }

    /**
     * 描述：保存、新增时的逻辑检查
     *
     * @param hisVersionParamBo
     * @param serviceHelper
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void validateAndProcessTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper serviceHelper) {
        // Rows are changed in place: id, boid, iscurrentversion, datastatus and the bsed/bsled
        // dates may all be rewritten, so callers see the processed rows after return; a null or
        // empty array fails before any id is generated.
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();

        /*
        (1)业务数据检查：生效日期不能为空；生效日期不能大于2999-12-31或失效日期
         */
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("业务数据不能为空", "HisValidateService_1", "hrmp-hbp-business"));
        }

        String entityNumber = hisVersionParamBo.getEntityNumber();

        // Collects, per boid, the date ranges of rows that are temporary versions of an existing
        // business id; rows that become current versions are never added, so they are not part of
        // the overlap check.
        Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData;
        //记录对照的行号
        List<Long> originalIdList;
        // Caches the repository existence check per boid, so several rows with the same business
        // id query the repository only once.
        Map<Long, Boolean> mapBoIdExits = new HashMap<>(4);
        int size = dynamicObjects.length;
        mapBoIdGroupData = new HashMap<>(size);
        // One id is reserved per input row up front; only rows whose id is 0 consume one, in row
        // order through index, so index can never run past the array.
        long[] ids = ORM.create().genLongIds(entityNumber, dynamicObjects.length);
        int index = 0;
        // Holds the id each version row had on input (0 for rows that were just given a generated
        // id), in the order the rows were added to mapBoIdGroupData.
        originalIdList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");

            // With fromValidator false the result is never null, and the normalized bsed/bsled
            // (end defaulting to 2999-12-31) are written back into the row before the id handling
            // below.
            HisValidateRespBo hisValidateRespBo = commonValidate(dynamicObject, effStartDate, effEndDate, false);
            if (hisValidateRespBo.isError()) {
                throw new KDBizException(hisValidateRespBo.getMsg());
            }
            EffStartEndDateBo effStartEndDateBo = hisValidateRespBo.getEffStartEndDateBo();

            Long boId = dynamicObject.getLong("boid");
            Long id = dynamicObject.getLong("id");
            // Captured before a generated id replaces 0, so version rows that arrive without an id
            // are recorded with id 0 in their date range and in originalIdList.
            Long originalId = id;

            // Example: a row with id 0 and boid 500 gets a generated id, say 9001, and because 500
            // differs from 9001 it takes the version branch; a row with id 0 and boid 0 gets 9001,
            // then boid 9001, and becomes current; a row with id 300 and boid 300 also becomes
            // current.
            if (id == 0) {
                //业务数据新增
                id = ids[index];
                index += 1;
                dynamicObject.set("id", id);
            }

            //boid不等于0且不等于id，说明已经有版本了，数据状态是临时状态
            if (boId != 0 && boId.longValue() != id.longValue()) {
                //历史信息变更
                Boolean exitsOldBoIdVersion = mapBoIdExits.get(boId);
                if (exitsOldBoIdVersion == null) {
                    // The answer is stored per boid, so later rows of the same boid reuse it
                    // instead of querying again.
                    exitsOldBoIdVersion = HisCommonEntityRepository.exitsOldCurrentData(serviceHelper, boId);
                    mapBoIdExits.put(boId, exitsOldBoIdVersion);
                }
                if (!exitsOldBoIdVersion) {
                    //查询不到旧版本历史记录
                    throw new KDBizException(ResManager.loadKDString("查不到业务ID对应的旧版本数据", "HisValidateService_2", "hrmp-hbp-business"));
                }
                List<EffStartEndDateBo> effStartEndDateBoList = mapBoIdGroupData.get(boId);
                if (effStartEndDateBoList == null) {
                    effStartEndDateBoList = new ArrayList<>(8);
                }
                //添加id主键
                effStartEndDateBo.setId(originalId);
                originalIdList.add(originalId);
                effStartEndDateBoList.add(effStartEndDateBo);
                mapBoIdGroupData.put(boId, effStartEndDateBoList);

            } else {
                //当前版本数据
                dynamicObject.set("boid", id);
                //设置为当前版本
                dynamicObject.set("iscurrentversion", "1");
            }

            // Every row, whether current or a version, leaves this method with the temporary
            // status.
            dynamicObject.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        }

         /*
         (2)时间重叠检查：相同业务数据之间生效时间和失效时间不能出现交集，发现输入数据中有重叠时段则抛出异常
         */
        //是否新增/修改时校验
        if (hisVersionParamBo.isNeedValidateDate()) {
            // The grouped ranges and originalIdList are passed through unchanged; each returned
            // item carries a message and a pair of row indexes.
            List<HisValidateRespBo> hisValidateRespBoList = HisEffDateCommonService.getInstance().validateTempVersionDateSection(serviceHelper, mapBoIdGroupData, true, originalIdList);
            if (hisValidateRespBoList != null && hisValidateRespBoList.size() > 0) {
                //组装错误信息
                Set<Integer> rowIndexSet = new HashSet<>(8);
                // Only the first item's message is reported, whichever pair actually triggers the
                // exception.
                String msg = null;
                for (HisValidateRespBo hisValidateRespBo : hisValidateRespBoList) {
                    if (msg == null) {
                        msg = hisValidateRespBo.getMsg();
                    }
                    //只处理，且必须是输入数据中的重叠时段，
                    rowIndexSet.add(hisValidateRespBo.getRowPair().getKey());
                    rowIndexSet.add(hisValidateRespBo.getRowPair().getValue());
                }
                //遍历错误行数，有一个非负数则抛出异常
                for (Integer rowIndex : rowIndexSet) {
                    // A pair whose two indexes are both negative never raises; a single
                    // non-negative index anywhere in the set throws with the first message.
                    if (rowIndex.intValue() >= 0) {
                        throw new KDBizException(msg);
                    }
                }
            }
        }
    }

    /**
     * 描述：生效时间、失效时间都不能为空的验证
     *
     * @param hisVersionParamBo
     */
    @Override
    public void validateEffVersion(HisVersionParamBo hisVersionParamBo) {
        // Unlike validateAndProcessTempVersion, this leaves ids, boid and status untouched, but
        // commonValidate still writes the normalized bsed and bsled back into each row; the first
        // invalid row stops the loop.
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("业务数据不能为空", "HisValidateService_1", "hrmp-hbp-business"));
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            HisValidateRespBo hisValidateRespBo = commonValidate(dynamicObject, effStartDate, effEndDate, false);
            if (hisValidateRespBo.isError()) {
                throw new KDBizException(hisValidateRespBo.getMsg());
            }
        }
    }


    /**
     * 生效时间、失效时间 判断公共方法
     *
     * @param dynamicObject
     * @param effStartDate
     * @param effEndDate
     * @param fromValidator 是否来自通用校验
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public HisValidateRespBo commonValidate(DynamicObject dynamicObject, Date effStartDate, Date effEndDate, boolean fromValidator) {
        // Checks run in a fixed order (missing start, start beyond 2999-12-31, then start after
        // end); the first failure returns at once with error set and a message, and a success
        // carries an EffStartEndDateBo.
        HisValidateRespBo hisValidateRespBo = new HisValidateRespBo();
        if (effStartDate == null) {
            // With fromValidator true, a missing start yields null instead of an error response,
            // so those callers must handle a null result.
            if (fromValidator) {
                //通用校验，return null
                return null;
            }
            hisValidateRespBo.setError(true);
            hisValidateRespBo.setMsg(ResManager.loadKDString("业务数据生效时间不允许为空", "HisValidateService_4", "hrmp-hbp-business"));
            return hisValidateRespBo;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //约定集团版本最大时间 2999年12月 31 日
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(sdf);
        //校验生效时间不能大于 2999-12-31
        if (effStartDate.getTime() > date2999.getTime()) {
            hisValidateRespBo.setError(true);
            hisValidateRespBo.setMsg(ResManager.loadKDString("生效日期不能大于2999-12-31", "HisValidateService_5", "hrmp-hbp-business"));
            return hisValidateRespBo;
        }
        //如果失效时间为空，那么默认等于2999-12-31
        if (effEndDate == null) {
            // A missing end becomes the same 2999-12-31 bound, so an open-ended row always passes
            // the start-after-end check once its start has passed the previous check.
            effEndDate = date2999;
        } else {
            effEndDate = HRDateTimeUtils.splitYYYY_MM_DD(effEndDate);
        }

        //切分生效时间，去掉时间
        effStartDate = HRDateTimeUtils.splitYYYY_MM_DD(effStartDate);
        // The write-back happens before the start-after-end check, so even a row that then fails
        // has its normalized dates stored.
        if (!fromValidator) {
            //非通用校验，回写去掉时间后的日期
            dynamicObject.set("bsed", effStartDate);
            dynamicObject.set("bsled", effEndDate);
        }

        // Example: start 2024-03-01 with end 2024-02-01 gives an error response and one log line;
        // equal start and end dates pass.
        if (effEndDate != null && effStartDate.getTime() > effEndDate.getTime()) {
            hisValidateRespBo.setError(true);
            hisValidateRespBo.setMsg(ResManager.loadKDString("生效时间不能大于失效时间", "HisValidateService_6", "hrmp-hbp-business"));

            //记录错误日志
            String entityNumber = dynamicObject.getDynamicObjectType().getName();
            // id and number are read only when the row type declares those properties; otherwise
            // they are logged as empty strings.
            String id = "";
            if (dynamicObject.getDynamicObjectType().getProperties().containsKey("id")) {
                id = String.valueOf(dynamicObject.getLong("id"));
            }
            String number = "";
            if (dynamicObject.getDynamicObjectType().getProperties().containsKey("number")) {
                number = dynamicObject.getString("number");
            }
            LOGGER.error(String.format(Locale.ROOT, ResManager.loadKDString("生效时间不能大于失效时间：实体编码： %1$s，编码： %2$s，ID: %3$s", "HisValidateService_8", "hrmp-hbp-business"), entityNumber, number, id));
            return hisValidateRespBo;
        }
        hisValidateRespBo.setError(false);

        //校验成功，则注意 设置 EffStartEndDateBo 参数，因为判断时态重叠，需要用到该参数
        EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
        // The index is always 0 here, while the normalized start and end are what the later
        // overlap check compares.
        effStartEndDateBo.setDataEntityIndex(0);
        effStartEndDateBo.setEffectStartDate(effStartDate);
        effStartEndDateBo.setEffectEndDate(effEndDate);
        hisValidateRespBo.setEffStartEndDateBo(effStartEndDateBo);

        return hisValidateRespBo;
    }

    /**
     * 保存校验
     *
     * @param dys
     */
    @Override
    public void saveValidate(DynamicObject[] dys) {
        // A null or empty array is accepted silently, not rejected as in the other validations.
        if (dys == null || dys.length < 1) {
            return;
        }
        //校验分录boid字段是否复制
        entryValidate(dys);
    }

    private void entryValidate(DynamicObject[] dys) {
        for (DynamicObject dy : dys) {
            entryBoidValidate(dy);
        }
    }

    /**
     * Depth-first walk over every entry collection of one object and, through its rows, every
     * nested entry collection; it throws on the first entry that holds repeated non-zero boid
     * values.
     */
    @ExcludeFromJacocoGeneratedReport
    private void entryBoidValidate(DynamicObject dy) {
        //获取所有分录
        List<ICollectionProperty> collectionProperties = dy.getDataEntityType().getProperties().getCollectionProperties(false);
        for (ICollectionProperty property : collectionProperties) {
            // Collection properties whose item type has an empty alias are ignored together with
            // all rows nested under them.
            if (HRStringUtils.isEmpty(property.getItemType().getAlias())) {
                continue;
            }
            // Link entry types are excluded even though they are entry types, so only plain
            // entries are checked.
            if (property.getItemType() instanceof EntryType && !(property.getItemType() instanceof LinkEntryType)) {
                //判断是否是分录
                DynamicObjectCollection entry = (DynamicObjectCollection) property.getValueFast(dy);
                if (entry == null || entry.size() < 1) {
                    continue;
                }
                //校验分录数据
                HRHisEntryObjectUtils.validateEntry(entry);
                //校验分录boid字段是否复制了
                String entryBoid = HRHisEntryObjectUtils.getEntryBoIdFiledName(entry);
                // Zero values are left out, so any number of rows without an entry boid are
                // allowed; for example, boids 11, 0, 11 give the list [11, 11] with one distinct
                // value, so the sizes 2 and 1 differ and the save is rejected.
                List<Long> list = entry.stream().filter(e -> e.getLong(entryBoid) != 0)
                        .map(e -> e.getLong(entryBoid))
                        .collect(Collectors.toList());
                if (list.size() != list.stream().distinct().count()) {
                    //已经复制
                    throw new KDBizException(
                            ResManager.loadKDString("分录中entryboid字段不允许复制，请清空该字段值。", "HisValidateService_7", "hrmp-hbp-business")
                    );
                }
                //递归
                for (DynamicObject rowData : entry) {
                    // Recursion runs only after the current level passes, so a nested duplicate is
                    // reported only when its parent entry is clean.
                    entryBoidValidate(rowData);
                }
            }
        }
    }

}
