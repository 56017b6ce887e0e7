/*
 * Opens a platform page from a form plugin, either from a prebuilt FormModel or from a loose
 * parameter map whose "formType" code picks one of the builder methods. Each builder reads the
 * form id and optional keys from the map, fills the matching show-parameter type with its own
 * defaults (template, show type, target tab, lookup) and hands it to openPage. openPage adds
 * caption, close callback and custom parameters, then asks the plugin's view to show the page. Map
 * values must already have the runtime types the casts expect, such as a ShowType for "showType"
 * and a Boolean for "lookup" or "needCallBack".
 */
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.hr.hbp.common.model.FormModel;

import org.apache.commons.lang.ObjectUtils;

/**
 * 统一打开页面：支持打开Web列表、移动列表、Web表单.
 *
 */
@KSObject
public class HRShowPageUtils {

	/**
	 * Key of the entity or form id; showPage(Map) opens nothing when it is absent, and openPage
	 * reuses it as the close-callback identifier.
	 */
	public static final String FORM_ID = "formId";

	/**
	 * Key of the list template form id; when it is absent the list builders fall back to bos_list,
	 * hr_billtemplate or hr_basetemplate.
	 */
	public static final String TEMPLATE_ID = "templateId";

	public static final String FORM_NAME = "formName";

	/**
	 * Key of a Boolean flag; openPage casts the value, so any other type here makes it fail.
	 */
	public static final String NEED_CALLBACK = "needCallBack";

	/**
	 * Key of a ShowType enum value, not its name as text.
	 */
	public static final String SHOW_TYPE = "showType";

	/**
	 * Key of the page-kind code as a String, for example "0" for a web list or "5" for a mobile
	 * form.
	 */
	public static final String FORM_TYPE = "formType";

	/**
	 * Key of a Map whose entries are copied into the shown page's custom parameters.
	 */
	public static final String CUSTOM_PARAM = "customParam";

	public static final String LOOKUP = "lookup";

	public static final String LIST_FILTER_PARAMETER = "listFilterParameter";

	public static final String WEB_LIST_TEMPLATE = "bos_list";

	public static final String WEB_TREE_LIST_TEMPLATE = "bos_treelist";

	/**
	 * Used both as the tab target of the web builders and as the map key, and default value, of
	 * the mobile form's target.
	 */
	public static final String TARGET_KEY = "_submaintab_";

	public static final String ISNEED_BAESLIST = "isneedbaselist";

	@KSMethod
	public static String showPage(FormModel formModel, AbstractFormPlugin formPlugin) {

		// The FormModel supplies a fully built parameter; only the close callback is added here,
		// keyed by the model's form id so the plugin's close handler can tell which page returned.
		FormShowParameter formShowParam = formModel.getFormShowParameter();
		if (formModel.getCallBack()) {
			formShowParam.setCloseCallBack(new CloseCallBack(formPlugin, formModel.getFormId()));
		}
		formPlugin.getView().showForm(formShowParam);
		// The page id is read after showForm, so the caller gets the id of the page just opened.
		return formShowParam.getPageId();
	}

	/**
	 * 统一打开页面.
	 *
	 * @param paramMap
	 */
	public static void showPage(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		// 参数不对，直接返回
		if (paramMap.get(FORM_ID) == null) {
			// Without a form id no builder can run, so the call returns without opening anything.
			return;
		}

		// formType 默认为Web表单
		String formType = "1";
		// A missing code means "1", a web form; the value must be a String, since it is cast
		// before the switch.
		if (paramMap.get(FORM_TYPE) != null) {
			formType = (String) paramMap.get(FORM_TYPE);
		}

		// 根据模板类型打开不同页面
		switch (formType) {
		// Example: {formId: "x", formType: "0"} opens x as a web list in a new tab with the
		// bos_list template; an unlisted code such as "11" falls to default and opens nothing.
		case "0":
			showWebList(paramMap, formPlugin);
			break;
		case "9":
			showWebTreeList(paramMap, formPlugin);
			break;
		case "1":
			showWebForm(paramMap, formPlugin);
			break;
		case "2":
			showWebBill(paramMap, formPlugin);
			break;
		case "3":
			showWebReport(paramMap, formPlugin);
			break;
		case "7": // web基础资料
			showWebBase(paramMap, formPlugin);
			break;
		case "4":
			showMobileBillList(paramMap, formPlugin);
			break;
		case "5":
			showMobileForm(paramMap, formPlugin);
			break;
		case "6":
			showMobileBill(paramMap, formPlugin);
			break;
		case "8": // 移动基础资料
			showMobileBase(paramMap, formPlugin);
			break;
		case "10": // 移动基础资料列表
			showMobileBaseList(paramMap, formPlugin);
			break;
		// Codes "5" and "13" both lead to the same mobile form builder.
		case "13": // 移动表单
			showMobileForm(paramMap, formPlugin);
			break;
		default:
			break;

		}
	}

