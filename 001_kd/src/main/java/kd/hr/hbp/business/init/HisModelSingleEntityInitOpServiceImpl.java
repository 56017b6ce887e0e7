/*
 * Saves and rolls back initial history data for a single-entity business object through the
 * platform's save operation. save() first loads the prepared objects and a map from each business
 * id to the staging-row ids it came from. It then fills defaults, deletes any earlier records with
 * the same ids, runs the save operation, and reports success or error for each staging row.
 * rollback() deletes history business objects either by selected rows or by the batch number of
 * the input. Both the delete before saving and rollback go through callDeleteService.
 */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 历史数据单据型初始化服务
 */
public class HisModelSingleEntityInitOpServiceImpl extends AbstractInitDomainDataService {
    private static Log LOG = LogFactory.getLog(HisModelSingleEntityInitOpServiceImpl.class);
    /**
     * Shared controller used only to delete whole history business objects, by boid, in
     * callDeleteService.
     */
    protected IHisModelController hisModelController = HisModelController.getInstance();


    //返回值有两份：数据对象和id映射关系
    private Map<String, Object> result;
    /**
     * Key is the business record id; each value holds the staging-row ids that produced it, so one
     * business id may report to several rows.
     */
    private Map<Object, Set<Long>> idMapping;
    private List<DynamicObject> entityDycList;

    @Override
    public void validate() {
        //单据类没有校验接口
        LOG.warn("this method should not be invoke");
    }

    @Override
    public void save() {
        // The two casts below assume getInfoWithDynamicObject filled "data" and "idmapping" with
        // these types.
        setUseTranscationMsg(false);

        result = getInfoWithDynamicObject();
        entityDycList = (List<DynamicObject>) result.get("data");
        idMapping = (Map<Object, Set<Long>>) result.get("idmapping");

        LOG.info("idMapping_data(bizId-[midtableid]): " + idMapping);
        //特殊字段处理
        dealDynData(entityDycList);
        //设置初始化默认值
        setInitDefalutValue(entityDycList);
        //处理最终保存接口
        callOp();
    }


    private void callOp() {
        // The delete gets its own new transaction handle, opened and closed before the save below
        // starts.
        try (TXHandle tx = TX.requiresNew()) {

            // Removes rows whose id is one of the business ids about to be saved, so a rerun
            // replaces those records instead of adding to them.
            callDeleteService(new QFilter("id", "in", idMapping.keySet()));
        }
        OperateOption operateOption = OperateOption.create();
        // Saves every prepared object in one batch call with default options.
        OperationResult result = OperationServiceHelper.executeOperate("save", this.getInitInParam().getEntityNumber(), entityDycList.toArray(new DynamicObject[0]), operateOption);
        buildInitOutParam(result);
    }

