/*
 * Base implementation of the history attach service. It binds a history entity and its current
 * entity through two service helpers and deletes rows from both. It also offers protected helpers
 * that fill version, audit and actual-date fields, validate effect dates and generate ids.
 * initHistoryProp must run first, because every helper-based method reads hisServiceHelper or
 * serviceHelper, and both stay null until then. The batch save, effect and discard methods are
 * empty here, so calling them on this class changes nothing. Both deletion methods resolve their
 * filter field per entity and act on the history entity before the current entity.
 */
package kd.hr.hbp.business.history.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Instantiable as is: every IAttachService batch method except the two deletions does nothing, so
 * real behaviour comes from subclasses that override them and getEntityNumber.
 */
public class AbstractAttachService implements IAttachService {
    private static final Log logger = LogFactory.getLog(CommonTimeSeqAttachService.class);
    /** 生效日期属性 */
    protected String prepareEffectDateFieldName;
    /** 失效日期属性 */
    protected String prepareInvalidDateFieldName;
    /** 版本id属性 */
    protected String versionIdFieldName;
    /** 请使用服务辅助类代替DB操作历史表 */
    protected HRBaseServiceHelper hisServiceHelper;
    /** 请使用服务辅助类代替DB操作当前表 */
    protected HRBaseServiceHelper serviceHelper;

    /**
     * 初始化历史表配置
     *
     * @param hisEntityNumber 历史表实体编码
     * @param prepareEffectDateFieldName 历史表版本生效时间属性
     * @param prepareInvalidDateFieldName 历史表版本失效时间属性
     * @param versionIdFieldName 版本ID属性
     */
    public void initHistoryProp(String hisEntityNumber, String prepareEffectDateFieldName,
        String prepareInvalidDateFieldName, String versionIdFieldName) {
        // The current-entity helper is derived through the overridable getEntityNumber, so a
        // subclass can point it at another entity; by default, history number abc_orghis gives
        // current entity abc_org.
        this.serviceHelper = new HRBaseServiceHelper(getEntityNumber(hisEntityNumber));
        this.hisServiceHelper = new HRBaseServiceHelper(hisEntityNumber);
        this.prepareEffectDateFieldName = prepareEffectDateFieldName;
        this.prepareInvalidDateFieldName = prepareInvalidDateFieldName;
        this.versionIdFieldName = versionIdFieldName;
    }

    /**
     * 批量保存新变动的业务后台数据虚拟实体历史数据
     * 
     * @param hisDyList 历史数据动态对象
     */
    @Override
    public void batchAddNewBoDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * 批量保存并生效业务后台数据虚拟实体历史数据
     * 
     * @param hisDyList 历史数据动态对象
     */
    @Override
    public void batchSaveAndEffectBoDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * 批量保存新变动的数据虚拟实体历史数据
     * 
     * @param hisDyList 历史数据动态对象
     */
    @Override
    public void batchAddNewDataHis(List<DynamicObject> hisDyList) {
    }

    /**
     * 批量作废业务后台数据虚拟实体历史数据
     * 
     * @param eventIds 修订后的事物编码集合
     */
    @Override
    public void batchDiscardBoDataHis(List<Long> eventIds) {
    }

    /**
     * 批量作废数据虚拟实体历史数据
     * 
     * @param eventIds 修订后的事物编码数组
     */
    @Override
    public void batchDiscardDataHis(List<Long> eventIds) {
    }

    /**
     * 批量生效业务后台数据虚拟实体历史数据
     * 
     * @param eventIds 修订后的事物编码数组
     */
    @Override
    public void batchEffectBoDataHis(List<Long> eventIds) {

    }

    /**
     * 批量生效数据虚拟实体历史数据
     * 
     * @param eventIds 修订后的事物编码数组
     */
    @Override
    public void batchEffectDataHis(List<Long> eventIds) {

    }

