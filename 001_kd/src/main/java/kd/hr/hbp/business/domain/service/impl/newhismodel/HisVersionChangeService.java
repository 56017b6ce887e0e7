/*
 * Provides one shared, lazily and thread-safely created instance of the temporal version change
 * service; this subclass adds nothing beyond that creation, so its behaviour is inherited from
 * AbstractHisVersionChangeService.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

/**
 * 时态版本的变更服务
 *
 */
public class HisVersionChangeService extends AbstractHisVersionChangeService {

    //单例模式，双重检验
    private volatile static HisVersionChangeService hisVersionChangeService = null;

    /**
     * 单例
     *
     * @return
     */
    public static HisVersionChangeService getInstance() {
        if (hisVersionChangeService == null) {
            synchronized (HisVersionChangeService.class) {
                if (hisVersionChangeService == null) {
                    hisVersionChangeService = new HisVersionChangeService();
                }
            }
        }
        return hisVersionChangeService;
    }

}
