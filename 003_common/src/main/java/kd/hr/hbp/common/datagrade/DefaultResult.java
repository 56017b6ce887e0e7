/*
 * Holds one default result entry: an id, a display value, a basedata field and id, and a property
 * name; toString prints every field.
 */
package kd.hr.hbp.common.datagrade;

/**
 * @Description: 数据分级表默认值
 */
public class DefaultResult {

	/**
	 * DefValue.validateDataStr treats an id of 0, or an empty value, as an unfilled default.
	 */
	private long id;
	private String value;
	private String basedatafield;
	private String basedataId;
	private String propsName;

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getBasedatafield() {
		return basedatafield;
	}

	public void setBasedatafield(String basedatafield) {
		this.basedatafield = basedatafield;
	}

	public String getBasedataId() {
		return basedataId;
	}

	public void setBasedataId(String basedataId) {
		this.basedataId = basedataId;
	}

	public String getPropsName() {
		return propsName;
	}

	public void setPropsName(String propsName) {
		this.propsName = propsName;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "DefaultResult{" + "id=" + id + ", value='" + value + '\'' + ", basedatafield='" + basedatafield + '\''
				+ ", basedataId='" + basedataId + '\'' + ", propsName='" + propsName + '\'' + '}';
	}
}