    /**
     * 批量保存并生效数据虚拟实体历史数据
     * 
     * @param hisDyList 实体主表历史数据动态对象
     */
    @Override
    public void batchSaveAndEffectDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * 批量修改并生效现有业务后台数据
     * 
     * @param hisDyList 业务后台历史数据动态对象
     */
    @Override
    public void batchModifyAndEffectBoDatas(List<DynamicObject> hisDyList) {

    }

    /**
     * 批量保存新增后的业务后台数据
     * 
     * @param hisDyList 业务后台历史数据动态对象
     */
    @Override
    public void batchSaveNewBoDataHis(List<DynamicObject> hisDyList) {

    }

    /**
     * 批量保存新的业务后台数据
     * 
     * @param hisDyList 业务后台历史数据动态对象
     */
    @Override
    public void batchUpdateNewBoDataHis(List<DynamicObject> hisDyList) {


    }

    /**
     * 当前业务数据、历史业务数据真删
     * 
     * @param boList 业务数据ID集合
     * @param mainEntityField 历史版本实体中主表ID对应字段
     */
    @Override
    public void batchPhysicalDeletionDataHis(List<Long> boList, String mainEntityField) {
        // 判断历史表中是否存在映射字段
        List<String> hisFieldsNames = HistoryEntityUtils.getFieldsNameList(hisServiceHelper.getEntityName());
        String hisFieldName = "";
        // History rows are matched by mainEntityField when the history entity declares that field,
        // otherwise by its bo column; e.g. adminorg on an entity that has adminorg filters
        // adminorg in boList.
        if (hisFieldsNames.contains(mainEntityField)) {
            hisFieldName = mainEntityField;
        } else {
            hisFieldName = "bo";
        }
        // 根据删除条件删除历史表数据
        QFilter boFilter = new QFilter(hisFieldName, "in", boList);
        // No status filter is applied, so every history version of each listed id is removed, and
        // this happens before the current rows are deleted.
        hisServiceHelper.deleteByFilter(new QFilter[] {boFilter});

        // 判断当前表表中是否存在映射字段
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(serviceHelper.getEntityName());
        String fieldName = "";
        // The current entity falls back to its own key id rather than bo, so here the boList
        // values are compared with row ids.
        if (fieldsNameList.contains(mainEntityField)) {
            fieldName = mainEntityField;
        } else {
            fieldName = "id";
        }
        // 根据删除条件删除当前表数据
        QFilter idFilter = new QFilter(fieldName, "in", boList);
        serviceHelper.deleteByFilter(new QFilter[] {idFilter});
    }

    /**
     * Soft variant of the physical deletion: history rows are kept but re-marked, while current
     * rows are still physically deleted with the same fallback (mainEntityField, else id).
     */
    @Override
    public void batchLogicDeletionDataHis(List<Long> boList, String mainEntityField) {
        // 判断历史表中是否存在映射字段
        List<String> hisFieldsNameList = HistoryEntityUtils.getFieldsNameList(hisServiceHelper.getEntityName());
        String hisFieldName = "";
        if (hisFieldsNameList.contains(mainEntityField)) {
            hisFieldName = mainEntityField;
        } else {
            hisFieldName = "bo";
        }
        // 根据逻辑删除条件查询历史表
        QFilter boFilter = new QFilter(hisFieldName, "in", boList);
        // Only history rows in status 1 or 0 are re-marked; rows in any other status keep their
        // value.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[] {"1", "0"});
        // 查询待逻辑删除的历史数据
        DynamicObject[] dys = hisServiceHelper.query("datastatus", new QFilter[] {boFilter, statusFilter});
        // 设置数据状态为已删除的状态
        Arrays.stream(dys).forEach(dyn -> {
            dyn.set("datastatus", "-2");
        });
        // The rows were queried with only datastatus selected, and the change is saved in one
        // batch update before the current table is touched.
        hisServiceHelper.updateDatas(dys);

        // 判断当前表表中是否存在映射字段
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(serviceHelper.getEntityName());
        String fieldName = "";
        if (fieldsNameList.contains(mainEntityField)) {
            fieldName = mainEntityField;
        } else {
            fieldName = "id";
        }
        // 根据删除条件删除当前表数据
        QFilter idFilter = new QFilter(fieldName, "in", boList);
        serviceHelper.deleteByFilter(new QFilter[] {idFilter});
    }

