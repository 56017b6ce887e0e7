/*
 * Holds one result cell of a data grading row: a property name, an id, a basedata id and field,
 * and the display value; toString prints every field.
 */
package kd.hr.hbp.common.datagrade;

/**
 * @Description: 数据分级结果
 */
public class ResultValue {
	private String propsName;
	/**
	 * ParamValue.validateData rejects the row when this is 0 or the value is empty, naming the row
	 * number in the message.
	 */
	private long id;
	private String basedataId;
	private String basedatafield;
	private String value;

	public String getBasedataId() {
		return basedataId;
	}

	public void setBasedataId(String basedataId) {
		this.basedataId = basedataId;
	}

	public String getBasedatafield() {
		return basedatafield;
	}

	public void setBasedatafield(String basedatafield) {
		this.basedatafield = basedatafield;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getPropsName() {
		return propsName;
	}

	public void setPropsName(String propsName) {
		this.propsName = propsName;
	}

	@Override
	public String toString() {
		return "ResultValue{" +
				"propsName='" + propsName + '\'' +
				", id=" + id +
				", basedataId='" + basedataId + '\'' +
				", basedatafield='" + basedatafield + '\'' +
				", value='" + value + '\'' +
				'}';
	}
}
