// Stand-in of the host platform class kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper, written from this project's callers.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** No privacy scheme is configured: no field is encrypted or masked. */
public final class PrivacyCenterServiceHelper {
    private PrivacyCenterServiceHelper() {
    }

    public static boolean isEncryptField(IDataEntityProperty property) {
        return false;
    }

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject obj,
        Object value) {
        return value;
    }
}
