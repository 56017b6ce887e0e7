/*
 * Collects the string keys shared by the related-page feature: control keys of panels and arrow
 * images, form numbers, entity-type IDs, page-type codes, model-type names and the names of
 * parameters passed between pages. Every value is a compile-time string constant, so comparisons
 * against these keys are exact and case-sensitive.
 */
package kd.hr.hbp.common.constants;

public interface HRRelatePageContants {

  String PANEL_RELATE_INFO = "flexpanelrelateinfo";
  String PANEL_PART_TWO = "flexpanelparttwo";
  String PANEL_DOWN_ARROW = "flexpaneldownarrow";
  String PANEL_PART_ONE_RIGHT = "flexpanelpartoneright";
  String IMG_UP = "imgup";
  String IMG_DOWN = "imgdown";

  String PAGE_RELATE_PANEL_SET = "hbss_relatepanelset";
  String PAGE_ENTITYTYPE = "hbss_entitytype";
  /**
   * IDs are not unique: ADMINORG and GROUP_REAL both hold "1010", and DEPARTMENT and QUITFILE both
   * hold "1060", so code that turns an ID back into a name cannot tell these pairs apart.
   */
  String ID_ENTITYTYPE_ADMINORG = "1010";
  String ID_ENTITYTYPE_POSITION = "1020";
  String ID_ENTITYTYPE_JOB = "1030";
  String ID_ENTITYTYPE_PERSON = "1050";
  String ID_ENTITYTYPE_DEPARTMENT = "1060";
  String ID_ENTITYTYPE_QUITFILE = "1060";
  String ID_ENTITYTYPE_LABDISPCH = "1070";
  String ID_ENTITYTYPE_EMPFILEPREVIEW = "1080";
  String ID_ENTITYTYPE_PARTTIMEFILE = "1090";
  String ID_ENTITYTYPE_GROUP_REAL = "1010";
  String ID_ENTITYTYPE_COMPANY_REAL = "1100";
  String ID_ENTITYTYPE_DEPARTMENT_REAL = "1110";
  String ID_ENTITYTYPE_REGION_REAL = "1120";
  String ID_ENTITYTYPE_PROJROLE_REAL = "1210";
  String ID_ENTITYTYPE_PROJTEAM_REAL = "1150";
  String ODVTA_ID_ENTITYTYPE_VIRTTEAM = "1160";
  String ODAOM_ID_ENTITYTYPE_GROUP_REAL = "1170";
  String ODAOM_ID_ENTITYTYPE_COMPANY_REAL = "1180";
  String ODAOM_ID_ENTITYTYPE_DEPARTMENT_REAL = "1190";
  String ODAOM_ID_ENTITYTYPE_REGION_REAL = "1200";
  String ODAOM_ID_ENTITYTYPE_POSITION = "1021";
  String ODVTA_ID_ENTITYTYPE_VIRTROLE = "1220";
  String ODPTA_ID_ENTITYTYPE_PROJROLE_REAL = "1240";
  String ODPTA_ID_ENTITYTYPE_PROJTEAM_REAL = "1230";

  String HBSS_ENTITYTYPE_ID = "hbss_entitytype_id";
  String CURRENT_OBJECT_ID = "currentObjectPKId";
  String PERSON = "person";
  String CURRENT_RELATE_PAGE = "currentRelatePage";

  String RELATE_PAGE_INFO = "relatepageinfo";

  /**
   * Page kinds are coded as the strings "1" to "4", not as ints, so they must be compared as text
   * rather than numerically.
   */
  String PAGE_EDIT = "1";
  String PAGE_LIST = "2";
  String PAGE_FORM = "3";
  String PAGE_CARD = "4";

  String PAGETYPE_BILLFORMMODEL = "BillFormModel";
  String PAGETYPE_BASEFORMMODEL = "BaseFormModel";
  String PAGETYPE_QUERYLISTMODEL = "QueryListModel";
  String PAGETYPE_DYNAMICFORMMODEL = "DynamicFormModel";
  String PAGETYPE_MOBILEFORMMODEL = "MobileFormModel";

  String CAPTION = "caption";
  String ICON_PAGE = "pageIcons";
  String CUSTOM_VARIABLES = "customvariables";
  String CUSTOM_PKFILTER = "customPKFilter";
  String CHK_SHOW_DATE = "chkshowdate";
}
