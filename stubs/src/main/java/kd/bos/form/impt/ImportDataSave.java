// Stand-in of the host platform class kd.bos.form.impt.ImportDataSave, written from this project's callers.
package kd.bos.form.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Saves imported bills and answers the import request with one result per bill. */
public class ImportDataSave {

    /** The import request as sent; a subclass may answer differently by its keys. */
    protected Map<String, Object> requestData = new HashMap<>();

    public void setRequestData(Map<String, Object> requestData) {
        this.requestData = requestData;
    }

    /** The answer: every bill's result; a success when the save succeeded for all. */
    protected ApiResult buildApiResult(IDataModel dataModel, List<SingleBillResult> billResults, Set<String> pkIds,
            OperationResult saveResult) {
        ApiResult result = new ApiResult();
        List<Map<String, Object>> data = new ArrayList<>();
        for (SingleBillResult item : billResults) {
            data.add(SingleBillResult.toMap(item));
        }
        result.setSuccess(saveResult != null && saveResult.isSuccess());
        result.setData(data);
        return result;
    }

    /** The saved rows by primary key text. */
    protected Map<String, DynamicObject> loadSuccessObjs(List<Object> pkIds, BillEntityType mainType,
            IDataEntityProperty numberProp, MainOrgProp orgProp) {
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(pkIds.toArray(), mainType)) {
            rows.put(String.valueOf(row.getPkValue()), row);
        }
        return rows;
    }

    /** Sorts the save's errors: those of an imported bill by its id, the others into opFailInfos. */
    protected void splitErrorInfoByBill(Set<String> pkIds, OperationResult saveResult, List<IOperateInfo> opFailInfos,
            Map<String, List<IOperateInfo>> billErrors) {
        for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
            Object pk = info.getPkValue();
            if (pk != null && pkIds.contains(pk.toString())) {
                billErrors.computeIfAbsent(pk.toString(), k -> new ArrayList<>()).add(info);
            } else {
                opFailInfos.add(info);
            }
        }
    }

    protected boolean isIdExist(Object id, Set<String> ids) {
        return id != null && ids.contains(id.toString());
    }
}
