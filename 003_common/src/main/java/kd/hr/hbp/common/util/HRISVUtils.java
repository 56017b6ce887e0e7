/*
 * Finds ISV-specific replacement classes for extension points and tells whether an app belongs to
 * the "kingdee" ISV or to none.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ISVInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.ISVServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description ISV相关工具
 */
public class HRISVUtils {

    private static final Log logger = LogFactory.getLog(HRISVUtils.class);

    /**
     * 加载ISV扩展点接口实现类
     *
     * @param serviceMap
     * 键：业务产品内的扩展点接口类名称
     * 值：业务产品内的扩展点接口实现类名称
     * */
    public static void loadISVExtendServiceImplClassName(Map<String, String> serviceMap){
        // For the "kingdee" ISV the map is returned untouched.
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        String isvName = isvInfo.getName();
        //如果是金蝶账套，则直接使用扩展点接口实现类，否则按isv名称拼装isv的实现类
        if("kingdee".equals(isvName)){
            return;
        }
        for(Map.Entry<String, String> entry : serviceMap.entrySet()){
            String className = entry.getValue();
            // The first "kd." is replaced by the ISV name and "Ext" is appended. Example:
            // "kd.hr.Svc" with ISV "abc" becomes "abc.hr.SvcExt".
            className = className.replaceFirst("kd\\.",isvName + ".");
            className = className + "Ext";
            try {
                // The value is replaced only when the context class loader can load the class.
                // Otherwise the original name stays and the miss is logged at info level.
                Thread.currentThread().getContextClassLoader().loadClass(className);
                serviceMap.put(entry.getKey(), className);
            }catch (ClassNotFoundException e){
                logger.info("this is a harmless information, not exist the customized class '" + className + "'");
            }
        }
    }

    /**
     * 判断是否是金蝶isv
     *
     * @param appId
     * @return 是否是金蝶isv
     */
    public static boolean isKingdeeIsv(String appId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
        // An unknown app gives false. An empty ISV or "kingdee", in any case, gives true.
        return appInfo != null && (StringUtils.isEmpty(appInfo.getIsv()) || "kingdee".equalsIgnoreCase(appInfo.getIsv()));
    }
}
