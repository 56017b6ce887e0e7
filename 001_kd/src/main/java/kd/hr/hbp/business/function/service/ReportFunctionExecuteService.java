/*
 * Provides one shared instance of the formula executor for report parameters, created lazily with
 * double-checked locking; it uses the parse cache shared with every subclass.
 */
package kd.hr.hbp.business.function.service;

/**
 * 报表中心参数公式执行器
 */
public class ReportFunctionExecuteService extends AbstractFunctionExecuteService {
    /**
     * Volatile, so a thread that sees a non-null value also sees a fully constructed object.
     */
    private static volatile ReportFunctionExecuteService service = null;

    public static ReportFunctionExecuteService getInstance() {
        if (service == null) {
            synchronized ((ReportFunctionExecuteService.class)) {
                if (service == null) {
                    service = new ReportFunctionExecuteService();
                }
            }
        }
        return service;
    }
}
