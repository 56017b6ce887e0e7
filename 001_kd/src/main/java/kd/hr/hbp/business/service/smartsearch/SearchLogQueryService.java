/*
 * Forwards search-log requests to the remote IHRSSSearchLogService (app hrss in hrmp) through
 * HRMServiceHelper.invokeBizService, choosing the remote method by name. The two query methods
 * wrap results in HrApiResponse. In them, null becomes NOT_FOUND, a KDBizException with the BOS
 * paramError code becomes PARAM_ERROR, and any other exception becomes FAIL. Parameters and the
 * serialized response are logged. The two removal methods return nothing and do no error mapping,
 * so exceptions from the remote call reach the caller.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.searchlog.SearchKeywordCountBo;
import kd.hr.hbp.common.util.HRStringUtils;

public class SearchLogQueryService {
    private static final Log LOGGER = LogFactory.getLog(SearchLogQueryService.class);

    /**
     * 查询热门搜索关键词
     * @param sceneId  场景ID
     * @param searchPageNumber  搜索页面标识
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return 热门搜索关键字和搜索次数
     */
    public static HrApiResponse<List<SearchKeywordCountBo>> queryTopKeywords(Long sceneId, String searchPageNumber,
                                                                             Date startTime, Date endTime) {
        LOGGER.info("queryTopKeywords param[sceneId:{},searchPageNumber:{},startTime:{},endTime:{}]",
                sceneId, searchPageNumber, startTime, endTime);
        HrApiResponse<List<SearchKeywordCountBo>> response = null;
        try {
            // The cast is unchecked. Element types are not verified here, so a wrong element type
            // only fails when the caller reads an element.
            List<SearchKeywordCountBo> searchKeywordCountList = (List<SearchKeywordCountBo>) HRMServiceHelper.invokeBizService(
                    "hrmp", "hrss", "IHRSSSearchLogService",
                    "queryTopKeywords", sceneId, searchPageNumber, startTime, endTime);
            // Only null counts as not found. An empty list is returned as success.
            if (searchKeywordCountList == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(),
                        SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            } else {
                response = HrApiResponse.success(searchKeywordCountList);
            }
        } catch (Exception exp) {
            LOGGER.error(exp);
            // Only the paramError code is singled out. Other KDBizException codes, and every other
            // exception, fall to the FAIL branch with the raw message.
            if (exp instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) exp;
                if (BosErrorCode.paramError.getCode().equals(kdBizException.getErrorCode().getCode())) {
                    response = HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), exp.getMessage());
                }
            }
            // response is only still null here when the exception was not mapped to PARAM_ERROR
            // above.
            if (response == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.FAIL.getCode(), exp.getMessage());
            }
        }
        LOGGER.info("queryTopKeywords result:{}", SerializationUtils.toJsonString(response));
        return response;
    }

    /**
     * 查询用户历史搜索关键字
     * @param sceneId  场景ID
     * @param searchPageNumber   搜索页面标识
     * @param userId    用户ID
     * @return  用户历史搜索关键字
     */
    public static HrApiResponse<List<String>> queryUserTopKeywords(Long sceneId, String searchPageNumber, Long userId) {
        LOGGER.info("queryUserTopKeywords param[sceneId:{},searchPageNumber:{},userId:{}]", sceneId, searchPageNumber, userId);
        HrApiResponse<List<String>> response = null;
        try {
            // Same unchecked cast as in queryTopKeywords. The remote result is assumed to be a
            // list of strings.
            List<String> userSearchKeywordList = (List<String>) HRMServiceHelper.invokeBizService(
                    "hrmp", "hrss", "IHRSSSearchLogService",
                    "queryUserTopKeywords", sceneId, searchPageNumber, userId);
            // As above, null means NOT_FOUND and an empty list is a success with no keywords.
            if (userSearchKeywordList == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(),
                        SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
            } else {
                response = HrApiResponse.success(userSearchKeywordList);
            }
        } catch (Exception exp) {
            LOGGER.error(exp);
            if (exp instanceof KDBizException) {
                KDBizException kdBizException = (KDBizException) exp;
                // Mirrors queryTopKeywords: paramError maps to PARAM_ERROR, and everything else
                // maps to FAIL below.
                if (BosErrorCode.paramError.getCode().equals(kdBizException.getErrorCode().getCode())) {
                    response = HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), exp.getMessage());
                }
            }
            if (response == null) {
                response = HrApiResponse.fail(SearchRespCodeEnum.FAIL.getCode(), exp.getMessage());
            }
        }
        LOGGER.info("queryUserTopKeywords result:{}", SerializationUtils.toJsonString(response));
        return response;
    }

    /**
     * 删除用户所有历史搜索关键字
     * @param sceneId  场景ID
     * @param searchPageNumber   搜索页面标识
     * @param userId   用户ID
     */
    public static void removeUserKeywords(Long sceneId, String searchPageNumber, Long userId) {
        LOGGER.info("removeUserKeywords param[sceneId:{},searchPageNumber:{},userId:{}]", sceneId, searchPageNumber, userId);
        // Calls the same remote method as the keyword overload and passes null as the fourth
        // argument, so one remote method serves both removal cases. Remote exceptions are not
        // caught here.
        HRMServiceHelper.invokeBizService(
                "hrmp", "hrss", "IHRSSSearchLogService",
                "removeUserKeywords", sceneId, searchPageNumber, userId, null);
    }

    /**
     * 删除用户指定历史搜索关键字
     * @param sceneId  场景ID
     * @param searchPageNumber   搜索页面标识
     * @param userId   用户ID
     * @param keyword   删除历史搜索关键字
     */
    public static void removeUserKeywords(Long sceneId, String searchPageNumber, Long userId, String keyword) {
        LOGGER.info("removeUserKeywords param[sceneId:{},searchPageNumber:{},userId:{},keyword:{}]", sceneId, searchPageNumber, userId, keyword);
        // Returns before the remote call when HRStringUtils.isEmpty accepts the keyword. A blank
        // keyword therefore does not reach the remote removeUserKeywords, which the other overload
        // calls with null to remove all keywords.
        if (HRStringUtils.isEmpty(keyword)) {
            return;
        }
        HRMServiceHelper.invokeBizService(
                "hrmp", "hrss", "IHRSSSearchLogService",
                "removeUserKeywords", sceneId, searchPageNumber, userId, keyword);
    }
}
