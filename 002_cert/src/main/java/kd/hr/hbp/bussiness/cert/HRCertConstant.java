/*
 * Shared constants for the HR license subject groups: a numeric id and a code for each of nine
 * groups, keys for result maps, two ratio strings, and sets that gather the ids and codes so
 * callers can loop over every group whose used count is tracked.
 */
package kd.hr.hbp.bussiness.cert;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * 类描述：人力云主体账号常量和阈值常量类
 **/
public interface HRCertConstant {

    /*
     * 主体组ID
     */
    String HR_EMP_CERT_GROUP_ID = "517";
    String HR_CMP_CERT_GROUP_ID = "518";
    String HR_SIT_CERT_GROUP_ID = "519";
    String HR_WTC_CERT_GROUP_ID = "550";

    /**
     * An id added here is only counted if it also goes into GROUP_ID_SET. HRCertDBUtils joins that
     * set's values unquoted into SQL IN lists and converts them with Long.valueOf, so every id
     * must stay a plain digit string.
     */
    String HR_TSC_CERT_GROUP_ID = "583";
    String HR_TDC_CERT_GROUP_ID = "582";
    String HR_HCDM_CERT_GROUP_ID = "580";
    String HR_OPMC_CERT_GROUP_ID = "662";
    String HR_SIHC_CERT_GROUP_ID = "672";

    /*
     * 主体组NUMBER
     */
    String HR_EMP_CERT_GROUP_NUMBER = "HR_CORE";
    /**
     * Codes pair with the ids above by prefix, for example HR_CMP with id 518 and HR_PAYROLL.
     * GROUP_NUMBER_SET holds the same nine groups as GROUP_ID_SET.
     */
    String HR_CMP_CERT_GROUP_NUMBER = "HR_PAYROLL";
    String HR_SIT_CERT_GROUP_NUMBER = "HR_ITAX";
    String HR_WTC_CERT_GROUP_NUMBER = "HR_WTC";

    String HR_TSC_CERT_GROUP_NUMBER = "HR_TSIRM";
    String HR_TDC_CERT_GROUP_NUMBER = "HR_TDC";
    String HR_HCDM_CERT_GROUP_NUMBER = "HR_HCDM";
    String HR_OPMC_CERT_GROUP_NUMBER = "HR_OPMC";
    String HR_SIHC_CERT_GROUP_NUMBER = "HR_SIHC";

    String INFO_TYPE = "infoType";

    String MESSAGE = "message";
    String TOTAL_COUNT = "totalCount";

    String USED_COUNT = "usedCount";

    String GROUP_NAME = "groupName";

    String SHOW_MESSAGE = "showMessage";

    /**
     * 主体阈值描述
     */
    String THRESHOLD_WARNING = "0.9";

    /**
     * 主体阈值描述
     */
    String CREDIBLE_RATIO = "0.1";

    /*
     * 需要统计已用人数的主体
     */
    Set<String> GROUP_ID_SET = Sets.newHashSet(HR_CMP_CERT_GROUP_ID,HR_EMP_CERT_GROUP_ID,HR_SIT_CERT_GROUP_ID,HR_TSC_CERT_GROUP_ID,
            HR_TDC_CERT_GROUP_ID,HR_HCDM_CERT_GROUP_ID,HR_OPMC_CERT_GROUP_ID,HR_SIHC_CERT_GROUP_ID,HR_WTC_CERT_GROUP_ID);

    /*
     * 需要统计已用人数的主体number
     */
    Set<String> GROUP_NUMBER_SET = Sets.newHashSet(HR_CMP_CERT_GROUP_NUMBER,HR_EMP_CERT_GROUP_NUMBER,HR_SIT_CERT_GROUP_NUMBER,HR_TSC_CERT_GROUP_NUMBER,
            HR_TDC_CERT_GROUP_NUMBER,HR_HCDM_CERT_GROUP_NUMBER,HR_OPMC_CERT_GROUP_NUMBER,HR_SIHC_CERT_GROUP_NUMBER,HR_WTC_CERT_GROUP_NUMBER);

    Set<String> TEST2_APP_ID_SET = Sets.newHashSet("APP_ID_PLACEHOLDER_1","APP_ID_PLACEHOLDER_2","APP_ID_PLACEHOLDER_3","APP_ID_PLACEHOLDER_4","APP_ID_PLACEHOLDER_5","APP_ID_PLACEHOLDER_6","APP_ID_PLACEHOLDER_7","APP_ID_PLACEHOLDER_8");

    Set<String> TEST3_APP_ID_SET = Sets.newHashSet("APP_ID_PLACEHOLDER_9");

}
