/*
 * Serves report queries by handing them to a virtual-entity service class named in the context,
 * which is loaded reflectively once in the constructor. Both queryDataSet forms read the
 * VirtualEntityQueryParamInfo held by the context and set paging and summary-batch state on it in
 * place. They then call the service, check that every selected field came back, append calculated
 * fields and, unless field transfer is already on, run a field-transfer map. The queryMap forms
 * drain that DataSet into row maps. queryDimensionData checks that each returned row has one value
 * per column dimension and builds DimensionData maps from them.
 */
package kd.hr.hbp.business.service.complexobj;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.func.algo.FieldTransferVirtualMapFunction;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.service.complexobj.util.EntityPropParseUtil;
import kd.hr.hbp.business.virtulentity.IVirtualEntityService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualFieldInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过实现一定规范的虚实体查询服务类来查询
 **/
public class ReportQueryPlanByService extends IReportQueryPlan {
    private static final Log LOGGER = LogFactory.getLog(ReportQueryPlanByService.class);
    /**
     * Created once by the constructor and used by every query method; it is never null after
     * construction because loading failures throw.
     */
    private IVirtualEntityService virtualEntityService;

    public ReportQueryPlanByService(HRComplexObjContext context) {
        super(context);
        initVirtualEntityService(context);
    }

