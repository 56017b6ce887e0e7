/*
 * Identifiers used around disabling history data: four form ids and string keys for values such as
 * ids, titles, fail count, error message, operation name and disable date.
 */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * @desc: 停用结果常量
 */

public interface HisDisableOperateConstants {

    String HIS_DISABLE_RESULT_DATA = "hisDisableResultData";

    String OPERATION_RESULT = "operationresult";

    String FORM_HIS_CONFIRM_DISABLE = "hbp_hisconfirmdisable";

    String FORM_HIS_DISABLE_RESULT = "hbp_hisdisableresult";

    String FORM_BOS_OPERATION_RESULT = "bos_operationresult";

    String FORM_IDE_SHOW_OPERATION_RESULT = "ide_showoperationresult";

    String KEY_HIS_FORM_ID = "hisFormId";

    String KEY_NOT_CONFIRM_IDS = "notConfirmIds";

    String KEY_SHOW_LIST_COLUMNS = "showListColumns";

    String KEY_PK_NUMBERS = "pkNumbers";

    String KEY_HAS_MORE = "hasMore";

    String KEY_TITLE = "title";

    String KEY_FAIL_COUNT = "failCount";

    /**
     * failtitle, confirmtitle, disablecontent and operationresult are all lowercase while most
     * keys are camelCase, so values must be taken from the constants, not retyped.
     */
    String KEY_FAIL_TITLE = "failtitle";

    String KEY_CONFIRM_TITLE = "confirmtitle";

    String KEY_ERROR_MSG = "errorMsg";

    String KEY_OPERATE_NAME = "operateName";

    String KEY_DISABLE_DATE = "disableDate";

    String KEY_DISABLE_CONTENT = "disablecontent";

    String KEY_List_PARENT_PAGE_ID = "listParentPageId";

}