    private void buildInitOutParam(OperationResult result) {
        boolean success = result.isSuccess();
        HashMap<Long, Set<String>> errMap = new HashMap<>();
        boolean isBatchFail = false;
        ValidateResultCollection validateResult = result.getValidateResult();
        //此时应该是单据的id列表
        List<Long> successPkIdList = new ArrayList<>();
        // A successful operation has no per-row errors, so only the success pk list is taken.
        if (success) {
            successPkIdList = result.getSuccessPkIds()
                    .stream().map(id -> (Long) id)
                    .collect(Collectors.toList());
        } else if (validateResult == null || CollectionUtils.isEmpty(validateResult.getValidateErrors())) {
            // The operation failed with no validation errors, so no row can be blamed; the whole
            // batch is marked failed and the operation message is stored as errorMsg.
            isBatchFail = true;
            getInitOutParam().addExtendInfo("errorMsg", result.getMessage());
        } else {
            // The errors of every validator are read; errors are grouped by pk value, and
            // repeated messages for one pk collapse because the values are sets.
            List<OperateErrorInfo> allErrorInfo = validateResult.getValidateErrors().stream()
                    .flatMap((ValidateResult r) -> r.getAllErrorInfo().stream()).collect(Collectors.toList());

            //把错误的代表id放入map
            allErrorInfo.forEach(err -> {
                // The pk value is cast to Long, so validation errors must carry Long primary keys
                // to match idMapping keys.
                Long pkValue = (Long) err.getPkValue();
                String message = err.getMessage();
                if (errMap.containsKey(pkValue)) {
                    errMap.get(pkValue)
                            .add(message);
                } else {
                    errMap.put(pkValue, new HashSet<String>() {
                        private static final long serialVersionUID = -4112219459382526700L;

                        {
                            add(message);
                        }
                    });
                }
            });
            // On a partial failure the rows that did save are still reported as successes next to
            // the errors.
            successPkIdList = result.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList());
        }
        buildInitOutParam(errMap, successPkIdList, isBatchFail);
    }

    /**
     * 可以由子类决定如何设置默认值，默认值缺省
     *
     * @param dyns list of dynamic obj
     */
    protected void dealDynData(List<DynamicObject> dyns) {
        //子类可以再在这里做业务性处理
        //直接从元数据属性里设置默认值
        setDefalutValueFromMeta(dyns);

    }

    //自动设置默认值
    private void setDefalutValueFromMeta(List<DynamicObject> dyns) {
        // Returns when the list is null or empty, because the property set is taken from the first
        // element.
        if (ObjectUtils.isEmpty(dyns)) {
            return;
        }
        //目前仅处理非父子实体
        DataEntityPropertyCollection pros = dyns.get(0)
                .getDataEntityType()
                .getProperties();
        //查询元数据设置默认值
        dyns.stream()
                .forEach(dyn -> pros.forEach(pro -> {
                    if (pro instanceof FieldProp) {
                        FieldProp pp = (FieldProp) pro;
                        // Fills a field only if it is required, has a non-empty metadata default
                        // and its current value is empty; values already set are kept.
                        if (pp.isMustInput() && !ObjectUtils.isEmpty(pp.getDefValue()) && ObjectUtils.isEmpty(dyn.get(pro.getName()))) {
                            dyn.set(pro.getName(), pp.getDefValue());
                        }
                    }
                }));
    }


    /**
     * Turns business-id results into per-staging-row messages, e.g. idMapping {101 -> {7, 8}} and
     * success pk 101 give success messages for rows 7 and 8, both with business id "101".
     */
    private void buildInitOutParam(HashMap<Long, Set<String>> errMap, List<Long> successPkIdList, boolean isBatchFail) {
        //成功信息填入
        successPkIdList.stream()
                .forEach(bizId -> {
                    Set<Long> longSet = idMapping.get(bizId);
                    // A pk that has no entry in idMapping is skipped without a message.
                    if (longSet == null) {
                        return;
                    }
                    longSet.forEach(midId -> getInitOutParam()
                            .addSuccessMsg(midId, String.valueOf(bizId), ""));
                });
        //错误信息填入
        errMap.entrySet()
                .forEach(entry -> {
                    Set<Long> longSet = idMapping.get(entry.getKey());
                    if (longSet == null) {
                        return;
                    }
                    // Messages for one row are joined with ";", e.g. {"a", "b"} becomes "a;b" in
                    // set order.
                    longSet.forEach(midId -> getInitOutParam()
                            .addErrorMsg(midId, StringUtils.join(entry.getValue(), ";")));
                });
        if (HRMapUtils.isEmpty(errMap) && HRCollUtil.isEmpty(successPkIdList)) {
            LOG.warn("sync history data not return pk!");
        }
        // Overall success is false only for a whole-batch failure; row-level validation errors
        // still leave it true.
        getInitOutParam().setSuccess(isBatchFail ? false : true);
    }


    @Override
    public void rollback() {
        // Selected rollback deletes only the chosen rows; otherwise every record tagged with this
        // batch number is deleted.
        if (isRollbackSelected()) {
            callDeleteService(getRollbackSelectFilter());
        } else {
            callDeleteService(getBatchNumberFilter());
        }
    }

    /**
     * 根据批次数获取数据进行删除
     *
     * @return QFilter
     */
    private QFilter getBatchNumberFilter() {
        return new QFilter("initbatch", "=", getInitInParam().getBatchNumber());
    }

    private void callDeleteService(QFilter qFilter) {
        // The extra filter is ANDed with the base rollback filters.
        QFilter[] qFilters = buildRollbackQFilter(qFilter);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getInitInParam().getEntityNumber());
        // Only id and boid are read: boid to delete business objects, id for selected-rollback
        // handling.
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("id, boid", qFilters);
        if (HRArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // Deletion works on whole business objects, so every version row that shares a matched
        // boid is covered.
        hisModelController.deleteBo(buildHisBaseBo(dynamicObjects));

        // 按选中回滚时，处理被删除的记录
        if (isRollbackSelected()) {
            // Passes the ids of the matched rows so selected-rollback handling can process them
            // after the delete.
            rollbackSelecthandle(Arrays.stream(dynamicObjects).map(dyn -> dyn.get("id")).collect(Collectors.toList()));
        }
    }

    /**
     * 构造HisBaseBo
     */
    private HisBaseBo buildHisBaseBo(DynamicObject[] dynamicObjects) {
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(getInitInParam().getEntityNumber());
        // Duplicate boids are removed, because several matched rows can belong to one business
        // object.
        List<Long> boidList = Stream.of(dynamicObjects)
                .map(it -> it.getLong("boid"))
                .distinct()
                .collect(Collectors.toList());
        hisBaseBo.setBoIdList(boidList);
        return hisBaseBo;
    }

    private QFilter[] buildRollbackQFilter(QFilter qFilter) {
        List<QFilter> qFilterList = getRollbackQFilters();
        // Adds to the list returned by getRollbackQFilters, so that list has to be mutable.
        qFilterList.add(qFilter);
        return qFilterList.toArray(new QFilter[0]);
    }

}