    /**
     * The context must be flagged as virtual-entity, carry a query param object and name a service
     * class, or a KDBizException is raised. The class is loaded with Class.forName and its no-arg
     * constructor, so it needs one and must implement IVirtualEntityService. Any exception here,
     * including a failed cast, is logged and rethrown as a business exception.
     */
    private void initVirtualEntityService(HRComplexObjContext context) {
        if (!context.getVirtualEntity()) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询参数错误","ReportQueryPlanByService_0","hrmp-hbp-business"));
        }
        String virtualEntityQueryService = context.getVirtualEntityQueryService();
        if (context.getVirtualEntityQueryParamInfo() == null || HRStringUtils.isEmpty(virtualEntityQueryService)) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询参数错误","ReportQueryPlanByService_0","hrmp-hbp-business"));
        }
        try {
            virtualEntityService = (IVirtualEntityService) Class.forName(virtualEntityQueryService).newInstance();
        } catch (Exception e) {
            LOGGER.error("VirtualEntity Query Param error:",e);
            throw new KDBizException(ResManager.loadKDString("虚实体查询服务类错误","ReportQueryPlanByService_1","hrmp-hbp-business"));
        }
    }
    @Override
    public DataSet queryDataSet() {
        // Full query through getTotalRow. The param object is shared through the context, so the
        // start, batch number and all-data flag written here persist into later calls.
        long startTime = System.currentTimeMillis();
        //请求虚实体接口进行查询
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = this.getContext().getVirtualEntityQueryParamInfo();
        // A negative start is clamped to 0 and written back onto the shared param before the
        // service sees it.
        if (virtualEntityQueryParamInfo.getStart()<0) {
            virtualEntityQueryParamInfo.setStart(0);
        }
        LOGGER.info("ReportQueryPlanByService queryDataSet param {}",virtualEntityQueryParamInfo);
        SummaryQueryParamInfo summaryQueryParamInfo = virtualEntityQueryParamInfo.getSummaryQueryParamInfo();
        // With no summary state a new SummaryQueryParamInfo is created; otherwise the batch number
        // is incremented on each call. For example, a stored batch of 200 becomes 201 and the next
        // check throws.
        if (summaryQueryParamInfo == null) {
            summaryQueryParamInfo = new SummaryQueryParamInfo(false,0,false);
        }else {
            summaryQueryParamInfo.setSummaryQueryBatchNo(summaryQueryParamInfo.getSummaryQueryBatchNo()+1);
        }
        if (summaryQueryParamInfo.getSummaryQueryBatchNo()>200) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询服务批次超过200错误","ReportQueryPlanByService_5","hrmp-hbp-business"));
        }
        virtualEntityQueryParamInfo.setSummaryQueryParamInfo(summaryQueryParamInfo);
        // The service receives the param with the updated batch state and reports through
        // isAllData whether more data remains.
        TotalRowValueInfo totalRow = virtualEntityService.getTotalRow(virtualEntityQueryParamInfo);
        LOGGER.info("ReportQueryPlanByService queryDataSet elapsed time：{}",System.currentTimeMillis()-startTime);
        // Both the result and its DataSet must be present; either being null is treated as a bad
        // service response.
        if (totalRow==null || totalRow.getDataSet()==null) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询服务返回数据错误","ReportQueryPlanByService_2","hrmp-hbp-business"));
        }
        LOGGER.info("ReportQueryPlanByService queryDataSet response title {}",Arrays.toString(totalRow.getDataSet().getRowMeta().getFields()));
        //判断是否还有更多数据
        virtualEntityQueryParamInfo.getSummaryQueryParamInfo().setAllData(totalRow.isAllData());
        // Only presence is checked: the DataSet may carry extra columns, but each selected field
        // number must appear among its field names.
        Set<String> queryFieldSet = virtualEntityQueryParamInfo.getSelectedFieldInfoList().stream().map(VirtualFieldInfo::getNumber).collect(Collectors.toSet());
        checkDataSet(queryFieldSet,totalRow.getDataSet());
        //添加计算字段
        return fillFunctionField(totalRow.getDataSet());
    }

    /**
     * Paged query. Limit is stored as given, while start is clamped to 0 when negative.
     */
    @Override
    public DataSet queryDataSet(int start, int limit) {
        //请求虚实体接口进行查询
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = this.getContext().getVirtualEntityQueryParamInfo();
        virtualEntityQueryParamInfo.setLimit(limit);
        if (start<0) {
            start = 0;
        }
        virtualEntityQueryParamInfo.setStart(start);
        LOGGER.info("ReportQueryPlanByService queryDataSet param {}",virtualEntityQueryParamInfo);
        DataSet dataSet;
        long startTime = System.currentTimeMillis();
        // Query mode "1" fetches detail rows and leaves the summary state untouched. Any other
        // mode goes through the summary path with the same batch counting and the 200-batch limit
        // as the no-arg form.
        if ("1".equals(this.getContext().getQueryMode())) {
            dataSet = virtualEntityService.getDetailReportData(virtualEntityQueryParamInfo);
        }else {
            SummaryQueryParamInfo summaryQueryParamInfo = virtualEntityQueryParamInfo.getSummaryQueryParamInfo();
            if (summaryQueryParamInfo == null) {
                summaryQueryParamInfo = new SummaryQueryParamInfo(false,0,false);
            }else {
                summaryQueryParamInfo.setSummaryQueryBatchNo(summaryQueryParamInfo.getSummaryQueryBatchNo()+1);
            }
            virtualEntityQueryParamInfo.setSummaryQueryParamInfo(summaryQueryParamInfo);
            if (summaryQueryParamInfo.getSummaryQueryBatchNo()>200) {
                throw new KDBizException(ResManager.loadKDString("虚实体查询服务批次超过200错误","ReportQueryPlanByService_5","hrmp-hbp-business"));
            }
            // The service's all-data flag is copied onto the shared summary state so callers can
            // tell whether another batch is needed.
            SummaryQueryResultInfo summaryQueryResultInfo = virtualEntityService.getSummaryReportData(virtualEntityQueryParamInfo);
            //判断是否还有更多数据
            virtualEntityQueryParamInfo.getSummaryQueryParamInfo().setAllData(summaryQueryResultInfo.isAllData());
            dataSet = summaryQueryResultInfo.getDataSet();
        }
        // Elapsed time covers only the service call, measured from just before the mode branch.
        LOGGER.info("ReportQueryPlanByService queryDataSet elapsed time：{}",System.currentTimeMillis()-startTime);
        // Both query paths can yield a null DataSet, and both are rejected the same way.
        if (dataSet == null) {
            throw new KDBizException(ResManager.loadKDString("虚实体查询服务返回数据错误","ReportQueryPlanByService_2","hrmp-hbp-business"));
        }
        LOGGER.info("ReportQueryPlanByService queryDataSet response title {}",Arrays.toString(dataSet.getRowMeta().getFields()));
        Set<String> queryFieldSet = virtualEntityQueryParamInfo.getSelectedFieldInfoList().stream().map(VirtualFieldInfo::getNumber).collect(Collectors.toSet());
        checkDataSet(queryFieldSet,dataSet);
        //添加计算字段
        return fillFunctionField(dataSet);
    }

    /**
     * Throws on the first expected field missing from the DataSet, putting that field name into
     * the message. An empty expected set always passes.
     */
    private void checkDataSet(Set<String> shouldExistsField, DataSet dataSet) {
        List<String> dataSetFields = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        for (String s : shouldExistsField) {
            if (!dataSetFields.contains(s)) {
                throw new KDBizException(String.format(ResManager.loadKDString("虚实体查询接口返回参数缺少:%s","ReportQueryPlanByService_3","hrmp-hbp-business"),s));
            }
        }
    }

    /**
     * Runs the full query, including calculated fields, then materialises every row.
     */
    @Override
    public List<Map<String, Object>> queryMap() {
        DataSet dataSet = queryDataSet();
        return dataSetToListMap(dataSet);
    }

    @Override
    public List<Map<String, Object>> queryMap(int start, int limit) {
        DataSet dataSet = queryDataSet(start, limit);
        return dataSetToListMap(dataSet);
    }

    /**
     * Writes start and limit onto the shared param exactly as passed and returns the count the
     * service computes for them.
     */
    @Override
    public long queryDataCount(int start, int limit) {
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = this.getContext().getVirtualEntityQueryParamInfo();
        virtualEntityQueryParamInfo.setStart(start);
        virtualEntityQueryParamInfo.setLimit(limit);
        return virtualEntityService.getTotalCount(virtualEntityQueryParamInfo);
    }

    /**
     * Each row returned by the service is positional: element i is the value for column dimension
     * i. For example, columns [dept, level] and a row [A, B] give {dept: A, level: B}, each
     * wrapped in a DimensionData with its id, name and reference order value.
     */
    @Override
    public List<Map<String, DimensionData>> queryDimensionData() {
        VirtualEntityQueryParamInfo virtualEntityQueryParamInfo = this.getContext().getVirtualEntityQueryParamInfo();
        long startTime = System.currentTimeMillis();
        List<List<DimensionValueInfo>> dimensionDatas = virtualEntityService.getSummaryReportColumnDimensionData(virtualEntityQueryParamInfo);
        LOGGER.info("ReportQueryPlanByService getSummaryReportColumnDimensionData elapsed time：{}",System.currentTimeMillis()-startTime);
        List<VirtualFieldInfo> columnDimensionList = virtualEntityQueryParamInfo.getColumnDimensionList();
        // This check must come before the index loop below, which reads dimensionData.get(index)
        // for every column and would fail on a shorter row.
        checkDimensionDatas(dimensionDatas,columnDimensionList);
        // Collects the aliases of sort fields with user-defined sort order. A dimension is flagged
        // for that ordering when its field number appears in this alias set.
        Set<String> sortFieldAliasSet = getContext().getSortFieldInfoList().stream().filter(sortFieldInfo -> SortFieldInfo.SORTORD_USER_DEFINED.equals(sortFieldInfo.getSortord())).map(SortFieldInfo::getFieldAlias).collect(Collectors.toSet());
        List<Map<String, DimensionData>> rstData = new ArrayList<>(dimensionDatas.size());
        for (List<DimensionValueInfo> dimensionData : dimensionDatas) {
            Map<String, DimensionData> data = new HashMap<>(columnDimensionList.size());
            for(int index=0;index<columnDimensionList.size();index++){
                VirtualFieldInfo virtualFieldInfo = columnDimensionList.get(index);
                DimensionValueInfo dimensionValueInfo = dimensionData.get(index);
                String number = virtualFieldInfo.getNumber();
                data.put(number, new DimensionData(dimensionValueInfo.getId(),dimensionValueInfo.getName(),sortFieldAliasSet.contains(number),dimensionValueInfo.getReferToOrderValue()));
            }
            rstData.add(data);
        }
        // 转换字段值类型
        if(!this.getContext().isTransferField()){
            // Value conversion runs only when field transfer is off, the same condition that
            // triggers the transfer map in fillFunctionField.
            dataTypeConvert(columnDimensionList,rstData);
        }
        return rstData;
    }

    /**
     * Order fields come straight from the virtual-entity service with no local processing.
     */
    @Override
    public List<OrderField> getOrderFields() {
        return virtualEntityService.getOrderFields();
    }

    /**
     * For each common field that has a field path, the DynamicProperty is resolved once and then
     * each row's value is converted with the current user time zone. The DimensionData objects are
     * updated in place.
     */
    protected void dataTypeConvert(List<VirtualFieldInfo> columnDimensionList, List<Map<String, DimensionData>> listDB) {
        EntityPropParseUtil propParseUtil = new EntityPropParseUtil();
        TimeZone timeZone = KDDateUtils.getTimeZone();
        for (VirtualFieldInfo virtualFieldInfo : columnDimensionList) {
            if (virtualFieldInfo.isCommonField()
                    && !StringUtils.isBlank(virtualFieldInfo.getFieldPath())) {
                String fullPath = virtualFieldInfo.getFieldPath();
                DynamicProperty property = propParseUtil
                        .getVirtDynamicProperty(fullPath);
                for (Map<String, DimensionData> map : listDB) {
                    // Never null here: every row map was built with an entry for every column
                    // dimension number.
                    DimensionData dimensionData = map.get(virtualFieldInfo.getNumber());
                    Object entityVal = QueryEntityUtil.getEntityProp(property,
                            dimensionData.getValue(), timeZone);
                    dimensionData.setValue(entityVal);
                    map.put(virtualFieldInfo.getNumber(),dimensionData);
                }
            }
        }
    }

    /**
     * Guards the positional mapping: any row whose length differs from the column dimension count
     * is logged along with the columns and rejected. An empty result passes.
     */
    private void checkDimensionDatas(List<List<DimensionValueInfo>> dimensionDatas, List<VirtualFieldInfo> columnDimensionList) {
        for (List<DimensionValueInfo> dimensionData : dimensionDatas) {
            if (dimensionData.size()!=columnDimensionList.size()) {
                LOGGER.error("getSummaryReportColumnDimensionData column:{},data:{}",columnDimensionList,dimensionData);
                throw new KDBizException(ResManager.loadKDString("虚实体维度数据查询出错","ReportQueryPlanByService_4","hrmp-hbp-business"));
            }
        }
    }

    /**
     * Fields whose type is not "1" are treated as calculated fields and applied one at a time,
     * each in its own CalculateFieldMap pass.
     */
    private DataSet fillFunctionField(DataSet dataSet){
        List<HRComplexObjFieldInfo> calFieldList = getContext().getComplexObjFieldInfoList().stream()
                .filter(af -> !af.getFieldType().equals("1"))
                .collect(Collectors.toList());
        String mainEntityNumber = this.getContext().getEntityNumber();
        // Maps each joined entity number to its alias; when two relations share an entity number,
        // the later alias wins.
        Map<String, String> relEntityMap = getContext().getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityNumber, HRComplexObjJoinRelation::getRelEntityAlias, (key1, key2) -> key2));
        if (CollectionUtils.isNotEmpty(calFieldList)) {
            //逐个处理计算字段
            for (HRComplexObjFieldInfo hrComplexObjFieldInfo : calFieldList) {
                List<HRComplexObjFieldInfo> tmpList = new ArrayList<>();
                tmpList.add(hrComplexObjFieldInfo);
                // The row meta is re-read on each pass, so a later calculated field sees the
                // columns added by earlier ones.
                dataSet = dataSet.map(new CalculateFieldMap(tmpList, dataSet.getRowMeta(),mainEntityNumber,relEntityMap));
            }
        }
        if(!getContext().isTransferField()){
            // Runs after the calculated fields, so the transfer map also sees their columns.
            dataSet = dataSet.map(new FieldTransferVirtualMapFunction(dataSet.getRowMeta(),getContext()));
        }
        dataSet = dataSet.copy();
        return dataSet;
    }

    /**
     * Consumes the DataSet through hasNext/next, turning each row into a map keyed by every field
     * name in the row meta, with null values kept. An empty DataSet gives an empty list.
     */
    private List<Map<String,Object>> dataSetToListMap(DataSet dataSet) {
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Map<String, Object> resultMap;
            Row rs = dataSet.next();
            resultMap = Maps.newHashMapWithExpectedSize(16);
            for (String fieldName : fieldNames) {
                final Object val = rs.get(fieldName);
                resultMap.put(fieldName, val);
            }
            resultList.add(resultMap);
        }
        return resultList;
    }


}
