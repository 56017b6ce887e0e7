/*
 * Reads HR base-data switches for a form from two layers: app parameters for the current org,
 * loaded from the system parameter cache, and a per-entity map returned by the getParamByEntity
 * business service. Each entity-aware getter starts from the app-level value, or its default when
 * unset, and replaces it with the per-entity value whenever that map is non-empty, so per-entity
 * settings win. getConfigParams is shared by every getter and resolves the org first. getOpenhrssc
 * reads the app layer only.
 */
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class HRBaseDataConfigUtil {
    private static final String ENABLE_STATUS = "enablestatus";
    private static final String CHANGECHECK = "changecheck";
    private static final String OPENHRSSC = "openhrssc";

    /**
     * Defaults to "1" when the app layer has no value. For example, app "0" with an empty
     * per-entity map gives "0", while any non-empty per-entity map supplies the result instead.
     */
    public static String getEnableStatus(String formId) {
        Map<String, Object> systemParam = getConfigParams();
        String enablestatus = "1";
        if (!Objects.isNull(systemParam.get(ENABLE_STATUS))) {
            enablestatus = (String) systemParam.get(ENABLE_STATUS);
        }
        Map<String, Object> params = (Map<String, Object>)
                HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "getParamByEntity", formId);
        // A non-empty per-entity map takes precedence over the app-level value read above,
        // whatever that value was.
        if (!CollectionUtils.isEmpty(params)) {
            enablestatus = (String) params.get(ENABLE_STATUS);
        }
        return enablestatus;
    }

    /**
     * Gives the same answers as getEnableStatus and getAudit together, under the keys enablestatus
     * and auditcheck, but loads parameters and calls the service once instead of twice.
     */
    public static Map<String, Object> getStatus(String formId) {
        Map<String, Object> systemParam = getConfigParams();
        String enablestatus = "1";
        if (!Objects.isNull(systemParam.get(ENABLE_STATUS))) {
            enablestatus = (String) systemParam.get(ENABLE_STATUS);
        }
        boolean auditcheck = false;
        if (!Objects.isNull(systemParam.get("auditcheck"))) {
            auditcheck = (boolean) systemParam.get("auditcheck");
        }
        Map<String, Object> params = (Map<String, Object>)
                HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "getParamByEntity", formId);
        if (!CollectionUtils.isEmpty(params)) {
            enablestatus = (String) params.get(ENABLE_STATUS);
            auditcheck = (boolean) params.get("auditcheck");
        }
        Map<String, Object> result = new HashMap<>();
        result.put(ENABLE_STATUS, enablestatus);
        result.put("auditcheck", auditcheck);
        return result;
    }

    /**
     * The audit switch defaults to false and follows the same two-layer precedence.
     */
    public static boolean getAudit(String formId) {
        Map<String, Object> systemParam = getConfigParams();
        boolean auditcheck = false;
        if (!Objects.isNull(systemParam.get("auditcheck"))) {
            auditcheck = (boolean) systemParam.get("auditcheck");
        }
        Map<String, Object> params = (Map<String, Object>)
                HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "getParamByEntity", formId);
        if (!CollectionUtils.isEmpty(params)) {
            auditcheck = (boolean) params.get("auditcheck");

        }
        return auditcheck;
    }

    /**
     * The changecheck switch defaults to false and follows the same precedence: a non-empty
     * per-entity map replaces the app value.
     */
    public static boolean getRecordLog(String formId) {
        Map<String, Object> systemParam = getConfigParams();
        boolean changeLog = false;
        if (!Objects.isNull(systemParam.get(CHANGECHECK))) {
            changeLog = (boolean) systemParam.get(CHANGECHECK);
        }
        Map<String, Object> params = (Map<String, Object>)
                HRMServiceHelper.invokeBizService("hrmp", "hbss", "IHBSSService", "getParamByEntity", formId);
        if (!CollectionUtils.isEmpty(params)) {
            changeLog = (boolean) params.get(CHANGECHECK);

        }
        return changeLog;
    }

    private static Map<String, Object> getConfigParams() {
        // An org id of 0 in the request context means no org is set, so the HR view's root org is
        // used instead. Org 0 loads the root org's app parameters, while org 5 loads those of org
        // 5.
        long orgId = RequestContext.get().getOrgId() == 0
                ? OrgServiceUtil.getHRRootOrgId() : RequestContext.get().getOrgId();
        AppParam appParam = new AppParam("XYRL3+A8Z+Z", orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    /**
     * Uses only the app-level layer and defaults to false when the key is unset.
     */
    public static boolean getOpenhrssc() {
        Map<String, Object> systemParam = getConfigParams();
        boolean openhrssc = false;
        if (!Objects.isNull(systemParam.get(OPENHRSSC))) {
            openhrssc = (boolean) systemParam.get(OPENHRSSC);
        }
        return openhrssc;
    }

}
