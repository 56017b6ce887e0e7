/*
 * Tests calls to another application's service through HrEncryptMServiceUtils, with and without an
 * encryption scheme, and the lookup of the scheme id from system parameters and from the API
 * register service. A stub service, registered once for all tests, adds 100 to the decrypted
 * salary and answers with a response built from the request. After each test the scheme parameter
 * is saved empty, so no test leaves encryption switched on for the next one.
 */
package kd.hr.hbp.common.encryptapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class HrEncryptMServiceUtilsTest {
    private static final String APP = "hbpdemo";
    private static final String SERVICE = "ISalaryService";

    private static AppParam schemeParam() {
        // The application parameter that holds the encryption switch and scheme, keyed under the
        // root organisation id.
        return new AppParam("15NPDX/GJFOO", HrEncryptMServiceUtils.getRootOrgId());
    }

    /** The other application: reads the (decrypted) request and answers with the raised salary. */
    @BeforeAll
    static void salaryService() {
        DispatchServiceHelper.register(APP, SERVICE, "raise", args -> {
            HrEncryptApiRequest req = (HrEncryptApiRequest) args[0];
            Map<?, ?> in = (Map<?, ?>) req.getDecryptData();
            Map<String, Object> out = new HashMap<>();
            // The cast goes through Number rather than a specific boxed type, so the stub works
            // whatever numeric type the decrypted map holds.
            out.put("salary", ((Number) in.get("salary")).intValue() + 100);
            HrEncryptApiResponse<Map<String, Object>> resp = new HrEncryptApiResponse<>(req);
            resp.setEncryptData(out);
            return resp;
        });
    }

    @AfterEach
    void noScheme() {
        SystemParamServiceHelper.saveAppParameter(schemeParam(), Map.of());
    }

    private static HrEncryptApiRequest raise(int salary) {
        HrEncryptApiRequest req = new HrEncryptApiRequest("hr", APP, SERVICE, "raise");
        req.setEncryptData(new HashMap<>(Map.of("salary", salary)));
        return req;
    }

    @Test
    void plainCallWithoutScheme() {
        HrEncryptApiRequest req = raise(1000);
        // With no scheme saved the request is built unencrypted, and the answer comes back with
        // the plain value 1100.
        assertFalse(req.getEncrypt());
        HrEncryptApiResponse<Map<String, Object>> resp = HrEncryptMServiceUtils.invokeEncryptService(req);
        assertEquals(1100, resp.getDecryptData().get("salary"));
    }

    @Test
    void encryptedCallWithActiveScheme() {
        // Switching encryptapi on with scheme id 42 makes a request built afterwards pick up that
        // scheme when it is constructed.
        SystemParamServiceHelper.saveAppParameter(schemeParam(),
            Map.of("encryptapi", true, "encryptscheme", Map.of("id", 42L)));
        HrEncryptApiRequest req = raise(2000);
        assertEquals(42L, req.getEncryptSchemeId());
        // toString must not show the salary field, which shows that the payload is held encrypted
        // inside the request.
        assertFalse(req.toString().contains("salary"), "payload travels encrypted");
        HrEncryptApiResponse<Map<String, Object>> resp = HrEncryptMServiceUtils.invokeEncryptService(req);
        assertTrue(resp.getEncrypt());
        // The value is read through Number, so the check holds whatever numeric type decryption
        // gives back.
        assertEquals(2100, ((Number) resp.getDecryptData().get("salary")).intValue());

        // With the switch off, the scheme id reads as 0 even though scheme 42 is still stored.
        SystemParamServiceHelper.saveAppParameter(schemeParam(), Map.of("encryptapi", false, "encryptscheme", Map.of("id", 42L)));
        assertEquals(0L, HrEncryptMServiceUtils.getSchemeIdFromSystemParam());
    }

    @Test
    void schemeFromApiRegister() {
        // The stubs answer only for cloud "hr" (id 5) with an empty app id and this service, so a
        // null app object must reach the register lookup as an empty string to give 77.
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        cloud.set("id", 5L);
        DispatchServiceHelper.register("hrcs", "IHRCSEncryptApiService", "getBizCloudDyByNumber",
            args -> "hr".equals(args[0]) ? cloud : null);
        DispatchServiceHelper.register("hrcs", "IHRCSEncryptApiService", "getBizAppDyByNumber", args -> null);
        DispatchServiceHelper.register("hrcs", "IHRCSEncryptApiService", "getEncryptApiRegister", args -> {
            if (!"5".equals(args[0]) || !"".equals(args[1]) || !SERVICE.equals(args[2])) {
                return null;
            }
            DynamicObject reg = BusinessDataServiceHelper.newDynamicObject("test_encryptapi");
            reg.set("encryptscheme", 77L);
            return reg;
        });
        assertEquals(77L, HrEncryptMServiceUtils.getSchemeIdFromApiRegister("hr", APP, SERVICE, "raise"));
        // Cloud "odc" gets no cloud object, and the lookup yields 0 instead of failing.
        assertEquals(0L, HrEncryptMServiceUtils.getSchemeIdFromApiRegister("odc", APP, SERVICE, "raise"));
    }
}
