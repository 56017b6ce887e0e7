/*
 * Entry point for HR smart search. Both search and searchAfter forward their arguments to the
 * remote IHRSSSearchService (app hrss in hrmp) through HRMServiceHelper.invokeBizService and wrap
 * the result in HrApiResponse. The search overloads chain down to the seven-argument version and
 * fill in what the caller left out: null field list and filters, start 0, limit 10000, and the
 * default highlight tags. Exceptions from the remote call are caught, logged and mapped by
 * exceptionResp to a failure code. Parameters and the serialized response are logged at info
 * level.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.smartsearch.HRSmartSearchConstants;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.search.SearchParam;
import kd.hr.hbp.common.model.smartsearch.search.SmartSearchResp;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "HR智能搜索数据搜索服务类")
public class HRSmartSearchService {
    private static final Log LOGGER = LogFactory.getLog(HRSmartSearchService.class);

    /**
     * Default highlight prefix and suffix, handed to the remote search when the caller gives no
     * tags of its own.
     */
    private static final String DEF_PRETAG = "<em>";
    private static final String DEF_POSTTAG = "</em>";


    /**
     * 根据查询条件搜索数据-默认高亮标签
     *
     * @param searchParam 查询条件
     * @return
     */
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam) {
        // Passes null for both the field list and the filters, which then also picks up start 0,
        // limit 10000 and the default tags.
        return search(searchParam, null, null);
    }

    /**
     * 搜索数据-默认高亮标签，从第0行起最多查询10000条
     *
     * @param searchParam
     * @param searchField
     * @param qFilters
     * @return
     */
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam, List<String> searchField, QFilter[] qFilters) {
        // Start 0 and limit 10000 are fixed here. Callers that need another window use the
        // start/limit overloads or searchAfter.
        return search(searchParam, searchField, qFilters, 0, 10000);
    }

    /**
     * 高亮搜索数据-指定起始行和查询条数,使用默认高亮关键字前缀和后缀
     *
     * @param searchParam 查询条件
     * @param searchField 待搜索的字段
     * @param qFilters    查询条件
     * @param start       分页起始行
     * @param limit       一页查询记录数
     * @return
     */
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam, List<String> searchField, QFilter[] qFilters,
                                                        int start, int limit) {
        // Only fills in the default tags. Start and limit pass through unchecked, so negative or
        // very large values reach the remote service as given.
        return search(searchParam, searchField, qFilters, DEF_PRETAG, DEF_POSTTAG, start, limit);
    }

    /**
     * 高亮搜索数据-指定起始行和查询条数,指定高亮关键字前缀和后缀
     *
     * @param searchParam  查询条件
     * @param searchField  待搜索的字段
     * @param qFilters     查询条件
     * @param highLightPreTag   高亮前缀
     * @param highLightPostTag  高亮后缀
     * @param start        分页起始行
     * @param limit        一页查询记录数
     * @return
     */
    public static HrApiResponse<SmartSearchResp> search(SearchParam searchParam, List<String> searchField, QFilter[] qFilters,
                                                        String highLightPreTag, String highLightPostTag, int start, int limit) {
        // Logged before the call, so the parameters are on record even when the remote call fails.
        LOGGER.info("search param[searchParam:{},searchField:{},start:{},limit:{},qFilters:{}]",
                searchParam, searchField, start, limit, qFilters);
        HrApiResponse<SmartSearchResp> response;
        try {
            // Arguments are passed positionally to the remote method named "search", so their
            // order must match that method's parameters.
            SmartSearchResp smartSearchResp = (SmartSearchResp) HRMServiceHelper.invokeBizService(
                    "hrmp", "hrss", "IHRSSSearchService",
                    "search", searchParam, searchField, qFilters, highLightPreTag, highLightPostTag, start, limit);
            // A null result is reported as NOT_FOUND with that enum's local message, not as a
            // success with empty data.
            if (smartSearchResp == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(), SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            } else {
                response = HrApiResponse.success(smartSearchResp);
            }
        } catch (Exception exp) {
            LOGGER.error(exp);
            // Every exception, runtime ones included, is turned into a failure response. Callers
            // must check the response code and should not expect an exception.
            response = exceptionResp(exp);
        }
        // Logs the final response whichever branch built it. This line sits outside the try, so an
        // error while serializing reaches the caller.
        LOGGER.info("search result:{}", SerializationUtils.toJsonString(response));
        return response;
    }

    /**
     * 高亮搜索数据-按排序字段值向后查询指定条数,指定高亮关键字前缀和后缀
     *
     * @param searchParam  查询条件
     * @param searchField  待搜索的字段
     * @param qFilters     查询条件
     * @param highLightPreTag   高亮前缀
     * @param highLightPostTag  高亮后缀
     * @param objSortValues     排序字段值
     * @param limit        一页查询记录数
     * @return
     */
    public static HrApiResponse<SmartSearchResp> searchAfter(SearchParam searchParam, List<String> searchField, QFilter[] qFilters,
                                                        String highLightPreTag, String highLightPostTag, Object[] objSortValues, int limit) {
        // The log label "start" here holds objSortValues, which take the place of a start row in
        // this paging style.
        LOGGER.info("search param[searchParam:{},searchField:{},start:{},limit:{},qFilters:{}]",
                searchParam, searchField, objSortValues, limit, qFilters);
        HrApiResponse<SmartSearchResp> response;
        try {
            SmartSearchResp smartSearchResp = (SmartSearchResp) HRMServiceHelper.invokeBizService(
                    "hrmp", "hrss", "IHRSSSearchService",
                    "searchAfter", searchParam, searchField, qFilters, highLightPreTag, highLightPostTag, objSortValues, limit);
            // Unlike search, a null result is wrapped as success here. Callers get a success code
            // with null data instead of NOT_FOUND.
            response = HrApiResponse.success(smartSearchResp);
        } catch (Exception exp) {
            LOGGER.error(exp);
            response = exceptionResp(exp);
        }
        LOGGER.info("search result:{}", SerializationUtils.toJsonString(response));
        return response;
    }

    /**
     * Maps an exception to a failure response. A KDBizException whose error code equals
     * BosErrorCode.paramError gives PARAM_ERROR with the exception message. One whose code equals
     * HRSmartSearchConstants.SCENE_CONFIG_MODIFY gives SCENE_CONFIG_MODIFY with the enum's local
     * message, and the exception message is dropped.
     */
    private static HrApiResponse<SmartSearchResp> exceptionResp(Exception exp) {
        HrApiResponse<SmartSearchResp> response = null;
        if (exp instanceof KDBizException) {
            KDBizException kdBizException = (KDBizException) exp;
            if (BosErrorCode.paramError.getCode().equals(kdBizException.getErrorCode().getCode())) {
                response = HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), exp.getMessage());
            } else if (HRSmartSearchConstants.SCENE_CONFIG_MODIFY.getCode().equals(kdBizException.getErrorCode().getCode())) {
                response = HrApiResponse.fail(SearchRespCodeEnum.SCENE_CONFIG_MODIFY.getCode(), SearchRespCodeEnum.SCENE_CONFIG_MODIFY.getLocalMsg());
            }
        }
        // response is still null for exceptions that are not KDBizException and for KDBizException
        // codes that match neither check. Those all become FAIL carrying the raw exception
        // message.
        if (response == null) {
            response = HrApiResponse.fail(SearchRespCodeEnum.FAIL.getCode(), exp.getMessage());
        }
        return response;
    }


}