    /**
     * 设置历史表字段
     * 
     * @param hisDy 历史版本实体动态对象
     * @param date 当前日期
     */
    protected void setHisField(DynamicObject hisDy, Date date) {
        // Each default is filled only when absent, so values the caller already set survive; cedt
        // and lmedt take the passed date.
        if (hisDy.getDate("cedt") == null) {
            hisDy.set("cedt", date);
        }
        // A zero lme counts as unset and takes the value of ce.
        if (hisDy.getLong("lme") == 0) {
            hisDy.set("lme", hisDy.getLong("ce"));
        }
        if (hisDy.getDate("lmedt") == null) {
            hisDy.set("lmedt", date);
        }
        // Unlike the other fields, islastversion and datastatus are overwritten on every call, to
        // 1 and 0.
        hisDy.set("islastversion", "1");
        hisDy.set("datastatus", "0");
        // A missing bsled gets the fixed far end date from getDefBsled.
        if (hisDy.getDate("bsled") == null) {
            hisDy.set("bsled", this.getDefBsled());
        }
    }

    /**
     * 获取默认截至生效日期
     * 
     * @return 返回具体时间
     */
    protected Date getDefBsled() {
        Date endDate = null;
        try {
            // A new SimpleDateFormat is built on each call, so no formatter is shared between
            // threads; if parsing fails, the error is logged and null is returned.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");// 格式化日期
            endDate = sdf.parse("2999-12-31");
        } catch (Exception e) {
            logger.error("Cast Date Format Fault");
        }
        return endDate;
    }

    /**
     * 设置系统属性相关
     *
     * @param hisDy 历史版本实体动态对象
     * @param date 当前日期
     */
    protected void setSysField(DynamicObject hisDy, Date date) {
        // Creation fields are filled before modification fields; both read the user id from
        // RequestContext.
        this.setCreateField(hisDy, date);
        this.setModifyField(hisDy, date);
    }

    /**
     * 设置默认的创建属性
     * 
     * @param hisDy 历史版本实体动态对象
     * @param date 当前日期
     */
    protected void setCreateField(DynamicObject hisDy, Date date) {
        // creator and createtime keep existing values; only missing ones get the current request
        // user and the passed date.
        if (hisDy.get("creator") == null) {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            hisDy.set("creator", userId);
        }
        if (hisDy.getDate("createtime") == null) {
            hisDy.set("createtime", date);
        }
    }

    /**
     * 设置默认的修改属性
     * 
     * @param hisDy 历史版本实体动态对象
     * @param date 当前日期
     */
    protected void setModifyField(DynamicObject hisDy, Date date) {
        // modifier and modifytime are always overwritten, so each call records the current request
        // user and the passed date.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        hisDy.set("modifier", userId);
        hisDy.set("modifytime", date);
    }

    /**
     * 设置默认的实际属性
     * 
     * @param hisDy 多版本实体对象
     * @param date 当前日期
     */
    protected void setActualField(DynamicObject hisDy, Date date) {
        // bred and brled hold dates while bredt and brledt hold longs; a zero long counts as
        // unset.
        if (hisDy.getDate("bred") == null) {
            hisDy.set("bred", date);
        }
        if (hisDy.getLong("bredt") == 0) {
            // bredt stores the same instant as bred's default in epoch milliseconds; e.g. a date
            // one second after the epoch gives 1000.
            hisDy.set("bredt", date.getTime());
        }
        if (hisDy.getDate("brled") == null) {
            hisDy.set("brled", this.getDefBsled());
        }
        if (hisDy.getLong("brledt") == 0) {
            // The open-ended default comes from HRBaseConstants.MAX_LOSEEFFECTDATETIME rather than
            // getDefBsled, because this field is a long.
            hisDy.set("brledt", HRBaseConstants.MAX_LOSEEFFECTDATETIME);
        }
    }

