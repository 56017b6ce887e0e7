package kd.hr.hbp.common.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 
 * 功能描述: 多语言枚举-桥接对象
 * 
 * 
 */
public class MultiLangEnumBridge {

	/**
	 * 描述
	 */
	private String description;

	/**
	 * 注释
	 */
	private String resourceID;

	/**
	 * 系统标识
	 */
	private String systemType;

	/**
	 * Leaves description, resourceID and systemType null until they are set.
	 */
	public MultiLangEnumBridge() {
	}

	public MultiLangEnumBridge(String description, String resourceID, String systemType) {
		this.description = description;
		this.resourceID = resourceID;
		this.systemType = systemType;
	}

	/**
	 * 加载多语言值
	 * 
	 * @return 多语言值
	 */
	public String loadKDString() {
		// Resolved on every call. Nothing is cached in this object, so changing a field changes
		// the next lookup.
		return ResManager.loadKDString(this.getDescription(), this.getResourceID(), this.getSystemType());
	}

	/**
	 * 获取多语言字符串对象
	 * 
	 * @return 多语言字符串对象
	 */
	public LocaleString getLocaleString() {
		// Uses the same three fields as loadKDString but returns the LocaleString object rather
		// than a single string.
		return ResManager.getLocaleString(this.getDescription(), this.getResourceID(), this.getSystemType());
	}

	/**
	 * 获取描述
	 * 
	 * @return 描述
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 设置描述
	 * 
	 * @param description 描述
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 注释
	 * 
	 * @return 注释
	 */
	public String getResourceID() {
		return resourceID;
	}

	/**
	 * 注释
	 * 
	 * @param resourceID 注释
	 */
	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	/**
	 * 系统标识
	 * 
	 * @return 系统标识
	 */
	public String getSystemType() {
		return systemType;
	}

	/**
	 * 系统标识
	 * 
	 * @param systemType 系统标识
	 */
	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}
}
