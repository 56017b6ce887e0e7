/*
 * Shared helpers for the history-version personal-data logic of base data, kept in one lazily
 * created singleton. They read a master row's create org and build field-name sets from strategy
 * maps of share and update flags. They compare two rows only on selected fields and build sets of
 * fields to ignore or treat as different. They also find the start date of the first continuation
 * version for one boid or for a batch of boids. Most methods keep no state beyond their arguments.
 * The date queries run only for entities under base-data control.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.personal;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class HisPersonalCommonService {

    private static volatile HisPersonalCommonService hisPersonalCommonService = null;

    /**
     * Same double-checked singleton as the other service; the volatile field keeps the published
     * instance fully built.
     */
    public static HisPersonalCommonService getInstance() {
        if (hisPersonalCommonService == null) {
            synchronized (HisPersonalCommonService.class) {
                if (hisPersonalCommonService == null) {
                    hisPersonalCommonService = new HisPersonalCommonService();
                }
            }
        }
        return hisPersonalCommonService;
    }

    /**
     * @Description 获取基础资料的主数据数据中最新版本的创建组织
     * @return : java.lang.Long
     **/
    public Long getMasterCurrentDyOrgId(String entityNumber, Long masterId) {
        // Returns 0L, not null, when the row is missing or has no createorg, so callers must treat
        // 0 as no org.
        DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache(masterId, entityNumber);
        if (originalData != null && originalData.getDynamicObject("createorg") != null) {
            DynamicObject org = originalData.getDynamicObject("createorg");
            return org.getLong("id");
        }
        return 0L;
    }

   /**
      * @Description 获取基础资料所有主数据管控字段,且对象中存在该字段
    * @return : java.util.Set<java.lang.String>
   **/
    public Set<String> getValidFieldSet(DataEntityPropertyCollection dataEntityProperties,Map<String, Boolean> mapUpdate) {
        Set<String> validField = new HashSet<>(16);
        for (int i = 0; i < dataEntityProperties.size(); i++) {
            IDataEntityProperty dataEntityProperty = dataEntityProperties.get(i);
            String fieldName = dataEntityProperty.getName();
            if (!HRStringUtils.isEmpty(fieldName)) {
                Boolean isUpdate = mapUpdate.get(fieldName);
                // Keeps only fields whose update flag is an explicit FALSE; absent and TRUE
                // entries are dropped. Example: flags {name:false, code:true} over properties
                // name, code and desc give {name}.
                if (isUpdate != null && !Boolean.TRUE.equals(isUpdate)) {
                    validField.add(fieldName);
                }
            }
        }
        return validField;
    }

    /**
     * @Description 获取基础资料所有数据存在，并且可以共享给下级的字段，但是该字段本身不可更新
     * @return : java.util.Set<java.lang.String>
     **/
    public Set<String> getValidFieldSetNew(DataEntityPropertyCollection dataEntityProperties,Map<String, Boolean> mapUpdate,Map<String, Boolean> mapShare) {
        Set<String> validField = new HashSet<>(16);
        for (int i = 0; i < dataEntityProperties.size(); i++) {
            IDataEntityProperty dataEntityProperty = dataEntityProperties.get(i);
            String fieldName = dataEntityProperty.getName();
            if (!HRStringUtils.isEmpty(fieldName)) {
                Boolean isShare = mapShare.get(fieldName);
                Boolean isUpdate = mapUpdate.get(fieldName);
                // Share must be TRUE, while the update flag may be FALSE or absent. Example: share
                // {name:true, code:true} and update {code:true} give {name}.
                if (isShare != null && Boolean.TRUE.equals(isShare)&&!Boolean.TRUE.equals(isUpdate)) {
                    validField.add(fieldName);
                }
            }
        }
        return validField;
    }


    /**
      * @Description 判断是否不一样
    * @return : boolean
   **/
    public boolean isDiff(DynamicObject dynamicObjectA, DynamicObject dynamicObjectB,Map<String, Boolean> mapUpdate) {
        // An empty map gives no fields to check, so this reports no difference even when the rows
        // differ.
        if (MapUtils.isEmpty(mapUpdate)){
            return false;
        }
        // Field names come from A's type and are read from B by the same names, so B is expected
        // to carry them too.
        DataEntityPropertyCollection dataEntityProperties = dynamicObjectA.getDataEntityType().getProperties();
        Set<String> validField = getValidFieldSet(dataEntityProperties,mapUpdate);
        return isDiff(dynamicObjectA,dynamicObjectB,validField);
    }

    public boolean isDiff(DynamicObject dynamicObjectA, DynamicObject dynamicObjectB,Set<String> validField) {
        // Returns true at the first field whose values differ under equalsValue; an empty set
        // returns false.
        for (String field : validField) {
            Object filedA = dynamicObjectA.get(field);
            Object filedB = dynamicObjectB.get(field);
             if (!HisCommonService.getInstance().equalsValue(filedA, filedB, true, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @Description 默认不变更内容
     * @return : java.util.Set<java.lang.String>
     **/
    public Set<String> getBaseIgnoreKeys(){
        // A new set is built on each call, so callers may add to it; the sink variant below relies
        // on this.
        Set<String> ignoreKeys = new HashSet<>(16);
        ignoreKeys.add("id");
        ignoreKeys.add("masterid");
        ignoreKeys.add("createtime");
        ignoreKeys.add("creator");
        ignoreKeys.add("creator_id");
        ignoreKeys.add("modifytime");
        ignoreKeys.add("modifier");
        ignoreKeys.add("modifier_id");
        return ignoreKeys;
    }

    /**
     * @Description 默认不变更内容
     * @return : java.util.Set<java.lang.String>
     **/
    public Set<String> getSinkBaseIgnoreKeys(){
        // Starts from the base system keys and adds version, date-range, status and org fields.
        Set<String> ignoreKeys = getBaseIgnoreKeys();
        ignoreKeys.add("versionsource");
        ignoreKeys.add("boid");
        ignoreKeys.add("bsed");
        ignoreKeys.add("bsled");
        ignoreKeys.add("bred");
        ignoreKeys.add("brled");
        ignoreKeys.add("sourcevid");
        ignoreKeys.add("ismodify");
        ignoreKeys.add("iscurrentversion");
        ignoreKeys.add("firstbsed");
        ignoreKeys.add("datastatus");
        ignoreKeys.add("hisversion");
        ignoreKeys.add("createorg");
        ignoreKeys.add("createorg_id");
        ignoreKeys.add("useorg");
        ignoreKeys.add("useorg_id");
        ignoreKeys.add("org");
        ignoreKeys.add("org_id");
        return ignoreKeys;
    }
    /**
     * @Description 默认不变更内容
     * @return : java.util.Set<java.lang.String>
     **/
    private Set<String> getDefaultNoSyncFields(){
        Set<String> ignoreKeys = new HashSet<>(30);
        ignoreKeys.add("id");
        ignoreKeys.add("datastatus");
        ignoreKeys.add("masterid");
        ignoreKeys.add("boid");
        ignoreKeys.add("iscurrentversion");
        ignoreKeys.add("auditstatus");
        ignoreKeys.add("status");
        ignoreKeys.add("bsed");
        ignoreKeys.add("bsled");
        ignoreKeys.add("changedescription");
        ignoreKeys.add("createorg");
        ignoreKeys.add("createorg_id");
        ignoreKeys.add("useorg");
        ignoreKeys.add("useorg_id");
        ignoreKeys.add("org");
        ignoreKeys.add("org_id");
        ignoreKeys.add("createtime");
        ignoreKeys.add("creator");
        ignoreKeys.add("creator_id");
        ignoreKeys.add("modifytime");
        ignoreKeys.add("modifier");
        ignoreKeys.add("modifier_id");
        return ignoreKeys;
    }

    public Set<String> getDiffSet(DynamicObject dynamicObject, Set<String> noIgnoreSet) {
        // 系统字段
        Set<String> diffSet = getBaseIgnoreKeys();
        DataEntityPropertyCollection dataEntityProperties = dynamicObject.getDynamicObjectType().getProperties();
        for (IDataEntityProperty entryDtProp : dataEntityProperties) {
            String filedName = entryDtProp.getName();
            if (!noIgnoreSet.contains(filedName)) {
                diffSet.add(filedName);
            }
        }
        return diffSet;
    }
    public Date queryPersonalDate(String entityNumber, Object boId) {
        // Only a Long boid is accepted; any other boxed type returns null, as does zero below.
        if (boId == null || !(boId instanceof Long)) {
            return null;
        }
        Long lBoId = (Long) boId;
        if(lBoId==0L){
            return null;
        }
        // Entities without base-data control have no personal date.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        if(!isBaseDataCtrl){
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Rows of the boid whose source is not the origin-data sink and whose status is
        // to-be-effective, effective or invalid.
        QFilter[] qFilters = {new QFilter("boid", "=", boId),
                new QFilter("versionsource", "!=", EnumHisVersionSource.ORIGIN_DATA_SINK.getType()),
                new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()))};
        // Sorted by ascending bsed, so the first non-current row seen is the earliest.
        DynamicObject[] dynamicObjects = helper.query("bsed,masterid,iscurrentversion", qFilters, "bsed");
        // A single version means there is no continuation row to report.
        if (dynamicObjects == null || dynamicObjects.length==1) {
            return null;
        }
        Date personalDate = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            boolean isCurrentVersion = dynamicObject.getBoolean("iscurrentversion");
            Long masterId = dynamicObject.getLong("masterid");
            if (isCurrentVersion) {
                // A current row that is its own master ends the search with null, even when an
                // earlier non-current row already set a date.
                if (masterId != null && lBoId.longValue() == masterId.longValue()) {
                    return null;
                }
            }else{
                // 有续对象，就取第一条续对象开始日期
                if (personalDate == null) {
                    // Later non-current rows are skipped once a date is set, so the earliest bsed
                    // wins. Example: rows at t1 < t2, both non-current, give t1.
                    personalDate = dynamicObject.getDate("bsed");
                }
            }
        }
        // Null when no non-current row exists, including an empty result.
        return personalDate;
    }

    /**
     * Maps each boid to the bsed of its earliest non-current version; boids without one are
     * absent. Returns null instead of a map for null or empty input, an entity not under control,
     * or no rows.
     */
    public Map<Long, Date> batchQueryPersonalDate(String entityNumber, Set<Long> boIdSet) {
        Map<Long, Date> mapBoIdFirstDate=null;
        if (entityNumber == null || CollectionUtils.isEmpty(boIdSet)) {
            return null;
        }
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        if(!isBaseDataCtrl){
            return null;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Unlike the single query, only non-current rows are fetched; the flag is compared as the
        // character '0'.
        QFilter[] qFilters = {new QFilter("boid", "in", boIdSet),
                new QFilter("iscurrentversion", "=", '0'),
                new QFilter("versionsource", "!=", EnumHisVersionSource.ORIGIN_DATA_SINK.getType()),
                new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()))};
        DynamicObject[] dynamicObjects = helper.query("bsed,boid", qFilters, "bsed");
        // Only non-current rows are queried, so a single row is still a continuation version.
        if (dynamicObjects == null || dynamicObjects.length==0) {
            return null;
        }
        Date personalDate = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long boId = dynamicObject.getLong("boid");
            // Created on the first row, so a query with rows always returns a map.
            if(mapBoIdFirstDate==null){
                mapBoIdFirstDate= Maps.newHashMapWithExpectedSize(16);
            }
            personalDate = mapBoIdFirstDate.get(boId);
            // 有续对象，就取第一条续对象开始日期
            if (personalDate == null) {
                personalDate = dynamicObject.getDate("bsed");
                mapBoIdFirstDate.put(boId,personalDate);
            } else {
                Date startDate = dynamicObject.getDate("bsed");
                if (startDate == null || startDate.getTime() >= personalDate.getTime()) {
                    continue;
                }
            }
        }
        // Holds one entry per boid that has at least one matching non-current row.
        return mapBoIdFirstDate;
    }


}