    /**
     * 业务校验
     * 
     * @param hisDyList 历史数据动态对象
     * @return 返回错误信息
     */
    protected List<String> getBizErrorInfo(List<DynamicObject> hisDyList) {
        // Returns an empty list for any input, which reports no errors.
        return new ArrayList<>();
    }

    /**
     * 校验版本实体是否已经生效
     * 
     * @param hisDyList 历史版本实体动态对象
     * @return List<Long>
     */
    protected List<Long> checkSEDataHisExists(List<DynamicObject> hisDyList) {
        // Collects the bo id of every passed row, duplicates included, and asks the history entity
        // which of them already have a row with datastatus 0.
        List<Long> boList = hisDyList.stream().map(hisDy -> hisDy.getLong("bo")).collect(Collectors.toList());
        QFilter schEffectFilter = new QFilter("datastatus", "=", "0");
        QFilter oldHisDynamicFilter = new QFilter("bo", "in", boList);
        DynamicObjectCollection schDyColl =
            hisServiceHelper.queryOriginalCollection("bo", new QFilter[] {schEffectFilter, oldHisDynamicFilter});
        // Returns null, not an empty list, when no such row exists, so callers must check for
        // null; otherwise it returns one bo id per matching row, so an id can repeat.
        if (schDyColl == null || schDyColl.size() == 0) {
            return null;
        } else {
            return schDyColl.stream().map(hisDynamicObject -> hisDynamicObject.getLong("bo"))
                .collect(Collectors.toList());
        }
    }

    /**
     * 校验历史数据动态对象生效日期，防止在未来日期进行生效操作
     * 
     * @param hisDyArr 历史数据动态对象
     */
    protected void checkPreparEffectDateBeforeEffectDataHis(DynamicObject[] hisDyArr) {
        // A single now is taken so that every row is compared with the same instant.
        Date newDate = new Date();
        // Rows whose bsed is at or after now are collected; compareTo <= 0 includes equality, so a
        // bsed equal to now is rejected too. Every row needs a bsed, since Date.compareTo throws
        // on a null argument.
        List<Long> collect = Arrays.stream(hisDyArr)
            .filter(hisDyn -> newDate.compareTo(hisDyn.getDate("bsed")) <= 0)
            .map(hisDyn -> hisDyn.getLong("bo")).collect(Collectors.toList());
        if (collect != null && collect.size() > 0) {
            logger.error(this.hisServiceHelper.getEntityName() + " batchEffectBoDataHis checkPreparEffectDateBeforeEffectDataHis ERROR!");
            // The offending bo ids are logged joined by commas, then one KDBizException with a
            // localized message aborts the whole batch.
            String boIdStr = StringUtils.join(collect.toArray(), ",");
            logger.error("bo in:" + boIdStr);
            throw new KDBizException(ResManager.loadKDString("生效日期在当前日期之后，不可生效！", "AbstractAttachService_0", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * 重写实体编码时使用
     * 
     * @param hisEntityNumber 历史表实体编码
     * @return 去掉末尾his后的当前表实体编码
     */
    protected String getEntityNumber(String hisEntityNumber) {
        // Drops the text from the last his onward; e.g. abc_orghis becomes abc_org.
        return HRStringUtils.substringBeforeLast(hisEntityNumber, "his");
    }

    /**
     * 生成id
     */
    protected Long genHistoryObjectInfoId() {
        // Ids are requested from the ORM generator under the history entity's name.
        return ORM.create().genLongId(hisServiceHelper.getEntityName());
    }

}
