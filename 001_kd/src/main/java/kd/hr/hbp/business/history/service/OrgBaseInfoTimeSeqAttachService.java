/*
 * Adapts the time-sequence attach flow to administrative organisations, acting as the main part.
 * Before new BOs are added, empty struct numbers are filled with generated ids and an empty enable
 * value defaults to "2". Before effecting, each record gets a code-rule number. After saving or
 * effecting, current rows whose status is empty are set to "C"; these rows are found through the
 * "bo" value of each history row. After main-service save-and-effect, each organisation's parent
 * is copied from haos_adminstruct onto haos_adminorghr. getHisBoField returns "bo", and status,
 * establishment date and parent are listed as special ignore keys.
 */
package kd.hr.hbp.business.history.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgBaseInfoTimeSeqAttachService extends CompositionTimeSeqAttachService {

	public OrgBaseInfoTimeSeqAttachService() {
		// Being the main part lets physical deletion remove current rows as well as history rows.
		this.isMainPart = true;
	}

	@Override
	protected String getEntityNumber(final String hisEntityNumber) {
		return "haos_adminorgmasterdata";
	}

	@Override
	protected void beforeAddNewBoDataHis(final List<DynamicObject> hisDyList) {
		hisDyList.forEach(hisDyn -> {
			final String structNumber = hisDyn.getString("structnumber");
			// Only empty values are replaced, so a struct number supplied by the caller is kept.
			if (HRStringUtils.isEmpty(structNumber)) {
				hisDyn.set("structnumber", genStructNumber());
			}
			final String enable = hisDyn.getString("enable");
			if (HRStringUtils.isEmpty(enable)) {
				// An empty enable value defaults to "2"; any existing value is left alone.
				hisDyn.set("enable", "2");
			}
		});
	}

	@Override
	protected void beforeEffectBoDataHis(final DynamicObject[] hisDyArr) {
		// Overwrites any existing number with one produced by the current entity's code rule,
		// evaluated against each history object.
		Arrays.stream(hisDyArr).forEach(hisDyn -> hisDyn.set("number",
				CodeRuleServiceHelper.getNumber(this.serviceHelper.getEntityName(), hisDyn, null)));
	}

	@Override
	protected void afterSaveAndEffectBoDataHis(final List<DynamicObject> hisDyList) {
		super.afterAddNewBoDataHis(hisDyList);
		// 设置状态值
		setOrgStatus(hisDyList.toArray(new DynamicObject[0]));
	}

	@Override
	protected void afterSaveAndEffectDataHis(final List<DynamicObject> hisDyList) {
		super.afterSaveAndEffectDataHis(hisDyList);
		final List<Long> orgIds = new ArrayList<>();
		hisDyList.forEach(hisDyn -> {
			final Long orgId = hisDyn.getLong("bo");
			orgIds.add(orgId);
		});
		// All history rows in the list are used here, so the list should contain only new BOs.
		final QFilter orgIdFilter = new QFilter("adminorg", "in", orgIds);
		// 保存直接上级到分配视角信息的上级
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminstruct");
		final DynamicObject[] structInfos = serviceHelper.query("adminorg.id, parent.id",
				new QFilter[] { orgIdFilter });
		final Map<Long, Long> orgParentIdMap = new HashMap<>();
		// If an organisation has several struct rows, the last one read sets its parent.
		Arrays.stream(structInfos).forEach(structInfo -> {
			final Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(structInfo, "adminorg");
			final Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(structInfo, "parent");
			orgParentIdMap.put(orgId, parentId);
		});
		serviceHelper = new HRBaseServiceHelper("haos_adminorghr");
		final QFilter idFilter = new QFilter("id", "in", orgIds);
		final DynamicObject[] orgDys = serviceHelper.query("parent, id", new QFilter[] { idFilter });
		Arrays.stream(orgDys).forEach(orgDyn -> {
			final Long orgId = orgDyn.getLong("id");
			// An organisation with no struct row gets a null parent here.
			orgDyn.set("parent", orgParentIdMap.get(orgId));
		});
		serviceHelper.updateDatas(orgDys);
	}

	@Override
	protected void afterEffectBoDataHis(final List<Long> eventIds) {
		super.afterEffectBoDataHis(eventIds);
		// 设置状态值
		final QFilter ceFilter = new QFilter("ce", "in", eventIds);
		final DynamicObject[] hisDys = this.hisServiceHelper.query("bo", new QFilter[] { ceFilter });
		setOrgStatus(hisDys);
	}

	/**
	 * Rows are loaded by id from the current entity, and only empty statuses change to "C". Every
	 * loaded row is written back, including those left unchanged.
	 */
	private void setOrgStatus(final DynamicObject[] hisDys) {
		final List<Long> boList = new ArrayList<>();
		Arrays.stream(hisDys).forEach(hisDyn -> {
			final Long bo = hisDyn.getLong("bo");
			boList.add(bo);
		});
		final QFilter boFilter = new QFilter("id", "in", boList);
		final DynamicObject[] dys = this.serviceHelper.query("status", new QFilter[] { boFilter });
		Arrays.stream(dys).forEach(dyn -> {
			final String status = dyn.getString("status");
			if (HRStringUtils.isEmpty(status)) {
				dyn.set("status", "C");
			}
		});
		this.serviceHelper.updateDatas(dys);
	}

	private String genStructNumber() {
		// Struct numbers are drawn from the string id generator for haos_adminorghr.
		return ORM.create().genStringId("haos_adminorghr");
	}

	@Override
	protected Set<String> getSpecialIgnoreKeySet() {
		final Set<String> set = new HashSet<>();
		set.add("status");
		set.add("establishmentdate");
		set.add("parent");
		return set;
	}

	@Override
	protected String getHisBoField() {
		return "bo";
	}

}
