/*
 * Routes batch operations on administrative organization data to HRMPOperationServiceImpl,
 * choosing the target entity by action. addNew and edit run "save" on "hbos_adminorgbill", and
 * modify runs "submitandchange" on "hbos_orgchangebill". The remaining actions first rebuild the
 * input as "haos_adminorghr" objects and then run the matching key. Every call carries a new
 * OperateOption built from the constructor's three entity strings, the fromService flag and appId,
 * so setFromService and setAppId must be called before the operations they should affect.
 */
package kd.hr.hbp.business.service.entity.operate.imp;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.service.entity.operate.IHRMPEntityOperateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HRMPAdminOrgOpInnerService implements IHRMPEntityOperateService {
    /**
     * These three values are fixed at construction and copied into every option as
     * "billentitynumber", "eventEntityNumber" and "entitytype".
     */
    private String adminOrgBillEntityNumber;
    private String eventEntityNumber;
    private String entityType;
    /**
     * Stays null until setAppId is called, and until then "appnumber" is set to null.
     */
    private String appId;
    /**
     * Defaults to "yes" in the constructor. Only addNew, modify and edit pass it on, while
     * invokeOperation always sends "yes".
     */
    private String fromService;

    public HRMPAdminOrgOpInnerService(String adminOrgBillEntityNumber,String eventEntityNumber,String entityType){
        this.adminOrgBillEntityNumber=adminOrgBillEntityNumber;
        this.eventEntityNumber=eventEntityNumber;
        this.entityType=entityType;
        this.fromService="yes";
    }
    @Override
    public OperationResult addNew(DynamicObject[] dys) {
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("hbos_adminorgbill");
        // A "save" key makes HRMPOperationServiceImpl use HRMPSaveService instead of the operation
        // type found in metadata.
        return serviceImpl.localInvokeOperation("save", dys, getOperateOption(fromService));
    }

    @Override
    public OperationResult modify(DynamicObject[] dys) {
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("hbos_orgchangebill");
        return serviceImpl.localInvokeOperation("submitandchange", dys, getOperateOption(fromService));
    }

    @Override
    public OperationResult enable(DynamicObject[] dys) {

        return this.invokeOperation(dys,"enable");
    }

    @Override
    public OperationResult disable(DynamicObject[] dys) {
        return this.invokeOperation(dys,"disable");
    }

    @Override
    public OperationResult audit(DynamicObject[] dys) {
        return this.invokeOperation(dys,"audit");
    }

    @Override
    public OperationResult unAudit(DynamicObject[] dys) {
        return this.invokeOperation(dys,"unaudit");
    }

    @Override
    public OperationResult submit(DynamicObject[] dys) {
        return this.invokeOperation(dys,"submit");
    }

    @Override
    public OperationResult unSubmit(DynamicObject[] dys) {
        return this.invokeOperation(dys,"unsubmit");
    }

    @Override
    public OperationResult edit(DynamicObject[] dys) {
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("hbos_adminorgbill");
        return serviceImpl.localInvokeOperation("save", dys, getOperateOption(fromService));
    }

    @Override
    public OperationResult delete(DynamicObject[] dys) {
        return this.invokeOperation(dys,"delete");
    }

    public void syncBaseOrg() {

    }
    public void setFromService(String fromService) {
        this.fromService = fromService;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Serves enable, disable, audit, unAudit, submit, unSubmit and delete. The inputs are rebuilt
     * as "haos_adminorghr" objects because the service resolves the operation against that
     * entity's metadata.
     */
    private OperationResult invokeOperation(DynamicObject[] dys,String operateKey){
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("haos_adminorghr");
        DynamicObject[] entityDys=generateDynamicObjectByEntityNumber("haos_adminorghr",dys);
        return serviceImpl.localInvokeOperation(operateKey, entityDys, getOperateOption("yes"));
    }

    /**
     * Builds one new object of entityNumber per input: an empty object is filled by
     * HRDynamicObjectUtils.copy and its id is then overwritten, so the id must be set after the
     * copy. The field list comes from the first element's type alone, so the array must be
     * non-empty and every element is treated as that type.
     */
    private DynamicObject[] generateDynamicObjectByEntityNumber(String entityNumber,DynamicObject[] dynArr){
        List<DynamicObject> dynamicList= Lists.newArrayListWithExpectedSize(dynArr.length);
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper(entityNumber);
        List<String> fieldNameList= HistoryEntityUtils.getFieldsNameList((MainEntityType) dynArr[0].getDataEntityType());
        boolean include = fieldNameList.contains("adminorg");
        Arrays.stream(dynArr).forEach(dyn -> {
            DynamicObject entityDynamic=serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dyn, entityDynamic);
            if (include) {
                // Example: a row with id 100 whose adminorg field yields 7 becomes an object with
                // id 7, so the operation runs on 7 rather than 100.
                entityDynamic.set("id", HistoryEntityUtils.getDynamicObjectFieldId(dyn, "adminorg"));
            } else {
                entityDynamic.set("id", dyn.get("id"));
            }
            dynamicList.add(entityDynamic);
        });
        return dynamicList.toArray(new DynamicObject[0]);
    }
    /**
     * A fresh option is made per call, so a later setFromService or setAppId only changes
     * operations started after it.
     */
    private OperateOption getOperateOption(String fromService) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("billentitynumber", adminOrgBillEntityNumber);
        option.setVariableValue("eventEntityNumber",eventEntityNumber);
        option.setVariableValue("entitytype", entityType);
        option.setVariableValue("fromservice", fromService);
        option.setVariableValue("appnumber", getAppId());
        return option;
    }
}
