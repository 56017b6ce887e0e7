/*
 * Dispatches an HrEncryptApiRequest to the service it names and finds out which encryption scheme
 * applies. A scheme id comes either from a registration record held by the hrcs encrypt-API
 * service, looked up by cloud, app, service and method, or from a group-level application
 * parameter read for the root organization. In both cases 0 means no encryption. The four-argument
 * request constructor and the coordinate response constructor call getSchemeIdFromSystemParam, so
 * each such construction reads that parameter.
 */
package kd.hr.hbp.common.encryptapi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.org.api.IOrgService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;

public class HrEncryptMServiceUtils {

    /**
     * 带加密功能的远程调用
     *
     * @param request
     * @return
     */
    public static <T> T invokeEncryptService(HrEncryptApiRequest request) {
        // Routes by the request's own four coordinates and hands over the whole request, encrypted
        // payload included.
        return invokeBizService(request.getCloudId(),
            request.getAppId(), request.getServiceName(), request.getMethodName(),
            request);
    }

    /**
     * 原生调用BOS服务
     *
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param methodName
     * @param request
     * @return
     */
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                         HrEncryptApiRequest request) {
        // The request is the only argument of the target method; the result is cast unchecked to
        // T, so a type mismatch shows up as a ClassCastException where the caller assigns it.
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, new Object[]{request});
    }

    /**
     * 根据 cloudId appId serviceName methodName 获取加密方案id 判断是否加密
     *
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param methodName
     * @return
     */
    public static Long getSchemeIdFromApiRegister(String cloudId, String appId, String serviceName, String methodName) {
        //查询业务云是否存在
        String bizCloudId = "";
        // An empty cloud code skips this lookup, and an unknown code yields no record; both leave
        // bizCloudId as an empty string.
        if (HRStringUtils.isNotEmpty(cloudId)) {
            DynamicObject bizCloudDy = (DynamicObject) DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSEncryptApiService",
                "getBizCloudDyByNumber", new Object[]{cloudId});
            bizCloudId = bizCloudDy == null ? "" : bizCloudDy.getString("id");
        }
        //查询业务应用是否存在
        String bizAppId = "";
        if (HRStringUtils.isNotEmpty(appId)) {
            DynamicObject bizAppDy = (DynamicObject) DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
                "IHRCSEncryptApiService",
                "getBizAppDyByNumber", new Object[]{appId});
            // Same rule for the app: a missing or unknown code leaves an empty string.
            bizAppId = bizAppDy == null ? "" : bizAppDy.getString("id");
        }

        //查询注册信息
        DynamicObject encryptApiDy = (DynamicObject) DispatchServiceHelper.invokeBizService("hrmp", "hrcs",
            "IHRCSEncryptApiService",
            "getEncryptApiRegister", new Object[]{bizCloudId, bizAppId, serviceName, methodName});
        // The registration is searched by the resolved internal ids instead of the codes passed
        // in; without a record the result is 0L, otherwise the long value of the encryptscheme
        // field.
        return encryptApiDy == null ? 0L : (encryptApiDy.getLong("encryptscheme"));
    }

    /**
     * 根据 系统启动参数里判断是否加密
     *
     * @return
     */
    public static Long getSchemeIdFromSystemParam() {
        //构建参数对象
        final String proNumber = "15NPDX/GJFOO";
        //集团级的启动参数 组织ID传集团
        //获取集团id
        long rootOrgId = getRootOrgId();
        // The parameter is kept at group level, so the root organization id serves as the
        // organization key.
        final AppParam appParam = new AppParam(proNumber, rootOrgId);

        // Read from the parameter cache; an empty or absent map means no encryption.
        final Map<String, Object> paramsMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);

        if (ObjectUtils.isEmpty(paramsMap))
            return 0L;
        Object encryptApiObj = paramsMap.get("encryptapi");

        if (ObjectUtils.isEmpty(encryptApiObj))
            return 0L;
        // encryptapi is read as a Boolean switch, and false returns 0L.
        Boolean encryptApiFlag = (Boolean) encryptApiObj;
        if (encryptApiFlag) {
            // encryptscheme is read as a map whose id entry holds the scheme.
            final Map<String, Object> encryptSchemeMap = (Map<String, Object>) paramsMap.get("encryptscheme");
            if (ObjectUtils.isEmpty(encryptSchemeMap))
                return 0L;
            Object encryptSchemeObj = encryptSchemeMap.get("id");
            // The id is parsed through its string form, so 1001 stored as a Long or as the string
            // "1001" both give 1001L.
            return Long.valueOf(String.valueOf(encryptSchemeObj));
        } else {
            return 0L;
        }
    }

    /**
     * 获取集团id
     *
     * @return
     */
    public static long getRootOrgId() {
        // The root organization id comes from the platform organization service.
        IOrgService orgService = ServiceFactory.getService(IOrgService.class);
        return orgService.getRootOrgId();
    }
}
