/*
 * Initializes domain data by running the entity's save operation on records fetched from the mid
 * table for the current task, then reports results for each record on the output param. save loads
 * the records and the mapping from business id to mid-table ids, stamps the init defaults and
 * calls callOp. callOp sorts the operation result into successes, per-record validation errors or
 * a batch failure, and buildInitOutParam maps business ids back to mid-table ids.
 */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 通过保存操作初始化领域数据
 *
 */
public class CommonInitDomainDataByOpServiceImpl extends AbstractInitDomainDataService {

	private static Log LOG = LogFactory.getLog(CommonInitDomainDataByOpServiceImpl.class);

	private Map<String, Object> result;

	/**
	 * Maps each business id to the mid-table ids it came from; lookups use Long values from the
	 * operation result, so keys must be Long to match.
	 */
	private Map<Object, Set<Long>> idMapping;

	private List<DynamicObject> entityDycList;

	@Override
	public void validate() {
		// Only logs; validation here comes from the save operation's own validators, run in
		// callOp.
		LOG.warn("this method should not be invoke");
	}

	@Override
	public void save() {

		// Turns off transactional callback publishing, so handle sends this output with a plain
		// publish.
		setUseTranscationMsg(false);

		result = getInfoWithDynamicObject();
		entityDycList = (List<DynamicObject>) result.get("data");
		idMapping = (Map<Object, Set<Long>>) result.get("idmapping");
		setInitDefalutValue(entityDycList);

		callOp();
	}

	private void callOp() {
		OperateOption operateOption = OperateOption.create();
		OperationResult result = OperationServiceHelper.executeOperate("save", getInitInParam().getEntityNumber(),
				entityDycList.toArray(new DynamicObject[0]), operateOption);
		boolean success = result.isSuccess();
		ValidateResultCollection validateResult = result.getValidateResult();

		// 是否批量失败
		boolean isBatchFail = false;
		// Each failing primary key collects its distinct messages, and duplicate messages merge in
		// the set.
		Map<Long, Set<String>> errMap = new HashMap<>();
		List<Long> successPkIdList = new ArrayList<>();
		if (success) {
			// 返回主键集合
			successPkIdList = result.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList());
		} else if (validateResult != null && !CollectionUtils.isEmpty(validateResult.getValidateErrors())) {
			// 实体数据校验: the errors of every validator
			List<OperateErrorInfo> allErrorInfo = validateResult.getValidateErrors().stream()
					.flatMap((ValidateResult r) -> r.getAllErrorInfo().stream()).collect(Collectors.toList());
			allErrorInfo.forEach(err -> {
				Long pkValue = (Long) err.getPkValue();
				String message = err.getMessage();
				if (errMap.containsKey(pkValue)) {
					errMap.get(pkValue).add(message);
				} else {
					errMap.put(pkValue, new HashSet<String>(){

						private static final long serialVersionUID = -4212643958037500515L;

					{add(message);}});
				}
			});
			// Rows that passed validation still count as successes when other rows failed.
			successPkIdList = result.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList());

		} else {

			// This branch writes no per-record entries, only the operation message and a false
			// success flag.
			isBatchFail = true;
			getInitOutParam().addExtendInfo("errorMsg", result.getMessage());
		}

		buildInitOutParam(errMap, successPkIdList, isBatchFail);

	}

	private void buildInitOutParam(Map<Long, Set<String>> errMap, List<Long> successPkIdList, boolean isBatchFail) {
		successPkIdList.stream().forEach(bizId -> {
			Set<Long> longSet = idMapping.get(bizId);
			if (longSet == null){
				return;
			}
			longSet.forEach(midId -> {
				getInitOutParam().addSuccessMsg(midId, String.valueOf(bizId), "");
			});
		});

		errMap.entrySet().forEach(entry -> {
			Set<Long> longSet = idMapping.get(entry.getKey());
			if (longSet == null){
				return;
			}
			// Messages for one key are joined with semicolons, so a and b give a;b in the set's
			// iteration order.
			longSet.forEach(
					midId -> getInitOutParam().addErrorMsg(midId, StringUtils.join(entry.getValue(), ";")));
		});

		// Validation errors on some rows still leave success true; only the batch-failure branch
		// sets it to false.
		getInitOutParam().setSuccess(!isBatchFail);
	}

}
