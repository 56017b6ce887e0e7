/*
 * Checks the flow-node rows in the "hrflowentry" collection when a job flow instance is saved,
 * submitted, change-confirmed or shown as a flowchart. For each data entity, validate runs three
 * checks in turn: checkNull for required fields, checkType for how many start and end nodes there
 * are, and checkEndNodeFrontNodeIds for how nodes link to the end node. Nodes are linked by their
 * "entryboid" keys, which appear in each row's semicolon-separated "frontnodeentryids" list. All
 * three checks add fatal errors on their own and none stops another. The messages use localized
 * text filled in with MessageFormat.
 */
package kd.hr.hbp.opplugin.validator.flow;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

public class JobFlowInsValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] data = this.getDataEntities();
		String operationKey = this.getOperateKey();
		// A blank operation key means no check is run at all.
		if (StringUtils.isBlank(operationKey)) {
			return;
		}

		switch (operationKey) {
		case "save":
		case "submit":
		case "confirmchange":
		case "confirmchangenoaudit":
		case "showflowchart":
			// 保存、提交、确认变更及查看流程图时校验节点配置
			for (ExtendedDataEntity dataEntity : data) {
				// The checks always run together, so one bad entity can collect several messages.
				// An empty entry table, for example, gives the empty-table error from checkNull
				// plus the missing start and end errors from checkType.
				checkNull(dataEntity);
				checkType(dataEntity);
				checkEndNodeFrontNodeIds(dataEntity);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 校验节点类型：类型为开始必须有且只能有一个，类型为结束也必须有且只能有一个
	 */
	private void checkType(ExtendedDataEntity dataEntity) {
		DynamicObject dy = dataEntity.getDataEntity();
		DynamicObjectCollection flowEntries = dy.getDynamicObjectCollection("hrflowentry");
		// The cast to ComboProp is only used to turn "start" and "end" into their display text for
		// messages.
		ComboProp typeProp = (ComboProp) flowEntries.getDynamicObjectType().getProperty("type");
		int startTypeNum = 0;
		int endTypeNum = 0;
		// 类型：开始，结束
		for (DynamicObject entry : flowEntries) {
			// Only exact "start" and "end" values are counted; rows with an empty or other type
			// are left to checkNull.
			String type = entry.getString("type");
			if (HRStringUtils.isNotEmpty(type)) {
				switch (type) {
				case "start":
					startTypeNum++;
					break;
				case "end":
					endTypeNum++;
					break;
				default:
					break;
				}
			}
		}
		// Zero start rows gives the "must have one" message, and two start rows (count 2) give the
		// "only one allowed" message; end rows below follow the same pattern with the same message
		// keys.
		if (startTypeNum == 0) {
			String startDisplayName = typeProp.getItemByName("start");
			addFatalErrorMessage(dataEntity,
					MessageFormat.format(ResManager.loadKDString("必须有一个类型为[{0}]的节点",
							"JobFlowInsValidator_0", "hrmp-hbp-opplugin", new Object[0]), startDisplayName));
		} else if (startTypeNum > 1) {
			String startDisplayName = typeProp.getItemByName("start");
			addFatalErrorMessage(dataEntity,
					MessageFormat.format(ResManager.loadKDString("类型为[{0}]的节点只能存在一个",
							"JobFlowInsValidator_1", "hrmp-hbp-opplugin", new Object[0]), startDisplayName));
		}
		if (endTypeNum == 0) {
			String endDisplayName = typeProp.getItemByName("end");
			addFatalErrorMessage(dataEntity,
					MessageFormat.format(ResManager.loadKDString("必须有一个类型为[{0}]的节点",
							"JobFlowInsValidator_0", "hrmp-hbp-opplugin", new Object[0]), endDisplayName));
		} else if (endTypeNum > 1) {
			String endDisplayName = typeProp.getItemByName("end");
			addFatalErrorMessage(dataEntity,
					MessageFormat.format(ResManager.loadKDString("类型为[{0}]的节点只能存在一个",
							"JobFlowInsValidator_1", "hrmp-hbp-opplugin", new Object[0]), endDisplayName));
		}
	}

	/**
	 * Required-field check: an empty table is reported once under the grid caption; otherwise each
	 * row is checked for its type, for the instance field that matches its type, and for
	 * predecessors on every typed row except "start".
	 */
	private void checkNull(ExtendedDataEntity dataEntity) {
		DynamicObject dy = dataEntity.getDataEntity();
		IDataEntityType dataEntityType = dy.getDataEntityType();
		DynamicObjectCollection flowEntries = dy.getDynamicObjectCollection("hrflowentry");
		if (flowEntries.isEmpty()) {
			// The entity number is used to read the form's runtime metadata, only to find the
			// caption shown in the message.
			String detailControlApDisplayName = getDetailControlApDisplayName(dataEntityType.getName());
			addFatalErrorMessage(dataEntity, MessageFormat
					.format(ResManager.loadKDString("[{0}]不能为空", "JobFlowInsValidator_2", "hrmp-hbp-opplugin", new Object[0]),
							detailControlApDisplayName));
			// With no rows there is nothing more to check.
			return;
		}
		DynamicProperty typeProp = flowEntries.getDynamicObjectType().getProperty("type");
		DynamicProperty jobInsProp = flowEntries.getDynamicObjectType().getProperty("jobins");
		DynamicProperty jobFlowInsProp = flowEntries.getDynamicObjectType().getProperty("jobflowins");
		DynamicProperty frontNodeNameProp = flowEntries.getDynamicObjectType().getProperty("frontnodename");
		for (DynamicObject entry : flowEntries) {
			String type = entry.getString(typeProp);
			// The row's seq value is shown as the row number in every per-row message.
			int seq = entry.getInt("seq");
			// 类型为空，提示节点顺序，类型
			if (HRStringUtils.isNotEmpty(type)) {
				// 岗位流程实例（jobflowins），岗位实例（jobins）
				switch (type) {
				case "job":
					DynamicObject job = entry.getDynamicObject(jobInsProp);
					if (Objects.isNull(job)) {
						addFatalErrorMessage(dataEntity, MessageFormat.format(
								ResManager.loadKDString("第[{0}]行[{1}]不能为空", "JobFlowInsValidator_3", "hrmp-hbp-opplugin"),
								seq, jobInsProp.getDisplayName().getLocaleValue()));
					}
					break;
				case "jobflow":
					DynamicObject jobFlow = entry.getDynamicObject(jobFlowInsProp);
					if (Objects.isNull(jobFlow)) {
						addFatalErrorMessage(dataEntity, MessageFormat.format(
								ResManager.loadKDString("第[{0}]行[{1}]不能为空", "JobFlowInsValidator_3", "hrmp-hbp-opplugin"),
								seq, jobFlowInsProp.getDisplayName().getLocaleValue()));
					}
					break;
				default:
					break;
				}
				// 类型：开始没有，其他都应该有前序节点
				if (!"start".equals(type)) {
					// Predecessors are kept as one semicolon-separated id string, but the message
					// names the "frontnodename" field, since that is what the user sees.
					String frontNodeIds = entry.getString("frontnodeentryids");
					if (HRStringUtils.isEmpty(frontNodeIds)) {
						addFatalErrorMessage(dataEntity, MessageFormat.format(
								ResManager.loadKDString("第[{0}]行[{1}]不能为空", "JobFlowInsValidator_3", "hrmp-hbp-opplugin"),
								seq, frontNodeNameProp.getDisplayName().getLocaleValue()));
					}
				}
			} else {
				addFatalErrorMessage(dataEntity, MessageFormat
						.format(ResManager.loadKDString("第[{0}]行[{1}]不能为空", "JobFlowInsValidator_3", "hrmp-hbp-opplugin"), seq,
								typeProp.getDisplayName().getLocaleValue()));
			}
		}
	}

	/**
	 * 校验结束节点的前序节点是否有和其他节点存在重复的情况，是否漏了前序节点
	 * 结束节点可以有多个前序节点，但是不能和其他节点的前序节点重复，也不能遗漏前序节点
	 */
	private void checkEndNodeFrontNodeIds(ExtendedDataEntity dataEntity) {
		DynamicObject data = dataEntity.getDataEntity();
		DynamicObjectCollection flowEntries = data.getDynamicObjectCollection("hrflowentry");
		DynamicProperty frontNodeNameProp = flowEntries.getDynamicObjectType().getProperty("frontnodename");
		ComboProp typeProp = (ComboProp) flowEntries.getDynamicObjectType().getProperty("type");
		// Each "entryboid" must be unique across rows, because Collectors.toMap throws
		// IllegalStateException on a duplicate key.
		Map<String, DynamicObject> boIdToDyMap = flowEntries.stream()
				.collect(Collectors.toMap(entry -> entry.getString("entryboid"), entry -> entry));
		for (DynamicObject entry : flowEntries) {
			String type = entry.getString("type");
			// 只针对类型为结束节点的校验
			if ("end".equals(type)) {
				String endDisplayName = typeProp.getItemByName(type);
				int seq = entry.getInt("seq");
				// 非结束节点实体中的所有标识
				Set<String> allNodeBoIdsExceptEnd = flowEntries.stream()
						.filter(dy -> !"end".equals(dy.getString("type"))).map(dy -> dy.getString("entryboid"))
						.collect(Collectors.toSet());
				// 当前结束节点的前序节点Id
				Set<String> endFrontNodeIds = Arrays
						.stream(entry.getString("frontnodeentryids").split(";"))
						.filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
				// 所有非结束节点的前序节点Id集合
				Set<String> allFrontNodeIdsExceptEnd = getAllFrontNodeIdsExceptEnd(flowEntries);
				// 结束节点的前序节点已被非结束节点配置为前序节点，不允许
				Set<String> duplicateFrontNodeIds = endFrontNodeIds.stream().filter(allFrontNodeIdsExceptEnd::contains)
						.collect(Collectors.toSet());
				if (!duplicateFrontNodeIds.isEmpty()) {
					addFatalErrorMessage(dataEntity, MessageFormat.format(
							ResManager.loadKDString("第[{0}]行[{1}]节点的[{2}]中，节点[{3}]已经是其他节点的前序节点，请修改。", "JobFlowInsValidator_4", "hrmp-hbp-opplugin"),
							seq, endDisplayName, frontNodeNameProp.getDisplayName().getLocaleValue(),
							getNodeNames(boIdToDyMap, duplicateFrontNodeIds)));
				}
				// 所有非结束节点都必须被其他节点或结束节点配置为前序节点，流程才是连续的（不会是孤岛）
				allNodeBoIdsExceptEnd.removeAll(allFrontNodeIdsExceptEnd);
				allNodeBoIdsExceptEnd.removeAll(endFrontNodeIds);
				// 最终剩下的节点，如果不是空的，代表有非结束节点既没有在别的地方被配置为前序，也没有被结束节点配置为前序，即遗漏了
				if (!allNodeBoIdsExceptEnd.isEmpty()) {
					addFatalErrorMessage(dataEntity, MessageFormat.format(
							ResManager.loadKDString("第[{0}]行[{1}]节点的[{2}]中，缺少没有被其他节点配置为前序节点的节点[{3}]，请修改。", "JobFlowInsValidator_5", "hrmp-hbp-opplugin"),
							seq, endDisplayName, frontNodeNameProp.getDisplayName().getLocaleValue(),
							getNodeNames(boIdToDyMap, allNodeBoIdsExceptEnd)));
				}
			}
		}
	}

	/**
	 * 获取所有非结束节点的前序节点Id集合
	 */
	private Set<String> getAllFrontNodeIdsExceptEnd(DynamicObjectCollection entries) {
		// All non-end rows are included, so start rows add nothing when their predecessor strings
		// are empty.
		return entries.stream().filter(dy -> !"end".equals(dy.getString("type")))
				.flatMap(dy -> Arrays.stream(dy.getString("frontnodeentryids").split(";")))
				.filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
	}

	/**
	 * 拼装节点名称字符串，用逗号分隔
	 */
	private String getNodeNames(Map<String, DynamicObject> idToDyMap, Set<String> ids) {
		// Builds a comma-joined list of display names; the order follows the set's iteration, so
		// it may differ between calls.
		StringBuilder name = new StringBuilder();
		for (String id : ids) {
			DynamicObject dy = idToDyMap.get(id);
			String nodeName = getNodeName(dy);
			// Nodes whose name comes out empty, such as a job row with no instance, are skipped
			// instead of leaving blank entries.
			if (HRStringUtils.isNotEmpty(nodeName)) {
				name.append(nodeName).append(',');
			}
		}
		if (name.length() > 0) {
			// Removes the comma after the last name, so names "Job B" and "Job C" become "Job
			// B,Job C".
			name.deleteCharAt(name.length() - 1);
		}
		return name.toString();
	}

	/**
	 * 获取节点的名称，如果是岗位流程，取字段岗位流程的名称
	 * 如果是岗位，取字段岗位的名称
	 * 其他类型，取类型的名称
	 *
	 * @param entryDy 节点
	 */
	private String getNodeName(DynamicObject entryDy) {
		// Stays "" when the referenced instance is missing or the type has no matching combo item.
		String name = "";
		String type = entryDy.getString("type");
		if ("jobflow".equals(type)) {
			DynamicObject jobFlow = entryDy.getDynamicObject("jobflowins");
			if (Objects.nonNull(jobFlow)) {
				name = jobFlow.getString("name");
			}
		} else if ("job".equals(type)) {
			DynamicObject job = entryDy.getDynamicObject("jobins");
			if (Objects.nonNull(job)) {
				name = job.getString("name");
			}
		} else {
			// Reads the "type" property from the row's own entity type, so it can show the combo
			// text for start, end or any other type.
			IDataEntityProperty property = entryDy.getDataEntityType().getProperties().get("type");
			if (property instanceof ComboProp) {
				ComboProp comboProp = (ComboProp) property;
				name = comboProp.getItemByName(type);
			}
		}
		return name;
	}

	/**
	 * Finds the first form control with key "hrflowentryap" and returns its localized caption, or
	 * "" if there is no such control.
	 */
	private String getDetailControlApDisplayName(String entityNumber) {
		String detailDisplayName = "";
		FormMetadata formMetadata = (FormMetadata) MetadataDao
				.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form), MetaCategory.Form);
		Optional<ControlAp<?>> detailControlApOp = formMetadata.getItems().stream()
				.filter(controlAp -> "hrflowentryap".equals(controlAp.getKey())).findFirst();
		if (detailControlApOp.isPresent()) {
			detailDisplayName = detailControlApOp.get().getName().getLocaleValue();
		}
		return detailDisplayName;
	}

}
