/*
 * Holds field, control and operation keys for base-data edit forms. Every value here also appears
 * with the same text in HRBaseConstants, so a constant from either interface matches the other.
 */
package kd.hr.hbp.common.constants;

public interface HRDataBaseEditConst {
	//ID
	String ID = "id";
	//编码
	String NUMBER = "number";
	//名称
	String NAME = "name";
	
	/**
	 * ORI_NUMBER is the one key in this interface that HRBaseConstants does not define.
	 */
	String ORI_NUMBER = "orinumber";
	
	//基础资料的公共控件entryentity
	String ENTRYENTITY = "entryentity";
	
	String TAB_AP = "tabap";
	
	/** 基本界面按钮 */
    String KEY_BTN_CANCEL = "btncancel";
    String KEY_BTN_CLOSE = "btnclose";
    /**
     * The ordinals 1–19 in the comments below only count the entries. They are not the key values,
     * which are the lower-case operation names.
     */
    String KEY_BTN_SAVE = "btnsave";
    /** 基本界面按钮的标识 */  
    /** 1- 新增 */
    String NEW = "new";
    /** 2- 保存 */
    String SAVE = "save";
    /** 3- 修改 */
    String MODIFY = "modify";
    /** 4- 编辑 */
    String EDIT = "edit";
    /** 5- 保存并新增  */
    String SAVEANDNEW = "saveandnew";
    /** 6- 启用 */
    String ENABLE = "enable";
    /** 7- 禁用 */
    String DISABLE = "disable";
    /** 8- 删除  */
    String DELETE = "delete";
    /** 9- 审核  */
    String AUDIT = "audit";
    /** 10- 反审核 */
    String UNAUDIT = "unaudit";
    /** 11- 提交 */
    String SUBMIT = "submit";
    /** 12- 撤销 */
    String UNSUBMIT = "unsubmit";
    /** 13- 指派 */
    String ASSIGN = "assign";
    /** 14- 取消指派 */
    String UNASSIGN = "unassign";
    /** 15- 刷新 */
    String REFRESH = "refresh";
    /** 16- 关闭  */
    String CLOSE = "close";
    /** 17- 单据扩展分录——添加 */
    String NEWENTRY = "newentry";
    /** 18- 单据扩展分录——删除 */
    String DELETEENTRY = "deleteentry";
    /** 19- 不做任何处理 */
    String DONOTHING = "donothing";
}
