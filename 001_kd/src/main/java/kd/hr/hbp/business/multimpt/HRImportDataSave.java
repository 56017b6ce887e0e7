/*
 * Builds the API response for an HR import save. When the request carries a "data" entry, the save
 * result is returned almost unchanged. Otherwise each bill's conversion result becomes a map
 * marked as success or failure. buildApiResult gathers the saved primary keys as strings, reloads
 * those bills for their number and main org, and has splitErrorInfoByBill sort the save errors.
 * handleConvertResult then settles each bill against that shared state and removes ids from the
 * success set as it goes.
 */
package kd.hr.hbp.business.multimpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.impt.ImportDataSave;
import kd.bos.form.impt.SingleBillResult;
import kd.bos.orm.util.CollectionUtils;

/**
 * hr版本导入数据保存
 */
public class HRImportDataSave extends ImportDataSave {

    @Override
    protected ApiResult buildApiResult(IDataModel dataModel, List<SingleBillResult> billResults, Set<String> pkIds,
                                      OperationResult saveResult) {
        // The "data" request form is checked first and skips all per-bill work below.
        if(requestData.containsKey("data")){
            return handleContainData(billResults,saveResult);
        }
        ApiResult result = new ApiResult();
        List<Map<String, Object>> data = new ArrayList<>();
        // With no save result each bill is reported exactly as preprocessing left it, and the call
        // as a whole fails.
        if (saveResult == null) {// 全部预处理校验失败
            Iterator iterator = billResults.iterator();
            while (iterator.hasNext()) {
                SingleBillResult item = (SingleBillResult)iterator.next();
                data.add(item.toMap(item));
            }
            result.setSuccess(false);
            result.setData(data);
            return result;
        } else {
            Set<String> successIds = new HashSet<>();
            Map<String, DynamicObject> fromDB = new HashMap<>();
            BillEntityType mainType = (BillEntityType)dataModel.getDataEntityType();
            // numberProp stays null when the bill type has no bill-number field, and then no
            // number is copied onto any result.
            IDataEntityProperty numberProp = StringUtils.isBlank(mainType.getBillNo()) ? null : mainType.findProperty(mainType.getBillNo());
            MainOrgProp orgProp = mainType.getMainOrgProperty();
            // Keys are kept as strings so they can be matched against item ids; null keys are
            // dropped.
            if (saveResult.getSuccessPkIds() != null) {
                Iterator pkIterator = saveResult.getSuccessPkIds().iterator();
                while(pkIterator.hasNext()) {
                    Object pk = pkIterator.next();
                    if (pk != null) {
                        successIds.add(pk.toString());
                    }
                }
                fromDB = this.loadSuccessObjs(saveResult.getSuccessPkIds(), mainType, numberProp, orgProp);
            }

            // Both collections start empty and are filled by splitErrorInfoByBill; billErrors is
            // looked up by the item id string, and opFailInfos is what a failing item gets when it
            // has no entry there.
            List<IOperateInfo> opFailInfos = new ArrayList<>();
             Map<String, List<IOperateInfo>> billErrors = new HashMap<>();
            this.splitErrorInfoByBill(pkIds, saveResult,opFailInfos, billErrors);
            // Counted before the loop because handleConvertResult removes each matched id from
            // successIds.
            int successCount = successIds.size();
            Iterator convIterator = billResults.iterator();
            while (convIterator.hasNext()) {
                SingleBillResult item = handleConvertResult(successIds,fromDB,numberProp,orgProp,opFailInfos,billErrors,convIterator);
                data.add(item.toMap(item));
            }
            // Success holds only when the saved-key count equals the item count: 3 saved keys
            // against 3 items gives true, and 2 against 3 gives false.
            if (successCount == data.size()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
            }

            result.setData(data);
            return result;
        }
    }

    /**
     * A successful save is wrapped whole. On failure the save result becomes the data, or, if the
     * save never ran, the first bill's message and map are used. With no bills the failure carries
     * neither message nor data.
     */
    private ApiResult handleContainData(List<SingleBillResult> billResults,OperationResult saveResult){
        if (saveResult != null && saveResult.isSuccess()){
            return ApiResult.success(saveResult);
        }
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        if (saveResult != null){
            result.setData(saveResult);
        }else if (billResults.size()>0){
            result.setMessage(billResults.get(0).getMessage());
            result.setData(SingleBillResult.toMap(billResults.get(0)));
        }
        return result;
    }

    /**
     * Consumes exactly one item from the shared iterator, so the caller must call it once per
     * successful hasNext check.
     */
    private SingleBillResult handleConvertResult(Set<String> successIds,Map<String, DynamicObject> fromDB,IDataEntityProperty numberProp,MainOrgProp orgProp,List<IOperateInfo> opFailInfos,
                                                 Map<String, List<IOperateInfo>> billErrors,Iterator convIterator){
        DynamicObject obj;
        SingleBillResult item = (SingleBillResult)convIterator.next();
            obj = null;
            // An item fails only if its id was not saved and, in addition, it already failed, has
            // its own errors, or any general errors exist. A clean, unsaved item with no general
            // errors still reaches the success branch.
            if (!this.isIdExist(item.getId(), successIds) && (!item.isSuccess() || this.isIdExist(item.getId(), billErrors.keySet()) || !CollectionUtils.isEmpty(opFailInfos))) {
                item.setSuccess(false);
                // Its own errors take precedence; the general list is attached only when
                // billErrors has nothing for this id.
                if (this.isIdExist(item.getId(), billErrors.keySet())) {
                    item.setData(billErrors.get(item.getId().toString()));
                } else {
                    item.setData(opFailInfos);
                }
            } else {
                // Removing the id means a later item with the same id no longer counts as saved
                // and is judged only by its own flag and the error collections.
                successIds.remove(item.getId().toString());
                item.setSuccess(true);
                obj = fromDB.get(item.getId().toString());
                // Number and org number are filled only for bills that were reloaded from the
                // database.
                if (obj != null) {
                    if (numberProp != null) {
                        item.setNumber((String) numberProp.getValue(obj));
                    }
                    if (orgProp != null){
                        DynamicObject org = (DynamicObject)orgProp.getValue(obj);
                        if (org != null){
                            item.setOrgNumber(org.getString("number"));
                        }
                    }
                }
            }
            return item;
    }
}
