/*
 * Opens a Yunzhijia chat with a chosen user from a form: startYzjChat loads the bos_user row by id
 * and reads its useropenid. It then asks the client view to run the chatToYZJ_PC action with that
 * open id. A missing user or an empty open id ends with a tip notification instead of an error.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 协作云之家相关 Helper
 */
public class HRCooperateHelper {

    /**
     * Resource group passed to ResManager.loadKDString for every message text in this class.
     */
    private final static String HRMP_HBP_BUSINESS = "hrmp-hbp-business";

    /**
     * 打开云之家沟通
     *
     * @param userId 用户Id
     * @param view   页面
     */
    @SuppressWarnings("deprecation")
    public static void startYzjChat(Object userId, IFormView view) {
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_user");
            QFilter userFilter = new QFilter("id", "=", userId);
            QFilter[] filters = {userFilter};
            // Only id, name and useropenid are loaded; a null result means no user row matched,
            // handled just below.
            DynamicObject user = serviceHelper.queryOne("id,name,useropenid", filters);
            if (user == null) {
                view.showTipNotification(ResManager.loadKDString("用户数据不存在。", "HRCooperateHelper_0", HRMP_HBP_BUSINESS));
                return;
            }
            String openId = user.getString("useropenid");
            if (HRStringUtils.isEmpty(openId)) {
                view.showTipNotification(ResManager.loadKDString("用户的云之家openID为空", "HRCooperateHelper_1", HRMP_HBP_BUSINESS));
                return;
            }

            Map<String, Object> mData = new HashMap<>();
            mData.put("oid", openId);
            // The open id reaches the client under the key "oid" in the action's data map.
            view.getService(IClientViewProxy.class).addAction("chatToYZJ_PC", mData);
        } catch (Exception ex) {
            // Any failure in the lookup or the client call is rethrown as a KDException with the
            // render error code, its message carrying the original exception's message.
            String msg = String.format(ResManager.loadKDString("调用云之家沟通失败。%s", "HRCooperateHelper_2", HRMP_HBP_BUSINESS), ex.getMessage());
            throw new KDException(BosErrorCode.render, new Object[] {msg});
        }
    }
}
