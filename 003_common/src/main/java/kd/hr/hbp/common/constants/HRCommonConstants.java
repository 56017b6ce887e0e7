/*
 * Holds the parameter keys, template form ids and string type codes used to describe which form or
 * list to open and how.
 */
package kd.hr.hbp.common.constants;

public interface HRCommonConstants {
   String FORM_ID = "formId";
   String TEMPLATE_ID = "templateId";
   String FORM_NAME = "formName";
   String NEED_CALLBACK = "needCallBack";
   String SHOW_TYPE = "showType";
   String FORM_TYPE = "formType";
   String CUSTOM_PARAM = "customParam";
   String LOOKUP = "lookup";
   String LIST_FILTER_PARAMETER = "listFilterParameter";
   String MOBILE_HR_LIST_BILL_TEMPLATE = "hr_billtemplate";
   String MOBILE_HR_LIST_BASE_TEMPLATE = "hr_basetemplate";
   String MOBILE_TEMPLATE = "bos_moblist";
   String WEB_LIST_TEMPLATE = "bos_list";
   String WEB_HRLIST_TEMPLATE = "hr_list";
   String WEB_CARDVIEWLIST_TEMPLATE = "hbp_cardviewtpl";
   String WEB_TREE_LIST_TEMPLATE = "bos_treelist";
   String TARGET_KEY = "_submaintab_";
   String ISNEEDBAESLIST = "isneedbaselist";
   /**
    * The type codes run from "0" to "15" as strings. String order differs from numeric order,
    * since "10".compareTo("9") is negative, so parse them before comparing by size.
    */
   String WEB_LIST = "0";
   String WEB_FORM = "1";
   String WEB_BILL = "2";
   String WEB_REPORT = "3";
   String MOBILE_BILL_LIST = "4";
   String MOBILE_FORM = "5";
   String MOBILE_BILL = "6";
   String WEB_BASE = "7";
   String MOBILE_BASE = "8";
   String WEB_TREE_LIST = "9";
   String MOBILE_BASE_LIST = "10";
   String MOBILE_MAINPAGE_FORM = "11";
   String MOBILE_MAINPAGE_LIST = "12";
   String SHARE_DIALOG = "13";
   String WEB_MODAL = "14";
   String MOBILE_MODAL = "15";
}
