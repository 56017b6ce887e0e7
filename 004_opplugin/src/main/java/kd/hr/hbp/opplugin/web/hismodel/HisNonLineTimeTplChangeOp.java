/*
 * Runs the change-save, confirm-change and audit-confirm-change operations of a history entity
 * that has non-current versions, plus their attachments. Before the transaction it records the
 * imported rows' boids and, outside import, gives each non-current version the id of its temp
 * record. Inside the transaction it hands the rows to the non-line-time service. After the
 * transaction it moves attachments onto the effective record, and on return it adds the imported
 * boids to the success ids. The phases pass data through the operation option variables
 * "importtype", "hisImportPKs" and "opHisAttachments".
 */
package kd.hr.hbp.opplugin.web.hismodel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisNonLineTimeService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisNonLineTimeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisNonLineImportValidator;
import kd.hr.hbp.opplugin.web.hismodel.validator.HisNonLineTimeTplValidator;

public class HisNonLineTimeTplChangeOp extends AbstractOperationServicePlugIn
		implements HRBaseConstants, HisFieldNameConstants, HisSysConstants {
	private static final Log LOGGER = LogFactory.getLog(HisNonLineTimeTplChangeOp.class);

	/**
	 * One service instance per plugin object, shared by every operation key handled in
	 * beginOperationTransaction.
	 */
	private IHisNonLineTimeService hisNonLineTimeService = new HisNonLineTimeService();

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		HisNonLineImportValidator hisNonLineImportValidator = new HisNonLineImportValidator();
		// First priority makes the import validator run ahead of the template validator, which is
		// added with the default priority.
		hisNonLineImportValidator.setValidatePriority(ValidatePriority.First);
		args.addValidator(hisNonLineImportValidator);
		args.addValidator(new HisNonLineTimeTplValidator());

	}
	@ExcludeFromJacocoGeneratedReport
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// The later phases read boid and iscurrentversion and write datastatus, so these
		// properties are added to the set loaded for the operation.
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("boid");
		fieldKeys.add("iscurrentversion");
		fieldKeys.add("datastatus");
		fieldKeys.add("sourcevid");
		fieldKeys.add("ismodify");
	}

	@ExcludeFromJacocoGeneratedReport
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		super.beforeExecuteOperationTransaction(args);
		DynamicObject[] dataCol = args.getDataEntities();
		// In import mode the boids are collected, not the ids, and stored as a JSON list; for rows
		// with boid 100 and 200 the variable holds [100,200], which onReturnOperation reads back.
		if (getOption().containsVariable("importtype")) {
			List<Object> pks = Arrays.stream(args.getDataEntities()).map(data -> data.get("boid"))
					.collect(Collectors.toList());
			getOption().setVariableValue("hisImportPKs", SerializationUtils.toJsonString(pks));
		}
		switch (args.getOperationKey()) {
			case "changesave":
			case "confirmchange":
			case "auditconfirmchange":
				// Runs for all three change keys before the transaction starts, so the service
				// sees the temp ids already filled in.
				BeforeSetDyIds(dataCol);
				break;
			default:
				break;
		}

	}

	@ExcludeFromJacocoGeneratedReport
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		super.beginOperationTransaction(args);
		String operationKey = args.getOperationKey();

		switch (operationKey) {
			case "changesave":
				hisNonLineTimeService.handleChangeSaveData(args.getDataEntities());
				break;
			case "confirmchange":
				// 历史数据导入——》校验 导入类型，往非当前生效版本数据中新增id ，boid
				String importType = getOption().getVariableValue("importtype", null);
				// Any non-empty import type returns at the end of this block, so only override and
				// overridenew reach the service; other import types do nothing. An empty import
				// type falls through to the ordinary confirm call.
				if (HRStringUtils.isNotEmpty(importType)) {
					if (HRStringUtils.equals(importType, "override")
							|| HRStringUtils.equals(importType, "overridenew")) {
						DynamicObject[] dataEntities = args.getDataEntities();
						Arrays.stream(dataEntities).forEach(dy -> {
							// Each non-current version gets a new long id for its entity and a
							// master id before handleConfirmChangeData runs; current versions keep
							// the ids they arrived with.
							if (!dy.getBoolean("iscurrentversion")) {
								// 将id 随机数生成器赋值
								dy.set("id", ORM.create().genLongId(dy.getDataEntityType().getName()));
								DynamicObjectCommonService.getInstance().setMastId(dy);
							}
						});
						hisNonLineTimeService.handleConfirmChangeData(args.getDataEntities(), importType);
					}
					return;
				}
				hisNonLineTimeService.handleConfirmChangeData(args.getDataEntities(), null);
				break;
			case "auditconfirmchange":
				hisNonLineTimeService.handleConfirmChangeData(args.getDataEntities(), null);
				break;
			default:
				break;
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		super.afterExecuteOperationTransaction(args);
		DynamicObject[] dataEntities = args.getDataEntities();
		// Reads the entity name from the first row, so the array must hold at least one entity,
		// and every row is taken to be of that type.
		String entityId = dataEntities[0].getDataEntityType().getName();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityId);
		switch (args.getOperationKey()) {
			case "changesave":
				Arrays.stream(dataEntities).forEach(dataEntity -> {

					// For a current version the attachments are read from the temp record found by
					// boid, not from the row itself.
					if (dataEntity.getBoolean("iscurrentversion")) {
						//获取temp数据，进行附件保存
						DynamicObject tempDy = HisCommonEntityRepository.getNonLineTimeTempByBoid(serviceHelper, dataEntity.getLong("boid"));
						HisAttachmentService.saveTempAttachments(tempDy, operateOption, true);
						DynamicObject[] dataCol = new DynamicObject[]{tempDy};
						HisAttachmentService.getAttachmentsInfo(dataCol, operateOption);
						// getAttachmentsInfo leaves the attachment JSON in opHisAttachments. When
						// it is empty, return ends only this lambda call, so processing goes on
						// with the next entity.
						String jsonString = operateOption.getVariableValue("opHisAttachments", null);

						if (HRStringUtils.isEmpty(jsonString)) {
							return;
						}
						// Uploads the attachments from the JSON to the ids it is keyed by.
						handleChangeSaveAttachments(jsonString);
					}

					else {
						DynamicObject[] dataCol = new DynamicObject[]{dataEntity};
						HisAttachmentService.saveTempAttachments(dataEntity, operateOption, true);
						HisAttachmentService.getAttachmentsInfo(dataCol, operateOption);
						String jsonString = operateOption.getVariableValue("opHisAttachments", null);

						if (HRStringUtils.isEmpty(jsonString)) {
							return;
						}
						handleChangeSaveAttachments(jsonString);
					}
				});
				break;
			case "confirmchange":
			case "auditconfirmchange":
				String entityNumber = dataEntities[0].getDynamicObjectType().getName();
				MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
				Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
				Arrays.stream(dataEntities).forEach(dataEntity -> {
					// The check runs only when the entity type declares an enable field; rows
					// whose enable value is "10" get no attachment handling.
					if (allFields.containsKey("enable") && HRStringUtils.equals("10", dataEntity.getString("enable"))) {
						return;
					}

					if (dataEntity.getBoolean("iscurrentversion")) {

						// 1.获取关联的历史数据
						DynamicObject curDy = HisCommonEntityRepository.getNonLineRelCurEffectingDy(serviceHelper, dataEntity.getLong("boid"));
						// Goes from the row's boid to the effective record, then through that
						// record's sourcevid to the history version whose attachments are copied.
						DynamicObject relHisDy = HisCommonEntityRepository.getNonLineDy(serviceHelper, curDy.getLong("sourcevid"));

						DynamicObject[] dataCol = new DynamicObject[]{relHisDy};
						// 2.获取和定位temp数据
						HisAttachmentService.handleTempAttachments(dataCol, operateOption);
						// handleTempAttachments runs before getAttachmentsInfo so the JSON is
						// built after the temp attachments for relHisDy have been processed.
						HisAttachmentService.getAttachmentsInfo(dataCol, operateOption);
						String jsonString = operateOption.getVariableValue("opHisAttachments", null);
						if (HRStringUtils.isEmpty(jsonString)) {
							return;
						}

						//3.删除当前生效版本的对应附件
						HisAttachmentService.deleteCurDyAttachments(curDy);
						//4.新增附件
						HisAttachmentService.addDyAttachments(jsonString, relHisDy.getLong("id"), curDy.getLong("id"),
								curDy.getDataEntityType().getName());

					}
					else {
						// A non-current row supplies its own attachments once its temp attachments
						// are saved.
						DynamicObject[] dataCol = new DynamicObject[]{dataEntity};
						HisAttachmentService.saveTempAttachments(dataEntity, operateOption, true);
						HisAttachmentService.getAttachmentsInfo(dataCol, operateOption);
						String jsonString = operateOption.getVariableValue("opHisAttachments", null);
						if (HRStringUtils.isEmpty(jsonString)) {
							return;
						}
						// The effective record is looked up only to delete its attachments; the
						// new ones are added with the row's id as source and its boid as target.
						DynamicObject curEffectingDy = HisCommonEntityRepository.getNonLineRelCurEffectingDy(serviceHelper, dataEntity.getLong("boid"));
						//2.删除当前生效版本的对应附件
						HisAttachmentService.deleteCurDyAttachments(curEffectingDy);
						//3.新增附件
						HisAttachmentService.addDyAttachments(jsonString, dataEntity.getLong("id"), dataEntity.getLong("boid"),
								dataEntity.getDataEntityType().getName());
					}

				});
				break;
			default:
				break;
		}
	}

	@ExcludeFromJacocoGeneratedReport
	@Override
	public void onReturnOperation(ReturnOperationArgs args) {
		super.onReturnOperation(args);
		IOperationResult operationResult = args.getOperationResult();
		String importType = getOption().getVariableValue("importtype", null);
		// A null importtype fails both equals checks, so ordinary saves skip this. The boids are
		// added only when at least one row succeeded.
		if ((HRStringUtils.equals(importType, "override")
				|| HRStringUtils.equals(importType, "overridenew"))
				&& operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
			String currentPkStr = getOption().getVariableValue("hisImportPKs", null);
			if (HRStringUtils.isEmpty(currentPkStr)) {
				return;
			}
			List<Object> currentPks = (List<Object>) SerializationUtils.fromJsonString(currentPkStr, List.class);
			// addAll appends every stored boid without checking whether it is already among the
			// success ids.
			operationResult.getSuccessPkIds().addAll(currentPks);
		}
	}

	@ExcludeFromJacocoGeneratedReport
	private void handleChangeSaveAttachments(String jsonString) {
		// The map is keyed by the target id; each business object is uploaded under its own entity
		// number and attachment key.
		Map<Long, List<HisAttachmentBo>> attachmentListMap = HisAttachmentService.buildHisAttachmentBoList(jsonString);
		attachmentListMap.forEach(
				(id, hisAttachmentBoList) -> hisAttachmentBoList.forEach(bo -> AttachmentServiceHelper.upload(bo.getEntityNumber(), id,
						bo.getAttachKey(), bo.getAttachments())));
	}

	/**
	 * 1）非导入场景下，根据非当前版本的 boid 查询 temp；将查询到的 temp id 填充到 id 字段上
	 * 2）若 temp为null；非当前版本数据的 id 置为 0，数据状态置为生效中
	 */
	private void BeforeSetDyIds(DynamicObject[] dataCol) {
		// Import rows are skipped here; for confirmchange they receive newly generated ids inside
		// the transaction instead.
		if (!getOption().containsVariable("importtype")) {
			Arrays.stream(dataCol).forEach(dataDy -> {
				if (!dataDy.getBoolean("iscurrentversion")) {
					// A helper is built per row from that row's own entity name to query its temp
					// record.
					HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(
							dataDy.getDataEntityType().getName());
					DynamicObject tempDy = HisCommonEntityRepository
							.getNonLineTimeTempByBoid(serviceHelper, dataDy.getLong("boid"));
					if (HRObjectUtils.isEmpty(tempDy)) {
						dataDy.set("id", 0L);
						dataDy.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
					} else {
						dataDy.set("id", tempDy.getLong("id"));
					}
				}
			});
		}
	}
}
