/*
 * Decides whether a formula page is view-only, from its show-parameter status and a status kept in
 * the page cache.
 */
package kd.hr.hbp.business.service.formula.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;

/**
 * 视图服务类
 */
public class FormulaViewServiceHelper {

    private final static Log LOGGER = LogFactory.getLog(FormulaViewServiceHelper.class);


    /**
     * 当前是否为查看状态
     *
     * @param formView 页面模型
     * @return true：查看状态
     */
    public static boolean isViewStatus(IFormView formView) {
        return isViewStatusForCurr(formView);
    }


    private static boolean isViewStatusForCurr(IFormView formView) {
        // Reads the status stored under pageStatus in the page cache.
        String pageStatus = FormulaCacheUtils.getValueFromPageCache(formView, "pageStatus", String.class);
        LOGGER.info("kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper.isViewStatusForCurr：{}", pageStatus);
        //预览状态、查看状态
        if (OperationStatus.VIEW.equals(formView.getFormShowParameter().getStatus())
                || "view".equals(pageStatus)
        ){
            return true;
        }

        //编辑状态
        if("edit".equals(pageStatus)) {
            // A cached edit status gives false, as does any other or missing status; only a VIEW
            // show status or a cached view value gives true.
            return false;
        }

        //其它状态认为是非查看状态
        return false;
    }
}
