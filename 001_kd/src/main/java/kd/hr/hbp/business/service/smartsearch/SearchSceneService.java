/*
 * Looks up smart-search scene configuration, permission filters and label fields through the
 * remote IHRSSService (app hrss in hrmp) and wraps results in HrApiResponse. querySearchScene and
 * getPermQFilters check input before any remote call. A blank entity number or alias, or a null or
 * zero scene id, gives PARAM_ERROR with the parameter name appended. Scene lookups turn a null
 * result into NOT_FOUND. getPermQFilters and queryAllLabelFields wrap null as success. Only
 * queryAllLabelFields catches exceptions; in the other methods a failing remote call throws to the
 * caller.
 */
package kd.hr.hbp.business.service.smartsearch;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.enums.smartsearch.SearchRespCodeEnum;
import kd.hr.hbp.common.model.smartsearch.scene.SearchFieldBo;
import kd.hr.hbp.common.model.smartsearch.scene.SearchSceneBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "HR智能搜索搜索场景查询服务类")
public class SearchSceneService {
    private static final Log LOGGER = LogFactory.getLog(SearchSceneService.class);


    /**
     * 根据搜索标识查询搜索场景详情
     *
     * @param searchEntityNumber 搜索标识
     * @param appNumber          应用编码
     * @return 搜索场景详情
     */
    public static HrApiResponse<SearchSceneBo> querySearchScene(String searchEntityNumber, String appNumber) {
        LOGGER.info("querySearchScene param:{}, appid:{}", searchEntityNumber, appNumber);
        if (HRStringUtils.isEmpty(searchEntityNumber)) {
            // The parameter name is joined straight onto the local message with no separator,
            // giving the message text followed directly by "searchEntityNumber".
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "searchEntityNumber");
        }
        // appNumber is not validated and may be null, as the one-argument overload passes. It is
        // forwarded unchanged.
        SearchSceneBo searchScene = (SearchSceneBo) HRMServiceHelper.invokeBizService("hrmp",
                "hrss",
                "IHRSSService",
                "querySceneConfByPageNum", searchEntityNumber, appNumber);
        if (searchScene == null) {
            return HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(), SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
        } else {
            HrApiResponse<SearchSceneBo> success = HrApiResponse.success(searchScene);
            // The response is logged only on success. The NOT_FOUND path logs nothing beyond the
            // input line.
            LOGGER.info("querySearchScene resp:{}", SerializationUtils.toJsonString(success));
            return success;
        }
    }

    /**
     * 根据搜索标识查询搜索场景详情
     *
     * @param searchEntityNumber 搜索标识
     * @return 搜索场景详情
     */
    public static HrApiResponse<SearchSceneBo> querySearchScene(String searchEntityNumber) {
        // Looks up the scene without an application code by passing null for appNumber.
        return querySearchScene(searchEntityNumber, null);
    }

    /**
     * 根据场景ID 查询搜索配置详情
     *
     * @param sceneId 场景ID
     * @return 搜索场景详情
     */
    public static HrApiResponse<SearchSceneBo> querySearchScene(Long sceneId) {
        LOGGER.info("querySearchScene param:{}", sceneId);
        // sceneId == 0 unboxes the Long. The null check must come first, or a null id would throw
        // NullPointerException.
        if (sceneId == null || sceneId == 0) {
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "sceneId");
        }
        SearchSceneBo searchScene = (SearchSceneBo) HRMServiceHelper.invokeBizService("hrmp",
                "hrss",
                "IHRSSService",
                "querySceneConfByPk", sceneId);
        // As in the entity-number lookup, a missing scene is NOT_FOUND rather than a success with
        // null data.
        if (searchScene == null) {
            return HrApiResponse.fail(SearchRespCodeEnum.NOT_FOUND.getCode(), SearchRespCodeEnum.NOT_FOUND.getLocalMsg());
        } else {
            HrApiResponse<SearchSceneBo> success = HrApiResponse.success(searchScene);
            LOGGER.info("querySearchScene resp:{}", SerializationUtils.toJsonString(success));
            return success;
        }
    }

    /**
     * 获取场景权限过滤器
     *
     * @param sceneId            场景Id
     * @param fieldAlias         该场景配置的某个字段过滤别名
     * @param searchEntityNumber 搜索实体编码
     * @return 权限过滤器
     */
    public static HrApiResponse<QFilter> getPermQFilters(Long sceneId, String fieldAlias, String searchEntityNumber) {
        // Same as the four-argument version with a null appNumber.
        return getPermQFilters(sceneId, fieldAlias, searchEntityNumber, null);
    }

    /**
     * 获取场景权限过滤器
     *
     * @param sceneId            场景ID
     * @param fieldAlias         该场景配置的定义的某个字段过滤别名
     * @param searchEntityNumber 搜索实体编码
     * @param appNumber          应用编码
     * @return
     */
    public static HrApiResponse<QFilter> getPermQFilters(Long sceneId, String fieldAlias, String searchEntityNumber, String appNumber) {
        // Checks run in this order and stop at the first failure. For example, with sceneId 0 and
        // an empty fieldAlias, the message names only sceneId.
        if (sceneId == null || sceneId == 0) {
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "sceneId");
        }
        if (HRStringUtils.isEmpty(fieldAlias)) {
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "fieldAlias");
        }
        if (HRStringUtils.isEmpty(searchEntityNumber)) {
            return HrApiResponse.fail(SearchRespCodeEnum.PARAM_ERROR.getCode(), SearchRespCodeEnum.PARAM_ERROR.getLocalMsg() + "searchEntityNumber");
        }
        // appNumber is forwarded without validation and may be null, as the three-argument
        // overload passes it.
        QFilter qFilter = (QFilter) HRMServiceHelper.invokeBizService("hrmp",
                "hrss",
                "IHRSSService",
                "getPermQFilters",
                sceneId, fieldAlias, searchEntityNumber, appNumber);
        // A null filter from the remote call is also wrapped as success, so a success response
        // does not guarantee a filter.
        return HrApiResponse.success(qFilter);
    }

    /**
     * 获取对象所有标签字段（不分类）
     *
     * @param searchObjId 搜索对象id Category id
     * @return List
     */
    public static HrApiResponse<List<SearchFieldBo>> queryAllLabelFields(Long searchObjId) {
        // searchObjId is not checked, even when null, and goes straight to the remote call.
        LOGGER.info("queryAllLabelFields param:{}", searchObjId);
        HrApiResponse<List<SearchFieldBo>> response = null;
        try {
            List<SearchFieldBo> allLabelFieldList = (List<SearchFieldBo>) HRMServiceHelper.invokeBizService(
                    "hrmp", "hrss", "IHRSSService",
                    "queryAllLabelFields", searchObjId);
            response = HrApiResponse.success(allLabelFieldList);
        } catch (Exception exp) {
            LOGGER.error(exp);
            // Every exception, parameter errors included, becomes FAIL here. There is no
            // PARAM_ERROR mapping as in the search and search-log services.
            response = HrApiResponse.fail(SearchRespCodeEnum.FAIL.getCode(), exp.getMessage());
        }
        return response;
    }
}
