/*
 * Groups a main entity number, a contract template id and template version id with the list of
 * variable mapping rows. The list stays null until setEntryParam is called.
 */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;
import java.util.List;

public class KeyWordMappingParam implements Serializable {
	private static final long serialVersionUID = -8058408059804252673L;
    // wjmbz-文件模板中的文件标识
    private String mainEntityNumber;

    // ce-基础合同模板中合同ID
    private Long mainContempId;

    // ce-基础合同模板中合同版本ID
    private Long contempVid;

    // 变量映射表
    private List<KeyWordMappingEntryParam> entryParam;
    
	public String getMainEntityNumber() {
		return mainEntityNumber;
	}
	public void setMainEntityNumber(String mainEntityNumber) {
		this.mainEntityNumber = mainEntityNumber;
	}
	public Long getMainContempId() {
		return mainContempId;
	}
	public void setMainContempId(Long mainContempId) {
		this.mainContempId = mainContempId;
	}
	public Long getContempVid() {
		return contempVid;
	}
	public void setContempVid(Long contempVid) {
		this.contempVid = contempVid;
	}
	/**
	 * Returns the held list itself, so changes made through it show in this object.
	 */
	public List<KeyWordMappingEntryParam> getEntryParam() {
		return entryParam;
	}
	public void setEntryParam(List<KeyWordMappingEntryParam> entryParam) {
		this.entryParam = entryParam;
	}
}
