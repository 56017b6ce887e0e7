/*
 * Routes project team operations to HRMPOperationServiceImpl. addNew runs "save" on
 * "haos_projectteam", and modify runs "submitandchange" on "haos_projteammod". enable rebuilds the
 * inputs as "haos_projectteam" objects before running "enable". Each of these calls gets a new
 * OperateOption carrying the constructor's three entity strings and a fromService flag.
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

public class HRMPProjectTeamOpInnerService implements IHRMPEntityOperateService {
    private static final String HAOS_PROJECTTEAM = "haos_projectteam";
    /**
     * Copied unchanged into each option as "billentitynumber", "eventEntityNumber" and
     * "entitytype".
     */
    private String adminOrgBillEntityNumber;
    private String eventEntityNumber;
    private String entityType;
    /**
     * Set to "yes" by the constructor and has no setter here. addNew and modify pass it, while the
     * enable path always passes "yes".
     */
    private String fromService;

    public HRMPProjectTeamOpInnerService(String adminOrgBillEntityNumber,String eventEntityNumber,String entityType){
        this.adminOrgBillEntityNumber=adminOrgBillEntityNumber;
        this.eventEntityNumber=eventEntityNumber;
        this.entityType=entityType;
        this.fromService="yes";
    }
    @Override
    public OperationResult addNew(DynamicObject[] dys) {
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl(HAOS_PROJECTTEAM);
        // The "save" key makes the service use HRMPSaveService regardless of this entity's
        // operation metadata.
        return serviceImpl.localInvokeOperation("save", dys, getOperateOption(fromService));
    }

    @Override
    public OperationResult modify(DynamicObject[] dys) {
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl("haos_projteammod");
        // The change goes through "haos_projteammod" rather than "haos_projectteam", so that
        // entity's metadata must define "submitandchange".
        return serviceImpl.localInvokeOperation("submitandchange", dys, getOperateOption(fromService));
    }

    @Override
    public OperationResult enable(DynamicObject[] dys) {

        return this.invokeOperation(dys,"enable");
    }

    @Override
    public OperationResult disable(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult audit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult unAudit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult submit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult unSubmit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult edit(DynamicObject[] dys) {
        return null;
    }

    @Override
    public OperationResult delete(DynamicObject[] dys) {
        return null;
    }

    /**
     * Unlike the admin org service, this option carries no "appnumber" variable.
     */
    private OperateOption getOperateOption(String fromService) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("billentitynumber", adminOrgBillEntityNumber);
        option.setVariableValue("eventEntityNumber",eventEntityNumber);
        option.setVariableValue("entitytype", entityType);
        option.setVariableValue("fromservice", fromService);
        return option;
    }

    /**
     * The inputs are rebuilt first because the service looks up the operation and metadata under
     * HAOS_PROJECTTEAM, not under the inputs' own entity type.
     */
    private OperationResult invokeOperation(DynamicObject[] dys,String operateKey){
        HRMPOperationServiceImpl serviceImpl = new HRMPOperationServiceImpl(HAOS_PROJECTTEAM);
        DynamicObject[] entityDys=generateDynamicObjectByEntityNumber(HAOS_PROJECTTEAM,dys);
        return serviceImpl.localInvokeOperation(operateKey, entityDys, getOperateOption("yes"));
    }

    /**
     * Creates an empty HAOS_PROJECTTEAM object per input, copies the input into it, then
     * overwrites its id. The field list is taken from the first element's type alone, so the array
     * must be non-empty and every element is handled as that type.
     */
    private DynamicObject[] generateDynamicObjectByEntityNumber(String entityNumber, DynamicObject[] dynamics){
        List<DynamicObject> dynLsit= Lists.newArrayListWithExpectedSize(dynamics.length);
        HRBaseServiceHelper serviceHelper=new HRBaseServiceHelper(entityNumber);
        List<String> fieldNameList= HistoryEntityUtils.getFieldsNameList((MainEntityType) dynamics[0].getDataEntityType());
        // The new id comes from the "adminorg" field, so that is the field tested for.
        boolean include = fieldNameList.contains("adminorg");
        Arrays.stream(dynamics).forEach(dynamic -> {
            DynamicObject entityDyn=serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dynamic, entityDyn);
            if (include) {
                // Example: an input with id 100 whose adminorg field yields 55 becomes a project
                // team object with id 55, so enable runs on 55.
                entityDyn.set("id", HistoryEntityUtils.getDynamicObjectFieldId(dynamic, "adminorg"));
            } else {
                entityDyn.set("id", dynamic.get("id"));
            }
            dynLsit.add(entityDyn);
        });
        return dynLsit.toArray(new DynamicObject[0]);
    }
}
