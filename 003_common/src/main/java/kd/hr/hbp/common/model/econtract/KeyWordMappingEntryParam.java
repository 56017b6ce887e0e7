/*
 * One row of a variable mapping: a word field, a common variable id and the language of the stored
 * value, all null until set.
 */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class KeyWordMappingEntryParam implements Serializable {
	private static final long serialVersionUID = -8058408052894252673L;
    // uiHrpiDqzl_hrpi_econ_word
    private String wordField;
    // uiHrpiDqzl_hrpi_econ_common_var
    private Long commonVarId;
    // 值所在数据库的字段的语言
    private String lang;

	public String getWordField() {
		return wordField;
	}

	public void setWordField(String wordField) {
		this.wordField = wordField;
	}

	public Long getCommonVarId() {
		return commonVarId;
	}

	public void setCommonVarId(Long commonVarId) {
		this.commonVarId = commonVarId;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
