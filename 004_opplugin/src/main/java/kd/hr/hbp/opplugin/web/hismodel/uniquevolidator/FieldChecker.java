/*
 * Resolves a set of field keys against a main entity type. It records the properties found, the
 * keys that match nothing, and the entries and sub-entries the found fields sit in. Callers run
 * check first and then read these results, for example to detect keys spread over more than one
 * entry or to pick the entity key the fields belong to. Results accumulate across repeated calls
 * to check.
 */
package kd.hr.hbp.opplugin.web.hismodel.uniquevolidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * Description: 字段检查器
 */
class FieldChecker {
	
	/**
	 * 数据实体主实体类
	 */
	private MainEntityType mainType;
	
	/**
	 * 字段属性集合
	 */
	private List<IDataEntityProperty> fieldProps = new ArrayList<IDataEntityProperty>();
	
	/**
	 * 不在实体中存在的校验字段
	 */
	private Set<String> notExistsFields = new HashSet<String>();
	
	/**
	 * 字段所在单据体
	 */
	private Set<EntryType> entrys = new HashSet<EntryType>();
	
	/**
	 * 字段所在子单据体
	 */
	private Set<SubEntryType> subEntrys = new HashSet<SubEntryType>();
	
	public FieldChecker(MainEntityType mainType) {
		this.mainType = mainType;
	}

	/**
	 * 检查分组字段
	 * @param fieldKeys
	 */
	public void check(Collection<String> fieldKeys) {
		this.check(fieldKeys.toArray(new String[fieldKeys.size()]));
	}
	
	/**
	 * 检查分组字段
	 * @param fieldKeys
	 */
	@ExcludeFromJacocoGeneratedReport
	public void check(String[] fieldKeys) {
		// Only the part before the first dot is looked up, so "org.name" resolves the header
		// property "org"; a key that matches nothing is stored whole in the missing set.
		for (String fieldKey : fieldKeys) {
			//单据头字段可能是基础资料字段
			String[] arr = fieldKey.split("\\.");
			IDataEntityProperty prop = mainType.findProperty(arr[0]);

			if (prop == null) {
				this.notExistsFields.add(fieldKey);
			} else {
				fieldProps.add(prop);
				// A sub-entry field also registers the entry that contains it, so one sub-entry
				// field adds one member to each set.
				if (prop.getParent() instanceof SubEntryType) {
					this.entrys.add((EntryType)prop.getParent().getParent());
					this.subEntrys.add((SubEntryType) prop.getParent());
				}
				else if (prop.getParent() instanceof EntryType) {
					this.entrys.add((EntryType)prop.getParent());
				}
			}
		}
	}
	
	/**
	 * 是否存在不在实体中存在的校验字段
	 * @return
	 */
	public boolean isNotExistsFields() {
		return !this.notExistsFields.isEmpty();
	}
	
	/**
	 * 是否跨单据体（或子单据体）
	 * @return
	 */
	public boolean isOverEntry() {
		// True when the fields span two or more distinct entries, or two or more distinct
		// sub-entries; header fields add to neither set.
		return this.entrys.size() > 1 || subEntrys.size() > 1;
	}
	
	/**
	 * 跨单据体（或子单据体）的单据体名称列表
	 * @param separator
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public String getOverEntryNames(String separator) {
		List<String> names = new ArrayList<String>();
		// Entry names take precedence; sub-entry names are listed only when the fields sit in at
		// most one entry.
		if (this.entrys.size() > 1) {
			for (EntryType entry : this.entrys) {
				names.add(entry.getDisplayName().toString());
			}
		}
		else if (this.subEntrys.size() > 1) {
			for (SubEntryType subEntry : this.subEntrys) {
				names.add(subEntry.getDisplayName().toString());
			}
		}
		return StringUtils.join(names.toArray(), separator);
	}

	/**
	 * 字段属性集合
	 * @return
	 */
	public List<IDataEntityProperty> getFieldProps() {
		return this.fieldProps;
	}
	
	/**
	 * 不在实体中存在的分组字段
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public Set<String> getNotExistsFields() {
		return this.notExistsFields;
	}
	
	/**
	 * 分组字段所在单据体
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public Set<EntryType> getEntrys() {
		return this.entrys;
	}
	
	/**
	 * 分组字段所在子单据体
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public Set<SubEntryType> getSubEntrys() {
		return this.subEntrys;
	}
	
	/**
	 * 分组字段所在的实体标识
	 * @return
	 */
	public String getEntityKey() {
		// The most specific container wins: a sub-entry, then an entry, then the main entity; when
		// a set holds several, the pick follows hash-set iteration order.
		if (!this.subEntrys.isEmpty()) {
			return this.subEntrys.iterator().next().getName();
		}
		else if (!this.entrys.isEmpty()) {
			return this.entrys.iterator().next().getName();
		}
		return mainType.getName();
	}
}
