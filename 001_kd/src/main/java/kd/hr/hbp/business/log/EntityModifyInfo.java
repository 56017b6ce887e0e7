/*
 * Builds a tree of change records for an entity, stored directly as an ordered map. Its own id,
 * caption and flag use the short keys "k", "c" and "f". Each changed field is stored under its
 * field name as a FieldModifyInfo, and each child entry list is stored under its field name as a
 * LinkedList of child records. The parent and field-name links are kept outside the map and left
 * out of JSON.
 */
package kd.hr.hbp.business.log;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class EntityModifyInfo extends LinkedHashMap<String, Object> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Short keys keep the serialized form small and share the map's key space with field names, so
	 * a field must not be named "k", "c" or "f".
	 */
	private static final String KEY_KEY_ID = "k";
	private static final String KEY_CAPTION = "c";
	private static final String KEY_FLAG = "f";

	@JsonIgnore
	private EntityModifyInfo parent;
	@JsonIgnore
	private String fieldName;

	public EntityModifyInfo() {
		super();
	}

	public EntityModifyInfo(String keyID, String caption) {
		put(KEY_KEY_ID, keyID);
		put(KEY_CAPTION, caption);
	}

	public String getKeyID() {
		return (String) this.get(KEY_KEY_ID);
	}

	public void setKeyID(String keyID) {
		this.put(KEY_KEY_ID, keyID);
	}

	public String getCaption() {
		return (String) this.get(KEY_CAPTION);
	}

	public void setCaption(String caption) {
		this.put(KEY_CAPTION, caption);
	}

	public String getFlag() {
		return (String) this.get(KEY_FLAG);
	}

	public void setFlag(String flag) {
		this.put(KEY_FLAG, flag);
	}

	@JsonIgnore
	public List<FieldModifyInfo> getFields() {
		return this.values().stream().filter(o -> o instanceof FieldModifyInfo).map(o -> (FieldModifyInfo) o)
				.collect(Collectors.toList());
	}

	/**
	 * Sets the field's back-link and name before storing it, so getEntity and getFieldName work on
	 * every added field.
	 */
	public void addField(String fieldName, FieldModifyInfo info) {
		info.setEntity(this);
		info.setFieldName(fieldName);
		this.put(fieldName, info);
	}

	@SuppressWarnings("unchecked")
	public void addChild(String fieldName, EntityModifyInfo child) {
		// Reuses the list already stored under this name; if a value of another type is stored
		// there, the cast throws ClassCastException.
		LinkedList<EntityModifyInfo> entityModifyInfos = (LinkedList<EntityModifyInfo>) this.get(fieldName);
		if (entityModifyInfos == null) {
			entityModifyInfos = new LinkedList<>();
			this.put(fieldName, entityModifyInfos);
		}
		entityModifyInfos.add(child);
		child.setFieldName(fieldName);
		child.setParent(this);
	}

	@JsonIgnore
	public EntityModifyInfo getParent() {
		return parent;
	}

	@JsonIgnore
	public void setParent(EntityModifyInfo parent) {
		this.parent = parent;
	}

	@JsonIgnore
	public String getFieldName() {
		return fieldName;
	}

	@JsonIgnore
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	@Override
	public boolean isEmpty() {

		boolean bExistFields = this.entrySet().stream().anyMatch(e -> e.getValue() instanceof FieldModifyInfo);

		if (bExistFields) {
			return false;
		}

		boolean bExistEntries = this.entrySet().stream().anyMatch(e -> e.getValue() instanceof LinkedList);

		return !bExistEntries;
	}

}