	private static void showMobileBase(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		// Unlike the web builders, this one sets no target key and defaults to a floating window.
		String formId = (String) paramMap.get(FORM_ID);
		MobileBaseShowParameter showParam = new MobileBaseShowParameter();
		showParam.setFormId(formId);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
		showParam.getOpenStyle().setShowType(showType);

		openPage(showParam, paramMap, formPlugin);

	}

	/**
	 * 打开移动列表（单据列表）.
	 *
	 * @param paramMap
	 */
	public static void showMobileBillList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		MobileListShowParameter showParam = new MobileListShowParameter();
		// On a list parameter the entity goes in as the bill form id, while the form id slot holds
		// the list template that renders it.
		showParam.setBillFormId(formId);

		String templateId = "hr_billtemplate";
		if (paramMap.get(TEMPLATE_ID) != null) {
			templateId = (String) paramMap.get(TEMPLATE_ID);
		}
		showParam.setFormId(templateId);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
		showParam.getOpenStyle().setShowType(showType);

		Boolean lookup = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(LOOKUP), false);
		// Only a true value is written, so a false lookup leaves the parameter's own default in
		// place, whereas showMobileBaseList writes the value either way.
		if (lookup) {
			showParam.setLookUp(true);
		}

		openPage(showParam, paramMap, formPlugin);
	}
	/**
	 * 打开移动列表（基础资料列表）.
	 *
	 * @param paramMap
	 */
	public static void showMobileBaseList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		MobileListShowParameter showParam = new MobileListShowParameter();
		showParam.setBillFormId(formId);

		String templateId = "hr_basetemplate";
		if (paramMap.get(TEMPLATE_ID) != null) {
			templateId = (String) paramMap.get(TEMPLATE_ID);
		}
		showParam.setFormId(templateId);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
		showParam.getOpenStyle().setShowType(showType);

		Boolean ifLookUp = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(LOOKUP), false);
		showParam.setLookUp(ifLookUp);

		openPage(showParam, paramMap, formPlugin);
	}

	public static void showMobileForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		MobileFormShowParameter showParam = new MobileFormShowParameter();
		showParam.setFormId(formId);
		showParam.setSendToClient(true);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
		showParam.getOpenStyle().setShowType(showType);

		// The target is read from the map under the "_submaintab_" key itself and defaults to that
		// same text when absent.
		String targetKey = (String) ObjectUtils.defaultIfNull(paramMap.get(TARGET_KEY), TARGET_KEY);
		showParam.getOpenStyle().setTargetKey(targetKey);

		openPage(showParam, paramMap, formPlugin);
	}

	public static void showMobileBill(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		MobileBillShowParameter showParam = new MobileBillShowParameter();
		showParam.setFormId(formId);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Floating);
		showParam.getOpenStyle().setShowType(showType);

		openPage(showParam, paramMap, formPlugin);
	}

	public static void showWebForm(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		FormShowParameter showParam = new FormShowParameter();
		showParam.setFormId(formId);

		// Web pages default to a new tab in the main tab area named by TARGET_KEY; the target key
		// is set even when the caller picks another show type.
		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
		showParam.getOpenStyle().setShowType(showType);
		showParam.getOpenStyle().setTargetKey(TARGET_KEY);

		openPage(showParam, paramMap, formPlugin);
	}

	public static void showWebBill(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		BillShowParameter showParam = new BillShowParameter();
		showParam.setFormId(formId);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
		showParam.getOpenStyle().setShowType(showType);
		showParam.getOpenStyle().setTargetKey(TARGET_KEY);

		openPage(showParam, paramMap, formPlugin);
	}

	public static void showWebTreeList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {
		// The put writes into the caller's map, so the tree template stays in it after the call
		// and overrides any template the caller had set.
		paramMap.put(TEMPLATE_ID, WEB_TREE_LIST_TEMPLATE);
		showWebList(paramMap, formPlugin);
	}

	/**
	 * 打开Web端的table列表，既支持单据列表，也支持基础资料列表.
	 * @param paramMap
	 */
	public static void showWebList(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		ListShowParameter showParam = new ListShowParameter();
		// Serves both bill and basic-data lists, because only the entity id and the template
		// differ between them.
		showParam.setBillFormId(formId);

		// 默认使用standard列表格式，如果有指定的就使用指定的格式
		String templateId = WEB_LIST_TEMPLATE;
		if (paramMap.get(TEMPLATE_ID) != null) {
			templateId = (String) paramMap.get(TEMPLATE_ID);
		}
		showParam.setFormId(templateId);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
		showParam.getOpenStyle().setShowType(showType);
		showParam.getOpenStyle().setTargetKey(TARGET_KEY);

		Boolean ifLookUp = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(LOOKUP), false);
		showParam.setLookUp(ifLookUp);

		// A filter is passed through as is and must be a ListFilterParameter.
		if (paramMap.get(LIST_FILTER_PARAMETER) != null) {
			showParam.setListFilterParameter((ListFilterParameter) paramMap.get(LIST_FILTER_PARAMETER));
		}

		openPage(showParam, paramMap, formPlugin);
	}

	public static void showWebReport(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		ReportShowParameter showParam = new ReportShowParameter();
		showParam.setFormId(formId);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
		showParam.getOpenStyle().setShowType(showType);
		showParam.getOpenStyle().setTargetKey(TARGET_KEY);

		openPage(showParam, paramMap, formPlugin);

	}

	public static void showWebBase(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		BaseShowParameter showParam = new BaseShowParameter();
		showParam.setFormId(formId);

		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.NewTabPage);
		showParam.getOpenStyle().setShowType(showType);
		showParam.getOpenStyle().setTargetKey(TARGET_KEY);

		openPage(showParam, paramMap, formPlugin);
	}


	/**
	 * 打开分享页面（移动表单）
	 *
	 * @param paramMap
	 */
	public static void showShareDialog(Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		String formId = (String) paramMap.get(FORM_ID);
		MobileFormShowParameter showParam = new MobileFormShowParameter();

		showParam.setFormId(formId);

		// The share dialog is a mobile form that defaults to modal display and, unlike
		// showMobileForm, sets neither a target key nor send-to-client.
		ShowType showType = (ShowType) ObjectUtils.defaultIfNull(paramMap.get(SHOW_TYPE), ShowType.Modal);
		showParam.getOpenStyle().setShowType(showType);

		openPage(showParam, paramMap, formPlugin);

	}

	/**
	 * 打开页面
	 *
	 * @param showParam
	 * @param paramMap
	 */
	private static void openPage(FormShowParameter showParam, Map<String, Object> paramMap, AbstractFormPlugin formPlugin) {

		// openPage runs after each builder has set its type-specific options, so caption, callback
		// and parameters are layered on top without replacing them.
		if (paramMap.get(FORM_NAME) != null) {
			// 设置界面名称
			showParam.setCaption((String) paramMap.get(FORM_NAME));
		}

		Boolean needCallBack = (Boolean) ObjectUtils.defaultIfNull(paramMap.get(NEED_CALLBACK), false);
		String formId = (String) paramMap.get(FORM_ID);

		// 注册回调函数
		if (needCallBack) {
			// The form id serves as the callback's identifier, so two pages of the same form
			// opened from one plugin report back under the same id.
			showParam.setCloseCallBack(new CloseCallBack(formPlugin, formId));
		}

		// 自定义参数
		if (paramMap.get(CUSTOM_PARAM) != null) {
			// 设置自定义参数供该界面使用
			Map<String, Object> customParam = (Map<String, Object>) paramMap.get(CUSTOM_PARAM);
			// putAll merges into the parameter's existing custom parameters; keys already present
			// are overwritten by the caller's values.
			showParam.getCustomParams().putAll(customParam);
		}

		// Showing happens last so that every option set above is in the parameter when the view
		// reads it.
		formPlugin.getView().showForm(showParam);
	}

}
