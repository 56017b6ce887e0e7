/*
 * Holds the default result of a data grading table and checks it only while show is true.
 */
package kd.hr.hbp.common.datagrade;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: 数据分级表默认值
 */
public class DefValue {
	/**
	 * 默认值是否需要显示
	 **/
	private boolean show;
	/**
	 * 下拉默认值
	 **/
	private List<DefaultResult> defaultValue;

	public List<DefaultResult> getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(List<DefaultResult> defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	/**
	 * Fails on the first entry whose id is 0 or whose value is empty; with show false nothing is
	 * checked, and with show true an empty list passes but a null one throws NullPointerException.
	 */
	public String validateDataStr() {
		if (isShow()) {
			List<DefaultResult> defaultResult = getDefaultValue();
			for (DefaultResult defaultResult2 : defaultResult) {
				long id = defaultResult2.getId();
				if (id == 0 || HRStringUtils.isEmpty(defaultResult2.getValue())) {
					return ResManager.loadKDString("数据分级表结果的默认值为空，无法保存", "DefValue_0", "hrmp-hbp-common");
				}
			}
		}
		return "";
	}
}
