/*
 * Serializable record of one field change: old value, new value and caption, written to JSON under
 * the short keys "o", "n" and "c". It also holds a field name and a link back to its owning
 * EntityModifyInfo. Both are set by EntityModifyInfo.addField and are not written to JSON.
 */
package kd.hr.hbp.business.log;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class FieldModifyInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Public, so readers of the stored JSON can use the same short keys.
	 */
	public static final String KEY_OLD_VALUE = "o";
	public static final String KEY_NEW_VALUE = "n";
	public static final String KEY_CAPTION = "c";

	@JsonProperty(KEY_OLD_VALUE)
	private Object oldValue;
	@JsonProperty(KEY_NEW_VALUE)
	private Object newValue;
	@JsonProperty(KEY_CAPTION)
	private String caption;

	@JsonIgnore
	private String fieldName;

	/**
	 * The back-reference is excluded from JSON, so serializing a field never writes its owning
	 * entity again.
	 */
	@JsonBackReference("ef")
	@JsonIgnore
	private EntityModifyInfo entity;

	public FieldModifyInfo() {
	}

	/**
	 * Leaves fieldName and entity null until the field is added to an entity.
	 */
	public FieldModifyInfo(Object oldValue, Object newValue, String caption) {
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.caption = caption;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public void setOldValue(Object oldValue) {
		this.oldValue = oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}

	@JsonIgnore
	public EntityModifyInfo getEntity() {
		return entity;
	}

	@JsonIgnore
	public void setEntity(EntityModifyInfo entity) {
		this.entity = entity;
	}

	@JsonIgnore
	public String getCaption() {
		return caption;
	}

	@JsonIgnore
	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
