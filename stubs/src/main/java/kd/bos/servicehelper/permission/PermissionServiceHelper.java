// Stand-in of the host platform class kd.bos.servicehelper.permission.PermissionServiceHelper, written from this project's callers.
package kd.bos.servicehelper.permission;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.consts.PermItemConst;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Permissions are granted rows (user, app, entity, permission item, org; org 0 = every org), added by the example or
 * a test through grant. Without a matching row there is no permission.
 */
public final class PermissionServiceHelper {
    private static final List<Grant> GRANTS = new CopyOnWriteArrayList<>();

    private PermissionServiceHelper() {
    }

    public static void grant(long userId, String appId, String entityNumber, String permItemId, long orgId) {
        GRANTS.add(new Grant(userId, appId, entityNumber, permItemId, orgId));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
        String permItemId) {
        // In this stub orgViewType is ignored, so a grant counts whichever org view is asked for,
        // while the host resolves permitted orgs within the given view.
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (Grant g : GRANTS) {
            if (g.matches(userId, appId, entityNumber, permItemId)) {
                all |= g.orgId == 0L;
                if (g.orgId != 0L && !orgs.contains(g.orgId)) {
                    orgs.add(g.orgId);
                }
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNumber,
        String permItemId, boolean includeDisabled) {
        return getAllPermOrgs(userId, orgViewType, appId, entityNumber, permItemId);
    }

    /** Orgs the user holds any permission in. */
    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        return getAllPermOrgs(userId, null, null, null, null);
    }

    public static boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNumber,
        String permItemId) {
        return GRANTS.stream().anyMatch(g -> g.matches(userId, appId, entityNumber, permItemId));
    }

    public static boolean hasViewPermission(long userId, String appId, String entityNumber) {
        return hasSpecificPerm(userId, null, appId, entityNumber, PermItemConst.ITEM_VIEW);
    }

    /** A reversible encoding keyed by the scheme id: {"success": true, "data": cipher text}. */
    public static JSONObject encryptData(Long schemeId, String data) {
        // In this stub the bytes are only mixed with the scheme id and Base64-encoded, while the
        // host encrypts with the key of the configured scheme.
        byte[] b = xor(data.getBytes(StandardCharsets.UTF_8), schemeId);
        return result(Base64.getEncoder().encodeToString(b));
    }

    public static JSONObject decryptData(Long schemeId, String data) {
        try {
            byte[] b = xor(Base64.getDecoder().decode(data), schemeId);
            return result(new String(b, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            JSONObject r = new JSONObject();
            r.put("success", false);
            r.put("description", "not encrypted data: " + e.getMessage());
            return r;
        }
    }

    private static JSONObject result(String data) {
        JSONObject r = new JSONObject();
        r.put("success", true);
        r.put("data", data);
        return r;
    }

    private static byte[] xor(byte[] b, Long schemeId) {
        long key = schemeId == null ? 0L : schemeId;
        byte[] out = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = (byte) (b[i] ^ (key >>> ((i % 8) * 8)) ^ i);
        }
        return out;
    }

    private static final class Grant {
        final long userId;
        final String appId;
        final String entity;
        final String permItemId;
        final long orgId;

        Grant(long userId, String appId, String entity, String permItemId, long orgId) {
            this.userId = userId;
            this.appId = appId;
            this.entity = entity;
            this.permItemId = permItemId;
            this.orgId = orgId;
        }

        /** A null argument matches any value. */
        boolean matches(long user, String app, String entityNumber, String item) {
            return userId == user && (app == null || Objects.equals(appId, app))
                && (entityNumber == null || Objects.equals(entity, entityNumber))
                && (item == null || Objects.equals(permItemId, item));
        }
    }
}
