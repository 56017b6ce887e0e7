/*
 * Describes a form to open and turns it into a platform FormShowParameter. The constructors take
 * the form ID, caption, a string type code, a callback flag and custom parameters. getShowType,
 * getTemplateId and getTargetKey derive defaults from the type code on first read and cache them
 * in their fields. getFormShowParameter builds a parameter object for the type code and copies
 * these values onto it. Boolean getters report an unset value as false.
 */
package kd.hr.hbp.common.model;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * 表单模型
 * 
 */
@KSObject
public class FormModel {

	/**
	 * 表单标识
	 */
	private String formId;

	/**
	 * 表单名称
	 */
	private String formName;

	/**
	 * 表单类型
	 */
	private String formType;

	/**
	 * 是否有返回
	 */
	private Boolean callBack;

	/**
	 * 自定义参数
	 */
	private Map<String, Object> customParam;

	/**
	 * 打开方式
	 */
	private ShowType showType;

	/**
	 * 布局标识
	 */
	private String templateId;

	/**
	 * 是否选单
	 */
	private Boolean lookup;

	/**
	 * 单据展示参数
	 */
	private FormShowParameter formShowParameter;

	/**
	 * 目标键值对ID
	 */
	private String targetKey;
	
	/**
	 * 列表过滤实体
	 */
	private ListFilterParameter listFilterParameter;
	private Boolean closeCurrentPage;
	
	public FormModel(String formId, String formName, String formType) {
		// Delegates with callBack false and no custom parameters.
		this(formId, formName, formType, false);
	}
	
	public FormModel(String formId, String formName, String formType, boolean callBack) {
		this(formId, formName, formType, callBack, null);
	}
	
	/**
	 * callBack is autoboxed here, so it is non-null after construction; only setCallBack(null)
	 * makes getCallBack fall back to false.
	 */
	public FormModel(String formId, String formName, String formType, boolean callBack, Map<String, Object> customParam) {
		super();
		this.formId = formId;
		this.formName = formName;
		this.formType = formType;
		this.callBack = callBack;
		this.customParam = customParam;
		}

	@KSMethod
	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}
	
	@KSMethod
	public Boolean getCallBack() {
		if(this.callBack == null) {
			return Boolean.FALSE;
		}
		return callBack;
	}

	public void setCallBack(Boolean callBack) {
		this.callBack = callBack;
	}

	public Map<String, Object> getCustomParam() {
		return customParam;
	}

	public void setCustomParam(Map<String, Object> customParam) {
		this.customParam = customParam;
	}
	
	/**
	 * The default is computed only while showType is null and is then kept, so changing formType
	 * later does not change a show type already resolved. A null formType throws
	 * NullPointerException in the switch. Codes not listed, such as "13", leave the result null.
	 * Example: "14" gives Modal.
	 */
	public ShowType getShowType() {
		if(showType == null) {
			switch (formType) {
			// 基础资料新页签
			case "7": 
			// 业务数据新页签
			case "2":
			case "1": 
			case "0":
			case "3":
			case "9":
				showType = ShowType.MainNewTabPage;
				break;
			
			// 业务数据模态
			case "14":
			case "15":
				showType = ShowType.Modal;
				break;
			case "8": 
			case "10":
			case "6": 
			case "4":
			case "5":
				showType = ShowType.Floating;
				break;
			// 业务新窗口
			case "11": 
			case "12":
				showType = ShowType.NewWindow;
				break;
			default:
				break;
			}
		}
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
	
	/**
	 * Only list codes get a default template: "0" gives bos_list and "9" gives bos_treelist. Other
	 * codes return null unless a template was set.
	 */
	public String getTemplateId() {
		if(templateId == null) {
			switch (formType) {
			case "0":
				templateId = "bos_list";
				break;
			case "9":
				templateId = "bos_treelist";
				break;
			default:
				break;
			}
		}
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public Boolean getLookup() {
		if(this.lookup == null) {
			return Boolean.FALSE;
		}
		return lookup;
	}

	public void setLookup(Boolean lookup) {
		this.lookup = lookup;
	}
	
	/**
	 * A new parameter object is built on every call and replaces the stored one, so edits to an
	 * earlier returned object are not carried over. For list parameters the template goes into the
	 * form ID and the real form ID into the bill form ID. Example: type "0" with form "x" gives
	 * formId bos_list and billFormId x.
	 */
	@KSMethod
	public FormShowParameter getFormShowParameter() {
		// 表单参数
		setFormShowParameter();
		if (formShowParameter instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
			listShowParameter.setBillFormId(getFormId());
			listShowParameter.setFormId(getTemplateId());
			listShowParameter.setLookUp(getLookup());
			listShowParameter.setListFilterParameter(getListFilterParameter());
		} else {
			formShowParameter.setFormId(getFormId());
		}
		formShowParameter.getOpenStyle().setShowType(getShowType());
		formShowParameter.getOpenStyle().setTargetKey(getTargetKey());
		formShowParameter.setCaption(getFormName());
		// Custom parameters are added to those the new object already holds; entries with the same
		// key are overwritten.
		if (getCustomParam() != null) {
			formShowParameter.getCustomParams().putAll(getCustomParam());
		}
		formShowParameter.getOpenStyle().setShowType(getShowType());
		
		return formShowParameter;
	}

	/**
	 * Codes "13" and "15" share MobileFormShowParameter with "5" and "11". A code outside these
	 * cases leaves the field unchanged.
	 */
	private void setFormShowParameter() {
		switch (formType) {
		case "0":
		case "9":
			formShowParameter = new ListShowParameter();
			return;
		case "1":
		case "14":
			formShowParameter = new FormShowParameter();
			return;
		case "2":
			formShowParameter = new BillShowParameter();
			return;
		case "3":
			formShowParameter = new ReportShowParameter();
			return;
		case "7":
			formShowParameter = new BaseShowParameter();
			return;
		case "5":
		case "11":
			formShowParameter = new MobileFormShowParameter();
			return;
		case "6":
			formShowParameter = new MobileBillShowParameter();
			return;
		case "4":
		case "10":
		case "12":
			formShowParameter = new MobileListShowParameter();
			return;
		case "8":
			formShowParameter = new MobileBaseShowParameter();
			return;
		case "13":
		case "15":
			formShowParameter = new MobileFormShowParameter();
			return;
		default:
			break;
		}
	}

	/**
	 * Only the new-tab codes default to "_submaintab_"; every other code stays null unless a
	 * target key is set.
	 */
	public String getTargetKey() {
		if(targetKey == null) {
			switch (formType) {
			case "7":
			case "2":
			case "1": 
			case "0":
			case "3":
			case "9":
				targetKey = "_submaintab_";
				break;
			default:
				break;
			}
		}
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public Boolean getCloseCurrentPage() {
		if(this.closeCurrentPage == null) {
			return Boolean.FALSE;
		}
		return closeCurrentPage;
	}

	public void setCloseCurrentPage(Boolean closeCurrentPage) {
		this.closeCurrentPage = closeCurrentPage;
	}

}
